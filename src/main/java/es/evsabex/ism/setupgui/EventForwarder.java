package es.evsabex.ism.setupgui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Receives the button events of a page's bottom panel. OK is forwarded to the listeners only when
 * the page is valid and saved; Apply only validates and saves; Cancel is always forwarded.
 */
public class EventForwarder implements ActionListener {

	private final SetupPage page;
	private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	public EventForwarder(SetupPage page) {
		this.page = page;
	}

	public void addActionListener(ActionListener l) {
		this.listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		this.listeners.remove(l);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();
		if ("ok".equals(command)) {
			if (this.page.isPageValid() && this.page.doPageOkOrApply(true)) {
				forward(evt);
			}
		} else if ("apply".equals(command)) {
			if (this.page.isPageValid()) {
				this.page.doPageOkOrApply(false);
			}
		} else if ("cancel".equals(command)) {
			forward(evt);
		}
	}

	private void forward(ActionEvent evt) {
		for (ActionListener l : new ArrayList<ActionListener>(this.listeners)) {
			l.actionPerformed(evt);
		}
	}
}
