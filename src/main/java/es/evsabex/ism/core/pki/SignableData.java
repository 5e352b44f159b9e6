/*
 * Holds the bytes to sign or encipher, read in full from a stream or taken as given, and hands
 * them back through getEncoded.
 */
package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMDocument;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data to be signed or enciphered. 
 *
 */
public class SignableData implements Encodable {

    //TODO: hacerlo Cloneable también!

	private byte[] m_abEncodedData = null;

	public SignableData(InputStream aISData) throws IOException {
		m_abEncodedData = ISMDocument.getByteArrayFromStream(aISData);
	}

	/**
	 * Keeps the caller's array itself, so later changes to it show up in getEncoded.
	 */
	public SignableData(byte[] abData) { m_abEncodedData = abData; }

	public byte[] getEncoded() { return m_abEncodedData; }
}
