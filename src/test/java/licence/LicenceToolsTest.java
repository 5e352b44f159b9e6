/*
 * Drives the licence programs through Ism.run and Ism.start. It uses one shared configuration with
 * revocation checks off, and each test works in its own temporary folder inside it. Helpers find
 * files by suffix, read request files as Properties, and check CheckLicense's report lines. Every
 * licence is signed with the test user's PKCS#12 key, so each check expects an invalid signature
 * and false overall validity, and CheckVersion and SanityCheck must still show limited or
 * unlicensed. Tests that open a dialog drive it through Screen.
 */
package licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Ism;
import testsupport.Pki;
import testsupport.Screen;

/**
 * The licence programs (001, 005), each started through bin/ism on the test PKI. Licences can only
 * be made here with test keys, never with the licence signer's: every licence made here must be
 * reported invalid, and the program must stay in free ("limited") mode.
 */
public class LicenceToolsTest {

    /**
     * Shared configuration folder, set once in setUp and used by every test that does not build
     * its own.
     */
    static Path conf;
    /**
     * Test user's PKCS#12 file, password 1234, used as the signing key by CreateLicense and
     * DemoLicense.
     */
    static String p12;

    @BeforeAll
    static void setUp() throws Exception {
        conf = Pki.config("core.VerifyRevocation=none");
        p12 = Pki.dir().resolve("user.p12").toString();
    }

    static Path workDir() throws IOException {
        // Each call makes a new folder inside the configuration, so files found by suffix come
        // from one test only.
        return Files.createTempDirectory(conf, "work");
    }

