/*
 * Reports callback failures under the CALLBACK subtype, with one key for a callback that failed
 * and another for a callback that was never registered.
 */
package es.evsabex.ism.core.callbacks;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

/**
 * Exception thrown when there's a problem executing
 * a callback.
 * 
 */
public class CallbackException extends ISMSystemException
{
	private static final long serialVersionUID = 1L;

	// Exception keys
    public static final String PREFIX = "CALLBACK.";
    public static final String NULL_CALLBACK = "CALLBACK.NULL";
    public static final String CALLBACK_EXCEPTION = "CALLBACK.EXCEPTION";

    public CallbackException(Throwable aCause, String aReason)
    {
        super(ISMException.SubTypes.CALLBACK, CALLBACK_EXCEPTION, aCause, aReason);
    }

    /**
     * Used when a callback is missing: the given name becomes the reason, and there is no cause.
     */
    protected CallbackException(String aCallback)
    {
        super(ISMException.SubTypes.CALLBACK, NULL_CALLBACK, null, aCallback);
    }
}
