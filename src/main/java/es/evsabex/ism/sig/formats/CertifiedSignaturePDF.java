/*
 * Signs PDF documents with detached PKCS#7 signatures written as incremental updates through
 * iText, and verifies the signatures a PDF already holds. Local signing runs computeDataToSign,
 * which opens the PDF, prepares the signature dictionary and visible appearance, reserves the
 * Contents hole and returns the bytes around it. It then runs attachSignature, which puts the
 * encoded PKCS#7 into that hole; create chains both steps. The server-side pair splits the same
 * steps over two calls and keeps the prepared document in a temporary file between them. Each pair
 * shares pdfReader, osSignedPdf and either pdfSignatureAppearance or originalTemporalFile, so its
 * two halves must run in order on one instance or share the file. Verification checks each
 * signature in revision order and validates each signer certificate on its own thread into one
 * report.
 */
package es.evsabex.ism.sig.formats;

import com.itextpdf.text.Annotation;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.UnrecognizedCAException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.pki.SignableData;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.IReportItem;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.core.types.VerificationReportItem;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.manufacturer.ManufacturerFactory;
import es.evsabex.ism.sig.service.IdentityService;
import es.evsabex.ism.sig.service.ValidationResponseList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Instances hold per-document state (reader, appearance, output buffer, signed bytes, cached
 * signer certificates), so each call that loads a new PDF replaces what an earlier call left.
 */
public class CertifiedSignaturePDF extends BaseCertifiedSignature {
    /**
     * The text becomes an extra line under the signer and date lines of the visible signature
     * text; null leaves the line out.
     */
    public void setDelegationText(final String delegationText) {
        this.delegationText = delegationText;
    }
    
    /**
     * Width in PDF points that the product logo is scaled to; addProductLogo derives the height
     * from the image's aspect ratio.
     */
    private static final int LOGO_WIDTH = 100;
    /**
     * Byte size of the Contents buffer on the server-side attach path; written as hex it needs
     * 65536 characters plus the two angle brackets, which is the 65538 reserved by the server-side
     * preClose calls.
     */
    private static final int CONTENTS_SIZE = 32768;
    private String delegationText = null;
    /**
     * Reader of the most recent PDF loaded; computeDataToSign, the server-side methods, parse and
     * obtainFirstRevision each replace it.
     */
    private PdfReader pdfReader;
    /**
     * Bytes of the finished signed PDF after an attach step, or of the document read by parse or
     * obtainFirstRevision; getEncoded and the no-argument verify methods read it.
     */
    private byte[] signedpdf;
    /**
     * Cache filled by the first getSignerCertificates call that succeeds; nothing resets it, so
     * later documents on the same instance still get the first result.
     */
    private CertificateWrapper[] signerCertificates;
    
    /**
     * Reads the visible-signature settings from the preferences; any Throwable there, errors
     * included, falls back to default options so that bad settings do not stop construction.
     */
    public CertifiedSignaturePDF(final ISMPreferences prefs) throws ISMSystemException {
        super(prefs);
        try {
            this.visibleOptions = new VisibleSignatureOptions(prefs);
        }
        catch (Throwable t) {
            this.visibleOptions = new VisibleSignatureOptions();
        }
    }
    
    /**
     * Loads an existing signed PDF at construction; parse applies its rules, including the
     * rejection of a PDF without signatures.
     */
    public CertifiedSignaturePDF(final ISMPreferences prefs, final InputStream aStream) throws ISMParametersException, ISMSystemException {
        this(prefs);
        this.parse(aStream);
    }
    
    public File getTemporalFile() {
        return this.originalTemporalFile;
    }
    
    /**
     * Needed when attachSignatureServerSide runs on a different instance than the compute step: it
     * must point at the temporary file that computeDataToSignServerSide created, as
     * getTemporalFile reports it.
     */
    public void setTemporalFile(final File temporalFile) {
        this.originalTemporalFile = temporalFile;
    }
    
    public void setTemporalFile(final String temporalFile) {
        this.originalTemporalFile = new File(temporalFile);
    }
    
    /**
     * createPdfReader tries the passwords in the given order whenever a PDF is opened, and the
     * first one that opens it is used.
     */
    public void setPasswords(final String... passwords) {
        this.passwords = Arrays.asList(passwords);
    }
    
    /**
     * A null reason or location, the default, is replaced from the preferences when the signature
     * dictionary is built.
     */
    public void setReason(final String reason) {
        this.reason = reason;
    }
    
    public void setLocation(final String location) {
        this.location = location;
    }
    
    public void setVisibleSignatureOptions(final VisibleSignatureOptions options) {
        this.visibleOptions = options;
    }
    
    /**
     * Takes the signer certificate from the signature device, which loadCertificate has the
     * identity service validate, and then signs with it.
     */
    @NeedLicense(feature = "sig.pdf")
    @Override
    public void create(final InputStream dataToSign, final CertifiedSignature.Mode mode) throws ISMException {
        final X509Certificate signerCert = this.loadCertificate();
        this.create(dataToSign, mode, signerCert);
    }
    
    /**
     * The mode argument is not consulted: the PKCS#7 is always built detached over the range bytes
     * returned by computeDataToSign, and attachSignature then embeds it and fills signedpdf.
     */
    @NeedLicense(feature = "sig.pdf")
    @Override
    public void create(final InputStream dataToSign, final CertifiedSignature.Mode mode, final X509Certificate signerCert) throws ISMException {
        final byte[] content = this.computeDataToSign(dataToSign, signerCert);
        final InputStream toSign = new ByteArrayInputStream(content);
        final CertifiedSignaturePKCS7 p7 = new CertifiedSignaturePKCS7(this.prefs);
        p7.setSignatureDevice(this.getSignatureDevice());
        p7.create(toSign, CertifiedSignature.Mode.DETACHED, signerCert);
        final byte[] encodedPkcs7 = p7.getEncoded();
        this.attachSignature(encodedPkcs7);
        try {
            // createPdfReader has already read the stream to its end; a failure to close it is
            // ignored, since the signed bytes are already in signedpdf.
            dataToSign.close();
        }
        catch (IOException e) {}
    }
    
