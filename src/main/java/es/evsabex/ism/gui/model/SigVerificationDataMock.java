/*
 * Supplies fixed test data for one verified signature: only the integrity flag and the certificate
 * validity come from the constructor, every other getter returns a constant, and every index
 * argument is ignored, so any element value gives the same answer.
 */
package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.pki.PKI;

import java.security.cert.X509Certificate;
import java.util.Date;

public class SigVerificationDataMock implements IVerificationData {

	/**
	 * Set once by the constructor and read back by hasIntegrity and getCertificateValidity;
	 * package-private, so classes in this package can also change them.
	 */
	boolean m_zIntegrity;
	PKI.CertificateValidity m_certVal;

	public SigVerificationDataMock(final boolean zIntegrity, final PKI.CertificateValidity certVal) {
		m_zIntegrity = zIntegrity;
		m_certVal = certVal;
	}

	/**
	 * @return number of verified elements (always 1)
	 * @see es.evsabex.ism.gui.model.IVerificationData#getSize()
	 */	
	@Override
	public int getSize() {
		return 1;
	}
	
	@Override
	public String getSubjectCN(final int element) {
		return "Test User";
	}
	
	@Override
	public String getSubjectDN(final int element) {
		return "CN=Test User, O=Example Org, OU=R&D, C=ES, SN=12345678";
	}

	@Override
	public String getSubjectEmail(final int element) {
		return "test.user@mail.example";
	}
	
	@Override
	public String getIssuerCN(final int element) {
		return "Firma Amateur S.A.";
	}

	@Override
	public String getIssuerDN(final int element) {
		return "CN=Firma Amateur S.A., O=Example Org, C=ES";
	}
	
	/**
	 * @return true if all signatures have been verified
	 * @see es.evsabex.ism.gui.model.IVerificationData#allSignaturesValid()
	 */	
	@Override
	public boolean allSignaturesValid() {
		return true;
	}

	/**
	 * @return integrity of signature element
	 * @see es.evsabex.ism.gui.model.IVerificationData#hasIntegrity(int)
	 */	
	@Override
	public boolean hasIntegrity(final int element) {
		return m_zIntegrity;
	}
	
	/**
	 * @return validity of signature element (always true)
	 * @see es.evsabex.ism.gui.model.IVerificationData#hasValidity(int)
	 */	
	@Override
	public boolean hasValidity(final int element) {
		return true;
	}
	
	@Override
	public X509Certificate getSignerCertificate(final int element) {
		// No certificate is held, so callers that display or inspect the signer certificate must
		// handle null.
		return null;
	}
	
	@Override
	public PKI.CertificateValidity getCertificateValidity(final int element) {
		return m_certVal;
	}
	
	@Override
	public Date getSigningTime(final int element) {
		// Returns the current time on each call, so two calls can give different dates.
		return new Date();
	}

	@Override
	public String getVerifiedItemName(final int element) {
		return "mock signature";
	}
	
}
