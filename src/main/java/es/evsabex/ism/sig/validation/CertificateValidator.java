package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateSetWithValidation;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.sig.service.NoValidationResponse;
import es.evsabex.ism.sig.service.ValidationResponse;
import es.evsabex.ism.sig.service.ValidationResponseList;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

/**
 * This class verifies the validity of X.509 certificates. To determine if a
 * certificate is valid, it uses the signing certificate chain to validate the
 * signature of the certificate.
 * <p>
 * The constructor decodes the certificate, and
 * {@link #assertAllValidity(Date)} checks its key usage, dates, CA signature
 * and revocation status.
 * <p>
 * The signing certificate chain is stored in a certificate hash table
 * {@link es.evsabex.ism.core.pki.CertificateSetWithValidation}.
 */
public class CertificateValidator {
    /**
     * The certificate to be checked
     */
    private X509Certificate m_aCert = null;

    /**
     * Operation requested with the certificate: Sign or Cipher, and encrypting
     * or encrypted
     */
    private byte m_bOperation = 0;

    private ValidationResponseList validationResponses = null;

    public ValidationResponseList getValidationResponses() {
        return this.validationResponses;
    }

    /**
     * Constructor of <CODE>CertificateValidator</CODE>: constructs the
     * instance using the passed byte array as an encoded certificate.
     * 
     * @param abCert
     *            DER coded X.509 certificate
     * 
     * @throws ISMSystemException
     *             if the certificate cannot be decoded
     */
    public CertificateValidator(byte[] abCert) throws ISMSystemException {
        SecurityProviders secProviders = SecurityProviders.getInstance();

        try {
            CertificateFactory aCF = secProviders.getX509CertificateFactory();

            m_aCert = (X509Certificate) aCF
                    .generateCertificate(new ByteArrayInputStream(abCert));
        } catch (CertificateException e) {
            throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e,
                    "validator");
        }
    }

    /**
     * Verifies all characteristics of a certificate. This includes validy,
     * expiry, digital signature by the CA which issued it, and revocation
     * status.
     * <p>
     * If the certificate is found to be valid, the operation terminates
     * normally or else it throws an appropriate exception
     * 
     * @param aDate
     *            the date for the certificate to be valid (usually, current
     *            time)
     * 
     * @throws ISMCertificateException
     *             if problems with the certificate are found
     * @throws ISMSystemException
     *             if other types of problems are found
     * @throws ISMParametersException
     *             if some parameter in the configuration files is incorrect
     * @throws CertificateEncodingException
     *             if the encoded certificate is wrong
     */
    public void assertAllValidity(Date aDate)
            throws ISMCertificateException, ISMSystemException,
            ISMParametersException, CertificateEncodingException {
        if (isSignature(m_bOperation)) // Certificates for signature must be
                                       // signature certificates
            new CertificateWrapper(m_aCert).assertKeyUsageGoodForSigning();

        assertValidDate(aDate); // The date must be valid, unless disabled
        assertValidCASignature(); // The signature must be OK
        this.validationResponses = assertValidRevocationStatus(aDate); // There
                                                                       // must
                                                                       // be no
                                                                       // revocations
    }

    /**
     * Verifies the validity and expiry of the certificate, unless the
     * expiry check is disabled in the configuration.
     * 
     * @param aDate
     *            date for validation
     * @exception ISMCertificateException
     *                thrown if the certificate is not yet valid or expired
     */
    private void assertValidDate(Date aDate) throws ISMCertificateException {
        try {
            boolean verifyExpiry = true;

            try {
                ISMPreferences prefs = ISMPreferences.getInstance();
                verifyExpiry = prefs.getBooleanProperty("core.VerifyExpiry",
                        true);
            } catch (Exception e) {
                // Nothing to do: just verifyExpiry=true
            }

            if (verifyExpiry && (aDate != null)) {
                m_aCert.checkValidity(aDate);
            } else if (verifyExpiry) {
                m_aCert.checkValidity();
            }
        } catch (CertificateExpiredException e) {
            throw new ISMCertificateException(
                    PKI.CertificateValidity.EXPIRED, e, null);
        } catch (CertificateNotYetValidException e) {
            throw new ISMCertificateException(
                    PKI.CertificateValidity.NOTYETVALID, e, null);
        }
    }

    /**
     * Assesses the revocation status of the certificate and of every
     * certificate of its chain, using the configured revocation check.
     * 
     * @param aDate
     *            Date to be used for revocation (normally the current time)
     * @throws ISMCertificateException
     *             if some revocation is detected
     * @throws ISMSystemException
     *             if some other problems are found
     * @throws ISMParametersException
     *             if some parameters in the configuration files are wrong
     * @throws CertificateEncodingException
     *             if some certificate has a non-standard format
     */
    private ValidationResponseList assertValidRevocationStatus(Date aDate)
            throws ISMCertificateException, ISMSystemException,
            ISMParametersException, CertificateEncodingException {
        CertificateStatusValidator aValidator;
        X509Principal aSubjectDN;
        X509Principal aIssuerDN;
        X509Certificate aThisCert;

        ValidationResponseList responses = new ValidationResponseList();

        ISMPreferences prefs = ISMPreferences.getInstance();
        String aVerifRevocation = prefs.getVerifyRevocation();

        CertificateSetWithValidation aCertPath = CertificateSetWithValidation
                .getInstance();

        // The chain is walked up to the self-signed root, which is checked
        // for revocation as well.
        aThisCert = m_aCert;

        do {
            aIssuerDN = PrincipalUtil.getIssuerX509Principal(aThisCert);
            aSubjectDN = PrincipalUtil.getSubjectX509Principal(aThisCert);

            if (aVerifRevocation.equals("crl"))
                aValidator = ValidatorByCRL.getInstance();
            else if (aVerifRevocation.equals("crlmirror"))
                aValidator = ValidatorByCRLMirror.getInstance();
            else if (aVerifRevocation.equals("ocsp"))
                aValidator = ValidatorByOCSP.getInstance();
            else if (aVerifRevocation.equals("default"))
                aValidator = new ValidatorByCertificateInfo();
            else if (aVerifRevocation.equals("none"))
                aValidator = new DefaultStatusValidator();
            else
                throw new ISMParametersException(
                        "PARAMS.REVOCATION_UNKNOWN",
                        null,
                        "Unknown validation configuration value: "
                                + aVerifRevocation);

            ValidationResponse aResponse = aValidator.verifyRevocation(
                    aThisCert, aDate);

            if (aResponse == null)
                aResponse = new NoValidationResponse();

            responses.addResponse(aResponse);

            aThisCert = aCertPath.findCertificate(aIssuerDN);
        } while (!aIssuerDN.equals(aSubjectDN));
        return responses;
    }

    /**
     * Assesses the validity of the certificate digital signature against
     * the certificate of its issuing CA. The certificate path is in the
     * <CODE>CertificateSetWithValidation</CODE> hash table.
     * 
     * @throws ISMCertificateException
     *             if some problems are found with the certificate's signature
     * @throws ISMSystemException
     *             if some other problems are detected with the signature
     * @throws ISMParametersException
     *             if some parameter is wrong in the configuration files
     */
    private void assertValidCASignature() throws ISMCertificateException,
            ISMSystemException, ISMParametersException {
        String aCertSigAlgorithm;
        byte[] abTBSData;
        X509Principal aIssuerDN;
        byte[] abSignature;

        CertificateSetWithValidation aCertPath = CertificateSetWithValidation
                .getInstance();

        try {
            aIssuerDN = PrincipalUtil.getIssuerX509Principal(m_aCert);
            abTBSData = m_aCert.getTBSCertificate();
            abSignature = m_aCert.getSignature();

            aCertSigAlgorithm = m_aCert.getSigAlgName();

            aCertPath.setRelatedCaRoot(m_bOperation);
            aCertPath.searchCAAndVerify(aIssuerDN, abTBSData, abSignature,
                    aCertSigAlgorithm);
        } catch (CertificateEncodingException e) {
            throw new ISMCertificateException(
                    PKI.CertificateValidity.WRONG_ENCODING, e, null);
        }
    }

    /**
     * Declares the usage being checked: signature or encipherment.
     * 
     * @param bOperation
     *            operation code: 1 or 2 for signature, 3 or 4 for
     *            encipherment; any other value is stored as 0
     */
    public void setCertOp(byte bOperation) {
        boolean isSignature = isSignature(bOperation);
        boolean isCiphering = isCiphering(bOperation);

        if (isSignature || isCiphering)
            m_bOperation = bOperation;
        else
            m_bOperation = 0;
    }

    // Operation codes 3 and 4 are the ciphering operations
    private boolean isCiphering(byte bOperation) {
        return (bOperation == 3)
                || (bOperation == 4);
    }

    // Operation codes 1 and 2 are the signing operations
    private boolean isSignature(byte bOperation) {
        return (bOperation == 1)
                || (bOperation == 2);
    }

}
