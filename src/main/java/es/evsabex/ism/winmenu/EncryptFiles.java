/*
 * Menu command that encrypts each named file for one certificate the user picks, writes name.p7x
 * beside it, and can open an e-mail with the results attached. specificRun parses the arguments
 * and the -manufacturer flag. encryptFiles loads the configured certificate set, asks for a
 * certificate and encrypts the files in order. checkOverwrite reads an existing .p7x to show whom
 * it was encrypted for, then asks whether to replace it. encryptFiles must set certificateSet
 * before checkOverwrite runs, because the recipient lookup uses it.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateSet;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.crypt.Crypt;
import es.evsabex.ism.crypt.local.CipheredDataPKCS7;
import es.evsabex.ism.gui.DesktopIntegration;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Encrypt the given files for a selected certificate.
 */
public class EncryptFiles extends ClickSignBase implements OverwriteCallback {

    /**
     * Pointing at the instance itself selects the built-in dialog in checkOverwrite;
     * setOverwriteCallback replaces it with another decider.
     */
    OverwriteCallback _cbk = this;
    private CertificateSet certificateSet;

    /**
     * Encrypt the files given as arguments and exit.
     */
    public static void main(final String[] args) throws Exception {
        final EncryptFiles app = new EncryptFiles();
        app.run(args);
        app.exit();
    }

    /** Constructor for the encrypt menu command. */
    public EncryptFiles() {
        super(true);
    }

    public void setOverwriteCallback(OverwriteCallback cbk) {
    	_cbk = cbk;
    }
    
