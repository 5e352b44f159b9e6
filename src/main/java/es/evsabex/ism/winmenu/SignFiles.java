/*
 * Signs one or more files given on the command line with a certificate from the configured
 * signature device, writing each result next to its input or to a single named output file.
 * specificRun expands the arguments, reads the options and the sign mode from preferences, then
 * hands the file list to signFiles. signFiles opens the device session once, then for each file
 * picks a PDF, XML or PKCS7 format by extension and asks checkOverwrite what to do when the target
 * already exists. It then writes the encoded signature. A PDF may first have its field marks
 * replaced in a temporary copy, and a password-protected PDF prompts for a password and retries.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.constraint.RestrictionError;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.IReportItem;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.gui.CommandLineClassWithGui;
import es.evsabex.ism.gui.DesktopIntegration;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;
import es.evsabex.ism.gui.PinDialog;
import es.evsabex.ism.sig.formats.CertifiedSignaturePDF;
import es.evsabex.ism.sig.formats.SignatureFactory;
import es.evsabex.ism.sig.formats.SignatureFieldSelectionCallback;
import es.evsabex.ism.signaturefield.SignatureFieldParser;
import es.evsabex.ism.winmenu.i18n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * The class is its own default OverwriteCallback, so the built-in dialog in checkOverwrite is used
 * until setOverwriteCallback installs another handler.
 */
public class SignFiles extends ClickSignBase implements OverwriteCallback {
    /**
     * When this still refers to the instance itself, checkOverwrite shows its own option dialog;
     * any other value gets the decision delegated to it.
     */
    private OverwriteCallback cbk;
    /**
     * Handed to every PDF signature object, which uses it to choose the signature field.
     */
    private SignatureFieldSelectionCallback sigFieldCbk;
    /**
     * When false, checkOverwrite is never asked, an output file name becomes mandatory, and an
     * existing output file stops the process.
     */
    private boolean useGUI=true;

    public static void main(String[] args) throws Exception {
    	// The GUI stays on unless the no-GUI parameter is among the arguments.
    	boolean gui=!MenuUtils.getNoUseGUIParameter(args);
    	SignFiles signFiles = new SignFiles(gui);
    	signFiles.run(args);
    	// exit is called after run returns, so the process ends once all files have been handled.
    	signFiles.exit();
    }

    public SignFiles() {
        // The no-argument form always uses the GUI, and useGUI keeps its default of true.
        super(true);
        cbk = this;
        sigFieldCbk = new FieldCallbackImpl();
    }
    
    public SignFiles(boolean gui) {
        super(gui);
        useGUI=gui;
        cbk = this;
        sigFieldCbk = new FieldCallbackImpl();
    }

    
    /**
     * Read per PDF inside signFiles, so it must be set before run to take effect.
     */
    public void setSignatureFieldSelectionCallback (SignatureFieldSelectionCallback sigFieldCbk) {
        this.sigFieldCbk = sigFieldCbk;
    }
    
    /**
     * Consulted by checkOverwrite only when the target file exists and output is not silent.
     */
    public void setOverwriteCallback (OverwriteCallback cbk) {
        this.cbk = cbk;
    }

