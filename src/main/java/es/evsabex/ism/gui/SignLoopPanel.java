/*
 * Shows two directory fields, Inbox and Outbox, for the signloop setup, each with a button that
 * opens a folder chooser, and stores the chosen paths as the preferences "signloop.Inbox" and
 * "signloop.Outbox". The constructor reads the stored values before building the form, so the text
 * fields start with them. The caller is expected to call containsValidData before save.
 * containsValidData checks that both paths are existing, distinct directories, and reports each
 * problem in a dialog. When the Inbox was picked through the chooser, it also asks the user to
 * confirm a non-empty Inbox.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.gui.i18n.Messages;

import java.io.File;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Setup panel for the signloop service. It lets the user choose the Inbox and
 * Outbox directories used by the signloop server.
 * 
 */
public class SignLoopPanel extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;

	public static final String TITLE = Messages.getString("SignLoopPanel.SIGNLOOP_SETUP");
	private String inbox;
	private String outbox;
	
	/**
	 * Set only when the Inbox chooser is approved, not when the user types into the field, so a
	 * typed path is never checked for emptiness.
	 */
	boolean inboxChanged = false;

	/**
	 * Holds the user's last answer to the non-empty Inbox question; once it is Yes, later
	 * validations skip that question.
	 */
	boolean userAcceptsInboxFull = false;

	private javax.swing.JButton btnInbox;
	private javax.swing.JButton btnOutbox;
	private javax.swing.JLabel lblInbox;
	private javax.swing.JLabel lblOutbox;
	private javax.swing.JTextField txtInbox;
	private javax.swing.JTextField txtOutbox;
	private ISMPreferences prefs;

	/**
	 * Returns the raw field text, without the SetupUtils.filterFolderName step that validation and
	 * the chooser apply.
	 */
	public String getInbox() {
		return txtInbox.getText();
	}

	public String getOutbox() {
		return txtOutbox.getText();
	}

	/**
	 * A failure to read the preferences is ignored and the form is still built; initComponents
	 * must run after the reads because it copies inbox and outbox into the text fields.
	 */
	public SignLoopPanel() {
		try {
			prefs = ISMPreferences.getInstance();
			inbox = prefs.getStringProperty("signloop.Inbox", "");
			outbox = prefs.getStringProperty("signloop.Outbox", "");
		} catch (ISMSystemException e) {
		}
		initComponents();
	}

	public boolean containsValidData() {
		boolean isValid = false;
		String i18nInbox = Messages.getString("SignLoopPanel.INBOX");
		String inboxDir = SetupUtils.filterFolderName(txtInbox.getText());
		// Emptiness is demanded only for a newly chosen Inbox that the user has not yet accepted
		// as non-empty; the Outbox is never required to be empty.
		boolean checkEmpty = inboxChanged && !userAcceptsInboxFull;
		isValid = isValidDirectory(inboxDir, i18nInbox, checkEmpty);
		
		String i18nOutbox = Messages.getString("SignLoopPanel.OUTBOX");
		String outboxDir = SetupUtils.filterFolderName(txtOutbox.getText());
		// The non-short-circuit &= validates the Outbox even when the Inbox already failed, so the
		// user can see one error dialog per bad field.
		isValid &= isValidDirectory(outboxDir, i18nOutbox, false);
		if (isValid) {
			// The equality check runs only when both are valid directories and compares the
			// filtered strings exactly, so two spellings of the same folder pass.
			isValid = !inboxDir.equals(outboxDir);
			if (!isValid) {
				String message = String.format(
						Messages.getString("SignLoopPanel.SIGNLOOP_DIRS_MUST_DIFFER"),
						i18nInbox, i18nOutbox);
				JOptionPane.showMessageDialog(this, message,
					Messages.getString("SignLoopPanel.SIGNLOOP_SETUP"),
					JOptionPane.ERROR_MESSAGE);
			}
		}
		
		return isValid;
	}

	/**
	 * Checks that the given path is an existing directory. If it must be empty
	 * and is not, the user is asked whether to accept it anyway.
	 */
	private boolean isValidDirectory(String dir, String what, boolean mustBeEmpty) {
		String message = null;
		File file = new File(dir);
		boolean isValid = file.isDirectory();
		// With mustBeEmpty false, an existing directory takes the else branch and is accepted
		// without a dialog.
		if (isValid && mustBeEmpty) {
			isValid = file.listFiles().length == 0;
			if (!isValid) {
				message = String.format(Messages
						.getString("SignLoopPanel.QUESTION_NOT_EMPTY"), what);
				int option = JOptionPane.showConfirmDialog(this, message,
						Messages
								.getString("SignLoopPanel.SIGNLOOP_SETUP"),
						JOptionPane.YES_NO_OPTION);
				
				// Answering No, or closing the dialog, stores false, so the question comes back on
				// the next validation.
				userAcceptsInboxFull = option == JOptionPane.YES_OPTION;
				
				isValid = userAcceptsInboxFull;
			}
		} else {
			// Reached for a path that is not a directory, or for a valid directory when no
			// emptiness check was asked; the error is shown only in the first case.
			message = String.format(Messages
					.getString("SignLoopPanel.NOT_VALID_FOLDER"), what);
			if (!isValid) {
				JOptionPane.showMessageDialog(this, message, Messages
					.getString("SignLoopPanel.SIGNLOOP_SETUP"),
					JOptionPane.ERROR_MESSAGE);
			}
		}
		return isValid;
	}

	/**
	 * Writes the unfiltered field texts and returns false after showing the exception text when
	 * SetupUtils.savePreferences throws anything.
	 */
	public boolean save() {
		Properties props = new Properties();
		props.put("signloop.Inbox", txtInbox.getText());
		props.put("signloop.Outbox", txtOutbox.getText());

		boolean success;
		try {
			SetupUtils.savePreferences(prefs, null, props);
			success = true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, Messages
					.getString("SignLoopPanel.ERROR")
					+ e.toString(), TITLE, JOptionPane.ERROR_MESSAGE);
			success = false;
		}
		return success;
	}

	private void initComponents() {
		lblInbox = new javax.swing.JLabel();
		txtInbox = new javax.swing.JTextField();
		lblOutbox = new javax.swing.JLabel();
		txtOutbox = new javax.swing.JTextField();
		btnInbox = new javax.swing.JButton();
		btnOutbox = new javax.swing.JButton();

		setMinimumSize(new java.awt.Dimension(320, 90));
		setPreferredSize(new java.awt.Dimension(320, 90));
		// Three-column grid: labels in column 0, text fields in column 1, chooser buttons in
		// column 2; row 0 holds the Inbox and row 1 the Outbox.
		setLayout(new java.awt.GridBagLayout());

		java.util.ResourceBundle bundle = java.util.ResourceBundle
				.getBundle("es/evsabex/ism/gui/i18n/messages"); // NOI18N
		lblInbox.setText(bundle.getString("SignLoopPanel.lblInbox.text")); // NOI18N
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		// The 12-pixel left inset on labels and right inset on buttons give the form its outer
		// margin.
		gridBagConstraints.insets = new java.awt.Insets(4, 12, 4, 4);
		add(lblInbox, gridBagConstraints);

		txtInbox.setText(inbox);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		// Only the text fields take extra width, so when the panel grows the labels and buttons
		// keep their size.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
		add(txtInbox, gridBagConstraints);

		lblOutbox.setText(bundle.getString("SignLoopPanel.lblOutbox.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(4, 12, 4, 4);
		add(lblOutbox, gridBagConstraints);

		txtOutbox.setText(outbox);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
		add(txtOutbox, gridBagConstraints);

		btnInbox.setText(bundle.getString("SignLoopPanel.btnInbox.text")); // NOI18N
		btnInbox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnInboxActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 12);
		add(btnInbox, gridBagConstraints);

		btnOutbox.setText(bundle.getString("SignLoopPanel.btnOutbox.text")); // NOI18N
		btnOutbox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOutboxActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 12);
		add(btnOutbox, gridBagConstraints);
	}

	private void btnInboxActionPerformed(java.awt.event.ActionEvent evt) {
		chooseFolder(txtInbox, Messages.getString("SignLoopPanel.INBOX"));
	}

	private void btnOutboxActionPerformed(java.awt.event.ActionEvent evt) {
		chooseFolder(txtOutbox, Messages.getString("SignLoopPanel.OUTBOX"));
	}

	/**
	 * Opens a directories-only chooser titled with the field's name; if the user cancels, the
	 * field keeps its text.
	 */
	private void chooseFolder(JTextField field, String what) {
		String path = null;
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setDialogTitle(String.format(Messages
				.getString("SignLoopPanel.SELECT_FOLDER"), what));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Preselects the folder currently typed in the field so the chooser opens there.
		fc.setSelectedFile(new File(field.getText()));
		int returnVal = fc.showOpenDialog(SignLoopPanel.this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			path = file.getAbsolutePath();
			field.setText(SetupUtils.filterFolderName(path));
			// Reference comparison picks out the Inbox field, the only one whose change turns on
			// the emptiness check.
			if (field == txtInbox) {
				inboxChanged = true;
			}
		}
	}
}
