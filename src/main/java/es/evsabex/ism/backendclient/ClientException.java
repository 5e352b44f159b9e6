package es.evsabex.ism.backendclient;

import es.evsabex.ism.core.general.ISMException;

public class ClientException extends ISMException {
	private static final long serialVersionUID = 1L;

	/** NLS prefix for backend client exceptions */
	public static final String PREFIX  = "BECL.";

	/** Generic exception */
	public static final String GENERAL ="BECL.GENERAL";	
	/** Can't write file where downloads are to go */
	public static final String CANT_WRITE = "BECL.CANT_WRITE";
	/** HTTP call was not responded with 200 OK */
	public static final String HTTP_KO = "BECL.HTTP_KO";
	/** The target backend URL is not a valid URL */
	public static final String CONFIG_URL_INCORRECT = "BECL.CONFIG_URL_INCORRECT";

	/**
	 * @param errorKey The NLS exceptions message string.
	 * @param aCause The real Exception cause.
	 * @param aAdditionalInfo More info.
	 */
	public ClientException(String errorKey,
			Throwable aCause, String aAdditionalInfo) {
		super (ISMException.SubTypes.BACKEND_CLIENT, errorKey, aCause, aAdditionalInfo);
	}
	
	@Override
	public String toString() {
		return super.toString() + String.format(" [%1$s]", additionalInfo);
	}
}
