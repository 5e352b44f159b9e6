/*
 * Swing panel for the user name and password of a signing web service account. Both are kept in
 * portasigma.properties under the directory given by Preferences.getUserHomeDir. The constructor
 * loads both values into the fields, reading the password through the encrypted accessor.
 * checkCredentials builds a WebServiceClient from the current field values, the stored service URL
 * and the shared ISM proxy settings, then asks it to check user access. save writes the fields
 * back and encrypts the password. If the preferences file fails to load, the error is only logged
 * and prefs stays null.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.Preferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.gui.DesktopIntegration;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.portasigma.client.lib.WebServiceClient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class PortaSigmaPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String PREFIX = "portasigma."; //$NON-NLS-1$

	private static final String PROP_PORTASIGMA_WS_URL = PREFIX + "WsUrl"; //$NON-NLS-1$
	private static final String PROP_PORTASIGMA_PASSWORD = PREFIX + "Password"; //$NON-NLS-1$
	private static final String PROP_PORTASIGMA_USERNAME = PREFIX + "Username"; //$NON-NLS-1$
	/**
	 * The default endpoint, used when the properties file has no WsUrl entry.
	 */
	private static final String URL_PORTASIGMA_WS = "https://api.signing-service.example/v1"; //$NON-NLS-1$

	/**
	 * A per-user file, separate from the ISM preferences that hold the proxy settings.
	 */
	private Preferences prefs;

	/**
	 * Creates new form PortasigmaPanel
	 */
	public PortaSigmaPanel() {
		this.initComponents();
		// The read-only info pane takes the panel's background, so its text blends with the panel.
		this.txtInfo.setBackground(getBackground());

		String prefsFile = Preferences.getUserHomeDir() + "portasigma.properties"; //$NON-NLS-1$
		try {
			this.prefs = new Preferences(new File(prefsFile));

			String username = this.prefs.getStringProperty(PROP_PORTASIGMA_USERNAME, true); 
			String password = this.prefs.getEncryptedProperty(PROP_PORTASIGMA_PASSWORD, true);
			
			// A missing key leaves its field empty.
			if(username != null) {
				this.txtUsername.setText(username);
			} 
			if(password != null) {
				this.txtPassword.setText(password);
			}
		} catch (Exception ex) {
			Logger.getLogger(SetupPortasigmaPage.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
    /**
     * Never returns false. Any failure, including one from checkUserAccess, arrives as an
     * exception, so true only means checkUserAccess returned without throwing.
     */
    public boolean checkCredentials() throws Exception {
        
        String url = this.prefs.getStringProperty(PROP_PORTASIGMA_WS_URL, URL_PORTASIGMA_WS);
        // The fields are used as typed, not the saved values, so the credentials can be checked
        // before save.
        String username = this.txtUsername.getText();
        String password = new String(this.txtPassword.getPassword());
        
        ISMPreferences ismPrefs = ISMPreferences.getInstance();
        // The shared preferences are reread from storage before the proxy keys are read.
        ismPrefs.reloadProperties();
        boolean useProxy = ismPrefs.getBooleanProperty("core.ProxyActive", false); //$NON-NLS-1$
        
        WebServiceClient portasigma;
        if (useProxy) {
            String host = ismPrefs.getStringProperty("core.ProxyHost"); //$NON-NLS-1$
            int port = ismPrefs.getIntegerProperty("core.ProxyPort"); //$NON-NLS-1$
            // Missing proxy keys fall back to an empty user and password, the domain none and a
            // non-NTLM proxy; host and port have no default.
            String proxyUser = ismPrefs.getStringProperty("core.ProxyUser", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String proxyPassword = ismPrefs.getStringProperty("core.ProxyPassword",""); //$NON-NLS-1$ //$NON-NLS-2$
            String proxyDomain = ismPrefs.getStringProperty("core.ProxyDomain", "none"); //$NON-NLS-1$ //$NON-NLS-2$
            boolean ntlmProxy = ismPrefs.getBooleanProperty("core.ProxyIsNTLM", false); //$NON-NLS-1$
            portasigma = new WebServiceClient(url, username, password, host, port, proxyUser,
                    proxyPassword, proxyDomain, ntlmProxy);
        } else {
            portasigma = new WebServiceClient(url, username, password);
        }
        portasigma.checkUserAccess();
        return true;
    }
	
	/**
	 * Writes both fields back, the password through the encrypted setter, then saves the file.
	 * This depends on prefs having been loaded in the constructor.
	 */
	public void save() throws ISMException {
		String username = this.txtUsername.getText();
		String password = new String(this.txtPassword.getPassword());

		prefs.setProperty(PROP_PORTASIGMA_USERNAME, username);
		prefs.setEncryptedProperty(PROP_PORTASIGMA_PASSWORD, password);
		prefs.saveProperties();
	}

	private void initComponents() {
		this.pnlLogin = new JPanel();
		this.lblUsername = new JLabel();
		this.txtUsername = new JTextField();
		this.lblPassword = new JLabel();
		this.txtPassword = new JPasswordField();
		this.pnlInfo = new JPanel();
		this.txtInfo = new JTextPane();

		// The login box in row 0 stretches horizontally, and the info pane in row 1 takes the
		// spare height.
		this.setLayout(new GridBagLayout());

		this.pnlLogin.setBorder(BorderFactory.createTitledBorder(Messages.getString("PortasigmaPanel.ACCOUNT_INFO"))); //$NON-NLS-1$
		this.pnlLogin.setPreferredSize(new Dimension(250, 150));
		this.pnlLogin.setLayout(new GridBagLayout());

		this.lblUsername.setText(Messages.getString("PortasigmaPanel.USERNAME")); //$NON-NLS-1$
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		this.pnlLogin.add(this.lblUsername, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		this.pnlLogin.add(this.txtUsername, gridBagConstraints);

		this.lblPassword.setText(Messages.getString("PortasigmaPanel.PASSWORD")); //$NON-NLS-1$
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		this.pnlLogin.add(this.lblPassword, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		this.pnlLogin.add(this.txtPassword, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(8, 8, 8, 8);
		this.add(this.pnlLogin, gridBagConstraints);

		this.pnlInfo.setLayout(new BorderLayout());

		this.txtInfo.setBorder(null);
		this.txtInfo.setContentType("text/html"); //$NON-NLS-1$
		this.txtInfo.setEditable(false);
		this.txtInfo.setText(Messages.getString("PortasigmaPanel.ABOUT_PORTASIGMA")); //$NON-NLS-1$
		this.txtInfo.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				txtInfoHyperlinkUpdate(evt);
			}
		});

		this.pnlInfo.add(this.txtInfo, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(16, 16, 16, 16);
		this.add(this.pnlInfo, gridBagConstraints);
	} 

	private void txtInfoHyperlinkUpdate(HyperlinkEvent evt) {
		try {
			HyperlinkEvent.EventType eventType = evt.getEventType();
			// Only ACTIVATED events open the browser and other hyperlink events are ignored. Any
			// exception from opening it is swallowed, so the panel stays as it was.
			if (eventType.equals(HyperlinkEvent.EventType.ACTIVATED)) {
				DesktopIntegration.openBrowser(evt.getURL().toString());
			}
		} catch (Exception e) {
			// Nothing to do
		}
	}
	
	// Variables declaration - do not modify
	private JLabel lblPassword;
	private JLabel lblUsername;
	private JPanel pnlInfo;
	private JPanel pnlLogin;
	private JTextPane txtInfo;
	private JPasswordField txtPassword;
	private JTextField txtUsername;
	// End of variables declaration

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Only builds the panel, which runs initComponents and loads the properties file, without
		// showing it.
		new PortaSigmaPanel();
	}
	
}
