/*
 * Provides a key store token backed by the Windows CryptoAPI personal certificate store. Loading
 * certificates fills three lists kept in step by position: the wrapper certificates, their private
 * keys, and the plain X.509 certificates. The inherited selected-certificate index later picks
 * from these lists, so certificates must be loaded before signing or asking for the selected key.
 * Ciphering is done as a SHA-1 hash signature, and generic digest-and-sign is refused.
 */
package es.evsabex.ism.core.pki;

import be.brarivex.cryptoapi.CAPICertificate;
import be.brarivex.cryptoapi.CAPICertificateChain;
import be.brarivex.cryptoapi.CAPIHash;
import be.brarivex.cryptoapi.CAPIPrivateKey;
import be.brarivex.cryptoapi.CAPIStore;
import be.brarivex.cryptoapi.provider.CryptoAPIPrivateKey;
import be.brarivex.cryptoapi.provider.CryptoAPIProvider;
import be.brarivex.nativecall.cryptoapi.CryptoAPIException;

import es.evsabex.ism.core.general.ISMSystemException;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Specialization for Microsoft CryptoAPI implementation, via the Cardon library.
 */
public class MSCardonToken extends KeyStoreBasedToken {
	
	public static final String KEYSTORE_TYPE = "CryptoAPI";


	/**
	 * Length in bytes of a SHA-1 digest value.
	 */
	private static final int DIGEST_LEN_SHA1 = 20;

	private List<CAPICertificate> m_capiCerts;

	private java.util.List<CAPIPrivateKey> m_capiPrivKeys;

	public MSCardonToken(String aConfigName,String[] aaParam) throws ISMSystemException {

		super(aConfigName,KEYSTORE_TYPE,aaParam);

		//Configure cardon crypto provider
		this.m_aProvider = new CryptoAPIProvider();
		// Security.addProvider appends the provider at the lowest preference and does nothing if a
		// provider with the same name is already installed.
		Security.addProvider(this.m_aProvider);

	}

	@Override
	protected List<X509Certificate> loadCertificates() throws ISMSystemException {

		java.util.List<X509Certificate> certList = null;


		m_aCardCertificates = new ArrayList<X509Certificate>();

		m_capiCerts = new ArrayList<CAPICertificate>();
		m_capiPrivKeys = new ArrayList<CAPIPrivateKey>();

		CAPIStore store ;
		try {
			store = CAPIStore.openMyStore();
		} catch (CryptoAPIException e) {

			throw new ISMSystemException("SYSTEM.DEVICE_KEYSTORE_EXCEPTION",e,null);

		}

		Iterator<CAPICertificate> certIterator = store.iterator();


		while(certIterator.hasNext()){

			CAPICertificate cert = certIterator.next();

			try{


				// A certificate whose private key lookup throws is skipped before anything is
				// added, so only entries with an accessible key are listed.
				CAPIPrivateKey privateKey = cert.getPrivateKey(null);

				m_capiCerts.add(cert);
				m_capiPrivKeys.add(privateKey);
				m_aCardCertificates.add(cert.getX509Certificate());

			}catch(Exception e){

			}

		}

		// The certificates found are left in m_aCardCertificates rather than in the returned
		// value.
		return certList;

	}

	@Override
	protected String getName() {

		return KEYSTORE_TYPE;
	}



	@Override
	public boolean requiresUserAuthentication(){

		return false;
	}



	@Override
	public byte[] cipherData(byte[] abDataToEncrypt) throws ISMSystemException {

		//El mecanismo empleado es de firma, no de cifrado; se asume SHA-1
		return signDigestInfoAssumeSha1(abDataToEncrypt);
	}
	@Override
	public byte[] signData(byte[] digestData, String digestAlgo) throws ISMSystemException {

		throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "Digest & Sign for crypto API");
	}

	private byte[] signDigestInfoAssumeSha1(byte[] digestData) throws ISMSystemException{

		byte[] signature = null;
		boolean isDigestInfo = true;
		byte[] dataToSign = digestData;

		//Si llega un DigestInfo completo, solo se firma el valor del digest (ultimos 20 bytes)
		if(dataToSign.length > DIGEST_LEN_SHA1){

			byte [] abDigestValue = new byte[DIGEST_LEN_SHA1];
			// Copies the trailing 20 bytes; for a 35-byte SHA-1 DigestInfo this takes bytes 15 to
			// 34.
			System.arraycopy(dataToSign, dataToSign.length - DIGEST_LEN_SHA1, abDigestValue, 0, DIGEST_LEN_SHA1);

			dataToSign = abDigestValue;
			isDigestInfo = false;

		}


		// Throws IndexOutOfBoundsException if the selected index is outside the loaded list.
		CAPICertificate acert = m_capiCerts.get(this.m_iUserCertIndex);


		//CALG_SHA1
		int algoId = 32772;

		CAPIHash hash;
		try {
			// The private key is fetched again from the certificate rather than read from
			// m_capiPrivKeys.
			hash = acert.getPrivateKey(null).createHash(algoId);

			// The flag passed is 1 when the input was 20 bytes or fewer and 0 when it was trimmed.
			signature = hash.signHash(dataToSign, (isDigestInfo)?1:0);

		} catch (CryptoAPIException e) {

			throw new ISMSystemException("Error en firma CryptoAPI", e, "Error en firma CryptoAPI");
		}

		return signature;

	}

	@Override
	public KeyStore.PrivateKeyEntry getSelectedPrivateKeyEntry(){

		CAPICertificate capicert = m_capiCerts.get(m_iUserCertIndex);

		Certificate [] chain = null;
		CryptoAPIPrivateKey priv = null;

		try {

			priv = new CryptoAPIPrivateKey(capicert, null);


			CAPICertificateChain capiChain = new CAPICertificateChain(capicert);

			// With an empty chain the array stays null.
			if(capiChain.getCertificateChain().length > 0){

				chain = new Certificate[capiChain.getCertificateChain().length];

				for(int i=0;i < capiChain.getCertificateChain().length;i++)
					chain[i] = capiChain.getCertificateChain()[i].getX509Certificate();

			}


		} catch (Exception e) {
			// Wrapped unchecked because this method declares no checked exceptions.
			throw new IllegalStateException(e);
		}

		// KeyStore.PrivateKeyEntry rejects a null key and a null or empty chain. A chain left null
		// above therefore surfaces here as a runtime exception.
		return new KeyStore.PrivateKeyEntry(priv, chain);

	}

}
