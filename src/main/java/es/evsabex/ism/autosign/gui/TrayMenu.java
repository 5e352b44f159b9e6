package es.evsabex.ism.autosign.gui;

import es.evsabex.ism.autosign.SetupChangeListener;
import es.evsabex.ism.autosign.i18n.Messages;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.setupgui.SetupDialog;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;


/**
 * Tray icon of the sign loop. The icon shows whether files are being signed (active), the loop is
 * waiting (inactive) or has stopped on an error. Its menu opens the sign loop setup, restarts the
 * loop or exits. Without a system tray nothing is shown and every call does nothing.
 */
public class TrayMenu {

	private static final String SIGNLOOP_PAGE = "signloop";

	private final String appName;
	private final SetupChangeListener listener;
	private final Image imgActive = loadImage("active.png");
	private final Image imgInactive = loadImage("inactive.png");
	private final Image imgStopped = loadImage("stopped.png");
	private TrayIcon trayIcon;

	public TrayMenu(String appName, SetupChangeListener listener) {
		this.appName = appName;
		this.listener = listener;

		if (!SystemTray.isSupported()) {
			System.err.println(Messages.getString("TrayMenu.NO_TRAY"));
			return;
		}

		PopupMenu menu = new PopupMenu();
		MenuItem itemSetup = new MenuItem(Messages.getString("TrayMenu.SETUP"));
		itemSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setup();
			}
		});
		menu.add(itemSetup);
		MenuItem itemRestart = new MenuItem(Messages.getString("TrayMenu.RESTART"));
		itemRestart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TrayMenu.this.listener.restart();
			}
		});
		menu.add(itemRestart);
		menu.addSeparator();
		MenuItem itemExit = new MenuItem(Messages.getString("TrayMenu.EXIT"));
		itemExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		menu.add(itemExit);

		this.trayIcon = new TrayIcon(this.imgInactive, appName, menu);
		this.trayIcon.setImageAutoSize(true);
		try {
			SystemTray.getSystemTray().add(this.trayIcon);
		} catch (AWTException e) {
			System.err.println(Messages.getString("TrayMenu.NO_TRAY") + " " + e.getMessage());
			this.trayIcon = null;
		}
	}

	/**
	 * Opens the setup dialog on the sign loop page. When it closes, the loop takes the folders from
	 * the settings again and restarts.
	 */
	private void setup() {
		SetupDialog dialog = new SetupDialog(null, true);
		dialog.selectPage(SIGNLOOP_PAGE);
		GuiCommons.center(dialog);
		dialog.setVisible(true);
		this.listener.setupChanged();
		this.listener.restart();
	}

	/** The tool tip names the application and both folders. */
	public void resetTooltip(String inbox, String outbox) {
		if (this.trayIcon != null) {
			this.trayIcon.setToolTip(String.format(Messages.getString("TrayMenu.TOOLTIP"), this.appName, inbox,
					outbox));
		}
	}

	public void setActive() {
		setImage(this.imgActive);
	}

	public void setInactive() {
		setImage(this.imgInactive);
	}

	public void setStopped() {
		setImage(this.imgStopped);
	}

	public void displayMessage(String caption, String text, TrayIcon.MessageType messageType) {
		if (this.trayIcon != null) {
			this.trayIcon.displayMessage(caption, text, messageType);
		}
	}

	private void setImage(Image image) {
		if (this.trayIcon != null) {
			this.trayIcon.setImage(image);
		}
	}

	private static Image loadImage(String name) {
		return Toolkit.getDefaultToolkit().getImage(TrayMenu.class.getResource(name));
	}
}
