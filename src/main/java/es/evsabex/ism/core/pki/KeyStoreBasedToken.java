package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.callbacks.CallbackException;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;

/**
 * Implementation of a SignatureToken which acts in certain way as a proxy
 * to a KeyStore. It supports both signing and decrypting operation capabilities.
 *
 *
 */
public class KeyStoreBasedToken extends SignatureToken implements DecryptionDevice, PrivateKeySelector {

	protected Provider m_aProvider;
	protected String m_aName;
	protected String m_aKeystoreConfigString; // the keystore type

	protected KeyStore m_aKeyStore = null;
	protected String m_aFileName = null; // keystore file, if any
	protected String m_aPinValue = null;

	private List<KeyStore.PrivateKeyEntry> m_aPrivKeyEntryList = null;

	public static KeyStoreBasedToken createInstance(final String aConfigName, final String aConfigValue)
			throws ISMSystemException {
		// Checks the type of the keystore and creates special case Devices (PKCS11, CryptoAPI)
		final String[] aaParam = aConfigValue.split(",");
		final String aKeyStoreType = aaParam[0];
		if (aKeyStoreType.equals("PKCS11")) {
			return new Pkcs11KeyStoreToken(aConfigName, aaParam);
		}
		else if (aKeyStoreType.equals("CryptoAPI")) {
			return new MSCardonToken(aConfigName, aaParam);
		}
		else {
			return new KeyStoreBasedToken(aConfigName, aKeyStoreType, aaParam);
		}
		
	}
	
	public static KeyStoreBasedToken createInstance(final String aConfigName, final String aConfigValue, final InputStream input)
			throws ISMSystemException {
		// Only PKCS12 keystores can be created from an input stream
		final String[] aaParam = aConfigValue.split(",");
		final String aKeyStoreType = aaParam[0];
		if (aKeyStoreType.equals("PKCS12")) {
			return new Pkcs12KeyStoreToken(aConfigName, aaParam, input);
		}
		else {
			throw new ISMSystemException("SYSTEM.DEVICE_KEYSTORE_EXCEPTION", null, "createInstance with inputstream currently unsupported for this KeyStoreType");
		}
	}	
	
	
	
	public KeyStoreBasedToken(final String aConfigName, final String aKeyStoreType, final String[] aaParam)
			throws ISMSystemException {
		m_aName = aConfigName;
		m_aKeystoreConfigString = aKeyStoreType;
		
		internalInit(aConfigName, aaParam);
		
	}

	@Override
	protected String getName() {
		return m_aName;
	}

	protected void initKeyStore() throws ISMSystemException {
		try {

			if (m_aProvider == null) {
				m_aKeyStore = KeyStore.getInstance(m_aKeystoreConfigString);
				m_aProvider = m_aKeyStore.getProvider();
			} else {
				m_aKeyStore = KeyStore.getInstance(m_aKeystoreConfigString, m_aProvider);
			}
		} catch (final KeyStoreException e) {
			throw new ISMSystemException("SYSTEM.DEVICE_KEYSTORE_EXCEPTION", e, "keystore name: " + m_aKeystoreConfigString);
		}
	}

	/**
	 * returns whether the Device is in a proper condition to operate, in other
	 * words, it is properly initialized
	 */
	protected boolean isInited() {
		if (m_aKeyStore != null)
			return true;
		return false;
	}

	/**
	 * Internally intializes the current instance of the class by analyzing the
	 * configuration parameters which the token is given with
	 * 
	 * @param aConfigName
	 *            the configuration name that is associated to the
	 *            SignatureToken
	 * @param aaParam
	 *            the configuration parameters; the second one, if present,
	 *            is the keystore file
	 * @throws ISMSystemException
	 */
	protected void internalInit(final String aConfigName, final String[] aaParam)
			throws ISMSystemException {
		if (aaParam.length > 1) {
			m_aFileName = aaParam[1];
			m_aFileName = ISMPreferences.getInstance().getAsAbsolutePath(m_aFileName).getAbsolutePath();
		}
	}

