package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.types.VerificationReport;

import java.io.InputStream;

/**
 * the two-stream form handles both attached and detached signatures, with the second stream
 * holding attributes or original data; the one-stream form reads a CMS signature
 */
public interface VerificationService {

	/**
	 * operation names for hash, attached and detached verification, kept as strings
	 */
	static final String NAME_VERIFY_HASH = "verifySignatureFromHash";

	static final String NAME_VERIFY_ATTACHED = "verifySignatureAttached";

	static final String NAME_VERIFY_DETACHED = "verifySignatureDetached";

	/**
	 * verify an detached or attached signature with two InputStreams
	 * 
	 * @param signature
	 *            signature
	 * @param sigAttr
	 *            signature attributes or original data in case of attached
	 *            signature
	 * @return verification report
	 * @throws ISMException
	 */
	VerificationReport verifySignature(InputStream signature, InputStream sigAttr) throws ISMException;

	/**
	 * verify the given signature as a CMS signature
	 * 
	 * @param signature containing attributes and algorithms
	 * @return verification report
	 * @throws ISMException
	 */
	VerificationReport verifySignature(InputStream signature) throws ISMException;

}
