/*
 * Exercises setup pages and dialogs inside this JVM. Each test builds a page, sets its private
 * controls through reflection and clicks a button of its bottom strip. It then reads
 * ism.properties from disk to see what was saved. Before each test a fresh configuration folder
 * becomes user.home and the preferences singleton reloads, so every test starts from the same
 * settings. A daemon watcher started once for the class closes any visible JOptionPane dialog and
 * records its message for waitForMessage. forwarded collects the action commands a page passes on,
 * which tells OK apart from Apply or a refusal.
 */
package setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import es.evsabex.ism.core.callbacks.CallbackRegistry;
import es.evsabex.ism.core.callbacks.PinEntryCallback;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.gui.JPkcs11DeviceChooser;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.gui.model.KeyStoreConfig;
import es.evsabex.ism.setupgui.DiagnosticsPanel;
import es.evsabex.ism.setupgui.FreeActivationDialog;
import es.evsabex.ism.setupgui.SetupActivationPage;
import es.evsabex.ism.setupgui.SetupKeystorePage;
import es.evsabex.ism.setupgui.SetupProxyPage;
import es.evsabex.ism.setupgui.SetupSignLoopPage;
import es.evsabex.ism.setupgui.SetupSignatureOptionsPage;
import es.evsabex.ism.setupgui.SetupVisibleOptionsPage;
import es.evsabex.ism.sig.formats.VisibleSignatureOptions;
import testsupport.Pki;

/**
 * The setup pages, built in this JVM on a test configuration (taken as the user's ism.properties):
 * each page saves what its controls show when OK or Apply is pressed, and refuses one invalid entry.
 * Message boxes the pages open are recorded and closed by a watcher thread.
 */
public class SetupPagesTest {

    /**
     * user.home as it was when the class started, put back after all tests.
     */
    static String oldHome;
    static Thread watcher;
    /** Texts of the message boxes closed by the watcher. */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Folder of the current test; JUnit makes a new instance per test, so forwarded also starts
     * empty each time.
     */
    Path conf;
    /** Action commands the page forwarded to its listeners (OK and Cancel close the dialog). */
    final List<String> forwarded = new ArrayList<>();

