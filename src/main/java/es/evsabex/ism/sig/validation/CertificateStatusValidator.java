package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.sig.service.ValidationResponse;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * This interface is implemented by tools for verifying revocation status. 
 * This includes CRL checks and OCSP.
 *
 */
public interface CertificateStatusValidator {
	/**
	 * Verifies the revocation status of a certificate.
	 * @param aCert   the certificate to be checked.
	 * @param aDate   the date to be used for the revocation test (normally, now).
	 * @return an instance of {@link es.evsabex.ism.sig.service.ValidationResponse} with 
	 * various relevant information about the validation
	 * @throws ISMCertificateException if the certificate is revoked
	 * @throws ISMSystemException  if some problems are found
	 * @throws ISMParametersException  if some problems are found
	 */
	public ValidationResponse verifyRevocation(X509Certificate aCert, Date aDate) throws ISMCertificateException, ISMSystemException, ISMParametersException;
}
