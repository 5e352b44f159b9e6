/*
 * Checks PDF signing end to end on the engine from Engine.sig(). Documents are built in memory,
 * signed, read back with PdfReader and verified by the same engine. Engine.sig() resets the
 * format, revocation, timestamp and visible-signature settings on each call, so a test that
 * changes other settings restores them in finally. Tampering upper-cases the first occurrence of
 * the producer text iText, and verification must then fail. Tests that need the field-selection
 * callback or document passwords use CertifiedSignaturePDF directly.
 */
package sig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.Sig;
import es.evsabex.ism.sig.formats.CertifiedSignaturePDF;
import es.evsabex.ism.signaturefield.SignatureFieldParser;

/** PDF signatures: invisible, visible, into a blank field, a second one, password, field marks. */
public class PdfTest {

    static byte[] signPdf(byte[] pdf) throws Exception {
        Sig s = Engine.sig();
        // Set after Engine.sig(), because that call resets the format to PKCS7 every time.
        Engine.set("core.SignatureFormat", "PDF");
        return s.sign(Engine.in(pdf), true).getEncoded();
    }

    static VerificationReport verify(byte[] pdf) throws Exception {
        return Engine.sig().verifySignature("signed.pdf", Engine.in(pdf));
    }

    @Test
    void invisibleWithFreeModeLogo() throws Exception {
        byte[] signed = signPdf(Engine.pdf("Hello PDF", false, null));
        assertTrue(Engine.ok(verify(signed)));
        // The same bytes under an upper-case name must verify too, so the file extension is
        // matched regardless of case.
        assertTrue(Engine.ok(Engine.sig().verifySignature("SIGNED.PDF", Engine.in(signed))));
        PdfReader r = new PdfReader(signed);
        assertEquals(1, r.getAcroFields().getSignatureNames().size());
        // no licence: the product logo (an image with a link) is on page 1
        assertTrue(new String(signed, "ISO-8859-1").contains("/Subtype/Image"));
        // A change inside the signed bytes must make verification fail.
        assertFalse(Engine.ok(verify(Engine.tamper(signed, "iText"))));
    }

    @Test
    void visibleBoxFromSettings() throws Exception {
        Sig s = Engine.sig();
        Engine.set("core.SignatureFormat", "PDF");
        Engine.set("sig.Pdf.VisibleSignature", "true");
        Engine.set("sig.Pdf.VisibleSignature.X", "50");
        Engine.set("sig.Pdf.VisibleSignature.Y", "60");
        Engine.set("sig.Pdf.VisibleSignature.Width", "150");
        Engine.set("sig.Pdf.VisibleSignature.Height", "70");
        try {
            byte[] signed = s.sign(Engine.in(Engine.pdf("Hello PDF", false, null)), true).getEncoded();
            assertTrue(Engine.ok(verify(signed)));
            AcroFields f = new PdfReader(signed).getAcroFields();
            // The engine names its first visible field clicksignVisible0.
            com.itextpdf.text.Rectangle box = f.getFieldPositions("clicksignVisible0").get(0).position;
            assertEquals(50, box.getLeft(), 0.5);
            // The settings are PDF points: the box starts at (50, 60) and is 150 wide.
            assertEquals(60, box.getBottom(), 0.5);
            assertEquals(150, box.getWidth(), 0.5);

            // on all pages of a two-page document: the field is on the last page, page 1 shows its appearance
            Engine.set("core.SignatureFormat", "PDF");
            Engine.set("sig.Pdf.VisibleSignature", "true");
            Engine.set("sig.Pdf.SignaturePosition", "all");
            ByteArrayOutputStream twoPages = new ByteArrayOutputStream();
            com.itextpdf.text.Document d = new com.itextpdf.text.Document();
            com.itextpdf.text.pdf.PdfWriter.getInstance(d, twoPages);
            d.open();
            d.add(new com.itextpdf.text.Paragraph("page one"));
            d.newPage();
            d.add(new com.itextpdf.text.Paragraph("page two"));
            d.close();
            signed = s.sign(Engine.in(twoPages.toByteArray()), true).getEncoded();
            assertTrue(Engine.ok(verify(signed)));
            PdfReader r = new PdfReader(signed);
            // Pages count from 1, so 2 is the last page of the two.
            assertEquals(2, r.getAcroFields().getFieldPositions("clicksignVisible0").get(0).page);
            assertTrue(PdfTextExtractor.getTextFromPage(r, 1).contains("Signed by"), PdfTextExtractor.getTextFromPage(r, 1));
        } finally {
            Engine.set("sig.Pdf.VisibleSignature", "false");
            Engine.set("sig.Pdf.SignaturePosition", "first");
        }
    }

