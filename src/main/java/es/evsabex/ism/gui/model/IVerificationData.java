/*
 * Describes a set of verified items, each reached by an int index, with getters for signer and
 * issuer names, the signer certificate, integrity and validity flags, certificate validity and
 * signing time; allSignaturesValid sums up the whole set.
 */
package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.pki.PKI;

import java.security.cert.X509Certificate;
import java.util.Date;

public interface IVerificationData {
	public int getSize();

	public String getIssuerCN(int element);

	public String getIssuerDN(int element);

	public String getSubjectCN(int element);

	public String getSubjectDN(int element);

	public String getSubjectEmail(int element);

	public X509Certificate getSignerCertificate(int element);

	public boolean hasIntegrity(int element);

	public boolean hasValidity(int element);

	public boolean allSignaturesValid() ;

	public PKI.CertificateValidity getCertificateValidity(int element);

	public Date getSigningTime(int element);

	public String getVerifiedItemName(int element);

}
