/*
 * Turns HTTP error statuses into unchecked Error subclasses. checkStatus does nothing below 400.
 * Otherwise it reads the body, aborts the method and throws a type chosen by status: 404 gives
 * HttpNotFound, 500 gives HttpServerError, and an unlisted status such as 418 gives this base
 * class.
 */
package es.evsabex.restclient;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;

public class HttpStatusException extends Error {

	public static void checkStatus(Integer response, HttpMethodBase method) throws HttpStatusException {
		int status = response.intValue();

		if(status >= 400) {
			String responseBody = null;
			try {
				// If the body cannot be read, the IOException's message takes its place in the
				// error text.
				responseBody = RestClientBase.readEntity(method);
			} catch (IOException e) {
				responseBody = e.getLocalizedMessage();
			}

			// The method is aborted only after the body has been read, so the body text can still
			// go into the exception.
			method.abort();

			switch(status) {
			case 401:
			case 403:
			case 405:
				throw new HttpInvalidAccess(status, responseBody);
			case 404:
				throw new HttpNotFound(responseBody);
			case 407:
				throw new HttpInvalidAccess(status, "Proxy authentication missing or incorrect");
			case 500:
				throw new HttpServerError(responseBody);
			default:
				throw new HttpStatusException(status, responseBody);
			}
		}
	}

	private static final long serialVersionUID = 1L;

	int httpStatus;

	public HttpStatusException(int httpStatus, String responseText) {
		// Status 418 with body "x" gives the message "HTTP error: 418", a newline, then "x".
		super(String.format("HTTP error: %1$d\n%2$s", httpStatus, responseText));
		this.httpStatus = httpStatus;
	}

	public int getHttpStatus() {
		return httpStatus;
	}
}
