package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMSystemException;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.security.auth.login.FailedLoginException;

/**
 * Signing device read from a PKCS#12 stream given at construction; the stream serves a single open
 * because every open closes it.
 */
public class Pkcs12KeyStoreToken extends KeyStoreBasedToken {

//	Atributos -----------------------------------------------------

	protected InputStream input;
	
	// CONSTRUCTOR ---------------------------------------------------

	/*
	 * Crea un dispositivo de firma a partir de un fichero en PKCS12
	 * (Personal Information Exchange Syntax Standard) que contiene
	 * las claves en un archivo que posiblemente está protegido con
	 * contraseña.
	 */
	public Pkcs12KeyStoreToken(String aConfigName, String[] aaParam,
	                                      InputStream aISData) 
		throws ISMSystemException {
		super(aConfigName, "PKCS12", aaParam);
		input = aISData;
	}

	/*
	 * Carga las claves del archivo.
	 */
	@Override
	protected void internalOpenNoUserAction() throws ISMSystemException {
		// A null pin becomes a null password, not an empty one.
		char[] caPinValue = (m_aPinValue == null) ? null : m_aPinValue.toCharArray();
		// The keystore object is created only on the first open and reused after that.
		if (m_aKeyStore == null) initKeyStore();
		// The finally block closes input whatever the outcome, so a later open cannot reread it.
		try {
			// haciendo esto se cargan en memoria las claves del KeyStore
			if (m_aFileName != null){
				m_aKeyStore.load(input, caPinValue);
			} else {
				// Without a file name the stream is never passed to load; only the pin decides how
				// the keystore is loaded.
				if (caPinValue != null) {
					// se da pin inicial: se usa directamente
                    m_aKeyStore.load(null, caPinValue);
                } else {
                    // no hay pin: esperaremos disparar PinLoadParam si fuera necesario
                    if (requiresUserAuthentication()) {
                        // No pin is known yet, so it is requested through PinLoadParameter during
                        // load.
                        m_aKeyStore.load(new KeyStoreBasedToken.PinLoadParameter());
                    } else {
                        m_aKeyStore.load(null);
                    }
                }
            }
			loadCertificates();
		} catch (NoSuchAlgorithmException nsae) {
			throw new ISMSystemException("SYSTEM.DEVICE_KEYSTORE_EXCEPTION", nsae, 
						m_aName + ":" + m_aKeystoreConfigString); 
		} catch (CertificateException ce) { 
			throw new ISMSystemException("SYSTEM.DEVICE_KEYSTORE_EXCEPTION", ce, 
						m_aName + ":" + m_aKeystoreConfigString); 
		} catch (IOException ioE) {
			// A wrong password is recognised by cause type or by message text and reported as
			// SYSTEM.PKCS11_PIN_INCORRECT; every other IOException becomes the generic keystore
			// error.
			boolean aZFailedLogin = (ioE.getCause() instanceof FailedLoginException) 
									|| (ioE.getCause() instanceof UnrecoverableKeyException) 
									|| (ioE.getMessage() != null && ioE.getMessage().contains("wrong password"));
			if (aZFailedLogin) {
				String aszErrorDetails = (ioE.getCause() == null) ? ioE.getMessage() 
																  : ioE.getCause().getMessage();
				throw new ISMSystemException("SYSTEM.PKCS11_PIN_INCORRECT", ioE, aszErrorDetails);
			} else {
				throw new ISMSystemException("SYSTEM.DEVICE_KEYSTORE_EXCEPTION", ioE, 
							m_aName + ":" + m_aKeystoreConfigString + "," + m_aFileName); 
			}
		} catch (ProviderException pe) {
			throw new ISMSystemException(
					"SYSTEM.SIGDEVICE_NO_TOKEN_PRESENT", 
					pe,
					// se pone el nombre para que lo pueda encontrar
					m_aName + ":" + m_aKeystoreConfigString + " - " 
						+ ((pe.getCause() == null) ? pe.getMessage() : pe.getCause().getMessage()));
		} finally {
			// se cierra el archivo
			try {input.close();}
			catch (IOException iE) { ; } // si no se ha podido da igual
		}
	}

} // Pkcs12KeyStoreToken
