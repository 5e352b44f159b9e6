package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.TimeStampInfo;
import es.evsabex.ism.gui.i18n.Messages;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A single time stamp shown as one element. Index arguments are ignored throughout.
 */
public class TimeStampVerificationData implements IVerificationData {

	/**
	 * This is resolved once when the class loads.
	 */
	private static final String NOT_FOUND = Messages.getString("GUI.NOT_FOUND");
	private final TimeStampInfo timeStampInfo;
	private final boolean integrity;
	private final CertificateWrapper tsaCertificate;
	
	public TimeStampVerificationData(final TimeStampInfo aTSInfo, final boolean integrity) throws ISMSystemException {
		timeStampInfo = aTSInfo;
		this.integrity = integrity;
		// The TSA certificate is wrapped once, so problems surface at construction and all getters
		// reuse this wrapper.
		tsaCertificate = new CertificateWrapper(aTSInfo.getTSACertificate());
	}
	
	@Override
	public int getSize() {
		return 1;
	}
	
	/**
	 * Unlike SigVerificationData, a failure returns the localized not-found text rather than null.
	 */
	public String getSubjectField(final String aField) {
		String aSignerField;

		try {
			aSignerField = tsaCertificate.getSubjectData(aField);
		} catch (final Exception e) {
			aSignerField = NOT_FOUND;	//if it fails, just return the data not found message
		}

		return aSignerField;
	}

	public String getIssuerField(final String aField) {
		String aIssuerField;

		try {
			aIssuerField = tsaCertificate.getIssuerData(aField);
		} catch (final Exception e) {
			aIssuerField = NOT_FOUND;	//if it fails, just return the data not found message
		}

		return aIssuerField;
	}

	/**
	 * @return CN of the subject in the certificate
	 * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectCN(int)
	 */	
	@Override
	public String getSubjectCN(final int element) {
		return getSubjectField("CN");
	}

	@Override
	public String getSubjectDN(final int element) {
		return tsaCertificate.getSubjectDN();
	}
	
	/**
	 * @return email of the owner of the Certificate of the signature
	 * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectEmail(int)
	 */	
	@Override
	public String getSubjectEmail(final int element) {
		return getSubjectField("E");
	}
	
	/**
	 * @return CN of the issuer of the certificate
	 * @see es.evsabex.ism.gui.model.IVerificationData#getIssuerCN(int)
	 */	
	@Override
	public String getIssuerCN(final int element) {
		return getIssuerField("CN");
	}

	@Override
	public String getIssuerDN(final int element) {
		return tsaCertificate.getIssuerDN();
	}
	
	/**
	 * @return true if the time stamp is valid
	 * @see es.evsabex.ism.gui.model.IVerificationData#allSignaturesValid()
	 */	
	@Override
	public boolean allSignaturesValid() {
		return timeStampInfo.isValid();
	}

	/**
	 * @return integrity of signature element
	 * @see es.evsabex.ism.gui.model.IVerificationData#hasIntegrity(int)
	 */	
	@Override
	public boolean hasIntegrity(final int element) {
		return integrity;
	}
	
	@Override
	public boolean hasValidity(final int element) {
		// This is valid only when the time stamp itself is valid and integrity holds.
		if(allSignaturesValid() && hasIntegrity(element))
			return true;
		else
			return false;
	}
	
	@Override
	public X509Certificate getSignerCertificate(final int element) {
		return tsaCertificate.getCertificate();
	}
	
	@Override
	public PKI.CertificateValidity getCertificateValidity(final int element) {
		try {
			// The certificate is checked at the time-stamp date, not at the current time. Any
			// exception maps to UNKNOWN instead of propagating.
			return tsaCertificate.checkValidity(getSigningTime(element)).getCertificateValidity();
		} catch (final Exception e) {
			return PKI.CertificateValidity.UNKNOWN;
		}
	}

	@Override
	public Date getSigningTime(final int element) {
		return timeStampInfo.getDate();
	}

	@Override
	public String getVerifiedItemName(final int element) {
		// This is the same label for every index.
		return Messages.getString("GUI.TIME_STAMP");
	}

	
}
