/*
 * Checks an installation and logs what it finds: manufacturer, machine name and addresses, system
 * properties, the ism.properties file on the class path, the trust store certificates and the
 * module licenses. run goes through these in order and reports each problem through error while
 * carrying on with the next step. The loaded properties are passed to the certificate and license
 * checks. Both checks resolve their folders through the settings field, so they depend on run
 * having created it first.
 */
import es.evsabex.ism.core.config.Preferences;
import es.evsabex.ism.core.config.SystemInfo;
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.license.LicenseSet;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * check the installation: system info, properties, certificates and licenses
 * 
 */
public class SanityCheck extends CommandLineClass {

	public static final String TXT_PROPS_FILE = "ism.properties";

	/**
	 * The same file as settings: relative folders in it are resolved against its folder.
	 */
	private Preferences settings;

	/**
	 * main entry point
	 * 
	 * @param args	command line arguments
	 */
	public static void main(String[] args) {
		SanityCheck o = new SanityCheck();
		o.run();
		System.exit(0);
	}

	public SanityCheck() {
		super("SanityCheck");
	}
	
	/**
	 * run all checks
	 */
	public void run() {

		Manufacturer manufacturer = ManufacturerFactory.getInstance();
		String manufacturerInfo = "(c) " + manufacturer.getName() + " - version " + manufacturer.getVersion();
		log( manufacturerInfo );

		SystemInfo sysInfo = null;
		try {
			// A failure here is only reported; the machine details are then skipped and the
			// remaining checks still run.
			sysInfo = SystemInfo.getInstance();
		} catch (Exception e) {
			error( "Error obtaining system configuration", e );
		}
		if ( sysInfo != null ) {
			log("Machine name = '" + sysInfo.getComputerName() +  "'");
			for ( String mac : sysInfo.getMacAddresses() ) {
				log("Network HW address = '" + mac +  "'");
			}
		}
		log( "System properties = " + System.getProperties() );
		
		InputStream propsStream	= findProperties();
		Properties props		= new Properties();

		try {
			settings = new Preferences(TXT_PROPS_FILE);
			// The stream from findProperties is loaded into props, and both exception types are
			// handled alike with one error message.
			props.load(propsStream);
			log("loaded properties file");
			log("Properties = " + props.toString() );
		}
		catch (IOException | ISMSystemException e) {
			error("cannot load properties file", e );
		}
		

		checkCertificates(props);

		checkLicenses(props);
	}

	/**
	 * list the license directory and check the licenses of the ISM modules
	 * 
	 * @param props
	 */
	private void checkLicenses(Properties props) {
		String licDir = props.getProperty( "core.LicenseDir" );

		if ( licDir != null ) {
			log("core.LicenseDir" + " = " + licDir);
			// The folder from the property is turned into an absolute path through settings before
			// it is listed.
			File aDir = settings.getAsAbsolutePath( licDir );
			String[] aFileList = aDir.list();

			// File.list returns null when the path is not a readable directory, and that is
			// reported as an error; an empty directory gives an empty array and still goes on to
			// the license check.
			if ( aFileList != null ) {
				for ( String aFileName : aFileList ) {
					log("found potential license: '" + aFileName + "'" );
				}
				LicenseSet licSet = new LicenseSet( aDir );
				log("identified " + licSet.size() + " license files, checking validity for ISM modules");
				// Only these three module names are checked, each reported as having or lacking a
				// valid license in the set.
				String[] modules = {"sig","auth","crypt"};
				for ( String mod : modules ) {
					log( " * '" + mod + "' " + ( licSet.hasValidLicenseForModule(mod)? " has ": " does *NOT* have ") + "a valid license" );
				}
			}
			else {
				error( licDir + " not found or empty", null);
			}
		}
		else
			error("property '" + "core.LicenseDir" + "' not found in '" + TXT_PROPS_FILE + "'", null );
	}

	/**
	 * check that the trust store directory holds the root certificate
	 * 
	 * @param props
	 */
	private void checkCertificates(Properties props) {
		String trustStore = props.getProperty( "core.TrustStore" );
		
		if ( trustStore != null ) {
			log("core.TrustStore" + " = " + trustStore);
			
			// The property has the form kind,folder: "DIR,certs" gives kind "DIR" and folder
			// "certs"; any other kind, or "DIR" without a folder, skips the directory check
			// without an error.
			String[] parts			= trustStore.split(",");
			String certDir			= parts.length > 1 ? parts[1] : null;
			
			if ( parts[0].equals( "DIR" ) && certDir != null ) {
				log("core.CertificateDir" + " = " + certDir);
				File aDir = settings.getAsAbsolutePath( certDir );
				String[] aFileList = aDir.list();
				boolean evsabexRootFound = false;
				
				if ( aFileList != null ) {
					for ( String aFileName : aFileList ) {
						log("found potential certificate: '" + aFileName + "'" );
						// The flag turns true once any listed name matches exactly and then stays
						// true; when the directory cannot be listed it stays false, so both errors
						// are reported.
						evsabexRootFound |= aFileName.equals( "evsabex-root.cer");
					}
				}
				else {
					error( certDir + " not found or empty", null);
				}
				
				if ( !evsabexRootFound ) {
					error( "examplesoft root certificate '" + "evsabex-root.cer" + "' not found in " + certDir, null );
				}
			}
		}
		else
			error("property '" + "core.TrustStore" + "' not found in '" + TXT_PROPS_FILE + "'", null );
	}

	/**
	 * @return 	the stream of the properties file found in the class path,
	 * 			or null if not found
	 */
	private InputStream findProperties() {
		log("Checking '" + TXT_PROPS_FILE + "' in classpath ...");
		ClassLoader aLoader = new SanityCheck().getClass().getClassLoader();
		// The resource is looked up with this class's loader first and, if that finds no stream,
		// with the system class loader; the URL is used only for the log line.
		InputStream aStream = aLoader.getResourceAsStream(TXT_PROPS_FILE);
		URL aPropsUrl = aLoader.getResource(TXT_PROPS_FILE);
		if ( aStream == null ) {
			aStream		= ClassLoader.getSystemResourceAsStream( TXT_PROPS_FILE );
			aPropsUrl 	= ClassLoader.getSystemResource( TXT_PROPS_FILE );
		}

		if ( aPropsUrl == null )
			error( TXT_PROPS_FILE + " not found", null );
		else
			log( TXT_PROPS_FILE + " found in " + aPropsUrl );

		return aStream;
	}
}
