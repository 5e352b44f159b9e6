/*
 * Runs the signing, verification, extraction and certificate tools as separate processes in a
 * configuration folder made by Pki.config. Whenever a tool opens the key store, the key store
 * password is typed into the PIN dialog; tools that do not open it run through Ism.run with no
 * dialog. Most tests share one folder, made once in setUp, and keep apart by using distinct file
 * names. Tests that need other settings make their own folder. Each test asserts on the exit code
 * or on text in the tool's output.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Ism;
import testsupport.Pki;
import testsupport.Screen;

/** The command-line tools of 002, each started through bin/ism on the test PKI. */
public class CommandLineToolsTest {

    /** Title of the PIN / password dialog (gui.PinDialog). */
    static final String PIN_DIALOG = "PIN.*";

    /**
     * Shared by every test of the class and set once before them, so each test writes its files
     * under names of its own to avoid clashes.
     */
    static Path conf;
    static Path data;

    @BeforeAll
    static void setUp() throws Exception {
        // The shared folder verifies without a revocation check; only revokedSignerReported in
        // TimeStampToolsTest turns one on.
        conf = Pki.config("core.VerifyRevocation=none");
        data = Ism.write(conf, "data.txt", "some data to sign\n");
    }

    /** Runs a tool that opens the key store: the key store password is typed into the PIN dialog. */
    static Ism.Result withPin(String pin, String... args) throws Exception {
        return withPin(conf, pin, args);
    }

    /** The same in the given configuration folder. */
    static Ism.Result withPin(Path config, String pin, String... args) throws Exception {
        // The configuration folder is also the working folder, so outputs such as the CERT- files
        // land there.
        Process p = Ism.start(config, config, args);
        Screen.typeInto(PIN_DIALOG, pin);
        return Ism.finish(p);
    }

    @Test
    void signAttachedThenVerifyAndExtract() throws Exception {
        Path sig = conf.resolve("attached.p7a");
        // -a makes the signature attached, so verification and extraction below need only the
        // signature file.
        Ism.Result r = withPin("1234", "SignFile", "-a", data.toString(), sig.toString());
        assertTrue(r.out.contains("has been generated"), r.toString());

        r = Ism.run(conf, "VerifySignature", sig.toString());
        assertTrue(r.out.contains("OK (") && r.out.contains("Test User"), r.toString());

        Path extracted = conf.resolve("extracted.txt");
        r = Ism.run(conf, "ExtractSignedData", sig.toString(), extracted.toString());
        assertTrue(r.out.contains("has been extracted"), r.toString());
        // The extracted content must equal the signed input byte for byte.
        assertArrayEquals(Files.readAllBytes(data), Files.readAllBytes(extracted));
    }

    @Test
    void signDetachedThenVerifyGoodAndChangedData() throws Exception {
        Path sig = conf.resolve("detached.p7d");
        Ism.Result r = withPin("1234", "SignFile", data.toString(), sig.toString());
        assertTrue(Files.size(sig) > 0, r.toString());

        // A detached signature is verified with the data file first, then the signature.
        r = Ism.run(conf, "VerifySignature", data.toString(), sig.toString());
        assertTrue(r.out.contains("OK (") && !r.out.contains("ERROR ("), r.toString());

        Path changed = Ism.write(conf, "changed.txt", "other data\n");
        r = Ism.run(conf, "VerifySignature", changed.toString(), sig.toString());
        // The same signature checked against other data must print no OK line.
        assertFalse(r.out.contains("OK ("), r.toString());
    }

    /** Signs text attached, as file name, into signature in a configuration with the given changes. */
    static Path signAttached(String name, String text, String signature, String... changes) throws Exception {
        // A fresh folder for each call, so settings such as the signature format apply only to
        // this signature.
        Path config = Pki.config(changes);
        Path sig = config.resolve(signature);
        withPin(config, "1234", "SignFile", "-a", Ism.write(config, name, text).toString(), sig.toString());
        return sig;
    }

