package es.evsabex.ism.core.general;

/**
 * Class UnrecognizedCAException.
 * 
 * This exception is thrown every time the user's CA is not recognized.
 */
public class UnrecognizedCAException extends ISMSystemException {

	private static final long serialVersionUID = 1L;

	public UnrecognizedCAException(String issuerDN) {
		// The issuer DN becomes the additional info, with no cause; the public parent constructor
		// fixes the exception class to 2.
		super(ISMSystemException.NO_CA_CERTIFICATES, null, issuerDN);
	}

}
