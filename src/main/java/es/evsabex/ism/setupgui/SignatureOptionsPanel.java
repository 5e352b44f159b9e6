/*
 * A Swing settings panel for choosing the signature mode (attached or detached), turning on a
 * timestamp server with optional credentials, and switching revocation checking on or off. The
 * constructor builds the widgets, fills them from ISMPreferences, and then enables or disables the
 * timestamp fields to match the timestamp checkbox. A change listener on that checkbox keeps those
 * fields in step after that. hasValidData only checks and colours the URL, and savePreferences
 * does not call it. savePreferences gathers the widget values into a Properties object and passes
 * them, together with the prefs field, to SetupUtils.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.gui.i18n.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SignatureOptionsPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private JCheckBox chkAddTimeStamp;

    private JCheckBox chkAuthOn;

    private JCheckBox chkVerifyRevocation;

    private ButtonGroup grpSignatureMode;

    private JLabel lblPassword;

    private JLabel lblSignatureMode;

    private JLabel lblUsername;

    private JRadioButton radAttached;

    private JRadioButton radDetached;

    private JTextField txtPassword;

    private JTextField txtTSAUrl;

    private JTextField txtUsername;

    /**
     * Set only by loadPreferences and passed to SetupUtils by savePreferences; it stays null if
     * ISMPreferences.getInstance throws while the constructor is running.
     */
    private ISMPreferences prefs;

    /** Creates new form SignatureOptionsPanel */
    public SignatureOptionsPanel() {
        initComponents();
        try {
            // Runs after initComponents because it writes into the widgets created there; if it
            // fails, the form keeps its built-in defaults (attached mode, empty fields, unchecked
            // boxes).
            loadPreferences();
        } catch (ISMSystemException e) {
            // Keep the form defaults when the preferences cannot be loaded
        }
        // Called explicitly because the checkbox listener fires only when the selection actually
        // changes, so a load that leaves timestamping off, or a failed load, would otherwise leave
        // the fields enabled.
        setEditableState();
    }

    /**
     * Selects the first button whose action command equals the stored value, or defaultValue when
     * the property is absent. If no button matches, the current selection stays, so "attached" set
     * in initComponents remains. For example, "detached" selects radDetached. This method fetches
     * its own ISMPreferences instance rather than using the field.
     */
    private void setRadioButtonFromProperty(ButtonGroup buttonGroup,
            String property, String defaultValue) throws ISMSystemException {
        ISMPreferences prefs = ISMPreferences.getInstance();
        String definedValue = prefs.getStringProperty(property, defaultValue);
        @SuppressWarnings("unchecked")
        Enumeration<AbstractButton> buttons = buttonGroup.getElements();
        while (buttons.hasMoreElements()) {
            AbstractButton button = buttons.nextElement();
            if (button.getActionCommand().equals(definedValue)) {
                button.setSelected(true);
                break;
            }
        }
    }

    /**
     * Only the URL field, the authentication checkbox and the two credential fields depend on
     * timestamping; the radio buttons, the revocation checkbox and the labels are always left
     * enabled.
     */
    private void setEditableState() {
        txtTSAUrl.setEnabled(chkAddTimeStamp.isSelected());
        chkAuthOn.setEnabled(chkAddTimeStamp.isSelected());
        txtUsername.setEnabled(chkAddTimeStamp.isSelected());
        txtPassword.setEnabled(chkAddTimeStamp.isSelected());
    }

    public boolean hasValidData() {
        boolean valid = true;
        String url = txtTSAUrl.getText();
        if (chkAddTimeStamp.isSelected()) {
            try {
                // The URL object is built only so that its constructor can throw
                // MalformedURLException on bad input.
                @SuppressWarnings("unused")
                URL testUrl = new URL(url);
                // Resets the colour to black so that a red mark from an earlier failed check is
                // cleared once the URL becomes valid.
                chkAddTimeStamp.setForeground(new java.awt.Color(0, 0, 0));
                txtTSAUrl.setForeground(new java.awt.Color(0, 0, 0));
            } catch (MalformedURLException e) {
                valid = false;
                chkAddTimeStamp.setForeground(new java.awt.Color(255, 0, 0));
                txtTSAUrl.setForeground(new java.awt.Color(255, 0, 0));
            }
        } else {
            // With timestamping off the URL is ignored, so any earlier red mark is cleared here as
            // well.
            chkAddTimeStamp.setForeground(new java.awt.Color(0, 0, 0));
            txtTSAUrl.setForeground(new java.awt.Color(0, 0, 0));
        }
        return valid;
    }

    /**
     * Load GUI data from ISMPreferences.
     * 
     * @throws ISMSystemException
     */
    public void loadPreferences() throws ISMSystemException {
        prefs = ISMPreferences.getInstance();
        // When the key is missing, "detached" is selected, even though the form on its own starts
        // in attached mode.
        setRadioButtonFromProperty(grpSignatureMode, "clicksign.SignMode",
                "detached");
        // Selecting the checkbox here fires its change listener, which updates the dependent
        // fields if the state changed.
        chkAddTimeStamp.setSelected(prefs.getBooleanProperty(
                "core.TSAClientActive", false));
        txtTSAUrl.setText(prefs.getStringProperty("core.TSAUrl", ""));
        chkAuthOn.setSelected(prefs.getBooleanProperty("core.TSAAuthOn",
                false));
        txtUsername.setText(prefs.getStringProperty("core.TSAAuthUser", ""));
        txtPassword.setText(prefs.getStringProperty("core.TSAAuthPass", ""));
        String verifRevocation = prefs.getStringProperty(
                "core.VerifyRevocation", "default");
        // Any stored value other than "none", including the default "default", checks the box;
        // only "none" unchecks it.
        chkVerifyRevocation.setSelected(!verifRevocation.equals("none"));
    }

    /**
     * Saves GUI data to ISMPreferences.
     * 
     * @return Returns true if everything went OK and false otherwise.
     */
    public boolean savePreferences() {
        Properties props = new Properties();
        // initComponents selects radAttached, so the group has a selection here, and its action
        // command is "attached" or "detached".
        props.put("clicksign.SignMode", grpSignatureMode.getSelection()
                .getActionCommand());
        props.put("core.TSAClientActive", Boolean.toString(chkAddTimeStamp
                .isSelected()));
        // When timestamping is off, the URL, the authentication flag and the credentials are left
        // out of props, so edits to those disabled fields are not passed on.
        if (chkAddTimeStamp.isSelected()) {
            props.put("core.TSAUrl", txtTSAUrl.getText());
            props.put("core.TSAAuthOn", Boolean.toString(chkAuthOn
                    .isSelected()));
            props.put("core.TSAAuthUser", txtUsername.getText());
            props.put("core.TSAAuthPass", txtPassword.getText());
        }
        // Maps the checkbox back to the two values that loadPreferences understands. A stored
        // value such as "ocsp" loads as checked and is therefore saved back as "default".
        String revocation = chkVerifyRevocation.isSelected() ? "default"
                : "none";
        props.put("core.VerifyRevocation", revocation);
        boolean success;
        // Any exception from SetupUtils is shown in an error dialog whose text is the localised
        // error prefix followed by the exception, and the method then returns false.
        try {
            SetupUtils.savePreferences(prefs, null, props);
            success = true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    Messages.getString("ProxyPanel.ERROR") + e.toString(),
                    "Signature Options", JOptionPane.ERROR_MESSAGE);
            success = false;
        }
        return success;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // Builds an eight-row GridBag layout with two columns: mode label and radios, timestamp
        // checkbox, URL, authentication checkbox, username, password, and revocation checkbox.
        // Indents of 4, 24 and 48 pixels show how each option depends on the one above it.
        grpSignatureMode = new ButtonGroup();
        lblSignatureMode = new JLabel();
        radAttached = new JRadioButton();
        radDetached = new JRadioButton();
        chkAddTimeStamp = new JCheckBox();
        txtTSAUrl = new JTextField();
        chkAuthOn = new JCheckBox();
        lblUsername = new JLabel();
        txtUsername = new JTextField();
        lblPassword = new JLabel();
        txtPassword = new JTextField();
        chkVerifyRevocation = new JCheckBox();
        GridBagConstraints gridBagConstraints;

        setAlignmentX(0.0F);
        setAlignmentY(0.0F);
        // Minimum and preferred sizes are both fixed at 400 by 350, so the layout is planned for
        // that area.
        setMinimumSize(new Dimension(400, 350));
        setPreferredSize(new Dimension(400, 350));
        setLayout(new GridBagLayout());

        ResourceBundle bundle = ResourceBundle
                .getBundle("es/evsabex/ism/gui/i18n/messages"); // NOI18N
        lblSignatureMode.setText(bundle
                .getString("SignatureOptionsPanel.lblSignatureMode.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(16, 4, 4, 4);
        add(lblSignatureMode, gridBagConstraints);

        grpSignatureMode.add(radAttached);
        // This is the form default, which loadPreferences normally replaces through
        // setRadioButtonFromProperty.
        radAttached.setSelected(true);
        radAttached.setText(bundle
                .getString("SignatureOptionsPanel.radAttached.text")); // NOI18N
        // The action commands are the exact strings that are stored under clicksign.SignMode and
        // matched when loading.
        radAttached.setActionCommand("attached");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 24, 4, 4);
        add(radAttached, gridBagConstraints);

        grpSignatureMode.add(radDetached);
        radDetached.setText(bundle
                .getString("SignatureOptionsPanel.radDetached.text")); // NOI18N
        radDetached.setActionCommand("detached");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 4, 4, 4);
        add(radDetached, gridBagConstraints);

        chkAddTimeStamp.setText(bundle
                .getString("SignatureOptionsPanel.chkAddTimeStamp.text")); // NOI18N
        // Only this checkbox drives the enabled state; the authentication checkbox does not
        // disable the credential fields.
        chkAddTimeStamp.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                relevantCheckboxChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(8, 4, 4, 4);
        add(chkAddTimeStamp, gridBagConstraints);

        txtTSAUrl.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 24, 4, 4);
        add(txtTSAUrl, gridBagConstraints);

        chkAuthOn.setText(bundle
                .getString("SignatureOptionsPanel.chkAuthOn.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(8, 24, 4, 4);
        add(chkAuthOn, gridBagConstraints);

        lblUsername.setText(bundle
                .getString("SignatureOptionsPanel.lblUsername.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(8, 48, 4, 4);
        add(lblUsername, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The negative left inset of 100 pixels pulls the field back across the column edge,
        // toward its label in column 0.
        gridBagConstraints.insets = new Insets(8, -100, 4, 4);
        add(txtUsername, gridBagConstraints);

        lblPassword.setText(bundle
                .getString("SignatureOptionsPanel.lblPassword.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(8, 48, 2, 2);
        add(lblPassword, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Uses the same -100 left inset as the username field so that the two text fields line up.
        gridBagConstraints.insets = new Insets(8, -100, 4, 4);
        add(txtPassword, gridBagConstraints);

        chkVerifyRevocation.setText(bundle
                .getString("SignatureOptionsPanel.chkVerifyRevocation.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The last row takes all the spare vertical space and is anchored to the top, which keeps
        // the earlier rows packed at the top of the panel.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(8, 4, 12, 4);
        add(chkVerifyRevocation, gridBagConstraints);
    }

    /**
     * The event is ignored and the state is simply recalculated. Button change events also fire on
     * rollover and press, so this runs often, and it gives the same result each time.
     */
    private void relevantCheckboxChanged(ChangeEvent evt) {
        setEditableState();
    }

}
