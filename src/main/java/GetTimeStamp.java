/*
 * Takes a data file and a TSA URL, stores the URL in the shared preferences and asks Sig for a
 * time stamp over the file's stream. The returned bytes are written to a ".stamp" file, then
 * parsed back to print the authority, validity and date. Only a wrong argument count exits with
 * -1. File and ISM errors are printed to stderr, and the program still reaches exit(0).
 */
import es.evsabex.ism.core.config.ISMPreferences;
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

/**
 * Requests a time stamp for a file from a TSA and saves it next to the file.
 */
public class GetTimeStamp
{
	public static void main(String[] args)
	{
		// The order is fixed: the data file first, then the TSA URL.
		if ( args.length == 2 )
			doStamp( args[0], args[1] );
		else
			parameterError();

		System.exit( 0 );
	}

	// =========================================================================	
	// private
	// =========================================================================	
	
	private static void parameterError()
	{
		System.out.println( "ERROR usage: GetTimeStamp datafile url" );
		// Exiting here means main never reaches its exit(0).
		System.exit( -1 );
	}

	private static void doStamp( String aDocName, String aUrl )
	{
		try {
			InputStream	aDoc = new FileInputStream( aDocName );
			
			try {
				// The TSA URL from the command line goes into the shared preferences before the
				// stamp is requested.
				ISMPreferences.getInstance().setProperty( "core.TSAUrl", aUrl );
				Sig				aSigClient;
				
				aSigClient = Sig.getInstance();
			
				// The open file stream is handed to the request. It is closed only in the outer
				// finally, after all printing.
				byte[] abTimeStamp = aSigClient.generateTimeStamp( aDoc );
				
				// For example, "report.pdf" gives "report.pdf.stamp", overwriting any existing
				// file.
				String aStampName = aDocName + ".stamp";
				// A failed write is only printed, so the success message and the report below
				// still run.
				writeStampToFile( aStampName, abTimeStamp );
	
				System.out.println( "ISM (c)2008 acme" );
				System.out.println( "Time Stamp \"" + aStampName + "\" has been generated.\n" );
				
				// get back and explain stamp
				TimeStampInfo aTSInfo = aSigClient.parseTimeStamp( abTimeStamp );
				Date aDate = aTSInfo.getDate();
				X509Certificate tsaCert = aTSInfo.getTSACertificate();
				String aSubjectName = tsaCert.getSubjectX500Principal().getName();
	
				System.out.println( "URL........... " + aUrl );
				System.out.println( "Authority..... " + aSubjectName );
				System.out.println( "Stamp valid... " + aTSInfo.isValid() );
				System.out.println( "Stamp date.... " + aDate.toString() );
			} catch ( ISMException dse ) {
				// An ISMException from the request or the parse ends the report early. The input
				// stream is still closed.
				System.err.println( "ISM exception: " + dse.getMessage() );
			} finally {
				try {
					aDoc.close();
				} catch ( IOException e ) {
					System.err.println( "Cannot close input file " + aDocName );
				}
			}

			
		} catch ( FileNotFoundException e ) {
			// This is reached only when the data file cannot be opened, and the exit status stays
			// 0.
			System.err.println( "Cannot open input file " + aDocName );
		}
	}
	
	/**
	 * Errors are printed to stderr and not thrown.
	 */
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
	    	// aOutput is null only when the constructor failed, so there is nothing to close then.
	    	if ( aOutput != null ) {
	    		try {
	    			aOutput.close();
	    		} catch ( IOException e ) {
	    			System.err.println( "Cannot close output file " + aFilename );
	    		}
	    	}
	    }
	}
}
