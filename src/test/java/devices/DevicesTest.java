/*
 * Runs the bin/ism launcher as a child process against several signature devices and checks what
 * it prints. A one-time setup issues an RSA key and certificate from the test CA's PKCS#12 file,
 * then loads both into a new SoftHSM2 token with the command-line tools. The static softhsmConf it
 * sets must exist before tool or start run, because both put it into SOFTHSM2_CONF. Each test
 * writes an ism configuration with Pki.config, starts a program, types any PIN into the dialog
 * through Screen and reads the result from Ism.finish. Signatures made with a device are then
 * checked by a second run that has no device options and no PIN.
 */
package devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Ism;
import testsupport.Pki;
import testsupport.Screen;

/**
 * The signature devices through bin/ism: a PKCS#11 token (SoftHSM2, made here), the Windows
 * CryptoAPI store (its stand-in, backed by a PKCS#12 file), two key stores at once (MultiKeyStore
 * asks which certificate), and the DNIe demo GetDNI with the SoftHSM token standing in for the card.
 */
public class DevicesTest {

    /**
     * Path of the PKCS#11 module. It is passed to pkcs11-tool, put into the key store settings and
     * linked under the GetDNI library name, so all three load the same file.
     */
    static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * Regular expression for the PIN dialog's window title, matched by Screen.typeInto.
     */
    static final String PIN_DIALOG = "PIN.*";

    /** SoftHSM2 configuration file of the test's own tokens folder. */
    static Path softhsmConf;

