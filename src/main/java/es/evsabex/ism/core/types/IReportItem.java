/*
 * One signer's entry in a VerificationReport: who signed, when, the check results, TSA time and
 * subject, and its XML form.
 */
package es.evsabex.ism.core.types;

import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.PKI;

public interface IReportItem {

	public SigningTime getTimeStamp();

	public CertificateWrapper getSigner();

	public String getSignerDN();

	/**
	 * VerificationReport.allSignaturesCorrect requires this and hasIntegrity on every item.
	 */
	public boolean hasValidity();

	public boolean hasAuthenticity();

	public boolean hasIntegrity();

	public PKI.CertificateValidity getCertificateValidity();

	public String getTSATime();

	public String getTSASubjectDN();

	public void setTSATime(String aTime);

	public void setTSASubjectDN(String aSubjectDN);

	public String encodeXML();
}
