package es.evsabex.ism.backendclient;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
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

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The methods on this implementation interact with the backend RESTful
 * web services, using HTTP requests.
 */
public class Base {

	/** Local test backend. */
	public final String SERVER_TEST = "http://localhost:8000";

	public final String SERVER_PRODUCTION = "http://activation-server.example";
	/** Default backend server (production) */
	public final String SERVER_DEF = SERVER_PRODUCTION;

	/** The backend root website */
	protected final String serverRoot;
	/** HTTP client used to interact with the backend */
	protected final HttpClient httpclient;

	/**
	 * The HTTP basic auth user to use with the backend services
	 * (unrelated to the 'backend user' concept used internally)
	 */
	private final String user = "<backend-user>";
	/** The password to use for each of the backend HTTP API calls. */
	private final String password = "<backend-password>";

	/** Application preferences management */
	private final ISMPreferences preferences = ISMPreferences.getInstance();

	protected Base() throws ISMException {
		serverRoot = preferences.getStringProperty("backend.Server",
				SERVER_DEF);
		httpclient = new HttpClient();

		addBasicAuthentication(user, password);
		setupProxy();
	}

	/**
	 * Credentials for the HTTP basic auth required by the backend
	 * 
	 * @throws ClientException
	 */
	protected void addBasicAuthentication(String user, String password)
			throws ClientException {
		Credentials defaultcreds = new UsernamePasswordCredentials(user,
				password);

		// getting host and port out of the backend's server root URL ...
		URL url;
		try {
			url = new URL(serverRoot);
		} catch (MalformedURLException e) {
			// ... which should never be the case
			throw new ClientException(ClientException.CONFIG_URL_INCORRECT, e,
					serverRoot);
		}
		int port = url.getPort();
		if (port == -1)
			port = url.getDefaultPort(); // the protocol's default port
		String host = url.getHost();

		AuthScope authScope = new AuthScope(host, port, AuthScope.ANY_REALM);
		httpclient.getState().setCredentials(authScope, defaultcreds);
	}

	/**
	 * Sets up, when the proxy is active:
	 * <ul>
	 * <li>proxy host</li>
	 * <li>proxy port</li>
	 * <li>proxy credentials, when a proxy user is configured (set on the
	 * client's state)</li>
	 * </ul>
	 * 
	 * @throws ISMSystemException
	 */
	protected void setupProxy() throws ISMSystemException {
		boolean useProxy = preferences.getBooleanProperty(
				"core.ProxyActive", false);

		if (useProxy) {
			String proxyHost = preferences
					.getStringProperty("core.ProxyHost");
			int proxyPort = preferences
					.getIntegerProperty("core.ProxyPort");
			String proxyUser = preferences.getStringProperty(
					"core.ProxyUser", "");
			String proxyPassword = preferences.getStringProperty(
					"core.ProxyPassword", "");

			HostConfiguration hostConfig = httpclient.getHostConfiguration();
			hostConfig.setProxy(proxyHost, proxyPort);

			if (!proxyUser.equals("")) {
				Credentials proxyCredentials;
				boolean ntlm = preferences.getBooleanProperty(
						"core.ProxyIsNTLM", false);
				if (ntlm) {
					proxyCredentials = new NTCredentials(proxyUser,
							proxyPassword, "", "");// no workstation nor domain
				} else {
					proxyCredentials = new UsernamePasswordCredentials(
							proxyUser, proxyPassword);
				}
				AuthScope authScope = new AuthScope(proxyHost, proxyPort,
						AuthScope.ANY_REALM);
				httpclient.getState().setProxyCredentials(authScope,
						proxyCredentials); // when this is set, the credentials
											// will
											// automatically be sent as
											// appropriate
			}
		}
	}

