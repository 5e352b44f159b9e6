/*
 * Drives the setup dialog's credentials page against a PortaSigmaServer on a free local port. The
 * test points a temporary home's portasigma.properties at that server and reloads the global
 * preferences so the page reads it. It then fills the page's private fields through reflection and
 * clicks OK. A refused login must save no username and forward no action, while an accepted one
 * forwards "ok" and writes the username and an enciphered password.
 */
package portasigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.Preferences;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.setupgui.SetupPortasigmaPage;
import standin.PortaSigmaServer;
import testsupport.Pki;

/**
 * The setup dialog's PortaSigma page, built in this JVM with a test home folder whose portasigma.properties
 * names the stand-in server: OK logs in with the typed credentials and saves them only when the login succeeds.
 */
class PortasigmaSetupPageTest {

    @Test
    void wrongPasswordRefusedRightOneCheckedAndSaved() throws Exception {
        Properties users = new Properties();
        users.setProperty("ana", "secret");
        // Port 0 lets the server take any free port, read back through getPort; its user table
        // holds the one account the test logs in with.
        PortaSigmaServer server = new PortaSigmaServer(0, users);
        String oldHome = System.getProperty("user.home");
        Path home = Pki.config();
        File file = home.resolve("portasigma.properties").toFile();
        try {
            Preferences prefs = new Preferences(file);
            prefs.setProperty("portasigma.WsUrl", "http://127.0.0.1:" + server.getPort() + "/v1");
            prefs.saveProperties();
            System.setProperty("user.home", home.toString());
            // The singleton caches settings, so it must reload after user.home changes and before
            // the page is built, or the page would read the previous home.
            ISMPreferences.getInstance().reloadProperties(true);

            SetupPortasigmaPage page = new SetupPortasigmaPage();
            List<String> forwarded = new ArrayList<>();
            page.addActionListener(e -> forwarded.add(e.getActionCommand()));
            Object panel = get(page, "pnlPortaSigmaCredentials"), bottom = get(page, "pnlPageBottom");
            ((JTextComponent) get(panel, "txtUsername")).setText("ana");
            ((JTextComponent) get(panel, "txtPassword")).setText("wrong");
            ((AbstractButton) get(bottom, "btnOK")).doClick();
            // The bottom strip's info text is where the page reports the login result; getInfoText
            // is reached through reflection in info().
            assertEquals(Messages.getString("PortasigmaPanel.INVALID_LOGIN"), info(bottom));
            assertNull(new Preferences(file).getStringProperty("portasigma.Username", null), "saved after a refused login");
            assertTrue(forwarded.isEmpty(), "the dialog would have closed");

            ((JTextComponent) get(panel, "txtPassword")).setText("secret");
            ((AbstractButton) get(bottom, "btnOK")).doClick();
            assertEquals(Messages.getString("PortasigmaPanel.LOGIN_OK"), info(bottom));
            assertEquals(List.of("ok"), forwarded);
            // Reads the raw file, so the password may appear there only enciphered;
            // getEncryptedProperty below proves it still decodes to the typed value.
            assertFalse(Files.readString(file.toPath()).contains("secret"), "password in clear");
            Preferences saved = new Preferences(file);
            assertEquals("ana", saved.getStringProperty("portasigma.Username", true));
            assertEquals("secret", saved.getEncryptedProperty("portasigma.Password", true));
        } finally {
            server.stop();
            System.setProperty("user.home", oldHome);
            // Reloading after user.home is restored puts the shared singleton back on the real
            // configuration, even when an assertion failed.
            ISMPreferences.getInstance().reloadProperties(true);
        }
    }

    private static String info(Object bottom) throws Exception {
        return (String) bottom.getClass().getMethod("getInfoText").invoke(bottom);
    }

    /**
     * Looks only in the object's own class, not its superclasses, so the field must be declared
     * directly there; a missing one throws NoSuchFieldException.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
