package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.UnrecognizedCAException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

/**
 * This is an extension of the CertificateSet defined in
 * {@link CertificateSet}. This class add certificate validation operations over
 * the basic ones of the basic one. The Trust Store certificates are used as CA
 * certificates.
 * 
 * It's a singleton.
 */
public class CertificateSetWithValidation extends CertificateSet {

	/**
	 * Single shared instance built from the core.TrustStore property. getInstance creates it
	 * lazily and reload replaces it.
	 */
	private static CertificateSetWithValidation s_aSingleObject = null;
	private String m_aCaRootFileProp = "core.CaRootFile";

	/**
	 * Constructor using {@link CertificateSet}.
	 * 
	 * @throws ISMSystemException
	 * @throws ISMParametersException
	 */
	private CertificateSetWithValidation() throws ISMSystemException,
			ISMParametersException {
		super("core.TrustStore");
		// An empty or unloadable trust store is rejected, so a built instance always holds at
		// least one certificate.
		if (this.getCertificates() == null || this.getCertificates().size() == 0) {
			throw new ISMSystemException(
					"SYSTEM.NO_CA_CERTIFICATES",
					null,
					"no certificates in trust store: " + this.getLocation());
		}
	}

	/**
	 * Gets the singleton instance. Creates it if needed.
	 * 
	 * @throws ISMSystemException
	 * @throws ISMParametersException
	 */
	public static CertificateSetWithValidation getInstance()
			throws ISMSystemException, ISMParametersException {
		if (s_aSingleObject == null) {
			CertificateSetWithValidation.reload();
		}
		return s_aSingleObject;
	}

	/**
	 * Replaces the singleton instance with a newly loaded one.
	 * 
	 * @throws ISMSystemException
	 * @throws ISMParametersException
	 */
	public static void reload() throws ISMSystemException,
			ISMParametersException {
		// Callers already holding the previous instance keep using it; only later getInstance
		// calls see the new one.
		s_aSingleObject = new CertificateSetWithValidation();
	}

	/**
	 * Search for a certificate in the storage of available certificados which
	 * matches the issuerDN. Once it has been found, the certificate is used to
	 * verify the signature of the signed data (the data of the signature and
	 * the algorithm used to build the signature must be provided). If the
	 * verification is succesfull, then the sequence is repeated until the self
	 * signed certificate of the Certification Authority (CA) is found, then the
	 * procedure ends and the certificate path is validated.
	 * 
	 * @param issuerDN
	 *            The issuer DN to search for
	 * @param tbsData
	 *            The signed data
	 * @param signature
	 *            The signature data
	 * @param sigAlg
	 *            The algorithm used to create the signature
	 */
	public void searchCAAndVerify(X509Principal issuerDN, byte[] tbsData,
			byte[] signature, String sigAlg) throws ISMCertificateException,
			ISMSystemException {
		X509Certificate aSignerCert = null;
		boolean caReached = false;

		try {
			// Each round verifies the current signed data with the key of the certificate named as
			// its issuer, then moves one step up: the signer's own TBS bytes, signature and
			// algorithm become the data checked next. The loop ends at a self-signed certificate,
			// or by throwing when an issuer is not in the store.
			while (!caReached) {
				aSignerCert = this.findCertificate(issuerDN);
				if (aSignerCert == null) {
					throw new UnrecognizedCAException(issuerDN.getName());
				}
				this.verifySignature(tbsData, signature, aSignerCert, sigAlg);

				tbsData = aSignerCert.getTBSCertificate();
				signature = aSignerCert.getSignature();
				sigAlg = aSignerCert.getSigAlgName();
				// Checks if it is the root CA certificate (if is self-signed).
				if (this.isRootCA(aSignerCert)) {
					// The root is also checked against its own key, so a root whose self-signature
					// fails is rejected.
					verifySignature(tbsData, signature, aSignerCert, sigAlg);
					caReached = true;
				} else {
					issuerDN = PrincipalUtil
							.getIssuerX509Principal(aSignerCert);
				}
			}
		} catch (CertificateEncodingException ce) {
			throw new ISMCertificateException(
					PKI.CertificateValidity.WRONG_ENCODING, ce, null);
		}
	}

	/**
	 * This method checks if a certificate is a trusted root because has SubjectDN
	 * and issuerDN equal.
	 * 
	 * @param aCert The X509Certificate
	 * @return True if its a trusted root
	 * @throws ISMSystemException
	 */
	private boolean isRootCA(X509Certificate aCert) throws ISMSystemException {
		// Decides root status by comparing the subject and issuer name strings only.
		return aCert.getSubjectDN().getName()
				.equals(aCert.getIssuerDN().getName());
	}

