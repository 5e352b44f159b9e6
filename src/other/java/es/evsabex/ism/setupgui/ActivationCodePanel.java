/*
 * A Swing panel for licensing that shows the installed licenses in a two-column table, takes an
 * activation code in a masked field, offers an underlined label that asks the update checker to
 * query the server, and may offer a button that opens a free-activation dialog. The constructor
 * builds the widgets, attaches the key filter to the code field and fills the table.
 * reloadLicenseTable re-reads the license directory each time it runs. It also hides the request
 * panel when it no longer applies, and it runs again after the dialog closes. Callers read the
 * entered code with getCode and test it with isEmptyCode.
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
import java.awt.Toolkit;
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
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class ActivationCodePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Created last in the constructor and used only by the update label's click handler.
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

	public ActivationCodePanel() {
		initComponents();
		// Gives the read-only text area the panel's own background, so it reads as a label rather
		// than an input box.
		txtInfoRequest.setBackground(getBackground());
		// This must run after initComponents, because txtCode is null until that method creates
		// it.
		txtCode.addKeyListener(createKeyAdapterForCode());
		// Replaces the placeholder model that initComponents installs, which has four empty rows
		// titled "Title 1" and "Title 2".
		reloadLicenseTable();
		updateChecker = new UpdateChecker();
	}

	public void reloadLicenseTable() {
		PropertyTableModel licenseProperties = loadLicenseInfos();
		tblLicenses.setModel(licenseProperties);
		// the request panel is only offered by this manufacturer and only while no license is installed
		if (!ManufacturerFactory.isEvsabex() || licenseProperties.getRowCount() > 0) {
			pnlRequestCode.setVisible(false);
		}
	}

	public KeyAdapter createKeyAdapterForCode() {
		KeyAdapter ka = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();

				// keyTyped delivers characters, so the backspace and delete key codes are compared
				// as chars. Any other non-alphanumeric character beeps and is consumed, so the
				// field never receives it.
				boolean validChar = Character.isLetterOrDigit(c) || c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE;

				if (!validChar) {
					Toolkit tk = getToolkit();
					tk.beep();
					e.consume();
				}

				// Letters reach the field in upper case, so typing "a" enters "A".
				e.setKeyChar(Character.toUpperCase(c));
			}
		};

		return ka;

	}

	/**
	 * The text comes from the formatted field, so it includes the mask's hyphens. An untouched
	 * field holds spaces in each of its 16 code positions.
	 */
	public String getCode() {
		return txtCode.getText();
	}

	public static boolean isEmptyCode(String code) {
		// Matches the text of an untouched mask field: four groups of four spaces placeholder,
		// joined by hyphens. A null argument throws NullPointerException.
		return code.equalsIgnoreCase("    -    -    -    ");
	}

	/**
	 * Any Throwable raised while reading licenses is logged, and the model is returned with its
	 * column names only. The table then has zero rows, so reloadLicenseTable leaves the request
	 * panel visible if the manufacturer check passes.
	 */
	private PropertyTableModel loadLicenseInfos() {
		PropertyTableModel model = new PropertyTableModel();

		model.setColumnNames(new String[] { Messages.getString("ActivationCodePanel.file"), Messages.getString("ActivationCodePanel.coverage") });

		try {
			// The license directory comes from the "core.LicenseDir" path preference. LicenseSet
			// receives its absolute path.
			File licenseDir = ISMPreferences.getInstance().getPathProperty("core.LicenseDir");
			LicenseSet licenses = new LicenseSet(licenseDir.getAbsolutePath());
			SortedMap<String, String> licenseInfos = licenses.getLicenseInfos();
			model.setProperties(licenseInfos);

		} catch (Throwable ex) {
			GuiCommons.logException("Error loading licenses", ex);
		}

		return model;
	}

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

		// Minimum and preferred size are both fixed at 320x200.
		setMinimumSize(new Dimension(320, 200));
		setPreferredSize(new Dimension(320, 200));
		setLayout(new GridBagLayout());

		ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages"); //$NON-NLS-1$

		pnlRequestCode.setBorder(BorderFactory.createTitledBorder(bundle.getString("ActivationCodePanel.pnlRequestCode.border.title"))); // NOI18N
		pnlRequestCode.setLayout(new GridBagLayout());

		txtInfoRequest.setColumns(20);
		txtInfoRequest.setEditable(false);
		// Font style 2 is Font.ITALIC.
		txtInfoRequest.setFont(new Font("Arial", 2, 12));
		txtInfoRequest.setLineWrap(true);
		txtInfoRequest.setRows(5);
		txtInfoRequest.setText(Messages.getString("ActivationCodePanel.txtInfoRequest.text")); //$NON-NLS-1$
		txtInfoRequest.setWrapStyleWord(true);
		// Inside the request panel, the text area spans columns 0 and 1 of row 1, and the button
		// sits in column 2 of the same row.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.5D;
		gridBagConstraints.insets = new Insets(8, 8, 8, 8);
		pnlRequestCode.add(txtInfoRequest, gridBagConstraints);

		btnRequestCode.setText(Messages.getString("ActivationCodePanel.btnRequestCode.text")); //$NON-NLS-1$
		btnRequestCode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnRequestCodeActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(8, 8, 8, 8);
		pnlRequestCode.add(btnRequestCode, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.insets = new Insets(0, 4, 0, 4);
		// These constraints leave gridx and gridy relative, so this first child lands in row 0.
		// The update label, the code panel, the licenses label and the table then follow in rows 1
		// to 4.
		add(pnlRequestCode, gridBagConstraints);

		lblCheckUpdate.setBackground(Color.red);
		lblCheckUpdate.setForeground(Color.blue);
		// The opening HTML tag makes the label render underlined. Together with the blue text, it
		// looks like a link.
		lblCheckUpdate.setText("<html><u>" + Messages.getString("ActivationCodePanel.lblCheckUpdate.text")); // NOI18N
		lblCheckUpdate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				lblCheckUpdateMouseClicked(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		add(lblCheckUpdate, gridBagConstraints);

		pnlEnterCode.setBorder(BorderFactory.createTitledBorder(bundle.getString("ActivationCodePanel.pnlEnterCode.border.title"))); // NOI18N
		pnlEnterCode.setLayout(new GridBagLayout());

		// Font style 1 is Font.BOLD.
		lblActivation.setFont(new Font("Tahoma", 1, 11));
		lblActivation.setText(bundle.getString("ActivationCodePanel.lblActivation.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 8, 8, 8);
		pnlEnterCode.add(lblActivation, gridBagConstraints);

		// Nineteen columns fit the 19-character mask: 16 code characters plus 3 hyphens.
		txtCode.setColumns(19);

		try {
			// In MaskFormatter, "*" accepts any character and "-" is a literal. A ParseException
			// is thrown only for a malformed mask; it is printed and the field is left without a
			// formatter.
			txtCode.setFormatterFactory(new DefaultFormatterFactory(new MaskFormatter("****-****-****-****")));
		} catch (ParseException ex) {
			ex.printStackTrace();
		}

		txtCode.setFont(new Font("Courier New", Font.PLAIN, 12));
		txtCode.setMinimumSize(new Dimension(200, 24));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(8, 8, 8, 8);
		pnlEnterCode.add(txtCode, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.insets = new Insets(0, 4, 0, 4);
		add(pnlEnterCode, gridBagConstraints);

		lblMyLicenses.setText(bundle.getString("ActivationCodePanel.lblMyLicenses.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 4, 0, 4);
		add(lblMyLicenses, gridBagConstraints);

		// This placeholder model is replaced by reloadLicenseTable in the constructor.
		tblLicenses.setModel(new DefaultTableModel(new Object[][] { { null, null }, { null, null }, { null, null }, { null, null } }, new String[] { "Title 1", "Title 2" }));
		scrLicenses.setViewportView(tblLicenses);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		// The vertical weights are 1 (request panel), 0, 1 (code panel), 0 and 5 (table). The
		// table therefore gets 5/7 of any extra height.
		gridBagConstraints.weighty = 5.0D;
		gridBagConstraints.insets = new Insets(0, 4, 4, 4);
		add(scrLicenses, gridBagConstraints);

	}

	private void lblCheckUpdateMouseClicked(MouseEvent evt) {
		try {
			// An ISMException is only logged at SEVERE, and nothing is shown to the user.
			updateChecker.checkServerForUpdates(true);
		} catch (ISMException ex) {
			Logger.getLogger(ActivationCodePanel.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	private void btnRequestCodeActionPerformed(ActionEvent evt) {
		// open free license activation dialog
		FreeActivationDialog dialog = new FreeActivationDialog(GuiCommons.findParentFrame(this), Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setVisible(true);
		reloadLicenseTable();
	}
}
