/*
 * Writes a license request file for the current machine. The file is named after the computer name
 * with a ".lic-req" suffix and holds LicenseProperties built from the current time and every
 * network hardware address. Failures are split by type, so a license error, an output file that
 * cannot be opened and any other exception each reach abort with their own message.
 */
import es.evsabex.ism.core.config.SystemInfo;
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.license.LicenseException;
import es.evsabex.ism.license.LicenseProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

/**
 * generate a License Request file
 * 
 */
public class RequestLicense extends CommandLineClass {

	public static void main(String[] args) {
		new RequestLicense( "RequestLicense" ).run(args);
		System.exit(0);
	}
	
	/**
	 * private constructor
	 * 
	 * @param aName	display name of command and file prefix
	 */
	private RequestLicense( String aName )
	{
		super( aName );
	}
	
	/**
	 * generate the License Request
	 * 
	 * @param args	command line parameters 
	 */
	private void run( String[] args ) {
		
		// Declared outside the try so the output file error can name it; it stays empty if the
		// failure comes before the name is built.
		String aFileName = "";
		try {
			SystemInfo sysInfo = SystemInfo.getInstance();
			List<String> allMacs = sysInfo.getMacAddresses();
			Date now = new Date();
			aFileName = sysInfo.getComputerName() + ".lic-req";
			LicenseProperties aProps = new LicenseProperties(now, 1, 5, allMacs, "?", "sig", "XXXX-XXXX-XXXX-XXXX");
			FileOutputStream aFile = new FileOutputStream(aFileName);
			aProps.store(aFile, "request for examplesoft product license");
			System.out.println( "License request file generated: " + aFileName );
			System.out.println( "Please e-mail this file to examplesoft to get a valid license." );
		}
		catch ( LicenseException e ) {
			abort("Cannot create license", e );
		}
		catch ( FileNotFoundException e ) {
			abort("Cannot open output file " + aFileName, e );
		}
		catch ( Exception e ) {
			abort("Exception attempting to recover System information", e );
		}
	}
}