	/**
	 * Verifies the signature of the given data with the signer certificate.
	 * 
	 * @param abTBSData
	 *            The signed data
	 * @param abSignature
	 *            The signature data
	 * @param aSignerCert
	 *            The certificate whose public key verifies the signature
	 * @param aSigAlg
	 *            The signature algorithm
	 * @throws ISMCertificateException
	 * @throws ISMSystemException
	 */
	private void verifySignature(byte[] abTBSData, byte[] abSignature,
			X509Certificate aSignerCert, String aSigAlg)
			throws ISMCertificateException, ISMSystemException {

		try {
			Signature aSig;
			try {
				// The SUN provider is tried first; BC is used when SUN lacks the algorithm or has
				// been removed (Sig disables it, and a null provider gives IllegalArgumentException).
				aSig = Signature.getInstance(aSigAlg,
						Security.getProvider("SUN"));
			} catch (NoSuchAlgorithmException | IllegalArgumentException e) {
				aSig = Signature.getInstance(aSigAlg,
						Security.getProvider("BC"));
			}
			aSig.initVerify(aSignerCert.getPublicKey());

			// Verify signature
			aSig.update(abTBSData);

			// A signature that does not match is reported as a certificate problem. A malformed
			// signature (SignatureException) is treated as a system error.
			if (!aSig.verify(abSignature)) {
				throw new ISMCertificateException(
						PKI.CertificateValidity.WRONG_SIGNATURE, null,
						"CertificationPath.verifysSignatur");
			}
		} catch (NoSuchAlgorithmException nsae) {
			throw new ISMSystemException("SYSTEM.SIG_ALGONOTSUPPORTED", nsae,
					"CertificationPath.verifysSignature");
		} catch (InvalidKeyException ike) {
			throw new ISMCertificateException(
					PKI.CertificateValidity.INVALID_KEY, ike,
					"CertificationPath.verifysSignature");
		} catch (SignatureException se) {
			throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", se,
					"CertificationPath.verifysSignature");
		}
	}

	/**
	 * Obtains the certificate path for a certificate.
	 * 
	 * @param aCert
	 *            The certificate.
	 * @return The certificate path.
	 * @throws ISMSystemException
	 * @throws CertificateEncodingException
	 */
	public List<X509Certificate> getCertChain(X509Certificate aCert)
			throws ISMSystemException, CertificateEncodingException {

		LinkedList<X509Certificate> aCertChain = null;
		X509Certificate aSignerCert = null;
		boolean zCAReached = false;
		X509Principal aIssuerDN = PrincipalUtil
				.getIssuerX509Principal(aCert);

		// The chain starts with aCert and ends with the self-signed root, and each element is
		// followed by its issuer. For example, leaf, intermediate and root give three elements.
		aCertChain = new LinkedList<X509Certificate>();
		// Here starts the certification path searching
		aCertChain.add(aCert);
		while (!zCAReached) {
			aSignerCert = this.findCertificate(aIssuerDN);
			if (aSignerCert == null) {
				throw new ISMSystemException("SYSTEM.NO_CA_CERTIFICATES", null,
						"for issuer: " + aIssuerDN + ", root CA property used: "
								+ m_aCaRootFileProp);
			}
			// Checks if it is the root CA certificate (if is self-signed)
			if (this.isRootCA(aSignerCert)) {
				zCAReached = true;
			} else {
				aIssuerDN = PrincipalUtil
						.getIssuerX509Principal(aSignerCert);
			}
			aCertChain.add(aSignerCert);
		}

		return (aCertChain);
	}

	/**
	 * Selects the CA root property name: <code>2</code> selects
	 * <code>core.VerifCaRootFile</code>, <code>3</code> selects
	 * <code>core.CryptCaRootFile</code> and any other value selects
	 * <code>core.CaRootFile</code>.
	 * 
	 * @param bOp The scope of the CA certificate usage.
	 */
	public void setRelatedCaRoot(byte bOp) {
		// Any value other than 2 or 3, including 0 and 1, selects core.CaRootFile.
		if (bOp == 2) {
			m_aCaRootFileProp = "core.VerifCaRootFile";
		} else if (bOp == 3) {
			m_aCaRootFileProp = "core.CryptCaRootFile";	
		} else {
			m_aCaRootFileProp = "core.CaRootFile";
		}
	}
}
