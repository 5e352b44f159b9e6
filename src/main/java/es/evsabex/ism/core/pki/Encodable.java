package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMSystemException;

/**
 * Interface to commodity those classes which can be converted into byte[]
 *
 *
 */
public interface Encodable {

	/**
	 * returns a byte array representation of the implementing class
	 *
	 * @return the <code>byte[]</code> representation of the object
	 * @throws ISMSystemException
	 *             if any processing exception arises (which should be rather
	 *             unexpected since implementation should be able to support it)
	 */
	public byte[] getEncoded() throws ISMSystemException;
}
