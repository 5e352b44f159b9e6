/*
 * Tests XML signing end to end by running SignFile and VerifySignature as separate bin/ism
 * processes, each with a fresh configuration folder from Pki.config. The conf helper writes a base
 * set of settings plus data.xml. sign starts SignFile, types the key store password into the PIN
 * window through Screen, then checks both the printed message and the output file. verify reads
 * the OK/ERROR markers in the report, and tamper writes a copy with the signed text changed. Most
 * cases sign, look for expected XML elements, verify, and then expect the changed copy to fail.
 */
package sig.xml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import testsupport.Ism;
import testsupport.Pki;
import testsupport.Screen;

/**
 * XML signatures (sig.XML = XADES, SRI, XADES2) made by SignFile and checked by VerifySignature
 * through bin/ism on the test PKI; each case also checks that changed data is reported invalid.
 */
public class XmlSignatureTest {

    /**
     * tamper depends on the text ">Hello<", and xadesDetached depends on "World".
     */
    static final String DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<doc xmlns=\"urn:test\"><item id=\"a\">Hello</item><item>World</item></doc>\n";

    static Path policy;

    @BeforeAll
    static void setUp() throws Exception {
        // Written once for all tests; its file URI serves as the XAdES policy URL and must appear
        // in EPES signatures.
        policy = Files.writeString(Files.createTempDirectory("policy").resolve("policy.txt"), "signature policy v1\n");
    }

    /** A configuration on the test PKI with a XAdES policy (its digest algorithm is the policy's) and the given changes. */
    static Path conf(String... changes) throws Exception {
        // Revocation is off so that signing needs no running server; xadesXL overrides this
        // setting through changes.
        List<String> all = new ArrayList<>(Arrays.asList("core.VerifyRevocation=none",
                "sig.Xades.PolicyUrl=" + policy.toUri(), "sig.Xades.PolicyDescription=Test policy"));
        // Changes go after the base settings, and Pki.config applies them in order, so a change
        // such as "sig.XML=" overrides or removes a base key.
        all.addAll(Arrays.asList(changes));
        Path conf = Pki.config(all.toArray(new String[0]));
        Ism.write(conf, "data.xml", DATA);
        return conf;
    }

