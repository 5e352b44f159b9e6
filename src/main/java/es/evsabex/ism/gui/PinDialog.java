package es.evsabex.ism.gui;

import es.evsabex.ism.gui.model.GUIText;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Modal dialog asking for a PIN or a password. getValue() is null when the user cancelled.
 */
public class PinDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** What is asked for: it only changes the field label */
	public enum EntryType { PIN, PASSWORD }

	private final JPasswordField txtValue = new JPasswordField(20);
	private String value;

	public PinDialog(Frame parent, EntryType type, String title, String info) {
		super(parent, title, true);
		JPanel pnlCenter = new JPanel(new GridLayout(0, 1, 5, 5));
		pnlCenter.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		if (info != null)
			pnlCenter.add(new JLabel(info));
		pnlCenter.add(new JLabel(type == EntryType.PIN ? GUIText.PIN : GUIText.PASSWORD));
		pnlCenter.add(txtValue);
		getContentPane().add(pnlCenter, BorderLayout.CENTER);

		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOk = new JButton(GUIText.OK);
		JButton btnCancel = new JButton(GUIText.CANCEL);
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				value = new String(txtValue.getPassword());
				dispose();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		pnlButtons.add(btnOk);
		pnlButtons.add(btnCancel);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOk);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setAlwaysOnTop(true);
		pack();
	}

	/**
	 * @return the value entered, or null if the dialog was cancelled or closed
	 */
	public String getValue() {
		return value;
	}
}
