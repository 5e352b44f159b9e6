/*
 * Talks to the licensing backend over HTTP on top of RestClientBase, reusing its inherited client
 * and its XML and JSON helpers. License calls build a path from a template and the machine's MAC
 * addresses, issue a GET and save any returned file under licenseDir. Activation and customer
 * calls post or get XML and turn the first matching node, or every node, into string dictionaries.
 * Update checks read a JSON answer and try to expand the first link in the tweet text by following
 * redirects. Backend errors surface as ClientException or HttpStatusException, except in the
 * update path, which falls back to a no-upgrade result.
 */
package es.evsabex.ism.backendclient;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SystemInfo;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.restclient.CannotWriteLicenseException;
import es.evsabex.restclient.ClientException;
import es.evsabex.restclient.HttpStatusException;
import es.evsabex.restclient.RestClientBase;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSON;
import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Client extends RestClientBase {

    public static final String SERVER_TEST = "http://localhost:8000";
    public static final String SERVER_PRODUCTION = "https://licensing.example";
    /**
     * The default host, taken by the constructor that receives only credentials.
     */
    public static final String SERVER_DEF = SERVER_PRODUCTION;

    /**
     * Path templates filled by String.format with positional arguments; for example CREATE_LICENSE
     * with name "x" and MAC list "m1,m2" gives "/license/x/mac/m1,m2/". They are public and
     * non-final, so a caller can change them on one instance before a request.
     */
    public String CREATE_LICENSE = "/license/%1$s/mac/%2$s/";
    public String CREATE_DEMO_LICENSE = "/license/demo/%1$s/";
    public String RECOVER_ALL_LICENSES = "/license/mac/%1$s/";
    public String GET_UPGRADED_LICENSE = "/license/%1$s/upgrade/";
    public String POST_ACTIVATION = "/activation/";
    public String GET_ACTIVATION = "/activation/%1$s/";
    /**
     * Same path as GET_ACTIVATION; the two differ only in that this one is sent as a POST carrying
     * a label rather than as a GET.
     */
    public String CONSUME_ACTIVATION = "/activation/%1$s/";
    public String GET_REVOCATION = "/activation/%1$s/revoked/";
    public String GET_CUSTOMER = "/customer/%1$s/";
    public String POST_CUSTOMER = "/customer/";
    public String CHECK_UPDATES = "/updates/check/%1$s/%2$s/";
    /**
     * Upper bound on the HTTP requests maxifyLinks makes while following redirects for a single
     * link.
     */
    private int MAX_TWEET_REDIRECTIONS = 3;

    /**
     * Target directory for downloaded license files, read from the core.LicenseDir preference when
     * the client is created; setDownloadDirectory replaces it for later downloads.
     */
    public File licenseDir = ISMPreferences.getInstance().getPathProperty("core.LicenseDir");

    public Client(String user, String password) throws ISMException {
        super(SERVER_DEF, user, password);
    }

    public Client(String host, String user, String password) throws ISMException {
        super(host, user, password);
    }

    public void setDownloadDirectory(File dir) {
        licenseDir = dir;
    }

    /**
     * Generates the license called name
     *
     * @param name
     * @return the downloaded license filename
     * @throws ClientException
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public String generateLicense(String name) throws ClientException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // All MAC addresses go into one request as a comma list; the upgrade flag is false, so a
        // 304 reply is treated as an error here.
        String url = String.format(CREATE_LICENSE, name, getMacListString());
        String filename = generateAndDownload(url, false);
        return filename;
    }

    /**
     * Get a new upgraded license for the given existing <code>oldLicenseName</code>
     * 
     * @param oldLicenseName
     * @return
     * @throws ClientException
     */
    public String getLicenseUpgrade(String oldLicenseName) throws ClientException {
        String url = String.format(GET_UPGRADED_LICENSE, oldLicenseName);
        // Passing true lets a 304 reply mean no upgrade, in which case null is returned instead of
        // a filename.
        String filename = generateAndDownload(url, true);
        return filename;
    }

    public String generateDemoLicense() throws ClientException, HttpStatusException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        String url = String.format(CREATE_DEMO_LICENSE, getMacListString());
        return generateAndDownload(url, false);
    }

    /**
     * Downloads all available licenses from the backend for the current machine (i.e. MAC adresses)
     * 
     * @throws IOException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws ClientException
     */
    public void recoverLicenses() throws ClientException, IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        SystemInfo sysInfo = SystemInfo.getInstance();
        List<String> macList = sysInfo.getMacAddresses();
        // Unlike generateLicense, each MAC address gets its own request, and every license listed
        // for it is downloaded; an empty MAC list makes no request at all.
        for (String mac : macList) {
            String path = String.format(RECOVER_ALL_LICENSES, mac);
            getKeyInfo(path);
        }
    }

    /**
     * Fetches the XML at path, collects its license elements and, when the list is not null,
     * downloads each one through its href; the node list is returned so callers can inspect what
     * was fetched.
     */
    public NodeList getKeyInfo(String path) throws IOException, ClientException {
        NodeList licenseNodes = getAndProcessXmlResponse(path, "license");

        if (licenseNodes != null) {
            downloadLicenses(licenseNodes);
        }
        return licenseNodes;
    }

    public List<Dictionary<String, String>> postActivation(int duration_months, int packages, int units, String language, String billingName, String billingEmail)
            throws IOException, ClientException, HttpStatusException {
        // Sent as multipart string fields; numbers go as their decimal text, so units 1 is posted
        // as "1".
        Part[] params = { new StringPart("duration_months", Integer.toString(duration_months)), new StringPart("packages", Integer.toString(packages)),
                new StringPart("units", Integer.toString(units)), new StringPart("language", language), new StringPart("billing-name", billingName),
                new StringPart("billing-email", billingEmail), };

        NodeList nodes = postAndProcessXmlResponse(POST_ACTIVATION, "activation", params);
        // Each activation element in the reply becomes one dictionary, in document order.
        return toDictionaryList(nodes);
    }

    public Dictionary<String, String> getCustomer(String customer_email) throws IOException, ClientException {
        String path = String.format(GET_CUSTOMER, customer_email);
        NodeList nodes = getAndProcessXmlResponse(path, "customer");
        // Only the first customer element is kept; a null node list yields null.
        return getFirstNodeData(nodes);
    }

    public Dictionary<String, String> postCustomer(String customer_name, String email) throws IOException, ClientException {
        Part[] params = { new StringPart("name", customer_name), new StringPart("email", email) };

        NodeList nodes = postAndProcessXmlResponse(POST_CUSTOMER, "customer", params);
        return getFirstNodeData(nodes);
    }

    /**
     * Retrieve activation
     * 
     * @param code
     * @return map
     * @throws IOException
     * @throws ClientException
     */
    public ActivationItem getActivation(String code) throws IOException, ClientException {
        String url = String.format(GET_ACTIVATION, code);
        NodeList nodes = getAndProcessXmlResponse(url, "activation");
        // The first activation element is wrapped as an ActivationItem; if getFirstNodeData
        // returns null, that null is what the constructor receives.
        return new ActivationItem(getFirstNodeData(nodes));
    }

    /**
     * Check the revocation status of the activation with clicksign activation id code
     * 
     * @param code
     * @return true when revoked
     * @throws IOException
     * @throws ClientException
     * @throws HttpStatusException
     */
    public Boolean getRevocation(String code) throws IOException, ClientException, HttpStatusException {
        String url = String.format(GET_REVOCATION, code);
        JSON json = getAndProcessJsonResponse(url);
        // The reply must be a JSON object with a boolean revoked field; any other shape fails with
        // a cast or JSON exception rather than returning false.
        JSONObject obj = (JSONObject) json;

        return obj.getBoolean("revoked");
    }

    /**
     * 
     * Consume the activation code, marking it as used. The returned info is about the consumed activation, which includes the consuming user info.
     *
     * @param code
     * @return the consumed activation item
     * @throws IOException
     * @throws ClientException
     */
    public ActivationItem consumeActivation(String code, String label) throws IOException, ClientException {
        String url = String.format(CONSUME_ACTIVATION, code);
        // The label is the only posted field; the activation code travels in the path.
        Part[] params = { new StringPart("label", label), };

        NodeList nodes = postAndProcessXmlResponse(url, "activation", params);
        return new ActivationItem(getFirstNodeData(nodes));
    }

    /**
     * Check if there is an upgrade available
     *
     * @param myCurrentVersion
     * @return
     */
    public UpdateInfo checkForUpdates(String sku, String myCurrentVersion) {
        UpdateInfo ret;
        // Every failure, from the request, the cast, a missing upgrade or version field or
        // anything else, is caught and becomes UpdateInfo.NO_UPGRADE, so callers never see an
        // exception from here.
        try {
            String url = String.format(CHECK_UPDATES, sku, myCurrentVersion);
            JSON json = getAndProcessJsonResponse(url);
            JSONObject obj = (JSONObject) json;
            String tweet = obj.optString("tweet", null);
            tweet = maxifyLinks(tweet);
            // upgrade is read as text and parsed, so only a value equal to "true" ignoring case
            // counts; info and tweet are optional and become null when absent.
            ret = new UpdateInfo(Boolean.parseBoolean(obj.getString("upgrade")), obj.getString("version"), obj.optString("info", null), tweet);
        } catch (Throwable e) {
            ret = UpdateInfo.NO_UPGRADE;
        }
        return ret;
    }

    /**
     * Follows at most MAX_TWEET_REDIRECTIONS hops for the first URL in the tweet, rewriting that
     * URL in the text with the Location header at each 3xx reply. For example, a short link that
     * redirects once to a long one, which then answers 200, takes two requests and leaves the long
     * link in the tweet. Any error stops the loop and returns the tweet as rewritten so far; null
     * input returns null.
     */
    public String maxifyLinks(String tweet) {
        if (tweet == null) {
            return null;
        }
        // tweets include tiny urls, let's extend if possible
        try {
            String url = extractUrlFrom(tweet);
            if (url != null) {
                boolean doneMaxifying = false;
                for (int redirections = 0; !doneMaxifying && redirections < MAX_TWEET_REDIRECTIONS; redirections++) {
                    GetMethod method = new GetMethod(url);
                    Integer response = client.executeMethod(method);
                    // Only 3xx codes are followed; any other status, including errors, ends the
                    // loop and keeps the current URL.
                    if (response >= 300 && response < 400) {
                        String newUrl = method.getResponseHeader("Location").getValue();
                        // String.replace changes every occurrence of the old URL in the tweet, not
                        // only the first.
                        tweet = tweet.replace(url, newUrl);
                        url = newUrl;
                    } else {
                        doneMaxifying = true;
                    }
                    // Runs for each request, whether it redirected or not, before the next
                    // GetMethod is created.
                    RestClientBase.readEntity(method);
                }
            }
        } catch (Throwable e) {
        }
        return tweet;
    }

    /**
     * Extract an url from the tweet
     *
     * @param tweet
     * @return
     */
    public static String extractUrlFrom(String tweet) {
        String url = null;
        String regex = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

        Pattern patt = Pattern.compile(regex);
        Matcher matcher = patt.matcher(tweet);
        if (matcher.find()) {
            url = matcher.group();
        }

        return url;
    }

    private Dictionary<String, String> getFirstNodeData(NodeList nodes) {
        Dictionary<String, String> dict = null;
        if (nodes != null) {
            // Later nodes are ignored; for an empty but non-null list, item(0) returns null, and
            // that null is passed to toDictionary.
            Node firstNode = nodes.item(0);
            dict = toDictionary(firstNode);
        }
        return dict;
    }

    private void downloadLicenses(NodeList keyNodes) throws IOException, CannotWriteLicenseException {
        for (int i = 0; i < keyNodes.getLength(); ++i) {
            Node item = keyNodes.item(i);
            // Each license element is expected to carry an href attribute, whose value is passed
            // through fixAbsolutePath before the GET.
            String link = item.getAttributes().getNamedItem("href").getNodeValue();
            Integer response = null;
            GetMethod method = new GetMethod(fixAbsolutePath(link));
            response = client.executeMethod(method);
            // The status code and the method go to downloadFile, which writes into licenseDir; the
            // filename it returns is not kept here.
            downloadFile(response, licenseDir, method);
        }
    }

    /**
     * Generate license from <code>url</code> and download it
     *
     * @param url
     * @param checkingUpgrade
     * @return
     * @throws ClientException
     * @throws HttpStatusException
     */
    private String generateAndDownload(String url, boolean checkingUpgrade) throws ClientException, HttpStatusException {
        String filename = null;
        // GET
        Integer response = null;
        try {
            GetMethod method = new GetMethod(url);
            response = client.executeMethod(method);
            Integer statusCode = response;
            // 200 saves the body under licenseDir and returns its filename; 304 returns null, but
            // only when checkingUpgrade is true; 403 raises HttpStatusException; any other status
            // raises ClientException carrying the number as text, such as "500".
            if (statusCode == HttpStatus.SC_OK) {
                filename = downloadFile(response, licenseDir, method);
            } else if (checkingUpgrade && statusCode == HttpStatus.SC_NOT_MODIFIED) {
                // no upgrades available, nothing to do
            } else {
                // Specific http status error-codes handling
                if (statusCode == HttpStatus.SC_FORBIDDEN) {
                    throw new HttpStatusException(statusCode, "The license cannot be generated for this machine.");
                }
                String httpTextualStatus = response.toString();
                throw new ClientException("BECL.HTTP_KO", null, httpTextualStatus);
            }
            return filename;
        } catch (IOException e) {
            // Transport failures from executeMethod or the download are wrapped as a general
            // ClientException that keeps the cause.
            throw new ClientException("BECL.GENERAL", e, null);
        }
    }

    private String getMacListString() throws ClientException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        SystemInfo sysInfo = SystemInfo.getInstance();
        List<String> macList = sysInfo.getMacAddresses();
        // Only a null list is rejected; an empty list passes and yields an empty string.
        if (macList == null) {
            throw new ClientException("BECL.NO_MACS", null, null);
        }
        // Arrays.toString gives "[m1, m2]"; stripping the brackets and spaces leaves "m1,m2", the
        // form placed in the license paths. An empty list gives "[]" and then "".
        String macs = Arrays.toString(macList.toArray());
        macs = macs.substring(1, macs.length() - 1).replaceAll(" ", "");
        return macs;
    }

}
