/*
 * Shows a modal dialog with an HTML-capable message in an InfoPanel and a checkbox below it for
 * turning automatic update checks on or off. The checkbox state and the interval shown in its
 * label come from "clicksign-update.properties" in the user home directory. Each click on the
 * checkbox is written straight back to that file. If the file cannot be loaded, the dialog still
 * opens: the checkbox shows as selected, the label uses an interval of 10, and clicks are not
 * stored.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.core.config.Preferences;
import es.evsabex.ism.core.general.ISMSystemException;

import java.awt.Color;
import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

/**
 * Updater GUI Dialog for clicksign updates
 * 
 */
public class UpdateDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private Preferences prefs;

    /** Creates new form UpdateDialog */
    public UpdateDialog(java.awt.Frame parent, String message, String title) {
        // The dialog is modal, so the caller's showing call blocks until it is closed.
        super(parent, true);

        try {
            // The file name is appended directly to Preferences.getUserHomeDir(); a load failure
            // is only logged and leaves prefs null, which the later steps check for.
            prefs = new Preferences(new File(Preferences.getUserHomeDir()
                    + "clicksign-update.properties"));
        } catch (Exception ex) {
            Logger.getLogger(UpdateDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Must come before the calls below, since it creates infoPanel and chkUpdateEnabled.
        initComponents();
        infoPanel.setInfoText(message);
        setTitle(title);

        setAlwaysOnTop(true);

        try {
            setChkUpdateEnabled();
        } catch (ISMSystemException ex) {
            Logger.getLogger(UpdateDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        // With no stored value, or no preferences at all, update checking is shown as enabled.
        chkUpdateEnabled.setSelected(prefs == null || prefs.getBooleanProperty("clicksign.UpdateEnabled", true));

    }

    /**
     * Replaces the placeholder checkbox text with the localized "UpdateDialog.UpdateEnabled"
     * pattern, formatted with the stored "clicksign.UpdateInterval" or 10 when none is stored.
     */
    private void setChkUpdateEnabled() throws ISMSystemException {
        ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages"); // NOI18N
        String chkboxText = bundle.getString("UpdateDialog.UpdateEnabled");
        int interval = prefs == null ? 10 : prefs.getIntegerProperty("clicksign.UpdateInterval", 10);
        chkboxText = String.format(chkboxText, interval);
        chkUpdateEnabled.setText(chkboxText);
    }



    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        infoPanel = new InfoPanel();
        checkPanel = new javax.swing.JPanel();
        chkUpdateEnabled = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(400, 365));
        setResizable(false);
        getContentPane().add(infoPanel, java.awt.BorderLayout.CENTER);

        checkPanel.setBackground(new Color(254, 254, 254));
        checkPanel.setForeground(new Color(254, 254, 254));
        checkPanel.setMaximumSize(new java.awt.Dimension(320, 20));
        checkPanel.setPreferredSize(new java.awt.Dimension(320, 40));
        // FlowLayout also puts the 60-pixel horizontal gap before the first component, which
        // indents the checkbox from the left edge.
        checkPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 60, 0));

        chkUpdateEnabled.setBackground(new Color(254, 254, 254));
        // Placeholder only; the constructor overwrites it through setChkUpdateEnabled.
        chkUpdateEnabled.setText("Check 4 updates");
        chkUpdateEnabled.setRolloverEnabled(false);
        chkUpdateEnabled.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkUpdateEnabledActionPerformed(evt);
            }
        });

        checkPanel.add(chkUpdateEnabled);

        getContentPane().add(checkPanel, java.awt.BorderLayout.PAGE_END);

    }

    /**
     * Saves on every toggle instead of on close, so the choice persists even if the dialog is
     * dismissed any other way.
     */
    private void chkUpdateEnabledActionPerformed(java.awt.event.ActionEvent evt) {
        if (prefs == null) {
            return;
        }
        try {
            prefs.setProperty("clicksign.UpdateEnabled", chkUpdateEnabled.isSelected());
            prefs.saveProperties();
        } catch (ISMSystemException ex) {
            Logger.getLogger(UpdateDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }






    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone preview that builds the dialog on the event thread with a sample HTML message
        // and centers it before showing it.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                GuiCommons.setNativeLookAndFeel();
                UpdateDialog dialog = new UpdateDialog(new javax.swing.JFrame(), "<html>Hello <b>world</b>", "UpdateInfo");
                GuiCommons.center(dialog);
                GuiCommons.showTerminalDialog(dialog);
            }
        });
    }

    private javax.swing.JPanel checkPanel;
    private javax.swing.JCheckBox chkUpdateEnabled;
    private InfoPanel infoPanel;
}
