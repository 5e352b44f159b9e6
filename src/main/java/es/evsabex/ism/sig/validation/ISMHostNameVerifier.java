package es.evsabex.ism.sig.validation;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class ISMHostNameVerifier implements HostnameVerifier
{
	public ISMHostNameVerifier()
	{
		super();
	}
	
	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		boolean status = false;
		
		try
		{
			// The host name must match one of the names in the server's certificate
			status = org.apache.commons.ssl.HostnameVerifier.DEFAULT.verify(hostname, session);
		}
		catch (Exception e)
		{
			status = false;
		}
		
		return status;
	}
}
