package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CRLUtils;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.sig.service.CRLValidationResponse;
import es.evsabex.ism.sig.service.ValidationResponse;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Certificate validity checker which verifies the revocation status against a
 * CRL kept by a {@link CRLMirror}. This validator differs from
 * {@link ValidatorByCRL} in that the CRL does not need to be referenced on the
 * certificate to be checked.
 * <p>
 * The <code>CRLMirror</code> is started when the validator is created.
 */
public class ValidatorByCRLMirror implements CertificateStatusValidator {
    /** Reference to the single instance of the class */
    private static ValidatorByCRLMirror s_aSingleObject;

    /** To get information about the CRL (and the CA certificate) */
    private final CRLMirror m_aCrlMirror;

    /** Singleton instances should not be generated via 'new' */
    private ValidatorByCRLMirror() throws ISMSystemException {
        CRLUtils.setUpProxyParameters();
        m_aCrlMirror = new CRLMirror();
        m_aCrlMirror.start();
    }

    /**
     * Gets the unique <code>ValidatorByCRLMirror</code> instance.
     * 
     * @return the object for CRL check
     * @throws ISMSystemException
     *             if the CRL mirror cannot be set up
     */
    public static synchronized ValidatorByCRLMirror getInstance() throws ISMSystemException {
        if (s_aSingleObject == null)
            s_aSingleObject = new ValidatorByCRLMirror();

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
     *             if the CRL mentions the certificate as revoked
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

        CRLUtils.checkAgainstCRL(m_aCrlMirror.getCRL(), aCert, aDate);

        return new CRLValidationResponse(m_aCrlMirror.getCRL());
    }
}
