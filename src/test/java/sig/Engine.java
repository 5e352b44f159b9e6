package sig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfWriter;

import es.evsabex.ism.core.callbacks.CallbackRegistry;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.Sig;
import testsupport.Pki;

/**
 * The signature engine in this JVM, set up once on the test PKI (user.p12, PIN 1234 given by a PIN
 * callback, no licence: free mode). Tests change settings in memory through {@link #set}.
 */
class Engine {

    static Sig sig;
    static ISMPreferences prefs;
    static Path conf;

    static synchronized Sig sig() throws Exception {
        if (sig == null) {
            Pki.startServer();
            conf = Pki.config("sig.CRLMirrorURL=" + Pki.url() + "/crl");
            // ISMPreferences reads $HOME/ism.properties first
            System.setProperty("user.home", conf.toString());
            System.setProperty("java.awt.headless", "true");
            CallbackRegistry.getInstance().setPinEntryCallback(device -> "1234");
            // standin.TestPki (run in this JVM) appended BouncyCastle last; the engine puts it second
            java.security.Security.removeProvider("BC");
            prefs = ISMPreferences.getInstance();
            sig = Sig.getInstance();
        }
        set("core.SignatureFormat", "PKCS7");
        set("core.VerifyRevocation", "none");
        set("core.TSAClientActive", "false");
        set("sig.Pdf.VisibleSignature", "false");
        return sig;
    }

    static void set(String key, String value) throws Exception {
        prefs.setProperty(key, value);
    }

    static ByteArrayInputStream in(byte[] b) {
        return new ByteArrayInputStream(b);
    }

    static boolean ok(VerificationReport r) {
        return r != null && r.getSize() > 0 && r.allSignaturesCorrect();
    }

    /** A copy of b with the first occurrence of what changed to its upper case. */
    static byte[] tamper(byte[] b, String what) {
        byte[] c = b.clone();
        byte[] w = what.getBytes();
        for (int i = 0; i + w.length <= c.length; i++) {
            int j = 0;
            while (j < w.length && c[i + j] == w[j]) {
                j++;
            }
            if (j == w.length) {
                c[i] = (byte) Character.toUpperCase((char) c[i]);
                return c;
            }
        }
        throw new IllegalArgumentException(what + " not found");
    }

    /** A one-page PDF holding text, optionally a blank signature field "BlankField" and passwords. */
    static byte[] pdf(String text, boolean field, String userPassword) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document d = new Document();
        PdfWriter w = PdfWriter.getInstance(d, out);
        if (userPassword != null) {
            w.setEncryption(userPassword.getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING,
                    PdfWriter.ENCRYPTION_AES_128);
        }
        d.open();
        d.add(new Paragraph(text));
        if (field) {
            PdfFormField f = PdfFormField.createSignature(w);
            f.setWidget(new Rectangle(100, 100, 300, 160), null);
            f.setFlags(PdfAnnotation.FLAGS_PRINT);
            f.setFieldName("BlankField");
            f.setPage(1);
            w.addAnnotation(f);
        }
        d.close();
        return out.toByteArray();
    }
}
