package es.evsabex.ism.sig.validation;

import java.net.InetAddress;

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
			status = InetAddress.getByName(session.getPeerHost())
				.equals(InetAddress.getByName(hostname));
		}
		catch (Exception e)
		{
			status = false;
		}
		
		return status;
	}
}