	@Override
	protected void internalOpen() throws ISMSystemException, ISMUserException {
		internalOpenUserAction();
	}
	
	@Override
	protected void internalOpen(final String aPin) throws ISMSystemException, ISMParametersException {
		if (aPin == null) {
			throw new ISMParametersException("PARAMS.PIN_NULL", null, null);
		}
		m_aPinValue = aPin;
		internalOpenNoUserAction();
	}

	/**
	 * internally close the Signature Device, so it cannot be used until it
	 * gets opened again
	 */
	@Override
	protected void internalClose() {
		m_aCardCertificates = null;
		m_aPinValue = null;
		m_aKeyStore = null;
		
		System.gc();
		System.runFinalization();
	}

	@Override
	public List<X509Certificate> getCertificates() throws ISMSystemException {
		if (m_aCardCertificates == null || m_aCardCertificates.size()==0) {
			loadCertificates();
		}
		return m_aCardCertificates;
	}

	public Provider getProvider() {
		return m_aProvider;
	}

	KeyStore getKeyStore() {
		return m_aKeyStore;
	}

    /**
     * Inner method to contain the user actions when internally opening the
     * device.
     * 
     * @throws CallbackException
     * @throws ISMSystemException
     * @throws ISMUserException
     */
	private void internalOpenUserAction() throws CallbackException, ISMSystemException, ISMUserException {
		if (m_aPinValue == null && requiresUserAuthentication()) {
			m_aPinValue = askPin(m_aName);
		}
		internalOpenNoUserAction();
	}

	/**
	 * Logins into the underlying <code>KeyStore</code> using the stored
	 * PIN-code
	 * 
	 * @throws ISMSystemException
	 */
	protected void internalOpenNoUserAction() throws ISMSystemException {
		char[] caPinValue = (m_aPinValue == null ? null : m_aPinValue.toCharArray());

		if (m_aKeyStore == null) {
			initKeyStore();
		}
		try {
			if (m_aFileName != null) {
				FileInputStream aKeyStoreFile = null;
				aKeyStoreFile = new FileInputStream(m_aFileName);
				try {
					m_aKeyStore.load(aKeyStoreFile, caPinValue);
				} finally {
					aKeyStoreFile.close();
				}

			} else {
				if ( caPinValue != null ) m_aKeyStore.load(null, caPinValue);
				else if (requiresUserAuthentication()) {
					m_aKeyStore.load(new PinLoadParameter());
				} else {
					m_aKeyStore.load(null);
				}
			}
			
			loadCertificates();
				
		} catch (final NoSuchAlgorithmException e) {
			throw new ISMSystemException("SYSTEM.DEVICE_KEYSTORE_EXCEPTION", e, m_aName+":"+m_aKeystoreConfigString);
		} catch (final CertificateException e) {
			throw new ISMSystemException("SYSTEM.DEVICE_KEYSTORE_EXCEPTION", e, m_aName+":"+m_aKeystoreConfigString);
		} catch (final IOException e) {
			boolean wrongPassword = (( e.getCause() instanceof FailedLoginException ) || ( e.getCause() instanceof UnrecoverableKeyException ) || (e.getMessage() != null && e.getMessage().contains("wrong password")) );
			if ( wrongPassword ) {
				final String message = (e.getCause()==null ? e.getMessage() : e.getCause().getMessage());
				throw new ISMSystemException("SYSTEM.PKCS11_PIN_INCORRECT", e, message);
			} else throw new ISMSystemException("SYSTEM.DEVICE_KEYSTORE_EXCEPTION", e, m_aName+":"+m_aKeystoreConfigString+","+m_aFileName);			
		} catch (final ProviderException e) {
			throw new ISMSystemException("SYSTEM.SIGDEVICE_NO_TOKEN_PRESENT", e, m_aName+":"+m_aKeystoreConfigString+" - "+(e.getCause()==null ? e.getMessage() : e.getCause().getMessage()));
		}
	}


