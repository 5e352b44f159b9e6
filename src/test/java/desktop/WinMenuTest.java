/*
 * Runs the desktop menu programs as processes and answers their windows through Desk, which finds
 * each window by its title before pressing keys or clicking. Every GUI run follows the same order:
 * first the two warnings, then the PIN or another dialog, then the result list. The sign and
 * verify helpers fix that order. Results are checked as files next to the inputs, by exit code, or
 * by the argument lines printed into the output. closeWindows ends any program a failed test left
 * open, so its windows do not take the focus from the next test.
 */
package desktop;

import static desktop.Desk.APP;
import static desktop.Desk.INFO;
import static desktop.Desk.PIN;
import static desktop.Desk.VERIFICATION;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testsupport.Ism;
import testsupport.Pki;

/**
 * The winmenu commands (007) under the test display (DISPLAY, Xvfb started by .ci/run, and
 * xdotool), each started through bin/ism on the test PKI; the mail program and browser are the
 * stand-in scripts of stubs/bin, which print their arguments into the program's output.
 */
public class WinMenuTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @AfterEach
    void closeWindows() throws Exception {
        Desk.stopAll();
    }

    /** Signs files in GUI mode: warnings, PIN, then the result list. */
    static Ism.Result sign(Path conf, String... args) throws Exception {
        // The dialogs are answered in the order the program shows them: warnings, then PIN, then
        // the result list.
        Process p = Desk.start(conf, "SignFiles", args);
        Desk.warnings();
        Desk.type(PIN, "1234");
        // Return closes the result list, after which the program can exit and finish can collect
        // its output.
        Desk.keys(INFO, "Return");
        return Ism.finish(p);
    }

    /** Verifies one file: the VerificationUI must show. */
    static Ism.Result verify(Path conf, Path file) throws Exception {
        Process p = Desk.start(conf, "Verify", file.toString());
        Desk.warnings();
        // The result is returned after the window is closed; callers then require exit 0.
        Desk.keys(VERIFICATION, "Return");
        return Ism.finish(p);
    }

    static int count(Path file, String what) throws Exception {
        String s = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        // Counts occurrences by splitting on the quoted text; limit -1 keeps trailing empty parts,
        // so a match at the very end still counts. For x/ByteRange y/ByteRange the split gives 3
        // parts, so the count is 2.
        return s.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    @Test
    void signTextFileThenVerifyDetached() throws Exception {
        Path conf = Desk.config();
        Path data = Ism.write(conf, "doc.txt", "some text\n");
        Ism.Result r = sign(conf, data.toString());
        // In the default detached mode, the signature is named after the input plus .p7d, in the
        // same folder.
        Path sig = conf.resolve("doc.txt.p7d");
        assertTrue(Files.size(sig) > 0 && r.out.contains("Signature " + sig + " generated"), r.toString());
        assertEquals(0, verify(conf, sig).exit);
    }

    @Test
    void signAttachedThenVerify() throws Exception {
        // Attached mode changes the suffix to .p7a.
        Path conf = Desk.config("clicksign.SignMode=attached");
        Path data = Ism.write(conf, "doc.txt", "some text\n");
        sign(conf, data.toString());
        Path sig = conf.resolve("doc.txt.p7a");
        assertTrue(Files.exists(sig));
        assertEquals(0, verify(conf, sig).exit);
    }

    @Test
    void signPdfThenAddSecondSignatureThenVerify() throws Exception {
        Path conf = Desk.config();
        Path pdf = Desk.pdf(conf, "doc.pdf");
        sign(conf, pdf.toString());
        // The signed PDF is written beside the source as doc.signed.pdf, with one signature and so
        // one /ByteRange.
        Path signed = conf.resolve("doc.signed.pdf");
        assertEquals(1, count(signed, "/ByteRange"));

        // the output exists: Overwrite / Add signature / Cancel; Tab goes to "Add signature"
        Process p = Desk.start(conf, "SignFiles", pdf.toString());
        Desk.warnings();
        Desk.type(PIN, "1234");
        // Tab then space picks Add signature, so the second run adds to doc.signed.pdf instead of
        // replacing it, giving two /ByteRange entries.
        Desk.keys(APP, "Tab", "space");
        Desk.keys(INFO, "Return");
        assertEquals(0, Ism.finish(p).exit);
        assertEquals(2, count(signed, "/ByteRange"));
        assertEquals(0, verify(conf, signed).exit);
    }

    @Test
    void cancelLeavesExistingOutput() throws Exception {
        Path conf = Desk.config();
        Path data = Ism.write(conf, "doc.txt", "some text\n");
        Path sig = Ism.write(conf, "doc.txt.p7d", "not a signature");
        Process p = Desk.start(conf, "SignFiles", data.toString());
        Desk.warnings();
        Desk.type(PIN, "1234");
        // Two Tabs reach Cancel; the program must still exit 0 and leave the existing file
        // untouched.
        Desk.keys(APP, "Tab", "Tab", "space");
        assertEquals(0, Ism.finish(p).exit);
        assertEquals("not a signature", Files.readString(sig));
    }

    @Test
    void signXmlThenVerify() throws Exception {
        // the XAdES policy of the shipped settings (known digest, nothing is downloaded)
        Path conf = Desk.config("sig.Xades.PolicyDescription=facturae31", "sig.Xades.PolicyUrl="
                + "http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf");
        Path xml = Ism.write(conf, "doc.xml", "<?xml version=\"1.0\"?>\n<doc><a>hello</a></doc>\n");
        sign(conf, xml.toString());
        // Signed XML goes to doc.signed.xml beside the source.
        Path signed = conf.resolve("doc.signed.xml");
        assertTrue(Files.exists(signed));
        assertEquals(0, verify(conf, signed).exit);

        // with no XML signature format set, the plain XML signature made is verified as XAdES
        conf = Desk.config("sig.XML=");
        xml = Ism.write(conf, "doc.xml", "<?xml version=\"1.0\"?>\n<doc><a>hello</a></doc>\n");
        sign(conf, xml.toString());
        assertEquals(0, verify(conf, conf.resolve("doc.signed.xml")).exit);
    }

    @Test
    void signWithoutGui() throws Exception {
        Path conf = Desk.config();
        Path data = Ism.write(conf, "doc.txt", "some text\n");
        Path out = conf.resolve("out.p7d");
        // -no-gui takes the certificate, the PIN and the output file from arguments, so no window
        // is answered, and Ism.run is used instead of Desk.
        Ism.Result r = Ism.run(conf, "es.evsabex.ism.winmenu.SignFiles", "-no-gui", "--certificate", "Test User",
                "--pin", "1234", "--out-file", out.toString(), data.toString());
        assertTrue(Files.size(out) > 0, r.toString());

        // an existing output file is never overwritten without a GUI
        r = Ism.run(conf, "es.evsabex.ism.winmenu.SignFiles", "-no-gui", "--certificate", "Test User",
                "--pin", "1234", "--out-file", out.toString(), data.toString());
        // A second run onto the same output must fail with a nonzero exit and this message.
        assertTrue(r.exit != 0 && r.out.contains("The output file already exists"), r.toString());
    }

    @Test
    void signAndMail() throws Exception {
        Path conf = Desk.config();
        Path data = Ism.write(conf, "doc.txt", "some text\n");
        Ism.Result r = sign(conf, "-m", data.toString());
        String sig = conf.resolve("doc.txt.p7d").toString();
        // Each argument is printed on its own line: the subject lists the signature paths in
        // brackets, the signature is attached, and the list ends with --end--.
        assertTrue(r.out.contains("xdg-email\n--subject\nSigned documents: [" + sig + "]\n--body\n"), r.toString());
        assertTrue(r.out.contains("--attach\n" + sig + "\n--end--"), r.toString());
    }

    @Test
    void verifyTimeStamp() throws Exception {
        // GetTimeStamp needs the server to make the stamp that Verify then reads.
        Pki.startServer();
        Path conf = Desk.config();
        Path data = Ism.write(conf, "doc.txt", "some text\n");
        Ism.Result r = Ism.run(conf, "GetTimeStamp", data.toString(), Pki.url() + "/tsa");
        Path stamp = conf.resolve("doc.txt.stamp");
        assertTrue(Files.exists(stamp), r.toString());
        r = verify(conf, stamp);
        assertTrue(r.out.contains("Valid time stamp: true") && r.out.contains("Integrity: true"), r.toString());
    }

    @Test
    void encryptThenDecrypt() throws Exception {
        Path conf = Desk.config();
        Path data = Desk.pdf(conf, "secret.pdf");
        byte[] original = Files.readAllBytes(data);

        // Return on Certificate list accepts the recipients, whose only certificate is the user's,
        // as Desk.config sets it up; the encrypted file is then mailed like the signatures above.
        Process p = Desk.start(conf, "EncryptFiles", "-manufacturer", data.toString());
        Desk.warnings();
        Desk.keys("^Certificate list$", "Return");
        Desk.keys(INFO, "Return");
        Ism.Result r = Ism.finish(p);
        Path enc = conf.resolve("secret.pdf.p7x");
        assertTrue(Files.exists(enc), r.toString());
        assertTrue(r.out.contains("xdg-email\n--subject\nEncrypted documents: [") && r.out.contains("--attach\n" + enc), r.toString());

        // The original is deleted so decryption has to recreate it; its bytes are then compared
        // with those read before encryption.
        Files.delete(data);
        p = Desk.start(conf, "DecryptFiles", enc.toString());
        Desk.warnings();
        Desk.type(PIN, "1234");
        Desk.keys(INFO, "Return");
        r = Ism.finish(p);
        assertTrue(Files.exists(data), r.toString());
        assertArrayEquals(original, Files.readAllBytes(data));
    }

    @Test
    void about() throws Exception {
        Path conf = Desk.config();
        Process p = Desk.start(conf, "About");
        Desk.warnings();
        Desk.keys("^CLICKSIGN$", "Return");
        assertEquals(0, Ism.finish(p).exit);
    }

    /** Next and Back share a place; after the last Next the Close button takes it. */
    static void howToSign() throws Exception {
        // Points are relative to the window's top left corner; they and the order of steps depend
        // on the dialog's layout.
        String title = "^How to sign$";
        Desk.click(title, 498, 211); // Next: step 2
        Desk.click(title, 417, 211); // Back: step 1
        Desk.click(title, 498, 211); // Next: step 2
        Desk.click(title, 498, 211); // Next: step 3
        Desk.click(title, 498, 211); // Close
    }

    @Test
    void howToSignBackNextClose() throws Exception {
        Path conf = Desk.config();
        Process p = Desk.start(conf, "HowToSign");
        howToSign();
        assertEquals(0, Ism.finish(p).exit);
    }

    /** Title of the setup dialog; its OK button on every page. */
    static final String SETUP = "^Setup - .*";

    static void setupOk() throws Exception {
        // The OK button's point, relative to the Setup window.
        Desk.click(SETUP, 235, 517);
    }

    /**
     * Settings the program cannot write (made immutable): Setup saves into the user's own
     * ~/ism.properties, the next program reads it there, and the relative key store still points
     * into the settings folder.
     */
    @Test
    void setupSavesIntoTheUsersOwnSettings() throws Exception {
        // A relative key store path, with the user.p12 copy placed below in the settings folder.
        // Attached mode is set here, so a later detached result shows that the home settings were
        // read.
        Path conf = Desk.config("core.KeyStore.user=PKCS12,user.p12", "clicksign.SignMode=attached");
        Files.copy(Pki.dir().resolve("user.p12"), conf.resolve("user.p12"));
        Path home = Files.createTempDirectory("home");
        String settings = conf.resolve("ism.properties").toString();
        // chattr +i makes ism.properties immutable, so Setup cannot write it; the -i in finally
        // makes it writable again, even after a failure.
        new ProcessBuilder("chattr", "+i", settings).inheritIO().start().waitFor();
        // user.home points at a new temporary folder, where the settings Setup saves are then
        // read.
        Ism.ENV.put("ISM_JAVA_OPTS", "-Duser.home=" + home);
        try {
            Process p = Desk.start(conf, "Setup", "-p", "signature_options");
            Desk.warnings();
            Desk.click(SETUP, 365, 148); // Detached
            setupOk();
            Ism.finish(p);
            assertTrue(Files.readString(home.resolve("ism.properties")).contains("clicksign.SignMode=detached"));

            Path data = Ism.write(conf, "doc.txt", "some text\n");
            // Signing now yields doc.txt.p7d, the detached suffix, although the settings folder
            // still says attached.
            Ism.Result r = sign(conf, data.toString());
            assertTrue(Files.exists(conf.resolve("doc.txt.p7d")), r.toString());
        } finally {
            Ism.ENV.clear();
            new ProcessBuilder("chattr", "-i", settings).inheritIO().start().waitFor();
        }
    }

    @Test
    void setupDeliverPageSaves() throws Exception {
        Path conf = Desk.config();
        // -p opens the Setup dialog on the given page.
        Process p = Desk.start(conf, "Setup", "-p", "deliver");
        Desk.warnings();
        Desk.click(SETUP, 22, 143); // Send signed documents through the deliver service
        setupOk();
        assertEquals(0, Ism.finish(p).exit);
        // The ticked option must be saved into the settings folder's own ism.properties.
        assertTrue(Files.readString(conf.resolve("ism.properties")).contains("deliver.Enabled=true"));
    }

    @Test
    void postInstallWithoutLicence() throws Exception {
        Path conf = Desk.config();
        Process p = Desk.start(conf, "PostInstall");
        // PostInstall first shows the How to sign steps, then the warnings, then Setup on its
        // activation page, where Cancel ends it with exit 0.
        howToSign();
        Desk.warnings();
        Desk.click(SETUP, 320, 517); // Cancel on the activation page
        Ism.Result r = Ism.finish(p);
        assertEquals(0, r.exit, r.toString());
    }
}