    @Override
	public void specificRun(String[] args) {
        boolean zMail = false;
        if ( (args != null) && (args.length>0) ) {        
            ArrayList<String> argList = null;
            try {
                argList = MenuUtils.expandFileList(args);
            } catch (final IOException e) {
               parameterError();
            }
            // The presence of -manufacturer among the arguments requests the e-mail step after
            // encryption.
            zMail = MenuUtils.getParameter(args, "-manufacturer");
                        
            if ( argList.size() > 0 ) {
            	try {
                    final ArrayList<String> resultFiles = encryptFiles(argList);

                    // Mail is sent only when the flag was given and at least one file was actually
                    // written; the subject lists the result file names.
                    if ( zMail && (resultFiles != null) && (resultFiles.size() > 0 ) ) {
                        final String aSubject = MenuUtils.MAIL_SUBJECT_HEADER_ENCRYPT + resultFiles.toString();

                        DesktopIntegration.sendFiles(aSubject, manufacturer.getMailBody(), resultFiles);
                    }
            	} catch(ISMException e) {
            		String errorText = e.getMessage();
            		if ((e instanceof ISMSystemException) && e.getErrorKey().equals("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE")) {
            			errorText = "Could not access signature device. <br>Make sure a device is available and a card or token is inserted";
            		}
					error(errorText, e);
                } catch(IOException e) {
                	// A checked IOException can reach this point only from sending the mail,
                	// because encryptFiles declares only ISMException.
                	error("Unable to send files: " + e.getMessage(), e);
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
    	abort("ERROR usage: EncryptFiles [-manufacturer] [-l list] [file_1 ... file_n]" + CommandLineClass.NEWLINE +
                "\t-manufacturer\tgenerate e-mail with encrypted files as attachment" + CommandLineClass.NEWLINE +
                "\t-l list\tparameter is a text file where each line is a file name" , null);
        
    }

    private ArrayList<String> encryptFiles(List<String> aFileList) throws ISMException {
    	
        ArrayList<String> resultFiles = new ArrayList<String>();

        setStartupWindowText("encrypting file(s)...");
        try {
	        final Crypt aClient = Crypt.getInstance();
	        // Recipient certificates come from the location configured under
	        // menu.encrypt.UserCertificates.
	        certificateSet = new CertificateSet("menu.encrypt.UserCertificates");
	        final List<X509Certificate> aCertsList = certificateSet.getCertificates();
	        
	        if (aCertsList == null || aCertsList.size() == 0) {
            String errorMessage = "No user certificates found. Incorrect settings (menu.encrypt.UserCertificates=" + certificateSet.getLocation() + ")";
            // A missing or empty certificate list aborts with the configured location in the
            // message.
            abort(errorMessage, null);
	    	}
	        
	        // A result of -1 skips all encryption, and the method returns an empty list.
	        final int iSelected = new GuiCallbackDefaultImpl().selectCertificate(aCertsList);
	
	        if ( iSelected != -1) {
	        	// Every file in this run is encrypted for this single chosen certificate.
	        	X509Certificate[] aCerts = new X509Certificate[1];
	        	aCerts[0] = aCertsList.get(iSelected);
	        	
	            for (String aFileName : aFileList) {

	                try {
	                    // The output name appends .p7x; for example, report.pdf becomes
	                    // report.pdf.p7x.
	                    String aEncryptedDocName = aFileName + ".p7x";
	                    OverwriteCallback.OverwriteOptions choice = checkOverwrite(aEncryptedDocName);
	    				switch(choice) {
	    				case OVERWRITE:
		                    InputStream aDoc = new FileInputStream(aFileName);
		                    
		                    final byte[] abEncryptedDoc = aClient.encrypt(aDoc, aCerts);
		                    // Only files written successfully are added to the result list used
		                    // for the summary and the e-mail.
		                    if(writeDataToFile(aEncryptedDocName, abEncryptedDoc)) {
		                    	resultFiles.add(aEncryptedDocName);
		                        log("Encrypted file " + aEncryptedDocName + " has been generated");  
		                    }  else {
		                    	log("Encrypted file " + aEncryptedDocName + " could not be generated");
		                    }
	    				// The OVERWRITE case falls through to this break; any other choice skips
	    				// the file.
	    				default:
	    					break;
	    				}
	                } catch (FileNotFoundException fnfe) {
	                    // A missing input file is reported, and the loop continues with the next
	                    // file.
	                    hideStartupWindow();
	                    error("Cannot open input file " + aFileName, fnfe);
	                }
	            }
	        }
        } catch(ISMException e) {
    		String errorText = "ISM exception: " + e.getMessage();
			error(errorText, e);
    	} finally {
        	hideStartupWindow();
        }
        
        if (resultFiles.size() > 0) {
        	MenuUtils.displayResultList(resultFiles, "encrypted files");
        }
        return resultFiles;
    }

	@Override
	public OverwriteCallback.OverwriteOptions checkOverwrite(final String docName) {
		File cipheredFile = new File(docName);
		String encryptedFor = "<br>";
		if(!cipheredFile.exists()) {
			return OverwriteCallback.OverwriteOptions.OVERWRITE;
		}
    try {
      // An existing target is parsed so that the prompt can list each recipient's common name;
      // certificateSet must already be loaded for the lookup.
      CipheredDataPKCS7 ciphData = new CipheredDataPKCS7(new FileInputStream(cipheredFile));
      for (IssuerAndSerialNumber item : ciphData.getIssuerAndSerialNumbers()) {
        final BigInteger serialNumber = item.getCertificateSerialNumber().getPositiveValue();
        final X509Certificate foundCert = certificateSet.findCertificate(X509Name.getInstance(item.getName()), serialNumber);
        CertificateWrapper cert = new CertificateWrapper(foundCert);
        encryptedFor += "<br><i>...encrypted for</i> <b>" + cert.getSubjectData("CN") + "</b>";
      }
    } catch (Exception e)  {
      // Any exception while reading the file or resolving its recipients replaces the recipient
      // list with a single note.
      encryptedFor = "<br>(not a valid encrypted file)";
    }
    encryptedFor += "<br>";

		// With an injected callback, the recipient text is built but never shown; the callback
		// receives only the file name.
		if(_cbk != this) { 
			return _cbk.checkOverwrite(docName);
		} else {
			int iOption = JOptionPane.showOptionDialog
			(null,
			 "<html>An encrypted file named <b>" + docName + "</b> already exists" + encryptedFor,
			 manufacturer.getApplicationName(),
			 JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
			 null,
			 OverwriteCallback.OverwriteOptions.OPTION_NAMES_SIMPLE,
			 OverwriteCallback.OverwriteOptions.OVERWRITE);
			return OverwriteCallback.OverwriteOptions.parseInt(iOption);
		}
	}
}
