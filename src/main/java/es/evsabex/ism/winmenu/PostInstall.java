/*
 * After installation, shows the signing guide and opens setup at its activation page when the
 * licence directory yields no licences; otherwise it upgrades the existing licences.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.gui.CommandLineClassWithGui;
import es.evsabex.ism.license.LicenseSet;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings({"ResultOfObjectAllocationIgnored", "CallToThreadDumpStack"})
public class PostInstall extends CommandLineClassWithGui {

    protected PostInstall(String aName) {
        super(aName, false);
    }

    void run() throws Exception {

        // check whether HowToSign should be shown (if there were no licences)
        ISMPreferences prefs = ISMPreferences.getInstance();
        File dir = prefs.getPathProperty("core.LicenseDir");
        LicenseSet licenses = new LicenseSet(dir);
        if (licenses == null || licenses.size() == 0) {
            // Setup reads these as "-p <name>" and preselects that page. Setup's final dialog
            // exits the process when it is closed.
            String[] setupArgs = { "-p", "activation" };
            HowToSign.run();
            Setup.main(setupArgs);
        } else {
            licenses.upgradeLicenses();
        }
    }

    public static void main(String[] args) throws Exception {
        try {
            PostInstall postInstall = new PostInstall("PostInstall");
            postInstall.run();
        } catch (Throwable e) {
            Logger.getLogger(PostInstall.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            // Runs whether or not an error was logged, so the process always exits with status 0.
            System.exit(0);
        }
    }
}
