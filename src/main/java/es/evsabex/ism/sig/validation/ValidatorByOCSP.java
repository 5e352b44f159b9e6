package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ProxySession;
import es.evsabex.ism.core.pki.CertificateSetWithValidation;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.sig.service.OCSPValidationResponse;
import es.evsabex.ism.sig.service.ValidationResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * This class of certificate validator uses OCSP for retriveing the revocaion
 * status of certificate. To access an OCSP responder it tries to use a default
 * one, which might be parametrized in the configuration files, or the OCSP
 * responders embedded in the certificate
 */
public class ValidatorByOCSP implements CertificateStatusValidator {
    /** Authentication parameters for the proxy */
    static String aProxyUser;
    static String aProxyPassword;

    /** Extended key usage of a responder certified by the issuer: id-kp-OCSPSigning */
    private static final String OID_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    /** Reference to the single instance of the class */
    private static ValidatorByOCSP s_aSingleObject;

    /**
     * Gets the unique <code>ValidatorByOCSP</code> instance.
     * 
     * @return the object for the OCSP check
     */
    public static ValidatorByOCSP getInstance() {
        if (s_aSingleObject == null)
            s_aSingleObject = new ValidatorByOCSP();

        return s_aSingleObject;
    }

    /** Socket factory for HTTPS connections to the OCSP responders */
    private final SSLSocketFactory sslSocketFactory = getDefaultSSLSocketFactory();

    /**
     * Returns a list of the default OCSP servers
     * 
     * @return the list of default OCSP servers
     * 
     * @throws ISMSystemException
     *             if any exception is found
     */
    public static List<String> getDefaultOcspResponders()
            throws ISMSystemException {
        List<String> responders = new LinkedList<String>();
        String aOcspResponders = ISMPreferences.getInstance()
                .getOCSPResponders();

        if ((aOcspResponders != null) && !aOcspResponders.equals("")) {
            responders
                    .addAll(Arrays.asList(aOcspResponders.split(",")));
        }

        return responders;
    }

    /**
     * Verifies the revocation by OCSP, but does not throw an exception if
     * there are no OCSP responders or a responder host is unknown.
     * 
     * @param aCert
     * @param aDate
     * 
     * @throws ISMCertificateException
     *             if the certificate exists, but has been revoked by the OCSP
     *             responder
     * @throws ISMSystemException
     *             if any other exceptions is detected
     * @throws ISMParametersException
     */
    public ValidationResponse verifyRevocationAcceptTimeouts(
            X509Certificate aCert, Date aDate)
            throws ISMCertificateException, ISMSystemException,
            ISMParametersException {
        ValidationResponse response = null;
        try {
            response = this.verifyRevocation(aCert, aDate);
        } catch (ISMSystemException e) {
            // Missing responders and unreachable hosts are tolerated
            if (!(e.getErrorKey().equals("SYSTEM.OCSP_NO_RESPONDERS") || (e
                    .getCause() != null && e.getCause().getCause() instanceof UnknownHostException)))
                throw e;
        }
        return response;
    }

    /**
     * This method checks the revocation status of the passed certificate
     * against OCSP. The OCSP responders are tried one by one until one
     * successful request is made. If none of them succeeds, or if there is
     * none, an exception is thrown (unless an OCSP response reports the
     * certificate as revoked)
     * 
     * @param aCert
     *            a valid X509 certificate
     * @param aDate
     *            date of requested verification
     * 
     * @throws ISMCertificateException
     *             if the validation fails
     * @throws ISMSystemException
     *             if no OCSP responders are available or none answers
     * @throws ISMParametersException
     *             if there is any problem with the request
     * 
     */
    @Override
    public ValidationResponse verifyRevocation(X509Certificate aCert, Date aDate)
            throws ISMCertificateException, ISMSystemException,
            ISMParametersException {
        OCSPValidationResponse response = null;
        proxyLogin(); // do it, if necessary

        byte[] abOcspReq = getEncodedRequest(aCert);
        List<String> ocspResponders = getDefaultOcspResponders();

        ocspResponders.addAll(new CertificateWrapper(aCert).getOcspResponders());

        if (ocspResponders.size() == 0) {
            throw new ISMSystemException("SYSTEM.OCSP_NO_RESPONDERS", null,
                    "certificate contains no OCSP responders");

        }

        ISMSystemException aLastException = null;
        for (String responder : ocspResponders) {
            try {
                aLastException = null;
                byte[] abOcspRespdata = sendOcspRequest(abOcspReq, responder);
                BasicOCSPResp ocspResponse = checkOcspResponse(abOcspRespdata, aCert);
                response = new OCSPValidationResponse(ocspResponse);
                break;
            } catch (ISMSystemException e) {
                aLastException = e;
            }
        }
        if (aLastException != null) {
            throw new ISMSystemException("SYSTEM.OCSP_UNKOWNSTATUS",
                    aLastException, ocspResponders.toString());
        }
        return response;
    }

