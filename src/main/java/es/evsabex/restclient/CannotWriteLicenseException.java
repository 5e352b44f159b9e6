/*
 * Client error for a license file or folder that cannot be written, raised under code
 * BECL.CANT_WRITE.
 */
package es.evsabex.restclient;

public class CannotWriteLicenseException extends ClientException
{
	private static final long serialVersionUID = 1L;

	public CannotWriteLicenseException(final Throwable aCause, final String aAdditionalInfo)
	{
		super("BECL.CANT_WRITE", aCause, aAdditionalInfo);
	}
}
