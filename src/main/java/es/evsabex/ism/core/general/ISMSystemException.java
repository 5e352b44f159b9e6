package es.evsabex.ism.core.general;

/**
 * Superclass for exceptions representing error situations outside the scope of the apps
 * (library exceptions, usually <code>java.lang.*</code> exceptions).
 */
public class ISMSystemException extends ISMException {

	/**
	 * Fixed at 1 so instances serialized earlier still deserialize; changing it breaks reading
	 * those streams.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every error key below starts with this prefix, so a key's class can be told from its text
	 * alone.
	 */
	public static final String PREFIX = "SYSTEM.";
	
	public static final String UNSPECIFIC_ERROR = "SYSTEM.UNSPECIFIC_ERROR";
	
	public static final String IOEXCEPTION = "SYSTEM.IOEXCEPTION";
	
	public static final String NOT_IMPLEMENTED = "SYSTEM.NOT_IMPLEMENTED";
	
	/** Certificate coding error */
	public static final String CERT_CODING_ERROR = "SYSTEM.CERT_CODING_ERROR";
	
	/** Certificate invalid issuer for Root CA */
	public static final String CERT_INVALID_CA_ROOT = "SYSTEM.CERT_INVALID_CA_ROOT";
	
	
	// ------ Algorithm coding/decoding errors ------
	
	/** Encryption/decryption error with custom key */
	public static final String DEVICE_CANNOT_DECRYPT = "SYSTEM.DEVICE_CANNOT_DECRYPT";

	/** Key invalid (especified in the preferences) */
	public static final String INVALID_KEY = "SYSTEM.INVALID_KEY";

	/** Asymmetric algorithm not definided (especified in the preferences) */
	public static final String ASYMM_ALGORITHM_NOT_DEF = "SYSTEM.ASYMM_ALGORITHM_NOT_DEF";
	
	/** Symmetric algorithm not definided (especified in the preferences) */
	public static final String SYMM_ALGORITHM_NOT_DEF = "SYSTEM.SYMM_ALGORITHM_NOT_DEF";

	/** Symmetric algorithm key size not defined (especified in the preferences) */
	public static final String SYMM_KEYSIZE_NOT_DEF = "SYSTEM.SYMM_KEYSIZE_NOT_DEF";

	/** Asymmetric algorithm not supported */
	public static final String ASYMM_ALGORITHM_NOT_SUP = "SYSTEM.ASYMM_ALGORITHM_NOT_SUP";
	
	/** Symmetric algorithm not supported */
	public static final String SYMM_ALGORITHM_NOT_SUP = "SYSTEM.SYMM_ALGORITHM_NOT_SUP";

	/** Encryption symmetric algorithm error */
	public static final String CRYPT_ENCRYPTERROR = "SYSTEM.CRYPT_ENCRYPTERROR";
	
	/** Decryption symmetric algorithm error */
	public static final String CRYPT_DECRYPTERROR = "SYSTEM.CRYPT_DECRYPTERROR";
	
	/** Error while initializing crypto provider */
	public static final String CRYPTOPROV_INIT_ERROR = "SYSTEM.CRYPTOPROV_INIT_ERROR";

	/** Symmetric Decryption error */
	public static final String SYMM_DECRYPT_ERROR = "SYSTEM.SYMM_DECRYPT_ERROR";

	/** Can't encode signature info */
	public static final String SIG_CANNOTENCODE = "SYSTEM.SIG_CANNOTENCODE";

	/** Can't decode signature info in XML-Dsig */
	public static final String XMLDSIG_CANNOTDECODE = "SYSTEM.XMLDSIG_CANNOTDECODE";

	/** Cannot find the decrypting key in the configuration */
	public static final String NO_DECRYPT_KEY_ERROR = "SYSTEM.NO_DECRYPT_KEY_ERROR";
	
	
	
	
	/** Error verifying digital signature */
	public static final String SIG_VERIFICATION_ERROR = "SYSTEM.SIG_VERIFICATION_ERROR";

	/** Signature algorithm not supported for with the given packaging */
	public static final String SIG_ALGONOTSUPPORTED = "SYSTEM.SIG_ALGONOTSUPPORTED";

	
	
	
	// ---------- ProviderException ----------
	
	/** Asymmetric padding not supported */
	public static final String PADDING_NOT_SUPPORTED = "SYSTEM.PADDING_NOT_SUP";
	
	
	
	
	
	/** Property management could not load standard ISM properties file */
	public static final String PROPERTIES_NOT_FOUND = "SYSTEM.PROPERTIES_NOT_FOUND";

	/** Property management framework could not load the properties */
	public static final String PROPERTIES_CANT_LOAD = "SYSTEM.PROPERTIES_CANT_LOAD";

	/** Property management could not find properties file with the given name */
	public static final String PROPERTIES_WFILENOTFOUND = "SYSTEM.PROPERTIES_WFILENOTFOUND";



