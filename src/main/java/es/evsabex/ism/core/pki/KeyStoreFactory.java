/*
 * Builds one key store token from the application preferences and exposes it through the
 * signature, decryption and key-selection interfaces by forwarding each call unchanged to that
 * token. The constructor reads the name of the configured key store and then that store's own
 * settings. Every other method adds no state or checks of its own, so any required order of calls,
 * such as opening before reading certificates, is whatever the token itself requires.
 */
package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.List;

public class KeyStoreFactory implements SignatureDevice, DecryptionDevice, PrivateKeySelector {

	/**
	 * Final and assigned only in the constructor, so each factory stays bound to the one token
	 * chosen when it was built.
	 */
	private final KeyStoreBasedToken m_aToken;

	public KeyStoreFactory() throws ISMSystemException {

		String aConfigName, aKeystoreProps;

		ISMPreferences aPrefs = ISMPreferences.getInstance();

		aConfigName = aPrefs.getStringProperty("core.KeyStore");
		// The second lookup is keyed by the first value: if core.KeyStore holds "X", the store's
		// settings come from core.KeyStore.X.
		aKeystoreProps = aPrefs.getStringProperty("core.KeyStore." + aConfigName);


		// Nothing createInstance throws is caught here, so it escapes the constructor.
		m_aToken = KeyStoreBasedToken.createInstance(aConfigName,aKeystoreProps);
	}

	public void beginAuthenticatedSession() throws ISMSystemException,ISMUserException {

		m_aToken.beginAuthenticatedSession();
	}

	public void beginAuthenticatedSession(String pin) throws ISMSystemException,ISMParametersException {

		m_aToken.beginAuthenticatedSession(pin);
	}

	public void close() {

		m_aToken.close();
	}

	public void endAuthenticatedSession() {

		m_aToken.endAuthenticatedSession();

	}

	public X509Certificate getCertificate(byte keyUsageIndex) throws ISMSystemException,ISMUserException{

		return m_aToken.getCertificate(keyUsageIndex);
	}

	public X509Certificate getCertificate(Principal issuerDN,BigInteger serialNumber) throws ISMSystemException,ISMUserException{

		return m_aToken.getCertificate(issuerDN,serialNumber);
	}

	public X509Certificate getMatchingCertificates(String certRegex, String pin) throws ISMSystemException,ISMParametersException,ISMUserException{

		return m_aToken.getMatchingCertificates(certRegex, pin);
	}

	public List<X509Certificate> getCertificates(byte keyUsageIndex) throws ISMSystemException{

		return m_aToken.getCertificates(keyUsageIndex);
	}

	public List<X509Certificate> getCertificates() throws ISMSystemException{

		return m_aToken.getCertificates();
	}

	public void open() throws ISMSystemException,ISMUserException {

		m_aToken.open();
	}

	public void open(String pin) throws ISMSystemException,ISMParametersException {

		m_aToken.open(pin);
	}

	public boolean requiresUserAuthentication(){

		return m_aToken.requiresUserAuthentication();
	}

	/**
	 * Forwarded as-is; what ciphering means is up to the token, and a token may carry it out as a
	 * signature.
	 */
	public byte[] cipherData(byte[] abDigest) throws ISMSystemException {

		return m_aToken.cipherData(abDigest);
	}

	public byte[] signData(byte[] abDigest, String digestAlgo) throws ISMSystemException {
		return m_aToken.signData(abDigest, digestAlgo);
	}

	public byte[] decryptData(byte[] abData) throws ISMSystemException {

		return m_aToken.decryptData(abData);
	}

	/**
	 * Package-private, so only classes in this package can reach the underlying KeyStore.
	 */
	KeyStore getKeyStore(){

		return m_aToken.getKeyStore();
	}

	public KeyStore.PrivateKeyEntry getSelectedPrivateKeyEntry(){

		return m_aToken.getSelectedPrivateKeyEntry();

	}

	public KeyStore.PrivateKeyEntry getMatchingPrivateKeyEntry(X509Certificate cert){

		return m_aToken.getMatchingPrivateKeyEntry(cert);
	}

	public Provider getProvider(){

		return m_aToken.getProvider();
	}



}
