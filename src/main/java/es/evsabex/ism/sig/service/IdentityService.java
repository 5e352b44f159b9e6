/*
 * Declares a certificate service contract: checking a certificate for a signing or verification
 * operation at a given date, and building its certificate chain either as one String or as a List
 * of X509Certificate.
 */
package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public interface IdentityService {
	/**
	 * method names kept as string constants, matching validateCertificate and getCertChain below
	 */
	String NAME_VALIDATE_CERTIFICATE = "validateCertificate";

	String NAME_GET_CERTIFICATE_CHAIN = "getCertChain";

	/**
	 * accepted values for the operationChecking argument of validateCertificate
	 */
	byte OP_SIGNATURE = 0;
	byte OP_VERIFICATION = 1;

	/**
	 * operationChecking takes OP_SIGNATURE or OP_VERIFICATION, and timestampDate gives the moment
	 * the check refers to.
	 */
	ValidationResponseList validateCertificate(byte[] certificate,
			Date timestampDate,
			byte operationChecking) throws ISMSystemException,
			ISMParametersException;

	/**
	 * Both chain methods take the certificate as raw bytes and may throw
	 * CertificateEncodingException.
	 */
	String getCertChain(byte[] certificate) throws ISMException, CertificateEncodingException;

	List<X509Certificate> getCertChainList(byte[] certificate) throws ISMException, CertificateEncodingException;

}