    /**
     * Fills only the layer-2 text for server-side signing and sets no image. A null certificate
     * gives a fixed notice instead of signer details, and any failure becomes
     * VISIBLE_UNSPECIFIED_ERROR.
     */
    private void setImageAndTextServerSide(final PdfSignatureAppearance sap, final X509Certificate cert) throws ISMException {
        try {
            if (cert != null) {
                String text = GetText.getString("VISIBLE.SIGNEDBY") + ": " + CertificateInfo.getSubjectFields(cert).getField("CN") + "\n";
                final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // The date is whatever sign date the appearance holds at this moment; the
                // server-side callers set their own sign date only after this call returns.
                text = text + GetText.getString("VISIBLE.DATE") + ": " + sd.format(sap.getSignDate().getTime()) + "\n";
                if (this.delegationText != null) {
                    text = text + this.delegationText + "\n";
                }
                sap.setLayer2Text(text);
            }
            else {
                final String text = "No signing certificate was provided";
                sap.setLayer2Text(text);
            }
        }
        catch (Exception e) {
            throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", e, "Some error happened during visible signature server side image processing");
        }
    }
    
    /**
     * Sets the description layer of a visible signature from visibleOptions: an optional stretched
     * image, then the signer CN, date and delegation text unless info is off. A null certificate
     * leaves the appearance untouched. ISMExceptions pass through unchanged; any other failure,
     * such as an unreadable image file, becomes VISIBLE_UNSPECIFIED_ERROR.
     */
    private void setImageAndText(final PdfSignatureAppearance sap, final X509Certificate cert) throws ISMException {
        if (cert != null) {
            try {
                sap.setAcro6Layers(true);
                sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
                Image objImage = null;
                if (this.visibleOptions.isUseImage()) {
                    BufferedImage bufImage = null;
                    final File imageFile = this.visibleOptions.getImageFile();
                    if (imageFile == null) {
                        throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", null, "Visible signature image not found.");
                    }
                    bufImage = ImageIO.read(this.visibleOptions.getImageFile());
                    // The image is stretched to the box size from the options.
                    final java.awt.Image tmpImage = bufImage.getScaledInstance(Math.round(this.visibleOptions.getWidth()), Math.round(this.visibleOptions.getHeight()), java.awt.Image.SCALE_SMOOTH);
                    objImage = Image.getInstance(tmpImage, null);
                    if (objImage != null) {
                        sap.setImage(objImage);
                    }
                }
                // With info turned off, the layer-2 text is set to an empty string instead of the
                // signer lines.
                if (!this.visibleOptions.isInfo()) {
                    sap.setLayer2Text("");
                }
                else {
                    String text = GetText.getString("VISIBLE.SIGNEDBY") + ": " + CertificateInfo.getSubjectFields(cert).getField("CN") + "\n";
                    final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    text = text + GetText.getString("VISIBLE.DATE") + ": " + sd.format(sap.getSignDate().getTime()) + "\n";
                    if (this.delegationText != null) {
                        text = text + this.delegationText + "\n";
                    }
                    sap.setLayer2Text(text);
                }
            }
            catch (ISMException e) {
                throw e;
            }
            catch (Exception e2) {
                throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", e2, "Some error happened during visible signature image processing");
            }
        }
    }
    
    /**
     * Counts the existing signatures whose names start with "clicksignVisible", case-sensitively;
     * addVisibleSignature uses the count for both the offset and the field-name suffix of the next
     * box. Names such as "clicksignvisible1" from addVisibleSignatureServerSide do not match.
     */
    int getClickSignVisibleSignaturesAmount(final ArrayList<String> signatureNames) {
        int counter = 0;
        for (final String name : signatureNames) {
            if (name.startsWith("clicksignVisible")) {
                ++counter;
            }
        }
        return counter;
    }
    
    public byte[] computeDataToSign(final InputStream dataToSign, final X509Certificate cert) throws ISMException {
        return this.computeDataToSign(dataToSign, cert, null);
    }
    
