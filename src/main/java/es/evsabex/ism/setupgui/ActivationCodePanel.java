/*
 * Builds a setup panel where the user types a 16-character activation code in four dash-separated
 * groups and sees the licences found in the configured licence directory as a two-column table. It
 * also offers a button that opens a modal dialog for requesting a code, and a link-styled label
 * that asks an UpdateChecker to check the server. The constructor builds the components, installs
 * the key filter on the code field and fills the table before creating the UpdateChecker, which
 * only the label's click handler uses. reloadLicenseTable rebuilds the table from disk each time
 * and may hide the request section. It runs at construction and again after the request dialog
 * closes.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.backendclient.UpdateChecker;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.gui.model.PropertyTableModel;
import es.evsabex.ism.license.LicenseSet;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class ActivationCodePanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Created last in the constructor; reading it before then would find null, but only the click
     * handler uses it.
     */
    private final UpdateChecker updateChecker;
    private JButton btnRequestCode;
    private JLabel lblActivation;
    private JLabel lblCheckUpdate;
    private JLabel lblMyLicenses;
    private JPanel pnlEnterCode;
    private JPanel pnlRequestCode;
    private JScrollPane scrLicenses;
    private JTable tblLicenses;
    private JFormattedTextField txtCode;
    private JTextArea txtInfoRequest;
    private GridBagConstraints gbcRequestPanel;
    private JTextPane textPane;

    public ActivationCodePanel() {
        initComponents();
        txtInfoRequest.setBackground(getBackground());
        txtCode.addKeyListener(createKeyAdapterForCode());
        reloadLicenseTable();
        updateChecker = new UpdateChecker();
    }

    /**
     * Builds a fresh model on each call, so licences added since the last call show up without any
     * other refresh step.
     */
    public void reloadLicenseTable() {
        PropertyTableModel licenseProperties = loadLicenseInfos();
        tblLicenses.setModel(licenseProperties);
        // The request section is hidden when the manufacturer check is false or at least one
        // licence row loaded. Nothing here sets it visible again, so once hidden it stays hidden
        // for the life of the panel.
        if (!ManufacturerFactory.isEvsabex() || licenseProperties.getRowCount() > 0) {
            pnlRequestCode.setVisible(false);
        }
    }

    /**
     * Returned listener is attached to txtCode in the constructor; it filters typing on top of the
     * mask, which by itself accepts any character.
     */
    public KeyAdapter createKeyAdapterForCode() {
        return new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Only alphanumerics allowed; letters are converted to upper case
                char c = e.getKeyChar();
                // Character.isLetterOrDigit also accepts letters and digits outside ASCII.
                // Backspace and delete pass so the user can still edit.
                boolean validChar = (Character.isLetterOrDigit(c))
                    || (c == KeyEvent.VK_BACK_SPACE)
                    || (c == KeyEvent.VK_DELETE);
                // Consuming the event drops the character and the beep gives feedback. Valid
                // characters go on, so typing 'a' inserts 'A'.
                if (!validChar) {
                    getToolkit().beep();
                    e.consume();
                }
                e.setKeyChar(Character.toUpperCase(c));
            }
        };
    }

    /**
     * Returns the displayed text, including dashes and any unfilled placeholder spaces, e.g.
     * "ABCD-EFGH-IJKL-MNOP" when complete.
     */
    public String getCode() {
        return txtCode.getText().toString();
    }

    /**
     * Matches the text of the masked field when nothing has been typed: the mask's default
     * placeholder is a space, so each of the four groups shows four spaces between dashes. The
     * code argument must not be null.
     */
    public static boolean isEmptyCode(String code) {
        return (code.equalsIgnoreCase("    -    -    -    "));
    }

    // <editor-fold defaultstate="collapsed" desc="Privados">
    private PropertyTableModel loadLicenseInfos() {
        // Column headers are set before loading, so a failed load still yields a headed table with
        // no rows.
        PropertyTableModel model = new PropertyTableModel();
        model.setColumnNames(new String[] { Messages.getString("ActivationCodePanel.file"),
            Messages.getString("ActivationCodePanel.coverage") });

        // Entran la licencias
        try {
            File licenseDir = ISMPreferences.getInstance().getPathProperty("core.LicenseDir");
            LicenseSet licenses = new LicenseSet(licenseDir.getAbsolutePath());
            SortedMap<String, String> licenseInfos = licenses.getLicenseInfos();
            model.setProperties(licenseInfos);
        } catch (Throwable ex) {
            // Any failure, including errors, is only logged; the empty model is returned and
            // reloadLicenseTable then sees zero rows.
            GuiCommons.logException("Error loading licenses", ex);
        }
        return model;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        pnlRequestCode = new JPanel();
        txtInfoRequest = new JTextArea();
        btnRequestCode = new JButton();
        lblCheckUpdate = new JLabel();
        pnlEnterCode = new JPanel();
        lblActivation = new JLabel();
        txtCode = new JFormattedTextField();
        lblMyLicenses = new JLabel();
        scrLicenses = new JScrollPane();
        tblLicenses = new JTable();
        textPane = new JTextPane();

        setMinimumSize(new Dimension(320, 220));
        setPreferredSize(new Dimension(320, 309));
        GridBagLayout gbl_ActivationCodePanel = new GridBagLayout();
        // Only row 3, the notice text pane, takes extra vertical space from the grid weights; the
        // component weights below also share it out.
        gbl_ActivationCodePanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0, 0.0 };
        gbl_ActivationCodePanel.columnWeights = new double[] { 1.0 };
        gbl_ActivationCodePanel.rowHeights = new int[] { 0, 0, 60, 49, 36, 0 };
        setLayout(gbl_ActivationCodePanel);

        ResourceBundle rb = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        pnlRequestCode.setBorder(BorderFactory.createTitledBorder(rb
            .getString("ActivationCodePanel.pnlRequestCode.border.title")));
        pnlRequestCode.setLayout(new GridBagLayout());

        txtInfoRequest.setColumns(20);
        txtInfoRequest.setEditable(false);
        // Font style 2 is italic.
        txtInfoRequest.setFont(new Font("Arial", 2, 12));
        txtInfoRequest.setLineWrap(true);
        txtInfoRequest.setRows(5);
        txtInfoRequest.setText(Messages.getString("ActivationCodePanel.txtInfoRequest.text"));
        txtInfoRequest.setWrapStyleWord(true);
        GridBagConstraints gbc_txtInfoRequest = new GridBagConstraints();
        gbc_txtInfoRequest.gridx = 0;
        gbc_txtInfoRequest.gridy = 1;
        gbc_txtInfoRequest.gridwidth = 2;
        gbc_txtInfoRequest.fill = GridBagConstraints.BOTH;
        // The text area spans columns 0 and 1 of the request panel; the button sits in column 2 of
        // the same row.
        gbc_txtInfoRequest.weightx = 1.5;
        gbc_txtInfoRequest.insets = new Insets(8, 8, 8, 8);
        pnlRequestCode.add(txtInfoRequest, gbc_txtInfoRequest);

        btnRequestCode.setText(Messages.getString("ActivationCodePanel.btnRequestCode.text"));
        btnRequestCode.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnRequestCodeActionPerformed(evt);
            }
        });

        // The constraints variable is reused, but each time it gets a new object, so settings from
        // the previous component do not carry over.
        gbc_txtInfoRequest = new GridBagConstraints();
        gbc_txtInfoRequest.gridx = 2;
        gbc_txtInfoRequest.gridy = 1;
        gbc_txtInfoRequest.insets = new Insets(8, 8, 8, 8);
        pnlRequestCode.add(btnRequestCode, gbc_txtInfoRequest);
        gbcRequestPanel = new GridBagConstraints();
        gbcRequestPanel.gridx = 0;
        gbcRequestPanel.gridy = 0;
        gbcRequestPanel.fill = GridBagConstraints.HORIZONTAL;
        gbcRequestPanel.weightx = 1.0;
        gbcRequestPanel.weighty = 1.0;
        gbcRequestPanel.insets = new Insets(0, 4, 5, 4);
        add(pnlRequestCode, gbcRequestPanel);

        lblCheckUpdate.setBackground(Color.red);
        lblCheckUpdate.setForeground(Color.blue);
        // The HTML underline makes the label look like a link; a plain JLabel has no click
        // behaviour, hence the mouse listener.
        lblCheckUpdate.setText("<html><u>" + Messages.getString("ActivationCodePanel.lblCheckUpdate.text")); //$NON-NLS-1$ //$NON-NLS-2$
        lblCheckUpdate.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                lblCheckUpdateMouseClicked(evt);
            }
        });
        GridBagConstraints gbc_lblCheckUpdate = new GridBagConstraints();
        gbc_lblCheckUpdate.gridx = 0;
        gbc_lblCheckUpdate.gridy = 1;
        gbc_lblCheckUpdate.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblCheckUpdate.insets = new Insets(0, 10, 5, 0);
        add(lblCheckUpdate, gbc_lblCheckUpdate);

        pnlEnterCode.setBorder(BorderFactory.createTitledBorder(rb
            .getString("ActivationCodePanel.pnlEnterCode.border.title")));
        pnlEnterCode.setLayout(new GridBagLayout());

        // Font style 1 is bold.
        lblActivation.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        lblActivation.setText(rb.getString("ActivationCodePanel.lblActivation.text"));
        GridBagConstraints gbc_lblActivation = new GridBagConstraints();
        gbc_lblActivation.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblActivation.insets = new Insets(8, 8, 8, 8);
        pnlEnterCode.add(lblActivation, gbc_lblActivation);

        txtCode.setColumns(19);
        try {
            // '*' in a MaskFormatter accepts any character, so the key adapter is what restricts
            // input. If the mask failed to parse, the field would have no mask and isEmptyCode
            // would no longer match its empty text.
            txtCode.setFormatterFactory(new DefaultFormatterFactory(new MaskFormatter("****-****-****-****")));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        // A fixed-width font keeps the four groups lined up.
        txtCode.setFont(new Font("Courier New", 0, 12));
        txtCode.setMinimumSize(new Dimension(200, 24));
        GridBagConstraints gbc_txtCode = new GridBagConstraints();
        gbc_txtCode.gridx = 1;
        gbc_txtCode.gridy = 0;
        gbc_txtCode.anchor = GridBagConstraints.WEST;
        gbc_txtCode.weightx = 1.0;
        gbc_txtCode.insets = new Insets(8, 8, 8, 8);
        pnlEnterCode.add(txtCode, gbc_txtCode);

        gbc_txtInfoRequest = new GridBagConstraints();
        gbc_txtInfoRequest.gridx = 0;
        gbc_txtInfoRequest.gridy = 2;
        gbc_txtInfoRequest.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtInfoRequest.weightx = 1.0;
        gbc_txtInfoRequest.weighty = 1.0;
        gbc_txtInfoRequest.insets = new Insets(0, 4, 5, 4);
        add(pnlEnterCode, gbc_txtInfoRequest);

        textPane.setFont(new Font("Tahoma", 1, 14));
        textPane.setEditable(false);
        // Title justification 2 and position 2 are TitledBorder.CENTER and TitledBorder.TOP. The
        // title is empty, so only the border line shows.
        textPane.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "", 2, 2, null, new Color(255,
            200, 0)));
        textPane.setText(rb.getString("ActivationCodePanel.textPortasigma.text"));

        GridBagConstraints gbc_textPane = new GridBagConstraints();
        gbc_textPane.fill = GridBagConstraints.HORIZONTAL;
        gbc_textPane.insets = new Insets(0, 5, 5, 5);
        gbc_textPane.gridx = 0;
        gbc_textPane.gridy = 3;
        add(textPane, gbc_textPane);

        lblMyLicenses.setText(rb.getString("ActivationCodePanel.lblMyLicenses.text"));
        gbc_txtInfoRequest = new GridBagConstraints();
        gbc_txtInfoRequest.gridx = 0;
        gbc_txtInfoRequest.gridy = 4;
        gbc_txtInfoRequest.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtInfoRequest.anchor = GridBagConstraints.WEST;
        gbc_txtInfoRequest.insets = new Insets(4, 4, 5, 4);
        add(lblMyLicenses, gbc_txtInfoRequest);

        // The constructor calls reloadLicenseTable right after initComponents, which replaces this
        // four-row model.
        tblLicenses.setModel(new DefaultTableModel(new Object[][] { { null, null }, { null, null }, { null, null },
            { null, null } }, new String[] { "Title 1", "Title 2" }));
        scrLicenses.setViewportView(tblLicenses);

        gbc_txtInfoRequest = new GridBagConstraints();
        gbc_txtInfoRequest.gridx = 0;
        gbc_txtInfoRequest.gridy = 5;
        gbc_txtInfoRequest.fill = GridBagConstraints.BOTH;
        gbc_txtInfoRequest.weightx = 1.0;
        // Weight 5.0 gives the licence table a larger share of vertical space than the panels
        // above with weight 1.0.
        gbc_txtInfoRequest.weighty = 5.0;
        gbc_txtInfoRequest.insets = new Insets(0, 4, 0, 4);
        add(scrLicenses, gbc_txtInfoRequest);
    }// </editor-fold>

    private void lblCheckUpdateMouseClicked(MouseEvent evt) {
        try {
            // An ISMException is logged at SEVERE with no message and the click otherwise does
            // nothing.
            updateChecker.checkServerForUpdates(true);
        } catch (ISMException ex) {
            Logger.getLogger(ActivationCodePanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void btnRequestCodeActionPerformed(ActionEvent evt) {
        // Show the free activation dialog
        FreeActivationDialog dialog = new FreeActivationDialog(GuiCommons.findParentFrame(this),
            Dialog.ModalityType.APPLICATION_MODAL);
        // With APPLICATION_MODAL, setVisible blocks until the dialog closes. The reload therefore
        // runs after any licence the dialog produced, which lists it and may hide the request
        // section.
        dialog.setVisible(true);
        reloadLicenseTable();
    }

}
