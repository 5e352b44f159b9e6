/*
 * Reads one license file named on the command line, loads it as a License and prints its signature
 * state, expiry date, machine binding, product name, modules and overall validity. main builds the
 * command with its display name, runs it and then exits with status 0. run checks the argument
 * count first and hands any failure to abort with a message and the cause.
 */
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.license.License;
import es.evsabex.ism.license.LicenseException;
import es.evsabex.ism.license.LicenseProperties;

import java.io.File;
import java.io.FileInputStream;

/**
 * check validity of a license file
 * 
 */
public class CheckLicense extends CommandLineClass {

	/**
	 * main entry point
	 * 
	 * @param args	command line arguments
	 */
	public static void main(String[] args) {
		new CheckLicense("CheckLicense").run(args);
		System.exit(0);
	}

	/**
	 * private constructor
	 * 
	 * @param aName	display name of command and file prefix
	 */
	private CheckLicense(String aName) {
		super(aName);
	}

	/**
	 * check the given license file and print its properties
	 * 
	 * @param args	command line parameters 
	 */
	private void run(String[] args) {

		// Exactly one argument is accepted; any other count goes to the usage message.
		if ( args.length == 1 ) {
			String licenseName = args[0];

			try {
				File f = new File(licenseName);
				FileInputStream file = new FileInputStream(licenseName);
				// The File object is made only to pass the bare file name, so "conf/a.lic" is
				// given as "a.lic", while the stream reads from the full path.
				License aLicense = new License( file, false, f.getName() );
				LicenseProperties props = aLicense.getProperties();
				System.out.println( "Checking license file.......: " + licenseName);
				System.out.println( " * signature................: " + (aLicense.isValidSignature()? "valid": "invalid"));
				System.out.println( " * expires on...............: " + props.getExpiryDate() );
				if ( aLicense.isExpired() ) {
					System.out.println( "   ...license is already expired!");
				}
				System.out.println( " * valid for ...............: " + props.getProperty( "Machine" ) );
				System.out.println( " * valid for this machine...: " + aLicense.isMacValid() );
				System.out.println( " * product name.............: " + props.getProperty( "ProductName" ) );
				System.out.println( " * features.................: " + props.getProperty( "Modules" ));
				System.out.println( " * OVERALL VALIDITY.........: " + aLicense.isValid() );
			} 
			catch ( LicenseException e ) {
				// LicenseException has to be caught ahead of the general Exception handler, so a
				// malformed license gets its own message.
				abort("License '" + licenseName + "' incorrect", e );
			}
			catch ( Exception e ) {
				abort("Exception occurred while checking license", e );
			}
		}
		else
			abort("usage: CheckLicense file", null );
	}
}
