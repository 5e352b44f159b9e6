// Stand-in for the PortaSigma client library (es.evsabex.portasigma.client.lib, not served): only the members ISM calls.
// It talks plain HTTP with Basic authentication to the web service under the given URL (here standin.PortaSigmaServer).
package es.evsabex.portasigma.client.lib;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/** Client of the PortaSigma web service. */
public class WebServiceClient {

    private final String url;
    private final HttpClient client = new HttpClient();

    public WebServiceClient(String url, String user, String password) {
        this.url = url;
        client.getParams().setAuthenticationPreemptive(true);
        client.getParams().setCredentialCharset("UTF-8");
        client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
    }

    public WebServiceClient(String url, String user, String password, String proxyHost, int proxyPort,
            String proxyUser, String proxyPassword, String proxyDomain, boolean ntlm) {
        this(url, user, password);
        client.getHostConfiguration().setProxy(proxyHost, proxyPort);
        if (proxyUser != null && proxyUser.length() > 0) {
            client.getState().setProxyCredentials(AuthScope.ANY, ntlm
                    ? new NTCredentials(proxyUser, proxyPassword, "localhost", proxyDomain)
                    : new UsernamePasswordCredentials(proxyUser, proxyPassword));
        }
    }

    /** Logs in; a refused user or password ends in ClientHttpStatusException with status 401. */
    public void checkUserAccess() throws IOException, ClientHttpStatusException {
        execute(new GetMethod(url + "/user"));
    }

    /** @return { format valid, control character valid (null where the country has none) } */
    public Boolean[] validateCitizenId(String country, String id) throws IOException, ClientHttpStatusException {
        String[] answer = execute(new GetMethod(url + "/citizenid"), "country", country, "id", id).trim().split(",");
        Boolean[] result = new Boolean[answer.length];
        for (int i = 0; i < answer.length; i++) {
            result[i] = "null".equals(answer[i]) ? null : Boolean.valueOf(answer[i]);
        }
        return result;
    }

    /** Uploads the file as a new document; returns its id. */
    public Long uploadDocument(File file, String title, String comments, String reference)
            throws IOException, ClientHttpStatusException {
        PostMethod post = new PostMethod(url + "/documents");
        post.setRequestEntity(new FileRequestEntity(file, "application/octet-stream"));
        return Long.valueOf(execute(post, "name", file.getName(), "title", title, "comments", comments,
                "reference", reference).trim());
    }

    /** Adds a signer to the document. */
    public void addSigner(Long documentId, String name, String email, String country, String citizenId, String type)
            throws IOException, ClientHttpStatusException {
        execute(new PostMethod(url + "/documents/" + documentId + "/signers"), "name", name, "email", email,
                "country", country, "citizenId", citizenId, "type", type);
    }

    /** Sends the request with the parameters (name, value, ...) in its query; returns the answer's text. */
    private String execute(HttpMethodBase method, String... params) throws IOException, ClientHttpStatusException {
        if (params.length > 0) {
            NameValuePair[] pairs = new NameValuePair[params.length / 2];
            for (int i = 0; i < pairs.length; i++) {
                pairs[i] = new NameValuePair(params[2 * i], params[2 * i + 1]);
            }
            method.setQueryString(pairs);
        }
        try {
            int status = client.executeMethod(method);
            String answer = method.getResponseBodyAsString();
            if (status >= 300) {
                throw new ClientHttpStatusException(status, status + " " + method.getStatusText());
            }
            return answer;
        } finally {
            method.releaseConnection();
        }
    }
}
