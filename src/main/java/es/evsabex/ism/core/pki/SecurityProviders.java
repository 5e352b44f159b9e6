package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Clase que gestiona los proveedores de seguridad del sistema
 * (BouncyCastle y Sun).
 * 
 * Los proveedores pueden ser manipulados desde aquí, por lo que 
 * podremos decidir qué proveedores se usan y cuáles no.
 *
 */
public final class SecurityProviders {

	//ATRIBUTOS -----------------------------------------------------
	
	private static SecurityProviders s_aSingleObject;
	
	private Provider m_aBCProvider;
	private boolean	 m_zUseBCProvider = true;

	private final Provider m_aSunProvider;
	private boolean			m_zSunEnabled = true;

	// CONSTRUCTOR  -----------------------------------------------------

	private SecurityProviders() throws ISMSystemException {
		m_zUseBCProvider = checkUseBCProvider();
		// The reference is kept so enableSunProvider can put the same object back after it has
		// been removed.
		m_aSunProvider = Security.getProvider("SUN");
		if (m_zUseBCProvider) {
			m_aBCProvider = new BouncyCastleProvider(); // solución rápida: ¡¡¡¡acabarlo bien!!!!
			enableBouncyCastleProvider();
		}
	}
	
	/**
	 * Lee de la configuración si se debe usar el proveedor BC; si no se puede
	 * leer la configuración, es true.
	 * @return true si se usa el proveedor BC
	 */
	private boolean checkUseBCProvider() {
		boolean aZRet;
		try {
			// Any failure reading the preference, including missing configuration, leaves BC
			// enabled.
			aZRet = ISMPreferences.getInstance().getBooleanProperty("core.UseBCProvider");
		} catch (Throwable aEx) {
			aZRet = true;
		}
		if (aZRet) m_aBCProvider = new BouncyCastleProvider();
		return aZRet;
	}

	// SINGLETON ------------------------------------------------
	
	public static SecurityProviders getInstance() throws ISMSystemException {
		if (s_aSingleObject == null) s_aSingleObject = new SecurityProviders();
		return s_aSingleObject;
	}
	
	public static SecurityProviders reload() throws ISMSystemException {
		// Builds a fresh instance and re-reads the preference. Providers registered earlier are
		// not removed; with BC enabled it is inserted again, which does nothing if "BC" is already
		// installed.
		s_aSingleObject = new SecurityProviders();
		return s_aSingleObject;
	}
	
	// FUNCIONALIDAD PROPIA DE LA CLASE  ------------------------------------------------
	
	// ************** BOUNCY CASTLE  *********************
	
	public Provider getBouncyCastleProvider() {
		return m_aBCProvider;
	}
	
	public Provider getSunProvider() {
		return m_aSunProvider;
	}
	
	public void enableBouncyCastleProvider() {
		m_zUseBCProvider = true; // siempre TRUE cuando se ejecuta
		if (m_aBCProvider == null) {
			m_aBCProvider = new BouncyCastleProvider();
		}
		// insertProviderAt is 1-based, so BC goes right after the top provider. If a provider
		// named "BC" is already installed, nothing moves.
		Security.insertProviderAt(m_aBCProvider, 2);
	}
	
	public void disableBouncyCastleProvider() {
		m_zUseBCProvider = false; // siempre FALSE
		// Removes by name; m_aBCProvider is kept, so a later enable reuses the same instance.
		Security.removeProvider("BC");			// si lo hubiera, se quitaría
	}
	
	// ************** SUN   *********************
	
	public boolean isSunEnabled() {
		return m_zSunEnabled;
	}
	
	public void enableSunProvider() {
		// The flag starts true without checking the real provider list, and it keeps repeated
		// calls from inserting or removing twice.
		if (!m_zSunEnabled) {
			m_zSunEnabled = true;
			// Sun goes back to the top position.
			Security.insertProviderAt(m_aSunProvider, 1);
		}
	}
	
	public void disableSunProvider() {
		if (m_zSunEnabled) {
			m_zSunEnabled = false;
			Security.removeProvider("SUN");		// si lo hubiera, se quitaría
		}
	}
	
	// FUNCIONALIDAD PROPIA DE LA LIBRERÍA  ------------------------------------------------
	
	/**
	 * Crea una factoría de certificados X.509 usando el proveedor activo. 
	 * 
	 * @return la factoría que se ha creado
	 * @throws ISMSystemException si ocurre un problema al crear la factoría. Su causa será la excepción de JCE.
	 */
	public CertificateFactory getX509CertificateFactory() throws ISMSystemException {
		try {
			CertificateFactory aCF;
			// With BC in use, the factory is bound to that exact instance; otherwise the first
			// registered provider offering X.509 is used.
			if (m_zUseBCProvider) {
				aCF = CertificateFactory.getInstance("X.509", m_aBCProvider);
			} else {
				aCF = CertificateFactory.getInstance("X.509");
			}
			return aCF;
		} catch (CertificateException aCryEx) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", aCryEx, "Creating X.509 certificate factory");
		}
	}

	/**
	 * @param aBCert certificado codificado en DER
	 * @throws ISMCertificateException si el certificado no se puede decodificar
	 */
	public X509Certificate parseCertificate(byte[] aBCert) throws ISMSystemException, ISMCertificateException {
		X509Certificate aCert = null;

		try {
			ByteArrayInputStream aStream = new ByteArrayInputStream(aBCert);
			CertificateFactory cf = getX509CertificateFactory();
			aCert = (X509Certificate) cf.generateCertificate(aStream);
			
		} catch (CertificateParsingException aEx) {
			// Both parsing and general certificate errors become WRONG_ENCODING. A failure to
			// create the factory stays an ISMSystemException.
			throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, aEx, null);  
		} catch (CertificateException aEx) {
			throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, aEx, null);
		}
		
		return aCert;
	}
}
