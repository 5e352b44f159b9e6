/*
 * Setup page that wraps SignatureOptionsPanel between a title and the shared OK/Apply/Cancel
 * bottom panel. Bottom-panel events reach an EventForwarder. The forwarder checks the panel's data
 * through isPageValid and saves it through doPageOkOrApply before it passes OK on.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.gui.i18n.Messages;

/**
 * Page for the signature mode, time stamp and revocation options (SignatureOptionsPanel).
 */
public class SetupSignatureOptionsPage extends javax.swing.JPanel implements
		SetupPage {

	private static final long serialVersionUID = 1L;

	public SetupSignatureOptionsPage() {
		initComponents();
	}

	private void initComponents() {

		this.pnlTitle = new es.evsabex.ism.setupgui.SetupPageTitle();
		this.pnlBottom = new es.evsabex.ism.setupgui.SetupPageBottom();
		// The options panel holds both the validation rule and the saving; this page only reports
		// the outcome.
		this.pnlOptions = new es.evsabex.ism.setupgui.SignatureOptionsPanel();

		setLayout(new java.awt.BorderLayout());

		this.pnlTitle.setTitle(Messages.getString("SetupSignatureOptionsPage.pnlPageTitle.title")); // NOI18N
		add(this.pnlTitle, java.awt.BorderLayout.NORTH);

		this.pnlBottom.setInfoText(Messages.getString("SetupSignatureOptionsPage.pnlPageBottom.infoText")); // NOI18N
		// Events go through pnlBottomActionPerformed to the forwarder, which decides by action
		// command.
		this.pnlBottom
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pnlBottomActionPerformed(evt);
					}
				});
		add(this.pnlBottom, java.awt.BorderLayout.SOUTH);
		add(this.pnlOptions, java.awt.BorderLayout.CENTER);
	}

	private void pnlBottomActionPerformed(java.awt.event.ActionEvent evt) {
		this.forwarder.actionPerformed(evt);
	}

	/**
	 * Field initialisers run before the constructor body, so this is set before any bottom-panel
	 * event can reach it.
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
		// The info line always shows the result of the latest check.
		boolean hasValidData = this.pnlOptions.hasValidData();
		if (!hasValidData) {
			this.pnlBottom.setInfoText(Messages.getString("THE_HIGHLIGHTED_FIELDS_HAVE_ERRORS")); // NOI18N
		} else {
			this.pnlBottom.setInfoText(Messages.getString("CONFIGURATION_DATA_OK")); // NOI18N
		}
		return hasValidData;
	}

	@Override
	public boolean doPageOkOrApply(boolean isOk) {
		// isOk is not used: OK and Apply save in the same way, and false stops EventForwarder from
		// passing OK on.
		return this.pnlOptions.savePreferences();
	}

	private es.evsabex.ism.setupgui.SetupPageBottom pnlBottom;
	private es.evsabex.ism.setupgui.SignatureOptionsPanel pnlOptions;
	private es.evsabex.ism.setupgui.SetupPageTitle pnlTitle;
}
