/*
 * Edits the deliver settings: an enabled flag and a list of excluded domains, laid out with
 * absolute pixel bounds. The constructor loads the stored preferences into a list model and then
 * builds the components. The order matters because initComponents hands that model to the JList
 * and the constructor reads prefs, both set by loadInitialData. Add and Remove change only the
 * in-memory list. A caller can check the entries with hasValidData and writes everything back
 * under the "deliver." prefix with savePreferences.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMSystemException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DeliverPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Requires a dot and a final label of 2 or more letters, and at least one character in the label
     * before it. So "mail.example.com", "a.com" and "example.info" all match.
     */
    private final String DOMAIN_RE = "([a-zA-Z0-9]+[a-zA-Z0-9-]*\\.)*[a-zA-Z0-9]+[a-zA-Z0-9-]*\\.[a-zA-Z]{2,}";
    /**
     * The list model shared by the JList and the load/save methods; entries are raw strings
     * exactly as typed or loaded.
     */
    private DefaultListModel domainList;
    /**
     * Stays null if ISMPreferences.getInstance threw; the constructor's broad catch then logs the
     * resulting failure and the checkbox stays unchecked.
     */
    private ISMPreferences prefs;
    private JButton btnAdd;
    private JButton btnRemove;
    private JCheckBox chkDeliverEnabled;
    private JLabel lblDomainsExcluded;
    private JList lstDomains;
    private JScrollPane scrDomains;
    private JTextArea txtDescription;
    private JTextField txtDomain;

    /**
     * Creates new form DeliverPanel
     */
    public DeliverPanel() {
        loadInitialData();
        initComponents();
        boolean deliverEnabled = false; // por defecto deshabilitado
        try {
            deliverEnabled = prefs.getBooleanProperty("deliver.Enabled", deliverEnabled);
        } catch (Exception ex) {
            Logger.getLogger(DeliverPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        chkDeliverEnabled.setSelected(deliverEnabled);
    }

    /**
     * Valid only when every entry fully matches DOMAIN_RE (String.matches needs a whole-string
     * match). An empty list is valid. "example" fails for lacking a dot; "mail.example.com"
     * passes.
     */
    public boolean hasValidData() {
        // comprobamos si todos los elementos son validos
        boolean ok = true;
        for (int index = 0; index < domainList.getSize(); index++) {
            if (!domainList.get(index).toString().matches(DOMAIN_RE)) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Does not validate entries itself. The list is joined with ", ", so ["a.com", "b.org"]
     * becomes "a.com, b.org", which loadInitialData splits back after removing spaces. With an
     * empty list no ExcludedDomains key is put. Returns false only when saving throws.
     */
    public boolean savePreferences() {
        boolean ok = true;
        Properties props = new Properties();

        props.put("deliver.Enabled", Boolean.toString(chkDeliverEnabled.isSelected()));
        if (!domainList.isEmpty()) {
            String rawDomains = domainList.get(0).toString();
            for (int index = 1; index < domainList.getSize(); index++) {
                rawDomains += ", " + domainList.get(index).toString();
            }
            props.put("deliver.ExcludedDomains", rawDomains);
        }

        // Save the props
        try {
            SetupUtils.savePreferences(prefs, "deliver.", props);
        } catch (Exception ex) {
            ok = false;
            Logger.getLogger(DeliverPanel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return ok;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        chkDeliverEnabled = new JCheckBox();
        lblDomainsExcluded = new JLabel();
        txtDomain = new JTextField();
        btnAdd = new JButton();
        scrDomains = new JScrollPane();
        lstDomains = new JList();
        btnRemove = new JButton();
        txtDescription = new JTextArea();

        setLayout(null);
        ResourceBundle rb = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        chkDeliverEnabled.setText(rb.getString("DeliverPanel.chkDeliverEnabled.text"));
        add(chkDeliverEnabled);
        chkDeliverEnabled.setBounds(10, 30, 188, 22);

        lblDomainsExcluded.setText(rb.getString("DeliverPanel.lblDomainsExcluded.text"));
        add(lblDomainsExcluded);
        lblDomainsExcluded.setBounds(12, 69, 628, 18);

        add(txtDomain);
        txtDomain.setBounds(12, 93, 290, 30);

        btnAdd.setText("Add");
        btnAdd.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        add(btnAdd);
        btnAdd.setBounds(320, 93, 67, 30);

        lstDomains.setModel(domainList);
        scrDomains.setViewportView(lstDomains);

        add(scrDomains);
        scrDomains.setBounds(12, 129, 290, 126);

        btnRemove.setText("Remove");
        btnRemove.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        add(btnRemove);
        btnRemove.setBounds(320, 130, 67, 30);

        txtDescription.setColumns(20);
        txtDescription.setEditable(false);
        txtDescription.setLineWrap(true);
        txtDescription.setRows(5);
        txtDescription.setText(rb.getString("DeliverPanel.txtDescription.text"));
        txtDescription.setOpaque(false);

        add(txtDescription);
        txtDescription.setBounds(10, 260, 260, 150);
    }// </editor-fold>

    /**
     * Adds the text as typed, with no trimming, validation or duplicate check; hasValidData is
     * where bad entries show up.
     */
    private void btnAddActionPerformed(ActionEvent evt) {
        String domainToAdd = txtDomain.getText();
        if (!domainToAdd.isEmpty() && domainToAdd != null) {
            domainList.addElement(domainToAdd);
            txtDomain.setText("");
        }
    }

    private void btnRemoveActionPerformed(ActionEvent evt) {
        // With several rows selected, getSelectedIndex gives the lowest one, so only that entry is
        // removed.
        int selectedIndex = lstDomains.getSelectedIndex();
        // Nothing selected
        if (selectedIndex < 0) {
            return;
        }
        domainList.remove(selectedIndex);
    }

    private void loadInitialData() {
        domainList = new DefaultListModel();

        try {
            prefs = ISMPreferences.getInstance();
            String rawDomainsExcluded = prefs.getStringProperty("deliver.ExcludedDomains");
            if (rawDomainsExcluded != null) {
                // All spaces are removed before splitting on commas, undoing the ", " separator
                // from savePreferences. A stored empty string yields one empty entry, which
                // hasValidData then rejects.
                for (String domain : rawDomainsExcluded.replace(" ", "").split(",")) {
                    domainList.addElement(domain);
                }
            }
        } catch (ISMSystemException ex) {
            Logger.getLogger(DeliverPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void main(String args[]) {
        // Test
        new DeliverPanel();
    }
}