    /** Runs SignFile; the key store password is typed into the PIN dialog. */
    static Path sign(Path conf, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("SignFile"));
        cmd.addAll(Arrays.asList(args));
        // The configuration folder is also the working folder, so a relative output name lands
        // there; the next step waits up to 40 s for a window whose title starts with PIN.
        Process p = Ism.start(conf, conf, cmd.toArray(new String[0]));
        Screen.typeInto("^PIN", "1234");
        Ism.Result r = Ism.finish(p);
        // The last argument must be the output file name.
        Path sig = conf.resolve(args[args.length - 1]);
        assertTrue(r.out.contains("has been generated") && Files.exists(sig), r.toString());
        return sig;
    }

    /** Runs VerifySignature on a signature file; true when its report says OK. */
    static boolean verify(Path conf, Path sig) throws Exception {
        Ism.Result r = Ism.run(conf, "VerifySignature", sig.toString());
        // A signature counts as valid only when the report has an OK marker and no ERROR marker.
        boolean ok = r.out.contains("OK (") && !r.out.contains("ERROR (");
        // Output with neither marker means the program failed in some other way, and that fails
        // the test instead of counting as an invalid signature.
        assertTrue(ok || r.out.contains("ERROR ("), r.toString());
        return ok;
    }

    /** The same signature with the signed text changed. */
    static Path tamper(Path sig) throws IOException {
        String s = Files.readString(sig, StandardCharsets.UTF_8);
        assertTrue(s.contains(">Hello<"), s);
        // Every ">Hello<" becomes ">Hallo<" in a copy named changed-<name> next to the original,
        // which stays untouched.
        return Files.writeString(sig.resolveSibling("changed-" + sig.getFileName()), s.replace(">Hello<", ">Hallo<"));
    }

    @Test
    void xadesEnveloping() throws Exception {
        Path conf = conf("sig.XML=XADES");
        Path sig = sign(conf, "-a", conf.resolve("data.xml").toString(), "signed.xml");
        // With -a under XADES the data is expected inside the signature, in a ds:Object with Id
        // data.
        assertTrue(Files.readString(sig).contains("<ds:Object Id=\"data\">"));
        assertTrue(verify(conf, sig));
        assertTrue(!verify(conf, tamper(sig)));
    }

    @Test
    void xadesWithoutPolicy() throws Exception {
        // The empty PolicyUrl removes the key, so no policy is used; conf() is skipped, so
        // data.xml is written here.
        Path conf = Pki.config("core.VerifyRevocation=none", "sig.XML=XADES", "sig.Xades.PolicyUrl=");
        Ism.write(conf, "data.xml", DATA);
        Path sig = sign(conf, "-a", conf.resolve("data.xml").toString(), "signed.xml");
        assertTrue(verify(conf, sig));
    }

    /** With no sig.XML, SignFile makes a plain XML signature, which VerifySignature checks as XAdES does. */
    @Test
    void noXmlFormatSet() throws Exception {
        Path conf = conf("sig.XML=");
        Path sig = sign(conf, "-a", conf.resolve("data.xml").toString(), "signed.xml");
        assertTrue(verify(conf, sig));
        assertTrue(!verify(conf, tamper(sig)));
    }

    @Test
    void xadesEnvelopedEpesWithRole() throws Exception {
        Path conf = conf("sig.XML=XADES", "core.XMLAttachMode=enveloped", "sig.Xades.EPESActive=true",
                "sig.Xades.SignerRole=supplier");
        Path sig = sign(conf, "-a", conf.resolve("data.xml").toString(), "signed.xml");
        String xml = Files.readString(sig);
        // In enveloped mode the output is the original document, with its XML declaration and root
        // element, holding the signature.
        assertTrue(xml.startsWith("<?xml") && xml.contains("<doc xmlns=\"urn:test\">"), xml);
        assertTrue(xml.contains("<xades:Identifier>" + policy.toUri()) && xml.contains("<xades:ClaimedRole>supplier<"), xml);
        assertTrue(verify(conf, sig));
        assertTrue(!verify(conf, tamper(sig)));
    }

    @Test
    void xadesDetached() throws Exception {
        Path conf = conf("sig.XML=XADES");
        // Without -a the signature is written apart from data.xml.
        Path sig = sign(conf, conf.resolve("data.xml").toString(), "data.xml.detached.xml");
        assertTrue(verify(conf, sig));
        // Here the signed file itself is changed instead of the signature, and the same signature
        // must then fail.
        Ism.write(conf, "data.xml", DATA.replace("World", "Welt"));
        assertTrue(!verify(conf, sig));
    }

    @Test
    void sri() throws Exception {
        Path conf = conf("sig.XML=SRI");
        Path sig = sign(conf, "-a", conf.resolve("data.xml").toString(), "signed.xml");
        // SRI output uses the etsi prefix for its signed properties.
        assertTrue(Files.readString(sig).contains("<etsi:SignedProperties"));
        assertTrue(verify(conf, sig));
        assertTrue(!verify(conf, tamper(sig)));
    }

    @Test
    void xades2() throws Exception {
        Path conf = conf("sig.XML=XADES2");
        Path sig = sign(conf, "-a", conf.resolve("data.xml").toString(), "signed.xml");
        // The emisor role is expected even though no SignerRole is set.
        assertTrue(Files.readString(sig).contains("<etsi:ClaimedRole>emisor<"));
        // VerifySignature knows sig.XML = XADES or SRI
        Path verifyConf = conf("sig.XML=XADES");
        // The signature path comes from the first folder; only the settings differ.
        assertTrue(verify(verifyConf, sig));
        assertTrue(!verify(verifyConf, tamper(sig)));
    }

    @ParameterizedTest
    @ValueSource(strings = { "ocsp", "crl" })
    void xadesXL(String revocation) throws Exception {
        // Time stamps and revocation values are fetched from the server while signing.
        Pki.startServer();
        Path conf = conf("sig.XML=XADES", "sig.Xades.Profile=XL", "core.TSAClientActive=true",
                "core.VerifyRevocation=" + revocation);
        Path sig = sign(conf, "-a", conf.resolve("data.xml").toString(), "signed.xml");
        String xml = Files.readString(sig);
        // The last two elements depend on the mode: ocsp expects OCSPRef and
        // EncapsulatedOCSPValue, and crl expects CRLRef and EncapsulatedCRLValue.
        for (String part : new String[] { "SignatureTimeStamp", "CompleteCertificateRefs", "SigAndRefsTimeStamp",
                "CertificateValues", revocation.equals("ocsp") ? "OCSPRef" : "CRLRef",
                revocation.equals("ocsp") ? "EncapsulatedOCSPValue" : "EncapsulatedCRLValue" }) {
            assertTrue(xml.contains("<xades:" + part), part + " missing in " + xml);
        }
        assertTrue(verify(conf, sig));
        assertTrue(!verify(conf, tamper(sig)));
    }
}
