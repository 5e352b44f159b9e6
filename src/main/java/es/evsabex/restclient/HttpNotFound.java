/*
 * Unchecked HTTP error for status 404, built only from the response text.
 */
package es.evsabex.restclient;

public class HttpNotFound extends HttpStatusException
{
	private static final long serialVersionUID = -6182463836356281733L;

	/**
     * @param responseText
     */
    public HttpNotFound(String responseText)
    {
        super(404, responseText);
    }    
}
