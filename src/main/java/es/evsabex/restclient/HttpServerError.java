/*
 * Unchecked HTTP error for status 500, built only from the response text.
 */
package es.evsabex.restclient;

public class HttpServerError extends HttpStatusException
{
    private static final long serialVersionUID = 1837142295688084257L;

    /**
     * @param responseText
     */
    public HttpServerError(String responseText)
    {
        super(500, responseText);
    }
}
