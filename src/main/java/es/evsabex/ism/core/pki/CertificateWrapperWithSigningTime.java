/*
 * Pairs a certificate, built by the parent class from its encoded bytes, with the date it was used
 * to sign.
 */
package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMSystemException;

import java.util.Date;

public class CertificateWrapperWithSigningTime extends CertificateWrapper {

	private Date signingDate;
	
	public CertificateWrapperWithSigningTime(byte[] abCert, Date signingDate) throws ISMCertificateException, ISMSystemException {
		super(abCert);
		// The date is stored as passed and may be null.
		this.signingDate = signingDate;
	}
	
	public Date getSigningDate() {
		return signingDate;
	}
	
}
