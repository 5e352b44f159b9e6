package es.evsabex.ism.gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Closes the window holding the button as if its close box had been pressed (WINDOW_CLOSING).
 */
public class ExitAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public void actionPerformed(ActionEvent e) {
		Window window = SwingUtilities.getWindowAncestor((Component) e.getSource());
		if (window != null)
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
	}
}
