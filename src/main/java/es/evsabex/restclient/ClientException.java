/*
 * Error type for backend client failures. Its keys are built with the BECL. prefix, and it is
 * always filed under the BACKEND_CLIENT subtype.
 */
package es.evsabex.restclient;

import es.evsabex.ism.core.general.ISMException;

public class ClientException extends ISMException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every error key starts with this prefix; the literal "BECL.CANT_WRITE" in
	 * CannotWriteLicenseException must stay equal to CANT_WRITE.
	 */
	public final static String PREFIX = "BECL.";

	/**
	 * Each key is the prefix plus its name, for example "BECL.GENERAL".
	 */
	public final static String GENERAL = PREFIX + "GENERAL";
	public final static String CANT_WRITE = PREFIX + "CANT_WRITE";
	public final static String HTTP_KO = PREFIX + "HTTP_KO";
	public final static String CONFIG_URL_INCORRECT = PREFIX + "CONFIG_URL_INCORRECT";
	public final static String NO_MACS = PREFIX + "NO_MACS";
	public final static String CANT_SETUP_SSL = PREFIX + "CANT_SETUP_SSL";

	public ClientException(final String errorKey, final Throwable aCause, final String aAdditionalInfo)
	{
		super(ISMException.SubTypes.BACKEND_CLIENT, errorKey, aCause, aAdditionalInfo);
	}

	@Override
	public String toString()
	{
		final StringBuilder buff = new StringBuilder(super.toString());

		buff.append(String.format(" [%1$s]", this.additionalInfo));

		return buff.toString();
	}
}
