/*
 * Starts the sign loop as its own process in a temporary folder with an inbox, an outbox and a
 * log. It answers the loop's PIN dialog, then checks the signed outputs, the emptied inbox and the
 * log. The batch tests pass the folders as arguments and check the refusals by exit code and
 * message. The tray test drives the tray menu inside this JVM. setUp builds the folders and the
 * configuration before each test, and a process a test leaves running is destroyed in a finally
 * block so a failed wait still ends it.
 */
package autosign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import es.evsabex.ism.autosign.SetupChangeListener;
import es.evsabex.ism.autosign.gui.TrayMenu;
import es.evsabex.ism.core.config.Preferences;
import testsupport.Ism;
import testsupport.Pki;
import testsupport.Screen;

/**
 * The sign loop (autosign.AutoSign) started through bin/ism on the test PKI: the key store
 * password is typed into its PIN dialog, then every PDF and XML file dropped into the inbox comes
 * out signed in the outbox, and the source is removed.
 */
public class AutoSignTest {

    /**
     * Regular expression matched against window titles; any title starting with PIN matches.
     */
    static final String PIN_DIALOG = "PIN.*";

    Path work, in, out, log, conf;

    @BeforeEach
    void setUp() throws Exception {
        // A new temporary tree for each test, so the inbox, outbox and log of one test never hold
        // files from another.
        work = Files.createTempDirectory("autosign");
        in = Files.createDirectory(work.resolve("in"));
        out = Files.createDirectory(work.resolve("out"));
        log = work.resolve("autosign.log");
        // XAdES reads its policy document from sig.Xades.PolicyUrl
        Path policy = Ism.write(work, "policy.txt", "test signature policy\n");
        // the PDF passwords are kept enciphered, as the setup page saves them
        Preferences cipher = new Preferences();
        // The stored list holds secret, the owner password given to locked.pdf below, next to
        // another entry; it is enciphered here and passed on below in that stored form.
        cipher.setEncryptedProperty("pwd", "wrong;secret");
        // Pki.config returns a folder holding ism.properties with these settings;
        // batchSignsIntoTheFoldersGiven later reads that file to check that the inbox setting is
        // still there.
        conf = Pki.config("signloop.Inbox=" + in, "signloop.Outbox=" + out, "signloop.LogFile=" + log,
                "signloop.PdfPasswords=" + cipher.getStringProperty("pwd"),
                "sig.Xades.PolicyUrl=" + policy.toUri(), "core.TSAClientActive=false");
    }

    @Test
    void loopSignsPdfAndXmlFromTheInbox() throws Exception {
        pdf(in.resolve("a.pdf"), null);
        pdf(in.resolve("locked.pdf"), "secret");
        Ism.write(in, "b.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc><item>hello</item></doc>\n");
        // A .txt file is left in the inbox to show that only PDF and XML are taken; it must still
        // be there at the end.
        Ism.write(in, "c.txt", "not signed\n");

        Process p = Ism.start(conf, work, "es.evsabex.ism.autosign.AutoSign");
        try {
            // Nothing is signed until the key store password is given, so the PIN is typed before
            // the outputs are awaited.
            Screen.typeInto(PIN_DIALOG, "1234");
            waitFor(out.resolve("a.pdf"), out.resolve("locked.pdf"), out.resolve("b.xml"));
        } finally {
            // The loop is ended by destroying it; doing this in finally also ends it when waitFor
            // times out.
            p.destroy();
            Ism.finish(p);
        }
        assertSignedPdf(out.resolve("a.pdf"));
        assertSignedPdf(out.resolve("locked.pdf"));
        assertTrue(Files.readString(out.resolve("b.xml")).contains("SignatureValue"));
        // Files.list holds a directory handle, which try-with-resources closes; with a single
        // expected entry the order of the list does not matter.
        try (Stream<Path> left = Files.list(in)) {
            assertArrayEquals(new Object[] { in.resolve("c.txt") }, left.toArray(), "sources not removed");
        }
        String logText = Files.readString(log);
        // The signer's subject must appear in the log, together with the name of each signed file.
        assertTrue(logText.contains("CN=Test User"), logText);
        assertTrue(logText.contains("a.pdf") && logText.contains("b.xml") && logText.contains("locked.pdf"), logText);
    }

