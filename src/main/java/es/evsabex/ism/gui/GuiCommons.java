package es.evsabex.ism.gui;

import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Static helpers shared by the Swing windows of the suite.
 */
public class GuiCommons {

	/** Icon set on the suite's windows */
	private static final String ICON_PATH = "/es/evsabex/ism/gui/icon.png";

	/** Hidden frame that owns the dialogs which have no other parent */
	private static JFrame ismRootFrame;

	private GuiCommons() {
	}

	/**
	 * Prepares Swing for a program: native look and feel.
	 */
	public static void initGui() {
		setNativeLookAndFeel();
	}

	/**
	 * Releases the shared root frame, so that no window keeps the GUI alive.
	 */
	public static void endGui() {
		if (ismRootFrame != null) {
			ismRootFrame.dispose();
			ismRootFrame = null;
		}
	}

	public static void setNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			logException("Can't set the native look and feel", e);
		}
	}

	/**
	 * Puts the window in the middle of the screen.
	 */
	public static void center(Window window) {
		window.setLocationRelativeTo(null);
	}

	/**
	 * Shows a dialog as the only window of a program: the program ends when it closes.
	 */
	public static void showTerminalDialog(JDialog dialog) {
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}

			@Override
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
		center(dialog);
		dialog.setVisible(true);
	}

	public static void showErrorMessage(Component parent, String message, String title) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows an HTML text in the manufacturer's info dialog and waits until it is closed.
	 */
	public static void showInfoMessage(Component parent, String html, String title) {
		JDialog dialog = ManufacturerFactory.getInstance().getInfoDialog(findParentFrame(parent), html, title);
		setEvsabexIconFor(dialog);
		center(dialog);
		dialog.setVisible(true);
	}

	/**
	 * Shows the manufacturer's update dialog; with terminal set, the program ends when it closes.
	 */
	public static void showUpdateDialog(Frame parent, String html, String title, boolean terminal) {
		JDialog dialog = ManufacturerFactory.getInstance().getUpdateDialog(parent, html, title);
		setEvsabexIconFor(dialog);
		if (terminal) {
			showTerminalDialog(dialog);
		} else {
			center(dialog);
			dialog.setVisible(true);
		}
	}

	public static void logException(String message, Throwable e) {
		Logger.getLogger(GuiCommons.class.getName()).log(Level.SEVERE, message, e);
	}

	/**
	 * @return the frame holding the component, or null
	 */
	public static Frame findParentFrame(Component component) {
		if (component == null)
			return null;
		if (component instanceof Frame)
			return (Frame) component;
		return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, component);
	}

	/**
	 * @return the hidden frame that owns the suite's dialogs, made on first use
	 */
	public static JFrame getIsmRootFrame() {
		if (ismRootFrame == null) {
			ismRootFrame = new JFrame(ManufacturerFactory.getInstance().getApplicationName());
			ismRootFrame.setUndecorated(true);
			setEvsabexIconFor(ismRootFrame);
			center(ismRootFrame);
		}
		return ismRootFrame;
	}

	public static void setEvsabexIconFor(Window window) {
		URL icon = GuiCommons.class.getResource(ICON_PATH);
		if (icon != null)
			window.setIconImage(new ImageIcon(icon).getImage());
	}

	/**
	 * Makes a label act as a link: hand cursor, and a click opens the url in the browser.
	 */
	public static void makeClickable(JLabel label, final String url) {
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					DesktopIntegration.openBrowser(url);
				} catch (Exception ex) {
					logException("Can't open " + url, ex);
				}
			}
		});
	}
}