    @Override
	protected void specificRun(String[] args) {
		boolean mail = false;
        ArrayList<String> signatures;
                
        /* Ensure there are files to process */
        if (args != null && args.length > 0) {
        	ArrayList<String> fileList = null;
			try {
				fileList = MenuUtils.expandFileList(args);
			} catch (IOException e) {
				parameterError();
			}
            processOption(fileList, "-d");
            // With -m, the files that were actually written are sent by mail after signing.
            mail = MenuUtils.getParameter(args, "-m");
            
            // An argument list that expands to no files ends with the usage text, like an empty
            // argument list.
            if (fileList.size() > 0) {
            	final String certRegex = MenuUtils.getCertParameter(args);
            	final String pin = MenuUtils.getPinParameter(args);
                String outFileName = MenuUtils.getOutputFileNameParameter(args);
                // Runs before any device access, so an invalid combination stops the process
                // before a PIN is requested.
                checkOutputFileParam(fileList, outFileName);
            	
                try {
                    final ISMPreferences prefs = ISMPreferences.getInstance();
                    // Any value other than exactly "detached" selects attached mode; for example
                    // "attached" or a misspelled value both give ATTACHED.
                    String signMode = prefs.getStringProperty("clicksign.SignMode", "detached");
                    CertifiedSignature.Mode mode = 
                        (signMode.equals("detached") ?
                            CertifiedSignature.Mode.DETACHED :
                            CertifiedSignature.Mode.ATTACHED);
                	
                	// The returned list holds only the signature files that were written, so
                	// failed files are left out of the mail.
                	signatures = signFiles(fileList, mode, certRegex, pin, outFileName);
                    if (mail)
                        DesktopIntegration.sendFiles(
                                MenuUtils.MAIL_SUBJECT_HEADER + signatures.toString(),
                                CommandLineClassWithGui.manufacturer.getMailBody(), signatures);
                    
                } catch (ISMSystemException e) {
                	String errorText = e.getMessage();
                	// A PKCS#11 module failure is shown as a message asking the user to check the
                	// device, instead of the raw exception text.
                	if (e.getErrorKey().equals(("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE"))) {
                		errorText = Messages.getString("CLICK.NO_DEVICE_ACCESS") + "<br>" +
                		            Messages.getString("CLICK.MAKE_SURE_DEVICE");
                	}
                    error(errorText, e);
                } catch (ISMException e) {
                	error(e.getMessage(), e);
                } catch (final IOException e) {
                    error(Messages.getString("CLICK.CANT_SEND") + e.getMessage(), e);
                } catch (OutOfMemoryError e) {
                    error(Messages.getString("CLICK.OUT_OF_MEMORY"), e);
                } catch (RestrictionError e) {
                    error(e.getMessage(), e);
                } catch (final Throwable e) {
                    // Anything not matched above, including runtime exceptions, goes to the
                    // generic exception handler.
                    notifyException(e);
                }
            } else {
                parameterError();
            }
        } else {
            parameterError();
        }
	}
	
	/**
	 * Checks the output file parameter against the input files and, when no GUI, against existing files
	 * @param fileList list of input files
	 * @param outFileName name of the output file
	 */
    private void checkOutputFileParam(ArrayList<String> fileList, String outFileName) {
        // For example, two input files with --out-file given would write both signatures to the
        // same path, so this combination ends the process.
        if ((fileList.size() > 1) && (outFileName != null)) {
            String message = "[ERROR] There is a lot of input files to sign for a single file output, use the output file parameter when you sign a single file\n";
            exitWithMessageError(message);
        }
        
        // Only checked without a GUI; with a GUI an existing target is handled by the overwrite
        // dialog in signFiles.
        if(!useGUI && (outFileName != null)) {
            File tmpOutFile = new File(outFileName);
            if(tmpOutFile.exists()) {
                String message = "[ERROR] The output file already exists\n";
                exitWithMessageError(message);
            }
        }
    }

    private void exitWithMessageError(String message) {
        super.showMessageWithNoGUI (message, true);
        // Exits with status -1 right after printing, so no caller continues past this method.
        System.exit(-1);
    }

	/**
	 * Signal a parameter error
	 */
	private void parameterError() {
        // abort receives the full usage text: signing, detached signing, listing and mailing forms
        // joined by newlines.
        abort(Messages.getString("CLICK.USAGE_SIGN")
				+ CommandLineClass.NEWLINE
				+ Messages.getString("CLICK.USAGE_SIGN_DETACHED")
				+ CommandLineClass.NEWLINE
				+ Messages.getString("CLICK.USAGE_LIST")
				+ CommandLineClass.NEWLINE
				+ Messages.getString("CLICK.USAGE_SIGN_MAIL"), null);
	}