    /**
     * Prepares an incremental signature on the PDF and returns the bytes to be signed. A fieldName
     * that names a blank signature field places the signature there; with no fieldName, the
     * selection callback, if set, may pick a field; otherwise a new box is drawn from
     * visibleOptions. The appearance and the output buffer stay on the instance for
     * attachSignature.
     */
    public byte[] computeDataToSign(final InputStream dataToSign, final X509Certificate cert, final String fieldName) throws ISMException {
        try {
            this.pdfReader = this.createPdfReader(dataToSign);
            // createPdfReader rejects a rebuilt PDF only when no passwords are set; this check
            // refuses it on the password path too.
            if (this.pdfReader.isRebuilt()) {
                throw new IOException("PDF contains errors and cannot be signed");
            }
            final ArrayList<String> signatureNames = this.pdfReader.getAcroFields().getSignatureNames();
            int clicksignVisibleSignatures = 0;
            // A missing name list counts as zero. A document with at least one signature counts as
            // signed, which triggers the multiple-signature check and the clicksignVisible count,
            // and skips the logo further down.
            final int nSignatures = (signatureNames == null) ? 0 : signatureNames.size();
            final boolean isSigned = nSignatures > 0;
            if (isSigned) {
                this.assertAllowedMultipleSignature();
                clicksignVisibleSignatures = this.getClickSignVisibleSignaturesAmount(signatureNames);
            }
            this.osSignedPdf = new ByteArrayOutputStream();
            // A null temporary file keeps the work in memory. The last argument selects append
            // mode, so the signature goes into an incremental update and earlier signatures keep
            // covering their own revisions; '\0' keeps the PDF version.
            final PdfStamper stamper = PdfStamper.createSignature(this.pdfReader, this.osSignedPdf, '\0', null, true);
            // The page 1 size is used for the logo corner even when the visible signature goes on
            // another page.
            final Rectangle pageSize = this.pdfReader.getPageSize(1);
            final float pageHeight = pageSize.getHeight();
            final float pageWidth = pageSize.getWidth();
            // The product logo is stamped only on a PDF that has no signatures yet, 4 points in
            // from the top-right corner of page 1.
            if (!isSigned) {
                final Image logo = this.getLogo();
                if (logo != null) {
                    final float margin = 4.0f;
                    this.addProductLogo(stamper, pageHeight - margin, pageWidth - margin, logo);
                }
            }
            this.pdfSignatureAppearance = stamper.getSignatureAppearance();
            // certs is null when there is no certificate, which later skips the Name entry in the
            // signature dictionary.
            X509Certificate[] certs = { cert };
            if (cert == null) {
                certs = null;
            }
            this.pdfSignatureAppearance.setCertificate(cert);
            boolean addVisible = true;
            // With an explicit field name the callback is never consulted; if no blank field
            // matches, addVisible stays true and a new box from visibleOptions is drawn instead.
            if (fieldName != null) {
            final AcroFields acroFields = this.pdfReader.getAcroFields();
            final ArrayList<String> signFieldNames = acroFields.getBlankSignatureNames();
            if (signFieldNames.size() > 0) {
                for (final String name : signFieldNames) {
                    if (name.equals(fieldName)) {
                        this.pdfSignatureAppearance.setVisibleSignature(fieldName);
                        this.setImageAndText(this.pdfSignatureAppearance, cert);
                    
                        addVisible = false;						
                        break;
                    }
                }
            }
            } else if (this.signatureFieldSelectionCallback != null) {
                // The callback receives one entry per blank field, built from the field's first
                // widget, e.g. "Sig1 (page: 2 x: 100 y: 50 )". It is not called at all when the
                // PDF has no blank signature fields, and the default box is added then.
                final AcroFields acroFields = this.pdfReader.getAcroFields();
                final ArrayList<String> signFieldNames = acroFields.getBlankSignatureNames();
                final ArrayList<String> decoratedFields = new ArrayList<String>();
                if (signFieldNames.size() > 0) {
                    for (final String name : signFieldNames) {
                        final List<AcroFields.FieldPosition> p = acroFields.getFieldPositions(name);
                        final AcroFields.FieldPosition p2 = p.get(0);
                        decoratedFields.add(name + " (page: " + p2.page + " x: " + (int)p2.position.getLeft() + " y: " + (int)p2.position.getBottom() + " )");
                    }
                    // The returned index selects from signFieldNames, which has the same order as
                    // the decorated list.
                    final int selectedIndex = this.signatureFieldSelectionCallback.selectSignatureField(decoratedFields);
                    if (selectedIndex >= 0) {
                        this.pdfSignatureAppearance.setVisibleSignature(signFieldNames.get(selectedIndex));
                        this.setImageAndText(this.pdfSignatureAppearance, cert);
                        
                        addVisible = false;						
                    } else if (selectedIndex == -1) {
                        // -1 means signing without any visible box; any other negative value
                        // leaves addVisible true, so the default box is drawn.
                        addVisible = false;						
                    }
                }
            }
            if (addVisible) {
                this.addVisibleSignature(clicksignVisibleSignatures, this.visibleOptions, cert);
            }
            final Calendar cal = Calendar.getInstance();
            // The Adobe.PPKLite filter with the adbe.pkcs7.detached subfilter matches the detached
            // PKCS#7 that create builds.
            final PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            dic.setDate(new PdfDate(cal));
            // Reason and location come from the setters or, when unset, from the preferences;
            // either one may end up absent.
            this.addReasonAndLocation(this.prefs, dic);
            if (certs != null) {
                final CertificateInfo.X500Name subject = CertificateInfo.getSubjectFields(certs[0]);
                final String commonName = subject.getField("CN");
                dic.setName(commonName);
            }
            this.pdfSignatureAppearance.setCryptoDictionary(dic);
            // Reserves 32770 characters for Contents: 16384 signature bytes written as hex take
            // 32768, plus the two angle brackets. attachSignature pads to exactly 16384 bytes, so
            // the two numbers must change together.
            final HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
            exc.put(PdfName.CONTENTS, new Integer(32770));
            // preClose fixes the byte layout and ByteRange; getRangeStream then yields every byte
            // except the reserved Contents hole, and those bytes are what gets hashed and signed.
            this.pdfSignatureAppearance.preClose(exc);
            final InputStream toSign = this.pdfSignatureAppearance.getRangeStream();
            // The range bytes are kept in signedContent so that getSignedContent can return what
            // was signed.
            this.signedContent = new SignableData(toSign);
            return this.signedContent.getEncoded();
        }
        catch (ISMException e) {
            throw e;
        }
        catch (IllegalArgumentException e2) {
            // Any IllegalArgumentException raised in the try is reported as a password-protected
            // PDF. The BadPasswordException clause must stay above the IOException one, because it
            // is a subtype of it.
            throw new ISMSystemException("SYSTEM.PDF_PASSWORD_PROTECTED", e2, null);
        }
        catch (BadPasswordException e3) {
            throw new ISMSystemException("SYSTEM.PDF_PASSWORD_ERROR", e3, null);
        }
        catch (IOException e4) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e4, null);
        }
        catch (Exception e5) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e5, null);
        }
    }
    
    /**
     * First half of field-based server-side signing: prepares the signature in a fresh temporary
     * file kept in originalTemporalFile and returns the bytes to sign. No logo, callback, reason,
     * location or Name entry is added here, and if fieldName matches no blank field the signature
     * is invisible.
     */
    public byte[] computeDataToSignServerSide(final InputStream dataToSign, final X509Certificate cert, final String fieldName) throws ISMException {
        try {
            this.pdfReader = this.createPdfReader(dataToSign);
            if (this.pdfReader.isRebuilt()) {
                throw new IOException("PDF contains errors and cannot be signed");
            }
            final AcroFields acroFields = this.pdfReader.getAcroFields();
            this.osSignedPdf = new ByteArrayOutputStream();
            // The file outlives this call: attachSignatureServerSide later writes the signature
            // into it, so nothing may delete it in between.
            this.originalTemporalFile = File.createTempFile("tempdf", ".tmp.pdf");
            final PdfStamper stp = PdfStamper.createSignature(this.pdfReader, this.osSignedPdf, '\0', this.originalTemporalFile, true);
            final PdfSignatureAppearance sap = stp.getSignatureAppearance();
            if (fieldName != null) {
                final ArrayList<String> signFieldNames = acroFields.getBlankSignatureNames();
                if (signFieldNames.size() > 0) {
                    for (final String name : signFieldNames) {
                        if (name.equals(fieldName)) {
                            sap.setVisibleSignature(fieldName);
                            this.setImageAndTextServerSide(sap, cert);
                            break;
                        }
                    }
                }
            }
            // The sign date goes into the dictionary's date entry; attachSignatureServerSide takes
            // its own new date when it rebuilds the layout.
            sap.setSignDate(new GregorianCalendar());
            sap.setAcro6Layers(true);
            final PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            dic.setDate(new PdfDate(sap.getSignDate()));
            sap.setCryptoDictionary(dic);
            final HashMap exc = new HashMap();
            // 65538 reserves room for a 32768-byte Contents value in hex, matching the
            // CONTENTS_SIZE buffer used by the attach step.
            exc.put(PdfName.CONTENTS, new Integer(65538));
            sap.preClose(exc);
            final InputStream toSign = sap.getRangeStream();
            this.signedContent = new SignableData(toSign);
            return this.signedContent.getEncoded();
        }
        catch (ISMException e) {
            throw e;
        }
        catch (IllegalArgumentException e2) {
            throw new ISMSystemException("SYSTEM.PDF_PASSWORD_PROTECTED", e2, null);
        }
        catch (BadPasswordException e3) {
            throw new ISMSystemException("SYSTEM.PDF_PASSWORD_ERROR", e3, null);
        }
        catch (IOException e4) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e4, null);
        }
        catch (Exception e5) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e5, null);
        }
    }
    
    /**
     * Coordinate-based form of the server-side compute step: draws a text-only box at the given
     * rectangle on page 1 or, for "last", on the last page. The matching attachSignatureServerSide
     * rebuilds this layout from its own arguments, so it needs the same PDF, coordinates and page.
     */
    public byte[] computeDataToSignServerSide(final InputStream dataToSign, final X509Certificate cert, final int x, final int y, final int width, final int height, final String page) throws ISMException {
        try {
            this.pdfReader = this.createPdfReader(dataToSign);
            if (this.pdfReader.isRebuilt()) {
                throw new IOException("PDF contains errors and cannot be signed");
            }
            this.pdfReader.getAcroFields();
            this.osSignedPdf = new ByteArrayOutputStream();
            this.originalTemporalFile = File.createTempFile("tempdf", ".tmp.pdf");
            final PdfStamper stp = PdfStamper.createSignature(this.pdfReader, this.osSignedPdf, '\0', this.originalTemporalFile, true);
            final PdfSignatureAppearance sap = stp.getSignatureAppearance();
            // This replaces visibleOptions on the instance with defaults, info on and image off,
            // and later calls on the same object inherit them.
            this.addVisibleSignatureServerSide(sap, x, y, width, height, page, cert);
            sap.setSignDate(new GregorianCalendar());
            sap.setAcro6Layers(true);
            final PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            dic.setDate(new PdfDate(sap.getSignDate()));
            sap.setCryptoDictionary(dic);
            final HashMap exc = new HashMap();
            exc.put(PdfName.CONTENTS, new Integer(65538));
            sap.preClose(exc);
            final InputStream toSign = sap.getRangeStream();
            this.signedContent = new SignableData(toSign);
            return this.signedContent.getEncoded();
        }
        catch (ISMException e) {
            throw e;
        }
        catch (IllegalArgumentException e2) {
            throw new ISMSystemException("SYSTEM.PDF_PASSWORD_PROTECTED", e2, null);
        }
        catch (BadPasswordException e3) {
            throw new ISMSystemException("SYSTEM.PDF_PASSWORD_ERROR", e3, null);
        }
        catch (IOException e4) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e4, null);
        }
        catch (Exception e5) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e5, null);
        }
    }
    
    /**
     * Second half of field-based server-side signing. It reopens the same PDF and rebuilds the
     * signature layout against a throwaway temporary file. It then swaps the appearance's private
     * file handle for originalTemporalFile, so close writes the padded signature into the document
     * that computeDataToSignServerSide prepared. The result goes to signedpdf, and the prepared
     * file is then deleted.
     */
    public void attachSignatureServerSide(final byte[] signature, final InputStream dataToSign, final String fieldName) throws ISMSystemException, ISMException {
        // 32768 zero bytes; the signature is copied to the front and the rest stays zero, so it
        // fills the 65538-character hole exactly. A longer signature makes arraycopy throw, which
        // surfaces as SYSTEM.IOEXCEPTION.
        final byte[] contents = new byte[CONTENTS_SIZE];
        File temporalFile = null;
        try {
            this.pdfReader = this.createPdfReader(dataToSign);
            this.osSignedPdf = new ByteArrayOutputStream();
            // This file only receives the layout rebuilt by preClose; it is deleted once the
            // handle swap below replaces it.
            temporalFile = File.createTempFile("tempdf", ".garbage.pdf");
            final PdfStamper stp = PdfStamper.createSignature(this.pdfReader, this.osSignedPdf, '\0', temporalFile, true);
            final PdfSignatureAppearance sap = stp.getSignatureAppearance();
            final AcroFields acroFields = this.pdfReader.getAcroFields();
            // The signer certificate for the visible text is taken from the first signer of the
            // supplied PKCS#7, so the PKCS#7 is parsed only when a field is named.
            if (fieldName != null && !fieldName.equals("")) {
                final CertifiedSignaturePKCS7 p7 = new CertifiedSignaturePKCS7(this.prefs, new ByteArrayInputStream(signature));
                final ArrayList<String> signFieldNames = acroFields.getBlankSignatureNames();
                if (signFieldNames.size() > 0) {
                    for (final String name : signFieldNames) {
                        if (name.equals(fieldName)) {
                            sap.setVisibleSignature(fieldName);
                            this.setImageAndTextServerSide(sap, p7.getSignerCertificates()[0].getCertificate());
                            break;
                        }
                    }
                }
            }
            sap.setSignDate(new GregorianCalendar());
            sap.setAcro6Layers(true);
            final PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            dic.setDate(new PdfDate(sap.getSignDate()));
            sap.setCryptoDictionary(dic);
            final HashMap exc = new HashMap();
            exc.put(PdfName.CONTENTS, new Integer(65538));
            sap.preClose(exc);
            // Point the appearance back at the temporary file prepared when the data to sign was computed
            final Field precLosedField = PdfSignatureAppearance.class.getDeclaredField("raf");
            precLosedField.setAccessible(true);
            final RandomAccessFile raf = (RandomAccessFile)precLosedField.get(sap);
            // The throwaway file's handle is closed before the file is deleted; the replacement
            // handle is opened read-write because close writes the Contents value through it.
            raf.close();
            temporalFile.delete();
            precLosedField.set(sap, new RandomAccessFile(this.originalTemporalFile.getAbsolutePath(), "rw"));
            System.arraycopy(signature, 0, contents, 0, signature.length);
            final PdfDictionary dic2 = new PdfDictionary();
            dic2.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
            // close writes the Contents value through the swapped-in handle, and osSignedPdf then
            // holds the signed document that is copied into signedpdf.
            sap.close(dic2);
            this.signedpdf = this.osSignedPdf.toByteArray();
            // The prepared file is removed only on success; on failure it is kept, and only the
            // throwaway file is deleted.
            this.originalTemporalFile.delete();
        }
        catch (Exception e) {
            // Every failure here, password and IO errors included, is reported as
            // SYSTEM.IOEXCEPTION, unlike the finer codes of the compute steps.
            if (temporalFile != null) {
                temporalFile.delete();
            }
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
    }
    
    /**
     * Coordinate-based counterpart of the attach step; the PKCS#7 is always parsed here, because
     * its first signer certificate fills the box text.
     */
    public void attachSignatureServerSide(final byte[] signature, final InputStream dataToSign, final int x, final int y, final int width, final int height, final String page) throws ISMSystemException, ISMException {
        final byte[] contents = new byte[CONTENTS_SIZE];
        File temporalFile = null;
        try {
            this.pdfReader = this.createPdfReader(dataToSign);
            this.osSignedPdf = new ByteArrayOutputStream();
            temporalFile = File.createTempFile("tempdf", ".garbage.pdf");
            final PdfStamper stp = PdfStamper.createSignature(this.pdfReader, this.osSignedPdf, '\0', temporalFile, true);
            final PdfSignatureAppearance sap = stp.getSignatureAppearance();
            final CertifiedSignaturePKCS7 p7 = new CertifiedSignaturePKCS7(this.prefs, new ByteArrayInputStream(signature));
            // Rebuilds the box with the same arguments that the compute step was given for this
            // document.
            this.addVisibleSignatureServerSide(sap, x, y, width, height, page, p7.getSignerCertificates()[0].getCertificate());
            sap.setSignDate(new GregorianCalendar());
            sap.setAcro6Layers(true);
            final PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            dic.setDate(new PdfDate(sap.getSignDate()));
            sap.setCryptoDictionary(dic);
            final HashMap exc = new HashMap();
            exc.put(PdfName.CONTENTS, new Integer(65538));
            sap.preClose(exc);
            // Point the appearance back at the temporary file prepared when the data to sign was computed
            final Field precLosedField = PdfSignatureAppearance.class.getDeclaredField("raf");
            precLosedField.setAccessible(true);
            final RandomAccessFile raf = (RandomAccessFile)precLosedField.get(sap);
            raf.close();
            temporalFile.delete();
            precLosedField.set(sap, new RandomAccessFile(this.originalTemporalFile.getAbsolutePath(), "rw"));
            System.arraycopy(signature, 0, contents, 0, signature.length);
            final PdfDictionary dic2 = new PdfDictionary();
            dic2.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
            sap.close(dic2);
            this.signedpdf = this.osSignedPdf.toByteArray();
            this.originalTemporalFile.delete();
        }
        catch (Exception e) {
            if (temporalFile != null) {
                temporalFile.delete();
            }
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
    }
    
    /**
     * Called only when the PDF being signed already carries at least one signature; its body is
     * empty.
     */
    @NeedLicense(feature = "sig.multiple")
    private void assertAllowedMultipleSignature() {
    }
    
    /**
     * Completes computeDataToSign on the same instance, whose pdfSignatureAppearance and
     * osSignedPdf must still hold that call's state. The PKCS#7 is zero-padded to 16384 bytes to
     * fill the 32770-character hole exactly; a longer one makes arraycopy throw
     * IndexOutOfBoundsException, which is not caught here.
     */
    public void attachSignature(final byte[] encodedPkcs7) throws ISMSystemException, ISMException {
        try {
            final PdfDictionary dic = new PdfDictionary();
            final byte[] out = new byte[16384];
            System.arraycopy(encodedPkcs7, 0, out, 0, encodedPkcs7.length);
            dic.put(PdfName.CONTENTS, new PdfString(out).setHexWriting(true));
            this.pdfSignatureAppearance.close(dic);
            this.signedpdf = this.osSignedPdf.toByteArray();
        }
        catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
        catch (DocumentException e2) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e2, null);
        }
    }
    
    @Override
    public byte[] getEncoded() throws ISMSystemException {
        return this.signedpdf;
    }
    
    /**
     * Range bytes hashed by the last computeDataToSign or server-side compute call, or null before
     * any such call.
     */
    public Encodable getSignedContent() {
        return this.signedContent;
    }
    
    /**
     * Keeps the whole input in signedpdf, so that verify() and getEncoded work on it afterwards. A
     * stream that cannot be read or opened gives SYSTEM.IOEXCEPTION. A PDF without signatures
     * gives PARAMS.PDF_NOSIGS, though its bytes and reader are kept.
     */
    @Override
    public void parse(final InputStream aStream) throws ISMParametersException, ISMSystemException {
        // Force loading of the security providers, as the PKCS#7 parse does.
        SecurityProviders.getInstance();
        try {
            this.signedpdf = ISMDocument.getByteArrayFromStream(aStream);
            this.pdfReader = this.createPdfReader(new ByteArrayInputStream(this.signedpdf));
        }
        catch (ISMSystemException e) {
            throw e;
        }
        catch (Exception e2) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e2, null);
        }
        final AcroFields acrofields = this.pdfReader.getAcroFields();
        final ArrayList<?> names = acrofields.getSignatureNames();
        final int numberOfSigners = names.size();
        if (numberOfSigners == 0) {
            throw new ISMParametersException("PARAMS.PDF_NOSIGS", null, null);
        }
    }
    
    /**
     * Opens the PDF tolerantly, so a rebuilt file does not throw. It extracts a revision only when
     * the file is rebuilt or forceVersion is set and the file holds more than one signature. Every
     * other case, a single signature included, returns null; the bytes stay in signedpdf either
     * way.
     */
    public InputStream obtainFirstRevision(final InputStream doc, final boolean forceVersion) throws ISMException {
        try {
            this.signedpdf = ISMDocument.getByteArrayFromStream(doc);
            this.pdfReader = this.createPdfReader(new ByteArrayInputStream(this.signedpdf), true);
        }
        catch (ISMSystemException e) {
            throw e;
        }
        catch (Exception e2) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e2, null);
        }
        if (this.pdfReader.isRebuilt() || forceVersion) {
            final AcroFields acroFields = this.pdfReader.getAcroFields();
            final ArrayList<String> names = acroFields.getSignatureNames();
            if (names.size() > 1) {
                try {
                    // This extracts the revision covered by the first name in the list, the
                    // earliest revision. An IO failure there gives null rather than an exception.
                    return acroFields.extractRevision(names.get(0));
                }
                catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }
    
    /**
     * Reports whether the last reader loaded had to be rebuilt; it needs an earlier call that
     * loaded a PDF, such as obtainFirstRevision.
     */
    public boolean isRebuilt() throws IOException {
        if (this.pdfReader == null) {
            throw new IOException("Null object, call obtainFirstRevision first!");
        }
        return this.pdfReader.isRebuilt();
    }
    
    /**
     * Checks the signatures in signedpdf without calling the identity service, so each certificate
     * gets UNKNOWN validity unless its key-usage check fails. signedpdf must first be set by
     * parse, obtainFirstRevision or an attach step.
     */
    public VerificationReport verifyWithoutValidation() throws ISMException {
        return this.doVerify(new ByteArrayInputStream(this.signedpdf), false);
    }
    
    @Override
    public VerificationReport verify(final InputStream doc) throws ISMException {
        return this.doVerify(doc, true);
    }
    
    /**
     * For each signature in ascending revision order, checks the PKCS#7 and starts a thread that
     * validates the signer certificate and appends a report item. The method waits for all threads
     * and then sorts the report. A PDF without signatures gives an empty report, and a
     * GeneralSecurityException on any signature aborts with SIG_VERIFICATION_ERROR.
     */
    @NeedLicense(feature = "sig.verify.pdf")
    private VerificationReport doVerify(final InputStream stream, final boolean validate) throws ISMException {
        final VerificationReport report = new VerificationReport();
        Date signingTime = new Date();
        final PdfReader reader;
        try {
            reader = this.createPdfReader(stream);
        }
        catch (ISMException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
        final AcroFields acrofields = reader.getAcroFields();
        final ArrayList<String> names = acrofields.getSignatureNames();
        if (names.size() > 0) {
            final List<NamedRevision> namedRevs = new ArrayList<NamedRevision>(names.size());
            for (final String name : names) {
                final int revision = acrofields.getRevision(name);
                namedRevs.add(new NamedRevision(revision, name));
            }
            Collections.sort(namedRevs);
            // Only the signature of the highest revision is checked for covering the whole file,
            // since the other signatures have later updates appended after them.
            final int highestSignedRevision = namedRevs.get(namedRevs.size() - 1).revision;
            final Thread[] allThreads = new Thread[namedRevs.size()];
            int index = 0;
            for (final NamedRevision namedRev : namedRevs) {
                final boolean lastSignature = namedRev.revision == highestSignedRevision;
                final PdfPKCS7 pk = acrofields.verifySignature(namedRev.name);
                final Calendar cal = pk.getSignDate();
                // A signature without a signing date is validated at the date from SigningTime.
                signingTime = (cal == null) ? null : cal.getTime();
                if (signingTime == null) {
                    signingTime = SigningTime.getInstance().getDate();
                }
                boolean authenticity = false;
                boolean integrity = false;
                try {
                    authenticity = pk.verify();
                    // For revisions 1 and 3, for example, revision 1 gets integrity equal to
                    // authenticity, and revision 3 gets the result of
                    // signatureCoversWholeDocument.
                    integrity = (lastSignature ? acrofields.signatureCoversWholeDocument(namedRev.name) : authenticity);
                }
                catch (GeneralSecurityException e2) {
                    throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", e2, null);
                }
                final CertificateWrapper certWrap = new CertificateWrapper(pk.getSigningCertificate());
                // Threads append their items as they finish, in no fixed order; index keeps each
                // signature's position in revision order inside its report item.
                final Runnable r = new CertificateValidatorRunnable(certWrap, signingTime, integrity, authenticity, index, report, validate);
                final Thread thread = new Thread(r);
                thread.start();
                allThreads[index++] = thread;
            }
            // An interrupted wait restores the thread's interrupt flag before failing with
            // SIG_VERIFICATION_ERROR.
            for (final Thread t : allThreads) {
                try {
                    t.join();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", e, null);
                }
            }
            report.sortReportList();
            return report;
        }
        return report;
    }
    
    @Override
    public VerificationReport verify() throws ISMException {
        return this.verify(new ByteArrayInputStream(this.signedpdf));
    }
    
    /**
     * Not supported for PDF: this always returns null.
     */
    @Override
    public VerificationReport verifyFromHash(final byte[] abHashDocument) throws ISMException {
        return null;
    }
    
    public CertificateWrapper[] getSignerCertificates() {
        return this.getSignerCertificates(true);
    }
    
    /**
     * Runs a full verification once and caches the signer of each report item in report order. An
     * ISMException leaves the cache null, so null is returned and the next call tries again; the
     * validate flag only matters up to the first successful call.
     */
    public CertificateWrapper[] getSignerCertificates(final boolean validate) {
        if (this.signerCertificates == null) {
            try {
                VerificationReport report;
                if (validate) {
                    report = this.verify();
                }
                else {
                    report = this.verifyWithoutValidation();
                }
                final Iterator<IReportItem> iterator = report.iterator();
                this.signerCertificates = new CertificateWrapper[report.getSize()];
                int i = 0;
                while (iterator.hasNext()) {
                    this.signerCertificates[i++] = iterator.next().getSigner();
                }
            }
            catch (ISMException ex) {}
        }
        return this.signerCertificates;
    }
    
    /**
     * Opens the signature device, reads its certificate and has the identity service validate it
     * at SigningTime's date with the byte argument 1; any result other than OK throws the
     * response's cause. The device is closed on every path, and failures that are not
     * ISMExceptions become CERT_CODING_ERROR.
     */
    private X509Certificate loadCertificate() throws ISMException {
        final SignatureDevice device = this.getSignatureDevice();
        ValidationResponseList responses = new ValidationResponseList();
        X509Certificate cert = null;
        try {
            device.open();
            cert = device.getCertificate(ISMConstants.KEYUSAGE_ANY);
            final ServiceBroker aBroker = ServiceBroker.getInstance();
            final IdentityService aIdServ = (IdentityService)aBroker.loadService(this.prefs, "sig", "Identity");
            final byte[] abCert = cert.getEncoded();
            responses = aIdServ.validateCertificate(abCert, SigningTime.getInstance().getDate(), (byte)1);
            if (responses.getCertificateValidity() != PKI.CertificateValidity.OK) {
                throw responses.getCause();
            }
        }
        catch (ISMException e) {
            throw e;
        }
        catch (CertificateEncodingException e2) {
            throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e2, null);
        }
        catch (Exception e3) {
            throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e3, null);
        }
        finally {
            device.close();
        }
        return cert;
    }
    
    private PdfReader createPdfReader(final InputStream dataToSign) throws Exception {
        return this.createPdfReader(dataToSign, false);
    }
    
    /**
     * Reads the stream into memory once, so the same bytes can be reopened for each password. With
     * no passwords, a rebuilt PDF throws unless failTolerance is set. With passwords, the first
     * one that opens the file wins, and a rebuilt file is not checked here. If every password
     * fails with an IOException, the last one is wrapped as SYSTEM.IOEXCEPTION.
     */
    private PdfReader createPdfReader(final InputStream dataToSign, final boolean failTolerance) throws Exception {
        final byte[] pdfData = ISMDocument.readStream(dataToSign);
        PdfReader reader = null;
        Exception lastException = null;
        if (this.passwords == null || this.passwords.size() == 0) {
            reader = new PdfReader(new ByteArrayInputStream(pdfData));
            if (reader.isRebuilt() && !failTolerance) {
                throw new ISMSystemException("SYSTEM.IOEXCEPTION", null, "The PDF has errors");
            }
        }
        else {
            for (final String password : this.passwords) {
                try {
                    reader = new PdfReader(new ByteArrayInputStream(pdfData), password.getBytes());
                    lastException = null;
                    break;
                }
                catch (IOException ioe) {
                    lastException = ioe;
                    continue;
                }
            }
            if (lastException != null) {
                throw new ISMSystemException("SYSTEM.IOEXCEPTION", lastException, null);
            }
        }
        return reader;
    }
    
    /**
     * Builds a text-only appearance from default options and places a box of width by height
     * points with its lower-left corner at x, y; e.g. 100, 50, 200, 80 gives corners (100, 50) and
     * (300, 130). A page of "last" selects the last page, any other value selects page 1, and a
     * null page throws NullPointerException.
     */
    private void addVisibleSignatureServerSide(final PdfSignatureAppearance sap, final int x, final int y, final int width, final int height, final String page, final X509Certificate cert) throws ISMException {
        final Rectangle rectangle = new Rectangle((float)x, (float)y, (float)(x + width), (float)(y + height));
        this.visibleOptions = new VisibleSignatureOptions();
        this.visibleOptions.setInfo(true);
        this.visibleOptions.setUseImage(false);
        this.setImageAndText(sap, cert);
        int pagePosition = 1;
        if (page.equals("last")) {
            pagePosition = this.pdfReader.getNumberOfPages();
        }
        String sigFieldName = "clicksignvisible";
        // Picks the first free field name, "clicksignvisible", then "clicksignvisible1",
        // "clicksignvisible2" and so on, checking it against every form field and not only against
        // signatures.
        for (int n = 1; this.pdfReader.getAcroFields().getFields().containsKey(sigFieldName); ++n) {
            sigFieldName = "clicksignvisible" + n;
        }
        sap.setVisibleSignature(rectangle, pagePosition, sigFieldName);
    }
    
    /**
     * Adds a new visible signature box from the options when they are active. Negative coordinates
     * count back from the right or top edge of page 1, and each earlier clicksignVisible signature
     * shifts the box by one offset step. A page value of "first", "last" or "all" chooses where
     * the box goes; any other value adds nothing.
     */
    private void addVisibleSignature(final int nClickSignatures, final VisibleSignatureOptions options, final X509Certificate cert) throws ISMException {
        if (!options.isActive()) {
            return;
        }
        final Rectangle pageSize = this.pdfReader.getPageSize(1);
        // e.g. a locationX of -150 on a 595-point-wide page gives x = 445.
        float x = options.getLocationX();
        if (x < 0.0f) {
            x += pageSize.getWidth();
        }
        float y = options.getLocationY();
        if (y < 0.0f) {
            y += pageSize.getHeight();
        }
        // The offsets are multiplied by the number of earlier boxes; e.g. an offsetY of 60 with
        // two earlier boxes puts this box's bottom 120 points above y.
        final float vsLeft = x + options.getOffsetX() * nClickSignatures;
        final float vsRight = vsLeft + options.getWidth();
        final float vsBottom = y + options.getOffsetY() * nClickSignatures;
        final float vsTop = vsBottom + options.getHeight();
        final Rectangle rectangle = new Rectangle(vsLeft, vsBottom, vsRight, vsTop);
        final int lastPage = this.pdfReader.getNumberOfPages();
        int fromPage;
        int toPage;
        final String sigPosition = options.getPage();
        if (sigPosition.equals("first")) {
            fromPage = 1;
            toPage = 1;
        }
        else if (sigPosition.equals("last")) {
            fromPage = lastPage;
            toPage = lastPage;
        }
        else {
            if (!sigPosition.equals("all")) {
                return;
            }
            fromPage = 1;
            toPage = lastPage;
        }
        // The text is set once before the loop; the field is named "clicksignVisible" plus the
        // earlier-box count, so the first box on a document is clicksignVisible0.
        this.setImageAndText(this.pdfSignatureAppearance, cert);
        for (int page = fromPage; page <= toPage; ++page) {
            this.pdfSignatureAppearance.setVisibleSignature(rectangle, page, "clicksignVisible" + nClickSignatures);
            // The field's one box goes on toPage; each page before it shows a copy of its appearance.
            if (page < toPage) {
                try {
                    this.pdfSignatureAppearance.getStamper().getOverContent(page).addTemplate(this.pdfSignatureAppearance.getAppearance(), vsLeft, vsBottom);
                }
                catch (DocumentException e) {
                    throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", e, "Visible signature on page " + page);
                }
            }
        }
    }
    
    /**
     * A value from a setter wins; otherwise the preference value is read and stored in the field,
     * so it also applies to later signatures made by this instance. A null in both places leaves
     * the entry out of the dictionary.
     */
    private void addReasonAndLocation(final ISMPreferences prefs, final PdfSignature dic) throws ISMSystemException {
        if (this.reason == null) {
            this.reason = prefs.getStringProperty("sig.Pdf.Reason");
        }
        if (this.location == null) {
            this.location = prefs.getStringProperty("sig.Pdf.Location");
        }
        if (this.reason != null) {
            dic.setReason(this.reason);
        }
        if (this.location != null) {
            dic.setLocation(this.location);
        }
    }
    
    /**
     * Scales the logo to LOGO_WIDTH points wide, keeping its aspect ratio, and places its
     * top-right corner at (rightX, topY) on page 1. A 400 by 200 image, for example, becomes 100
     * by 50, with its lower-left corner at (rightX - 100, topY - 50). A DocumentException is only
     * printed, so signing goes on without the logo.
     */
    private void addProductLogo(final PdfStamper stamp, final float topY, final float rightX, final Image logo) throws ISMSystemException {
        final String urlForLogo = ManufacturerFactory.getInstance().getProductUrl("PDF");
        final float imageWidth = logo.getWidth();
        final float imageHeight = logo.getHeight();
        final float displayWidth = LOGO_WIDTH;
        final float scaleRatio = displayWidth / imageWidth;
        final float displayHeight = imageHeight * scaleRatio;
        final PdfContentByte over = stamp.getOverContent(1);
        logo.scaleAbsolute(displayWidth, displayHeight);
        logo.setAbsolutePosition(rightX - displayWidth, topY - displayHeight);
        logo.setAnnotation(new Annotation(0.0f, 0.0f, 0.0f, 0.0f, urlForLogo));
        try {
            over.addImage(logo);
        }
        catch (DocumentException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null unless the sig.Pdf.AddLogo preference is true, which it is not by default; a
     * failure to fetch the logo becomes SYSTEM.IOEXCEPTION with the NO_LOGO message.
     */
    public Image getLogo() throws ISMSystemException {
        final boolean addLogo = this.prefs.getBooleanProperty("sig.Pdf.AddLogo", false);
        Image logo = null;
        if (addLogo) {
            try {
                logo = ManufacturerFactory.getInstance().getLogoForPdf();
            }
            catch (Exception e2) {
                throw new ISMSystemException("SYSTEM.IOEXCEPTION", e2, GetText.getString("SIGNPDF.NO_LOGO"));
            }
        }
        return logo;
    }
    
    /**
     * Signing a bare digest is not supported for PDF, because the signed bytes come from the byte
     * range of a prepared document.
     */
    @Override
    public void create(final byte[] abDigest, final String digestAlgo, final X509Certificate cert) throws ISMException {
        throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, GetText.getString("SIGNPDF.NO_SIGN_DIGEST"));
    }
    
    private Encodable signedContent = null;
    private VisibleSignatureOptions visibleOptions;
    /**
     * The appearance that computeDataToSign leaves open between preClose and attachSignature; the
     * server-side paths use local appearances instead.
     */
    private PdfSignatureAppearance pdfSignatureAppearance;
    /**
     * Receives the signed PDF; each attach step copies it into signedpdf.
     */
    private ByteArrayOutputStream osSignedPdf;
    private List<String> passwords;
    private String reason;
    private String location;
    /**
     * computeDataToSign consults the callback only when no field name is given and blank signature
     * fields exist.
     */
    private SignatureFieldSelectionCallback signatureFieldSelectionCallback = null;
    /**
     * Temporary file that holds the prepared document between the server-side compute and attach
     * calls; the compute step creates it, and a successful attach deletes it.
     */
    private File originalTemporalFile;
    
    public void setSignatureFieldSelectionCallback(final SignatureFieldSelectionCallback callback) {
        this.signatureFieldSelectionCallback = callback;
    }
    
    public SignatureFieldSelectionCallback getSignatureFieldSelectionCallback() {
        return this.signatureFieldSelectionCallback;
    }
    
    /**
     * Pairs a signature name with its revision, so that doVerify can sort the signatures oldest
     * first.
     */
    class NamedRevision implements Comparable<NamedRevision>
    {
        int revision;
        String name;
        
        public NamedRevision(final int revision, final String name) {
            this.revision = revision;
            this.name = name;
        }
        
        @Override
        public int compareTo(final NamedRevision other) {
            return this.revision - other.revision;
        }
    }
    
    /**
     * Validates one signer certificate off the calling thread and appends one
     * VerificationReportItem to the shared report. The key usage is checked first. With validate
     * set, the identity service checks the certificate at the signing time with the byte argument
     * 2; otherwise the validity is UNKNOWN. Known exception types map to a validity value, and
     * parameter or system errors leave it null.
     */
    protected class CertificateValidatorRunnable implements Runnable {
        CertificateWrapper certificateWrapper;
        Date signingTime;
        int index;
        boolean authenticity;
        boolean integrity;
        VerificationReport report;
        boolean validate;
        
        public CertificateValidatorRunnable(final CertificateWrapper certificateWrapper, final Date signingTime, final boolean integrity, final boolean authenticity, final int index, final VerificationReport report, final boolean validate) {
            this.certificateWrapper = certificateWrapper;
            this.signingTime = signingTime;
            this.index = index;
            this.integrity = integrity;
            this.authenticity = authenticity;
            this.report = report;
            this.validate = validate;
        }
        
        @Override
        public void run() {
            ValidationResponseList response = new ValidationResponseList();
            try {
                this.certificateWrapper.assertKeyUsageGoodForSigning();
                if (this.validate) {
                    final ServiceBroker aBroker = ServiceBroker.getInstance();
                    final IdentityService aIdServ = (IdentityService)aBroker.loadService(CertifiedSignaturePDF.this.prefs, "sig", "Identity");
                    final byte[] abCert = this.certificateWrapper.getCertificate().getEncoded();
                    response = aIdServ.validateCertificate(abCert, this.signingTime, (byte)2);
                }
                else {
                    response.setCertificateValidity(PKI.CertificateValidity.UNKNOWN);
                }
            }
            catch (ISMCertificateException ce) {
                response.setCertificateValidity(ce.getValidity());
            }
            catch (CertificateEncodingException e) {
                response.setCertificateValidity(PKI.CertificateValidity.WRONG_ENCODING);
            }
            catch (ISMParametersException e2) {
                response.setCertificateValidity(null);
            }
            catch (UnrecognizedCAException e3) {
                response.setCertificateValidity(PKI.CertificateValidity.UNRECOGNIZED_CA);
            }
            catch (ISMSystemException e4) {
                response.setCertificateValidity(null);
            }
            // Authenticity and integrity come unchanged from doVerify; only the validity is
            // decided on this thread.
            final VerificationReportItem reportItem = new VerificationReportItem(this.certificateWrapper, new SigningTime(this.signingTime), this.authenticity, this.integrity, response.getCertificateValidity(), Integer.valueOf(this.index));
            this.report.appendItem(reportItem);
        }
    }
}
