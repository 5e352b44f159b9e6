/*
 * Collects a name and an e-mail address and asks FreeActivation.generate for a free activation
 * code for them. The Request button, which is also the default button for Enter, runs
 * btnRequestActionPerformed. That method checks the trimmed fields, calls generate and then either
 * confirms and disposes the dialog or shows the error and keeps it open. Cancel and the window
 * close box dispose the dialog without any request.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.backendclient.FreeActivation;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.gui.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for a name and an e-mail address and requests a free activation code for them
 * (FreeActivation.generate). The code is sent to that address.
 */
public class FreeActivationDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are read only in btnRequestActionPerformed, which trims them, so input of only
	 * spaces counts as empty.
	 */
	private final JTextField txtName = new JTextField(24);
	private final JTextField txtEmail = new JTextField(24);

	public FreeActivationDialog(Frame owner, ModalityType modalityType) {
		super(owner, modalityType);
		// initComponents ends with pack, so the dialog already has its final size when it is
		// centred.
		initComponents();
		GuiCommons.center(this);
	}

	/**
	 * Both fields must be filled in. On success the dialog closes; on failure the error is shown
	 * and the dialog stays open.
	 */
	private void btnRequestActionPerformed(ActionEvent evt) {
		// The same title is used for the missing-field error, the confirmation and the failure
		// message.
		String title = Messages.getString("FreeActivationDialog.title");
		String name = this.txtName.getText().trim();
		String email = this.txtEmail.getText().trim();
		// Missing input is reported before any request is made, and the dialog stays open for
		// correction.
		if (name.length() == 0 || email.length() == 0) {
			GuiCommons.showErrorMessage(this, Messages.getString("FreeActivationDialog.FILL_IN_FIELDS"), title);
			return;
		}
		try {
			// Any exception from the request is caught below, so the fields keep what was typed
			// and the user can try again.
			FreeActivation.generate(name, email);
			// The trimmed address fills the format placeholder in CODE_SENT, so the user sees the
			// address that was actually sent.
			JOptionPane.showMessageDialog(this,
					String.format(Messages.getString("FreeActivationDialog.CODE_SENT"), email), title,
					JOptionPane.INFORMATION_MESSAGE);
			// showMessageDialog is modal, so the dialog closes only after the confirmation has
			// been dismissed.
			dispose();
		} catch (Exception e) {
			GuiCommons.logException("Error requesting a free activation code", e);
			// The exception's message is appended to the localised prefix; the full exception has
			// already been logged above.
			GuiCommons.showErrorMessage(this, Messages.getString("FreeActivationDialog.ERROR") + e.getMessage(),
					title);
		}
	}

	private void initComponents() {
		setTitle(Messages.getString("FreeActivationDialog.title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel pnlFields = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// The one constraints object is reused for every cell; GridBagLayout copies constraints on
		// add, so later changes do not affect cells already added.
		gbc.insets = new Insets(6, 8, 6, 8);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = 0;
		pnlFields.add(new JLabel(Messages.getString("FreeActivationDialog.lblName")), gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		pnlFields.add(this.txtName, gbc);
		gbc.gridy = 1;
		// The label must not stretch, so fill and weight are reset from the values left by the
		// name field.
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		pnlFields.add(new JLabel(Messages.getString("FreeActivationDialog.lblEmail")), gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		pnlFields.add(this.txtEmail, gbc);

		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 18, 8));
		JButton btnRequest = new JButton(Messages.getString("FreeActivationDialog.btnRequest"));
		btnRequest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnRequestActionPerformed(evt);
			}
		});
		pnlButtons.add(btnRequest);
		JButton btnCancel = new JButton(Messages.getString("GUI.CANCEL"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		pnlButtons.add(btnCancel);
		// Enter in either field triggers Request.
		getRootPane().setDefaultButton(btnRequest);

		JLabel lblInfo = new JLabel(Messages.getString("FreeActivationDialog.lblInfo"));
		lblInfo.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		getContentPane().add(lblInfo, BorderLayout.NORTH);
		getContentPane().add(pnlFields, BorderLayout.CENTER);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		pack();
	}
}