	/** Incorrect value for a property */
	public static final String PROPERTY_INCORRECT = "SYSTEM.PROPERTY_INCORRECT";

	/** Inexistent property */
	public static final String PROPERTY_UNDEFINED = "SYSTEM.PROPERTY_UNDEFINED";
	
	
	 
	// ------ SigDevice EXCEPTIONS ------

	/** There are no certificates in the device */
	public static final String NO_CERTIFICATES = "SYSTEM.NO_CERTIFICATES";
	
	/** There are no CA certificates in the device */
	public static final String NO_CA_CERTIFICATES = "SYSTEM.NO_CA_CERTIFICATES";

	/** The certificate couldn't be found */
	public static final String NO_CERTIFICATE = "SYSTEM.NO_CERTIFICATE";

	/** The private key associated to the certificate doesn't exist or isn't accessible */
	public static final String NO_PRIVATE_KEY = "SYSTEM.NO_PRIVATE_KEY";

	/** An error has occurred in a KeyStore-based device */
	public static final String DEVICE_KEYSTORE_EXCEPTION = "SYSTEM.DEVICE_KEYSTORE_EXCEPTION";
	
	/** Non-KeyStore based SigDevice being used where KeyStore based is needed */
	public static final String DEVICE_MUST_BE_KEYSTORE = "SYSTEM.DEVICE_MUST_BE_KEYSTORE";
	
	/** No Certificates found in a certificate file or input */
	public static final String DEVICE_NO_CERTS_FOUND = "SYSTEM.DEVICE_NO_CERTS_FOUND";

	/** The Certificate of the user has an Incorrect KeyUsage field */
	public static final String INCORRECT_KEYUSAGE = "SYSTEM.INCORRECT_KEYUSAGE";
	
	
	/**
	 * Keys are compared by their string value, so each value must stay unique and unchanged even
	 * if a constant is renamed.
	 */
	public static final String CRL_ONLINE_ERROR = "SYSTEM.CRL_ONLINE_ERROR";
	
	
	public static final String EXTERNAL_VALIDATOR_EXCEPTION = "SYSTEM.EXTERNAL_VALIDATOR_EXCEPTION";

	
	/**
	 * Keys for OCSP request, response and responder lookup failures.
	 */
	public static final String OCSP_REQUEST_ERROR = "SYSTEM.OCSP_REQUEST_ERROR";
	
	public static final String OCSP_NO_RESPONDERS = "SYSTEM.OCSP_NO_RESPONDERS";
	
	public static final String OCSP_REQUEST_NOTACCEPTED = "SYSTEM.OCSP_REQUEST_NOTACCEPTED";

	public static final String OCSP_RESPONSE_ERROR = "SYSTEM.OCSP_RESPONSE_ERROR";
	
	public static final String OCSP_UNKOWNSTATUS = "SYSTEM.OCSP_UNKOWNSTATUS";
	
	public static final String OCSP_MALFORMEDURLEXCEPTION = "SYSTEM.OCSP_MALFORMEDURLEXCEPTION";

	public static final String OCSP_NO_OCSPRESPONSE = "SYSTEM.OCSP_NO_OCSPRESPONSE";
	
	public static final String INVALIDCERTCHAIN = "SYSTEM.INVALIDCERTCHAIN";

	
	public static final String NO_CERTIFICATE_ISSUERSERIAL = "SYSTEM.NO_CERTIFICATE_ISSUERSERIAL";
	
	
	
	/**
	 * Keys for time-stamp responses that fail content, nonce or date checks.
	 */
	public static final String TSARESPONSE_NOTSIGNEDDATA = "SYSTEM.TSARESPONSE_NOTSIGNEDDATA";
	
	public static final String TSARESPONSE_WRONGNONCE = "SYSTEM.TSARESPONSE_WRONGNONCE";

	public static final String TSAPARSE_WRONGDATE = "SYSTEM.TSAPARSE_WRONGDATE";


	/**
	 * One key for each kind of failure reported by a time-stamp authority, plus a catch-all
	 * unknown key.
	 */
	public static final String TSAFAILURE_BADALG = "SYSTEM.TSAFAILURE_BADALG";
	public static final String TSAFAILURE_BADREQUEST = "SYSTEM.TSAFAILURE_BADREQUEST";
	public static final String TSAFAILURE_BADDATAFORMAT = "SYSTEM.TSAFAILURE_BADDATAFORMAT";
	public static final String TSAFAILURE_TIMENOTAVAILABLE = "SYSTEM.TSAFAILURE_TIMENOTAVAILABLE";
	public static final String TSAFAILURE_UNACCEPTEDPOLICY = "SYSTEM.TSAFAILURE_UNACCEPTEDPOLICY";
	public static final String TSAFAILURE_UNACCEPTEDEXTENSION = "SYSTEM.TSAFAILURE_UNACCEPTEDEXTENSION";
	public static final String TSAFAILURE_ADDINFONOTAVAILABLE = "SYSTEM.TSAFAILURE_ADDINFONOTAVAILABLE";
	public static final String TSAFAILURE_SYSTEMFAILURE = "SYSTEM.TSAFAILURE_SYSTEMFAILURE";
	public static final String TSAFAILURE_UNKNOWNERROR = "SYSTEM.TSAFAILURE_UNKNOWNERROR";
		
	
	/** Certificate Coding error */
	public static final String CERTIFICATEEXCEPTION = "SYSTEM.CERTIFICATEEXCEPTION";
	
