package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.gui.i18n.Messages;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Element i pairs signer certificate i of the signature with entry i of the report. Both are
 * assumed to follow the same order.
 */
public class SigVerificationData implements IVerificationData {
	private final CertifiedSignature signature;
	private final VerificationReport report;
	private final int size;
	
	public SigVerificationData(final CertifiedSignature aSignature, final VerificationReport aReport) {
		signature = aSignature;
		report = aReport;
		// The size comes from the report and is cached. The certificate array is never checked
		// against it, so an index below size can still fail on the array.
		size = aReport.getSize();
	}
	
	@Override
	public int getSize() {
		return size;
	}
	
	/**
	 * Any failure, including an out-of-range index, gives null instead of an exception. Callers
	 * must handle null.
	 */
	public String getSubjectField(final String aField, final int element) {
		String aSignerField;

		try {
			aSignerField = signature.getSignerCertificates()[element].getSubjectData(aField);
		} catch (final Exception e) {
			aSignerField = null;	//if it fails, just return null value
		}

		return aSignerField;
	}

	public String getIssuerField(final String aField, final int element) {
		String aIssuerField;

		try {
			aIssuerField = signature.getSignerCertificates()[element].getIssuerData(aField);
		} catch (final Exception e) {
			aIssuerField = null;	//if it fails, just return null value
		}

		return aIssuerField;
	}

	/**
	 * @return CN of the subject in the certificate
	 * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectCN(int)
	 */	
	@Override
	public String getSubjectCN(final int element) {
		return getSubjectField("CN", element);
	}

	@Override
	public String getSubjectDN(final int element) {
		// Unlike the field getters, this lets an out-of-range index throw
		// ArrayIndexOutOfBoundsException.
		return signature.getSignerCertificates()[element].getSubjectDN();
	}
	
	/**
	 * @return email of the owner of the Certificate of the signature
	 * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectEmail(int)
	 */	
	@Override
	public String getSubjectEmail(final int element) {
		// "E" is the email attribute of the subject name.
		return getSubjectField("E", element);
	}
	
	/**
	 * @return CN of the issuer of the certificate
	 * @see es.evsabex.ism.gui.model.IVerificationData#getIssuerCN(int)
	 */	
	@Override
	public String getIssuerCN(final int element) {
		return getIssuerField("CN", element);
	}

	@Override
	public String getIssuerDN(final int element) {
		return signature.getSignerCertificates()[element].getIssuerDN();
	}
	
	/**
	 * @return true if all signatures are correct
	 * @see es.evsabex.ism.gui.model.IVerificationData#allSignaturesValid()
	 */	
	@Override
	public boolean allSignaturesValid() {
		return report.allSignaturesCorrect();
	}

	/**
	 * @return integrity of signature element
	 * @see es.evsabex.ism.gui.model.IVerificationData#hasIntegrity(int)
	 */	
	@Override
	public boolean hasIntegrity(final int element) {
		return report.getElementAt(element).hasIntegrity();
	}
	
	@Override
	public boolean hasValidity(final int element) {
		return report.getElementAt(element).hasValidity();
	}
	
	@Override
	public X509Certificate getSignerCertificate(final int element) {
		return signature.getSignerCertificates()[element].getCertificate();
	}
	
	@Override
	public PKI.CertificateValidity getCertificateValidity(final int element) {
		return report.getElementAt(element).getCertificateValidity();
	}

	@Override
	public Date getSigningTime(final int element) {
		return report.getElementAt(element).getTimeStamp().getDate();
	}

	@Override
	public String getVerifiedItemName(final int element) {
		// Every element gets the same label, and the index is not used.
		return Messages.getString("GUI.DIGITAL_SIGNATURE");
	}

	
}