    /**
     * Makes a SoftHSM2 token (PIN 1234) holding a key and a certificate from the test CA whose
     * subject carries a SERIALNUMBER, as a DNIe's does.
     */
    @BeforeAll
    static void makeToken() throws Exception {
        // The CA store's password is changeit, and alias ca gives both the issuer certificate and
        // the signing key.
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Pki.dir().resolve("ca.p12"))) {
            ca.load(in, "changeit".toCharArray());
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        // The current time in milliseconds also serves as the serial number, so separate setup
        // runs give different serials. Validity runs from one day before now to 365 days after.
        long now = System.currentTimeMillis();
        // The SERIALNUMBER 12345678Z in this subject is what getDniWithSoftHsm expects GetDNI to
        // print.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder((X509Certificate) ca.getCertificate("ca"),
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L),
                new X500Principal("CN=Token User, SERIALNUMBER=12345678Z, O=Test, C=ES"), kp.getPublic());
        // Key usage is marked critical and allows only digitalSignature and nonRepudiation.
        b.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        PrivateKey caKey = (PrivateKey) ca.getKey("ca", "changeit".toCharArray());
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));

        // Each run gets its own temporary token folder, so tokens from earlier runs are never
        // seen. softhsmConf must be set before the first tool call, because tool reads it.
        Path dir = Files.createTempDirectory("softhsm");
        Files.createDirectory(dir.resolve("tokens"));
        softhsmConf = Ism.write(dir, "softhsm2.conf", "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
        // Both objects are written DER-encoded, the key in the PKCS#8 form that getEncoded gives,
        // for pkcs11-tool to import.
        Files.write(dir.resolve("privkey"), kp.getPrivate().getEncoded());
        Files.write(dir.resolve("cert"), cert.getEncoded());
        // --free takes the first uninitialised slot. The token is labelled ism, with SO PIN 5678
        // and user PIN 1234, the PIN the tests later type.
        tool("softhsm2-util", "--init-token", "--free", "--label", "ism", "--so-pin", "5678", "--pin", "1234");
        // The key and the certificate get the same id 01 and label token, so PKCS#11 clients can
        // pair them.
        for (String type : new String[] { "privkey", "cert" }) {
            tool("pkcs11-tool", "--module", LIB, "--login", "--pin", "1234", "--write-object", dir.resolve(type).toString(),
                    "--type", type, "--id", "01", "--label", "token");
        }
    }

    /**
     * Runs an external command against the test's token folder. If the exit code is not zero, the
     * test fails with the command line and its merged output.
     */
    static void tool(String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("SOFTHSM2_CONF", softhsmConf.toString());
        Process p = pb.start();
        // The output is read to the end before waitFor, so a child that writes a lot cannot block
        // on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
    }

    /** As Ism.start, with the SoftHSM2 configuration and extra JVM options (the CryptoAPI stand-in's). */
    static Process start(Path conf, String javaOpts, String... args) throws Exception {
        // List.of is immutable, so the command is copied into an ArrayList that the program
        // arguments can be appended to.
        List<String> cmd = new ArrayList<>(List.of(Ism.HOME.resolve("bin/ism").toString()));
        cmd.addAll(List.of(args));
        // The working directory is the configuration folder, so a relative output such as data.p7s
        // lands there.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(conf.toFile()).redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        env.put("ISM_CONFIG", conf.toString());
        // The ism.build system property overrides the build folder; without it, target under the
        // project home is used.
        env.put("ISM_BUILD", System.getProperty("ism.build", Ism.HOME.resolve("target").toString()));
        // user.home points at the configuration folder. The given options follow, then any
        // ISM_JAVA_OPTS already in the environment, so the test's options come first.
        env.put("ISM_JAVA_OPTS", "-Duser.home=" + conf + " " + javaOpts + " " + env.getOrDefault("ISM_JAVA_OPTS", ""));
        env.put("SOFTHSM2_CONF", softhsmConf.toString());
        return pb.start();
    }

    /** Runs a program; with a pin, types it into the PIN dialog. */
    static Ism.Result run(Path conf, String javaOpts, String pin, String... args) throws Exception {
        // The PIN is typed while the process runs and before finish waits for it. With a null pin,
        // no dialog is expected.
        Process p = start(conf, javaOpts, args);
        if (pin != null) {
            Screen.typeInto(PIN_DIALOG, pin);
        }
        return Ism.finish(p);
    }

    /**
     * JVM options that back the CryptoAPI key store with a PKCS#12 file of the test PKI, with
     * password 1234.
     */
    static String capi(String p12) throws Exception {
        return "-Dcryptoapi.p12=" + Pki.dir().resolve(p12) + " -Dcryptoapi.password=1234";
    }

    /** ListCertificates, SignFile and VerifySignature with one device. */
    static void listSignVerify(Path conf, String javaOpts, String pin, String subject) throws Exception {
        // The device's certificate must be listed by subject before anything is signed with it.
        Ism.Result r = run(conf, javaOpts, pin, "ListCertificates");
        assertTrue(r.out.contains("SubjectDN: " + subject), r.toString());
        Path data = Ism.write(conf, "data.txt", "some data to sign\n");
        r = run(conf, javaOpts, pin, "SignFile", data.toString(), "data.p7s");
        assertTrue(r.out.contains("has been generated"), r.toString());
        // Verification runs without device options or PIN. The signer's subject must appear
        // together with the OK line.
        r = run(conf, "", null, "VerifySignature", data.toString(), "data.p7s");
        assertTrue(r.out.contains("OK (") && r.out.contains(subject), r.toString());
    }

    @Test
    void pkcs11Token() throws Exception {
        // core.KeyStore.user is emptied so that only the hsm device is configured. The third field
        // of the PKCS11 setting is * here and 0 in pkcs11WrongPin.
        Path conf = Pki.config("core.KeyStore=hsm", "core.KeyStore.user=", "core.KeyStore.hsm=PKCS11," + LIB + ",*");
        listSignVerify(conf, "", "1234", "CN=Token User");
    }

    @Test
    void pkcs11WrongPin() throws Exception {
        Path conf = Pki.config("core.KeyStore=hsm", "core.KeyStore.user=", "core.KeyStore.hsm=PKCS11," + LIB + ",0");
        // PIN 9999 does not match the token's 1234.
        Ism.Result r = run(conf, "", "9999", "ListCertificates");
        // The incorrect-PIN message key must be printed, and no certificate from the token may be
        // listed.
        assertTrue(r.out.contains("SYSTEM.PKCS11_PIN_INCORRECT"), r.toString());
        assertFalse(r.out.contains("Token User"), r.toString());
    }

    @Test
    void cryptoApiStore() throws Exception {
        // No PIN is typed, because the store's password arrives in the cryptoapi.password option.
        Path conf = Pki.config("core.KeyStore=Windows", "core.KeyStore.user=", "core.KeyStore.Windows=CryptoAPI,");
        listSignVerify(conf, capi("user.p12"), null, "CN=Test User");
    }

    /** A PKCS#12 file and the CryptoAPI store at once: both are listed, and signing asks which certificate. */
    @Test
    void twoKeyStores() throws Exception {
        // Only the CryptoAPI store is added, so the user PKCS#12 store from Pki.config stays
        // active alongside it.
        Path conf = Pki.config("core.KeyStore.Windows=CryptoAPI,");
        // 1234 is typed for the PKCS#12 store, while revoked.p12 backs the CryptoAPI store.
        Ism.Result r = run(conf, capi("revoked.p12"), "1234", "ListCertificates");
        // Greedy [\s\S]* makes group 2 the last SubjectDN after the unfiltered heading. With two
        // certificates that is the second one, the entry the dialog picks below.
        Matcher m = Pattern.compile("== No filter ==\\s+-- Certificate --\\s+SubjectDN: (.*)\\s[\\s\\S]*SubjectDN: (.*)\\s").matcher(r.out);
        assertTrue(m.find(), r.toString());
        assertTrue(r.out.contains("Test User") && r.out.contains("Revoked User"), r.toString());

        Path data = Ism.write(conf, "data.txt", "some data to sign\n");
        Process p = start(conf, capi("revoked.p12"), "SignFile", data.toString(), "data.p7s");
        // The PIN dialog comes before the certificate list, so the keys are sent in that order.
        Screen.typeInto(PIN_DIALOG, "1234");
        // the second certificate: Down opens the list, Down moves, Return closes the list, Return is OK
        Screen.keys("Certificate list", "Down", "Down", "Return", "Return");
        r = Ism.finish(p);
        assertTrue(r.out.contains("has been generated"), r.toString());
        r = run(conf, "", null, "VerifySignature", data.toString(), "data.p7s");
        // Verification must name the second listed certificate, which shows that the choice made
        // in the dialog was used to sign.
        assertTrue(r.out.contains("OK (") && r.out.contains(m.group(2).trim()), m.group(2) + "\n" + r);
    }

    /**
     * GetDNI sets its own device (PKCS11,UsrPkcs11.dll,0) and trust store (ZIP,certificats/DNIE/CA-dnie.zip):
     * both resolve in the configuration folder, the library as a link to SoftHSM2.
     */
    @Test
    void getDniWithSoftHsm() throws Exception {
        Path conf = Pki.config();
        // GetDNI loads UsrPkcs11.dll from the configuration folder. This link makes that name open
        // the SoftHSM2 module and its token.
        Files.createSymbolicLink(conf.resolve("UsrPkcs11.dll"), Path.of(LIB));
        // The trust store ZIP holds only the test CA certificate, the issuer of the token's
        // certificate.
        Path zip = Files.createDirectories(conf.resolve("certificats/DNIE")).resolve("CA-dnie.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ca.cer"));
            out.write(Files.readAllBytes(Pki.dir().resolve("ca.cer")));
        }
        Ism.Result r = run(conf, "", "1234", "GetDNI");
        // Success means exit code 0, no exception text, and the subject's serial number in the
        // output.
        assertEquals(0, r.exit, r.toString());
        assertFalse(r.out.contains("Exception"), r.toString());
        assertTrue(r.out.contains("12345678Z"), r.toString());
    }
}
