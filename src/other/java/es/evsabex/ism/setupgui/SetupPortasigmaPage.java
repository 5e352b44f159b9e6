/*
 * A setup-wizard page that lays out a title, a credentials panel and a bottom bar in a
 * BorderLayout. Validation asks the credentials panel to check its login and shows the outcome as
 * the bottom bar's info text; applying the page saves the credentials. Action events from the
 * bottom bar pass through a shared forwarder to listeners registered on this page.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.portasigma.client.lib.ClientHttpStatusException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class SetupPortasigmaPage extends JPanel implements SetupPage {

	public SetupPortasigmaPage() {
		initComponents();
	}
	
	/**
	 * Field initializers run before the constructor body, so the forwarder exists before
	 * initComponents connects the bottom bar to it.
	 */
	private final EventForwarder forwarder = new EventForwarder(this);


	public void addActionListener(ActionListener listener) {
		forwarder.addActionListener(listener);		
	}

	public void removeActionListener(ActionListener listener) {
		forwarder.removeActionListener(listener);		
	}

	public boolean isPageValid() {
		boolean success = false;
		String infoMessage = null;
		try {
			success = pnlPortaSigmaCredentials.checkCredentials();
			infoMessage = Messages.getString("PortasigmaPanel.LOGIN_OK"); //$NON-NLS-1$
		} catch (ClientHttpStatusException e) {
			// HTTP 401 means the server rejected the login, so a localized invalid-login message
			// replaces the exception text.
			if (e.getHttpStatus() == 401) {
				infoMessage = Messages.getString("PortasigmaPanel.INVALID_LOGIN"); //$NON-NLS-1$
			} else {
				infoMessage = e.getLocalizedMessage();
			}
		} catch (Exception e) {
			infoMessage = e.getLocalizedMessage();
		}
		// A null message, such as an exception without one, leaves the previous info text in
		// place.
		if (infoMessage != null) {
			pnlPageBottom.setInfoText(infoMessage);
		}
		return success;
	}

	/**
	 * isOk is not read, so OK and Apply both save; on ISMException an error dialog is shown and
	 * false is returned.
	 */
	public boolean doPageOkOrApply(boolean isOk) {
		try {
			pnlPortaSigmaCredentials.save();
			return true;
		} catch (ISMException e) {
			GuiCommons.showErrorMessage(
					this, Messages.getString("SetupPortasigmaPage.INVALID_CREDENTIALS"), Messages.getString("SetupPortasigmaPage.pnlPageTitle.title")); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	private void initComponents() {
		pnlPageTitle = new SetupPageTitle();
		pnlPortaSigmaCredentials = new PortaSigmaPanel();
		pnlPageBottom = new SetupPageBottom();

		//======== this ========
		setName("portasigma");
		setLayout(new BorderLayout());

		//---- pnlPageTitle ----
		pnlPageTitle.setTitle(Messages.getString("SetupPortasigmaPage.pnlPageTitle.title")); //$NON-NLS-1$
		add(pnlPageTitle, BorderLayout.NORTH);
		add(pnlPortaSigmaCredentials, BorderLayout.CENTER);

		//---- pnlPageBottom ----
		pnlPageBottom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pnlPageBottomActionPerformed(e);
			}
		});
		add(pnlPageBottom, BorderLayout.SOUTH);
	}

	/**
	 * Relays bottom-bar events to this page's listeners.
	 */
	private void pnlPageBottomActionPerformed(ActionEvent evt) {
		forwarder.actionPerformed(evt);
	}

	private SetupPageTitle pnlPageTitle;
	private PortaSigmaPanel pnlPortaSigmaCredentials;
	private SetupPageBottom pnlPageBottom;
}
