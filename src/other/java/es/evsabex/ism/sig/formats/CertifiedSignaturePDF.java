/*
 * Signs PDF documents with detached PKCS#7 signatures through iText and verifies the signatures a
 * PDF already holds. Signing takes two steps on one instance: a computeDataToSign method opens the
 * PDF, reserves space for the signature contents and returns the byte range to sign, and the
 * matching attach method closes that appearance with the signature bytes, leaving the result for
 * getEncoded. The create methods run both steps with the signature device. The server-side
 * variants keep a temporary file between the two steps and rebuild the appearance in the attach
 * call. Verification sorts the signatures by revision and validates each signer certificate in its
 * own thread, and every thread adds its result to one shared report.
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
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.UnrecognizedCAException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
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
import java.security.SignatureException;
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
 * Class used to handle PDF signatures
 */
public class CertifiedSignaturePDF extends BaseCertifiedSignature {

  /**
   * Extra line appended to the visible signature text when set; it stays set for every later
   * signature made by this instance.
   */
  private String delegationText = null;
	/**
	 * Width in PDF units that the product logo is scaled to; its height follows from the image's
	 * aspect ratio.
	 */
	private final static int LOGO_WIDTH=100;
	/**
	 * Byte length of the zero-padded signature buffer in the server-side attach methods. Their
	 * reserved space of 0x10002 is this length written as hex digits (0x8000 × 2) plus the two
	 * string delimiters.
	 */
	private final static int CONTENTS_SIZE=0x8000;
	/**
	 * Temporary file written by computeDataToSignServerSide that holds the prepared PDF;
	 * attachSignatureServerSide writes the signature into this file, so both calls must see the
	 * same value.
	 */
	private File originalTemporalFile;
	/**
	 * Reader over the document most recently opened by a compute, attach, parse or
	 * obtainFirstRevision call; the visible-box methods read page sizes and page counts from it.
	 */
	private PdfReader pdfReader;
	/**
	 * Output of the last attach call, or the raw input stored by parse and obtainFirstRevision;
	 * getEncoded, verify() and verifyWithoutValidation read it.
	 */
	private byte[] signedpdf;

	/**
	 * Signer certificates cached by the first successful getSignerCertificates call and never
	 * cleared afterwards.
	 */
	private CertificateWrapper[] signerCertificates;
	/**
	 * Byte range prepared by the last compute call; create signs exactly these bytes.
	 */
	private Encodable signedContent = null;
	/**
	 * Appearance opened by computeDataToSign and closed by attachSignature, so computeDataToSign
	 * must run first on the same instance.
	 */
	private PdfSignatureAppearance pdfSignatureAppearance;
	/**
	 * Stream the stamper writes the signed PDF into; its bytes become signedpdf once the
	 * appearance is closed.
	 */
	private ByteArrayOutputStream osSignedPdf;
	/**
	 * Passwords that createPdfReader tries in order; null or empty means the PDF is opened without
	 * a password.
	 */
	private List<String> passwords;
	private String reason;
	private String location;
	/**
	 * Layout of the default visible signature; addVisibleSignatureServerSide replaces it with
	 * text-only options, which then stay in effect for this instance.
	 */
	private VisibleSignatureOptions visibleOptions;
	/**
	 * When set and no field name is given, lets the caller choose one of the blank signature
	 * fields in computeDataToSign.
	 */
	private SignatureFieldSelectionCallback signatureFieldSelectionCallback=null;

	// Variable text parameter. Si es null se pone el CN usual.
	private String variableText=null;
	
	public String getVariableText() {
		return variableText;
	}

	public void setVariableText(String variableText) {
		this.variableText = variableText;
	}



	/**
	 * If building the options from the preferences throws anything, default options are used
	 * instead, so construction can only fail in the superclass.
	 */
	public CertifiedSignaturePDF(ISMPreferences prefs) throws ISMSystemException {
		super(prefs);
		try {
			this.visibleOptions = new VisibleSignatureOptions(prefs);
		} catch (Throwable e) {
			this.visibleOptions = new VisibleSignatureOptions();
		}
	}

  /**
   * Creates a NOT VISIBLE Signature Process
   * using a precomputed DATA SIGNED
   * it is used to create BASE Signature
   * @param dataToSign Data to be signed
   * @param mode Used prepared dataToSign
   * @param signerCert Certificate to be used during Signature
   * @return void
   * @throws ISMException System Errors
   */
  public void createBASE(InputStream dataToSign, CertifiedSignature.Mode mode, X509Certificate signerCert) throws ISMException
  {
    CertifiedSignature p7=null;
    // Signs the stream as a detached PKCS#7 with this instance's signature device; the mode
    // argument is replaced by DETACHED.
    p7 = new CertifiedSignaturePKCS7(this.prefs);
    p7.setSignatureDevice(this.getSignatureDevice());
    p7.create(dataToSign,CertifiedSignature.Mode.DETACHED,signerCert);
  }

  public CertifiedSignaturePDF(ISMPreferences prefs, InputStream aStream) throws ISMParametersException, ISMSystemException {
		this(prefs);
		// parse stores the bytes and rejects PDFs without signatures, so an instance built here is
		// ready for verify().
		parse(aStream);
	}

	public void setDelegationText(String delegationText)
	{
		this.delegationText = delegationText;
	}

	public File getTemporalFile() {
		return originalTemporalFile;
	}

	/**
	 * Must point to the file from computeDataToSignServerSide when attachSignatureServerSide runs
	 * on a different instance.
	 */
	public void setTemporalFile(File temporalFile) {
		this.originalTemporalFile = temporalFile;
	}

	public void setTemporalFile(String temporalFile) {
		this.originalTemporalFile = new File(temporalFile);
	}

	public void setPasswords(String... passwords) {
		// Keeps the given order, which is the order createPdfReader tries them in.
		this.passwords = Arrays.asList(passwords);
	}



