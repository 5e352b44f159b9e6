package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.FileNotFoundException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents the path to a trusted CA. It will look for all the
 * CA certificates (issuer certificates) in the trust store until it reaches
 * a root CA.
 * 
 * 
 */
public class CertificationPath {
	private final CertificateSet m_aCACertSet;
	private final List<X509Certificate> m_aStoreCertificates;

	private static CertificationPath s_aSingleObject;
	private ISMPreferences m_aPrefs = null;
	private String m_aCaRootFileProp = "core.CaRootFile";

	private CertificationPath() throws ISMSystemException, ISMParametersException {
		m_aPrefs = ISMPreferences.getInstance();
		m_aCACertSet = new CertificateSet("core.TrustStore");
		if (m_aCACertSet.getCertificates() == null || m_aCACertSet.getCertificates().size()==0) {
			throw new ISMSystemException("SYSTEM.NO_CA_CERTIFICATES", null,
					"no certificates in trust store: " + m_aCACertSet.getLocation());
		}
		m_aStoreCertificates = new ArrayList<X509Certificate>(m_aCACertSet.getCertificates());

	}

	public static CertificationPath getInstance() throws ISMSystemException,
			ISMParametersException {
		return getInstance(null);
	}

	/**
	 * Creates and stores the shared instance of an object that contains the
	 * list of CA certificates, in order to verify the signatures of the
	 * certificates of the signers, at the time of verifying signatures.
	 * 
	 * @param aCertChain
	 *            an optional chain of CA certificates of the signer, contained
	 *            inside the signature, extracted at the moment of verifying the
	 *            signature, which will be temporarily added to the list of
	 *            CA certificates.
	 * @return
	 * @throws ISMSystemException
	 * @throws ISMParametersException
	 */
	public static CertificationPath getInstance(
			List<X509Certificate> aCertChain) throws ISMSystemException,
			ISMParametersException {
		s_aSingleObject = new CertificationPath();
		if (aCertChain != null) {
			s_aSingleObject.appendCertChain(aCertChain);
		}
		return s_aSingleObject;
	}

	private boolean trustStoreHasChanged() throws ISMSystemException {
		String newStore = m_aPrefs.getStringProperty("core.TrustStore"); 
		if ((m_aCACertSet.getLocation()==null) && (newStore != null)) {
			return true;
		}
		return !newStore.equals(m_aCACertSet.getLocation());
	}

	private void appendCertChain(List<X509Certificate> aCertChain) {
		m_aCACertSet.getCertificates().addAll(aCertChain);
	}