    @Test
    void blankFieldChosenByCallback() throws Exception {
        // Called only to set up the engine and Engine.prefs, which CertifiedSignaturePDF takes.
        Engine.sig();
        CertifiedSignaturePDF pdf = new CertifiedSignaturePDF(Engine.prefs);
        List<String> offered = new ArrayList<>();
        pdf.setSignatureFieldSelectionCallback(fields -> {
            offered.addAll(fields);
            // Returns 0 to take the only offered field; its offered label starts with the field
            // name and may carry more text.
            return 0;
        });
        pdf.create(Engine.in(Engine.pdf("With a field", true, null)), CertifiedSignature.Mode.ATTACHED);
        assertEquals(1, offered.size());
        assertTrue(offered.get(0).startsWith("BlankField"));
        AcroFields f = new PdfReader(pdf.getEncoded()).getAcroFields();
        assertEquals(List.of("BlankField"), f.getSignatureNames());
        // Signing into the field fills it, so no blank signature field is left.
        assertTrue(f.getBlankSignatureNames().isEmpty());
        assertTrue(Engine.ok(verify(pdf.getEncoded())));
    }

    @Test
    void secondSignatureAndEveryRevision() throws Exception {
        byte[] once = signPdf(Engine.pdf("Hello PDF", false, null));
        // Signing an already signed PDF adds a revision, and both signatures must verify.
        byte[] twice = signPdf(once);
        VerificationReport r = verify(twice);
        assertEquals(2, r.getSize(), r.toString());
        assertTrue(Engine.ok(r), r.toString());
        // a change in the first revision breaks the first signature
        assertFalse(Engine.ok(verify(Engine.tamper(twice, "iText"))));
    }

    @Test
    void passwordProtected() throws Exception {
        Engine.sig();
        byte[] protectedPdf = Engine.pdf("Secret", false, "user");
        // without the password the document cannot be opened
        assertThrows(ISMException.class, () -> signPdf(protectedPdf));
        CertifiedSignaturePDF pdf = new CertifiedSignaturePDF(Engine.prefs);
        // With a wrong user password but the right owner password, the document still opens and
        // gets signed.
        pdf.setPasswords("wrong", "owner");
        pdf.create(Engine.in(protectedPdf), CertifiedSignature.Mode.ATTACHED);
        // The signed result stays encrypted and opens with the original user password.
        PdfReader r = new PdfReader(pdf.getEncoded(), "user".getBytes());
        assertTrue(r.isEncrypted());
        assertEquals(1, r.getAcroFields().getSignatureNames().size());
    }

    @Test
    void fieldMarksBecomeSignatureFields() throws Exception {
        Engine.sig();
        byte[] marked = Engine.pdf("Please sign here: {ismsig:Boss}", false, null);
        // The parser finds the {ismsig:Name} mark in the page text; a document without it has no
        // fields.
        assertTrue(new SignatureFieldParser(null, null).hasFields(Engine.in(marked)));
        assertFalse(new SignatureFieldParser(null, null).hasFields(Engine.in(Engine.pdf("no marks", false, null))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SignatureFieldParser(null, null).parseAndOutput(Engine.in(marked), out);
        PdfReader r = new PdfReader(out.toByteArray());
        assertEquals(List.of("Boss"), r.getAcroFields().getBlankSignatureNames());
        // The mark becomes a blank field named after it, and its text is removed from the page.
        assertFalse(PdfTextExtractor.getTextFromPage(r, 1).contains("{ismsig"));

        CertifiedSignaturePDF pdf = new CertifiedSignaturePDF(Engine.prefs);
        // Index 0 picks the only blank field, Boss, which then becomes a signed field.
        pdf.setSignatureFieldSelectionCallback(fields -> 0);
        pdf.create(Engine.in(out.toByteArray()), CertifiedSignature.Mode.ATTACHED);
        assertEquals(List.of("Boss"), new PdfReader(pdf.getEncoded()).getAcroFields().getSignatureNames());
        assertTrue(Engine.ok(verify(pdf.getEncoded())));
    }
}
