/*
 * Swing panel for editing proxy settings. One check box turns proxy use on or off, another sets
 * the NTLM flag, and a titled sub-panel holds host, port, user, password and domain fields. The
 * constructor builds the widgets and fills them from ISMPreferences through loadPreferences. It
 * then enables or disables the sub-panel's children to match the use-proxy box, and the item
 * listener keeps them in step afterwards. hasValidData checks host and port only while proxy use
 * is on and paints each failing label red. savePreferences writes the prefs instance that
 * loadPreferences captured, so that field stays null if loading threw in the constructor.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.gui.i18n.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProxyPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;

	//#################################################
	//member variables
	private JCheckBox chkProxyIsNTLM;
	private JCheckBox chkUseProxy;
	private JLabel lblDomain;
	private JLabel lblHost;
	private JLabel lblPassword;
	private JLabel lblPort;
	private JLabel lblUseAuthentication;
	private JLabel lblUsername;
	private JPanel pnlFill;
	private JPanel pnlProxyParams;
	private JTextField txtDomain;
	private JTextField txtHost;
	private JPasswordField txtPassword;
	private JTextField txtPort;
	private JTextField txtUsername;
	
	/**
	 * Set only by loadPreferences and passed to SetupUtils.savePreferences as the store to write.
	 * It stays null until a load succeeds.
	 */
	private ISMPreferences prefs;

	/**
	 * Creates new form ProxyPanel
	 */
	public ProxyPanel() {
		initComponents();
		try {
			loadPreferences();
			
		} catch (ISMSystemException ex) {
			// preferences unavailable: the fields keep their empty defaults
		}
		// Needed even though loading already sets the box, because setSelected fires an item event
		// only on a change. If the stored core.ProxyActive is false, the box stays at its default
		// false, no event fires, and without this call the fields would stay enabled.
		setEditableState(chkUseProxy);
	}

	private void initComponents() {
		this.chkUseProxy = new JCheckBox();
		this.chkProxyIsNTLM = new JCheckBox();
		this.pnlProxyParams = new JPanel();
		this.lblHost = new JLabel();
		this.lblPort = new JLabel();
		this.lblUsername = new JLabel();
		this.lblPassword = new JLabel();
		this.lblDomain = new JLabel();
		this.txtHost = new JTextField();
		this.txtPort = new JTextField();
		this.lblUseAuthentication = new JLabel();
		this.txtUsername = new JTextField();
		this.txtPassword = new JPasswordField();
		this.txtDomain = new JTextField();
		this.pnlFill = new JPanel();

		setPreferredSize(new Dimension(300, 300));
		setLayout(new GridBagLayout());
		
		// The bundle is looked up on every construction, and each getString throws
		// MissingResourceException if a key is absent from it.
		ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");

		this.chkUseProxy.setText(bundle.getString("ProxyPanel.chkUseProxy.text")); // NOI18N
		// Every toggle of the use-proxy box, whether by the user or by setSelected in
		// loadPreferences, passes through here to setEditableState.
		this.chkUseProxy.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				ProxyPanel.this.chkUseProxyItemStateChanged(evt);
			}
		});
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(8, 4, 4, 4);
		add(this.chkUseProxy, gridBagConstraints);

		this.chkProxyIsNTLM.setText(bundle.getString("ProxyPanel.chkProxyIsNTLM.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		add(this.chkProxyIsNTLM, gridBagConstraints);

		// Every component added to this sub-panel, labels included, is enabled or disabled as a
		// group by setEditableState.
		this.pnlProxyParams.setBorder(BorderFactory.createTitledBorder(bundle.getString("ProxyPanel.pnlProxyParams.border.title"))); // NOI18N
		this.pnlProxyParams.setMinimumSize(new Dimension(320, 200));
		this.pnlProxyParams.setPreferredSize(new Dimension(320, 200));
		this.pnlProxyParams.setLayout(new GridBagLayout());

		this.lblHost.setText(bundle.getString("ProxyPanel.lblHost.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		this.pnlProxyParams.add(this.lblHost, gridBagConstraints);

		this.lblPort.setText(bundle.getString("ProxyPanel.lblPort.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 4, 2, 2);
		this.pnlProxyParams.add(this.lblPort, gridBagConstraints);

		this.lblUsername.setText(bundle.getString("ProxyPanel.lblUsername.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 4, 2, 2);
		this.pnlProxyParams.add(this.lblUsername, gridBagConstraints);

		this.lblPassword.setText(bundle.getString("ProxyPanel.lblPassword.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 4, 2, 2);
		this.pnlProxyParams.add(this.lblPassword, gridBagConstraints);

		this.lblDomain.setText(bundle.getString("ProxyPanel.lblDomain.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 4, 8, 2);
		this.pnlProxyParams.add(this.lblDomain, gridBagConstraints);

		this.txtHost.setColumns(20);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 2, 4, 4);
		this.pnlProxyParams.add(this.txtHost, gridBagConstraints);

		this.txtPort.setColumns(5);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 2, 2, 4);
		this.pnlProxyParams.add(this.txtPort, gridBagConstraints);

		// Row 2 spans both columns and separates the host and port rows (0–1) from the credential
		// rows (3–5). The insets add a larger gap above it.
		this.lblUseAuthentication.setText(bundle.getString("ProxyPanel.lblUseAuthentication.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(12, 4, 2, 4);
		this.pnlProxyParams.add(this.lblUseAuthentication, gridBagConstraints);

		this.txtUsername.setColumns(12);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		this.pnlProxyParams.add(this.txtUsername, gridBagConstraints);

		this.txtPassword.setColumns(12);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		this.pnlProxyParams.add(this.txtPassword, gridBagConstraints);

		// txtDomain sets no column count. With HORIZONTAL fill it takes the width of column 1,
		// which wider fields such as txtHost's 20 columns set.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 2, 8, 2);
		this.pnlProxyParams.add(this.txtDomain, gridBagConstraints);

		// Only this cell has nonzero weights, so any extra width and height of the panel goes to
		// the proxy sub-panel row.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		add(this.pnlProxyParams, gridBagConstraints);

		// pnlFill is an empty panel with zero weights that sits in row 3 below the sub-panel.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(this.pnlFill, gridBagConstraints);
	}

	private void chkUseProxyItemStateChanged(ItemEvent evt) {
		// The cast holds because this handler is registered only on chkUseProxy, a JCheckBox.
		JCheckBox item = (JCheckBox) evt.getItemSelectable();

		setEditableState(item);
	}

	/**
	 * Only the direct children of pnlProxyParams are touched, so chkProxyIsNTLM, which sits
	 * outside it, stays enabled whatever the use-proxy state.
	 */
	private void setEditableState(JCheckBox item) {
		boolean selected = item.isSelected();
		for (Component child : pnlProxyParams.getComponents()) {
			child.setEnabled(selected);
		}
	}
	
    /**
     * Returns true without checking anything when proxy use is off. When it is on, both checks run
     * even if the first fails, because &= does not short-circuit, so each label gets its own
     * colour.
     */
    public boolean hasValidData () {
        String value;
        boolean valid = true;
        boolean correctValue = false;


        if (chkUseProxy.isSelected()) {
        
        	value = txtHost.getText();
            // host must be a dotted IPv4 address
            String exp255 = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
            correctValue = value.matches("("+exp255+"\\.){3}"+exp255);                
            valid &= correctValue;
            this.setValidColor(lblHost, correctValue);
            
            try {
            	// parseInt does not trim, so a field holding " 8080" throws and counts as invalid
            	// just like an empty field.
            	int port = Integer.parseInt(txtPort.getText()); 
            	// Accepts ports 1 to 65535. An empty or non-numeric field throws
            	// NumberFormatException, which counts as invalid.
            	correctValue = (port > 0 && port <= 65535);
            } catch (Exception e) {
            	correctValue = false;
            }
            valid &= correctValue;
            this.setValidColor(lblPort, correctValue);
        }
           
        return valid;
    }

    /**
     * Black marks a field that passed and red one that failed. hasValidData calls this for each
     * field it checks.
     */
    private void setValidColor(JLabel label, boolean valid) {
        if (valid)
            label.setForeground(Color.BLACK);
        else
            label.setForeground(Color.RED);        
    }
    
    /**
     * A missing key falls back to false or the empty string. An ISMSystemException propagates to
     * the caller, and the constructor swallows it.
     */
    public void loadPreferences () throws ISMSystemException {
		    	  
    	prefs = ISMPreferences.getInstance(); 

        // This setSelected fires the item listener when the value changes from its current state,
        // so the fields' enabled state can already change here.
        this.chkUseProxy.setSelected(prefs.getBooleanProperty("core.ProxyActive", false));
        this.chkProxyIsNTLM.setSelected(prefs.getBooleanProperty("core.ProxyIsNTLM", false));
        this.txtHost.setText(prefs.getStringProperty("core.ProxyHost", ""));
        this.txtPort.setText(prefs.getStringProperty("core.ProxyPort", ""));
        this.txtUsername.setText(prefs.getStringProperty("core.ProxyUser", ""));
        this.txtPassword.setText(prefs.getStringProperty("core.ProxyPassword", ""));
        this.txtDomain.setText(prefs.getStringProperty("core.ProxyDomain", ""));        

    }
    
    /**
     * Writes the fields as they stand without running hasValidData, so an invalid host or port is
     * stored as typed. It returns false only when the save throws.
     */
    public boolean savePreferences () {
        
    	boolean succeeded;
    	Properties props = new Properties();
    	
        props.put("core.ProxyActive", Boolean.toString(this.chkUseProxy.isSelected()));
        props.put("core.ProxyIsNTLM", Boolean.toString(this.chkProxyIsNTLM.isSelected()));
        props.put("core.ProxyHost", this.txtHost.getText());
        props.put("core.ProxyPort", this.txtPort.getText());
        props.put("core.ProxyUser", this.txtUsername.getText());
        // getPassword returns a char array, which is turned into a String because the Properties
        // map stores the value as an object.
        props.put("core.ProxyPassword", new String(this.txtPassword.getPassword()));
        props.put("core.ProxyDomain", this.txtDomain.getText());        

        try {
        	// All seven keys begin with the "core.Proxy" string passed here alongside the
        	// properties.
        	SetupUtils.savePreferences(prefs, "core.Proxy", props);
        	succeeded = true;
        } catch (Exception ex) {
        	// Any exception, of any type, ends up in this error dialog, which joins the localized
        	// prefix with the exception's toString text.
        	JOptionPane.showMessageDialog(this, Messages.getString("ProxyPanel.ERROR") + ex.toString(), "Proxy",
                    JOptionPane.ERROR_MESSAGE);
        	succeeded = false;
        }
        
        
        return succeeded;
    }
    
}
