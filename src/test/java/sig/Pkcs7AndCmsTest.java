/*
 * Signs two fixed ASCII strings with a Sig from Engine and checks that verification accepts each
 * signature and rejects changed bytes or the wrong content. PKCS#7 is exercised with the content
 * inside the signature (attached), with the content passed apart (detached), and by adding a
 * second signature to an existing one. CMS is exercised attached and detached, including with a
 * non-default digest. Engine.set changes settings that later calls on the same Sig go by, so a
 * test that changes a digest restores it in a finally block.
 */
package sig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.Sig;

/** PKCS#7 and CMS signatures made and verified by the engine. */
public class Pkcs7AndCmsTest {

    static final byte[] DATA = "some data to sign\n".getBytes();
    static final byte[] OTHER = "other data\n".getBytes();

    @Test
    void pkcs7Attached() throws Exception {
        Sig s = Engine.sig();
        // The boolean true asks for the content to be carried inside the signature; getEncoded
        // gives the bytes that verification reads back.
        byte[] p7 = s.sign(Engine.in(DATA), true).getEncoded();
        VerificationReport r = s.verifySignature(Engine.in(p7));
        assertTrue(Engine.ok(r), r.toString());
        // Because the signature is attached, the report returns the signed bytes themselves, which
        // must equal DATA.
        assertEquals(new String(DATA), new String(r.getSignedContent()));
        // A copy altered by Engine.tamper at the text "some data" must not verify.
        assertFalse(Engine.ok(s.verifySignature(Engine.in(Engine.tamper(p7, "some data")))));
    }

    @Test
    void pkcs7Detached() throws Exception {
        Sig s = Engine.sig();
        // With false the content is left out, so each check below passes the data as a separate
        // first stream.
        byte[] p7 = s.sign(Engine.in(DATA), false).getEncoded();
        assertTrue(Engine.ok(s.verifySignature(Engine.in(DATA), Engine.in(p7))));
        assertFalse(Engine.ok(s.verifySignature(Engine.in(OTHER), Engine.in(p7))));
    }

    @Test
    void pkcs7ReSign() throws Exception {
        Sig s = Engine.sig();
        byte[] old = s.sign(Engine.in(DATA), true).getEncoded();
        // Giving the data together with an existing signature adds a second signature over the
        // same data rather than starting a new one.
        CertifiedSignature re = s.sign(Engine.in(DATA), Engine.in(old));
        VerificationReport r = s.verifySignature(Engine.in(re.getEncoded()));
        // Two entries are expected: the signer of old and the new signer.
        assertEquals(2, r.getSize(), r.toString());
        assertTrue(Engine.ok(r), r.toString());
        // the old signature does not match other data: nothing is signed
        assertThrows(ISMException.class, () -> s.sign(Engine.in(OTHER), Engine.in(old)));
    }

    @Test
    void cmsAttachedAndDetached() throws Exception {
        Sig s = Engine.sig();
        Engine.set("core.SignatureFormat", "CMS");
        // After the switch to CMS the same true/false choice again gives attached and detached
        // forms.
        byte[] att = s.sign(Engine.in(DATA), true).getEncoded();
        assertTrue(Engine.ok(s.verifySignature(Engine.in(att))));
        byte[] det = s.sign(Engine.in(DATA), false).getEncoded();
        assertTrue(Engine.ok(s.verifySignature(Engine.in(DATA), Engine.in(det))));
        assertFalse(Engine.ok(s.verifySignature(Engine.in(OTHER), Engine.in(det))));
    }

    /** CMS verification digests the data with the configured algorithm, as signing does. */
    @Test
    void cmsDetachedWithConfiguredDigest() throws Exception {
        Sig s = Engine.sig();
        Engine.set("core.SignatureFormat", "CMS");
        // MD5 differs from the SHA1 restored below, so a verifier that digested with a fixed
        // algorithm instead of the configured one would fail here.
        Engine.set("core.Digest", "MD5");
        try {
            byte[] det = s.sign(Engine.in(DATA), false).getEncoded();
            assertTrue(Engine.ok(s.verifySignature(Engine.in(DATA), Engine.in(det))));
        } finally {
            // Restores SHA1 so that tests run later on the shared settings do not sign with MD5.
            Engine.set("core.Digest", "SHA1");
        }
    }
}
