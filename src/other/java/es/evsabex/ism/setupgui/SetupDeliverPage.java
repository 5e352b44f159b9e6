/*
 * A setup page that places the delivery settings panel between a title bar and a bottom bar. It
 * delegates validation and saving to that panel, and it shows the validation result as text in the
 * bottom bar. The bottom bar's action events are passed through an EventForwarder to listeners
 * registered with addActionListener.
 */
package es.evsabex.ism.setupgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class SetupDeliverPage extends JPanel implements SetupPage {

	private static final long serialVersionUID = 1L;
	private final String bundlePath = "es/evsabex/ism/gui/i18n/messages";
	private final ResourceBundle bundle;

	public SetupDeliverPage() {
		bundle = ResourceBundle.getBundle(bundlePath);
		initComponents();
	}

	/**
	 * Field initializers run before the constructor body, so the forwarder exists before
	 * initComponents wires the bottom bar to it.
	 */
	private final EventForwarder forwarder = new EventForwarder(this);
	private SetupPageBottom pnlBottom;
	private DeliverPanel pnlDeliver;
	private SetupPageTitle pnlTitle;

	public void addActionListener(ActionListener l) {
		forwarder.addActionListener(l);
	}

	public void removeActionListener(ActionListener l) {
		forwarder.removeActionListener(l);
	}

	// SetupPage interface

	@Override
	public boolean isPageValid() {
		// The suffix "ok" or "error" is appended to pick the message key shown in the bottom bar.
		String infoKey = "SetupDeliverPage.pnlPageBottom.infoText.";

		boolean ok = pnlDeliver.hasValidData();

		if (ok) {
			infoKey += "ok";

		} else {
			infoKey += "error";
		}

		pnlBottom.setInfoText(bundle.getString(infoKey));

		return ok;
	}

	@Override
	public boolean doPageOkOrApply(boolean isOk) {
		// isOk is not consulted, so OK and Apply save the same way.
		return pnlDeliver.savePreferences();
	}

	private void initComponents() {
		pnlDeliver = new DeliverPanel();
		pnlTitle = new SetupPageTitle();
		pnlBottom = new SetupPageBottom();

		setLayout(new BorderLayout());

		add(pnlDeliver, BorderLayout.CENTER);

		pnlTitle.setTitle("Deliver");
		add(pnlTitle, BorderLayout.PAGE_START);

		pnlBottom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				pnlBottomActionPerformed(evt);
			}
		});
		add(pnlBottom, BorderLayout.PAGE_END);

	}

	private void pnlBottomActionPerformed(ActionEvent evt) {
		forwarder.actionPerformed(evt);
	}

}