	/**
	 * Replace all signature fields in a PDF. This is called if the option to
	 * replace fields is configured and there are fields in the document
	 * 
	 * @param fileName
	 *            name of the input file
	 * @return temp file with the new file with the fields replaced
	 */
	private java.io.File replaceSignatureFields(String fileName) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		java.io.File tempFile = null;
		try {
			// The default field height and width come from preferences; an unset property passes
			// null to the parser.
			String height = prefs
					.getStringProperty("sig.Pdf.ReplaceFieldMarks.defaultHeight");
			// A non-numeric value throws NumberFormatException, which the catch below turns into a
			// null result.
			Float floatHeight = height == null ? null : Float
					.parseFloat(height);
			String width = prefs
					.getStringProperty("sig.Pdf.ReplaceFieldMarks.defaultWidth");
			Float floatWidth = width == null ? null : Float.parseFloat(width);
			SignatureFieldParser parser = new SignatureFieldParser(floatWidth, floatHeight);
			fis = new FileInputStream(fileName);
			tempFile = java.io.File.createTempFile("tempfieldcreate", ".pdf");
			// The temporary copy is removed when the JVM exits, not after signing.
			tempFile.deleteOnExit();
			fos = new FileOutputStream(tempFile.getAbsolutePath());
			// The parser reads the original PDF and writes the version with fields replaced into
			// the temporary file.
			parser.parseAndOutput(fis, fos);
		} catch (Exception e) {
			// Any failure returns null, so the caller keeps signing the original file.
			tempFile = null;
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return tempFile;
	}

