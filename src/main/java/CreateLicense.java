/*
 * Builds and signs a license from nine command line values, as a vendor would. run checks the
 * argument count against the names in PARAMS and then registers a PKCS12 key store as the
 * signature device in the shared ISMPreferences. It then opens that device's session, has
 * LicenseBuilder create the license and saves it under the given file name. Any exception in that
 * sequence is passed to abort.
 */
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.KeyStoreBasedToken;
import es.evsabex.ism.license.License;
import es.evsabex.ism.license.LicenseBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * emulate making a license on the side of the vendor
 * 
 */
public class CreateLicense extends CommandLineClass {

	/**
	 * The names serve as the usage text and, split on spaces, give the required argument count of
	 * nine, so adding a name here also changes the count check.
	 */
	private static final String PARAMS = "p12file password durationMonths allMacs allModules key productName activationKey creationDate";

	public static void main(String[] args) {
		new CreateLicense( "CreateLicense" ).run(args);
	}
	
	protected CreateLicense(String aName)
	{
		super(aName);
	}

	/**
	 * generate the signed license file
	 * 
	 * @param args	command line parameters 
	 */
	private void run( String[] args) {

		String optionsStr = PARAMS;
		String[] aOptions	= optionsStr.split(" ");

		if ( args.length == aOptions.length ) {
			try {
				String p12File			= args[0];
				String p12Password		= args[1];
				int iDurationMonths		= Integer.parseInt(args[2]);
				// Machine addresses come as one comma-separated argument, so "A,B" becomes the
				// list [A, B].
				List<String> macs	= Arrays.asList(args[3].split(","));
				String modules			= args[4];
				String fileName			= args[5];
				String productName		= args[6];
				String activationKey	= args[7];
				String creationDate		= args[8];

				// The signer is set before the license is built, so the device is registered in
				// the preferences and its session opened by the time LicenseBuilder runs.
				setLicenseSigner( p12File, p12Password );

				License aLicense = LicenseBuilder.createLicense( iDurationMonths, macs, modules, productName, activationKey, creationDate );
				aLicense.saveAs( fileName );
				System.out.println( "License file generated: " + fileName );
			}
			catch ( Exception e ) {
				abort("Exception occurred while generating license", e );
			}

		}
		else
			abort("usage: CreateLicense " + optionsStr, null );

	}
	
	/**
	 * set the calling entity as a recognized vendor / signatory for licenses
	 * @param p12FileName
	 * @param password
	 * @throws ISMSystemException
	 * @throws ISMParametersException
	 */
	private void setLicenseSigner( String p12FileName, String password) throws ISMSystemException, ISMParametersException {

		ISMPreferences prefs = ISMPreferences.getInstance();
		String[] aaParam = { "PKCS12", p12FileName };
		KeyStoreBasedToken p12Device = new KeyStoreBasedToken( "license signer", "PKCS12", aaParam );

		prefs.setSignatureDevice( p12Device );
		p12Device.beginAuthenticatedSession( password );
	}

}
