package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Clase PKCS11KeyStoreToken
 * 
 * Implementación del dispositivo de firma asociado a
 * un almacén de claves en PKCS#11.
 * 
 */
public class Pkcs11KeyStoreToken extends KeyStoreBasedToken {

//	 CONSTRUCTOR ---------------------------------------------------

	public Pkcs11KeyStoreToken(String aConfigName, String[] aaParam) 
		throws ISMSystemException {
		super(aConfigName, "PKCS11", aaParam);
	}

	
	/**
	 * Genera un Provider PKCS#11 probando el slot configurado
	 * (o los slots 0 a 3 si se indica "*"). 
	 */
	@Override
	protected void internalInit(String aConfigName, String[] aaProps) 
		throws ISMSystemException {

        // aaProps[1] is the PKCS#11 library and aaProps[2] the slot; index 0 is not read here, and
        // a shorter array throws ArrayIndexOutOfBoundsException.
        // SunPKCS11 takes only an absolute library path: a relative one is taken from the
        // preferences folder, as key store files are.
        String aszLibrary = ISMPreferences.getInstance().getAsAbsolutePath(aaProps[1]).getAbsolutePath();
		String aszSlotNumber = aaProps[2];
		
		int iIniSlot, iEndSlot;
		// "*" tries slots 0 to 3 inclusive and keeps the first that works; any other value must
		// parse as an integer, otherwise NumberFormatException escapes.
		if (aszSlotNumber.equals("*")) {
			iIniSlot = 0; iEndSlot = 3;
		} else {
			iIniSlot = new Integer(aszSlotNumber).intValue();
			iEndSlot = iIniSlot;
		}

		// Stops at the first slot that yields a provider; later slots are never tried.
		for (int iSlot = iIniSlot; iSlot <= iEndSlot; iSlot++) {
			boolean aZRes = attemptInitForSlot(aConfigName, aszLibrary, iSlot);
			if (aZRes) break;
		}

		// se inicializó???
		if (m_aProvider == null) {
			throw new ISMSystemException("SYSTEM.PKCS11_DEVICE_ERROR", null, 
									"Cannot initialise " + m_aName);
		}
	}

	private boolean attemptInitForSlot(String aConfigName,
									   String aszLibrary, int iSlotIndex)
		throws ISMSystemException {

		// SunPKCS11 reads this text as its configuration, one key per line, given inline ("--"
		// prefix) to configure().
		String aszInitValues = "name = " + aConfigName +
							   "\nlibrary = " + aszLibrary +
							   "\nslotListIndex = " + iSlotIndex;
		
		int iRetries = 3; //TODO: colocar esto como parámetro configurable
		// Up to three attempts per slot with every failure swallowed; the only result is whether
		// m_aProvider ends up non-null. An already-set provider skips construction entirely.
		while ((m_aProvider == null) && (iRetries-- > 0)) {
			try {
				m_aProvider = Security.getProvider("SunPKCS11").configure("--" + aszInitValues);
			} catch (Throwable aEx) {
				; // en este caso no parece que podamos hacer algo útil
			}
		} // while iRetries
		
		boolean aZRetOk =  (m_aProvider != null);
		if (aZRetOk) {
			// Registered with the JCA only when construction succeeded.
			Security.addProvider(m_aProvider);
		}
		return aZRetOk;
	}

	@Override
	protected void initKeyStore() throws ISMSystemException {
		try {
			KeyStore.Builder aBld = KeyStore.Builder.newInstance("PKCS11", 
												m_aProvider, 
												new PinLoadParameter().getProtectionParameter());
			m_aKeyStore = aBld.getKeyStore();
		} catch (KeyStoreException kse) {
			String aszCode = "SYSTEM.DEVICE_KEYSTORE_EXCEPTION";
			Throwable aEx = kse;
			// intentar sacar el código de error y usarlo para ver si tenemos algo más matizado 
			while ((aEx.getCause() != null) 
					&& (! (aEx instanceof PKCS11Exception))) {
				aEx = aEx.getCause();
			}
			if (aEx instanceof PKCS11Exception) {
				int aiErrorCode = (int)((PKCS11Exception)aEx).getErrorCode();
				// códigos de retorno CKR_* de PKCS#11
				switch (aiErrorCode) {
					case Pkcs11Errors.CKR_DEVICE_ERROR: aszCode = "SYSTEM.PKCS11_DEVICE_ERROR"; break;
					case Pkcs11Errors.CKR_DEVICE_REMOVED: aszCode = "SYSTEM.PKCS11_DEVICE_REMOVED"; break;
					case Pkcs11Errors.CKR_PIN_EXPIRED: aszCode = "SYSTEM.PKCS11_PIN_EXPIRED"; break;
					case Pkcs11Errors.CKR_PIN_INCORRECT: aszCode = "SYSTEM.PKCS11_PIN_INCORRECT"; break;
					case Pkcs11Errors.CKR_PIN_INVALID: aszCode = "SYSTEM.PKCS11_PIN_INVALID"; break;
					case Pkcs11Errors.CKR_PIN_LEN_RANGE: aszCode = "SYSTEM.PKCS11_PIN_LEN_RANGE"; break;
					case Pkcs11Errors.CKR_PIN_LOCKED: aszCode = "SYSTEM.PKCS11_PIN_LOCKED"; break;
					case Pkcs11Errors.CKR_TOKEN_NOT_PRESENT: aszCode = "SYSTEM.PKCS11_TOKEN_NOT_PRESENT"; break;
					case Pkcs11Errors.CKR_TOKEN_NOT_RECOGNIZED: aszCode = "SYSTEM.PKCS11_TOKEN_NOT_RECOGNIZED"; break;
					default: ; // se queda en SYSTEM.DEVICE_KEYSTORE_EXCEPTION
				} // switch aiErrorCode
			}
			throw new ISMSystemException(aszCode, aEx, null);
		} // catch
	}

	@Override
	protected void internalClose() {
		super.internalClose();
		// Any failure here is ignored, including a null provider, so close never throws.
		try {((SunPKCS11) m_aProvider).logout();} catch (Throwable aEx) {; /*do nothing*/}
	}
	
}
