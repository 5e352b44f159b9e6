/*
 * Runs a command-line diagnostic that logs manufacturer and machine details, then checks the
 * configured trust-store certificate directory and license directory and reports each problem
 * found. run gathers the system details first, then loads the settings file, then passes it to
 * checkCertificates and to checkLicenses in that order. Each check only logs through log and error
 * and returns nothing, so a failed check does not stop the rest of the report.
 */
package es.evsabex.ism.licenseutils;

import es.evsabex.ism.core.config.Preferences;
import es.evsabex.ism.core.config.SystemInfo;
import es.evsabex.ism.core.config.SystemInfoJava6;
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.license.License;
import es.evsabex.ism.license.LicenseException;
import es.evsabex.ism.license.LicenseProperties;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;

/**
 * This class runs a sanity check over the setup: system info, settings,
 * certificates and licenses.
 */
public class SanityCheck extends CommandLineClass {

	/**
	 * Text settings file
	 */
	public static final String TXT_PROPS_FILE = "ism.properties";

	/**
	 * Any exception that escapes run exits with status -1; otherwise the status is 0. Failures
	 * inside the settings, certificate and license checks are caught and logged within run, so
	 * they still end with 0.
	 */
	public static void main(String[] args) {
		SanityCheck sanityCheck = new SanityCheck();
		try {
			sanityCheck.run();
		} catch (Exception e) {
			System.exit(-1);
		}
		System.exit(0);
	}

	/**
	 * Constructor. Initialize the superclass
	 */
	public SanityCheck() {
		super("SanityCheck");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see es.evsabex.ism.core.general.CommandLineClass#run()
	 */
	public void run() throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		// Retrieve the systems manufacturer
		Manufacturer manufacturer = ManufacturerFactory.getInstance();

		// Display some info about the manufacturer and system
		String manufacturerInfo = "(c) " + manufacturer.getName()
				+ " - version " + manufacturer.getVersion();
		log(manufacturerInfo);

		SystemInfo sysInfo = SystemInfo.getInstance();
		log("Machine name = '" + sysInfo.getComputerName() + "'");

		for (String mac: sysInfo.getMacAddresses()) {
			log("Network HW address = '" + mac + "'");
		}

		// On Windows the MAC list is logged a second time from SystemInfoJava6 under a different
		// label, so both sources appear in the report.
		boolean isWindows = System.getProperty("os.name").contains("Windows");

		if (isWindows) {
			sysInfo = new SystemInfoJava6();
			for (String mac: sysInfo.getMacAddresses()) {
				log("Network HW address (ipconfig) = '" + mac + "'");
			}
		}
		
		log("System properties = " + System.getProperties());

		Preferences props;

		// The two inner tries keep a certificate failure from skipping the license check. Both
		// checks are skipped only when the settings file itself cannot be loaded.
		try {
			props = new Preferences(TXT_PROPS_FILE);

			log("loaded properties file");
			log("Properties = " + props.getAllProperties().toString());

			// try to load certificates
			try {
				checkCertificates(props);
			} catch (Exception e) {
				error("cannot load certificates", e);
			}

			// try to load licenses
			try {
				checkLicenses(props);
			} catch (Exception e) {
				error("cannot load licenses", e);
			}

		} catch (Exception e) {
			error("cannot load properties file", e);
		}

	}

	private void checkLicenses(Preferences props) throws ISMSystemException {
		String licenseDirProp = "core.LicenseDir";
		File dir = props.getPathProperty(licenseDirProp);

		if (dir != null) {
			// Only names ending in ".lic" are kept. listFiles returns null when the path is
			// missing, is not a directory or cannot be read, which is reported below as "not
			// found".
			File[] arrFiles = dir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".lic");
				}
			});
			if (arrFiles != null) {
				// Set to false on the first file, so it stays true only when no .lic file exists,
				// even if the directory holds other files.
				boolean empty = true;
				for (File f : arrFiles) {
					empty = false;
					// Each license is checked in its own try, so one unreadable or malformed file
					// is logged and the loop moves on to the next.
					try {
						String fileName = f.getName();
						FileInputStream inputStream = new FileInputStream(f);
						License coreLicense = new License(inputStream, false,
								fileName);
						LicenseProperties coreLicenseProperties = coreLicense
								.getProperties();

						// License validity info
						log("Checking license file.......: " + fileName);
						log(" * signature................: "
								+ (coreLicense.isValidSignature() ? "valid"
										: "invalid"));
						log(" * expires on...............: "
								+ coreLicenseProperties.getExpiryDate());

						if (coreLicense.isExpired()) {
							log("   ...license is already expired!");
						}

						log(" * valid for ...............: "
								+ coreLicenseProperties.getProperty("Machine"));

						log(" * valid for this machine...: "
								+ coreLicense.isMacValid());

						log(" * revoked..................: "
								+ coreLicense.isRevoked());

						log(" * product name.............: "
								+ coreLicenseProperties
										.getProperty("ProductName"));

						log(" * features.................: "
								+ coreLicenseProperties.getProperty("Modules"));

						log(" * OVERALL VALIDITY.........: "
								+ coreLicense.isValid());

					} catch (LicenseException le) {
						error("License '" + f + "' incorrect", le);
					} catch (Exception e) {
						error("Exception occurred while checking license", e);
					}
				}
				if (empty) {
					error(dir.getAbsolutePath() + " is empty", null);
				}
			} else {
				error(dir.getAbsolutePath() + " not found", null);

			}
		} else {
			error("property '" + licenseDirProp + "' not found in '"
					+ TXT_PROPS_FILE + "'", null);
		}
	}

	private void checkCertificates(Preferences props) throws ISMSystemException {
		String trustStoreProp = "core.TrustStore";
		String trustStore = props.getStringProperty(trustStoreProp);

		if (trustStore != null) {
			log(trustStoreProp + " = " + trustStore);
			// The value is expected as a type and a path split by a comma. For example,
			// "DIR,certs" gives type "DIR" and path "certs", which is resolved to a canonical
			// path. When the type is not "DIR", nothing more is reported.
			String tmpProperties[] = trustStore.split(",");
			String certificateDir = props.getAsCanonicalPath(tmpProperties[1]);
			if ((tmpProperties[0].equals("DIR")) && (certificateDir != null)) {
				log("core.CertificateDir = " + certificateDir);

				File certDir = new File(certificateDir);
				// list returns every entry name, not only certificates. It returns null when the
				// directory cannot be listed.
				String[] certFileNames = certDir.list();

				boolean evsabexRootFound = false;
				if (certFileNames != null) {
					boolean empty = true;
					for (String certFileName : certFileNames) {
						empty = false;
						log("found potential certificate: '" + certFileName
								+ "'");

						// The flag is ORed in, so once any entry matches the root certificate name
						// it stays true for the rest of the loop.
						evsabexRootFound |= certFileName
								.equals("evsabex-root.cer");
					}
					if (empty) {
						error(certificateDir + " is empty", null);
					} else {
						if (!evsabexRootFound) {
							error("examplesoft root certificate 'evsabex-root.cer' not found in "
									+ certificateDir, null);
						}
					}
				} else {
					error(certificateDir + " not found", null);

				}
			}
		} else {
			error("property '" + trustStoreProp + "' not found in '"
					+ TXT_PROPS_FILE + "'", null);

		}
	}
}
