import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;
import es.evsabex.ism.license.License;
import es.evsabex.ism.license.LicenseException;
import es.evsabex.ism.license.LicenseProperties;

import java.io.FileInputStream;

/**
 * Generates a SIGNED license from a license request using ISM's code
 */
public class SignLicense extends CommandLineClass {

  public static void main(String[] argv) {
    new SignLicense("SignLicense").run(argv);
    System.exit(0);
  }

  private SignLicense(String name) {
    super(name);
	GuiCallbackDefaultImpl.setAsDefault();
  }

  private void run(String[] argv) {
    if (argv.length != 1) {
      abort("usage: SignLicense license-request", null);
    } else {
      String fileName = argv[0];
      System.out.println("Generating license file from request: " + fileName);
      try {
        FileInputStream fis = new FileInputStream(fileName);
        LicenseProperties licProps = new LicenseProperties(fis);
        // The request is checked before the License is built from it.
        licProps.sanityCheck();
        License license = new License(licProps);
        // change filename to e.g. HOST_auth_2008-06-24.lic
        String modules = licProps.getProperty("Modules").replaceAll(" ", "");
        String expiryDay = licProps.getProperty("Expiry");
        // Keeps the first ten characters, the date part shown in the name example above. A shorter
        // value throws, and the general catch reports it.
        if (!expiryDay.equals("never")) { expiryDay = expiryDay.substring(0, 10);}
        // The request name loses its last extension, so "HOST.lic-req" becomes
        // "HOST_<modules>_<expiry>.lic". A name without a dot makes substring throw.
        String licenseName = fileName.substring(0, fileName.lastIndexOf('.')) + "_" + modules + "_" + expiryDay + ".lic";
        license.saveAs(licenseName);
        System.out.println("License file generated: " + licenseName);
      } catch (LicenseException e) {
        abort("License request '" + fileName
            + "' incorrect or can't be signed", e);
      } catch (Exception e) {
        abort("Exception occurred while generating license", e);
      }
    }
    // run ends the process itself, so the exit in main is not reached after run returns.
    System.exit(0);
  }

}