    /**
     * Method that send an OCSP request to the target.
     * 
     * @param abOcspReq
     *            Encoded OCSP request
     * @param aUrlString
     *            the url of ocsp portal
     * 
     * @return array of byte with the OCSP response
     * 
     * @throws ISMSystemException
     *             if any exeption is found
     */
	private byte[] sendOcspRequest(byte[] abOcspReq, String aUrlString)
            throws ISMSystemException {
        URL aUrl;
        byte abOcspRespdata[];
        OutputStream aOs = null;
        HttpURLConnection aUrlCon = null;
        String aRespContentType;
        InputStream aReader = null;

        try {
            aUrl = new URL(aUrlString);

            aUrlCon = (HttpURLConnection) aUrl.openConnection();
            if ((aUrlCon instanceof HttpsURLConnection)
                    && (sslSocketFactory != null))
                ((HttpsURLConnection) aUrlCon)
                        .setSSLSocketFactory(sslSocketFactory);
            aUrlCon.setAllowUserInteraction(false);
            aUrlCon.setDoInput(true);
            aUrlCon.setDoOutput(true);
            aUrlCon.setUseCaches(false);
            aUrlCon.setInstanceFollowRedirects(false);
            aUrlCon.setRequestMethod("POST");
            aUrlCon.setRequestProperty("Content-Length",
                    Integer.toString(abOcspReq.length));
            aUrlCon.setRequestProperty("Content-Type", "application/ocsp-request");

            aOs = aUrlCon.getOutputStream();
            aOs.write(abOcspReq);
            aUrlCon.connect();
            aOs.close();

            if (aUrlCon.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new ISMSystemException(
                        "SYSTEM.OCSP_REQUEST_NOTACCEPTED", null, null);

            aRespContentType = aUrlCon.getContentType();
            if (aRespContentType == null)
                aRespContentType = "no Content-Type header";
            if (!aRespContentType.equals("application/ocsp-response"))
                throw new ISMSystemException("SYSTEM.OCSP_NO_OCSPRESPONSE",
                        null, null);

            int iLen = aUrlCon.getContentLength();
            if (iLen < 1)
                throw new ISMSystemException("SYSTEM.OCSP_NO_OCSPRESPONSE",
                        null, null);

            aReader = aUrlCon.getInputStream();
            abOcspRespdata = new byte[iLen];
            int iOffset = 0;
            while (true) {
                int iBytesRead = aReader.read(abOcspRespdata, iOffset, iLen
                        - iOffset);

                if (iBytesRead == -1)
                    break;

                iOffset += iBytesRead;
                if (iOffset == iLen)
                    break;
            }

            if (iOffset != iLen)
                throw new ISMSystemException("SYSTEM.OCSP_NO_OCSPRESPONSE",
                        null, null);

            aReader.close();
            aUrlCon.disconnect();

        } catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        } finally {
            ISMDocument.closeQuietly(aOs);
            ISMDocument.closeQuietly(aReader);
            if (aUrlCon != null)
                aUrlCon.disconnect();
        }

        return abOcspRespdata;
    }

    /**
     * The OCSP servers are checked with the platform's default certificate
     * validation.
     * 
     * @return the session socket factory
     */
    private SSLSocketFactory getDefaultSSLSocketFactory() {
        try {
            return (SSLSocketFactory) SSLSocketFactory
                    .getDefault();
        } catch (Exception e) {
            // Nothing to be done
        }
        return null;
    }

    /**
     * Opens the proxy session if necessary
     * 
     * @throws ISMSystemException
     *             if a proxy login is necessary and needed, but not successful
     */
    private void proxyLogin() throws ISMSystemException {
        ProxySession aProxy = ProxySession.getInstance();

        if (aProxy.isProxyActive() && !aProxy.isOpened())
            aProxy.open();
    }

