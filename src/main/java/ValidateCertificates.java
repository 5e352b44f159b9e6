/*
 * Checks each certificate that the signing client returns, printing its subject DN and then OK if
 * the validity assertion passes. Passing any argument is a usage error. If fetching the list
 * fails, the program exits with -1. A certificate that fails prints its stack trace, and the loop
 * moves to the next one.
 */
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.sig.Sig;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

public class ValidateCertificates
{

	public static void main(String[] args)
	{
		if ( args.length != 0 )
		{
			System.out.println( "ERROR usage: ValidateCertificates" );
			System.exit( -1 );
		}

		Sig aDsmClient = null;
		List<X509Certificate>	aCerts = null;
		
		try
		{
            aDsmClient = Sig.getInstance();
			aCerts = aDsmClient.getCertificates();
			
		} catch ( ISMSystemException e ) {
			e.printStackTrace();
			System.exit( -1 );
		}
		
		Iterator<X509Certificate> aIt = aCerts.iterator();
		
		while ( aIt.hasNext() )
		{
			try {
				X509Certificate aCert = aIt.next();
				System.out.println( "Validate certificate: " + aCert.getSubjectDN().getName() );
				aDsmClient.assertCertificateValidity( aCert );
				System.out.println( "-- OK --" );
				
			} catch ( ISMException e ) {
				e.printStackTrace();
			}
		}

	}

}
