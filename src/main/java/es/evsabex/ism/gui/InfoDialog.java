/*
 * Modal dialog whose body is an InfoPanel and whose single OK button disposes it; the about and
 * verification dialogs build on it and may change its modality afterwards.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.gui.model.GUIText;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog showing an HTML message with an OK button.
 */
public class InfoDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Protected, so subclasses can reach the panel and change its text after construction.
	 */
	protected final InfoPanel infoPanel = new InfoPanel();

	public InfoDialog(Frame parent, String html, String title) {
		super(parent, title, true);
		infoPanel.setInfoText(html);
		getContentPane().add(infoPanel, BorderLayout.CENTER);
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btnOk = new JButton(GUIText.OK);
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		pnlButtons.add(btnOk);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		// Enter presses OK, which closes the dialog.
		getRootPane().setDefaultButton(btnOk);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Set before pack, so even a short text gets at least 400 by 250 pixels.
		setMinimumSize(new Dimension(400, 250));
		pack();
	}
}
