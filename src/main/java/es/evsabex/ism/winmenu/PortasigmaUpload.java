/*
 * Uploads one file to a document-signing web service, registers its signers, and then offers to
 * open the document's page in a browser. specificRun loads the user's portasigma.properties.
 * Without a stored username it runs the first-use login and starts again; otherwise it hands the
 * stored credentials to doUpload. Both paths build a WebServiceClient, with proxy settings when
 * useProxy is set, and check access before doing anything else. Credentials are saved only after a
 * successful access check, and the password goes through the encrypted property calls. Cancelling
 * a dialog throws an exception that specificRun turns into an error message.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.core.config.Preferences;
import es.evsabex.ism.gui.DesktopIntegration;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.winmenu.i18n.Messages;
import es.evsabex.portasigma.client.lib.CitizenIdValidator;
import es.evsabex.portasigma.client.lib.ClientHttpStatusException;
import es.evsabex.portasigma.client.lib.WebServiceClient;
import es.evsabex.portasigma.clientgui.FirstUsePortasigma;
import es.evsabex.portasigma.clientgui.Signer;
import es.evsabex.portasigma.clientgui.UploadDialog;

import java.io.File;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class PortasigmaUpload extends ClickSignBase {

    // Properties prefixes and keys
    private static final String PREFIX = "portasigma.";
    /**
     * Keys read from and written to the user's properties file. The two URL keys fall back to the
     * defaults below when they are unset.
     */
    private static final String PROP_PORTASIGMA_URL = PREFIX + "Url";
    private static final String PROP_PORTASIGMA_WS_URL = PREFIX + "WsUrl";
    private static final String PROP_PORTASIGMA_PASSWORD = PREFIX + "Password";
    private static final String PROP_PORTASIGMA_USERNAME = PREFIX + "Username";

    // Default Urls
    private static final String URL_PORTASIGMA_WS = "https://api.docsign.example/v1";
    private static final String URL_PORTASIGMA = "https://app.docsign.example";
    /**
     * Appended to the web application URL with the document id as a decimal, so id 42 gives
     * "/doc/view.html?id=42".
     */
    private static final String PATH_EDIT_DOC = "/doc/view.html?id=%1$d";

    /**
     * Set in specificRun and passed explicitly to the helpers, which also save the login into it.
     */
    private Preferences prefs;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        PortasigmaUpload app = new PortasigmaUpload();
        app.run(args);

        // end the app and return success to the operating system
        app.exit();
    }

    private PortasigmaUpload() {
        super(Messages.getString("PortasigmaUpload.title"), false);
    }

    @Override
    public void specificRun(String[] args) {
        try {
            // set up GUI
            GuiCommons.initGui();

            // load Properties
            String prefsFile = Preferences.getUserHomeDir() + "portasigma.properties";
            prefs = new Preferences(new File(prefsFile));
            String url = prefs.getStringProperty(
                    PROP_PORTASIGMA_WS_URL, URL_PORTASIGMA_WS);
            String username = prefs.getStringProperty(
                    PROP_PORTASIGMA_USERNAME, true);

            // firstTimeLogin stores the username only after the service accepts it, so a rejected
            // login leaves it unset when the run starts over. Cancelling throws instead of
            // starting over.
            if (username == null) {
                // first time: ask for the credentials
                firstTimeLogin(prefs, url);

                // continue with the upload
                run(args);
            } else {
                String password = prefs.getEncryptedProperty(
                        PROP_PORTASIGMA_PASSWORD);
                // get the file to upload
                String filename = args[0];
                File file = new File(filename);

                // do upload
                doUpload(prefs, url, username, password, file);
            }
        } catch (UnknownHostException e) {
            // The host name from the exception fills the placeholder in the localized message.
            String message = String.format(
                    Messages.getString("PortasigmaUpload.UNKNOWN_HOST"),
                    e.getMessage());
            error(message);
        } catch (Throwable e) {
            error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns a client only after checkUserAccess succeeds and the credentials are saved. It
     * returns null when the service answers 401, after telling the user. Any other HTTP status or
     * failure propagates, and cancelling the dialog throws.
     */
    private WebServiceClient firstTimeLogin(Preferences prefs, String url)
            throws Exception {
        WebServiceClient portasigma = null;

        // ask for username and password
        JFrame ismRootFrame = GuiCommons.getIsmRootFrame();
        FirstUsePortasigma dialog = new FirstUsePortasigma(ismRootFrame, true);
        ismRootFrame.toFront();
        GuiCommons.setEvsabexIconFor(dialog);
        // showDialog does not exit on close, so control returns here to read isOk and the entered
        // values.
        MenuUtils.showDialog(dialog);

        if (dialog.isOk()) {
            String username = dialog.getUsername();
            String password = dialog.getPassword();
            if (useProxy) {
                portasigma = new WebServiceClient(url, username, password,
                    proxyHost, proxyPort, proxyUser, proxyPassword, proxyDomain, ntlmProxy);
            } else {
                portasigma = new WebServiceClient(url, username, password);
            }

            try {
                // test the access
                portasigma.checkUserAccess();

                // store the username and password
                prefs.setProperty(PROP_PORTASIGMA_USERNAME, username);
                prefs.setEncryptedProperty(PROP_PORTASIGMA_PASSWORD, password);
                prefs.saveProperties();
            } catch (ClientHttpStatusException e) {
                // Only 401 counts as wrong credentials; any other status is passed up unchanged.
                if (e.getHttpStatus() != 401) {
                    throw e;
                }
                // invalid username-password
                GuiCommons.showErrorMessage(null,
                        Messages.getString("PortasigmaUpload.CANT_LOGIN"),
                        Messages.getString("PortasigmaUpload.LOGIN_ERROR"));
                portasigma = null;
            }
        } else {
            // user cancelled
            throw new Exception(Messages.getString("PortasigmaUpload.CANCELLED"));
        }

        return portasigma;
    }

    private void doUpload(Preferences prefs, String url, String username,
            String password, File file) throws Exception {

        WebServiceClient portasigma;
        if (useProxy) {
            portasigma = new WebServiceClient(url, username, password,
                proxyHost, proxyPort, proxyUser, proxyPassword, proxyDomain, ntlmProxy);
        } else {
            portasigma = new WebServiceClient(url, username, password);
        }

        // The stored credentials are checked first, so rejected ones are caught before the user
        // fills in the upload form.
        try {
            // test the access
            portasigma.checkUserAccess();
        } catch (ClientHttpStatusException e) {
            int status = e.getHttpStatus();
            if (status == 401) {
                // invalid username-password: get it now
                portasigma = null;
                // Repeats the login dialog until a login succeeds. Cancelling throws and ends the
                // loop.
                do {
                    portasigma = firstTimeLogin(prefs, url);
                } while (portasigma == null);
            } else if (status == 407) {
                // 407 means the proxy rejected its own credentials, so a proxy-specific message
                // replaces the server's.
                throw new ClientHttpStatusException(status,
                        Messages.getString("PortasigmaUpload.BAD_PROXY_AUTH"));
            } else {
                throw e;
            }
        }
        // The anonymous validator below needs a final reference, because portasigma may have been
        // reassigned in the retry loop.
        final WebServiceClient ps = portasigma;

        // ask for document data: title, description, signers
        JFrame ismRootFrame = GuiCommons.getIsmRootFrame();
        UploadDialog uploadDialog = new UploadDialog(ismRootFrame, true, file);
        ismRootFrame.toFront();
        uploadDialog.setCitizenIdValidator(new CitizenIdValidator() {

            @Override
            public Boolean[] validateId(String country, String id) {
                try {
                    return ps.validateCitizenId(country, id);
                } catch (Exception e) {
                    // validateId cannot throw checked exceptions, so failures are wrapped
                    // unchecked and surface where the dialog calls it.
                    throw new RuntimeException(e);
                }
            }
        });
        // The startup window is hidden while the form is open and shown again only during the
        // upload.
        hideStartupWindow();
        MenuUtils.showDialog(uploadDialog);

        if (uploadDialog.isOk()) {
            // show the waiting window
            showStartupWindow("Portasigma",
                Messages.getString("PortasigmaUpload.WAITING"));

            // create document and signers
            String docTitle = uploadDialog.getDocTitle();
            String docComments = uploadDialog.getDocComments();
            String docReference = uploadDialog.getDocReference();
            // The service returns the new document's id, which each addSigner call and the browser
            // link then use.
            Long id = portasigma.uploadDocument(file, docTitle, docComments, docReference);
            List<Signer> signers = uploadDialog.getSigners();
            // Signers are added in the order the dialog lists them. An empty list leaves the
            // uploaded document with no signers.
            for (Signer s : signers) {
                 portasigma.addSigner(id, s.name, s.email, s.country, s.citizenId, "0");
            }

            // hide the waiting window
            hideStartupWindow();

            // and ask the user if we should open the browser
            String message = "<html>" + Messages.getString("PortasigmaUpload.UPLOAD_COMPLETED");
            String title = Messages.getString("PortasigmaUpload.UPLOAD_COMPLETED");
            int choice = JOptionPane.showConfirmDialog(ismRootFrame,
                    message, title, JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                // get the web application URL
                String urlWeb = prefs.getStringProperty(PROP_PORTASIGMA_URL, URL_PORTASIGMA);

                // create the destination URL
                String destUrl = urlWeb + String.format(PATH_EDIT_DOC, id);

                // open the browser
                DesktopIntegration.openBrowser(destUrl);
            }
        } else {
            // user cancelled
            throw new Exception(Messages.getString("PortasigmaUpload.CANCELLED"));
        }
    }
}
