package es.evsabex.restclient;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;

/**
 * Extends Error, so it is unchecked and passes through catch (Exception) blocks.
 */
public class HttpStatusException extends Error
{
	private static final long serialVersionUID = 1L;
	
	int httpStatus;
	
	/**
	 * Throws an HttpStatusException if <tt>method</tt> result indicates an error status.
	 * If http status code is below 400, checkStatus just returns.  
	 * @param method
	 * @throws HttpStatusException
	 */
	static public void checkStatus(HttpMethod method) throws HttpStatusException
	{
		int status = method.getStatusCode();
		if (status >= 400)
		{
			String responseBody;
			try
			{
				// If the body cannot be read, its error message takes its place so the status
				// error is still thrown.
				responseBody = method.getResponseBodyAsString();
			}
			catch (IOException e)
			{
				responseBody = e.getLocalizedMessage();
			}
			
			switch (status)
			{
			case 401:
			case 403:
			case 405: throw new HttpInvalidAccess(status, responseBody);
			case 404: throw new HttpNotFound(responseBody);
			case 500: throw new HttpServerError(responseBody);
			default: throw new HttpStatusException(status, responseBody);
			}
		}
		// else return; status is OK
	}

	/**
	 * By default builds an http error with <tt>responseText</tt> text.
	 * @param status
	 * @param responseText
	 */
	public HttpStatusException(int status, String responseText)
	{
		// For example, 404 gives "HTTP error: 404 Not Found" followed by the body on the next
		// line.
		super(String.format("HTTP error: %1$d %2$s\n%3$s", status, HttpStatus.getStatusText(status), responseText));
		this.httpStatus = status;
	}

	/**
	 * @return the httpStatus
	 */
	public int getHttpStatus()
	{
		return httpStatus;
	}

}
