/*
 * Setup page for the sign loop. It stacks the folder panel (SignLoopPanel) above an editable list
 * of passwords kept in a PasswordListModel. Every button event from the bottom panel goes to an
 * EventForwarder. For OK or Apply, that forwarder calls isPageValid and then doPageOkOrApply,
 * which saves the folders first and the passwords second. Only a successful OK is passed on to the
 * listeners added here.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.gui.SignLoopPanel;
import es.evsabex.ism.gui.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/**
 * Page for the sign loop (AutoSign): the inbox and outbox folders (SignLoopPanel) and the list of
 * passwords tried on protected PDF files (PasswordListModel).
 */
public class SetupSignLoopPage extends JPanel implements SetupPage {

	private static final long serialVersionUID = 1L;

	public SetupSignLoopPage() {
		initComponents();
	}

	/**
	 * The EventForwarder calls back into this page's isPageValid and doPageOkOrApply. Field
	 * initialisers run before the constructor body, so it is set before initComponents wires the
	 * bottom panel to it.
	 */
	private final EventForwarder forwarder = new EventForwarder(this);

	public void addActionListener(ActionListener l) {
		this.forwarder.addActionListener(l);
	}

	public void removeActionListener(ActionListener l) {
		this.forwarder.removeActionListener(l);
	}

	@Override
	public boolean isPageValid() {
		// Only the folder panel is checked; the password list has no validity rule.
		boolean valid = this.pnlSignLoop.containsValidData();
		// The info line is rewritten on every check, so a later valid check clears an earlier
		// error text.
		this.pnlBottom.setInfoText(Messages.getString(valid ? "CONFIGURATION_DATA_OK"
				: "THE_HIGHLIGHTED_FIELDS_HAVE_ERRORS"));
		return valid;
	}

	/**
	 * Saves the folders, then the passwords. A failure saving the passwords is shown to the user.
	 */
	@Override
	public boolean doPageOkOrApply(boolean isOk) {
		// If the folders fail to save, the passwords are not saved either, and false keeps
		// EventForwarder from passing OK on.
		if (!this.pnlSignLoop.save()) {
			return false;
		}
		try {
			// This is the only place on the page where the password list is saved; Add and Remove
			// change only the model.
			this.passwords.save();
			return true;
		} catch (Exception e) {
			// The error is shown here because EventForwarder only sees false.
			JOptionPane.showMessageDialog(this, Messages.getString("SignLoopPanel.ERROR") + e.toString(),
					SignLoopPanel.TITLE, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private void initComponents() {
		this.pnlTitle = new SetupPageTitle();
		this.pnlSignLoop = new SignLoopPanel();
		this.pnlBottom = new SetupPageBottom();
		this.passwords = new PasswordListModel();
		// The list shows the model directly, so addElement and remove on the model update it at
		// once.
		this.lstPasswords = new JList(this.passwords);
		this.txtPassword = new JPasswordField(12);

		setLayout(new BorderLayout());
		this.pnlTitle.setTitle(SignLoopPanel.TITLE);
		add(this.pnlTitle, BorderLayout.NORTH);

		JPanel pnlCenter = new JPanel(new BorderLayout());
		pnlCenter.add(this.pnlSignLoop, BorderLayout.NORTH);

		JPanel pnlPasswords = new JPanel(new BorderLayout());
		pnlPasswords.setBorder(BorderFactory.createTitledBorder(Messages
				.getString("SetupSignLoopPage.pnlPasswords.border.title")));
		pnlPasswords.add(new JScrollPane(this.lstPasswords), BorderLayout.CENTER);
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 4));
		pnlButtons.add(this.txtPassword);
		JButton btnAdd = new JButton(Messages.getString("SetupSignLoopPage.btnAdd.text"));
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Empty passwords are not added
				String password = new String(txtPassword.getPassword());
				if (password.length() > 0) {
					passwords.addElement(password);
					// The field is cleared only after a password was added.
					txtPassword.setText("");
				}
			}
		});
		pnlButtons.add(btnAdd);
		JButton btnRemove = new JButton(Messages.getString("SetupSignLoopPage.btnRemove.text"));
		btnRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// JList returns -1 when nothing is selected, so Remove then does nothing; with
				// several rows selected, only the lowest index is removed.
				int selectedIndex = lstPasswords.getSelectedIndex();
				if (selectedIndex >= 0) {
					passwords.remove(selectedIndex);
				}
			}
		});
		pnlButtons.add(btnRemove);
		pnlPasswords.add(pnlButtons, BorderLayout.SOUTH);
		pnlCenter.add(pnlPasswords, BorderLayout.CENTER);
		add(pnlCenter, BorderLayout.CENTER);

		this.pnlBottom.setInfoText(Messages.getString("SetupSignLoopPage.pnlPageBottom.infoText")); // NOI18N
		// Every bottom-panel action goes to the forwarder, which acts on the command ok, apply or
		// cancel and ignores any other.
		this.pnlBottom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				forwarder.actionPerformed(evt);
			}
		});
		add(this.pnlBottom, BorderLayout.SOUTH);
	}

	private JList lstPasswords;
	private PasswordListModel passwords;
	private SetupPageBottom pnlBottom;
	private SignLoopPanel pnlSignLoop;
	private SetupPageTitle pnlTitle;
	private JPasswordField txtPassword;
}
