package es.evsabex.ism.core.general;

import java.util.Date;

/**
 * Date helpers
 */
public class DateUtils {

	/**
	 * the current time as an ISO 8601 date and time (xsd:dateTime, as XAdES SigningTime needs)
	 */
	public static String nowAsISO8601DateTime() {
		return ISO8601DateParser.toString(new Date());
	}
}
