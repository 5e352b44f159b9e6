/*
 * Base HTTP client for a REST server, built on commons-httpclient 3. The constructor reads the
 * timeout and proxy preferences, builds a client whose HTTPS protocol trusts a bundled trust
 * store, and registers credentials for the server's host and port. doGet and doPost prefix
 * relative paths with the base URL and turn error statuses into HttpStatusException subclasses.
 * The XML and JSON helpers parse response bodies and report other statuses as ClientException. XML
 * values are read from elements by their class attribute and turned into dictionaries keyed by
 * that class.
 */
package es.evsabex.restclient;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.i18n.GetText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.contrib.ssl.StrictSSLProtocolSocketFactory;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.ssl.TrustMaterial;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings(value = { "unchecked" })
public class RestClientBase
{
	private static final Charset CHARSET = Charset.forName("UTF-8");
	// Ten seconds in milliseconds, passed as the fallback when backend.Timeout is read.
	private final Integer SERVER_DEF_TIMEOUT = 10 * 1000;
	// Milliseconds, used for both the connect timeout and the socket read timeout in
	// createHttpClient, so it has to be set before that call.
	private final Integer SERVER_TIMEOUT;

	// Sent as Accept-Language on requests built here, except the JSON GET and the follow-up GET in
	// the XML path. Starts as the GetText language.
	public String acceptLanguage;

	protected final String serverBase;
	public final URL serverBaseUrl;
	protected final String serverHost;

	protected final HttpClient client;

	private final ISMPreferences preferences;

	/**
	 * Initializes this instance.
	 * 
	 * @param aUrl
	 *            the address of the rest server
	 */
	public RestClientBase(final String aUrl, final String user, final String password)
	throws ISMException
	{
		this.preferences = ISMPreferences.getInstance();

		this.serverBase = aUrl;
		this.acceptLanguage = GetText.getLanguage();

		// This is read before createHttpClient runs, because that call uses it for the timeouts.
		this.SERVER_TIMEOUT = this.preferences.getIntegerProperty("backend.Timeout",
		this.SERVER_DEF_TIMEOUT.intValue());

		try
		{
			this.client = this.createHttpClient();
			this.serverBaseUrl = new URL(aUrl);
			// -1 means the URL names no port, so the scheme's default takes its place, e.g. 443
			// for https.
			int port = this.serverBaseUrl.getPort();
			if (port == -1)
			{
				port = this.serverBaseUrl.getDefaultPort();
			}
			this.serverHost = String.format("%1$s://%2$s:%3$d", this.serverBaseUrl.getProtocol(),
			this.serverBaseUrl.getHost(),
			port);
		}
		catch (final MalformedURLException ex)
		{
			throw new ClientException(ClientException.CONFIG_URL_INCORRECT, ex, this.serverBase);
		}
		catch (final GeneralSecurityException ex)
		{
			throw new ClientException(ClientException.CANT_SETUP_SSL, ex, this.serverBase);
		}

		// Runs after the try block so that client and serverBaseUrl are both set. Proxy setup then
		// reads preferences and can throw ISMSystemException.
		RestClientBase.addBasicAuthentication(this.client, this.serverBaseUrl, user, password);
		this.setupProxy();
	}

