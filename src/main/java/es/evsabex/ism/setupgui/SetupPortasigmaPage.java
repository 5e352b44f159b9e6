/*
 * Sets up the login credentials held by the credentials panel as a setup page. isPageValid checks
 * the credentials and reports the result on the bottom bar. doPageOkOrApply saves them and shows
 * an error dialog if saving throws an ISMException. As on the other pages, bottom-bar clicks go
 * through an EventForwarder to outside listeners.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.portasigma.client.lib.ClientHttpStatusException;

public class SetupPortasigmaPage extends javax.swing.JPanel implements
		SetupPage {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates new form SetupPortasigmaPage
	 */
	public SetupPortasigmaPage() {
		initComponents();
	}

	private final EventForwarder forwarder = new EventForwarder(this);

	public void addActionListener(java.awt.event.ActionListener l) {
		this.forwarder.addActionListener(l);
	}

	public void removeActionListener(java.awt.event.ActionListener l) {
		this.forwarder.removeActionListener(l);
	}

	@Override
	public boolean isPageValid() {

		// success stays false on every exception, so any failure of the check makes the page
		// invalid.
		boolean success = false;
		String infoMessage = null;
		Throwable t = null;

		try {
			success = this.pnlPortaSigmaCredentials.checkCredentials();
			infoMessage = Messages.getString(success ? "PortasigmaPanel.LOGIN_OK"
					: "PortasigmaPanel.INVALID_LOGIN");
		} catch (ClientHttpStatusException e) {
			// HTTP 401 shows the same invalid-login text as a false result, and any other status
			// shows the exception's own message. In both cases the exception is passed on so
			// setInfoText logs it.
			if (e.getHttpStatus() == 401) {
				infoMessage = Messages.getString("PortasigmaPanel.INVALID_LOGIN");
			} else {
				infoMessage = e.getLocalizedMessage();
			}
			t = e;
		} catch (Exception e) {
			infoMessage = e.getLocalizedMessage();
			t = e;
		}

		// A null message, possible when an exception has no localized message, leaves the info
		// line untouched while the page still reports invalid.
		if (infoMessage != null) {
			this.pnlPageBottom.setInfoText(infoMessage, t);
		}

		return success;

	}

	/**
	 * isOk is ignored. An ISMException from save shows an error dialog and returns false; other
	 * exceptions are not caught here.
	 */
	@Override
	public boolean doPageOkOrApply(boolean isOk) {

		try {
			this.pnlPortaSigmaCredentials.save();
			return true;
		} catch (ISMException e) {
			GuiCommons.showErrorMessage(this, 
					Messages.getString("SetupPortasigmaPage.INVALID_CREDENTIALS"), 
					Messages.getString("SetupPortasigmaPage.pnlPageTitle.title"));
			return false;
		}

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		this.pnlPageTitle = new es.evsabex.ism.setupgui.SetupPageTitle();
		this.pnlPortaSigmaCredentials = new es.evsabex.ism.setupgui.PortaSigmaPanel();
		this.pnlPageBottom = new es.evsabex.ism.setupgui.SetupPageBottom();

		setName(SetupDialog.PageName.PORTASIGMA); // NOI18N
		setLayout(new java.awt.BorderLayout());

		this.pnlPageTitle.setTitle(Messages.getString("SetupPortasigmaPage.pnlPageTitle.title")); // NOI18N
		add(this.pnlPageTitle, java.awt.BorderLayout.NORTH);
		add(this.pnlPortaSigmaCredentials, java.awt.BorderLayout.CENTER);

		this.pnlPageBottom
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pnlPageBottomActionPerformed(evt);
					}
				});
		add(this.pnlPageBottom, java.awt.BorderLayout.SOUTH);
	}// </editor-fold>//GEN-END:initComponents

	private void pnlPageBottomActionPerformed(java.awt.event.ActionEvent evt) {
		this.forwarder.actionPerformed(evt);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private es.evsabex.ism.setupgui.SetupPageBottom pnlPageBottom;
	private es.evsabex.ism.setupgui.SetupPageTitle pnlPageTitle;
	private es.evsabex.ism.setupgui.PortaSigmaPanel pnlPortaSigmaCredentials;
	// End of variables declaration//GEN-END:variables

	public static void main(String args[]) {
		// Only constructs the page, without showing it.
		new SetupPortasigmaPage();
	}
}
