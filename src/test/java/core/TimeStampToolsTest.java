/*
 * Requests and verifies time stamps, signs with a time stamp and checks how revocation is
 * reported, running the tools as processes against the test PKI's server. The server is shared and
 * the test order is not fixed, so each test that needs the server starts it itself, and tsaDown
 * stops it first. Each test makes its own configuration folder.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import testsupport.Ism;
import testsupport.Pki;

/**
 * Time stamps and revocation through the 002 tools started by bin/ism, against the stand-in
 * TSA / OCSP / CRL server.
 */
public class TimeStampToolsTest {

    @Test
    void stampThenVerifyGoodAndChangedData() throws Exception {
        Pki.startServer();
        Path conf = Pki.config();
        Path data = Ism.write(conf, "doc.txt", "a document\n");
        // The data file and the TSA address are passed directly; the stamp is written next to the
        // data as doc.txt.stamp.
        Ism.Result r = Ism.run(conf, "GetTimeStamp", data.toString(), Pki.url() + "/tsa");
        assertTrue(r.out.contains("Authority..... ") && r.out.contains("Test TSA"), r.toString());
        assertTrue(r.out.contains("Stamp valid... true"), r.toString());
        Path stamp = conf.resolve("doc.txt.stamp");
        assertTrue(Files.size(stamp) > 0, r.toString());
        // the imprint is SHA-256
        assertEquals("2.16.840.1.101.3.4.2.1", es.evsabex.ism.core.pki.TSAClient.parseTimeStamp(Files.readAllBytes(stamp))
                .getTimeStampInfo().getMessageImprintAlgOID().getId());

        r = Ism.run(conf, "VerifyTimeStamp", data.toString(), stamp.toString());
        assertTrue(r.out.contains("Integrity..... true"), r.toString());

        // Changing the data after stamping makes its digest differ from the imprint, so integrity
        // must be false.
        Files.writeString(data, "another document\n");
        r = Ism.run(conf, "VerifyTimeStamp", data.toString(), stamp.toString());
        assertTrue(r.out.contains("Integrity..... false"), r.toString());
    }

    @Test
    void signWithTimeStampAndVerify() throws Exception {
        Pki.startServer();
        // With the TSA client on, the signature carries a time stamp, which VerifySignature
        // reports after TSA:.
        Path conf = Pki.config("core.VerifyRevocation=none", "core.TSAClientActive=true");
        Path data = Ism.write(conf, "doc.txt", "a document\n");
        Path sig = conf.resolve("doc.p7a");
        Ism.Result r = CommandLineToolsTest.withPin(conf, "1234", "SignFile", "-a", data.toString(), sig.toString());
        assertTrue(r.out.contains("has been generated"), r.toString());
        r = Ism.run(conf, "VerifySignature", sig.toString());
        assertTrue(r.out.contains("OK (") && r.out.contains("TSA: ") && r.out.contains("Test TSA"), r.toString());
    }

    /** A signature by the revoked user, made without a revocation check, is reported revoked by OCSP and by CRL. */
    @Test
    void revokedSignerReported() throws Exception {
        Pki.startServer();
        Path conf = Pki.config("core.VerifyRevocation=none", "core.KeyStore=revoked", "core.KeyStore.user=",
                "core.KeyStore.revoked=PKCS12," + Pki.dir().resolve("revoked.p12"));
        Path data = Ism.write(conf, "doc.txt", "a document\n");
        Path sig = conf.resolve("doc.p7d");
        assertTrue(CommandLineToolsTest.withPin(conf, "1234", "SignFile", data.toString(), sig.toString()).out
                .contains("has been generated"));
        for (String mode : new String[] { "ocsp", "crl" }) {
            // A fresh folder for each mode, with the default key store, since only verification
            // runs here. The signature from the revoked store must give ERROR and no OK under both
            // ocsp and crl.
            Path check = Pki.config("core.VerifyRevocation=" + mode);
            Ism.Result r = Ism.run(check, "VerifySignature", data.toString(), sig.toString());
            assertTrue(r.out.contains("ERROR (") && !r.out.contains("OK ("), mode + ": " + r);
        }
    }

    @Test
    void tsaDown() throws Exception {
        Pki.stopServer();
        Path conf = Pki.config();
        Path data = Ism.write(conf, "doc.txt", "a document\n");
        Ism.Result r = Ism.run(conf, "GetTimeStamp", data.toString(), Pki.url() + "/tsa");
        // With the server down, no stamp may be generated and an exception must be printed.
        assertTrue(!r.out.contains("has been generated") && r.out.contains("ISM exception"), r.toString());
    }
}