	private HttpClient createHttpClient() throws GeneralSecurityException
	{

		Protocol https = null;
		InputStream trustStoreIs = null;

		try
		{
			final StrictSSLProtocolSocketFactory protocolFactory =
				new StrictSSLProtocolSocketFactory(true);

			// Loads the bundled trust store, whose password comes from SetupUtils.decipher. The
			// finally block closes the stream whether or not loading succeeded.
			trustStoreIs = this.getClass().getResourceAsStream("/es/evsabex/restclient/ts");
			final String trustStorePassword = SetupUtils.decipher("wL53pqy2VKhXfCIPgCZv5E==");
			final TrustMaterial truststore =
				new TrustMaterial(trustStoreIs, trustStorePassword.toCharArray());
			protocolFactory.addTrustMaterial(truststore);

			// Port 443 is used for https URLs that name no port.
			https = new Protocol("https", protocolFactory, 443);
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (trustStoreIs != null)
			{
				try
				{
					trustStoreIs.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		// registerProtocol is static, so this https handler applies to every HttpClient in the
		// JVM, not only to this one.
		Protocol.registerProtocol("https", https);

		// When the server offers both schemes, NTLM is tried before Basic.
		final List authPrefs = new ArrayList();
		authPrefs.add(AuthPolicy.NTLM);
		authPrefs.add(AuthPolicy.BASIC);

		final HttpClient httpClient = new HttpClient();
		httpClient.getParams().setParameter("http.auth.scheme-priority", authPrefs);
		// Credentials are sent only after the server issues a challenge, not with the first
		// request.
		httpClient.getParams().setAuthenticationPreemptive(false);
		httpClient.getHttpConnectionManager().getParams()
		            .setConnectionTimeout(this.SERVER_TIMEOUT.intValue());
		httpClient.getHttpConnectionManager().getParams()
		            .setSoTimeout(this.SERVER_TIMEOUT.intValue());
		// Charset used to encode request content such as POST form parameters.
		httpClient.getParams().setParameter("http.protocol.content-charset",
		RestClientBase.CHARSET.name());

		return httpClient;
	}

	/**
	 * Adds user and password to both "client" and "url" in order to use authentication in HTTP
	 * requests.
	 * 
	 * @param client
	 *            the HTTP client
	 * @param url
	 *            as an URL instance
	 * @param user
	 *            the user name
	 * @param password
	 *            the password
	 */
	private static void addBasicAuthentication(final HttpClient client,
	                                           final URL url,
	                                           final String user,
	                                           final String password)
	{
		final Credentials creds = new UsernamePasswordCredentials(user, password);
		int port = url.getPort();
		if (port == -1)
		{
			port = url.getDefaultPort();
		}
		final String host = url.getHost();
		final String protocol = url.getProtocol();
		// A null realm lets these credentials match any realm at this host and port.
		final AuthScope authScope = new AuthScope(host, port, null);

		client.getHostConfiguration().setHost(host, port, protocol);
		client.getState().setCredentials(authScope, creds);
	}

	/**
	 * Sets up proxy information and credentials. Nothing is configured if the proxy user is empty.
	 * 
	 * @param proxyServer
	 *            the host of the proxy server
	 * @param proxyPort
	 *            the IP port
	 * @param proxyUser
	 *            user name
	 * @param proxyPassword
	 *            password
	 */
	public void setupProxy(final String proxyServer,
	                       final int proxyPort,
	                       final String proxyUser,
	                       final String proxyPassword,
	                       final String proxyDomain,
	                       final boolean ntlmProxy)
	{
		// An empty proxy user skips all setup here, including setProxy. A null user throws
		// NullPointerException.
		if (!proxyUser.equals(""))
		{
			// Establezco la configuración del proxy
			this.client.getHostConfiguration().setProxy(proxyServer, proxyPort);

			// Both credential kinds are scoped to the proxy port on any host and realm.
			// NTCredentials get an empty workstation name and the given domain.
			if (ntlmProxy)
			{
				// NTLM proxy authentication

				this.client.getState().setProxyCredentials(new AuthScope(null, proxyPort, null),
				new NTCredentials(proxyUser,
				proxyPassword,
				"",
				proxyDomain));
			}
			else
			{
				final UsernamePasswordCredentials credentials =
					new UsernamePasswordCredentials(proxyUser, proxyPassword);
				this.client.getState().setProxyCredentials(new AuthScope(null, proxyPort, null),
				credentials);
			}
		}
	}

	/**
	 * Sets the timeout for HTTP connections to the server.
	 * 
	 * @param timeout
	 *            in milliseconds
	 */
	public void setServerTimeout(final Integer timeout)
	{
		// Stored in the client parameters under http.connection.timeout, a key separate from the
		// connection-manager timeouts set in createHttpClient.
		this.client.getParams().setParameter("http.connection.timeout", timeout);
	}

	/**
	 * Sets the language to use on communications with the server.
	 * 
	 * @param acceptLang
	 *            the language code
	 */
	public void setAcceptLanguage(final String acceptLang)
	{
		this.acceptLanguage = acceptLang;
	}

	// Returns the status code. A status of 400 or more throws an HttpStatusException subclass from
	// checkStatus instead. The GetMethod stays local, so callers get only the status.
	public Integer doGet(String path) throws IOException
	{
		path = this.normalisePath(path);
		final GetMethod get = new GetMethod(path);
		this.setAcceptLanguageHeader(get);

		Integer response = this.client.executeMethod(get);

		HttpStatusException.checkStatus(response, get);

		return response;
	}

	// A null params sends no form body. With followRedirects, a Location header is passed to
	// doRedirects, which follows it only for 301, 302 or 303.
	public Integer doPost(String path, final NameValuePair[] params, final boolean followRedirects)
	throws IOException, HttpStatusException
	{
		path = this.normalisePath(path);
		final PostMethod post = new PostMethod(path);
		this.setAcceptLanguageHeader(post);
		if (params != null)
		{
			post.setRequestBody(params);
		}

		int response = this.client.executeMethod(post);

		HttpStatusException.checkStatus(Integer.valueOf(response), post);

		// In commons-httpclient, header lookup ignores case, so this also matches "Location".
		if (followRedirects && (post.getResponseHeader("location") != null))
		{
			return this.doRedirects(response, post.getResponseHeader("location").getValue());
		}

		return response;
	}

	/**
	 * Sets the accept language header on the HTTP request being sent.
	 * 
	 * @param method
	 *            the HTTP request
	 */
	private void setAcceptLanguageHeader(final HttpMethodBase method)
	{
		method.setRequestHeader("Accept-Language", this.acceptLanguage);
	}

	protected void setupProxy() throws ISMSystemException
	{
		// A proxy is configured only when core.ProxyActive is true. Host and port have no defaults
		// here.
		boolean useProxy = this.preferences.getBooleanProperty("core.ProxyActive", false);
		if (useProxy)
		{
			final String proxyHost = this.preferences.getStringProperty("core.ProxyHost");
			final int proxyPort = this.preferences.getIntegerProperty("core.ProxyPort");
			final String proxyUser = this.preferences.getStringProperty("core.ProxyUser", "");
			final String proxyPassword =
				this.preferences.getStringProperty("core.ProxyPassword", "");
			final String proxyDomain = this.preferences.getStringProperty("core.ProxyDomain", "");
			final boolean ntlmProxy = this.preferences.getBooleanProperty("core.ProxyIsNTLM", false);

			this.client.getHostConfiguration().setProxy(proxyHost, proxyPort);

			// Credentials are added only when proxyUser is non-empty; the proxy host was already
			// set just above.
			this.setupProxy(proxyHost, proxyPort, proxyUser, proxyPassword, proxyDomain, ntlmProxy);
		}
	}

	private String normalisePath(String path)
	{
		if (!path.startsWith("http"))
		{
			path = this.serverBase + path;
		}
		return path;
	}

	protected String fixAbsolutePath(String path)
	{
		if (path.startsWith("/"))
		{
			path = this.serverHost + path;
		}
		return path;
	}

	// Follows one redirect only, with a GET, and only for 301, 302 or 303. It logs the redirect to
	// stderr and returns the new status without checking it. Any other status is returned
	// unchanged.
	private Integer doRedirects(Integer response, final String location) throws IOException
	{
		final int status = response.intValue();

		if ((status == 302) || (status == 301) || (status == 303))
		{
			final GetMethod method = new GetMethod(location);
			this.setAcceptLanguageHeader(method);

			response = this.client.executeMethod(method);

			RestClientBase.log(method, response);
		}

		return response;
	}

	/**
	 * Downloads a license file from the server and saves it to disk.
	 * 
	 * @param response
	 *            the HTTP result code
	 * @param dirPath
	 *            the license storage folder
	 * @param method
	 *            the GET method used in the HTTP request
	 * @throws CannotWriteLicenseException
	 * @throws IOException
	 */
	protected String downloadFile(final Integer response,
	                              final File dirPath,
	                              final HttpMethodBase method)
	throws CannotWriteLicenseException, IOException
	{
		final InputStream responseBody = method.getResponseBodyAsStream();
		if (!dirPath.exists())
		{
			// mkdirs also creates missing parent folders. If it fails, the exception carries the
			// folder path and no cause.
			if (!dirPath.mkdirs())
			{
				throw new CannotWriteLicenseException(null, dirPath.getCanonicalPath());
			}
		}
		// If the response has no Content-Disposition header, getResponseHeader returns null and
		// this line throws NullPointerException.
		String filename = method.getResponseHeader("Content-Disposition").getValue();
		// Takes the text after the first "=" in the second ";"-field, e.g. "attachment;
		// filename=lic.dat" gives "lic.dat". Quotes are dropped, and a header without ";" or "="
		// throws ArrayIndexOutOfBoundsException.
		filename = filename.split(";")[1].split("=")[1].trim().replace("\"", "");
		// keep only the file name so the header cannot point outside the target folder
		filename = new File(filename).getName();
		// The absolute path is built from the canonical folder and returned on success, so the
		// caller learns where the file was written.
		filename = dirPath.getCanonicalPath() + File.separator + filename;

		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(filename);

			final byte[] abBuffer = new byte[1024];
			int len = responseBody.read(abBuffer);

			// Copies 1024-byte chunks until read returns -1 at the end of the stream.
			while (len > 0)
			{
				fos.write(abBuffer, 0, len);
				len = responseBody.read(abBuffer);
			}

			return filename;
		}
		catch (IOException e)
		{
			// Write failures are wrapped together with the target path. The finally block still
			// closes the stream and ignores any error on close.
			throw new CannotWriteLicenseException(e, filename);
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	// Sends a GET and returns the elements whose class attribute equals nodeClass. path is used as
	// given and does not go through normalisePath.
	protected NodeList getAndProcessXmlResponse(final String path, final String nodeClass)
	throws IOException, ClientException
	{
		final GetMethod get = new GetMethod(path);

		this.setAcceptLanguageHeader(get);
		get.setRequestHeader("Accept", "text/plain");
		get.setRequestHeader("Accept-Charset", "utf-8");
		// The client follows redirects on its own. A 3xx that still comes back is handled in
		// processMethodWithXmlResponse.
		get.setFollowRedirects(true);

		return this.processMethodWithXmlResponse(get, nodeClass);
	}

	protected NodeList postAndProcessXmlResponse(final String path,
	                                             final String nodeClass,
	                                             final Part[] parts)
	throws IOException, ClientException, HttpStatusException
	{
		final PostMethod post = new PostMethod(path);

		this.setAcceptLanguageHeader(post);
		post.setRequestHeader("Accept", "text/plain");
		post.setRequestHeader("Accept-Charset", "utf-8");

		// The multipart body is built from parts using the post's own parameters, such as its
		// content charset.
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		return this.processMethodWithXmlResponse(post, nodeClass);
	}

	protected JSON getAndProcessJsonResponse(final String path) throws IOException, ClientException
	{
		return this.processMethodWithJsonResponse(path);
	}

	private NodeList processMethodWithXmlResponse(HttpMethodBase method, final String nodeClass)
	throws IOException, ClientException
	{
		NodeList resultNodes = null;

		Integer response = this.client.executeMethod(method);
		// Below 300 the body is parsed directly. From 300 to 399, the Location header is fetched
		// once with a GET and that second response is parsed whatever its status.
		if (response.intValue() < 400)
		{
			if (response.intValue() >= 300)
			{
				// A 3xx response without a Location header throws NullPointerException here. The
				// new GET carries no Accept-Language header.
				final String newlocation = method.getResponseHeader("location").getValue();
				method = new GetMethod(newlocation);

				response = this.client.executeMethod(method);
			}

			final InputStream responseBody = method.getResponseBodyAsStream();
			final String selector = String.format("//*[@class='%1$s']", nodeClass);
			try
			{
				// copia la respuesta por pantalla...
				final Document doc = this.parseXmlResponse(responseBody);
				// ... pero ahora hay que buscar igualmente los elementos sobre ella
				resultNodes = this.getMatchingNodes(doc, selector);
			}
			catch (final Exception ex)
			{
				// Parser and configuration failures of any kind come out as an IOException that
				// carries only the original exception's text.
				throw new IOException(ex.toString());
			}
		}
		else
		{
			// This call always throws ClientException. A null result can still come back on
			// success when the selector is invalid.
			generateErrorFromResponse(response);
		}

		return resultNodes;
	}

	private JSON processMethodWithJsonResponse(final String path)
	throws IOException, ClientException
	{
		JSON json = null;

		final GetMethod method = new GetMethod(path);

		final Integer response = this.client.executeMethod(method);
		// Only exactly 200 is parsed. Any other status, including 204 or any 3xx, throws
		// ClientException.
		if (response.intValue() == 200)
		{
			final String responseBody = RestClientBase.readEntity(method);

			try
			{
				// json-lib returns a JSONObject or a JSONArray, depending on the body.
				json = JSONSerializer.toJSON(responseBody);
			}
			catch (final Exception ex)
			{
				throw new ClientException(ClientException.GENERAL, ex, "Cannot parse JSON");
			}
		}
		else
		{
			generateErrorFromResponse(response);
		}

		return json;
	}

	protected Document parseXmlResponse(final InputStream responseBody)
	throws ParserConfigurationException,
	SAXException,
	IOException
	{
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Entity references are left unexpanded, and external lookups go to DummyEntityResolver.
		dbf.setExpandEntityReferences(false);

		final DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(new DummyEntityResolver());

		final Document doc = db.parse(responseBody);

		// [ debug
		try
		{
			// Prints the whole parsed document to stdout on every call. An encoding failure is
			// printed, and the document is still returned.
			final byte[] bytes = ISMDocument.getEncoded(doc);
			System.out.println(new String(bytes));
		}
		catch (final ISMSystemException ex)
		{
			ex.printStackTrace();
		}
		// ]

		responseBody.close();

		// The caller's stream is closed before returning, so it cannot be read again.
		return doc;
	}

	/**
	 * This method takes an XML node and searches for child nodes matching the specified selector
	 * 
	 * @param node
	 *            the xml element to search in
	 * @param selector
	 *            an xpath selector
	 * @return an array of nodes matching the provided selector
	 */
	protected NodeList getMatchingNodes(final Node node, final String selector)
	{
		// A new XPath is created on each call. An invalid selector gives null instead of an
		// exception, so callers must check for null.
		final XPath xpath = XPathFactory.newInstance().newXPath();

		NodeList nodes;
		try
		{
			nodes = (NodeList) xpath.evaluate(selector, node, XPathConstants.NODESET);
		}
		catch (final XPathExpressionException ex)
		{
			nodes = null;
		}

		return nodes;
	}

	protected List<Dictionary<String, String>> toDictionaryList(final NodeList nodes)
	{
		final List<Dictionary<String, String>> list = new ArrayList<Dictionary<String, String>>();

		for (int i = 0; i < nodes.getLength(); i++)
		{
			final Node node = nodes.item(i);
			// The relative "ul" matches only direct ul children. The first one of each node feeds
			// toDictionary, so the list keeps the order of the input nodes.
			final NodeList children = this.getMatchingNodes(node, "ul");
			final Node ulChild = children.item(0);

			list.add(this.toDictionary(ulChild));
		}

		return list;
	}

	protected Dictionary<String, String> toDictionary(final Node node)
	{
		final Dictionary<String, String> dict = new Hashtable<String, String>();

		final NodeList nodes = this.getMatchingNodes(node, ".//*[@class]");

		if (nodes != null)
		{
			for (int i = 0; i < nodes.getLength(); i++)
			{
				final Node item = nodes.item(i);
				final String theClass = item.getAttributes().getNamedItem("class").getNodeValue();
				final Node firstChild = item.getFirstChild();
				// <span class="name">x</span> adds name to x. An empty element, or one whose first
				// child is an element, maps to "". A class that appears twice keeps its last
				// value, because Hashtable.put replaces the earlier one.
				final String theValue = firstChild == null || firstChild.getNodeValue() == null
					? ""
					: firstChild.getNodeValue();

				dict.put(theClass, theValue);
			}
		}

		return dict;
	}

	/**
	 * Generates an ClientException instance based upon the HTTP response status.
	 * 
	 * @param response
	 *            the HTTP response result
	 * @throws IOException
	 * @throws ClientException
	 */
	private void generateErrorFromResponse(final Integer response)
	throws IOException,
	ClientException
	{
		// Every non-success status becomes a GENERAL error whose text is the status, e.g. "HTTP
		// Status: 404".
		throw new ClientException(ClientException.GENERAL,
		null,
		"HTTP Status: " + response.toString());
	}

	public static String readEntity(final HttpMethodBase method) throws IOException
	{
		// Reads the whole body into memory and decodes it as UTF-8, whatever charset the server
		// declared.
		final byte[] responseBody = method.getResponseBody();

		return new String(responseBody, RestClientBase.CHARSET);
	}

	private static void log(final HttpMethodBase method, final Integer response)
	{
		try
		{
			final String log = String.format("%1$s %2$s - %3$s",
			method.getName(),
			method.getURI().toString(),
			response.toString());
			System.err.println(log);
		}
		catch (final URIException ex)
		{
			ex.printStackTrace();
		}
	}

	protected void log(final InputStream responseBody) throws IOException
	{
		// Prints each line to stdout using the platform default charset. The stream is read to its
		// end and is not closed here.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody));

		final StringBuffer sb = new StringBuffer();
		String line;
		while ((line = reader.readLine()) != null)
		{
			sb.append(line);
			System.out.println(line);
		}
	}

	protected void log(final NodeList keyNodes)
	{
		for (int i = 0; i < keyNodes.getLength(); i++)
		{
			// Takes each node's second child. A node with fewer than two children throws
			// NullPointerException here.
			final Node item = keyNodes.item(i).getFirstChild().getNextSibling();
			final NodeList childNodes = this.getMatchingNodes(item, ".//*[@class]");

			if (childNodes != null)
			{
				for (int j = 0; j < childNodes.getLength(); j++)
				{
					final Node child = childNodes.item(j);
					if (child.hasAttributes())
					{
						final String classValue =
							child.getAttributes().getNamedItem("class").getNodeValue();
						final Node firstChild = child.getFirstChild();
						// A null node value, as for an element child, prints as "null" here,
						// whereas toDictionary stores an empty string.
						final String nodeValue = firstChild == null
							? ""
							: firstChild.getNodeValue();

						System.out.println(classValue + "=" + nodeValue);
					}
				}
			}
		}
	}

	// Runs a method built by the caller with no path handling, no headers and no status check.
	// Reading the response is left to the caller.
	public int execute(final HttpMethodBase method) throws HttpException,
	IOException
	{
		return this.client.executeMethod(method);
	}

}