    static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) {
            p.load(r);
        }
        return p;
    }

    static List<Path> files(Path dir, String suffix) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // The suffix is matched against the end of the whole path, so .lic does not match a
            // .lic-req file. An empty suffix keeps every entry.
            return s.filter(f -> f.toString().endsWith(suffix)).collect(Collectors.toList());
        }
    }

    static Path request(Path work) throws Exception {
        // RequestLicense writes into the given folder, which must then hold exactly one .lic-req
        // file.
        Ism.Result r = Ism.run(conf, work, "RequestLicense");
        assertEquals(0, r.exit, r.toString());
        List<Path> req = files(work, ".lic-req");
        assertEquals(1, req.size(), r.toString());
        return req.get(0);
    }

    static void assertReportedInvalid(Path work, String licence) throws Exception {
        // The exit code is 0 even for an invalid licence: the verdict is in the report lines, not
        // the exit code.
        Ism.Result r = Ism.run(conf, work, "CheckLicense", licence);
        assertEquals(0, r.exit, r.toString());
        assertTrue(r.out.contains(" * signature................: invalid"), r.toString());
        assertTrue(r.out.contains(" * OVERALL VALIDITY.........: false"), r.toString());
    }

    @Test
    void requestLicenseWritesAnUnsignedRequestForThisMachine() throws Exception {
        Properties req = load(request(workDir()));
        // A new request has Modules ? and Version 1. Machine starts with six upper-case hex pairs
        // joined by hyphens, such as AA-BB-CC-DD-EE-FF, and may go on after a comma.
        assertEquals("?", req.getProperty("Modules"));
        assertEquals("1", req.getProperty("Version"));
        assertTrue(req.getProperty("Machine").matches("([0-9A-F]{2}-){5}[0-9A-F]{2}(, .*)?"), req.toString());
    }

    @Test
    void signLicenseRefusesARequestWithoutModules() throws Exception {
        Path work = workDir();
        Path req = request(work);
        // The request still has Modules=?, so SignLicense must exit non-zero, quote that line and
        // write no .lic file.
        Ism.Result r = Ism.run(conf, work, "SignLicense", req.toString());
        assertNotEquals(0, r.exit, r.toString());
        assertTrue(r.out.contains("incorrect or can't be signed"), r.toString());
        assertTrue(r.out.contains("Modules=?"), r.toString());
        assertTrue(files(work, ".lic").isEmpty());
    }

    /** Needs the test display: the key store password is typed into the PIN dialog. */
    @Test
    void signLicenseWithATestKeyGivesAnInvalidLicence() throws Exception {
        Path work = workDir();
        Path req = request(work);
        // Modules is filled in by text replacement, so SignLicense now has a module list to sign.
        Files.writeString(req, Files.readString(req).replace("Modules=?", "Modules=sig,auth"));
        Process p = Ism.start(conf, work, "SignLicense", req.toString());
        // The key store password goes into the PIN dialog between start and finish.
        Screen.typeInto("PIN", "1234");
        Ism.Result r = Ism.finish(p);
        assertEquals(0, r.exit, r.toString());
        List<Path> lic = files(work, ".lic");
        assertEquals(1, lic.size(), r.toString());
        // The file name must end with _sig,auth_, then a four-digit year, two-digit month and day,
        // then .lic.
        assertTrue(lic.get(0).getFileName().toString().matches(".*_sig,auth_\\d{4}-\\d\\d-\\d\\d\\.lic"), lic.toString());
        assertReportedInvalid(work, lic.get(0).toString());
    }

    @Test
    void createLicenseWithATestKeyIsWrittenAndReportedInvalid() throws Exception {
        Path work = workDir();
        // Positional arguments: the PKCS#12 file and its password come first, then the values
        // CreateLicense reads in order. The output created.lic lands in the work folder.
        Ism.Result r = Ism.run(conf, work, "CreateLicense", p12, "1234", "3", "AA-BB-CC-DD-EE-FF", "sig", "created.lic",
                "Test product", "1234-5678-9ABC-DEF0", "2030-01-01T000000UTC");
        assertTrue(r.out.contains("License file generated: created.lic"), r.toString());
        assertTrue(Files.size(work.resolve("created.lic")) > 0);
        assertReportedInvalid(work, "created.lic");
        Ism.Result check = Ism.run(conf, work, "CheckLicense", "created.lic");
        // The licence names only the MAC given above, and the report must list sig and say the
        // licence is not valid for this machine.
        assertTrue(check.out.contains(" * features.................: sig"), check.toString());
        assertTrue(check.out.contains(" * valid for this machine...: false"), check.toString());
    }

    @Test
    void demoLicenseIsCappedWrittenAndReportedInvalid() throws Exception {
        Path work = workDir();
        // 45 days are asked for, but the program caps a demo licence at 31 days and reports it.
        // LicensePropertiesTest sees the same limit for any-machine licences.
        Ism.Result r = Ism.run(conf, work, "DemoLicense", p12, "1234", "45d", "sig.pkcs7", "demo.lic", "Demo product");
        assertEquals(0, r.exit, r.toString());
        assertTrue(r.out.contains("maximum allowed duration for demo license set to 31 days"), r.toString());
        assertTrue(r.out.contains("License file generated: demo.lic"), r.toString());
        // A demo licence is made for any machine, shown as *.
        assertTrue(r.out.contains(" * valid for ...............: *"), r.toString());
        assertTrue(r.out.contains(" * signature................: invalid"), r.toString());
        assertTrue(r.out.contains(" * OVERALL VALIDITY.........: false"), r.toString());
    }

    @Test
    void checkLicenseRejectsAFileThatIsNoLicence() throws Exception {
        Path work = workDir();
        // A plain properties file with no signature must make CheckLicense exit non-zero before
        // any report line is printed.
        Ism.write(work, "not-a-licence.lic", "Modules=sig\nExpiry=never\nMachine=*\n");
        Ism.Result r = Ism.run(conf, work, "CheckLicense", "not-a-licence.lic");
        assertNotEquals(0, r.exit, r.toString());
        assertTrue(r.out.contains("Exception occurred while checking license"), r.toString());
        assertFalse(r.out.contains("OVERALL VALIDITY"), r.toString());
    }

    @Test
    void checkVersionStaysLimitedWithoutAValidLicence() throws Exception {
        Path c = Pki.config("core.VerifyRevocation=none");
        // With no licence, CheckVersion must report limited mode.
        Ism.Result r = Ism.run(c, "CheckVersion");
        assertTrue(r.out.contains("You are running ISM version 10.9 (limited)"), r.toString());

        // a licence for every module signed with a test key changes nothing
        Ism.Result demo = Ism.run(c, c.resolve("licenses"), "DemoLicense", p12, "1234", "10d", "sig", "demo.lic", "Demo");
        // DemoLicense runs in the configuration's licenses folder, so demo.lic lands there, yet
        // CheckVersion must still report limited.
        assertTrue(Files.exists(c.resolve("licenses/demo.lic")), demo.toString());
        r = Ism.run(c, "CheckVersion");
        assertTrue(r.out.contains("You are running ISM version 10.9 (limited)"), r.toString());
    }

    /** Needs the test display: the dialog is closed with Return. */
    @Test
    void checkMacShowsTheMachineInADialog() throws Exception {
        // CheckMac opens a window titled Network info. Return closes it, and the program must then
        // exit with 0.
        Process p = Ism.start(conf, workDir(), "CheckMac");
        Screen.keys("Network info", "Return");
        Ism.Result r = Ism.finish(p);
        assertEquals(0, r.exit, r.toString());
    }

    /** Folders as the shipped settings give them, relative to the settings folder, not to where the program starts. */
    @Test
    void sanityCheckReportsTrustStoreAndLicences() throws Exception {
        // TrustStore and LicenseDir are relative, and SanityCheck runs from a separate work
        // folder, so both must resolve against c.
        Path c = Pki.config("core.VerifyRevocation=none", "core.TrustStore=DIR,truststore", "core.LicenseDir=licenses");
        Files.createDirectory(c.resolve("truststore"));
        Files.copy(Pki.dir().resolve("ca.cer"), c.resolve("truststore/ca.cer"));
        // The demo licence's own output is not checked here; it only has to exist for SanityCheck
        // to find.
        Ism.run(c, c.resolve("licenses"), "DemoLicense", p12, "1234", "10d", "sig", "demo.lic", "Demo");
        Ism.Result r = Ism.run(c, workDir(), "SanityCheck");
        assertEquals(0, r.exit, r.toString());
        assertTrue(r.out.contains("(c) Vendor - version 10.9"), r.toString());
        assertTrue(r.out.contains("ism.properties found in file:" + c), r.toString());
        assertTrue(r.out.contains("found potential certificate: 'ca.cer'"), r.toString());
        // Only ca.cer is in the trust store, so the named root certificate must be reported
        // missing.
        assertTrue(r.out.contains("root certificate 'evsabex-root.cer' not found"), r.toString());
        assertTrue(r.out.contains("found potential license: 'demo.lic'"), r.toString());
        // a licence made with a test key does not count
        assertTrue(r.out.contains("identified 0 license files"), r.toString());
        // With no licence counted, the sig feature must be reported as unlicensed.
        assertTrue(r.out.contains("'sig'  does *NOT* have a valid license"), r.toString());
    }

    @Test
    void licenseutilsSanityCheckReportsEachLicence() throws Exception {
        Path c = Pki.config("core.VerifyRevocation=none");
        Ism.run(c, c.resolve("licenses"), "DemoLicense", p12, "1234", "10d", "sig", "demo.lic", "Demo");
        // The launcher is given a full class name instead of a short program name.
        Ism.Result r = Ism.run(c, "es.evsabex.ism.licenseutils.SanityCheck");
        assertEquals(0, r.exit, r.toString());
        assertTrue(r.out.contains("Checking license file.......: demo.lic"), r.toString());
        assertTrue(r.out.contains(" * signature................: invalid"), r.toString());
        assertTrue(r.out.contains(" * OVERALL VALIDITY.........: false"), r.toString());
    }

    /** The backend client cannot open its trust store (hidden password): it ends before any traffic. */
    @Test
    void getLicenseEndsAtTheBackendTrustStore() throws Exception {
        Path c = Pki.config("core.VerifyRevocation=none");
        // GetLicense gets a licence code, must exit non-zero with the SSL setup message key, and
        // must leave licenses empty.
        Ism.Result r = Ism.run(c, "es.evsabex.ism.backendclient.GetLicense", "1234-5678-9ABC-DEF0");
        assertNotEquals(0, r.exit, r.toString());
        assertTrue(r.out.contains("BECL.CANT_SETUP_SSL"), r.toString());
        assertTrue(files(c.resolve("licenses"), "").isEmpty());
    }

    @Test
    void freeActivationEndsAtTheBackendTrustStore() throws Exception {
        Path c = Pki.config("core.VerifyRevocation=none");
        // Only the message and the empty licenses folder are checked; this test does not assert
        // the exit code.
        Ism.Result r = Ism.run(c, "es.evsabex.ism.backendclient.FreeActivation");
        assertTrue(r.out.contains("Can't set up the secure connection to the backend"), r.toString());
        assertFalse(r.out.contains("License file generated"), r.toString());
        assertTrue(files(c.resolve("licenses"), "").isEmpty());
    }
}
