/*
 * A settings panel for delivery that edits an on/off flag and a list of excluded domains, both
 * stored in the preferences under "deliver." keys. loadInitialData splits the stored
 * comma-separated domain string into the list model, which initComponents then binds to the list,
 * so the load must come first. Add and Remove edit the model directly. hasValidData checks every
 * entry against DOMAIN_RE. savePreferences joins the entries back into one string and writes both
 * keys.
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
import javax.swing.JTextField;

public class DeliverPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Domain names end in a 2-3 letter top-level label. "mail.example.com" matches, but
	 * "example.info" does not.
	 */
	private final String DOMAIN_RE = "([a-zA-Z0-9]+[a-zA-Z0-9-]*\\.)*[a-zA-Z0-9]+[a-zA-Z0-9-]+\\.[a-zA-Z]{2,3}";
	private DefaultListModel domainList;
	/**
	 * Stays null if getInstance throws. The lookup in the constructor then throws, which is caught
	 * and logged, and the checkbox stays unchecked.
	 */
	private ISMPreferences prefs;
	private JButton btnAdd;
	private JButton btnRemove;
	private JCheckBox chkDeliverEnabled;
	private JLabel lblDomainsExcluded;
	private JList lstDomains;
	private JScrollPane scrDomains;
	private JTextField txtDomain;

	public DeliverPanel () {

		// Must precede initComponents, which passes domainList to JList.setModel; that method
		// rejects a null model.
		loadInitialData();

		initComponents();

		boolean deliverEnabled = false;

		try {
			deliverEnabled = prefs.getBooleanProperty("deliver.Enabled", deliverEnabled);
		} catch (Exception ex) {
			Logger.getLogger(DeliverPanel.class.getName()).log(Level.SEVERE, null, ex);
		}

		chkDeliverEnabled.setSelected(deliverEnabled);
	}

	public boolean hasValidData () {
		boolean ok = true;

		// An empty list counts as valid. The loop stops at the first entry that fails the pattern.
		for (int index = 0; index < domainList.getSize(); index++) {

			if (!domainList.get(index).toString().matches(DOMAIN_RE)) {
				ok = false;
				break;
			}
		}

		return ok;
	}

	public boolean savePreferences () {
		boolean ok = true;

		Properties props = new Properties();

		props.put("deliver.Enabled", Boolean.toString(chkDeliverEnabled.isSelected()));

		// The entries are joined with ", ", so ["a.com", "b.org"] becomes "a.com, b.org", which
		// loadInitialData splits back apart. When the list is empty, no ExcludedDomains entry is
		// put.
		if (!domainList.isEmpty()) {
			String rawDomains = domainList.get(0).toString();

			for (int index = 1; index < domainList.getSize(); index++) {
				rawDomains += ", " + domainList.get(index).toString();
			}

			props.put("deliver.ExcludedDomains", rawDomains);
		}

		try {
			SetupUtils.savePreferences(prefs, "deliver.", props);
		} catch (Exception ex) {
			ok = false;
			Logger.getLogger(DeliverPanel.class.getName()).log(Level.SEVERE, null, ex);
		}

		return ok;
	}

	private void initComponents () {
		chkDeliverEnabled = new JCheckBox();
		lblDomainsExcluded = new JLabel();
		txtDomain = new JTextField();
		btnAdd = new JButton();
		scrDomains = new JScrollPane();
		lstDomains = new JList();
		btnRemove = new JButton();

		// A null layout means every child is placed by the absolute setBounds calls that follow.
		setLayout(null);

		ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages"); //$NON-NLS-1$

		chkDeliverEnabled.setText(bundle.getString("DeliverPanel.chkDeliverEnabled.text")); //$NON-NLS-1$
		add(chkDeliverEnabled);
		chkDeliverEnabled.setBounds(10, 30, 188, 22);

		lblDomainsExcluded.setText(bundle.getString("DeliverPanel.lblDomainsExcluded.text")); //$NON-NLS-1$
		add(lblDomainsExcluded);
		lblDomainsExcluded.setBounds(12, 69, 628, 18);
		add(txtDomain);
		txtDomain.setBounds(12, 93, 290, 30);

		btnAdd.setText("Add");
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent evt) {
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
			@Override
			public void actionPerformed (ActionEvent evt) {
				btnRemoveActionPerformed(evt);
			}
		});
		add(btnRemove);
		btnRemove.setBounds(320, 130, 67, 30);
	}

	private void btnAddActionPerformed (ActionEvent evt) {
		String domainToAdd = txtDomain.getText();
		// Any non-empty text is added, including duplicates. Entries are checked against the
		// pattern only later, by hasValidData.
		if (!domainToAdd.isEmpty() && domainToAdd != null) {
			domainList.addElement(domainToAdd);
			txtDomain.setText("");
		}
	}

	private void btnRemoveActionPerformed (ActionEvent evt) {
		// getSelectedIndex returns -1 when nothing is selected, and the guard skips that case.
		int selectedIndex = lstDomains.getSelectedIndex();
		if (selectedIndex >= 0) {
			domainList.remove(selectedIndex);
		}
	}

	private void loadInitialData () {
		domainList = new DefaultListModel();

		try {
			prefs = ISMPreferences.getInstance();

			String rawDomainsExcluded = prefs.getStringProperty("deliver.ExcludedDomains");

			if (rawDomainsExcluded != null) {
				// Every space is removed before splitting on commas, so "a.com, b.org" yields
				// "a.com" and "b.org".
				String[] domains = rawDomainsExcluded.replace(" ", "").split(",");

				for (String domain : domains) {
					domainList.addElement(domain);
				}
			}
		} catch (ISMSystemException ex) {
			Logger.getLogger(DeliverPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Constructs the panel without putting it in any window.
	 */
	public static void main (String[] args) {
		new DeliverPanel();

	}
}