    protected List<X509Certificate> loadCertificates() throws ISMSystemException {
		if ( !isInited() ) internalOpenNoUserAction();
			
		m_aCardCertificates = new ArrayList<X509Certificate>();
		m_aPrivKeyEntryList = new ArrayList<KeyStore.PrivateKeyEntry>();
		
		try {
			final Enumeration<String> enumAliases = m_aKeyStore.aliases();
			while (enumAliases.hasMoreElements()) {
				final String aAlias = enumAliases.nextElement();
				if (m_aKeyStore.entryInstanceOf(aAlias, KeyStore.PrivateKeyEntry.class)) {
					final X509Certificate aCert = (X509Certificate) m_aKeyStore.getCertificate(aAlias);
					m_aCardCertificates.add(aCert);
					
					KeyStore.ProtectionParameter protParam = null;
					if ( requiresUserAuthentication() ) {
						if ( m_aPinValue == null ) {
							protParam = (new PinLoadParameter()).getProtectionParameter();
						} else {
							protParam = new KeyStore.PasswordProtection(m_aPinValue.toCharArray());
						}
					}
					KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) m_aKeyStore.getEntry(aAlias, protParam);
					m_aPrivKeyEntryList.add(pkEntry);
				}
			}
			
		} catch (final KeyStoreException e) {
			throw new ISMSystemException("SYSTEM.SIGDEVICE_TOKEN_ERROR", e, m_aName+":"+m_aKeystoreConfigString);
		} catch (final NoSuchAlgorithmException e) {
			throw new ISMSystemException("SYSTEM.ASYMM_ALGORITHM_NOT_SUP", e, m_aName+":"+m_aKeystoreConfigString);
		} catch (final UnrecoverableEntryException e) {
			throw new ISMSystemException("SYSTEM.SIGDEVICE_TOKEN_ERROR", e, m_aName+":"+m_aKeystoreConfigString);
		} 
		return m_aCardCertificates;
	}

	
	/**
	 * Cipher data with the private key protected internally in the Signature
	 * Device
	 * 
	 * @param abDataToEncrypt
	 *            the byte array data to encrypt under the private key
	 * @throws ISMSystemException
	 */
	@Override
	public byte[] cipherData(final byte[] abDataToEncrypt) throws ISMSystemException {
		try {
			final KeyStore.PrivateKeyEntry aPKEntry = getSelectedPrivateKeyEntry();
			final PrivateKey myPrivateKey = aPKEntry.getPrivateKey();
			final String aAlgo = myPrivateKey.getAlgorithm();
			Cipher aCipher;
			try {
				aCipher = Cipher.getInstance(aAlgo + "/ECB/PKCS1Padding", m_aProvider);
			} catch (final NoSuchAlgorithmException e) {
				aCipher = Cipher.getInstance(aAlgo + "/ECB/PKCS1Padding", "BC");
			}
			aCipher.init(Cipher.ENCRYPT_MODE, myPrivateKey);
			aCipher.update(abDataToEncrypt);
			final byte[] abSignature = aCipher.doFinal();
			return abSignature;
		} catch (final NoSuchAlgorithmException e) {
			throw new ISMSystemException("SYSTEM.ASYMM_ALGORITHM_NOT_SUP", e, m_aName+":"+m_aKeystoreConfigString);
		} catch (final Exception e) {
			throw new ISMSystemException("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE", e, m_aName+":"+m_aKeystoreConfigString);
		}
	}

	/**
	 * Method which returns a signature of abDataToEncrypt made with the
	 * current certificate.
	 * 
	 * It obtains the correct name of the algorithm with which to create the Signature
	 * object using the algorithm of the key and the digest algorithm indicated by the user.
	 * 
	 * @param abDataToEncrypt
	 *            the data to be signed
	 * @param digestAlgo
	 *            the name of the digest algorithm
	 * @return a byte array containing the signature
	 * @throws ISMSystemException
	 */	
	public byte[] signData(final byte[] abDataToEncrypt, final String digestAlgo) throws ISMSystemException {
		try {
			final KeyStore.PrivateKeyEntry aPKEntry = getSelectedPrivateKeyEntry();
			final PrivateKey myPrivateKey = aPKEntry.getPrivateKey();
			final String encryptAlgo = myPrivateKey.getAlgorithm();
			final String fullAlgorithm = digestAlgo + "with" + encryptAlgo;
			final Signature sig = Signature.getInstance(fullAlgorithm, m_aProvider);

			 
			sig.initSign(myPrivateKey);
			sig.update(abDataToEncrypt);
			final byte[] abSignature = sig.sign();
			return abSignature;
		} catch (final NoSuchAlgorithmException e) {
			throw new ISMSystemException("SYSTEM.ASYMM_ALGORITHM_NOT_SUP", e, m_aName+":"+m_aKeystoreConfigString);
		} catch (final Exception e) {
			throw new ISMSystemException("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE", e, m_aName+":"+m_aKeystoreConfigString);
		}
	}
	
	/**
	 * Method which return the data decrypted (plaintext).
	 * 
	 * It obtains the correct name of the algorithm with which to create the Cipher
	 * object using the algorithm of the key and the encoding mode desired.
	 * 
	 * @param abData
	 *            the data encrypted under the public key belonging to the
	 *            Device, which is provided in the
	 *            <code>getCurrentCert()</code> method, to be decrypted.
	 * @return a byte array containing the data in plaintext
	 * @throws ISMSystemException
	 */
	@Override
	public byte[] decryptData(final byte[] abData) throws ISMSystemException {
		try {
			final KeyStore.PrivateKeyEntry aPKEntry = getSelectedPrivateKeyEntry();
			final PrivateKey myPrivateKey = aPKEntry.getPrivateKey();
			final String aAlgo = myPrivateKey.getAlgorithm();
			Cipher aCipher;
			try {
				aCipher = Cipher.getInstance(aAlgo + "/ECB/PKCS1Padding", m_aProvider);
			} catch (final NoSuchAlgorithmException e) {
				aCipher = Cipher.getInstance(aAlgo + "/ECB/PKCS1Padding", "BC");
			}
			aCipher.init(Cipher.DECRYPT_MODE, myPrivateKey);
			aCipher.update(abData);
			final byte[] abPlainText = aCipher.doFinal();
			return abPlainText;
		} catch (final NoSuchAlgorithmException e) {
			throw new ISMSystemException("SYSTEM.ASYMM_ALGORITHM_NOT_SUP", e, m_aName+":"+m_aKeystoreConfigString);
		} catch (final Exception e) {
			throw new ISMSystemException("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE", e, m_aName+":"+m_aKeystoreConfigString);
		}
	}

	
	public KeyStore.PrivateKeyEntry getSelectedPrivateKeyEntry() {
		return m_aPrivKeyEntryList.get(m_iUserCertIndex);
	}
	
	
	public KeyStore.PrivateKeyEntry getMatchingPrivateKeyEntry(X509Certificate cert) {
		m_iUserCertIndex = m_aCardCertificates.indexOf(cert);
		return m_aPrivKeyEntryList.get(m_iUserCertIndex);
	}
	
	public boolean requiresUserAuthentication() {
		return true;
	}
	
	class PinLoadParameter implements KeyStore.LoadStoreParameter 
	{

	    public KeyStore.ProtectionParameter getProtectionParameter() { 
	    	return new KeyStore.CallbackHandlerProtection(new CallbackHandler() {
	    	    public void handle(Callback[] callbacks)
	    	    throws IOException, UnsupportedCallbackException
	    	    {
	    	      for (int i = 0; i < callbacks.length; i++) {
	    	    	  if (! (callbacks[i] instanceof PasswordCallback)) throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");

	    	        PasswordCallback pc = (PasswordCallback)callbacks[i];
	    	          try {

	    	        	if ( m_aPinValue == null) m_aPinValue = askPin(m_aName);
	    	        	
	    	        	char[] pin = m_aPinValue.toCharArray();
	    	        	pc.setPassword(pin);
	    	        	
	    	          }

	    	          catch (CallbackException e) {
	    	        	  // the password is left unset
	    	          } catch (ISMUserException e) {
	    	        	  // the password is left unset
	    	          }
	    	      }
	    	    } 
	    	});
	    }
	}
	

}