	/**
	 * Issues a GET on the backend
	 * 
	 * @param path
	 *            The path to call up
	 * @return The returned HTTP method. <b>Don't forget to free the connection
	 *         after use!</b>
	 * @throws HttpException
	 * @throws IOException
	 */
	protected HttpMethod doGet(String path) throws HttpException, IOException {
		if (!path.startsWith("http://") && !path.startsWith("https://"))
			path = serverRoot + path;

		GetMethod method = new GetMethod(path);

		httpclient.executeMethod(method);

		return method;
	}

	/**
	 * Issues a POST on the backend
	 * 
	 * @param path
	 *            The path to call up, relative to this object's (configured)
	 *            {@link #serverRoot}
	 * @param params
	 *            The NVP's to issue as part of the request's body
	 * @param followRedirects
	 *            When the call returns a 301 or 302 <b>and</b> this is true, it
	 *            will open the redirected-page (and return its method)
	 * @return The returned HTTP method. <b>Don't forget to free the connection
	 *         after use!</b>
	 * @throws HttpException
	 * @throws IOException
	 */
	protected HttpMethod doPost(String path, NameValuePair[] params,
			boolean followRedirects) throws HttpException, IOException {
		PostMethod method = new PostMethod(serverRoot + path);

		if (params != null)
			method.addParameters(params);

		System.getProperties();
		method.setRequestHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");

		httpclient.executeMethod(method);

		if (followRedirects) {
			return doRedirects(method);
		}

		return method;
	}

	/**
	 * Determines whether the response is a 301 or 302, and if so issues a
	 * subsequent GET to obtain the requested URL
	 * 
	 * @param method
	 *            A method, possibly a redirect
	 * @return If the parameter was a redirect, the one resulting from the get
	 *         to the redirected page, otherwise the parameter itself
	 * @throws HttpException
	 * @throws IOException
	 */
	private HttpMethod doRedirects(HttpMethod method) throws HttpException,
			IOException {
		int status = method.getStatusCode();
		if (status == HttpStatus.SC_MOVED_TEMPORARILY
				|| status == HttpStatus.SC_MOVED_PERMANENTLY) {
			Header response = method.getResponseHeader("Location");
			String location = response.getValue();

			method = doGet(location);
		}

		return method;
	}

	/**
	 * Downloads the binary file specified as an attachment by our specific
	 * backend, into the specified filesystem directory
	 * 
	 * @param method
	 *            A Method whose {@link HttpMethod#getResponseBodyAsStream()} is
	 *            the data to download (a file)
	 * @param path
	 *            The directory into which the file will be saved
	 * @return The file name of the downloaded file, prefixed by the directory
	 * @throws ClientException
	 * @throws IOException
	 */
	protected String downloadFile(HttpMethod method, String path)
			throws ClientException, IOException {
		InputStream responseBody = method.getResponseBodyAsStream();

		// gets the file name back from the server (which computes it)
		String filename = method.getResponseHeader("Content-Disposition")
				.getValue();
		filename = filename.split(";")[1].split("=")[1];

		// save in the specified directory
		filename = path + filename;
		if (!isInsideDirectory(new File(filename), path)) {
			throw new ClientException(ClientException.CANT_WRITE, null, filename);
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filename);
		} catch (IOException e) {
			throw new ClientException(ClientException.CANT_WRITE, e, filename);
		}

		byte[] abBuffer = new byte[1024];

		try {
			for (int len = responseBody.read(abBuffer); len > 0; len = responseBody
					.read(abBuffer)) {
				fos.write(abBuffer, 0, len);
			}
		} finally {
			fos.close();
		}

