/*
 * Provides the bottom bar shared by setup pages: a centred row of Apply, OK and Cancel buttons
 * above a read-only info line. A click reaches two kinds of receivers: PageCommandListeners,
 * called through notifyEvent with the matching Response, and plain ActionListeners, which
 * addActionListener attaches to all three buttons and which can tell the buttons apart by their
 * action commands "apply", "ok" and "cancel". setInfoText both logs the message and shows it.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class SetupPageBottom extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * A plain list, so a listener added twice is called twice per click, and remove drops one
	 * occurrence.
	 */
	private final ArrayList<PageCommandListener> listeners = new ArrayList<PageCommandListener>();

	/**
	 * Creates new form SetupPageBottom
	 */
	public SetupPageBottom() {
		initComponents();
	}

	public void setInfoText(String text) {
		this.setInfoText(text, null);
	}

	public String getInfoText() {
		return this.txtInfo.getText();
	}

	/**
	 * The message goes to the ISMPreferences logger at INFO, with e attached when given, before it
	 * replaces the displayed text; the one-argument form passes null for e.
	 */
	public void setInfoText(String text, Throwable e) {

		ISMPreferences.getLogger().log(Level.INFO, text, e);
		this.txtInfo.setText(text);
	}

	public void addPageCommandListener(PageCommandListener l) {
		this.listeners.add(l);
	}

	public void removePageCommandListener(PageCommandListener l) {
		this.listeners.remove(l);
	}

	/**
	 * Calls the one method matching resp on each listener in registration order. A listener that
	 * adds or removes listeners during this loop makes the ArrayList iterator throw
	 * ConcurrentModificationException.
	 */
	private void notifyEvent(Response resp) {

		for (PageCommandListener l : this.listeners) {

			switch (resp) {
			case APPLY:
				l.applyPressed();
				break;
			case CANCEL:
				l.cancelPressed();
				break;
			case OK:
				l.okPressed();
				break;
			// Unreachable with the three Response values; a value added to the enum later would be
			// ignored here.
			default:
			}

		}
	}

	/**
	 * One registration covers all three buttons, so l receives one event per click, whichever
	 * button was pressed.
	 */
	public void addActionListener(java.awt.event.ActionListener l) {
		this.btnOK.addActionListener(l);
		this.btnCancel.addActionListener(l);
		this.btnApply.addActionListener(l);
	}

	public void removeActionListener(java.awt.event.ActionListener l) {
		this.btnOK.removeActionListener(l);
		this.btnCancel.removeActionListener(l);
		this.btnApply.removeActionListener(l);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		this.btnPanel = new javax.swing.JPanel();
		this.btnApply = new javax.swing.JButton();
		this.btnOK = new javax.swing.JButton();
		this.btnCancel = new javax.swing.JButton();
		this.txtInfo = new javax.swing.JTextPane();

		// Height 84 is the 48-pixel button row plus the 36-pixel info line, stacked by the
		// vertical BoxLayout.
		setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 84));
		setMinimumSize(new java.awt.Dimension(320, 84));
		setPreferredSize(new java.awt.Dimension(320, 84));
		setLayout(new javax.swing.BoxLayout(this,
				javax.swing.BoxLayout.PAGE_AXIS));

		this.btnPanel.setMaximumSize(new java.awt.Dimension(32767, 48));
		this.btnPanel.setMinimumSize(new java.awt.Dimension(320, 48));
		this.btnPanel.setPreferredSize(new java.awt.Dimension(320, 48));
		this.btnPanel.setLayout(new java.awt.FlowLayout(
				java.awt.FlowLayout.CENTER, 18, 12));

		ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages"); // NOI18N
		this.btnApply.setText(bundle.getString("SetupPageBottom.btnApply.text")); // NOI18N
		this.btnApply.setActionCommand("apply"); // NOI18N
		this.btnApply.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnApplyActionPerformed(evt);
			}
		});
		this.btnPanel.add(this.btnApply);

		this.btnOK.setText(bundle.getString("SetupPageBottom.btnOK.text")); // NOI18N
		this.btnOK.setActionCommand("ok"); // NOI18N
		this.btnOK.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOKActionPerformed(evt);
			}
		});
		this.btnPanel.add(this.btnOK);

		this.btnCancel.setText(bundle.getString("SetupPageBottom.btnCancel.text")); // NOI18N
		this.btnCancel.setActionCommand("cancel"); // NOI18N
		this.btnCancel.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});
		this.btnPanel.add(this.btnCancel);

		add(this.btnPanel);

		this.txtInfo.setBackground(new java.awt.Color(255, 255, 204));
		// Neither editable nor focusable, so the info line is display-only and keyboard focus
		// skips it.
		this.txtInfo.setEditable(false);
		this.txtInfo.setFocusable(false);
		this.txtInfo.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 36));
		this.txtInfo.setMinimumSize(new java.awt.Dimension(200, 36));
		this.txtInfo.setPreferredSize(new java.awt.Dimension(320, 36));
		this.txtInfo.setVerifyInputWhenFocusTarget(false);
		add(this.txtInfo);
	}// </editor-fold>//GEN-END:initComponents

	private void btnApplyActionPerformed(java.awt.event.ActionEvent evt) {
		notifyEvent(Response.APPLY);
	}

	private void btnOKActionPerformed(java.awt.event.ActionEvent evt) {
		notifyEvent(Response.OK);
	}

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		notifyEvent(Response.CANCEL);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton btnApply;
	private javax.swing.JButton btnCancel;
	private javax.swing.JButton btnOK;
	private javax.swing.JPanel btnPanel;
	private javax.swing.JTextPane txtInfo;
	// End of variables declaration//GEN-END:variables

	enum Response {
		APPLY, OK, CANCEL
	}
}