	/** CRL Coding error */
	public static final String CRLEXCEPTION = "SYSTEM.CRLEXCEPTION";
	

	/** Digesting error: IO Exception on reading data from inputstream */
	public static final String DIGEST_IOEXCEPTION = "SYSTEM.DIGEST_IOEXCEPTION";

	
	/** Digesting error: Algorithm not supported */
	public static final String DIGEST_NOTSUPPORTED = "SYSTEM.DIGEST_NOTSUPPORTED";


	/** Error in TSP Asn1 processing */
	public static final String TSP_EXCEPTION = "SYSTEM.TSP_EXCEPTION";

	
	/**
	 * Keys for PKCS#11 module, slot and token errors.
	 */
	public static final String PKCS11_GENERAL_ERROR = "SYSTEM.PKCS11_GENERAL_ERROR";
	
	public static final String PKCS11_DEVICE_ERROR = "SYSTEM.PKCS11_DEVICE_ERROR";
	
	public static final String PKCS11_DEVICE_MEMORY = "SYSTEM.PKCS11_DEVICE_MEMORY";
	
	public static final String PKCS11_DEVICE_REMOVED = "SYSTEM.PKCS11_DEVICE_REMOVED";
	
	public static final String PKCS11_TOKEN_NOT_RECOGNIZED = "SYSTEM.PKCS11_TOKEN_NOT_RECOGNIZED";
	
	public static final String PKCS11_TOKEN_NOT_PRESENT = "SYSTEM.PKCS11_TOKEN_NOT_PRESENT";

	public static final String RECIPIENT_NOT_FOUND = "SYSTEM.RECIPIENT_NOT_FOUND";


	/**
	 * Keys for PDF input that needs a password or was given a wrong one.
	 */
	public static final String PDF_PASSWORD_PROTECTED = "SYSTEM.PDF_PASSWORD_PROTECTED";
	public static final String PDF_PASSWORD_ERROR = "SYSTEM.PDF_PASSWORD_ERROR";

	public static final String NOT_ALLOWED_OEM = "SYSTEM.NOT_ALLOWED_OEM";
	
	public static final String LICENSE_INVALID = "SYSTEM.LICENSE_INVALID";

	public static final String SIGDEVICE_ERROR_PKCS11MODULE = "SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE";
	
	public static final String SIGDEVICE_NO_TOKEN_PRESENT = "SYSTEM.SIGDEVICE_NO_TOKEN_PRESENT";
	
	public static final String SIGDEVICE_TOKEN_ERROR = "SYSTEM.SIGDEVICE_TOKEN_ERROR";
	
	public static final String SIGDEVICE_NO_SLOT_DETECTED = "SYSTEM.SIGDEVICE_NO_SLOT_DETECTED";

	public static final String PKCS11_OTHER = "SYSTEM.PKCS11_OTHER";
	
	/**
	 * Keys for PKCS#11 PIN states, kept separate so each can get its own message.
	 */
	public static final String PKCS11_PIN_EXPIRED = "SYSTEM.PKCS11_PIN_EXPIRED";
	
	public static final String PKCS11_PIN_INCORRECT = "SYSTEM.PKCS11_PIN_INCORRECT";
	
	public static final String PKCS11_PIN_INVALID = "SYSTEM.PKCS11_PIN_INVALID";

	public static final String PKCS11_PIN_LOCKED = "SYSTEM.PKCS11_PIN_LOCKED";

	public static final String PKCS11_PIN_LEN_RANGE = "SYSTEM.PKCS11_PIN_LEN_RANGE";
	

	public static final String TOKEN_RSAMECHANISM_NOT_SUPPORTED = "SYSTEM.TOKEN_RSAMECHANISM_NOT_SUPPORTED";


	
	
	/**
	 * Public keys are system errors: they always carry exception type 2, unlike the 3 used by
	 * ISMUserException.
	 */
	public ISMSystemException(String errorKey, Throwable internalException, String aditionalInfo) {
		super(ISMException.SubTypes.SYSTEM, errorKey, internalException, aditionalInfo);
	}

	
	/**
	 * Lets subclasses reuse these keys while passing their own exception type.
	 */
	protected ISMSystemException(byte exceptionType, String errorKey, Throwable internalException, String aditionalInfo) {
		super(exceptionType, errorKey, internalException, aditionalInfo);
	}

	
}
