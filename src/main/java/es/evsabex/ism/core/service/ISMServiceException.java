/*
 * Error type for the service layer: an ISMSystemException whose subtype is always SERVICE,
 * carrying one of the keys below plus a cause and extra detail.
 */
package es.evsabex.ism.core.service;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

public class ISMServiceException extends ISMSystemException {
	private static final long serialVersionUID = 1L;

	/**
	 * Each key is PREFIX plus a name, so MALFORMEDURL equals "SERVICE.MALFORMEDURL".
	 */
	public static final String PREFIX = "SERVICE.";
	public static final String MALFORMEDURL = PREFIX+"MALFORMEDURL";
	public static final String SERVICE_ERROR = PREFIX+"SERVICE_ERROR";
	public static final String REMOTE_ERROR = PREFIX+"REMOTE_ERROR";
	public static final String XML_PARSE_ERROR = PREFIX+"XML_PARSE_ERROR";
	public static final String END_POINT_ERROR = PREFIX+"END_POINT_ERROR";
	public static final String AXIS_ERROR  = PREFIX+"AXIS_ERROR";
	public static final String CANNOT_CREATE_SERVICE  = PREFIX+"CANNOT_CREATE_SERVICE";
	public static final String UNEXPECTED_EXCEPTION = PREFIX + "UNEXPECTED_EXCEPTION";
	public static final String NOT_AVAILABLE_AS_WS = PREFIX + "NOT_AVAILABLE_AS_WS";
	
	/**
	 * Callers choose only key, cause and info; VerificationReport passes null as the info.
	 */
	public ISMServiceException(String errorKey, Throwable aCause,
			String aAdditionalInfo) {
		super(ISMException.SubTypes.SERVICE, errorKey, aCause, aAdditionalInfo);
	}

		
}
