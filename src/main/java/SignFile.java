/*
 * Signs a file with the configured signature device and writes the encoded signature to a second
 * file. main reads an optional -a flag that asks for an attached signature. doSign picks the
 * signature format from the data file's extension and wraps the sign call in an authenticated
 * session. It then calls writeSignedDataToFile. Most failures print a message and exit with -1;
 * errors while writing the output are only printed.
 */
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;
import es.evsabex.ism.sig.Sig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class SignFile
{

	public static void main(String[] args)
	{
		int i = 0;
		boolean zAttached = false;

	    // Removes the first handler of the root java.util.logging logger; in the standard JDK
	    // setup this is the console handler, so log records stop appearing on the console.
	    Logger logger = Logger.getLogger("") ;
	    logger.removeHandler(logger.getHandlers()[0] ) ;
	    
	    
		switch (args.length) {
		case 3:
			// With three arguments the first must be -a; i then becomes 1, so the data and
			// signature names are read from args[1] and args[2].
			if ( ! args[i].equals( "-a" ))
			{
				parameterError();
			}
			else
			{
				i++;
				zAttached = true;
			}
		// Case 3 falls through to here with i set to 1; a plain two-argument call uses i set to 0.
		case 2:
			doSign( args[i], args[i + 1], zAttached );
			break;
		default:
			parameterError();
			break;
		}
		System.exit( 0 );
	}

	// =========================================================================
	// private
	// =========================================================================

	private static void parameterError()
	{
		System.out.println( "ERROR usage: SignFile [-a] datafile signature" );
		System.out.println( "\t-a\tattached" );
		System.exit( -1 );
	}

	private static void doSign( String aDocName, String aSignedFileName, boolean zAttached )
	{
		try
		{
			GuiCallbackDefaultImpl.setAsDefault();

			InputStream aDoc = new FileInputStream( aDocName );

			try
			{
				// The extension check ignores case, so REPORT.PDF selects PDF; other extensions
				// keep the format already configured.
				if ( aDocName.toLowerCase().endsWith( ".pdf" ) )
				{
					ISMPreferences.getInstance().setProperty( "core.SignatureFormat", "PDF" );
				}
				else if ( aDocName.toLowerCase().endsWith( ".xml" ) )
				{
					ISMPreferences.getInstance().setProperty( "core.SignatureFormat", "XML" );
				}
				else if ( aDocName.toLowerCase().endsWith( ".xsig" ) )
                {
                    // .xsig input exits here, before any authenticated session has begun.
                    System.out.println( "ERROR usage: For .xsig extension use the class es.evsabex.ism.SignFiles \n" );
                    System.exit( -1 );
                }
				
				
                Sig sig = Sig.getInstance();
                sig.beginAuthenticatedSession();

				CertifiedSignature signature;
				try
				{
					signature = sig.sign( aDoc, zAttached );
				}
				finally
				{
	                // The session is ended whether sign returns or throws.
	                sig.endAuthenticatedSession();
				}
                // This runs only if sign returned normally, and only after the session has ended.
                writeSignedDataToFile( aSignedFileName, signature );
					
				System.out.println( "Signature " + aSignedFileName + " has been generated" );
			}
			catch ( ISMException cause )
			{
				System.err.println( cause.getClass().getCanonicalName() + " - " + cause.getMessage() );
				cause.printStackTrace();
				System.exit( -1 );
			}
			finally
			{
				ISMDocument.closeQuietly( aDoc );
			}

		}
		catch ( FileNotFoundException e )
		{
			System.err.println( "Cannot open input file " + aDocName );
			System.exit( -1 );
		}
	}

	/**
	 * Errors while opening, writing or encoding are printed and not rethrown, so doSign still
	 * prints its success message.
	 */
	static void writeSignedDataToFile( String aFilename, CertifiedSignature signature )
	{
		FileOutputStream aOutput = null;

		try
		{
			aOutput = new FileOutputStream( aFilename );
			aOutput.write( signature.getEncoded() );
			aOutput.close();

		}
		catch ( FileNotFoundException e )
		{
			System.err.println( "Cannot open output file " + aFilename );
		}
		catch ( IOException e )
		{
			System.err.println( "Cannot write to output file " + aFilename );
		} catch (ISMSystemException e) {
			System.err.println( "Error encoding signature: "+ e );
		}
		finally
		{
			ISMDocument.closeQuietly( aOutput );
		}
	}
}
