/*
 * Base for clients that talk to one configured backend through a shared commons HttpClient,
 * sending GETs and form POSTs and turning XML responses into DOM node lists and string
 * dictionaries. The constructor reads the server root from preferences, then registers basic-auth
 * credentials for that host and optional proxy settings on the same client, so later requests
 * reuse them. doGet and doPost execute the request and let HttpStatusException.checkStatus throw
 * for statuses of 400 and above; the returned HttpMethod still holds its connection.
 * processMethodWithXmlResponse releases it, while downloadFile and direct callers must release it
 * themselves. The log methods print requests, bodies and node values to standard output.
 */
package es.evsabex.restclient;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.BufferedReader;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RestClientBase
{
    public final String SERVER_TEST = "http://localhost:8000";
    public final String SERVER_PRODUCTION = "http://backend.example";
    public final String SERVER_DEF = "http://backend.example";

    /**
     * Taken from the backend.Server preference or SERVER_DEF; doPost paths and relative doGet
     * paths are appended to it verbatim, so those paths need their own leading slash.
     */
    protected final String serverRoot;

    /**
     * One client shared by all requests; its state holds the server and proxy credentials set
     * during construction.
     */
    protected final HttpClient httpclient;

    private final String user = "USER_PLACEHOLDER";
    private final String password = "PASSWORD_PLACEHOLDER";

    private final ISMPreferences preferences = ISMPreferences.getInstance();

    protected RestClientBase() throws ISMException
    {
        // Must be assigned before addBasicAuthentication, which parses serverRoot to scope the
        // credentials.
        this.serverRoot = preferences.getStringProperty("backend.Server", SERVER_DEF);

        this.httpclient = new HttpClient();
        // Runs after httpclient exists because both steps write into its state; a malformed
        // serverRoot stops construction with CONFIG_URL_INCORRECT.
        addBasicAuthentication(user, password);
        setupProxy();
    }

    protected void addBasicAuthentication(String user, String password) throws ClientException
    {
        Credentials defaultcreds = new UsernamePasswordCredentials(user, password);

        URL url;
        try
        {
            url = new URL(this.serverRoot);
        }
        catch (MalformedURLException e)
        {
            throw new ClientException(ClientException.CONFIG_URL_INCORRECT, e, this.serverRoot);
        }
        int port = url.getPort();
        if (port == -1)
        {
            port = url.getDefaultPort();
        }

        String host = url.getHost();
        // The scope matches only this host and port but any realm, so absolute doGet URLs on other
        // hosts do not get these credentials.
        AuthScope authScope = new AuthScope(host, port, AuthScope.ANY_REALM);
        this.httpclient.getState().setCredentials(authScope, defaultcreds);
    }

    /**
     * Retrieve proxy config from ISM preferences and configure HttpClient
     * instance to operate with such configuration
     */
    protected void setupProxy() throws ISMSystemException
    {
        // Nothing is configured unless core.ProxyActive is true; host and port are then read
        // without defaults.
        boolean useProxy = preferences.getBooleanProperty("core.ProxyActive", false);
        if (useProxy)
        {
            String proxyHost = preferences.getStringProperty("core.ProxyHost");
            int proxyPort = preferences.getIntegerProperty("core.ProxyPort");
            String proxyUser = preferences.getStringProperty("core.ProxyUser", "");
            String proxyPassword = preferences.getStringProperty("core.ProxyPassword", "");

            HostConfiguration hostConfig = this.httpclient.getHostConfiguration();
            hostConfig.setProxy(proxyHost, proxyPort);
            // An empty proxy user means only host and port are set, with no proxy credentials.
            if (!proxyUser.equals(""))
            {
                Credentials creds;
                boolean ntlmProxy = preferences.getBooleanProperty("core.ProxyIsNTLM", false);
                // NTLM proxies get NTCredentials with empty host and domain; otherwise plain
                // username/password credentials are used.
                if (ntlmProxy)
                    creds = new NTCredentials(proxyUser, proxyPassword, "", "");
                else
                    creds = new UsernamePasswordCredentials(proxyUser, proxyPassword);

                AuthScope authScope = new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM);
                this.httpclient.getState().setProxyCredentials(authScope, creds);
            }
        }
    }

    /**
     * <p>
     * Performs a GET HTTP request to path within configured url.
     * <p>
     * Returned HttpMethod instance must be released with
     * <tt>HttpMethod.releaseConnection()</tt>
     * 
     * @param path
     * @return An HttpMethod instance with parsable html response.
     * @throws HttpStatusException
     * @throws IOException
     */
    protected HttpMethod doGet(String path) throws HttpException, IOException
    {
        // if path is not FQ, just append it to server root
        if (!path.startsWith("http://") && !path.startsWith("https://"))
            path = this.serverRoot + path;

        GetMethod method = new GetMethod(path);
        this.httpclient.executeMethod(method);
        // Statuses of 400 or above throw an unchecked HttpStatusException subtype, e.g. 404 gives
        // HttpNotFound; lower statuses, redirects included, return the method as is.
        HttpStatusException.checkStatus(method);
        return method;
    }

    /**
     * Makes a POST request to server.
     * 
     * @param path
     *            Request path with front slash ('/').
     * @param params
     * @param followRedirects
     * @return
     * @throws HttpException
     * @throws IOException
     */
    protected HttpMethod doPost(String path, NameValuePair[] params, boolean followRedirects) throws HttpException,
            IOException
    {
        // Unlike doGet, the path is always appended to serverRoot, so an absolute URL cannot be
        // posted here.
        PostMethod method = new PostMethod(this.serverRoot + path);
        if (params != null)
            method.addParameters(params);

        System.getProperties();
        // Parameters go out as a URL-encoded form body declared as UTF-8.
        method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        this.httpclient.executeMethod(method);
        HttpStatusException.checkStatus(method);
        // Runs after checkStatus, so a 301 or 302 reaches doRedirects while any 4xx or 5xx has
        // already thrown.
        if (followRedirects)
            return doRedirects(method);
        return method;
    }

    /**
     * Follows redirection depending on response headers
     * 
     * @param method
     * @return
     * @throws HttpException
     * @throws IOException
     */
    private HttpMethod doRedirects(HttpMethod method) throws HttpException, IOException
    {
        // Follows a single hop: a 301 or 302 becomes a GET to the Location value, which doGet
        // prefixes with serverRoot when relative, e.g. Location /done turns into serverRoot +
        // /done. The GET result is not checked for further redirects.
        int status = method.getStatusCode();
        if ((status == 302) || (status == 301))
        {
            // follow redirection
            String location = method.getResponseHeader("Location").getValue();
            // The POST connection is released before the GET; the caller owns and must release the
            // returned method.
            method.releaseConnection();
            method = this.doGet(location);
        }

        return method;
    }

    /**
     * <p>
     * Downloads the response body into <tt>location</tt>, using the file name
     * given by the Content-Disposition header. Returns the name of the file.
     * 
     * @param method
     * @param location
     * @return
     * @throws ClientException
     * @throws IOException
     */
    protected String downloadFile(HttpMethod method, String location) throws ClientException, IOException
    {
        InputStream responseBody = method.getResponseBodyAsStream();

        // Expects a value like attachment; filename="dir/report.xml": the splits yield
        // "dir/report.xml", quotes are removed, and the text after the last slash or backslash
        // leaves report.xml.
        String filename = method.getResponseHeader("Content-Disposition").getValue();
        filename = filename.split(";")[1].split("=")[1].trim().replace("\"", "");
        filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        // After directories are stripped, these names would point at location itself or its
        // parent, so they are refused.
        if (filename.isEmpty() || filename.equals(".") || filename.equals(".."))
        {
            throw new ClientException(ClientException.CANT_WRITE, null, location + filename);
        }
        // location is joined without a separator, so it must end with one, e.g. /tmp/ +
        // report.xml.
        filename = location + filename;
        FileOutputStream fos;
        try
        {
            fos = new FileOutputStream(filename);
        }
        catch (IOException e)
        {
            throw new ClientException(ClientException.CANT_WRITE, e, filename);
        }
        byte[] abBuffer = new byte[1024];
        int len;
        try
        {
            // Copies in 1 KB chunks until read returns -1 at end of stream; the finally closes the
            // file even when a read or write fails, but the response stream and connection stay
            // with the caller.
            for (len = responseBody.read(abBuffer); len > 0; len = responseBody.read(abBuffer))
            {
                fos.write(abBuffer, 0, len);
            }
        }
        finally
        {
            fos.close();
        }

        return filename;
    }

    /**
     * Returns http status code as text.
     * 
     * @param statusCode
     * @return
     */
    protected String getHttpTextualStatus(int statusCode)
    {
        // For example, 404 gives HTTP 404 Not Found.
        return String.format("HTTP %1$d %2$s", statusCode, HttpStatus.getStatusText(statusCode));
    }

    /**
     * Returns the elements whose class attribute equals nodeClass; the connection is released in
     * processMethodWithXmlResponse.
     */
    protected NodeList getAndProcessXmlResponse(String path, String nodeClass) throws HttpException, IOException,
            ClientException
    {
        HttpMethod method = this.doGet(path);

        return this.processMethodWithXmlResponse(method, nodeClass);
    }

    protected NodeList postAndProcessXmlResponse(String path, String nodeClass, NameValuePair[] params)
            throws HttpException, IOException, ClientException
    {
        // Redirects are followed, so the nodes can come from the page a 301 or 302 points to.
        HttpMethod method = this.doPost(path, params, true);

        return this.processMethodWithXmlResponse(method, nodeClass);
    }

    private NodeList processMethodWithXmlResponse(HttpMethod method, String nodeClass) throws IOException,
            ClientException
    {
        // Statuses below 400 other than 200 pass checkStatus, such as 204 or a 302 reached without
        // following. They are handled here: the body is printed to standard error, the connection
        // is released and GENERAL is thrown with the status.
        if (method.getStatusCode() != 200)
        {
            byte[] bytes = ISMDocument.readStream(method.getResponseBodyAsStream());
            System.err.println(new String(bytes));
            method.releaseConnection();

            throw new ClientException(ClientException.GENERAL, null, "HTTP Status: "
                    + Integer.toString(method.getStatusCode()));
        }
        InputStream responseBody = method.getResponseBodyAsStream();
        String selector = String.format("//*[@class='%1$s']", nodeClass);
        NodeList resultNodes = null;
        try
        {
            Document doc = parseXmlResponse(responseBody);

            resultNodes = getMatchingNodes(doc, selector);
        }
        catch (Exception e)
        {
            // Parser and XPath failures are rethrown as IOException that carries only the original
            // exception's text.
            throw new IOException(e.toString());
        }
        // releases method's connection
        finally
        {
            // The connection is released whether parsing succeeds or fails; the parsed DOM no
            // longer needs it.
            method.releaseConnection();
        }

        // Null when nodeClass contains a quote that makes the selector invalid, because
        // getMatchingNodes swallows that error.
        return resultNodes;
    }

    /**
     * @param responseBody
     * @return
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    protected Document parseXmlResponse(InputStream responseBody) throws ParserConfigurationException, SAXException,
            IOException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Entity references are kept as nodes rather than expanded, and entity resolution is
        // routed through DummyEntityResolver.
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setEntityResolver(new DummyEntityResolver());
        Document doc = db.parse(responseBody);
        return doc;
    }

    /**
     * Evaluates selector relative to node; an invalid expression yields null rather than an
     * exception, so callers must check for null.
     */
    protected NodeList getMatchingNodes(Node node, String selector)
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nodes;
        try
        {
            nodes = (NodeList) xpath.evaluate(selector, node, XPathConstants.NODESET);
        }
        catch (XPathExpressionException e)
        {
            // just ignore. Selector must be incorrect.
            nodes = null;
        }
        return nodes;
    }

    /**
     * For each node, in input order, takes its first direct ul child and turns that ul's classed
     * descendants into one dictionary.
     */
    protected List<Dictionary<String, String>> toDictionaryList(NodeList nodes)
    {
        List<Dictionary<String, String>> list = new ArrayList<>();

        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            // The relative expression ul selects only direct element children named ul.
            NodeList children = getMatchingNodes(node, "ul");
            Node ulChild = children.item(0);

            list.add(toDictionary(ulChild));
        }

        return list;
    }

    /**
     * Maps each descendant's class attribute to the value of its first child, or "" if it has
     * none or that child has no value. A repeated class keeps the last value.
     */
    protected Dictionary<String, String> toDictionary(Node node)
    {
        Dictionary<String, String> dict = new Hashtable<>();

        // The leading dot limits the search to descendants of node, excluding node itself.
        NodeList nodes = getMatchingNodes(node, ".//*[@class]");
        if (nodes != null)
        {
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node item = nodes.item(i);
                String theClass = item.getAttributes().getNamedItem("class").getNodeValue();
                Node firstChild = item.getFirstChild();
                // Text becomes the value, e.g. a span with class name and text abc maps name to
                // abc; an element first child has a null node value, so it maps to "". This also
                // keeps null out of the Hashtable, which rejects null values.
                String theValue = firstChild == null || firstChild.getNodeValue() == null ? "" : firstChild.getNodeValue();

                dict.put(theClass, theValue);
            }
            return dict;
        }

        return dict;
    }

    /**
     * Prints the method name, path and status, then each response header, between dashed lines.
     */
    protected void log(HttpMethod method)
    {
        Header[] responseHeaders = method.getResponseHeaders();
        String name = method.getName();
        String path = method.getPath();
        int statusCode = method.getStatusCode();
        String statusText = method.getStatusText();

        System.out.println("----------------------------------------");
        System.out.println(String.format("%1$s %2$s ... %3$s %4$s", name, path, statusCode, statusText));
        for (Header h : responseHeaders)
        {
            System.out.print(h.toString());
        }
        System.out.println("----------------------------------------");
    }

    protected void log(InputStream responseBody) throws IOException
    {
        // Decodes with the platform default charset and reads the stream to its end, so any later
        // reader finds it exhausted.
        BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody));

        String line;
        StringBuffer sb = new StringBuffer();
        while ((line = reader.readLine()) != null)
        {
            sb.append(line);
            System.out.println(line);
        }
    }

    protected void log(NodeList keyNodes)
    {
        for (int i = 0; i < keyNodes.getLength(); i++)
        {
            // Skips each item's first child and inspects the sibling that follows it.
            Node item = keyNodes.item(i).getFirstChild().getNextSibling();

            NodeList childNodes = getMatchingNodes(item, ".//*[@class]");
            if (childNodes != null)
            {
                for (int j = 0; j < childNodes.getLength(); j++)
                {
                    Node child = childNodes.item(j);
                    if (child.hasAttributes())
                    {
                        String classValue = child.getAttributes().getNamedItem("class").getNodeValue();
                        // Prints class=value using the first child's node value, which is null
                        // when that child is an element.
                        String nodeValue = child.getFirstChild().getNodeValue();
                        System.out.println(classValue + "=" + nodeValue);
                    }
                }
            }
        }
    }

}