	/**
	 * Looks up the CA certificate for a given issuer and verifies the
	 * certificate against it. As there may be several CA in the chain, this
	 * operation is iterated until a root CA is reached.
	 * 
	 * @param aIssuerDN
	 * @param abTBSData
	 * @param abSignature
	 * @param aSigAlg
	 * @throws ISMCertificateException
	 * @throws ISMSystemException
	 */
	public void searchCAAndVerify(Principal aIssuerDN, byte[] abTBSData, byte[] abSignature, String aSigAlg) throws ISMCertificateException, ISMSystemException, ISMParametersException {
		X509Certificate aSignerCert = null;
		boolean zCAReached = false;
		boolean zInTrustStore = false;
		List<X509Certificate> aAvaliableCertificates = null;
		List<X509Certificate> aVisitedCerts = new ArrayList<X509Certificate>();

		String aValidIssuerCertsString = m_aPrefs.getStringProperty("core.ValidIssuerCerts");
		// The list is a certificate store in the form of core.TrustStore, e.g. DIR,<folder>
		List<X509Certificate> aValidIssuerCerts = (aValidIssuerCertsString == null || aValidIssuerCertsString.length() == 0) ? null
				: new CertificateSet("core.ValidIssuerCerts").getCertificates();

		//Uses the list of valid issuer certificates if there is one,
		//otherwise the list of certificates from the trust store.
		if (aValidIssuerCerts==null || aValidIssuerCerts.size() == 0 ){
			aAvaliableCertificates=m_aCACertSet.getCertificates();
		} else {
			aAvaliableCertificates=aValidIssuerCerts;
		}

		try {
			while ( !zCAReached ) {
				//Next we search for the issuer CA among the available certificates
				aSignerCert = CertificateSet.findCertificate(aIssuerDN, aAvaliableCertificates);
				if (aSignerCert == null) {
					throw new ISMSystemException("SYSTEM.NO_CA_CERTIFICATES", null,
							"for issuer: " + aIssuerDN + ", root CA property used: " + m_aCaRootFileProp + ", valid issuer certs: " +
							aValidIssuerCertsString);
				}
				if (aVisitedCerts.contains(aSignerCert)) {
					throw new ISMSystemException("SYSTEM.NO_CA_CERTIFICATES", null,
							"certification path loops at issuer: " + aIssuerDN + ", root CA property used: " + m_aCaRootFileProp);
				}
				aVisitedCerts.add(aSignerCert);
				
				//verify the signature against the located issuer CA certificate
				verifySignature(abTBSData, abSignature, aSignerCert, aSigAlg);
				if (m_aStoreCertificates.contains(aSignerCert)) {
					zInTrustStore = true;
				}

				abTBSData = aSignerCert.getTBSCertificate();				
				abSignature = aSignerCert.getSignature();
				//if the root CA is reached, try to verify the signature and 
				//exit the loop. Otherwise, as there is no root CA, continue 
				//looking for the other CAs in the chain
				aSigAlg = aSignerCert.getSigAlgName();
				if ( isRootCA(aSignerCert) ) {
					verifySignature(abTBSData, abSignature, aSignerCert, aSigAlg);
					zCAReached = true;
				} else {
					aIssuerDN = aSignerCert.getIssuerDN();
					//previous list of certificates will be only used in the first iteration 
					aAvaliableCertificates=m_aCACertSet.getCertificates();
				}
			}
			if (!zInTrustStore) {
				throw new ISMSystemException("SYSTEM.NO_CA_CERTIFICATES", null,
						"no certificate of the path for issuer " + aIssuerDN + " is in trust store: " + m_aCACertSet.getLocation());
			}
			checkAcceptableCARoot(aSignerCert);

		} catch (CertificateEncodingException ce) {
			throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, ce, null);
		}
	}
    void checkAcceptableCARoot(X509Certificate aSignerCert) throws ISMSystemException {
    	//Accepts any root CA by default.
    	//Subclasses in this package may override this method with their own validation.
    }
	private static boolean isRootCA(X509Certificate aCert) throws ISMSystemException {
		return aCert.getSubjectDN().getName().equals(aCert.getIssuerDN().getName());
	}

	private void verifySignature(byte[] abTBSData, byte[] abSignature,
			X509Certificate aSignerCert, String aSigAlg)
			throws ISMCertificateException, ISMSystemException {
		try {
			Signature aSig = Signature.getInstance(aSigAlg);
			aSig.initVerify(aSignerCert.getPublicKey());
			aSig.update(abTBSData);
			if (!aSig.verify(abSignature)) {
				throw new ISMCertificateException(
					PKI.CertificateValidity.WRONG_SIGNATURE, null,
					"CertificationPath.verifysSignatur");
			}
		} catch (NoSuchAlgorithmException nsae) {
			throw new ISMSystemException("SYSTEM.SIG_ALGONOTSUPPORTED", nsae,
					"CertificationPath.verifysSignature");
		} catch (InvalidKeyException ike) {
			throw new ISMCertificateException(PKI.CertificateValidity.INVALID_KEY,
					ike, "CertificationPath.verifysSignature");
		} catch (SignatureException se) {
			throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", se,
					"CertificationPath.verifysSignature");
		}
	}

	public X509Certificate findIssuerCertificate(X509Certificate aCert)
			throws FileNotFoundException, CertificateException {
		return m_aCACertSet.findIssuerCertificate(aCert);
	}

	private boolean matchesAnyCARoot(X509Certificate aCert, X509Certificate[] aRootCerts) {
		boolean zFound = false;
		for (int i=0; i < aRootCerts.length && !zFound; i++) {
			zFound = aCert.equals(aRootCerts[i]);
		}
		return zFound;
	}

	/**
	 * Looks up for all the CA that apply to a certain certificate
	 * 
	 * @param aCert
	 * @return
	 * @throws ISMSystemException
	 */
	public List<X509Certificate> getCertChain(X509Certificate aCert) throws ISMSystemException {
		List<X509Certificate> aCertChain = null;
		X509Certificate aSignerCert = null;
		boolean zCAReached = false;
		Principal aIssuerDN = aCert.getIssuerDN();

		aCertChain = new LinkedList<X509Certificate>();
		aCertChain.add(aCert);

		while ( !zCAReached ) {
			aSignerCert = m_aCACertSet.findCertificate(aIssuerDN);
			if (aSignerCert == null) {
				throw new ISMSystemException("SYSTEM.NO_CA_CERTIFICATES", null,
						"for issuer: " + aIssuerDN + ", root CA property used: " + m_aCaRootFileProp);
			}
			if ( isRootCA(aSignerCert) ) {
				zCAReached = true;
			} else {
				aIssuerDN = aSignerCert.getIssuerDN();
			}
			aCertChain.add(aSignerCert);
		}
		return aCertChain;
	}

	/**
	 * Sets the property with the root path of the CA, according to the
	 * operation the core is performing
	 * 
	 * @param bOp
	 */
	public void setRelatedCaRoot(byte bOp) {
		if ( bOp == 2) {
			m_aCaRootFileProp = "core.VerifCaRootFile";
		} else if ( bOp == 3) {
			m_aCaRootFileProp = "core.CryptCaRootFile";
		} else {
			m_aCaRootFileProp = "core.CaRootFile";
		}
	}
}
