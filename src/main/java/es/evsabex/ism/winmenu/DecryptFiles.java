/*
 * Menu command that decrypts .p7x files named on the command line or in a -l list file, writing
 * each result beside its input without the extension. specificRun checks the arguments and maps
 * errors to messages. decryptFiles opens an authenticated session on the signature device and
 * handles the files in order. checkOverwrite decides whether each target may be written, either by
 * asking the user or by delegating to a callback set through setOverwriteCallback.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.crypt.local.CipheredDataPKCS7;
import es.evsabex.ism.sig.Sig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;

/**
 * Decrypt the given .p7x files.
 */
public class DecryptFiles extends ClickSignBase implements OverwriteCallback {

    /**
     * While this points at the instance itself, checkOverwrite asks the user with a dialog; any
     * other callback receives the question instead.
     */
    OverwriteCallback _cbk = this;

    /**
     * Decrypt the files given as arguments and exit.
     */
    public static void main(final String[] args) throws Exception {
        final DecryptFiles app = new DecryptFiles();
        app.run(args);
        app.exit();
    }

    /** Constructor for the decrypt menu command. */
    public DecryptFiles() {
        super(true);
    }

    public void setOverwriteCallback(OverwriteCallback cbk) {
    	_cbk = cbk;
    }
    
    @Override
	public void specificRun(String[] args) {
        if ( (args != null) && (args.length>0) ) {        
            ArrayList<String> argList = null;
            try {
                argList = MenuUtils.expandFileList(args);
            } catch (final IOException e) {
               // An unreadable list file is reported as a usage error through abort.
               parameterError();
            }
            
            if ( argList.size() > 0 ) {
            	try {
            		decryptFiles(argList);
            	} catch(ISMException e) {
            		String errorText = "ISM exception: " + e.getMessage();
            		// Only the PKCS11 module error key gets the friendlier device message.
            		// decryptFiles catches ISMExceptions raised inside its loop, so this branch
            		// sees those raised outside it, such as from opening the authenticated
            		// session.
            		if ((e instanceof ISMSystemException) && e.getErrorKey().equals("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE")) {
            			errorText = "Could not access signature device. <br>Make sure a device is available and a card or token is inserted";
            		}
					error(errorText, e);
            	} catch(Throwable e) {
					error(e.getMessage(), e);
            	}
            } else {
                parameterError();
            }       
        } else {
            parameterError();
        }
	}

    private void parameterError() {
    	abort("ERROR usage: DecryptFiles [-l list] [file_1 ... file_n]" + CommandLineClass.NEWLINE +
                "\t-l list\tparameter is a text file where each line is a file name" , null);
        
    }

    private ArrayList<String> decryptFiles(List<String> aFileList) throws ISMException {
    	
        ArrayList<String> resultFiles = new ArrayList<String>();
        final Sig aDsmClient = Sig.getInstance();

        setStartupWindowText("accessing cryptographic device...");
	    	// The session is opened before the loop and outside its try, so a device failure here
	    	// ends the command before any file is processed.
	    	aDsmClient.beginAuthenticatedSession();

        setStartupWindowText("decrypting file(s)...");


        try {
            for (String aFileName : aFileList) {
                // Files without the .p7x extension are skipped without any message.
                if (aFileName.endsWith(".p7x")) {
                    try {
                        // Strips the extension to get the output name; for example, report.pdf.p7x
                        // becomes report.pdf.
                        String aDecryptedDocName = aFileName.substring(0, aFileName.length() - ".p7x".length());
                        OverwriteCallback.OverwriteOptions choice = checkOverwrite(aDecryptedDocName);
        				switch(choice) {
        				case OVERWRITE:
	                        InputStream aDoc = new FileInputStream(aFileName);
	                        try {
	
	                        final CipheredDataPKCS7 ciphData = new CipheredDataPKCS7(aDoc);
	                        final List<IssuerAndSerialNumber> aRecipientList = ciphData.getIssuerAndSerialNumbers();
	                        // Only the first recipient listed in the envelope is used for
	                        // decryption.
	                        final IssuerAndSerialNumber recipient = aRecipientList.get(0);
	
	                        final byte[] abDecData = ciphData.decrypt(recipient);
	
	                        if(writeDataToFile(aDecryptedDocName, abDecData)) {
	                        	resultFiles.add(aDecryptedDocName);
	                        	log("File " + aFileName + " has been decrypted as " + aDecryptedDocName);
	                        } else {
	                        	log("File " + aFileName + " could not be decrypted as " + aDecryptedDocName);
	                        }
	                        } finally {
	                        	// The input stream is closed even when parsing or decrypting
	                        	// throws.
	                        	ISMDocument.closeQuietly(aDoc);
	                        }
	                        break;
        				default:
        					break;
                        }
                    } catch (FileNotFoundException e) {
                        // A missing input file is reported, and the loop moves on to the next
                        // file.
                        hideStartupWindow();
                        error("Cannot open input file " + aFileName, e);
                    }
                }
            }
        }  catch(ISMException e) {
    		String errorText = "ISM exception: " + e.getMessage();
			error(errorText, e);
    	} finally {
        	// The progress window is hidden on every exit path, including when an exception leaves
        	// the loop.
        	hideStartupWindow();
        }
        
        if (resultFiles.size() > 0) {
        	MenuUtils.displayResultList(resultFiles, "decrypted files");
        }
        return resultFiles;    	
    }

	@Override
	public OverwriteCallback.OverwriteOptions checkOverwrite(final String docName) {
		File file = new File(docName);
		// A target that does not exist yet is written without asking.
		if(!file.exists()) {
			return OverwriteCallback.OverwriteOptions.OVERWRITE;
		}
		if(_cbk != this) {
			return _cbk.checkOverwrite(docName);
		} else {
			int iOption = JOptionPane.showOptionDialog
			(null,
			 "<html>A file named <b>" + docName + "</b> already exists",
			 manufacturer.getApplicationName(),
			 JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
			 null,
			 OverwriteCallback.OverwriteOptions.OPTION_NAMES_SIMPLE,
			 OverwriteCallback.OverwriteOptions.OVERWRITE);
			// The index of the chosen button is mapped back to an option; Overwrite is preselected
			// in the dialog.
			return OverwriteCallback.OverwriteOptions.parseInt(iOption);
		}
	}
}