    /** With core.SignatureFormat=CMS, VerifySignature takes the signature by the same setting. */
    @Test
    void attachedCmsVerifiesByFileName() throws Exception {
        Path sig = signAttached("b.txt", "hello\n", "b.txt.p7a", "core.VerifyRevocation=none", "core.SignatureFormat=CMS");
        Ism.Result r = Ism.run(sig.getParent(), "VerifySignature", sig.toString());
        assertTrue(r.out.contains("OK (") && r.out.contains("Test User"), r.toString());

        // The first byte of the signed text inside the attached signature is changed to j.
        // Decoding as ISO-8859-1 keeps one char per byte, so the index found in the string is also
        // the byte index in the file. The changed copy must then report ERROR and no OK.
        byte[] bytes = Files.readAllBytes(sig);
        bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("hello")] = 'j';
        Path changed = Files.write(sig.resolveSibling("c.p7a"), bytes);
        r = Ism.run(sig.getParent(), "VerifySignature", changed.toString());
        assertTrue(r.out.contains("ERROR (") && !r.out.contains("OK ("), r.toString());
    }

    /** With sig.XML=XADES2, the signed XML verifies under the same setting. */
    @Test
    void xades2VerifiesByFileName() throws Exception {
        Path sig = signAttached("f.xml", "<?xml version=\"1.0\"?><doc><a>hi</a></doc>\n", "f.x2.xml",
                "core.VerifyRevocation=none", "sig.XML=XADES2");
        Ism.Result r = Ism.run(sig.getParent(), "VerifySignature", sig.toString());
        assertTrue(r.out.contains("OK (") && r.out.contains("Test User"), r.toString());
    }

    @Test
    void extractRefusesDetachedSignature() throws Exception {
        Path sig = conf.resolve("detached2.p7d");
        // Made without -a, so the signature is detached and ExtractSignedData has no content to
        // extract.
        withPin("1234", "SignFile", data.toString(), sig.toString());
        Ism.Result r = Ism.run(conf, "ExtractSignedData", sig.toString(), conf.resolve("none.txt").toString());
        assertTrue(r.out.contains("Not an attached PKCS7 Signature"), r.toString());
    }

    @Test
    void listTrustedCAs() throws Exception {
        Ism.Result r = Ism.run(conf, "ListTrustedCAs");
        assertTrue(r.out.contains("Test CA"), r.toString());
    }

    @Test
    void listCertificatesAndExtractThem() throws Exception {
        // -x also writes each certificate into the working folder, as a file whose name starts
        // with CERT-.
        Ism.Result r = withPin("1234", "ListCertificates", "-x");
        assertTrue(r.out.contains("CN=Test User"), r.toString());
        assertTrue(r.out.contains("Extracted to file"), r.toString());
        try (var files = Files.list(conf)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("CERT-")), r.toString());
        }
    }

    @Test
    void displayCertificates() throws Exception {
        Ism.Result r = withPin("1234", "DisplayCertificates");
        assertTrue(r.out.contains("Test User"), r.toString());
    }

    /**
     * ValidateCertificates lists the device's certificates without opening it (no PIN is asked), so
     * it runs on a store whose certificates are readable as they are: here the CryptoAPI stand-in
     * backed by the user's PKCS#12 file.
     */
    @Test
    void validateCertificates() throws Exception {
        // Clears the user key store entry and makes the win store, of type CryptoAPI, the active
        // one.
        Path store = Pki.config("core.VerifyRevocation=none", "core.KeyStore.user=", "core.KeyStore=win",
                "core.KeyStore.win=CryptoAPI,");
        // The JVM options go in through ISM_JAVA_OPTS and name the PKCS#12 file and its password;
        // ENV is cleared in finally so later tests start without them.
        Ism.ENV.put("ISM_JAVA_OPTS", "-Dcryptoapi.p12=" + Pki.dir().resolve("user.p12") + " -Dcryptoapi.password=1234");
        try {
            Ism.Result r = Ism.run(store, "ValidateCertificates");
            assertTrue(r.out.contains("Validate certificate: ") && r.out.contains("CN=Test User"), r.toString());
            assertTrue(r.out.contains("-- OK --"), r.toString());
        } finally {
            Ism.ENV.clear();
        }
    }

    @Test
    void signFileWithoutInputEndsInError() throws Exception {
        // The input file does not exist; only a nonzero exit is required, and no PIN is typed.
        Ism.Result r = Ism.run(conf, "SignFile", conf.resolve("missing.txt").toString(), conf.resolve("missing.p7d").toString());
        assertNotEquals(0, r.exit, r.toString());
    }

    @Test
    void wrongPinIsRefused() throws Exception {
        // 9999 is not the key store password, so the certificate must not be shown.
        Ism.Result r = withPin("9999", "DisplayCertificates");
        assertFalse(r.out.contains("Test User"), r.toString());
    }

    @Test
    void signFromPkcs12() throws Exception {
        // The key store path is resolved against the settings' folder.
        Path work = Pki.config("core.VerifyRevocation=none");
        // The user's key and chain are read from the test PKI's user.p12, whose password is 1234.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Pki.dir().resolve("user.p12").toFile())) {
            ks.load(in, "1234".toCharArray());
        }
        char[] literal = "P12_PASSWORD_PLACEHOLDER".toCharArray();
        KeyStore demo = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which KeyStore requires before an entry can be
        // set.
        demo.load(null, null);
        // The key and chain go in under the alias demo, with the entry and the store both
        // protected by the same literal password. The store is then written as ISM-Demo.p12 into
        // the folder SignFromPkcs12 runs in, and no PIN is typed for it.
        demo.setKeyEntry("demo", ks.getKey("user", "1234".toCharArray()), literal, ks.getCertificateChain("user"));
        try (FileOutputStream out = new FileOutputStream(work.resolve("ISM-Demo.p12").toFile())) {
            demo.store(out, literal);
        }
        Ism.Result r = Ism.run(work, "SignFromPkcs12");
        assertEquals(0, r.exit, r.toString());
        assertTrue(r.out.contains("OK (") && r.out.contains("Test User"), r.toString());
    }
}
