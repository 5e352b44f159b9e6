/*
 * Checks a time-stamp token against a data file and prints the authority, validity, date and
 * integrity result. verifyStamp opens the data file, then the stamp file, and parses the stamp
 * through the signing client. It reads the TSA certificate subject and the stamp date before
 * calling verifyIntegrity on the data stream. Both streams are closed in a finally block. Library
 * errors go to stderr, and main still exits with 0. writeStampToFile writes raw stamp bytes to a
 * file and prints open and write errors to stderr.
 */
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.pki.TimeStampInfo;
import es.evsabex.ism.sig.Sig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Date;

public class VerifyTimeStamp
{
	public static void main(String[] args)
	{
		if ( args.length == 2 )
			verifyStamp( args[0], args[1] );
		else
			parameterError();

		System.exit( 0 );
	}

	// =========================================================================	
	// private
	// =========================================================================	
	
	private static void parameterError()
	{
		System.out.println( "ERROR usage: VerifyTimeStamp datafile timestamp" );
		System.exit( -1 );
	}

	private static void verifyStamp( String aDocName, String aStampName )
	{
		try {
			InputStream	aDoc = new FileInputStream( aDocName );
			// It starts as null so the finally block can close it even when the stamp file never
			// opened; that missing-file error then reaches the outer catch.
			InputStream	aStamp = null;
			
			try {
				Sig				aSigClient;
				
				aSigClient = Sig.getInstance();
			
				aStamp = new FileInputStream( aStampName );
				TimeStampInfo aTSInfo = aSigClient.parseTimeStamp ( aStamp );
	
				System.out.println( "ISM (c)2008 acme");
				System.out.println( "Checking Time Stamp \"" + aStampName + "\" for file \"" + aDocName + "\".\n" );

				// explain time stamp
				Date aDate = aTSInfo.getDate();
				X509Certificate tsaCert = aTSInfo.getTSACertificate();
				String aSubjectName = tsaCert.getSubjectX500Principal().getName();
	
				System.out.println( "Authority..... " + aSubjectName );
				System.out.println( "Stamp valid... " + aTSInfo.isValid() );
				System.out.println( "Stamp date.... " + aDate.toString() );
				// This is the only place the data stream is read, after every stamp detail has
				// been printed.
				System.out.println( "Integrity..... " + aTSInfo.verifyIntegrity( aDoc ) );
			
			} catch ( ISMException dse ) {
				System.err.println( "ISM exception: " + dse.getMessage() );
			} finally {
				ISMDocument.closeQuietly( aStamp );
				ISMDocument.closeQuietly( aDoc );
			}
	
			
		} catch ( FileNotFoundException e ) {
			System.err.println( "Cannot open input file " + aDocName );
		}
	}
	
	static void writeStampToFile( String aFilename, byte[] abStamp )
	{
	    FileOutputStream	aOutput = null;
	    
	    try {
	    	aOutput = new FileOutputStream( aFilename );
	    	aOutput.write( abStamp );
	    	aOutput.close();
			
	    } catch ( FileNotFoundException e ) {
	        System.err.println( "Cannot open output file " + aFilename );
	    } catch ( IOException e ) {
	        System.err.println( "Cannot write to output file " + aFilename );
	    } finally {
	        // This also closes the stream when the open or the write fails; on success it follows
	        // the explicit close above.
	        ISMDocument.closeQuietly( aOutput );
	    }
	}
}