    /**
     * Returns the OCSP request for the certificate.
     * 
     * @return an array of bytes in DER coding with the OCSP request
     * @param aCert
     *            certificate in the OCSP request
     * 
     * @throws ISMSystemException
     *             if problems with OCSP request are found
     * @throws ISMParametersException
     *             if some parameter is wrong in the configuration
     */
    private byte[] getEncodedRequest(X509Certificate aCert)
            throws ISMSystemException, ISMParametersException {
        OCSPReqGenerator aReqGen;
        CertificateID aCertId;
        byte[] abRequest = null;

        try {
            aReqGen = new OCSPReqGenerator();

            X509Certificate aIssuerCert = CertificateSetWithValidation
                    .getInstance().findIssuerCertificate(aCert);

            if (aIssuerCert == null)
                throw new ISMSystemException("SYSTEM.NO_CA_CERTIFICATES",
                        null, "for issuer: "
                                + aCert.getIssuerDN().toString());

            aCertId = new CertificateID(CertificateID.HASH_SHA1, aIssuerCert,
                    aCert.getSerialNumber());
            aReqGen.addRequest(aCertId);
            abRequest = aReqGen.generate().getEncoded();
        } catch (OCSPException e) {
            throw new ISMSystemException("SYSTEM.OCSP_REQUEST_ERROR", e, null);
        } catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        } catch (CertificateException e) {
            throw new ISMSystemException("SYSTEM.CERTIFICATEEXCEPTION", e,
                    null);
        }
        return abRequest;
    }

    /**
     * Checks the OCSP response, and transforms the IOException of the method
     * into a ISMSystemException
     * 
     * @param abOcspRespdata
     *            array of bytes
     * @param aCert
     *            certificate in the OCSP request
     * 
     * @throws ISMCertificateException
     *             if the certificate is revoked
     * @throws ISMSystemException
     *             if other exceptions are generated
     * @throws ISMParametersException
     *             if the trust store setting is wrong
     */
    private BasicOCSPResp checkOcspResponse(byte[] abOcspRespdata, X509Certificate aCert)
            throws ISMCertificateException, ISMSystemException, ISMParametersException {
        try {
            OCSPResp aResp = new OCSPResp(abOcspRespdata);
            BasicOCSPResp aBasicResp = (BasicOCSPResp) aResp.getResponseObject();
            if (aBasicResp == null)
                throw new ISMSystemException("SYSTEM.OCSP_UNKOWNSTATUS",
                        null, null);
            SingleResp[] aSingleResps = aBasicResp.getResponses();

            // The response must be signed by the certificate's issuer, or by a responder that the
            // issuer certified for OCSP signing, and hold a current status for this certificate
            X509Certificate aIssuerCert = CertificateSetWithValidation
                    .getInstance().findIssuerCertificate(aCert);
            X509CertificateHolder aIssuer = new JcaX509CertificateHolder(aIssuerCert);
            X509CertificateHolder aSigner = aIssuer;
            for (X509CertificateHolder aRespCert : aBasicResp.getCerts()) {
                List<String> aUsages = new JcaX509CertificateConverter().getCertificate(aRespCert).getExtendedKeyUsage();
                if (aUsages != null && aUsages.contains(OID_OCSP_SIGNING)
                        && aRespCert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(aIssuerCert)))
                    aSigner = aRespCert;
            }
            if (!aBasicResp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(aSigner)))
                throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", null, "wrong response signature");
            SingleResp aSingleResp = null;
            for (SingleResp aSingle : aSingleResps) {
                if (aSingle.getCertID().getSerialNumber().equals(aCert.getSerialNumber())
                        && aSingle.getCertID().matchesIssuer(aIssuer, new JcaDigestCalculatorProviderBuilder().build()))
                    aSingleResp = aSingle;
            }
            if (aSingleResp == null || (aSingleResp.getNextUpdate() != null && aSingleResp.getNextUpdate().before(new Date())))
                throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", null, "no current status for the certificate");

            Object aObj = aSingleResp.getCertStatus();
            if (aObj instanceof UnknownStatus)
                throw new ISMSystemException("SYSTEM.OCSP_UNKOWNSTATUS",
                        null, null);
            if (aObj instanceof RevokedStatus)
                throw new ISMCertificateException(
                        PKI.CertificateValidity.REVOKED, null, null);

            return aBasicResp;
        } catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", e,
                    null);
        } catch (CertificateException e) {
            throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", e,
                    null);
        } catch (OperatorCreationException e) {
            throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", e,
                    null);
        } catch (CertException e) {
            throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", e,
                    null);
        }
    }
}