	/**
	 * Check if the PDF has any field. This is called to only make the parsing
	 * if it is necessary
	 * 
	 * @param fileName
	 *            name of the input file
	 * @return true if it has fields
	 */
	private boolean checkSignatureFields(String fileName) {
		FileInputStream fis = null;
		try {
			// Null dimensions suffice here because the parser is only asked whether fields exist.
			SignatureFieldParser parser = new SignatureFieldParser(null, null);
			fis = new FileInputStream(fileName);
			// Any exception falls through to return false, so an unreadable file simply skips
			// field replacement.
			return parser.hasFields(fis);
		} catch (Exception e) {
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return false;
	}

    /**
     * Sign a list of files
     * 
     * @param files list of files to sign
     * @return list of signed files (if any error, decremented)
     * @throws ISMException 	Unexpected application internal error
     */
    private ArrayList<String> signFiles(final List<String> files, final CertifiedSignature.Mode defaultMode,
            		final String certRegex, final String pin, final String outFileName) throws ISMException {
        ArrayList<String> signatures = new ArrayList<String>();
        // The startup window text tracks progress only in GUI mode.
        if (useGUI) setStartupWindowText(Messages.getString("CLICK.ACCESSING_DEVICE"));

        final ISMPreferences prefs = ISMPreferences.getInstance();
        X509Certificate certificate = null;
        SignatureDevice dev = prefs.getSignatureDevice();
        
        // With both a certificate pattern and a PIN, the certificate is chosen by pattern;
        // otherwise an authenticated session is opened and a certificate for any key usage is
        // taken.
        if (certRegex != null && pin != null) certificate = dev.getMatchingCertificates(certRegex, pin);
        else {
        	dev.beginAuthenticatedSession();
            certificate = dev.getCertificate(ISMConstants.KEYUSAGE_ANY);
        }
        
        if (useGUI) setStartupWindowText(Messages.getString("CLICK.GENERATING_SIGNATURE"));
        

        try {
            for (String fileName: files) {
            	InputStream aDoc = null;
            	// Reset for each file because an XML file forces attached mode for that file only.
            	CertifiedSignature.Mode mode = defaultMode;
                try {
                    final String signatureFormat;
                    String signedDocName;
                    if (fileName.toLowerCase().endsWith(".pdf")) {
                        signatureFormat = "PDF";
                        // For example "Report.PDF" gives "Report.signed.pdf"; the name is derived
                        // before fileName may be swapped for the temporary copy.
                        signedDocName = fileName.substring(0, fileName.length() - 4) + ".signed.pdf";
                        if (prefs.getBooleanProperty("sig.Pdf.ReplaceFieldMarks", false)) {
    	                	if (checkSignatureFields(fileName)) {
    	                		// After replacement, the temporary file is what gets signed, while
    	                		// the output name still follows the original file.
    	                		java.io.File tempFile = replaceSignatureFields(fileName);
    	                		if (tempFile != null)
    	                			fileName = tempFile.getAbsolutePath();
    	                	}
    	                }
                    } else if (fileName.toLowerCase().endsWith(".xml")) {
                    	signatureFormat = "XML";
                    	mode = CertifiedSignature.Mode.ATTACHED;
                        // For example "data.xml" gives "data.signed.xml".
                        signedDocName = fileName.substring(0, fileName.length() - 4) + ".signed.xml";
                    } else {
                        signatureFormat = "PKCS7";
                        signedDocName = getSignatureFileNamePkcs7(mode, fileName);
                    }

                    if(outFileName!=null){
                        // checkOutputFileParam has already rejected an output name with more than
                        // one input, so this overrides the name for a single file.
                        signedDocName=outFileName;
                    }

                    // The chosen format is stored in the shared preferences before
                    // SignatureFactory builds the signature object from them.
                    prefs.setProperty("core.SignatureFormat", signatureFormat);
                    
                    // fileNewName is the document actually read: OVERWRITE signs the input again,
                    // ADD_SIGNATURE reads the existing signed file so the new signature is added
                    // to it.
                    String fileNewName=fileName;
                    if(useGUI){
                        OverwriteOptions choice = checkOverwrite(signedDocName);
                        switch (choice) {
                            case OVERWRITE:
                                fileNewName = fileName;
                                break;
                            case ADD_SIGNATURE:
                                fileNewName = signedDocName;
                                break;
                            default:
                                // Any other choice skips this file; the finally block still runs,
                                // with aDoc still null.
                                continue;
                        }
                    }else{
                        // Without a GUI no overwrite check runs, and signing without an output
                        // name ends the process.
                        if(outFileName==null){
                            String message = "[ERROR] You need to specify the output file with --out-file <filename> when no GUI\n";
                            exitWithMessageError(message);
                        }
                    }
                    
                    aDoc = new FileInputStream(fileNewName);
                    /* Create the signature object for this format */
                    CertifiedSignature signature = SignatureFactory.createInstance(prefs, signatureFormat, dev);

                    if (signatureFormat.equals("PDF"))
                    	((CertifiedSignaturePDF) signature).setSignatureFieldSelectionCallback(sigFieldCbk); 
                    
                    String title = Messages.getString("CLICK.ENTER_PASSWORD");
                    String infoText = String.format(Messages.getString("CLICK.ENTER_PDF_PASSWORD"), fileName);                    
                    // Repeats until create succeeds: a PDF password error prompts for a password,
                    // builds a fresh signature object carrying it, and reopens the input because
                    // the previous stream was consumed. Later prompts use the retry text.
                    while (true) {                    	
	                    try {	                    	
	                        signature.create(aDoc, mode, certificate);
	                        break;
	                    } catch (ISMSystemException ise) {	                    	
		                    if (signature instanceof CertifiedSignaturePDF) { 
		                    	if (ise.getErrorKey().equals(("SYSTEM.PDF_PASSWORD_PROTECTED")) || ise.getErrorKey().equals(("SYSTEM.PDF_PASSWORD_ERROR"))) {	                    			
		                    		GuiCallbackDefaultImpl gui = new GuiCallbackDefaultImpl();
		                    		String password = gui.getPassword(PinDialog.EntryType.PASSWORD, title, infoText);

		                    		/* Create new signature object and restart signature creation */
		                    		signature = SignatureFactory.createInstance(prefs, signatureFormat, dev);
		                    		((CertifiedSignaturePDF) signature).setPasswords(new String[] {password});
		                    		ISMDocument.closeQuietly(aDoc);
		                    		aDoc = new FileInputStream(fileNewName);		                    		
		                    		infoText = String.format(Messages.getString("CLICK.RETRY_PDF_PASSWORD"), fileName);
		                    		continue;
		                    	}		                        
	                    	}
	                    	
	                    	// Any other device or format error leaves the loop and reaches the
	                    	// outer ISMException handler, which stops processing the remaining
	                    	// files.
	                    	throw ise;
	                    }
                    }
                    byte[] abSignedDoc = signature.getEncoded();
                    // A file counts as signed only if writing succeeds; otherwise only a log line
                    // is produced.
                    if (writeDataToFile(signedDocName, abSignedDoc)) {
                        signatures.add(signedDocName);
                        if (!silent) log(Messages.getString("CLICK.SIGNATURE") + signedDocName + Messages.getString("CLICK.GENERATED"));
                    } else {
                        log("Error generating signature");
                    }
                
                } catch (final FileNotFoundException fnfe) {
                    // A missing input file is reported and the loop goes on with the next file.
                    hideStartupWindow();
                    if (!silent) error(Messages.getString("CLICK.CANT_OPEN_INPUT") + fileName, fnfe);
                } finally {
                    ISMDocument.closeQuietly(aDoc);
                }                
            }
        } catch (final ISMException e) {
        	String errorText = e.getMessage();        	
			error(errorText, e);        	
        } finally {
            // Runs on every exit from the loop, so the startup window never stays visible after
            // signing.
            hideStartupWindow();
        }
        // The result list is shown only in GUI mode, when not silent, and when at least one
        // signature was written.
        if (signatures.size() > 0 && !silent && useGUI) {
            MenuUtils.displayResultList(signatures, Messages.getString("CLICK.SIGNATURES"));            
        }
        
        // The device session is closed after the loop, including after an ISMException has been
        // reported.
        dev.endAuthenticatedSession();
        return signatures;
    }
    
    @Override
    public OverwriteOptions checkOverwrite(String signedDocName) {
        File signedFile = new File(signedDocName);
        String signedBy = "<br>";
        if (signedFile.exists() && !silent) {        	
            try {
                // The existing file is parsed and verified only to describe who signed it in the
                // dialog.
                CertifiedSignature signature = SignatureFactory.createInstance(prefs);
                FileInputStream signedStream = new FileInputStream(signedFile);
                VerificationReport report;
                try {
                    signature.parse(signedStream);
                    report = signature.verify();
                } finally {
                    signedStream.close();
                }
                // Each report item adds one line with the signer's common name and the date of its
                // time stamp.
                for (IReportItem item: report) {
	                signedBy = signedBy + "<br><i>..." +
		                Messages.getString("CLICK.SIGNED_BY") + "</i> <b>" + item.getSigner().getSubjectData("CN") + "</b>";
	                signedBy = signedBy + Messages.getString("CLICK.ON") + item.getTimeStamp().getDate().toLocaleString();
                }
            } catch (Exception e) {
                // Any parse or verify failure replaces the signer lines with a single note that no
                // valid signature was found.
                signedBy = "<br>" + Messages.getString("CLICK.NO_VALID_SIGNATURE");
            }
            
            signedBy = signedBy+"<br>";

            // A replaced callback gets only the file name; the signer text built above is used
            // only by the built-in dialog.
            if (cbk != this) return cbk.checkOverwrite(signedDocName);            
            else {
               	String alreadyExists = "<html>" +
               		Messages.getString("CLICK.SIG_FILE_NAMED") + " <b>" + 
               		signedDocName + "</b> " + Messages.getString("CLICK.EXISTS") +
               		signedBy;
               	// The dialog offers the full option names with ADD_SIGNATURE preselected, and the
               	// chosen index is converted back through OverwriteOptions.parseInt.
               	int iOption = JOptionPane.showOptionDialog(
                            null,
               		alreadyExists,
                            CommandLineClassWithGui.manufacturer.getApplicationName(),
               		JOptionPane.DEFAULT_OPTION,
               		JOptionPane.QUESTION_MESSAGE,
               		null,
               		OverwriteOptions.OPTION_NAMES_FULL,
               		OverwriteOptions.ADD_SIGNATURE);
               	return OverwriteOptions.parseInt(iOption);
			}
        }
        return OverwriteOptions.OVERWRITE;
    }
    
    @NeedLicense (feature="sig.pkcs7")
    private String getSignatureFileNamePkcs7 (CertifiedSignature.Mode mode, String aFileName) {
        // The extension is appended, not substituted; for example "data.txt" gives "data.txt.p7a"
        // in attached mode and "data.txt.p7d" in detached mode.
        String ext = (mode == CertifiedSignature.Mode.ATTACHED) ? ".p7a" : ".p7d";
        String aSignedDocName = aFileName + ext;
        return aSignedDocName;
    }
    
}
