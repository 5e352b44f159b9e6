/*
 * Produces a developer-signed demo license that accepts any machine address and caps its duration,
 * then prints the result through CheckLicense. run reads six arguments in fixed order and turns
 * the duration into a period code and a clamped count. It opens the PKCS12 signing token and
 * registers it in the shared ISMPreferences. It then builds LicenseProperties and a License from
 * them, saves the file and checks it. License failures and other exceptions each go to abort with
 * their own message.
 */
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.KeyStoreBasedToken;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;
import es.evsabex.ism.license.License;
import es.evsabex.ism.license.LicenseException;
import es.evsabex.ism.license.LicenseProperties;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * generate a demo license created by developer
 * 
 */
public class DemoLicense extends CommandLineClass 
{

	public static void main(String[] args) throws ISMException
	{		
		new DemoLicense( "RequestLicense" ).run(args);
		System.exit(0);
		
	}
	/**
	 * private constructor
	 * 
	 * @param aName	display name of command and file prefix
	 */
	private DemoLicense( String aName ) {
		super( aName );
		// The default GUI callback implementation is installed when the command is created, before
		// run does any token or license work.
		GuiCallbackDefaultImpl.setAsDefault();
	}

	/**
	 * generate the demo license
	 * 
	 * @param args	command line parameters 
	 * @throws ISMParametersException 
	 * @throws ISMSystemException 
	 */
	private void run( String[] args ) throws ISMSystemException, ISMParametersException {

		if ( args.length != 6 ) {
			abort( "Usage: DemoLicense p12file password duration[d] modules filename productname", null);
		}
		int i = 0;
		String p12file	= args[i++];
		String password	= args[i++];
		String duration	= args[i++];
		String modules	= args[i++];
		String fileName		= args[i++];
		String productName	= args[i++];


		//===========================================================
		// CONFIGURE DEMO LICENSE RESTRICTIONS
		//===========================================================
		// period unit codes: 2 = months, 6 = days
		int period		= 2;
		// Without a trailing "d" the duration is in months and capped at 3; a trailing "d" is
		// stripped and switches to days with a cap of 31.
		int iMaxDuration	= 3;
		
		String periodName = "months";
		if ( duration.endsWith("d") ) {
			period		= 6;
			duration	= duration.substring(0,duration.length()-1);
			iMaxDuration	= 31;
			periodName = "days";
		}
		
		int desiredDuration = new Integer(duration);
		// Longer requests are cut to the cap with a notice: "45d" gives 31 days and prints the
		// notice, "2" gives 2 months with no notice, and "5" gives 3 months.
		int iDuration		= Math.min(iMaxDuration, desiredDuration);
		if ( desiredDuration > iDuration )
			System.out.println( String.format( "Sorry, maximum allowed duration for demo license set to %1$d %2$s.", iDuration, periodName ) );

		//===========================================================
		// INITIALIZE DEVELOPER'S SIGNING TOKEN
		//===========================================================
		SignatureDevice device = KeyStoreBasedToken.createInstance( "license signer", "PKCS12," + p12file);
		// The session is opened before the device is registered, so the device is already
		// authenticated when the shared preferences receive it.
		device.beginAuthenticatedSession( password );
		ISMPreferences.getInstance().setSignatureDevice( device );
		
		//===========================================================
		// GENERATE DEMO LICENSE
		//===========================================================
		System.out.println( String.format( "Generating demo license valid for %1$d %2$s...", iDuration, periodName) );
		
		//	- accept all mac addresses
		List<String> anyMac = Collections.singletonList( "*" );
		Date now = new Date();
		// Every demo license carries this same fixed activation key.
		String aActivationKey = "XXXX-XXXX-XXXX-XXXX";
		
		try {
			LicenseProperties licProps = new LicenseProperties( now, period, iDuration, anyMac, modules, productName, aActivationKey );
			License aLicense = new License( licProps );
			String aExpiryDay = licProps.getProperty( "Expiry" );
			aExpiryDay = aExpiryDay.replaceAll( ":", "" );
			aLicense.saveAs( fileName );
			System.out.println( "License file generated: " + fileName );
			String[] aaParams = { fileName };

			// CheckLicense.main ends in System.exit(0), so after a successful save the process
			// ends inside this call, once the license details are printed.
			CheckLicense.main( aaParams );
		}
		catch ( LicenseException e ) {
			abort("License request incorrect or can't be signed", e );
		}
		catch ( Exception  e ) {
			abort("Exception occurred while generating license", e );
		}
	}
}
