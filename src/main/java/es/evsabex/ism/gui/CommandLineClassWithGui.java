package es.evsabex.ism.gui;

import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * Command line program that, in GUI mode, shows its messages in dialogs, a start-up window while
 * it works, and asks PIN and certificate through the GUI callbacks.
 */
public class CommandLineClassWithGui extends CommandLineClass {

	/** The active manufacturer */
	protected static Manufacturer manufacturer = ManufacturerFactory.getInstance();

	/** No dialogs and no questions: errors are rethrown */
	protected boolean silent;

	private JWindow startupWindow;
	private JLabel lblStartupText;

	/**
	 * @param isGui true: messages in dialogs, GUI callbacks registered, start-up window shown;
	 *              false: silent, messages on the console
	 */
	public CommandLineClassWithGui(boolean isGui) {
		super(manufacturer.getApplicationName());
		silent = !isGui;
		showDialog = isGui;
		if (isGui) {
			GuiCommons.initGui();
			GuiCallbackDefaultImpl.setAsDefault();
			showStartupWindow(appName, Messages.getString("GUI.STARTING"));
		}
	}

	public CommandLineClassWithGui(String appName, boolean silent) {
		super(appName);
		this.silent = silent;
	}

	/**
	 * Ends the program: closes the windows and exits.
	 */
	public void exit() {
		hideStartupWindow();
		GuiCommons.endGui();
		System.exit(0);
	}

	/**
	 * Shows (or updates) a small window telling what the program is doing.
	 */
	public void showStartupWindow(String title, String text) {
		if (startupWindow == null) {
			startupWindow = new JWindow();
			JPanel panel = new JPanel(new BorderLayout(5, 5));
			panel.setBackground(Color.WHITE);
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
					BorderFactory.createEmptyBorder(10, 20, 10, 20)));
			panel.add(new JLabel("<html><b>" + title + "</b>"), BorderLayout.NORTH);
			lblStartupText = new JLabel();
			panel.add(lblStartupText, BorderLayout.CENTER);
			startupWindow.getContentPane().add(panel);
		}
		setStartupWindowText(text);
		startupWindow.setVisible(true);
	}

	public void setStartupWindowText(String text) {
		if (startupWindow != null) {
			lblStartupText.setText(text);
			startupWindow.pack();
			GuiCommons.center(startupWindow);
		}
	}

	public void hideStartupWindow() {
		if (startupWindow != null) {
			startupWindow.dispose();
			startupWindow = null;
		}
	}

	/**
	 * @return true if the data was written to the file
	 */
	protected boolean writeDataToFile(String fileName, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Reports an unexpected exception.
	 */
	protected void notifyException(Throwable e) {
		error(e.toString(), e);
	}

	/**
	 * Writes the message on the console even in GUI mode.
	 */
	protected void showMessageWithNoGUI(String text, boolean isError) {
		super.showMessage(text, isError);
	}

	@Override
	protected void showMessage(String text, boolean isError) {
		if (!showDialog) {
			super.showMessage(text, isError);
			return;
		}
		hideStartupWindow();
		String html = text.startsWith("<html>") ? text : "<html>" + text.replace(NEWLINE, "<br>");
		JOptionPane.showMessageDialog(null, html, appName,
				isError ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
	}
}
