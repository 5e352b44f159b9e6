package es.evsabex.ism.sig;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.sig.service.IdentityService;
import es.evsabex.ism.sig.service.ValidationResponseList;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Validates a signer certificate through the identity service before it signs.
 */
public class ValidationProxy {

	/**
	 * Validates the certificate for signing at the current signing time.
	 * 
	 * @param prefs preferences handed to the identity service
	 * @param cert the signer certificate
	 * @throws ISMCertificateException if the certificate is not valid
	 * @throws ISMSystemException if the service cannot be loaded or fails
	 * @throws ISMParametersException if the configuration is wrong
	 */
	public static void validateCertificate(ISMPreferences prefs, X509Certificate cert)
			throws ISMCertificateException, ISMSystemException, ISMParametersException {
		try {
			IdentityService aIdServ = (IdentityService) ServiceBroker.getInstance()
					.loadService(prefs, "sig", "Identity");
			ValidationResponseList responses = aIdServ.validateCertificate(cert.getEncoded(),
					SigningTime.getInstance().getDate(), (byte) 1);
			PKI.CertificateValidity validity = responses.getCertificateValidity();
			if (validity != PKI.CertificateValidity.OK) {
				if (responses.getCause() != null)
					throw responses.getCause();
				throw new ISMCertificateException(validity, null, null);
			}
		} catch (CertificateEncodingException e) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e, null);
		}
	}
}
