/*
 * Checks certificate status decisions against the OCSP responder, CRL and TSA served by the Pki
 * server. For each revocation mode, the user certificate must pass and the revoked one must fail
 * with a REVOKED verdict. A CRL whose issuer is not in the configured issuer folder, or a server
 * that is down, must instead end in an ISMSystemException, meaning no verdict could be reached.
 * Time stamps are checked inside PKCS#7 and PDF signatures. Server state and Engine settings are
 * shared by all tests, so each changed setting is reset in finally and a stopped server is started
 * again.
 */
package sig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;

import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.Sig;
import testsupport.Pki;

/** Revocation checks against the stand-in OCSP responder and CRL, and time stamps from its TSA. */
public class RevocationTest {

    /**
     * Reads the certificate stored under alias from the key store alias.p12 in the PKI folder,
     * opened with password 1234; Pki.dir makes the folder on first use.
     */
    static X509Certificate cert(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Pki.dir().resolve(alias + ".p12").toFile())) {
            ks.load(in, "1234".toCharArray());
        }
        return (X509Certificate) ks.getCertificate(alias);
    }

    @ParameterizedTest
    @ValueSource(strings = { "ocsp", "crl", "default", "crlmirror" })
    void goodAndRevoked(String mode) throws Exception {
        Sig s = Engine.sig();
        // A server that is still alive is left running, so repeated calls across tests cost
        // nothing.
        Pki.startServer();
        Engine.set("core.VerifyRevocation", mode);
        // No exception means the certificate was judged valid.
        s.assertCertificateValidity(cert("user"));
        ISMCertificateException e = assertThrows(ISMCertificateException.class,
                () -> s.assertCertificateValidity(cert("revoked")));
        // The validity code separates a real revocation verdict from any other certificate
        // failure.
        assertEquals(PKI.CertificateValidity.REVOKED, e.getValidity());
    }

    /** A CRL is accepted only from a CA in core.ValidIssuerCerts when that list is set. */
    @Test
    void crlIssuerOutsideValidIssuerCerts() throws Exception {
        Sig s = Engine.sig();
        Pki.startServer();
        Engine.set("core.VerifyRevocation", "crl");
        // This folder holds only the user certificate, not its CA, so the CA that signs the CRL is
        // missing from the list.
        Path other = Files.createTempDirectory("issuers");
        Files.write(other.resolve("user.cer"), cert("user").getEncoded());
        try {
            // The value takes the form "DIR,<folder>"; the PKI truststore folder holds the issuing
            // CA, so the check passes.
            Engine.set("core.ValidIssuerCerts", "DIR," + Pki.dir().resolve("truststore"));
            s.assertCertificateValidity(cert("user"));
            Engine.set("core.ValidIssuerCerts", "DIR," + other);
            // A system exception, not a certificate exception, is expected: the CRL is refused, so
            // the status cannot be decided.
            assertThrows(ISMSystemException.class, () -> s.assertCertificateValidity(cert("user")));
        } finally {
            // Clears the list so later tests accept CRLs from any CA again.
            Engine.set("core.ValidIssuerCerts", "");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "ocsp", "crl", "default" })
    void responderDown(String mode) throws Exception {
        Sig s = Engine.sig();
        Engine.set("core.VerifyRevocation", mode);
        // stopServer waits for the process to end, so the port is closed before the check runs.
        Pki.stopServer();
        try {
            // Every mode, including default, must fail rather than fall back to treating the
            // certificate as good.
            assertThrows(ISMSystemException.class, () -> s.assertCertificateValidity(cert("user")));
        } finally {
            // Restarts the server for later tests; startServer polls the port for up to about ten
            // seconds.
            Pki.startServer();
        }
    }

    @Test
    void timeStampInPkcs7AndPdf() throws Exception {
        Sig s = Engine.sig();
        Pki.startServer();
        Engine.set("core.TSAClientActive", "true");
        try {
            byte[] p7 = s.sign(Engine.in("data".getBytes()), true).getEncoded();
            VerificationReport r = s.verifySignature(Engine.in(p7));
            // The report text must name the TSA subject CN=Test TSA, which shows that a time stamp
            // was embedded and checked.
            assertTrue(Engine.ok(r) && r.toString().contains("TSA: CN=Test TSA"), r.toString());

            Engine.set("core.SignatureFormat", "PDF");
            byte[] pdf = s.sign(Engine.in(Engine.pdf("Hello", false, null)), true).getEncoded();
            assertTrue(Engine.ok(s.verifySignature("signed.pdf", Engine.in(pdf))));
            // iText reads the signed PDF on its own, apart from the engine, as a second check.
            PdfReader reader = new PdfReader(pdf);
            String name = reader.getAcroFields().getSignatureNames().get(0);
            // verifyTimestampImprint checks that the time stamp's message imprint matches the
            // signature of the first signature field.
            assertTrue(reader.getAcroFields().verifySignature(name).verifyTimestampImprint());
        } finally {
            // Turns time stamping off again for later tests.
            Engine.set("core.TSAClientActive", "false");
        }
    }
}
