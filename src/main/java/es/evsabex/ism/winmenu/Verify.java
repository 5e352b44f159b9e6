/*
 * Verifies electronic signatures and timestamps for the files named on the command line.
 * specificRun expands the arguments into a file list, and verify opens each file. Each file is
 * tried first as a timestamp (a ".stamp" suffix) and otherwise as a signature. verifyAsSignature
 * picks a signature class from the file extension and the "sig.XML" preference. It then verifies
 * either enveloped data or detached data read from a companion file, and shows the report in a
 * dialog unless running silently. Exceptions from one file are caught inside the loop.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.constraint.RestrictionError;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.TimeStampInfo;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.gui.VerificationUI;
import es.evsabex.ism.gui.model.IVerificationData;
import es.evsabex.ism.gui.model.SigVerificationData;
import es.evsabex.ism.gui.model.TimeStampVerificationData;
import es.evsabex.ism.sig.Sig;
import es.evsabex.ism.sig.formats.BaseCertifiedSignature;
import es.evsabex.ism.sig.formats.CertifiedSignaturePDF;
import es.evsabex.ism.sig.formats.CertifiedSignaturePKCS7;
import es.evsabex.ism.sig.formats.CertifiedSignatureSRI;
import es.evsabex.ism.sig.formats.CertifiedSignatureXADES;
import es.evsabex.ism.sig.formats.SignatureFactory;
import es.evsabex.ism.winmenu.i18n.Messages;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

public class Verify extends ClickSignBase {

	/**
	 * Runs the verification over the arguments and then calls exit.
	 */
	public static void main(String[] args) throws Exception {
		Verify verifySignatures = new Verify();
		verifySignatures.run(args);
		verifySignatures.exit();
	}

	public Verify() {
		super(true);
	}

	@Override
	public void specificRun(String[] args) {
		if (args != null && args.length > 0) {
			// Parameters OK
			ArrayList<String> aArgList = null;
			// If expanding the argument list throws an IOException, the usage error is reported
			// through parameterError.
			try {
				aArgList = MenuUtils.expandFileList(args);
			} catch (IOException e) {
				parameterError();
			}
			verify(aArgList);
		} else {
			parameterError();
		}
	}

	private void verify(List<String> aArgList) {
		// Each file is opened once. Its stream goes to the timestamp check and, only when that
		// returns false, to signature verification. The finally block closes it whatever happens.
		for (String inputFileName : aArgList) {
			// Loop through files to verify
			try {
				InputStream inputFile = new FileInputStream(inputFileName);
				try {
					if (!verifyAsTimeStamp(inputFileName, inputFile)) {
						// The returned name differs from the input only when an original document
						// was given and its ".p7d" signature was opened instead.
						inputFileName = verifyAsSignature(inputFileName, inputFile);
					}
				} finally {
					ISMDocument.closeQuietly(inputFile);
				}
			} catch (ISMException dse) {
				error(dse.getMessage(), dse);
			} catch (java.io.FileNotFoundException fnfe) {
				// The message names the file from the list, which for a ".stamp" file is not the
				// companion file that failed to open.
				error(Messages.getString("CLICK.CANT_OPEN_INPUT") + inputFileName, fnfe);
			} catch (RestrictionError e) {
				error(e.getMessage(), e);
			} catch (Throwable e) {
				// Anything else lands here, including the Error raised in silent mode for an
				// incorrect signature and the Error wrapping a preference failure.
				notifyException(e);
			}

		}
	}

	private String verifyAsSignature(String inputFileName, InputStream inputSignature) throws ISMParametersException, ISMSystemException,
			ISMException, FileNotFoundException {

		VerificationReport aVerificationReport = null;
		// Si la extensión del fichero a firmar es ".pdf", creamos la firma
		// de tipo PDF independientemente del tipo elegido en las preferencias
		boolean isSRI = false;
		CertifiedSignature aSig;
		// Extension checks lower-case the name first, so "Doc.PDF" also selects the PDF signature
		// class.
		if (inputFileName.toLowerCase().endsWith(".pdf")) {
			aSig = getPDFSignature();
			// Si la extensión del fichero es ".xml" o ".xsig", creamos la firma
			// de tipo SRI o XAdES según las preferencias
		} else if (inputFileName.toLowerCase().endsWith(".xml") || inputFileName.toLowerCase().endsWith(".xsig")) {
			try {
				ISMPreferences p = ISMPreferences.getInstance();

				aSig = null;
				String format = "XML";
				String key = "sig." + format;
				// The preference key is "sig.XML"; with nothing stored, signing makes a plain XML
				// signature, which the XAdES class verifies.
				String sigFormat = p.getStringProperty(key, "XADES");

				// An SRI choice sets isSRI, which later decides the cast used to attach a detached
				// data stream. An unrecognised format only shows a dialog and leaves aSig null.
				if (sigFormat.equals("SRI")) {
					isSRI = true;
					aSig = getSRISignature();
				} else if (sigFormat.equals("XADES") || sigFormat.equals("XADES2")) {

					aSig = getXMLSignature();
				} else
					JOptionPane.showMessageDialog(null, "formato no reconocido", "pap2 ", JOptionPane.INFORMATION_MESSAGE);

			} catch (Exception e) {
				// Any exception while reading the preference or building the signature object is
				// rethrown as an Error.
				throw new Error("Error discriminación de firma ", e);
			}

		} else
			aSig = SignatureFactory.createInstance(prefs);

		// These extensions carry the signed data inside the signature, except ".detached.xml".
		// That name also ends in ".xml", so it is handled here as well.
		if (inputFileName.toLowerCase().endsWith(".p7a") || inputFileName.toLowerCase().endsWith(".pdf") || inputFileName.toLowerCase().endsWith(".xml") || inputFileName.toLowerCase().endsWith(".xsig")) {
			InputStream aFile = null;

			// For "contract.detached.xml" the signed data is read from "contract". The stream is
			// handed to the signature object before parse is called.
			if (inputFileName.toLowerCase().endsWith(".detached.xml")) {
				// XML detached
				// Abrir el fichero en claro
				aFile = openOriginalFile(inputFileName, ".detached.xml");
				if (isSRI)
					((CertifiedSignatureSRI) aSig).setDetachedFileInputStream(aFile);
				else
					((CertifiedSignatureXADES) aSig).setDetachedFileInputStream(aFile);
			}
			// The detached stream is closed after verification even if parse or verify throws; for
			// enveloped files it is null.
			try {
				// PKCS#7 enveloped, XML enveloped o PDF
				aSig.parse(inputSignature);
				aVerificationReport = aSig.verify();
			} finally {
				ISMDocument.closeQuietly(aFile);
			}
		} else {
			InputStream aFile;
			// A ".p7d" file is a detached PKCS#7 signature, so "report.doc.p7d" is verified
			// against the contents of "report.doc".
			if (inputFileName.toLowerCase().endsWith(".p7d")) {
				// Detached
				// Abrir el fichero en claro
				aFile = openOriginalFile(inputFileName, ".p7d");
				try {
					aSig.parse(inputSignature);
					aVerificationReport = aSig.verify(aFile);
				} finally {
					ISMDocument.closeQuietly(aFile);
				}
			} else {
				// Fichero original: se verifica con la firma .p7d asociada
				aFile = inputSignature;
				// Any other extension is taken as the original document: for "report.doc" the
				// signature is read from "report.doc.p7d". The original stream stays open here
				// because verify closes it.
				inputFileName += ".p7d";
				inputSignature = new FileInputStream(inputFileName);
				try {
					aSig.parse(inputSignature);
					aVerificationReport = aSig.verify(aFile);
				} finally {
					ISMDocument.closeQuietly(inputSignature);
				}
			}
		}

		// Show the verification report
		if (aVerificationReport != null) {
			// Show result
			if (silent) {
				// In silent mode, only throw exception when verification fails
				if (!aVerificationReport.allSignaturesCorrect())
					throw new Error("Verification failed: " + aVerificationReport.toString());
			} else {
				// In GUI mode, show report in verification panel
				SigVerificationData aVerifData = new SigVerificationData(aSig, aVerificationReport);
				// The report is displayed through the modal verification dialog; a null report
				// shows nothing.
				showReport(aVerifData);
			}
		}
		// The returned name is extended with ".p7d" when the companion signature was used.
		return inputFileName;
	}

	private InputStream openOriginalFile(String inputFileName, String extension) throws FileNotFoundException {
		// Strips the suffix by length, so callers must pass a name that already ends with
		// extension. For example, "a.p7d" with ".p7d" gives "a".
		int iLenNoExt = inputFileName.length() - extension.length();
		String aFileName = inputFileName.substring(0, iLenNoExt);
		return new FileInputStream(aFileName);
	}

	@NeedLicense(feature = "sig.verify.pdf")
	private BaseCertifiedSignature getPDFSignature() throws ISMSystemException {
		CertifiedSignaturePDF certifiedSignaturePDF = new CertifiedSignaturePDF(prefs);
		// Set a callback function to select the signature field user if there
		// are several ones
		certifiedSignaturePDF.setSignatureFieldSelectionCallback(new FieldCallbackImpl());
		return certifiedSignaturePDF;
	}

	@NeedLicense(feature = "sig.verify.xml")
	private CertifiedSignatureXADES getXMLSignature() throws ISMSystemException {
		return new CertifiedSignatureXADES(prefs);
	}

	@NeedLicense(feature = "sig.verify.xml")
	private CertifiedSignatureSRI getSRISignature() throws ISMSystemException {
		return new CertifiedSignatureSRI(prefs);
	}

	@NeedLicense(feature = "sig.verify.pkcs7")
	private CertifiedSignaturePKCS7 getPKCS7Signature() throws ISMParametersException, ISMSystemException {
		return new CertifiedSignaturePKCS7(prefs);
	}

	private boolean verifyAsTimeStamp(String inputFileName, InputStream inputFile) throws FileNotFoundException, ISMSystemException, ISMException {
		// A ".stamp" file is checked against the file of the same name without that suffix.
		if (inputFileName.toLowerCase().endsWith(".stamp")) {
			// The file to verify is a timestamp, try to open business file
			int iLenNoExt = inputFileName.length() - ".stamp".length();
			String aFileName = inputFileName.substring(0, iLenNoExt);
			// The companion file is opened before the timestamp is parsed, so a missing companion
			// file stops the check with FileNotFoundException.
			InputStream aFile = new FileInputStream(aFileName);
			TimeStampInfo aTSInfo;
			Date aDate;
			String aSubjectName;
			boolean authenticity;
			boolean integrity;
			try {
				// Verificar el timestamp
				Sig sig = Sig.getInstance();
				// Obtener informacion del timestamp
				aTSInfo = sig.parseTimeStamp(inputFile);
				String msg = String.format(Messages.getString("CLICK.CHECK_STAMP"), inputFileName, aFileName);
				log(msg);
				aDate = aTSInfo.getDate();
				X509Certificate tsaCert = aTSInfo.getTSACertificate();
				aSubjectName = tsaCert.getSubjectX500Principal().getName();
				// Mostrar informacion
				authenticity = aTSInfo.isValid();
				// isValid judges the timestamp token itself, while verifyIntegrity compares it
				// with the contents of the companion file.
				integrity = aTSInfo.verifyIntegrity(aFile);
			} finally {
				ISMDocument.closeQuietly(aFile);
			}
			// These values are set inside the try block, so if parsing or verification throws,
			// nothing is logged or shown.
			log(Messages.getString("CLICK.AUTHORITY") + aSubjectName);
			log(Messages.getString("CLICK.STAMP_VALID") + authenticity);
			log(Messages.getString("CLICK.STAMP_DATE") + aDate.toString());
			log(Messages.getString("CLICK.INTEGRITY") + integrity);
			// Unlike signature verification, there is no silent-mode branch here, so the dialog is
			// always shown.
			TimeStampVerificationData aVerifData = new TimeStampVerificationData(aTSInfo, integrity);
			// Show result
			showReport(aVerifData);
			// Returning true tells verify not to verify the same stream again as a signature.
			return true;
		}
		return false;
	}

	private void showReport(IVerificationData aVerifData) {

		// Show the verification report panel
		final VerificationUI dialog = new VerificationUI(null, true, aVerifData);
		MenuUtils.showFinalDialog(dialog);
	}

	private void parameterError() {
		// Aborts with the verify usage message and no cause.
		abort(Messages.getString("CLICK.USAGE_ERROR_VERIFY"), null);
	}
}
