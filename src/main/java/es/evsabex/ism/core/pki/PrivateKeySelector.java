package es.evsabex.ism.core.pki;

import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * Esta interfaz se debe implementar para que el Manager pueda saber 
 * qué clave privada usar con un certificado determinado.
 *
 */
public interface PrivateKeySelector {

	/**
	 * Devuelve la clave privada que ha sido seleccionada previamente
	 * @return PrivateKeyEntry clave privada seleccionada. 
	 */
	KeyStore.PrivateKeyEntry getSelectedPrivateKeyEntry();
	
	/**
	 * Devuelve un objeto PrivateKeyEntry que corresponde al certificado
	 * que le pasamos como parámetro.
	 * @param aCert el certificado
	 * @return clave privada correspondiente.
	 */
	KeyStore.PrivateKeyEntry getMatchingPrivateKeyEntry(X509Certificate aCert);

	/**
	 * @return el proveedor asociado a las claves privadas
	 */
	Provider getProvider();
}
