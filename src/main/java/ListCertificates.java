/*
 * Lists the certificates in the configured signature device four times. The passes filter by
 * data-encipherment usage, by digital-signature usage, by the any-usage constant, and then not at
 * all. Default GUI callbacks are installed and an authenticated session is begun before the first
 * query. Each list goes through listCertificateSet, which prints subject DN and serial number.
 * Only the unfiltered pass honours -x and writes each certificate's encoded bytes to a file. Any
 * exception is printed as a stack trace and main returns normally.
 */
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

/**
 * List certificates present in a SignatureDevice
 * 
 */
public class ListCertificates
{

	/**
	 * main method
	 * 
	 * @param args
	 *            zero or one arg (-x to extract)
	 */
	public static void main( String[] args )
	{
		boolean extract = false;
		if ( args.length > 0 )
		{
			// Only an exact first argument of -x turns on extraction; any other argument is
			// ignored.
			extract = args[ 0 ].equals( "-x" );
		}

		try
		{
			ISMPreferences prefs = ISMPreferences.getInstance();
			SignatureDevice dev = prefs.getSignatureDevice();
			GuiCallbackDefaultImpl.setAsDefault();
			dev.beginAuthenticatedSession();

			System.out.println( "\n== Data encipherment certificates ==" );
			List<X509Certificate> aCerts = dev.getCertificates( ISMConstants.KEYUSAGE_DATAENCIPHERMENT );
			listCertificateSet( aCerts, false );

			System.out.println( "\n== Signature certificates ==" );
			aCerts = dev.getCertificates( ISMConstants.KEYUSAGE_DIGSIGNATURE );
			listCertificateSet( aCerts, false );
			
			System.out.println( "\n== Any Key usage ==" );
			aCerts = dev.getCertificates( ISMConstants.KEYUSAGE_ANY );
			listCertificateSet( aCerts, false );
			
			System.out.println( "\n== No filter ==" );
			aCerts = dev.getCertificates();
			listCertificateSet( aCerts, extract );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	private static void listCertificateSet( List<X509Certificate> aCerts, boolean extract )
	{
		// An empty list prints this notice, and the loop below then runs zero times.
		if ( aCerts.size() == 0 )
			System.out.println( "No certificates found." );

		Iterator<X509Certificate> aIt = aCerts.iterator();
		while ( aIt.hasNext() )
		{
			X509Certificate aCert = aIt.next();
			System.out.println( "-- Certificate --" );
			System.out.println( "SubjectDN: " + aCert.getSubjectDN().getName() );
			System.out.println( "Serial number: " + aCert.getSerialNumber().toString() );
			if ( extract )
			{
				// This placeholder is what the error message shows if building the name from the
				// certificate throws.
				String filename = "?";
				try
				{
					// The file name comes from the subject CN; for example, CN "Sample" gives
					// CERT-Sample.cer in the working directory.
					filename = "CERT-" + new CertificateWrapper( aCert ).getSubjectData( "CN" ) + ".cer";
					ISMDocument.writeToFile( filename, aCert.getEncoded() );
					System.out.println( "Extracted to file: " + filename );
				}
				catch ( Exception e )
				{
					// A failure on one certificate is reported, and the loop goes on to the next
					// one.
					System.err.println( "Cannot extract to file: " + filename );
					e.printStackTrace();
				}
			}
			System.out.println( "-----------------" );
		}
	}
}
