/*
 * Verifies a signature named on the command line. One argument means an attached signature; two
 * mean a detached one, with the data file first. run chooses the path by argument count and then
 * exits with 0; any other count goes to the superclass's abort. Attached mode prints the report
 * directly, while detached mode logs its text and XML forms through showReport. Each path closes
 * every stream it opened in finally blocks and reports failures through the superclass's error
 * method.
 */
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.Sig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class VerifySignature extends CommandLineClass
{
	public static void main(String[] args)
	{
		new VerifySignature( "VerifySignature" ).run( args );
	}

	/**
	 * The constructor is private, so main is the only place an instance is created.
	 */
	private VerifySignature( String aName )
	{
		super( aName );
	}

	// =========================================================================	
	// private
	// =========================================================================	
	
	private void run( String[] args )
	{
		switch ( args.length )
		{
		case 1:
			verifyAttached( args[0] );
            System.out.println( "verifying attached signature" );
			break;
		case 2:
            verifyDetached( args[0], args[1] );
			System.out.println( "verifying dettached signature" );
			break;
		default:
			abort( "ERROR usage: VerifySignature [ datafile ] signature", null );
			break;
		}
		
		System.exit( 0 );
	}

	private void verifyAttached(String aSignatureFileName)
	{
		try {
		    InputStream		inputFile = new FileInputStream( aSignatureFileName );

		    try {
			    Sig aDsmClient = Sig.getInstance();
			    
		    	VerificationReport	aReport = aDsmClient.verifySignature( aSignatureFileName, inputFile );
		    	System.out.println( aReport );
			    
			} catch ( ISMException dse ) {
				error( "Unexpected ISM exception" + dse.getMessage(), dse );
			} finally {
				ISMDocument.closeQuietly( inputFile );
			}
		    
		} catch ( FileNotFoundException fnfe ) {
			error( "Cannot open input file " + aSignatureFileName, fnfe );
		}
	
	}

	private void verifyDetached( String aDocName, String aSignatureFileName )
	{
	    try {
	        InputStream		aDoc = new FileInputStream( aDocName );
	        InputStream		aSig;
	        try {
	            // If the signature file cannot be opened, the data stream that is already open is
	            // closed before rethrowing. The outer handler then names both files.
	            aSig = new FileInputStream( aSignatureFileName );
	        } catch ( FileNotFoundException fnfe ) {
	            ISMDocument.closeQuietly( aDoc );
	            throw fnfe;
	        }
	    	
		    try {
			    Sig		aDsmClient;
			    aDsmClient = Sig.getInstance();
	
				showReport( aDsmClient.verifySignature( aDoc, aSig ) );
				
		    } catch ( ISMException dse ) {
		        error( "ISM exception: " + dse.getMessage(), dse );
		    } finally {
		        // Streams are closed in the reverse order of opening.
		        ISMDocument.closeQuietly( aSig );
		        ISMDocument.closeQuietly( aDoc );
		    }
		    
	    } catch ( FileNotFoundException fnfe ) {
	        error( "Cannot open input file " + aDocName + " or " + aSignatureFileName, fnfe );
	    }
	}
	
	private void showReport( VerificationReport aReport )
	{
		// The plain text form is logged first, then the XML encoding of the same report.
		log( aReport.toString() );
		log( aReport.encodeXML() );
	}

}