		return filename;
	}

	/**
	 * Tells whether a file lies inside the given directory
	 * 
	 * @param file
	 *            The file to check
	 * @param dir
	 *            The directory it has to be in
	 * @return true when the file resolves to a location inside the directory
	 * @throws IOException
	 */
	private boolean isInsideDirectory(File file, String dir) throws IOException {
		String base = new File(dir.length() == 0 ? "." : dir).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns an HTTP response code plus a textual description of it. The
	 * description doesn't come from the response headers, but from a standard
	 * list.
	 * 
	 * @param statusCode
	 *            The numerical code, as returned by
	 *            {@link HttpMethod#getStatusCode()}, for example
	 * @return The descriptive textual value for that code
	 * @see org.apache.commons.httpclient.HttpMethod#getStatusCode()
	 */
	protected String getHttpTextualStatus(int statusCode) {
		return String.format("HTTP %1$d %2$s", statusCode,
				HttpStatus.getStatusText(statusCode));
	}

	/**
	 * Issues a GET, and returns the text-based response, after an XML parsing
	 * step; external entities are resolved using a DummyEntityResolver
	 * 
	 * @param path
	 *            The path to call up
	 * @param nodeClass
	 *            The "class" of the nodes to get back
	 * @return Of course, a NodeList of nodes with the specified "class"
	 * @throws HttpException
	 * @throws IOException
	 * @throws ClientException
	 */
	protected NodeList getAndProcessXmlResponse(String path, String nodeClass)
			throws HttpException, IOException, ClientException {
		HttpMethod method = doGet(path);

		return processMethodWithXmlResponse(method, nodeClass);
	}

	/**
	 * Issues a POST, and returns the text-based response, after an XML parsing
	 * step; external entities are resolved using a DummyEntityResolver
	 * 
	 * @param path
	 *            The path to call up
	 * @param nodeClass
	 *            The "class" of the nodes to get back
	 * @param params
	 *            The NVP's to issue as part of the request's body
	 * @return Of course, a NodeList of nodes with the specified "class"
	 * @throws HttpException
	 * @throws IOException
	 * @throws ClientException
	 */
	protected NodeList postAndProcessXmlResponse(String path, String nodeClass,
			NameValuePair[] params) throws HttpException, IOException,
			ClientException {
		HttpMethod method = doPost(path, params, true);

		return processMethodWithXmlResponse(method, nodeClass);
	}

	/**
	 * Parses the XML response of an already ran method; external entities are
	 * resolved using a DummyEntityResolver
	 * 
	 * @param method
	 *            The ran HTTP method
	 * @param nodeClass
	 *            The "class" of the nodes to get back
	 * @return Of course, a NodeList of nodes with the specified "class"
	 * @throws IOException
	 * @throws ClientException
	 */
	private NodeList processMethodWithXmlResponse(HttpMethod method,
			String nodeClass) throws IOException, ClientException {
		NodeList resultNodes = null;

		if (method.getStatusCode() == HttpStatus.SC_OK) {
			InputStream responseBody = method.getResponseBodyAsStream();

			String selector = String.format("//*[@class='%1$s']", nodeClass);
			try {
				Document doc = parseXmlResponse(responseBody);
				resultNodes = getMatchingNodes(doc, selector);
			} catch (Exception e) {
				throw new IOException(e.toString());
			} finally {
				method.releaseConnection();
			}
		} else {
			// it's failed, let's log it
			byte[] bytes = ISMDocument.readStream(method
					.getResponseBodyAsStream());
			System.err.println(new String(bytes));

			throw new ClientException(ClientException.GENERAL, null,
					"HTTP Status: "
							+ Integer.toString(method.getStatusCode()));
		}

		return resultNodes;
	}

	/**
	 * Parses the backend's XML response, resolving every external entity to
	 * an empty one
	 * 
	 * @param responseBody
	 *            XML to be parsed
	 * @return A parsed Document
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	protected Document parseXmlResponse(InputStream responseBody)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(new DummyEntityResolver());

		return db.parse(responseBody);
	}

	/**
	 * Looks inside the specified node for other nodes matching an XPath
	 * expression
	 * 
	 * @param node
	 *            A Node inside which to look the sub-nodes for
	 * @param selector
	 *            The XPath expression
	 * @return A NodeList containing 0 or more nodes, or null if the expression
	 *         is invalid
	 */
	protected NodeList getMatchingNodes(Node node, String selector) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodes;

		try {
			nodes = (NodeList) xpath.evaluate(selector, node,
					XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			nodes = null;
		}

		return nodes;
	}

	/**
	 * Transforms an {@link NodeList} to list of classic Java Dictionary
	 * 
	 * @param nodes
	 *            A nodes list, where the first "ul" found in each node will be
	 *            transformed into a Dictionary object
	 * @return A list of generic Dictionary objects, as many as nodes there
	 *         were on the parameter node list
	 * @see #toDictionary(Node)
	 */
	protected List<Dictionary<String, String>> toDictionaryList(NodeList nodes) {
		List<Dictionary<String, String>> list = new ArrayList<Dictionary<String, String>>();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NodeList children = getMatchingNodes(node, "ul");
			Node ulChild = children.item(0);

			list.add(toDictionary(ulChild));
		}

		return list;
	}

	/**
	 * Transforms un {@link Node} to a classic Java Dictionary. The elements on
	 * the Dictionary have names, represented by the "class" attribute and its
	 * content, and values, which represent the TextNode directly underneath
	 * 
	 * @param node
	 *            A node, whose descendants having a "class" attribute will be
	 *            put into the Dictionary
	 * @return A generic dictionary representation of the contents of the
	 *         parameter node
	 */
	protected Dictionary<String, String> toDictionary(Node node) {
		Dictionary<String, String> dict = new Hashtable<String, String>();

		NodeList nodes = getMatchingNodes(node, ".//*[@class]");
		if (nodes == null)
			return dict;

		Node item;
		String theClass, theValue;
		for (int i = 0; i < nodes.getLength(); i++) {
			item = nodes.item(i);

			NamedNodeMap attrs = item.getAttributes();
			Node classAttr = attrs.getNamedItem("class");
			theClass = classAttr.getNodeValue();

			Node firstChild = item.getFirstChild();
			theValue = firstChild == null ? "" : firstChild.getNodeValue();

			dict.put(theClass, theValue);
		}

		return dict;
	}

	/**
	 * Show request and response info in the console
	 * @param method
	 *            A method's request/response info
	 */
	protected void log(HttpMethod method) {
		// log
		Header[] responseHeaders = method.getResponseHeaders();
		String name = method.getName();
		String path = method.getPath();
		int statusCode = method.getStatusCode();
		String statusText = method.getStatusText();

		System.out.println("----------------------------------------");
		System.out.println(String.format("%1$s %2$s ... %3$s %4$s", name, path,
				statusCode, statusText));
		for (Header h : responseHeaders)
			System.out.print(h.toString());
		System.out.println("----------------------------------------");
	}

	/**
	 * Reads an InputStream and echoes it to stdout (assuming it's readable text
	 * data - for instance, the result of issuing an HTTP call are on
	 * {@link HttpMethod#getResponseBodyAsStream()})
	 * 
	 * @param responseBody
	 *            Some stream to be read
	 * @throws IOException
	 */
	protected void log(InputStream responseBody) throws IOException {
		// log - in order to do this, we cannot use the xml-parsed versions of
		// the
		// body's content
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				responseBody));
		StringBuffer sb = new StringBuffer();

		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
			System.out.println(line);
		}
	}

	/**
	 * Echoes to stdout name=value of the "class" attributes on a list of nodes
	 * 
	 * @param keyNodes
	 *            A generic NodeList
	 */
	protected void log(NodeList keyNodes) {
		for (int i = 0; i < keyNodes.getLength(); i++) {
			Node item = keyNodes.item(i);
			Node ulItem = item.getFirstChild().getNextSibling();

			NodeList childNodes = getMatchingNodes(ulItem, ".//*[@class]");
			if (childNodes == null)
				continue;

			for (int j = 0; j < childNodes.getLength(); j++) {
				Node child = childNodes.item(j);
				if (child.hasAttributes()) {
					String classValue = child.getAttributes()
							.getNamedItem("class").getNodeValue();
					String nodeValue = child.getFirstChild().getNodeValue();
					System.out.println(classValue + "=" + nodeValue);
				}
			}
		}
	}
}
