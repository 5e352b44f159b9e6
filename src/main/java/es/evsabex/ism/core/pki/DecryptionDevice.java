package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMSystemException;

/**
 * This interface shall be provided to Devices which hold encryption/decryption
 * credentials. This means whenever a Device is able to decrypt data using a
 * private key stored on it (and adequately protected from disclosure).
 *
 *
 */
public interface DecryptionDevice extends SignatureDevice {

	/**
	 * Decrypt data with the private key protected internally in the device.
	 *
	 * @param abData
	 *            the data encrypted under the public key belonging to the
	 *            Device, which is provided in the
	 *            <code>getCurrentCert()</code> method, to be decrypted.
	 * @return a byte array containing the data in plaintext
	 * @throws ISMSystemException
	 */
	public byte[] decryptData(final byte[] abData) throws ISMSystemException;

}
