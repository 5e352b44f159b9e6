/*
 * Turns one PDF into notification uploads, one per recipient address found in the PDF. The
 * constructor reads the server from preferences, sets the credentials and builds a
 * DeliverRestClient. sendDocument reads sender, subject and message settings, gets recipients from
 * getEmailTo, and posts the email XML and the PDF for each one.
 */
package es.evsabex.ism.deliver;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.InfoParserPDF;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Deliver {
    /**
     * These defaults apply only when the matching preference key is absent.
     */
    private final String DEFAULT_EMAIL_FROM = "deliver@deliver.example";
    private final String DEFAULT_EMAIL_SUBJECT = "Document Deliver";
    private final String DEFAULT_EMAIL_MESSAGE = "Document attachment: ";
    private final String DEFAULT_SERVER = "https://app.deliver.example/services/";
    
    private ISMPreferences prefs;
    
	private String server;

	private String user = "user";
	private String pass = "user";

	private DeliverRestClient client;

	public Deliver() throws ISMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        prefs = ISMPreferences.getInstance();
        server = prefs.getStringProperty("deliver.Server", DEFAULT_SERVER);

        // This must run before the client is built, because the client receives user and pass
        // once, at construction.
        initUserPass();
		
		client = new DeliverRestClient(server, user, pass);
	}
	
	private void initUserPass() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		user = "deliver";
		String b64pass = "OX80UtTEIjUkgkbjgf67Gw==";
		pass = SetupUtils.decipher(b64pass);
	}


	public void sendDocument(File pdf) throws Exception {
		String from = prefs.getStringProperty("deliver.From", DEFAULT_EMAIL_FROM);
		String subject = prefs.getStringProperty("deliver.Subject", DEFAULT_EMAIL_SUBJECT);
		// The default message ends with the file name, e.g. "Document attachment: report.pdf".
		String message = prefs.getStringProperty("deliver.Message", DEFAULT_EMAIL_MESSAGE + pdf.getName());
		String[] toList = getEmailTo(pdf);
		
		// Each recipient gets its own upload. If one upload throws, the remaining recipients are
		// not sent.
		for (String to : toList) {
			String xml = DeliverRestClient.makeXML(from, to, subject, message, pdf.getName());
			
			client.uploadDocument(xml, pdf);
		}
	}
	
	private String[] getEmailTo(File pdf) throws Exception {
		String rawDomains = prefs.getStringProperty("deliver.ExcludedDomains", "");
		// Spaces are stripped first, so the split works on commas alone: "a.com, b.org" becomes
		// ["a.com", "b.org"]. An empty preference gives [""].
		rawDomains = rawDomains.replace(" ", "");
		String[] domainsExcluded = rawDomains.split("[ ,]");
		
		InfoParserPDF pdfParser = new InfoParserPDF(pdf.getAbsolutePath());
		ArrayList<String> toArrayList = pdfParser.getNonExcludedEmails(domainsExcluded);
		String[] to = toArrayList.toArray(new String[toArrayList.size()]);

		return to;
	}
}