	/**
	 * Obtain data prepared for external signature
   * Modify PDF document including signature dictionary.
   * Remember call the attachignature method with the signed
   * data
	 * @param dataToSign Data to be signed
	 * @param cert Certificate to be used during signature
	 * @return The Data prepared for signature
	 */
	public byte[] computeDataToSignServerSide(InputStream dataToSign, X509Certificate cert,String fieldName) throws ISMException {
		try {
			pdfReader=createPdfReader(dataToSign);
			// createPdfReader checks for a rebuilt (damaged) cross-reference table only when no
			// passwords are set; this check also covers the password path.
			if (pdfReader.isRebuilt())
				throw new IOException("PDF contains errors and cannot be signed");
			AcroFields acroFields = pdfReader.getAcroFields();
			osSignedPdf = new ByteArrayOutputStream();
			// The stamper writes the prepared PDF to this temporary file rather than to memory;
			// the file is kept because attachSignatureServerSide later writes the signature into
			// it.
			originalTemporalFile=File.createTempFile("tempdf", ".tmp.pdf");
			PdfStamper stp = PdfStamper.createSignature(pdfReader, osSignedPdf, '\0', originalTemporalFile,true);
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			//Recover not signed field for clicksign
		  if (fieldName  !=null )
		  {
		  	// Only a blank signature field whose name matches exactly gets the visible text; a
		  	// name that matches none leaves the signature invisible.
		  	ArrayList<String> signFieldNames=acroFields.getBlankSignatureNames();
		  	if (signFieldNames.size()>0)
		  	{
		  		for (String name : signFieldNames) {
						if (name.equals(fieldName))
							{
								sap.setVisibleSignature(fieldName);
								this.setImageAndTextServerSide(sap, cert);
								break;
							}

						}
		  	}
		  }

			// The sign date and the crypto dictionary must be set before preClose, which fixes the
			// layout of the signed bytes; attachSignatureServerSide repeats these same steps.
			sap.setSignDate(new GregorianCalendar());
			sap.setAcro6Layers(true);

			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			dic.setDate(new PdfDate(sap.getSignDate()));
			sap.setCryptoDictionary(dic);

			HashMap exc = new HashMap();
			// Reserves room for the contents entry: the CONTENTS_SIZE (0x8000) byte buffer written
			// as hex takes 0x10000 digits, plus two delimiters, giving 0x10002.
			exc.put(PdfName.CONTENTS, new Integer(0x00010002));
			sap.preClose(exc);

			// The range stream covers the prepared file except the reserved contents gap;
			// SignableData keeps it so getSignedContent can return it.
			InputStream toSign = sap.getRangeStream();
			signedContent = new SignableData(toSign);
			return signedContent.getEncoded();
		} catch (ISMException ismError) {
			throw ismError;
		} catch (IllegalArgumentException error) {
			// An IllegalArgumentException from the reader is reported as a password-protected PDF.
			throw new ISMSystemException("SYSTEM.PDF_PASSWORD_PROTECTED", error, null);
		} catch (BadPasswordException error) {
			throw new ISMSystemException("SYSTEM.PDF_PASSWORD_ERROR", error, null);
		} catch (IOException error) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", error, null);
		}
		catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
	}


	/**
	 * Obtain data prepared for external signature
   * Modify PDF document including signature dictionary.
   * Remember call the attachignature method with the signed
   * data
	 * @param dataToSign Data to be signed
	 * @param cert Certificate to be used during signature
	 * @return The Data prepared for signature
	 */
	public byte[] computeDataToSignServerSide(InputStream dataToSign, X509Certificate cert, int x,int y, int width, int height,String page) throws ISMException {
		try {
			pdfReader=createPdfReader(dataToSign);
			if (pdfReader.isRebuilt())
				throw new IOException("PDF contains errors and cannot be signed");
			// Loads the form fields before the stamper is created; the result is not kept.
			pdfReader.getAcroFields();
			osSignedPdf = new ByteArrayOutputStream();
			originalTemporalFile=File.createTempFile("tempdf", ".tmp.pdf");
			PdfStamper stp = PdfStamper.createSignature(pdfReader, osSignedPdf, '\0', originalTemporalFile,true);
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			// Adds a text-only box at the given coordinates on the first or last page, and
			// replaces visibleOptions as a side effect.
			this.addVisibleSignatureServerSide(sap, x, y, width, height,page,cert);

			sap.setSignDate(new GregorianCalendar());
			sap.setAcro6Layers(true);

			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			dic.setDate(new PdfDate(sap.getSignDate()));
			sap.setCryptoDictionary(dic);

			HashMap exc = new HashMap();
			// The same reserved size as the field-based variant, so attachSignatureServerSide can
			// fill it with its CONTENTS_SIZE buffer.
			exc.put(PdfName.CONTENTS, new Integer(0x00010002));
			sap.preClose(exc);

			InputStream toSign = sap.getRangeStream();
			signedContent = new SignableData(toSign);
			return signedContent.getEncoded();
		} catch (ISMException ismError) {
			throw ismError;
		} catch (IllegalArgumentException error) {
			throw new ISMSystemException("SYSTEM.PDF_PASSWORD_PROTECTED", error, null);
		} catch (BadPasswordException error) {
			throw new ISMSystemException("SYSTEM.PDF_PASSWORD_ERROR", error, null);
		} catch (IOException error) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", error, null);
		}
		catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
	}

	/**
	 * Sets only the layer-2 text: the signer CN, the sign date formatted as yyyy-MM-dd'T'HH:mm:ss,
	 * and the delegation line. Without a certificate a fixed notice is shown instead. Any failure
	 * is wrapped as SYSTEM.VISIBLE_UNSPECIFIED_ERROR.
	 */
	private void setImageAndTextServerSide(PdfSignatureAppearance sap, X509Certificate cert) throws ISMException {
		try {
			String text="";
			if (cert!=null) {
				text = GetText.getString("VISIBLE.SIGNEDBY") + ": " + CertificateInfo.getSubjectFields(cert).getField("CN") + "\n";
				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				text += GetText.getString("VISIBLE.DATE") + ": " + sd.format(sap.getSignDate().getTime()) + "\n";
				if(this.delegationText != null)
					text += this.delegationText + "\n";
				sap.setLayer2Text(text);
			}else
			{
				text="No signing certificate was provided";
				sap.setLayer2Text(text);
			}
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", e, "Some error happened during visible signature server side image processing");
		}
	}

	/**
	 * Fills the given appearance in description mode with an optional image and, when info is on,
	 * either variableText or a signer/date text. delegationText is appended in both cases. With a
	 * null certificate nothing is set at all.
	 */
	private void setImageAndText(PdfSignatureAppearance sap, X509Certificate cert) throws ISMException {
	   Image objImage = null;
	   BufferedImage bufImage = null;

	   if (cert!=null) {
		  try{

  		  sap.setAcro6Layers(true);
  		  sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);

  		  if (this.visibleOptions.isUseImage()) {
  			File imageFile = this.visibleOptions.getImageFile();
  			if (imageFile == null) {
  				throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", null, "Visible signature image not found.");
  			}

  			   // ImageIO.read returns null when no installed reader recognises the file format.
  			   bufImage = ImageIO.read(this.visibleOptions.getImageFile());

  			   objImage = Image.getInstance(bufImage, null);

  			   // Scales to the configured width and height independently, so the image's own
  			   // aspect ratio is not kept.
  			   objImage.scaleAbsolute(this.visibleOptions.getMMWidth(),this.visibleOptions.getMMHeight());

  	         if (objImage != null) {
  	        	 sap.setImage(objImage);
  	         }
  		  }
  		  if (this.visibleOptions.isInfo()) {

  			  String text = null;
  			  if (this.variableText != null)
  				  text = this.variableText;
  			  else {
  			    text = GetText.getString("VISIBLE.SIGNEDBY") + ": " + CertificateInfo.getSubjectFields(cert).getField("CN") + "\n";
  			    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  			   text += GetText.getString("VISIBLE.DATE") + ": " +  sd.format(sap.getSignDate().getTime())+"\n";
  			  }
  			  if(this.delegationText != null)
  				  text += delegationText + "\n";
  			   sap.setLayer2Text(text);
  		  } else {
  			// With info off the text is set to empty, so nothing is written in the description
  			// layer.
  			sap.setLayer2Text("");
  		  }
		  } catch (ISMException exception) {
				throw exception;
		  } catch (Exception e) {
				throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", e, "Some error happened during visible signature image processing");
			}
	   }
	}


	/**
	 * Attach External Signature to the PDF document
	 * @param signature External Signature obtained
	 * @param dataToSign Original document, needed to reparse and perform
	 * signature, must be the same used to computeDataToSign method
	 * @return void
   * @throws ISMSystemException Errors reading data
	 */
	 public void attachSignatureServerSide(byte[] signature, InputStream dataToSign, String fieldName)
	 		throws ISMSystemException, ISMException {
		// Runs the same preparation again on a fresh reader so iText computes the offsets of the
		// reserved gap, then closes it into the temporary file left by
		// computeDataToSignServerSide. dataToSign and fieldName must match that earlier call,
		// because the offsets computed here are used to write into the file prepared there.
		byte[] paddedSignature = new byte[ CONTENTS_SIZE];
		try {
	    pdfReader=createPdfReader(dataToSign);
		  osSignedPdf = new ByteArrayOutputStream();
  		// This pass only recomputes the layout; its own temporary file is closed and deleted
  		// below.
  		File temporalFile = File.createTempFile("tempdf", ".garbage.pdf");
  		PdfStamper stp = PdfStamper.createSignature(pdfReader, osSignedPdf, '\0', temporalFile, true);
  		PdfSignatureAppearance sap = stp.getSignatureAppearance();
      AcroFields acroFields = pdfReader.getAcroFields();
      CertifiedSignaturePKCS7 p7=null;
      if (fieldName != null && !fieldName.equals(""))
      {
	  		// No certificate is passed in, so the signer certificate for the visible text is taken
	  		// from the PKCS#7 itself.
	  		p7 = new CertifiedSignaturePKCS7(this.prefs,new ByteArrayInputStream(signature));
	  		ArrayList<String> signFieldNames=acroFields.getBlankSignatureNames();
	  		if (signFieldNames.size()>0)
	  		{
		  		for (String name : signFieldNames) {
	  			if (name.equals(fieldName))
	  				{
	    				sap.setVisibleSignature(fieldName);
	    				this.setImageAndTextServerSide(sap, p7.getSignerCertificates()[0].getCertificate());
	  		 			break;
	  				}
		  		}
	  		}
  		}

  		sap.setSignDate(new GregorianCalendar());
  		sap.setAcro6Layers(true);

  		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
  		dic.setDate(new PdfDate(sap.getSignDate()));
  		sap.setCryptoDictionary(dic);

  		HashMap exc = new HashMap();
  		exc.put(PdfName.CONTENTS, new Integer(0x00010002));
  		sap.preClose(exc);
  		// Relies on PdfSignatureAppearance keeping its temporary file in a private field named
  		// raf. The pass's own file is closed and deleted, and the field is pointed at
  		// originalTemporalFile. close then writes the contents into the earlier prepared file and
  		// copies it to osSignedPdf.
  		Field precLosedField = PdfSignatureAppearance.class.getDeclaredField("raf");
  		precLosedField.setAccessible(true);
  		RandomAccessFile raf = (RandomAccessFile) precLosedField.get(sap);
  		raf.close();
  		temporalFile.delete();


  		precLosedField.set(sap, new RandomAccessFile(this.originalTemporalFile.getAbsolutePath(),"rw"));

  		//insert signature
  		System.arraycopy(signature, 0, paddedSignature, 0, signature.length);
  		// The signature was copied above into the zero-padded CONTENTS_SIZE buffer; a signature
  		// longer than that makes the copy throw, which surfaces as SYSTEM.IOEXCEPTION.
  		PdfDictionary contentsDictionary = new PdfDictionary();
  		contentsDictionary.put(PdfName.CONTENTS, new PdfString(paddedSignature).setHexWriting(true));

  		sap.close(contentsDictionary);
  		this.signedpdf = this.osSignedPdf.toByteArray();

		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
	}

	 public void attachSignatureServerSide(byte[] signature, InputStream dataToSign,int x, int y, int width, int height,String page)
		 		throws ISMSystemException, ISMException {
			byte[] paddedSignature = new byte[ CONTENTS_SIZE];
			try {
		    pdfReader=createPdfReader(dataToSign);
			  osSignedPdf = new ByteArrayOutputStream();
	  		File temporalFile = File.createTempFile("tempdf", ".garbage.pdf");
	  		PdfStamper stp = PdfStamper.createSignature(pdfReader, osSignedPdf, '\0', temporalFile, true);
	  		PdfSignatureAppearance sap = stp.getSignatureAppearance();

	  		CertifiedSignaturePKCS7 p7=null;
	  		p7 = new CertifiedSignaturePKCS7(this.prefs,new ByteArrayInputStream(signature));
	  		// The coordinates and page must match the compute call, so the rebuilt appearance has
	  		// the same layout as the prepared file.
	  		this.addVisibleSignatureServerSide(sap, x, y, width, height,page,p7.getSignerCertificates()[0].getCertificate());

	  		sap.setSignDate(new GregorianCalendar());
	  		sap.setAcro6Layers(true);

	  		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
	  		dic.setDate(new PdfDate(sap.getSignDate()));
	  		sap.setCryptoDictionary(dic);

	  		HashMap exc = new HashMap();
	  		exc.put(PdfName.CONTENTS, new Integer(0x00010002));
	  		sap.preClose(exc);
	  		// Makes the same swap of the private raf field as the field-based variant, so close
	  		// writes into originalTemporalFile.
	  		Field precLosedField = PdfSignatureAppearance.class.getDeclaredField("raf");
	  		precLosedField.setAccessible(true);
	  		RandomAccessFile raf = (RandomAccessFile) precLosedField.get(sap);
	  		raf.close();
	  		temporalFile.delete();


	  		precLosedField.set(sap, new RandomAccessFile(this.originalTemporalFile.getAbsolutePath(),"rw"));

	  		//insert signature
	  		System.arraycopy(signature, 0, paddedSignature, 0, signature.length);


	  		PdfDictionary contentsDictionary = new PdfDictionary();
	  		contentsDictionary.put(PdfName.CONTENTS, new PdfString(paddedSignature).setHexWriting(true));


	  		sap.close(contentsDictionary);
	  		this.signedpdf = this.osSignedPdf.toByteArray();

			} catch (Exception e) {
				throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
			}
		}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setLocation(String location) {
		this.location = location;
	}


	public void setVisibleSignatureOptions(VisibleSignatureOptions options) {
		this.visibleOptions = options;
	}



	/**
	 * Create Signature with the certificate of the signature device
	 */
	@Override
	@NeedLicense(feature="sig.pdf")
	public void create(InputStream dataToSign, CertifiedSignature.Mode mode) throws ISMException {
	 	// Loads the device certificate, and refuses to sign unless the identity service reports it
	 	// OK at the current signing time.
	 	X509Certificate signerCert = loadCertificate();
		create(dataToSign, mode, signerCert);
	}

	/**
	 * Create Signature with a custom visible text.
	 *
	 * This method is a variation of the default method
	 * "create(InputStream dataToSign, CertifiedSignature.Mode mode, X509Certificate
	 * signerCert)". The only difference is that the given text is used as the
	 * visible text of the signature instead of the default one (VISIBLE.SIGNEDBY).
	 *
	 * @param dataToSign
	 * @param mode
	 * @param signerCert
	 * @param text Visible text of the signature.
	 * @throws ISMException
	 */
	@NeedLicense(feature="sig.pdf")
	public void create(InputStream dataToSign, CertifiedSignature.Mode mode, X509Certificate signerCert, String text) throws ISMException {
		// variableText is reset when create returns, normally or with an exception.
		this.variableText = text;
		try {
			create(dataToSign, mode, signerCert);
		} finally {
			this.variableText = null;
		}
	}

	@Override
	@NeedLicense(feature="sig.pdf")
	public void create(InputStream dataToSign, CertifiedSignature.Mode mode, X509Certificate signerCert) throws ISMException {
		// computeDataToSign leaves pdfSignatureAppearance open and puts the byte range in
		// signedContent. The PKCS#7 is made over exactly those bytes, and attachSignature closes
		// the same appearance, so these steps must run in this order on one instance.
		computeDataToSign(dataToSign, signerCert);
		InputStream toSign = new ByteArrayInputStream(this.signedContent.getEncoded());
		CertifiedSignature p7=null;
		p7 = new CertifiedSignaturePKCS7(this.prefs);
		p7.setSignatureDevice(this.getSignatureDevice());
		p7.create(toSign,CertifiedSignature.Mode.DETACHED,signerCert);
		byte[] encodedPkcs7=p7.getEncoded();
		this.attachSignature(encodedPkcs7);
		// The caller's stream is closed only when signing succeeds; errors while closing it are
		// ignored.
		try { dataToSign.close(); } catch(IOException ioe) {}
	}


	/**
	 * Variant that works on pdfSignatureAppearance and is used for the default box. Unlike the
	 * other variant, it runs with a null certificate, appends delegationText only to the generated
	 * text, and shows variableText even when info is off.
	 */
	private void setImageAndText(X509Certificate cert) throws ISMException {
	   Image objImage = null;
	   BufferedImage bufImage = null;
	   try{

		 this.pdfSignatureAppearance.setAcro6Layers(true);
		 this.pdfSignatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);

		 if (this.visibleOptions.isUseImage()) {
			   File imageFile = this.visibleOptions.getImageFile();

			   if (imageFile == null) {
			     throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", null, "Visible signature image not found.");
			   }

			   bufImage = ImageIO.read(this.visibleOptions.getImageFile());

			   objImage = Image.getInstance(bufImage, null);

			   objImage.scaleAbsolute(this.visibleOptions.getMMWidth(),this.visibleOptions.getMMHeight());

	         if (objImage != null) {
	           this.pdfSignatureAppearance.setImage(objImage);
	         }
			  }
		  	if (this.visibleOptions.isInfo()) {

		  		String text="";

		  		if (this.variableText != null)
		  			text = this.variableText;
		  		else {
			    	text = GetText.getString("VISIBLE.SIGNEDBY") + ": " + CertificateInfo.getSubjectFields(cert).getField("CN") + "\n";
			   		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			   		text += GetText.getString("VISIBLE.DATE") + ": " + sd.format(this.pdfSignatureAppearance.getSignDate().getTime())+"\n";
			   		if(this.delegationText != null)
			   			text += delegationText + "\n";
		  		}
		    	this.pdfSignatureAppearance.setLayer2Text(text);
		  } else {
		    	if (this.variableText != null)
		    		this.pdfSignatureAppearance.setLayer2Text(this.variableText);
		    	else
		    		this.pdfSignatureAppearance.setLayer2Text("");
		  }
		  } catch (ISMException exception) {
				throw exception;
		  } catch (Exception e) {
			throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", e, "Some error happened during visible signature image processing");
		}
	}

	/**
	 * Counts existing signature fields whose names start with clicksignVisible, comparing
	 * case-sensitively. Example: fields clicksignVisible0 and clicksignVisible1 give 2, so the new
	 * box is named clicksignVisible2 and shifted by two offsets.
	 */
	int getClickSignVisibleSignaturesAmount(ArrayList<String> signatureNames)
	{
		String name;
		int counter = 0;
		Iterator<String> iterator = signatureNames.iterator();
        String prefix = "clicksignVisible";
		while (iterator.hasNext()) {
			name = (String) iterator.next();
			if (name.startsWith(prefix)) {
			    counter++;
			}
		}
		return counter;
	}

	/**
	 * @param dataToSign Data to be signed
	 * @param cert Certificate to be used during signature
	 * @return The Data prepared for signature
	 */
	public byte[] computeDataToSign(InputStream dataToSign, X509Certificate cert) throws ISMException {
	  // With no field name given, the selection callback or the default box decides the visible
	  // appearance.
	  return computeDataToSign(dataToSign, cert, null);
	}

	/**
	 * Obtain data prepared for external signature
	 * @param dataToSign Data to be signed
	 * @param cert Certificate to be used during signature
	 * @param fieldName Name of signature field to fill or null if not.
	 * @return The Data prepared for signature
	 */
	public byte[] computeDataToSign(InputStream dataToSign, X509Certificate cert, String fieldName) throws ISMException {
		try {
			pdfReader=createPdfReader(dataToSign);
			if (pdfReader.isRebuilt())
				throw new IOException("PDF contains errors and cannot be signed");
			AcroFields acroFields = pdfReader.getAcroFields();
			ArrayList<String> signatureNames=acroFields.getSignatureNames();
			// A null list of names counts as an unsigned document.
			int nSignatures = signatureNames == null ? 0 : signatureNames.size();
			boolean isSigned = nSignatures > 0;
			int clicksignVisibleSignatures = 0;

			if(isSigned)
			{
				// Signing an already signed PDF goes through the sig.multiple license check.
				assertAllowedMultipleSignature();
				clicksignVisibleSignatures = getClickSignVisibleSignaturesAmount(signatureNames);
			}

			osSignedPdf = new ByteArrayOutputStream();
			// No temporary file is given, so the prepared PDF stays in memory until
			// attachSignature closes it. The final true appends a new revision and leaves earlier
			// revisions unchanged.
			PdfStamper stamper = PdfStamper.createSignature(pdfReader, osSignedPdf, '\0', null, true);

			// The size of page 1 places the logo in the top-right corner.
			Rectangle pageSize = pdfReader.getPageSize(1);
			float pageHeight = pageSize.getHeight();
			float pageWidth = pageSize.getWidth();

			if (!isSigned) {
				// Only add logo if there is no previous signature
				Image logo = getLogo();
				if(logo != null){
					float margin = 4;
					// pageHeight and pageWidth go into the parameters named leftX and topY in that
					// order; addProductLogo uses them the other way round, so the logo lands 4
					// units in from the top-right corner.
					addProductLogo(stamper, pageHeight - margin, pageWidth - margin, logo);
				}
			}

			this.pdfSignatureAppearance = stamper.getSignatureAppearance();

			// certs stays null when no certificate is given, which leaves the signer name out of
			// the dictionary below.
			X509Certificate[] certs={cert};
			if (cert==null)
			 certs=(X509Certificate[])null;
			this.pdfSignatureAppearance.setCertificate(cert);
			boolean addVisible=true;
			//Recover not signed field for clicksign
			if (fieldName  !=null ){
				// A name that matches no blank field leaves addVisible true, so the default box is
				// added instead.
				AcroFields acroFields2 = pdfReader.getAcroFields();
				ArrayList<String> signFieldNames=acroFields2.getBlankSignatureNames();
				if (signFieldNames.size()>0){
					for (String name : signFieldNames) {
						if (name.equals(fieldName)){
							this.pdfSignatureAppearance.setVisibleSignature(fieldName);
							this.setImageAndText(this.pdfSignatureAppearance, cert);
							addVisible=false;
							break;
						}
					}
				}
			}
			else {
			    // Without blank signature fields the callback is never called and the default box
			    // is used.
			    if (this.signatureFieldSelectionCallback != null) {
			  AcroFields acroFields2 = pdfReader.getAcroFields();
			    ArrayList<String> signFieldNames = acroFields2.getBlankSignatureNames();
			    ArrayList<String> decoratedFields = new ArrayList<String>();
			    if (signFieldNames.size() > 0) {
			      for (String name : signFieldNames) {
			          List<AcroFields.FieldPosition> p = acroFields2.getFieldPositions(name);
			          AcroFields.FieldPosition p1 = p.get(0);
			          // Each choice shows the page and lower-left corner of the field's first
			          // widget; for example, a field Sig1 on page 2 at (100, 50) shows as "Sig1
			          // (page: 2 x: 100 y: 50 )".
			          decoratedFields.add(name + " (page: " + p1.page + " x: " + (int) p1.position.getLeft()
			                  + " y: " + (int) p1.position.getBottom() + " )");
                    }
			      // A non-negative index signs that field, -1 means no visible signature, and any
			      // other value falls back to the default box.
			      int selectedIndex = this.signatureFieldSelectionCallback
			          .selectSignatureField(decoratedFields);
			      if (selectedIndex >= 0) {
			        this.pdfSignatureAppearance.setVisibleSignature(signFieldNames.get(selectedIndex));
			        this.setImageAndText(this.pdfSignatureAppearance, cert);
			        addVisible = false;
			      } else if (selectedIndex == -1) {
			        addVisible = false;
			      }
			    }
			    }
			}
			if (addVisible) {
				addVisibleSignature(clicksignVisibleSignatures, this.visibleOptions, cert);
			}

			// The dictionary date is taken here, separately from the appearance's sign date.
			Calendar cal = Calendar.getInstance();
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			dic.setDate(new PdfDate(cal));
			// Reason and location come from the setters or, when those are unset, from the
			// preferences.
			addReasonAndLocation(this.prefs,dic);
			if (certs!=null)
			{
					CertificateInfo.X500Name subject = CertificateInfo.getSubjectFields(certs[0]);
					String commonName = subject.getField("CN");
					dic.setName(commonName);
			}

			this.pdfSignatureAppearance.setCryptoDictionary(dic);
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			// Reserves CONTENTS_SIZE+2 = 0x8002 bytes, which is the hex form of the 0x4000-byte
			// buffer that attachSignature writes (0x4000 × 2 digits + 2 delimiters).
			exc.put(PdfName.CONTENTS, new Integer(CONTENTS_SIZE+2));
			this.pdfSignatureAppearance.preClose(exc);

			// preClose fixes the file layout, so the appearance and dictionary cannot change after
			// it; the returned range is what create signs.
			InputStream toSign = this.pdfSignatureAppearance.getRangeStream();
			signedContent = new SignableData(toSign);
			return signedContent.getEncoded();
		} catch (ISMException ismError) {
			throw ismError;
		} catch (IllegalArgumentException error) {
			throw new ISMSystemException("SYSTEM.PDF_PASSWORD_PROTECTED", error, null);
		} catch (BadPasswordException error) {
			throw new ISMSystemException("SYSTEM.PDF_PASSWORD_ERROR", error, null);
		} catch (IOException error) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", error, null);
		}
		catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
	}

	/**
	 * License check for multiple signature; the check is done through the annotation.
	 */
	@NeedLicense(feature="sig.multiple")
	private void assertAllowedMultipleSignature() {
	}

	/**
	 * Attach External Signature to the PDF document
	 * @param encodedPkcs7 External Signature obtained
	 * @return void
	 */
	 public void attachSignature(byte[] encodedPkcs7) throws ISMSystemException, ISMException {
		try {
		  PdfDictionary dic = new PdfDictionary();
			// The PKCS#7 is zero-padded to 0x4000 bytes to fill the gap reserved by
			// computeDataToSign. A longer one makes arraycopy throw an unchecked
			// IndexOutOfBoundsException, which these catches do not wrap.
			byte[] out = new byte[0x4000];

			System.arraycopy(encodedPkcs7, 0, out, 0, encodedPkcs7.length);
			dic.put(PdfName.CONTENTS, new PdfString(out).setHexWriting(true));
			 // Closing writes the contents into the reserved gap and finishes the stamper output
			 // into osSignedPdf.
			 this.pdfSignatureAppearance.close(dic);

		  this.signedpdf = this.osSignedPdf.toByteArray();

		} catch (IOException error) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", error, null);
		} catch (DocumentException error) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", error, null);
		}
	}

	 @Override
	public byte[] getEncoded() throws ISMSystemException {
		// Null until an attach call, parse or obtainFirstRevision has stored bytes.
		return this.signedpdf;
	}


	 public Encodable getSignedContent() {
			return this.signedContent;
	}


	 /*
	  * Setting signedpdf, variable used to perform verification.
	  */
	@Override
	public void parse(InputStream aStream) throws ISMParametersException, ISMSystemException {
		try {
			// The whole stream is buffered so verify() can read the same bytes again later.
			this.signedpdf=ISMDocument.getByteArrayFromStream(aStream);
		  this.pdfReader = createPdfReader(new ByteArrayInputStream(this.signedpdf));
		} catch (ISMSystemException ismError) {
			throw ismError;
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
		AcroFields acrofields = this.pdfReader.getAcroFields();
		ArrayList<?> names = acrofields.getSignatureNames();
		// A PDF with no signature fields is rejected with PARAMS.PDF_NOSIGS, although its bytes
		// and reader have already been stored.
		int numberOfSigners = names.size();
		if (numberOfSigners==0)
			throw new ISMParametersException("PARAMS.PDF_NOSIGS", null, null);
	}

  /**
   * Opens the PDF while tolerating a rebuilt cross-reference table. It returns the revision of the
   * first listed signature only when the file was rebuilt or forceVersion is set, and the file
   * holds more than one signature. Otherwise, or if extraction fails, it returns null.
   */
  public InputStream obtainFirstRevision(InputStream doc,boolean forceVersion) throws ISMException {

    try {
      this.signedpdf=ISMDocument.getByteArrayFromStream(doc);
      ByteArrayInputStream bais = new ByteArrayInputStream(this.signedpdf);
      this.pdfReader = createPdfReader(bais,true);
    } catch (ISMSystemException ismError) {
      throw ismError;
    } catch (Exception e) {
      throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
    }
    if (this.pdfReader.isRebuilt() || forceVersion)
     {
      AcroFields acroFields = pdfReader.getAcroFields();
      ArrayList<String> names = acroFields.getSignatureNames();
      if (names.size() > 1)
        try {
          // Extracts the revision signed by the first name in the list, the earliest revision.
          InputStream iStream = acroFields.extractRevision(names.get(0));
          return iStream;
        } catch (IOException e) {
          return null;
        }
    }
    return null;
  }

  /**
   * Valid only after a call that sets pdfReader, such as obtainFirstRevision, parse or a compute
   * method.
   */
  public boolean isRebuilt() throws IOException {
    if (this.pdfReader==null)
      throw new IOException("Null object, call obtainFirstRevision first!");
    return this.pdfReader.isRebuilt();
  }

  /**
   * Verify PDF document omitting some checks
   */
	public VerificationReport verifyWithoutValidation() throws ISMException {
	  // Reads the bytes stored by parse; certificates get UNKNOWN validity instead of an online
	  // check.
	  return doVerify(new ByteArrayInputStream(this.signedpdf), false);
	}

	/**
	 * Verify PDF document
	 */
	@Override
	public VerificationReport verify(InputStream doc) throws ISMException {
	  return doVerify(doc, true);
	}

	@NeedLicense(feature="sig.verify.pdf")
	private VerificationReport doVerify(InputStream stream, boolean validate) throws ISMException {
		// For each signature this checks the PKCS#7, and for the newest revision it also checks
		// whether the signature covers the whole file. Signer certificates are then validated in
		// parallel threads that all append to this report.
		VerificationReport report = new VerificationReport();
		Date signingTime = new Date();
		PdfReader reader;
		try {
			reader = createPdfReader(stream);
		} catch (ISMException ismError) {
			throw ismError;
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
		AcroFields acrofields = reader.getAcroFields();
		ArrayList names = acrofields.getSignatureNames();

		if (names.size()>0) {
			List namedRevs = new ArrayList(names.size());
			// Pairs each signature name with its revision so the list can be sorted from oldest to
			// newest.
			for (String name : (ArrayList<String>) names){
				int revision = acrofields.getRevision(name);
				namedRevs.add(new NamedRevision(revision, name));
			}

			Collections.sort(namedRevs);
			// Only signatures at the highest revision must cover the whole document, because later
			// incremental revisions sit outside the ranges of earlier signatures.
			int highestSignedRevision = ((NamedRevision) namedRevs.get(namedRevs.size() - 1)).revision;
			Thread[] allThreads = new Thread[namedRevs.size()];
			int index = 0;

			for (NamedRevision namedRev : (List<NamedRevision>) namedRevs) {
				boolean lastSignature      = namedRev.revision == highestSignedRevision;
				PdfPKCS7 pk                = acrofields.verifySignature(namedRev.name);
				Calendar cal               = pk.getSignDate();
				// A signature without a sign date takes its time from SigningTime instead.
				signingTime                = cal == null ? null : cal.getTime();
				
				if (signingTime == null) {
					signingTime = SigningTime.getInstance().getDate();
				}

				boolean authenticity;
				boolean integrity;
				
				try {
					authenticity    = pk.verify();
					if (lastSignature) {
						boolean coversWholeDoc = acrofields.signatureCoversWholeDocument(namedRev.name);
						// Example: a last signature whose PKCS#7 verifies but which is followed by
						// appended bytes gets authenticity true and integrity false.
						integrity = coversWholeDoc && authenticity;
					} else {
						integrity  = authenticity;
					}    
				} catch (SignatureException e) {
					// A failure verifying any single signature aborts the whole report.
					throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", e, null);
				}
				
				CertificateWrapper certWrap = new CertificateWrapper(pk.getSigningCertificate());
				// index follows the sorted revision order and is stored in the report item.
				Runnable r = new CertificateValidatorRunnable(certWrap, signingTime, integrity, authenticity, index, report, validate);
				Thread thread = new Thread(r);
				thread.start();
				allThreads[index++] = thread;
			}

			// All threads are joined before sorting, so every appended item is in place. An
			// interrupt restores the interrupt flag and aborts with SYSTEM.SIG_VERIFICATION_ERROR.
			for(Thread t : allThreads) {
				try {
					t.join();
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", e, null);
				}
			}

			report.sortReportList();

		}
		// An unsigned PDF gives an empty report rather than an error.
		return report;
	}

	/**
	 * Verify the parsed PDF document
	 */
	@Override
	public VerificationReport verify() throws ISMException {
		// Verifies the bytes stored by parse, with online certificate validation.
		return verify(new ByteArrayInputStream(this.signedpdf));
	}
	
	/**
	 * Verification from hash is not supported for PDF; returns null
	 */
	@Override
	public VerificationReport verifyFromHash(byte[] abHashDocument) throws ISMException {
	    // Returns null for every input.
	    return null;
	}	

	public CertificateWrapper[] getSignerCertificates() {
		return this.getSignerCertificates(false);
	}


	/**
	 * Runs a verification the first time and caches the signers in the report's order. If
	 * verification throws, the cache stays null, null is returned, and the next call tries again.
	 */
	public CertificateWrapper[] getSignerCertificates(boolean validate){
		if (this.signerCertificates == null){
			try {
			  VerificationReport report = null;
			  if (validate) {
          report = verify();

			  } else {
			    report = verifyWithoutValidation();
			  }

				Iterator<IReportItem> iterator = report.iterator();
				this.signerCertificates = new CertificateWrapper[report.getSize()];
				int i=0;

				while(iterator.hasNext()) {
					this.signerCertificates[i++] = iterator.next().getSigner();
				}

			} catch (ISMException ignore) {
				/*
				 * No exception should be thrown here if there is a valid signature
				 */
			}
		}
		return this.signerCertificates;
	}

	/**
	 * Opens the device, reads its certificate, and asks the identity service to validate it at
	 * SigningTime's date; any validity other than OK throws the response's cause. The device is
	 * closed in every case.
	 */
	private X509Certificate loadCertificate() throws ISMException {
	  SignatureDevice device = getSignatureDevice();
    ValidationResponseList responses = new ValidationResponseList();
    X509Certificate cert;

		try {
		  device.open();
			cert = device.getCertificate((byte)0xff);
	      ServiceBroker aBroker = ServiceBroker.getInstance();
	      IdentityService aIdServ = (IdentityService) aBroker.loadService(prefs, "sig", "Identity");
	      byte[] abCert = cert.getEncoded();
	      responses = aIdServ.validateCertificate(abCert, SigningTime.getInstance().getDate(), (byte) 1);

	      if (responses.getCertificateValidity() != PKI.CertificateValidity.OK) {
	        throw responses.getCause();
	      }

		} catch (ISMException ismError) {
			throw ismError;
		} catch ( CertificateEncodingException error) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", error, null);
		} catch (Exception error) {
			// Every other failure, including loading the identity service, is reported as a
			// certificate coding error.
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", error, null);
		} finally {
		  device.close();
		}

		return cert;
	}

	private PdfReader createPdfReader(InputStream dataToSign) throws Exception {
		return createPdfReader(dataToSign, false);
	}

	/**
	 * Buffers the input once so each password attempt reads a fresh copy. Without passwords, a
	 * rebuilt (damaged) file is refused unless failTolerance is set. With passwords, the first one
	 * that opens the file wins, and if all fail the last IOException is wrapped.
	 */
	private PdfReader createPdfReader(InputStream dataToSign, boolean failTolerance) throws Exception {
	  byte[] pdfData = ISMDocument.readStream(dataToSign);
		PdfReader reader = null;
		IOException lastException = null;

		if (this.passwords == null || this.passwords.size() == 0){
			reader = new PdfReader(new ByteArrayInputStream(pdfData));
			//Si Rebuilt hay mal PDF y problema
			if (reader.isRebuilt() && !failTolerance)
			{
			    throw new ISMSystemException("SYSTEM.IOEXCEPTION",null, null);
			}
		} else {
			for(String password : this.passwords) {
				try {
					// Example: with passwords [a, b] where only b is right, a fails and is
					// remembered, then b opens the file and clears lastException.
					reader = new PdfReader(new ByteArrayInputStream(pdfData), password.getBytes());
					lastException = null;
					break;
				} catch (IOException ioe) {
					lastException = ioe;
				}
			}

			if (lastException != null) {
				throw new ISMSystemException("SYSTEM.IOEXCEPTION", lastException, null);
			}
		}

		return reader;
	}


	private void addVisibleSignatureServerSide(PdfSignatureAppearance sap,int x, int y, int width, int height,String page,X509Certificate cert) throws ISMException
       {
        // x and y are the lower-left corner: x=50, y=100, width=200, height=80 gives the box from
        // (50,100) to (250,180).
        Rectangle rectangle=new Rectangle(x, y,x+width,y+height);
	  		// Replaces the instance's options with text-only ones, so later default boxes made by
	  		// this instance also have no image.
	  		this.visibleOptions=new VisibleSignatureOptions();
	  		this.visibleOptions.setInfo(true);
	  		this.visibleOptions.setUseImage(false);
	  		this.setImageAndText(sap, cert);
	  		int pagePosition=1;
	  		// Any page value other than last, including first, puts the box on page 1; page must
	  		// not be null.
	  		if (page.equals("last"))
	  			pagePosition=pdfReader.getNumberOfPages();
	  		String sigFieldName = "clicksignvisible";
	  		// Picks the first unused name: clicksignvisible, then clicksignvisible1,
	  		// clicksignvisible2 and so on. Because of the lower-case v,
	  		// getClickSignVisibleSignaturesAmount does not count these fields, since it matches
	  		// clicksignVisible case-sensitively.
	  		for (int n = 1; pdfReader.getAcroFields().getFields().containsKey(sigFieldName); ++n)
	  			sigFieldName = "clicksignvisible" + n;
	  		sap.setVisibleSignature(rectangle,pagePosition,sigFieldName);
       }

	private void addVisibleSignature(int nClickSignatures, VisibleSignatureOptions options, X509Certificate cert) throws ISMException {

		// Does nothing unless the options are active; the box is measured against page 1 even when
		// it is placed on other pages.
		if (options.isActive()) {

			Rectangle pageSize = pdfReader.getPageSize(1);
			float x;
			float y;
			float vsLeft;
			float vsRight;
			float vsBottom;
			float vsTop;
			x = options.getLocationX();
			// Negative coordinates count back from the right or top edge: on a page 595 wide, x =
			// -200 gives 395.
			if(x < 0) {
				x = pageSize.getWidth() + x;
			}
			y = options.getLocationY();
			if(y < 0) {
				y = pageSize.getHeight() + y;
			}
			// Each earlier clicksignVisible field shifts the box by one offset; with 2 such fields
			// and offsetX 10, the box starts 20 units further right.
			vsLeft = x + options.getOffsetX() * nClickSignatures;
			vsRight = vsLeft + options.getWidth();

			vsBottom = y + options.getOffsetY() * nClickSignatures;
			vsTop = vsBottom + options.getHeight();
			Rectangle rectangle = new Rectangle(vsLeft, vsBottom, vsRight, vsTop);
			int lastPage = pdfReader.getNumberOfPages();
			int fromPage, toPage;
			String sigPosition = options.getPage();

			if (sigPosition.equals("first")) {
				fromPage = 1;
				toPage = 1;
			} else if(sigPosition.equals("last")) {
				fromPage = lastPage;
				toPage = lastPage;
			} else if (sigPosition.equals("all")) {
				fromPage = 1;
				toPage = lastPage;
			} else {
				// Any other page setting adds no visible signature at all.
				return;
			}

		    // The text and image must be set before the box is placed, because their appearance is
		    // what gets copied onto the earlier pages.
		    this.setImageAndText(cert);

			for(int page = fromPage; page <= toPage; ++page) {
				// The field has one box, which goes on toPage; each page before it shows a copy of
				// its appearance.
				this.pdfSignatureAppearance.setVisibleSignature(rectangle, page,
						"clicksignVisible"+nClickSignatures);
				if (page < toPage) {
					try {
						this.pdfSignatureAppearance.getStamper().getOverContent(page).addTemplate(this.pdfSignatureAppearance.getAppearance(), vsLeft, vsBottom);
					} catch (DocumentException e) {
						throw new ISMSystemException("SYSTEM.VISIBLE_UNSPECIFIED_ERROR", e, "Visible signature on page " + page);
					}
				}
			}
		}
	}


	/**
	 * Setter values take precedence. Unset ones are loaded from sig.Pdf.Reason and
	 * sig.Pdf.Location and stored in the fields, so later signatures on this instance reuse them.
	 * Entries that are still null are left out of the dictionary.
	 */
	private void addReasonAndLocation(ISMPreferences prefs, PdfDictionary dic) throws ISMSystemException {

		if (this.reason == null) {
			this.reason = prefs.getStringProperty("sig.Pdf.Reason");
		}

		if (this.location == null) {
			this.location = prefs.getStringProperty("sig.Pdf.Location");
		}

		if (this.reason != null) {
			dic.put(PdfName.REASON, new PdfString(this.reason));
		}

		if (this.location != null) {
			dic.put(PdfName.LOCATION, new PdfString(this.location));
		}
	}

	private void addProductLogo(PdfStamper stamp, float leftX, float topY, Image logo) throws ISMSystemException {
		// The logo's link target is the product URL that ManufacturerFactory returns for PDF.
		String urlForLogo = ManufacturerFactory.getInstance().getProductUrl("PDF");

		// Calculate the new size
		float imageWidth = logo.getWidth();
		float imageHeight = logo.getHeight();
		float displayWidth = LOGO_WIDTH;
		// Keeps the aspect ratio at a width of 100 units: a 400x200 image scales by 0.25 to
		// 100x50.
		float scaleRatio = displayWidth / imageWidth;
		float displayHeight = imageHeight * scaleRatio;

		// The logo is drawn over page 1. Its lower-left corner is topY minus the width and leftX
		// minus the height; on a 595x842 page with a 100x50 logo and the caller's arguments, that
		// is (491, 788).
		PdfContentByte over = stamp.getOverContent(1);
		// Set logo size
		logo.scaleAbsolute(displayWidth, displayHeight);
		// Set logo position
		logo.setAbsolutePosition(topY - displayWidth, leftX - displayHeight);
		// Set link
		logo.setAnnotation(new Annotation( (float)0,
				                               (float)0,
				                               (float)0,
				                               (float)0, urlForLogo));

    try {
			// A failure to add the image is printed and ignored, so signing goes on without the
			// logo.
			over.addImage(logo);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}


	public Image getLogo() throws ISMSystemException {
		// Returns null unless sig.Pdf.AddLogo is true; when it is true, a failure to load the logo
		// aborts signing.
		boolean addLogo = prefs.getBooleanProperty("sig.Pdf.AddLogo", false);
		Image logo = null;

	    	if(addLogo == true){
				try {
					logo = ManufacturerFactory.getInstance().getLogoForPdf();
				} catch(Exception e) {
					throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, GetText.getString("SIGNPDF.NO_LOGO"));
				}
	      	}

		return logo;
	}


	@Override
	public void create(byte[] abDigest, String digestAlgo, X509Certificate cert) throws ISMException {
		// Signing a bare digest is not supported for PDF; this always throws
		// SYSTEM.NOT_IMPLEMENTED.
		throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, GetText.getString("SIGNPDF.NO_SIGN_DIGEST"));
	}


	public void setSignatureFieldSelectionCallback(SignatureFieldSelectionCallback signatureFieldSelectionCallback) {
	  this.signatureFieldSelectionCallback = signatureFieldSelectionCallback;
	}

	public SignatureFieldSelectionCallback getSignatureFieldSelectionCallback() {
	  return this.signatureFieldSelectionCallback;
	}


	 /**
	  * Sorts signatures by revision number in ascending order, so after sorting the last element
	  * is the newest revision.
	  */
	 class NamedRevision implements Comparable<NamedRevision> {

		int revision;
		String name;

		public NamedRevision(int revision, String name) {
			this.revision = revision;
			this.name = name;
		}

		@Override
		public int compareTo(NamedRevision other) {
			return this.revision - other.revision;
		}
	}

	/**
	 *
	 * Utility class to perform online validation of
	 * the signer certificate in a new thread
	 *
	 */
	protected class CertificateValidatorRunnable implements Runnable {
		CertificateWrapper certificateWrapper;
		Date signingTime;
		int index;
		boolean authenticity;
		boolean integrity;
		VerificationReport report;
		boolean validate;

		public CertificateValidatorRunnable(CertificateWrapper certificateWrapper, Date signingTime, boolean integrity, boolean authenticity, int index, VerificationReport report, boolean validate) {
			this.certificateWrapper = certificateWrapper;
			this.signingTime = signingTime;
			this.index = index;
			this.integrity = integrity;
			this.authenticity = authenticity;
			this.report = report;
			this.validate = validate;
		}

		/**
		 * Always checks that the key usage allows signing. With validate set, the identity service
		 * checks the certificate at the signature's signing time; otherwise validity is UNKNOWN.
		 * Each caught failure becomes a validity value, which is null for parameter and system
		 * errors. One item is appended unless an uncaught exception ends the thread first.
		 */
		public void run() {
			ValidationResponseList response = new ValidationResponseList();

			try {
                certificateWrapper.assertKeyUsageGoodForSigning();

                if(this.validate) {
					ServiceBroker aBroker = ServiceBroker.getInstance();
					IdentityService aIdServ = (IdentityService) aBroker.loadService(CertifiedSignaturePDF.this.prefs, "sig", "Identity");

					byte[] abCert = certificateWrapper.getCertificate().getEncoded();

					response = aIdServ.validateCertificate(abCert, signingTime, (byte) 2);
				} else {
					response.setCertificateValidity(PKI.CertificateValidity.UNKNOWN);
				}

			} catch (ISMCertificateException ce) {
				response.setCertificateValidity(ce.getValidity());
			} catch (CertificateEncodingException e) {
				response.setCertificateValidity(PKI.CertificateValidity.WRONG_ENCODING);
			} catch (ISMParametersException e) {
				response.setCertificateValidity(null);
			} catch (UnrecognizedCAException e) {
				response.setCertificateValidity(PKI.CertificateValidity.UNRECOGNIZED_CA);
			} catch (ISMSystemException e) {
				response.setCertificateValidity(null);
			}

			// The report is shared by all validator threads of one verification; index carries the
			// signature's position in revision order.
			VerificationReportItem reportItem = new VerificationReportItem(certificateWrapper, new SigningTime(signingTime), authenticity, integrity, response.getCertificateValidity(), index);
			report.appendItem(reportItem);

		}
	}

}