    @BeforeAll
    static void watchMessageBoxes() {
        oldHome = System.getProperty("user.home");
        // A modal box blocks the call that opened it until it closes, so closing must come from
        // this separate thread, polling every 200 ms.
        watcher = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    // Only showing JDialogs are searched, and only the first JOptionPane inside
                    // each.
                    JOptionPane pane = w.isShowing() && w instanceof JDialog ? find((JDialog) w, JOptionPane.class, 0) : null;
                    if (pane != null) {
                        // String.valueOf turns a non-string message into text that tests compare
                        // with message-resource strings or search for words.
                        messages.add(String.valueOf(pane.getMessage()));
                        SwingUtilities.invokeLater(w::dispose);
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop; restoreHome sends it.
                    return;
                }
            }
        });
        // Daemon, so the JVM can still exit while the loop runs.
        watcher.setDaemon(true);
        watcher.start();
    }

    @AfterAll
    static void restoreHome() throws Exception {
        watcher.interrupt();
        System.setProperty("user.home", oldHome);
        // Reloads so later tests in the JVM do not keep reading the last test folder.
        ISMPreferences.getInstance().reloadProperties(true);
    }

    /** A new configuration folder, read by ISMPreferences as the user's settings. */
    @BeforeEach
    void useNewConfig() throws Exception {
        // The extra setting presets detached mode, which the signature-options test expects to
        // survive a refused Apply.
        conf = Pki.config("clicksign.SignMode=detached");
        System.setProperty("user.home", conf.toString());
        ISMPreferences prefs = ISMPreferences.getInstance();
        prefs.reloadProperties(true);
        // Never let a page write into the project's own configuration
        assertEquals(conf.resolve("ism.properties").toString(), prefs.getPreferencesFilename());
        // Cleared after the reload, so boxes left from an earlier test are not read as this
        // test's.
        messages.clear();
    }

    @AfterEach
    void noDialogLeft() throws Exception {
        // Gives the watcher, which polls every 200 ms, time to close any box still open before the
        // next test starts.
        Thread.sleep(300);
    }

    // ------------------------------------------------------------------ pages

    @Test
    void signatureOptionsSavedAndBadTsaUrlRefused() throws Exception {
        SetupSignatureOptionsPage page = new SetupSignatureOptionsPage();
        page.addActionListener(e -> forwarded.add(e.getActionCommand()));
        Object panel = get(page, "pnlOptions");

        ((AbstractButton) get(panel, "radAttached")).setSelected(true);
        ((AbstractButton) get(panel, "chkAddTimeStamp")).setSelected(true);
        ((JTextComponent) get(panel, "txtTSAUrl")).setText("not a url");
        // Apply with an invalid TSA URL saves nothing: the timestamp switch still reads false, and
        // the mode stays detached though the radio now shows attached.
        press(page, "pnlBottom", "btnApply");
        assertEquals("false", saved().getProperty("core.TSAClientActive"), "bad TSA URL saved");
        assertEquals("detached", saved().getProperty("clicksign.SignMode"));

        ((JTextComponent) get(panel, "txtTSAUrl")).setText("http://127.0.0.1:1/tsa");
        ((AbstractButton) get(panel, "chkVerifyRevocation")).setSelected(false);
        // After the fix, OK saves every control at once; the unchecked revocation box is stored as
        // the value none.
        press(page, "pnlBottom", "btnOK");
        Properties p = saved();
        assertEquals("attached", p.getProperty("clicksign.SignMode"));
        assertEquals("true", p.getProperty("core.TSAClientActive"));
        assertEquals("http://127.0.0.1:1/tsa", p.getProperty("core.TSAUrl"));
        assertEquals("none", p.getProperty("core.VerifyRevocation"));
        // The refused Apply forwarded nothing; OK forwarded exactly one "ok".
        assertEquals(List.of("ok"), forwarded);
    }

    @Test
    void visibleSignatureSavedAndBadWidthRefused() throws Exception {
        SetupVisibleOptionsPage page = new SetupVisibleOptionsPage();
        page.addActionListener(e -> forwarded.add(e.getActionCommand()));
        ((AbstractButton) get(page, "chkActive")).setSelected(true);
        ((JComboBox<?>) get(page, "cmbPage")).setSelectedIndex(1);
        ((JTextComponent) get(page, "txtWidth")).setText("abc");
        // A non-numeric width makes OK save nothing and forward nothing, so the dialog stays open.
        press(page, "pnlBottom", "btnOK");
        assertNull(saved().getProperty(VisibleSignatureOptions.ACTIVE), "bad width saved");
        assertTrue(forwarded.isEmpty());

        ((JTextComponent) get(page, "txtWidth")).setText("30");
        ((JTextComponent) get(page, "txtX")).setText("-60");
        press(page, "pnlBottom", "btnApply");
        VisibleSignatureOptions options = new VisibleSignatureOptions();
        options.setOptions(saved());
        assertTrue(options.isActive());
        // Combo index 1 is stored as the page value "last".
        assertEquals("last", options.getPage());
        assertEquals(30f, options.getMMWidth(), 0.01f);
        assertEquals(-60f, options.getMMLocationX(), 0.01f);
        // Height was never typed, so 20 is the value the field already showed.
        assertEquals(20f, options.getMMHeight(), 0.01f);
        assertTrue(forwarded.isEmpty(), "Apply does not close");
    }

    @Test
    void devicesSavedTestedAndBrokenDeviceRefused() throws Exception {
        SetupKeystorePage page = new SetupKeystorePage();
        Object panel = get(page, "keystorePanel");
        @SuppressWarnings("unchecked")
        DefaultListModel<KeyStoreConfig> list = (DefaultListModel<KeyStoreConfig>) get(panel, "keystoreList");
        JList<?> jlist = (JList<?>) get(panel, "lstKeyStores");
        // The test configuration's first device is the PKCS#12 store named user.
        assertEquals("user", list.get(0).getName());

        // Test on the PKCS#12 file: PIN and certificate come from callbacks here
        PinEntryCallback oldPin = CallbackRegistry.getInstance().getPinEntryCallback();
        CallbackRegistry.getInstance().setPinEntryCallback(device -> "1234");
        // Always chooses the first certificate offered.
        CallbackRegistry.getInstance().setCertSelectionCallback(certs -> 0);
        try {
            jlist.setSelectedIndex(0);
            ((AbstractButton) get(panel, "btnTest")).doClick();
            waitForMessage();
            // The first box the watcher recorded must carry the resource text KeyStorePanel.17.
            assertEquals(Messages.getString("KeyStorePanel.17"), messages.get(0));
        } finally {
            CallbackRegistry.getInstance().setPinEntryCallback(oldPin);
        }

        // A PKCS#11 device whose library does not exist fails its test
        messages.clear();
        // The third argument joins a library path and a slot pattern with a comma; it is saved
        // below after the type as PKCS11,/nonexistent/libnone.so,*.
        KeyStoreConfig broken = new KeyStoreConfig("broken", "PKCS11", "/nonexistent/libnone.so,*");
        list.addElement(broken);
        jlist.setSelectedValue(broken, false);
        ((AbstractButton) get(panel, "btnTest")).doClick();
        waitForMessage();
        // The failure box names the device that failed.
        assertTrue(messages.get(0).contains("broken"), messages.toString());

        // Windows store on, the user file removed, the broken device kept: saved as shown
        ((AbstractButton) get(panel, "chkUseCryptoApi")).setSelected(true);
        // Removing index 0 drops the user store, so its key must be gone from the saved file.
        list.removeElementAt(0);
        press(page, "pnlPageBottom", "btnApply");
        Properties p = saved();
        assertNull(p.getProperty("core.KeyStore.user"));
        // The Windows store is saved as its type with an empty rest, hence the trailing comma.
        assertEquals("CryptoAPI,", p.getProperty("core.KeyStore.Windows"));
        assertEquals("PKCS11,/nonexistent/libnone.so,*", p.getProperty("core.KeyStore.broken"));
    }

    @Test
    void pkcs11ChooserRefusesNoLibrary() throws Exception {
        // The chooser is a real window, so the test is skipped when no display exists.
        org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        JPkcs11DeviceChooser chooser = new JPkcs11DeviceChooser(null, false);
        List<JButton> buttons = findAll(chooser.getContentPane(), JButton.class);
        // Buttons are in component order, with index 0 browse and index 1 OK; the next line checks
        // that two distinct buttons were found.
        JButton ok = buttons.get(1), browse = buttons.get(0);
        assertTrue(browse != ok);
        // invokeAndWait returns only after the event thread has run the action, so the state read
        // next is settled.
        SwingUtilities.invokeAndWait(() -> chooser.setVisible(true));
        SwingUtilities.invokeAndWait(ok::doClick);
        assertFalse(chooser.okPressed(), "accepted without a library");
        // Refused: the chooser stays open.
        assertTrue(chooser.isVisible());
        List<JTextComponent> fields = findAll(chooser.getContentPane(), JTextComponent.class);
        SwingUtilities.invokeAndWait(() -> {
            // The first text field is the library path and the second the device name; the slot is
            // left empty and comes back as an empty string.
            fields.get(0).setText("/usr/lib/softhsm/libsofthsm2.so");
            fields.get(1).setText("hsm");
            ok.doClick();
        });
        assertTrue(chooser.okPressed());
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", chooser.getSelectedFile().getPath());
        assertEquals("hsm", chooser.getDeviceName());
        assertEquals("", chooser.getSlot());
    }

    @Test
    void activationRefusesBadCodeAndEndsAtTheSecureConnection() throws Exception {
        SetupActivationPage page = new SetupActivationPage();
        page.addActionListener(e -> forwarded.add(e.getActionCommand()));
        // txtCode lives in a nested panel, reached with two reflective lookups.
        JTextComponent code = (JTextComponent) get(get(page, "pnlActCode"), "txtCode");
        Object bottom = get(page, "pnlPageBottom");

        code.setText("ZZZZ-1234-ABCD-1234");
        press(page, "pnlPageBottom", "btnOK");
        // A malformed code is refused locally with a message that quotes it.
        String info = (String) bottom.getClass().getMethod("getInfoText").invoke(bottom);
        assertTrue(info.contains("ZZZZ-1234-ABCD-1234"), info);

        // A well-formed code passes the local check and goes on to the network call, which stops
        // at setting up the secure connection.
        code.setText("ABCD-1234-ABCD-1234");
        press(page, "pnlPageBottom", "btnOK");
        info = (String) bottom.getClass().getMethod("getInfoText").invoke(bottom);
        // RestClientBase cannot set up SSL (the trust store password is a hidden string)
        assertTrue(info.contains("secure connection") || info.contains("CANT_SETUP_SSL"), info);
        assertTrue(forwarded.isEmpty(), "the dialog would have closed");
        // No licence file was written into the test folder's licenses directory.
        try (var licences = Files.list(conf.resolve("licenses"))) {
            assertEquals(0, licences.count());
        }
    }

    @Test
    void freeActivationRequestEndsAtTheSecureConnection() throws Exception {
        // The dialog is a real window, so the test is skipped when no display exists.
        org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        FreeActivationDialog dialog = new FreeActivationDialog(null, Dialog.ModalityType.MODELESS);
        // The first button in component order is the request button.
        JButton request = findAll(dialog.getContentPane(), JButton.class).get(0);
        SwingUtilities.invokeAndWait(request::doClick);
        waitForMessage();
        // With no name typed, the box must come from the local check, not from a network attempt.
        assertFalse(messages.get(0).contains("secure connection"), "asked the backend without a name");

        messages.clear();
        ((JTextComponent) get(dialog, "txtName")).setText("Test User");
        ((JTextComponent) get(dialog, "txtEmail")).setText("user@example.org");
        SwingUtilities.invokeAndWait(request::doClick);
        waitForMessage();
        assertTrue(messages.get(0).contains("secure connection") || messages.get(0).contains("CANT_SETUP_SSL"),
                messages.toString());
        // The dialog is modeless and still open, so it is disposed explicitly.
        dialog.dispose();
    }

    @Test
    void networkSavedAndBadHostRefused() throws Exception {
        SetupProxyPage page = new SetupProxyPage();
        page.addActionListener(e -> forwarded.add(e.getActionCommand()));
        Object panel = get(page, "pnlProxy");
        ((AbstractButton) get(panel, "chkUseProxy")).setSelected(true);
        ((JTextComponent) get(panel, "txtHost")).setText("proxy.example");
        ((JTextComponent) get(panel, "txtPort")).setText("3128");
        // The first host is refused, so not even the proxy switch is saved.
        press(page, "pnlBottom", "btnOK");
        assertNull(saved().getProperty("core.ProxyActive"), "bad host saved");

        ((JTextComponent) get(panel, "txtHost")).setText("127.0.0.1");
        // A loopback address is accepted, and the port is stored as typed.
        press(page, "pnlBottom", "btnOK");
        Properties p = saved();
        assertEquals("true", p.getProperty("core.ProxyActive"));
        assertEquals("127.0.0.1", p.getProperty("core.ProxyHost"));
        assertEquals("3128", p.getProperty("core.ProxyPort"));
        assertEquals(List.of("ok"), forwarded);
    }

    @Test
    void signLoopSavedAndEqualFoldersRefused() throws Exception {
        // Both folders exist on disk, so equality is the only reason left for refusing the first
        // OK.
        Path in = Files.createDirectories(conf.resolve("in")), out = Files.createDirectories(conf.resolve("out"));
        SetupSignLoopPage page = new SetupSignLoopPage();
        page.addActionListener(e -> forwarded.add(e.getActionCommand()));
        Object panel = get(page, "pnlSignLoop");
        ((JTextComponent) get(panel, "txtInbox")).setText(in.toString());
        ((JTextComponent) get(panel, "txtOutbox")).setText(in.toString());
        press(page, "pnlBottom", "btnOK");
        // The refusal shows a box, which the watcher closes and records.
        waitForMessage();
        assertNull(saved().getProperty("signloop.Inbox"), "equal folders saved");

        ((JTextComponent) get(panel, "txtOutbox")).setText(out.toString());
        @SuppressWarnings("unchecked")
        DefaultListModel<Object> passwords = (DefaultListModel<Object>) get(page, "passwords");
        passwords.addElement("secret");
        passwords.addElement("other");
        press(page, "pnlBottom", "btnOK");
        Properties p = saved();
        assertEquals(in.toString(), p.getProperty("signloop.Inbox"));
        assertEquals(out.toString(), p.getProperty("signloop.Outbox"));
        assertFalse(p.getProperty("signloop.PdfPasswords").contains("secret"), "passwords in clear");
        ISMPreferences prefs = ISMPreferences.getInstance();
        // Reloads from disk so the singleton decodes what the page wrote, not what it holds in
        // memory.
        prefs.reloadProperties(true);
        assertEquals("secret;other", prefs.getEncryptedProperty("signloop.PdfPasswords"));
        assertEquals(List.of("ok"), forwarded);
    }

    @Test
    void diagnosticsShowTheSanityReport() throws Exception {
        DiagnosticsPanel page = new DiagnosticsPanel();
        String report = ((JTextArea) get(page, "txtReport")).getText();
        // The report is already in the text area once the panel is constructed; these two phrases
        // are parts of it.
        assertTrue(report.contains("loaded properties file"), report);
        assertTrue(report.contains("Machine name"), report);
    }

    // ------------------------------------------------------------------ helpers

    /** The settings file as it is now on disk. */
    Properties saved() throws Exception {
        // Read afresh on every call, so it sees only what a page has written to disk.
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(conf.resolve("ism.properties"))) {
            p.load(r);
        }
        return p;
    }

    /** Presses a button of the page's bottom strip. */
    static void press(Object page, String bottomField, String button) throws Exception {
        ((AbstractButton) get(get(page, bottomField), button)).doClick();
    }

    /**
     * Waits up to about ten seconds (100 polls of 100 ms) and fails if the watcher recorded
     * nothing.
     */
    static void waitForMessage() throws InterruptedException {
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(messages.isEmpty(), "no message box");
    }

    /**
     * Walks up the class chain, so a field declared in a superclass is found too; the nearest
     * declaration wins, and none at all throws NoSuchFieldException.
     */
    static Object get(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static <T> T find(Container root, Class<T> type, int index) {
        // Returns null when fewer than index + 1 matches exist.
        List<T> all = findAll(root, type);
        return all.size() > index ? all.get(index) : null;
    }

    /**
     * Depth-first in component order; a match that is also a Container is searched too, so matches
     * nested inside it come after it.
     */
    static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(findAll((Container) c, type));
            }
        }
        return found;
    }
}
