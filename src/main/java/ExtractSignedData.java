/*
 * Extracts the data embedded in an attached signature file and writes it to an output file. main
 * needs exactly two arguments: the signature path, then the output path. Any other count prints
 * usage and exits with -1. doExtract parses the signature with the format chosen by the shared
 * preferences and takes its signed content. It then passes the bytes to writeDataToFile and closes
 * the input stream in a finally block, whatever the outcome.
 */
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.sig.formats.SignatureFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExtractSignedData
{
	public static void main(String[] args)
		throws ISMException, FileNotFoundException
	{

		switch ( args.length )
		{
		case 2:
			doExtract( args[0], args[1] );
			break;
		default:
			parameterError();
			break;
		}

		// Only the two-argument path reaches this line, because parameterError has already exited
		// with -1.
		System.exit( 0 );
	}

    // =========================================================================    
	// private
    // =========================================================================    
	
	private static void parameterError()
	{
		System.out.println( "ERROR usage: ExtractSignedData signature datafile" );
		System.exit( -1 );
	}

	private static void doExtract( String aP7Name, String aDocName )
		throws ISMException
	{
		try {
			InputStream		aP7 = new FileInputStream( aP7Name );
			try {
			CertifiedSignature aSign;

			aSign = SignatureFactory.createInstance( ISMPreferences.getInstance() );
			aSign.parse( aP7 );
			
			Encodable aContent = aSign.getSignedContent();
			// Null content means the signature holds no embedded data, so no output file is
			// created.
			if ( aContent != null) {
				byte[] abSignedBytes = aContent.getEncoded(); 
				writeDataToFile( aDocName, abSignedBytes );
				
				System.out.println( "Data file " + aDocName + " has been extracted" );
			} else {
				System.out.println( "Not an attached PKCS7 Signature: " + aP7Name );				
			}
			
			} finally {
				ISMDocument.closeQuietly( aP7 );
			}
		} catch ( FileNotFoundException e ) {
			// A missing input file is reported but not rethrown, so main still exits with status
			// 0.
			System.err.println( "Cannot open input file " + aP7Name );
		}
	}
	
	static void writeDataToFile( String aFilename, byte[] abData )
	{
	    FileOutputStream	aOutput = null;
	    
	    try {
	    	// Open and write errors are printed to stderr and not passed to the caller, which
	    	// prints its success message either way.
	    	aOutput = new FileOutputStream( aFilename );
	    	aOutput.write( abData );
	    	aOutput.flush();
	    	aOutput.close();
			
	    } catch ( FileNotFoundException e ) {
	        System.err.println( "Cannot open output file " + aFilename );
	    } catch ( IOException e ) {
	        System.err.println( "Cannot write to output file " + aFilename );
	    } finally {
	        // This also closes the stream when the open or the write fails partway; on success it
	        // follows the explicit close above.
	        ISMDocument.closeQuietly( aOutput );
	    }
	}
}
