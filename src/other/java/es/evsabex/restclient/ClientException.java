/*
 * Client-side application error that carries one of the BECL.-prefixed keys below, an optional
 * cause and free-text detail such as a path or URL.
 */
package es.evsabex.restclient;

import es.evsabex.ism.core.general.ISMException;

public class ClientException extends ISMException
{
	private static final long serialVersionUID = 1L;
	
	public final static String PREFIX = "BECL."; 

	public final static String GENERAL = PREFIX + "GENERAL";
	public final static String CANT_WRITE = PREFIX + "CANT_WRITE";
	public final static String HTTP_KO = PREFIX + "HTTP_KO";
	public final static String CONFIG_URL_INCORRECT = PREFIX + "CONFIG_URL_INCORRECT";
	public final static String NO_MACS = PREFIX + "NO_MACS";

	public ClientException(String errorKey, Throwable aCause, String aAdditionalInfo)
	{
		super((byte) 10, errorKey, aCause, aAdditionalInfo);
	}
	
	@Override
	public String toString()
	{
		// Appends the detail in brackets, e.g. a CANT_WRITE for /tmp/a.xml ends with [/tmp/a.xml];
		// a null detail prints as [null].
		return super.toString() + String.format(" [%1$s]",additionalInfo);
	}
	
}
