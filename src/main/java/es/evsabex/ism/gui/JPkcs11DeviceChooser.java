/*
 * Collects three text values in a grid form: a library path, typed or picked with a file chooser,
 * a device name and a slot. OK refuses to close while the library field is blank and beeps
 * instead. OK sets ok before disposing, while Cancel and the close box leave it false. Callers
 * show the dialog, then read okPressed and the three getters; the getters only trim the fields and
 * do not check that the file exists or that the slot is a number.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.gui.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for a PKCS#11 library file, a device name and a slot. After the (modal) dialog closes,
 * okPressed tells whether the user accepted it.
 */
public class JPkcs11DeviceChooser extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField txtLibrary = new JTextField(24);
	private final JTextField txtName = new JTextField(12);
	private final JTextField txtSlot = new JTextField(4);
	/**
	 * Only OK sets this to true; the close box disposes the dialog without touching it, so it
	 * stays false.
	 */
	private boolean ok = false;

	public JPkcs11DeviceChooser(Frame parent, boolean modal) {
		// The caller chooses modality; when the dialog is not modal, setVisible returns at once
		// and okPressed must be read after the dialog has been disposed.
		super(parent, modal);
		initComponents();
	}

	/** True when the dialog was closed with OK and a library was given. */
	public boolean okPressed() {
		return this.ok;
	}

	public File getSelectedFile() {
		// The trimmed text is taken as typed, so a relative path resolves against the working
		// directory.
		return new File(this.txtLibrary.getText().trim());
	}

	/** The device name, "" when none was typed. */
	public String getDeviceName() {
		return this.txtName.getText().trim();
	}

	/** The slot, "" when none was typed. */
	public String getSlot() {
		return this.txtSlot.getText().trim();
	}

	private void initComponents() {
		setTitle(Messages.getString("JPkcs11DeviceChooser.title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel pnlFields = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 8, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;

		gbc.gridx = 0;
		gbc.gridy = 0;
		pnlFields.add(new JLabel(Messages.getString("JPkcs11DeviceChooser.lblLibrary")), gbc);
		gbc.gridx = 1;
		// Only the library field stretches. Fill and weight are reset before the browse button and
		// stay NONE and 0 for the later rows, so the name and slot fields keep their preferred
		// widths.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		pnlFields.add(this.txtLibrary, gbc);
		JButton btnBrowse = new JButton(Messages.getString("JPkcs11DeviceChooser.btnBrowse"));
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				browse();
			}
		});
		gbc.gridx = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		pnlFields.add(btnBrowse, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		pnlFields.add(new JLabel(Messages.getString("JPkcs11DeviceChooser.lblName")), gbc);
		gbc.gridx = 1;
		pnlFields.add(this.txtName, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;
		pnlFields.add(new JLabel(Messages.getString("JPkcs11DeviceChooser.lblSlot")), gbc);
		gbc.gridx = 1;
		pnlFields.add(this.txtSlot, gbc);

		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 18, 8));
		JButton btnOK = new JButton(Messages.getString("GUI.OK"));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// A dialog with no library cannot be accepted
				if (txtLibrary.getText().trim().length() == 0) {
					getToolkit().beep();
					return;
				}
				ok = true;
				dispose();
			}
		});
		pnlButtons.add(btnOK);
		JButton btnCancel = new JButton(Messages.getString("GUI.CANCEL"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ok = false;
				dispose();
			}
		});
		pnlButtons.add(btnCancel);
		getRootPane().setDefaultButton(btnOK);

		getContentPane().add(pnlFields, BorderLayout.CENTER);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		pack();
	}

	private void browse() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(Messages.getString("JPkcs11DeviceChooser.lblLibrary"));
		// The current text preselects that file, so the chooser opens in its folder.
		if (this.txtLibrary.getText().length() > 0) {
			fc.setSelectedFile(new File(this.txtLibrary.getText()));
		}
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// An absolute path is stored, so getSelectedFile does not depend on the working
			// directory.
			this.txtLibrary.setText(fc.getSelectedFile().getAbsolutePath());
		}
	}
}
