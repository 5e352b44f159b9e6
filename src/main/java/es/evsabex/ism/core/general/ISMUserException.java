package es.evsabex.ism.core.general;

/**
 * Superclass for any exceptions arisen on User interaction
 */
public class ISMUserException extends ISMException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Every key below starts with this prefix.
	 */
	public static final String PREFIX = "USER.";
	
	/** User cancels on PIN dialog */
	public static final String PIN_CANCEL = "USER.PIN_CANCEL";
	
	/** User cancels on Selection dialog */
	public static final String SELECTION_CANCEL = "USER.SELECTION_CANCEL";
	
	/** User cancels on generic dialog */
	public static final String GENERIC_CANCEL = "USER.GENERIC_CANCEL";
	
	
	public ISMUserException(String errorKey) {
		// User exceptions always use type 3 and carry no cause and no additional info.
		super(ISMException.SubTypes.USER, errorKey, null, null);
	}
	
}
