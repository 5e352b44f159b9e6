package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMException;

/**
 * This exception represents a basic error condition involving certificate
 * validation
 * 
 * 
 */
public class ISMCertificateException extends ISMException {

	private static final long serialVersionUID = 1L;

	PKI.CertificateValidity m_aCertValidity;

	/**
	 * 
	 * @param aValidity
	 *            the result of the certificate validation which led to an exception
	 * @param aCause
	 *            another Throwable which might be the cause of this exception,
	 *            <code>null</code> otherwise
	 * @param aAdditionalInfo
	 *            provide some additional information which could assist in the
	 *            interpretation of the nature and context in which the
	 *            particular exception arised
	 */
	public ISMCertificateException(PKI.CertificateValidity aValidity, Throwable aCause, String aAdditionalInfo) {

		super(ISMException.SubTypes.CERTIFICATE, aValidity.toString(), aCause, aAdditionalInfo);
		this.m_aCertValidity = aValidity;
	}

	/**
	 * returns the cause of the Certificate Exception
	 * 
	 * @return an instance of <code>CertificateValidity</code>
	 */
	public PKI.CertificateValidity getValidity() {
		return m_aCertValidity;
	}

	/**
	 * returns a human-readable description of the reason of this exception
	 */
	@Override
	public String getMessage() {
		return m_aCertValidity.getMessage();
	}
}
