package es.evsabex.ism.deliver;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.restclient.RestClientBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/** Sends files and information to the upload endpoint. */
public class DeliverRestClient {

	private static final String NOTIFY_PATH = "api/notify";

	/**
	 * Used both to encode the XML bytes and as the charset declared on each part, so the two
	 * agree.
	 */
	private static final Charset CHARSET = Charset.forName("UTF-8");

	private final RestClientBase client;

	public DeliverRestClient(String host, String user, String password) throws ISMException {
		this.client = new RestClientBase(host, user, password);
	}

	/** Posts the email info XML and the PDF to the notify endpoint.
	 * @param <code>String</code> email XML email info
	 * @param <code>File</code> pdf attachment PDF file
	 * @return <code>int</code> HTTP status code
	 * @throws Exception
	 */
	public int uploadDocument(String email, File pdf) throws Exception {
		// Joined by plain concatenation, so the base URL path must end in a slash: "/services/"
		// gives "/services/api/notify".
		String postPath = client.serverBaseUrl.getPath() + NOTIFY_PATH; 
		return doMultipartPost(postPath, email, pdf);
	}

	
	/**
	 * Do multi-part post
	 * 
	 * @param path
	 * @param email
	 * @param pdf
	 * @return HTTP status code
	 * @throws Exception
	 */
	private int doMultipartPost(String path, InputStream email, File pdf) throws Exception {

		// Create post request
		PostMethod post = new PostMethod(path);
		// Build parts --> XML part (bytes) and file part

		// Convert string to input stream source
		InputStreamSource xmlPartSource;
		// tmp.xml is only the file name given to the email part.
		xmlPartSource = new InputStreamSource("tmp.xml", email);

		try {
			Part[] parts = {
					new FilePart("email", xmlPartSource,
							"application/xml", CHARSET.toString()),
							new FilePart("pdf", pdf, 
									"application/pdf", CHARSET.toString())
			};
			post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
		} catch (Exception e) {
			// Any failure while building the parts surfaces as this one exception, with the cause
			// kept.
			throw new Exception("Error building upload request", e);
		}
		// Execute method
		return client.execute(post);
	}

	/**
	 * Do multi-part post
	 * 
	 * @param path
	 * @param email
	 * @param pdf
	 * @return HTTP status code
	 * @throws Exception
	 */
	private int doMultipartPost(String path, String email, File pdf) throws Exception {
		// Convert string to input stream
		InputStream is = new ByteArrayInputStream(email.getBytes(CHARSET.toString()));
		// Perform upload
		return doMultipartPost(path, is, pdf);
	}
	
	/**
	 * Builds the email info XML sent along with the attachment.
	 */
	public static String makeXML(String from, String to, String subject, String message, String attachmentName) {
		// Holds a single recipient, and ccList is always empty. A null field becomes the text
		// "null", since escapeXml returns null and concatenation prints it.
		return "<emailInfo> " +
	  				 "<from>" + escapeXml(from) + "</from> " + 
	  				 "<toList> " +
	  				 "<to>" + escapeXml(to) + "</to> " +
	  				 "</toList> " +
	  				 "<ccList></ccList> " +
	  				 "<subject>" + escapeXml(subject) + "</subject> " +
	  				 "<message>" + escapeXml(message) + "</message> " +
	  				 "<attachmentName>" + escapeXml(attachmentName) + "</attachmentName>" +
	  				"</emailInfo>";
	}

	/** Escapes XML special characters in element text. */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The & is replaced first so entities added by later replacements are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