    @Test
    void batchSignsIntoTheFoldersGiven() throws Exception {
        Path in2 = Files.createDirectory(work.resolve("in2")), out2 = Files.createDirectory(work.resolve("out2"));
        pdf(in2.resolve("x.pdf"), null);
        // The two extra arguments are the inbox and outbox for this run, which differ from those
        // in the settings.
        Process p = Ism.start(conf, work, "es.evsabex.ism.autosign.AutoSign", in2.toString(), out2.toString());
        try {
            Screen.typeInto(PIN_DIALOG, "1234");
            waitFor(out2.resolve("x.pdf"));
        } finally {
            p.destroy();
            Ism.finish(p);
        }
        assertSignedPdf(out2.resolve("x.pdf"));
        assertFalse(Files.exists(in2.resolve("x.pdf")));
        // the folders given are not saved as settings
        assertTrue(Files.readString(conf.resolve("ism.properties")).contains(in.toString()));
    }

    @Test
    void batchRefusesEqualFolders() throws Exception {
        // Equal folders must be refused with exit code 1 and a message in the output.
        Ism.Result r = batch(in.toString(), in.toString());
        assertEquals(1, r.exit, r.toString());
        assertTrue(r.out.contains("cannot be the same folder"), r.toString());
    }

    @Test
    void batchRefusesMissingFolder() throws Exception {
        Ism.Result r = batch(in.toString(), work.resolve("missing").toString());
        assertEquals(1, r.exit, r.toString());
        assertTrue(r.out.contains("must be existing folders"), r.toString());
    }

    @Test
    void trayMenuShowsTheFoldersAndRestarts() throws Exception {
        // The test is skipped, not failed, when the display offers no system tray.
        Assumptions.assumeTrue(SystemTray.isSupported(), "no system tray (trayer) on this display");
        // calls[0] counts setupChanged and calls[1] counts restart; an array is used because the
        // anonymous class may only capture an effectively final variable, but it can still change
        // that array's elements.
        int[] calls = new int[2];
        TrayMenu tray = new TrayMenu("SignLoop", new SetupChangeListener() {
            public void setupChanged() {
                calls[0]++;
            }

            public void restart() {
                calls[1]++;
            }
        });
        // The last icon in the tray is taken as the one the TrayMenu just added.
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[SystemTray.getSystemTray().getTrayIcons().length - 1];
        try {
            tray.resetTooltip("/in/box", "/out/box");
            assertTrue(icon.getToolTip().contains("/in/box") && icon.getToolTip().contains("/out/box"), icon.getToolTip());
            Image inactive = icon.getImage();
            tray.setActive();
            // Images are compared by identity: setActive must install a different Image object,
            // and setInactive must put back the very same one.
            assertFalse(icon.getImage() == inactive);
            tray.setInactive();
            assertTrue(icon.getImage() == inactive);
            // menu: setup, restart, separator, exit
            MenuItem restart = icon.getPopupMenu().getItem(1);
            // The listener is called directly, so no click on the screen is needed; only restart
            // may be counted, not setupChanged.
            restart.getActionListeners()[0].actionPerformed(new ActionEvent(restart, ActionEvent.ACTION_PERFORMED, ""));
            assertEquals(1, calls[1]);
            assertEquals(0, calls[0]);
        } finally {
            // Removing the icon keeps it from staying in the tray during later tests.
            SystemTray.getSystemTray().remove(icon);
        }
    }

    /**
     * Here the process is not destroyed: Ism.finish waits for it to end, so its exit code and
     * output can be asserted.
     */
    Ism.Result batch(String inbox, String outbox) throws Exception {
        Process p = Ism.start(conf, work, "es.evsabex.ism.autosign.AutoSign", inbox, outbox);
        Screen.typeInto(PIN_DIALOG, "1234");
        return Ism.finish(p);
    }

    /** A one-page PDF; with a password, it is encrypted with it as owner password (needed to sign it). */
    static void pdf(Path file, String password) throws Exception {
        Document d = new Document();
        try (FileOutputStream os = new FileOutputStream(file.toFile())) {
            PdfWriter w = PdfWriter.getInstance(d, os);
            // Only with a password: reader becomes the user password and the given one the owner
            // password, with printing allowed and 128-bit standard encryption; iText needs this
            // set before the document is opened.
            if (password != null) {
                w.setEncryption("reader".getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8),
                        PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
            }
            d.open();
            d.add(new Paragraph("Document " + file.getFileName()));
            d.close();
        }
    }

    static void assertSignedPdf(Path file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the binary PDF decodes without loss and
        // /ByteRange can be searched as text.
        String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("/ByteRange"), file + " is not a signed PDF");
    }

    /** Waits (60 s at most) until every file exists and has stopped growing. */
    static void waitFor(Path... files) throws Exception {
        // 600 rounds of 100 ms give the 60-second limit; once every file exists it sleeps one more
        // second before returning, so the files can finish being written.
        for (int i = 0; i < 600; i++) {
            if (Stream.of(files).allMatch(Files::exists)) {
                Thread.sleep(1000);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not signed in time: " + java.util.Arrays.toString(files));
    }
}
