/*
 * Unchecked HTTP error thrown by HttpStatusException.checkStatus for statuses 401, 403 and 405,
 * keeping the exact code.
 */
package es.evsabex.restclient;

public class HttpInvalidAccess extends HttpStatusException
{
	private static final long serialVersionUID = -6182463836356281733L;

	
	/**
	 * @param status
	 * @param responseText
	 */
	public HttpInvalidAccess(int status, String responseText)
	{
		super(status, responseText);
	}

}
