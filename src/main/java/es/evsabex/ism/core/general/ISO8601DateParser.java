package es.evsabex.ism.core.general;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.datatype.DatatypeFactory;

/**
 * Reads and writes dates in ISO 8601 form (xsd:dateTime), for example 2012-03-28T17:05:09+02:00
 */
public class ISO8601DateParser {

	/**
	 * @throws Exception if the text is not an ISO 8601 date and time
	 */
	public static Date parse(String input) throws Exception {
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(input.trim()).toGregorianCalendar().getTime();
	}

	public static String toString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(date);
	}
}
