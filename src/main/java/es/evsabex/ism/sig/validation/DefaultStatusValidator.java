package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.sig.service.ValidationResponse;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * This is the class which does not validate. Everything is valid for this class. 
 * This is used by the <CODE>CertificateValidator</CODE>
 * when the revocation status is not verified at all.
 *
 */
public class DefaultStatusValidator implements CertificateStatusValidator {
	/** Reference to the single instance of the class */
	private static DefaultStatusValidator s_aSingleObject;

	/**
	 * Gets the shared <code>DefaultStatusValidator</code> instance.
	 * 
	 * @return the validator which does no check 
	 */
	static DefaultStatusValidator getInstance() {
		if (s_aSingleObject == null)
			s_aSingleObject = new DefaultStatusValidator();

		return s_aSingleObject;
	}

	/**
	 * Returns normally. Does nothing
	 */
	@Override
	public ValidationResponse verifyRevocation(X509Certificate aCert, Date aDate) 
	throws ISMCertificateException, ISMSystemException  {
		return null;
	}
}
