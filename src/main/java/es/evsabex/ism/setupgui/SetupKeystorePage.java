/*
 * Wraps a KeyStorePanel in a page with a title above and the shared button and info bar below. The
 * page never blocks validation, and on OK or Apply it saves the keystore panel only when that
 * panel reports a change. Clicks on the bottom bar's buttons are passed to the EventForwarder,
 * which relays them to listeners registered through addActionListener.
 */
package es.evsabex.ism.setupgui;

import java.util.ResourceBundle;

/**
 * Page for the Keystore selection.
 */
public class SetupKeystorePage extends javax.swing.JPanel implements
		SetupPage {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates new form SetupKeystorePage
	 */
	public SetupKeystorePage() {
		initComponents();
	}

	/**
	 * Field initializers run before the constructor body, so forwarder already exists when
	 * initComponents wires the bottom bar to it.
	 */
	private final EventForwarder forwarder = new EventForwarder(this);

	public void addActionListener(java.awt.event.ActionListener l) {
		this.forwarder.addActionListener(l);
	}

	public void removeActionListener(java.awt.event.ActionListener l) {
		this.forwarder.removeActionListener(l);
	}

	@Override
	public boolean isPageValid() {
		return true;
	}

	/**
	 * isOk is not consulted, so OK and Apply save the same way. Unchanged settings return true
	 * without writing; otherwise the result of savePreferences decides.
	 */
	@Override
	public boolean doPageOkOrApply(boolean isOk) {

		if (this.keystorePanel.hasChanged()) {
			return this.keystorePanel.savePreferences();
		}

		return true;

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		this.pnlPangeTitle = new es.evsabex.ism.setupgui.SetupPageTitle();
		this.keystorePanel = new es.evsabex.ism.setupgui.KeyStorePanel();
		this.pnlPageBottom = new es.evsabex.ism.setupgui.SetupPageBottom();

		// Fixed at 320 by 320, matching the tab pane's minimum size in SetupDialog.
		setMaximumSize(new java.awt.Dimension(320, 320));
		setMinimumSize(new java.awt.Dimension(320, 320));
		setRequestFocusEnabled(false);
		setLayout(new java.awt.BorderLayout());

		ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages"); // NOI18N
		this.pnlPangeTitle.setTitle(bundle.getString("SetupKeystorePage.pnlPangeTitle.title")); // NOI18N
		add(this.pnlPangeTitle, java.awt.BorderLayout.PAGE_START);
		add(this.keystorePanel, java.awt.BorderLayout.CENTER);

		this.pnlPageBottom.setInfoText(bundle.getString("SetupKeystorePage.pnlPageBottom.infoText")); // NOI18N
		this.pnlPageBottom
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pnlPageBottomActionPerformed(evt);
					}
				});
		add(this.pnlPageBottom, java.awt.BorderLayout.PAGE_END);
	}// </editor-fold>//GEN-END:initComponents

	private void pnlPageBottomActionPerformed(java.awt.event.ActionEvent evt) {
		this.forwarder.actionPerformed(evt);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private es.evsabex.ism.setupgui.KeyStorePanel keystorePanel;
	private es.evsabex.ism.setupgui.SetupPageBottom pnlPageBottom;
	private es.evsabex.ism.setupgui.SetupPageTitle pnlPangeTitle;
	// End of variables declaration//GEN-END:variables
}
