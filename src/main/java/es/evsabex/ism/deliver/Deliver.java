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

/**
 * This class is responsible of:
 * +Retrieve emails from a file and calculate which email addresses should be 
 *  sent the file (excluding the excluded domains). 
 * +{@link DeliverRestClient} to actually send the email.
 *  
 */

public class Deliver 
{
	private final String DEFAULT_EMAIL_FROM = "deliver@sender.example";
	private final String DEFAULT_EMAIL_SUBJECT = "Document Delivery";
	private final String DEFAULT_EMAIL_MESSAGE = "Document attachment: ";
	private final String DEFAULT_SERVER = "https://app.service.example/services/";
	
	private ISMPreferences prefs;
	private String server;
	private String user = "user";
	private String pass = "user";
	
	private DeliverRestClient client;
		
	// Constructor
	
	public Deliver () throws ISMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException 
	{
		prefs = ISMPreferences.getInstance();
		// The server is read once here, so later changes to the preference only apply to new
		// instances.
		server = prefs.getStringProperty("deliver.Server", DEFAULT_SERVER);
		initUserPass();
		client = new DeliverRestClient(server, user, pass);
	}
	
	private void initUserPass() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException 
	{
		this.user = "deliver";
		String b64pass = "OX80UtTEIjUkgkbjgf67Gw==";
		this.pass = SetupUtils.decipher(b64pass);
	}
	
	/**
	 * Sends pdf to every email found inside the pdf file whose domain
	 * is not excluded
	 * @param pdf
	 * @return a list with the delivery result for each email
	 * @throws Exception 
	 */

	public ArrayList<DeliverResult> sendDocument(File pdf) throws Exception
	{
		ArrayList<DeliverResult> resultList = new ArrayList<DeliverResult>();
		
		// Get parameters for mail
		
		String from = prefs.getStringProperty("deliver.From", DEFAULT_EMAIL_FROM);
		String subject = prefs.getStringProperty("deliver.Subject", DEFAULT_EMAIL_SUBJECT);
		// The file name is appended only in the default text; a configured message is used exactly
		// as set.
		String message = prefs.getStringProperty("deliver.Message", DEFAULT_EMAIL_MESSAGE + pdf.getName());
		// If the PDF yields no addresses, nothing is sent and an empty list is returned.
		String[] toList = getEmailTo (pdf);
		
		// Send File to each email address
		
		for (String to: toList)
		{					
			// Send document
			
			String xml = DeliverRestClient.makeXML(from, to, subject, message, pdf.getName());
			// Each recipient gets a separate upload of the same file. An exception here stops the
			// loop and discards the results already gathered.
			resultList.add(new DeliverResult (to, client.uploadDocument(xml, pdf)));		
		}
		
		return resultList;
	}
	
	/**
	 * Retrieves all emails inside pdf that are ok to send (are not in the
	 * excluded domains preference)
	 * @param pdf
	 * @return array of emails to which pdf should be sent
	 * @throws Exception
	 */

	private String[] getEmailTo (File pdf) throws Exception 
	{
		// Get email list
		
		String rawDomains = prefs.getStringProperty("deliver.ExcludedDomains", "");
		// Spaces are stripped first, so the split only ever breaks on commas. For example, "a.com,
		// b.com" becomes ["a.com", "b.com"]. An unset preference gives a single empty entry.
		rawDomains = rawDomains.replace(" ", "");
		String[] domainsExcluded = rawDomains.split("[ ,]");
		
		InfoParserPDF pdfParser = new InfoParserPDF(pdf.getAbsolutePath());
		ArrayList<String> toArrayList = pdfParser.getNonExcludedEmails(domainsExcluded);
		
		return toArrayList.toArray(new String[toArrayList.size()]);
	}

}
