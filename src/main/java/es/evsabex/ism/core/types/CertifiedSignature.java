package es.evsabex.ism.core.types;

import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.pki.SignatureDevice;

import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * An implementation is filled either by create(...) or by parse(...), and then queried, encoded or
 * verified. The InputStream variants of create take the Mode enum, while the byte[] variant takes
 * the mode as a String. A detached signature does not carry the document, so verifying it needs
 * either the document stream or its hash through verifyFromHash. An attached signature can be
 * checked with verify() alone, and getSignedContent returns what was signed.
 */
public interface CertifiedSignature extends Encodable, ISMConstants {

	/* Mode of signature or time-stamping */
	public static enum Mode {
		/**
		 * ATTACHED keeps the document inside the signature; DETACHED keeps only the signature
		 * data.
		 */
		ATTACHED, DETACHED
	};

	/* Mode of signature or time-stamping */
	public static final Mode MODE_ATTACHED = Mode.ATTACHED;
	/**
	 * These constants are the same enum instances, so both spellings compare equal with ==.
	 */
	public static final Mode MODE_DETACHED = Mode.DETACHED;

	/***
	 * Method to set the signature device to be used. If not set, default one
	 * will be used.
	 * 
	 * @param aDevice
	 */
	public void setSignatureDevice(SignatureDevice aDevice);

	/***
	 * Reconstruct the object from a previously encoded binary signature
	 * 
	 * @param aEncodedSignature
	 *            - is the input stream containing the binary content of the
	 *            encoded signature
	 * @throws ISMParametersException
	 * @throws ISMSystemException
	 * 
	 */
	public void parse(InputStream aEncodedSignature) throws ISMParametersException, ISMSystemException;

	/***
	 * Generate a document signature for the document to be signed.
	 * 
	 * @param abDocument
	 *            - is the input stream containing the binary content of the
	 *            document to be signed.
	 * @param aMode
	 *            - the mode of the signature, attached or detached.
	 * @throws ISMException
	 */
	public void create(InputStream abDocument, Mode aMode) throws ISMException;

	/***
	 * Generate a document signature with the signing certificate and the
	 * document to be signed.
	 * 
	 * @param abDocument
	 *            - is the input stream containing the binary content of the
	 *            document to be signed.
	 * @param aMode
	 *            - the mode of the signature, attached or detached.
	 * @param aSignerCert
	 *            - is the signing certificate.
	 * @throws ISMException
	 */
	public void create(InputStream abDocument, Mode aMode,
			X509Certificate aSignerCert) throws ISMException;

	/***
	 * Returns the signed content contained in the signature.
	 * 
	 * @return the signed content
	 */
	public abstract Encodable getSignedContent();

	/**
	 * Returns the encoded signature. The format of the encoding will depend on
	 * the specifici implementation, it can be in raw (binary) format, base64
	 * format, etc.
	 * 
	 * @return
	 * @throws ISMSystemException
	 */
	public byte[] getEncoded() throws ISMSystemException;

	/***
	 * Method to validate a specified signature
	 * 
	 * @param abDocument
	 *            - the binary content of the document to sign (to verify the
	 *            integrity)
	 * @return the verification report
	 * @throws ISMException
	 */
	public VerificationReport verify(InputStream abDocument)
			throws ISMException;

	/***
	 * Method to validate a specified signature. If the signature has been
	 * created in detached mode, this method requires the document to be signed.
	 * For signatures created in attached mode this canonical document is not
	 * needed.
	 * 
	 * @return the verification report
	 * @throws ISMException
	 */
	public VerificationReport verify() throws ISMException;

	/***
	 * Method to validate this signature when it has been created in detached
	 * mode and no binary content of the document to sign is available.
	 * 
	 * @param abDocumentHash
	 *            - the byte[] representation of the hash of the document to sign
	 *            (to verify the integrity)
	 * @return the verification report
	 * @throws ISMException
	 */
	public VerificationReport verifyFromHash(byte[] abDocumentHash)
			throws ISMException;

	/***
	 * Returns the list of certificates used to sign
	 * 
	 * @return an array with the signer's certificates
	 */
	public CertificateWrapper[] getSignerCertificates();

	/**
	 * Method to create a signature using a predefined certificate.
	 * 
	 * @param abDocument
	 * @param aMode
	 * @param aSignerCert
	 * @throws ISMException
	 */
	public void create(byte[] abDocument, String aMode,
			X509Certificate aSignerCert) throws ISMException;

}
