/*
 * Presents the proxy settings held by a ProxyPanel as the network setup page, under a title and
 * the shared bottom bar, whose initial info text says when to fill them in. isPageValid asks the
 * panel whether its data is valid and writes an error or OK message to the info line, and
 * doPageOkOrApply returns the panel's save result. Bottom-bar clicks are relayed through an
 * EventForwarder.
 */
package es.evsabex.ism.setupgui;

import java.util.ResourceBundle;

public class SetupProxyPage extends javax.swing.JPanel implements
		SetupPage {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates new form SetupProxyPage
	 */
	public SetupProxyPage() {
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		this.pnlTitle = new es.evsabex.ism.setupgui.SetupPageTitle();
		this.pnlBottom = new es.evsabex.ism.setupgui.SetupPageBottom();
		this.pnlProxy = new es.evsabex.ism.setupgui.ProxyPanel();

		setMinimumSize(new java.awt.Dimension(400, 462));
		setPreferredSize(new java.awt.Dimension(400, 460));
		setLayout(new java.awt.BorderLayout());

		ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages"); // NOI18N
		this.pnlTitle.setTitle(bundle.getString("NETWORK")); // NOI18N
		add(this.pnlTitle, java.awt.BorderLayout.NORTH);

		this.pnlBottom.setInfoText(bundle.getString("DEFINE_THESE_PARAMETERS_IF_YOU_ARE_USING_A_PROXY_TO_ACCESS_THE_INTERNET")); // NOI18N
		this.pnlBottom
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pnlBottomActionPerformed(evt);
					}
				});
		add(this.pnlBottom, java.awt.BorderLayout.SOUTH);
		add(this.pnlProxy, java.awt.BorderLayout.CENTER);
	}// </editor-fold>//GEN-END:initComponents

	private void pnlBottomActionPerformed(java.awt.event.ActionEvent evt) {
		this.forwarder.actionPerformed(evt);
	}

	/**
	 * Declared after initComponents, but as a field initializer it is assigned before the
	 * constructor body runs, so pnlBottomActionPerformed never sees it null.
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

		String info;
		boolean hasValidData = this.pnlProxy.hasValidData();
		ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
		
		if (!hasValidData) {
			info = bundle.getString("THE_HIGHLIGHTED_FIELDS_HAVE_ERRORS"); // NOI18N
		} else {
			info = bundle.getString("CONFIGURATION_DATA_OK"); // NOI18N
		}
		// The message is always written, so the first check replaces the proxy hint set in
		// initComponents.
		this.pnlBottom.setInfoText(info);

		return hasValidData;
	}

	/**
	 * isOk is ignored; whether the save succeeded is left entirely to ProxyPanel.savePreferences.
	 */
	@Override
	public boolean doPageOkOrApply(boolean isOk) {
		return this.pnlProxy.savePreferences();
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private es.evsabex.ism.setupgui.SetupPageBottom pnlBottom;
	private es.evsabex.ism.setupgui.ProxyPanel pnlProxy;
	private es.evsabex.ism.setupgui.SetupPageTitle pnlTitle;
	// End of variables declaration//GEN-END:variables
}
