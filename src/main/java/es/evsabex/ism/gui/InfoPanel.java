/*
 * Shows read-only HTML in a scrollable editor pane and hands clicked links to
 * DesktopIntegration.openBrowser, which starts xdg-open without waiting for it.
 */
package es.evsabex.ism.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Panel showing an HTML text whose links open in the browser.
 */
public class InfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JEditorPane txtInfo = new JEditorPane();

	public InfoPanel() {
		super(new BorderLayout());
		setBackground(new Color(254, 254, 254));
		txtInfo.setContentType("text/html");
		txtInfo.setEditable(false);
		txtInfo.setFocusable(false);
		txtInfo.setBackground(new Color(254, 254, 254));
		txtInfo.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		txtInfo.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				// Only clicks (ACTIVATED) open the browser, not the ENTERED or EXITED events a
				// hover sends; an href that cannot form a URL gives a null getURL and is ignored.
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED && evt.getURL() != null) {
					try {
						DesktopIntegration.openBrowser(evt.getURL().toString());
					} catch (Exception e) {
						// If the browser cannot be started, the failure is logged and not shown to
						// the user.
						GuiCommons.logException("Can't open " + evt.getURL(), e);
					}
				}
			}
		});
		JScrollPane scroll = new JScrollPane(txtInfo);
		scroll.setBorder(null);
		add(scroll, BorderLayout.CENTER);
	}

	public void setInfoText(String html) {
		txtInfo.setText(html);
		// Moves the caret back to the start, so a long text opens at its top instead of scrolled
		// down.
		txtInfo.setCaretPosition(0);
	}

	public String getInfoText() {
		return txtInfo.getText();
	}
}
