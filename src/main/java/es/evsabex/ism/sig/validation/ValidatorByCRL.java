package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CRLUtils;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.sig.service.CRLValidationResponse;
import es.evsabex.ism.sig.service.ValidationResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Certificate validity checker which checks the revocation status against a CRL
 * referenes on a certificate
 */
public class ValidatorByCRL implements CertificateStatusValidator {
    /** Reference to the single instance of the class */
    private static ValidatorByCRL s_aSingleObject;

    /**
     * Gets the unique <code>ValidatorByCRL</code> instance.
     * 
     * @return the object for CRL check
     */
    public static ValidatorByCRL getInstance() {
        if (s_aSingleObject == null)
            s_aSingleObject = new ValidatorByCRL();

        return s_aSingleObject;
    }

    /**
     * Verifies the revocation for the passed certificate.
     * 
     * @param aCert
     *            certificate to be checked
     * @param aDate
     *            date for the test
     * 
     * @throws ISMCertificateException
     *             if any of the CRLs mentions the certificate as revoked
     * @throws ISMSystemException
     *             if any problems with accessing the CRLs or some other
     *             exception is found
     * @throws ISMParametersException
     *             if some parameter in configuration files is wrong
     */
    @Override
    public ValidationResponse verifyRevocation(X509Certificate aCert, Date aDate)
            throws ISMCertificateException, ISMSystemException,
            ISMParametersException {
        List<String> aUrlNames = new CertificateWrapper(aCert)
                .getCrlDistributionPoints();

        X509CRL crl = checkAgainstCrls(aCert, aUrlNames, aDate);
        return new CRLValidationResponse(crl);
    }

    /*
     * Loops through the URLs specified and tries to access the CRL.
     */
    private X509CRL checkAgainstCrls(X509Certificate aCert, List<String> aUrls,
            Date aDate) throws ISMCertificateException, ISMSystemException,
            ISMParametersException {
        X509CRL aCrl = null;

        if ((aUrls == null) || (aUrls.size() == 0))
            return aCrl;

        Iterator<String> aIt = aUrls.iterator();
        Exception lastException = null;

        while (aIt.hasNext()) {
            String nextUrl = aIt.next();

            try {
                aCrl = CRLUtils.getCRL(nextUrl);
                CRLUtils.checkAgainstCRL(aCrl, aCert, aDate);

                // Got it!
                //
                lastException = null;
                break;
            } catch (MalformedURLException me) {
                throw new ISMCertificateException(
                        PKI.CertificateValidity.MALFORMED_URL, me,
                        "checking certificate against CRL at " + nextUrl);
            } catch (CRLException e) {
                lastException = e;
            } catch (IOException e) {
                lastException = e;
            }
        }

        if (lastException != null)
            throw new ISMSystemException("SYSTEM.CRLEXCEPTION",
                    lastException, "checking certificate against CRLs");

        return aCrl;
    }
}
