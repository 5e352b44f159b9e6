package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.PKI;

import java.io.IOException;
import java.util.Date;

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

	PKI.CertificateValidity validateCertificate(byte[] certificate,
			Date timestampDate, String valPolicyIdentifier,
			byte operationChecking) throws ISMSystemException,
			ISMParametersException;

	String getCertChain(byte[] certificate) throws ISMException, IOException;

}
