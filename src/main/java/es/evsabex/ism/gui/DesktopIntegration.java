package es.evsabex.ism.gui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands work over to the desktop: the mail program (xdg-email) and the web browser (xdg-open).
 */
public class DesktopIntegration {

	private DesktopIntegration() {
	}

	/**
	 * Opens a new mail in the user's mail program with the files attached.
	 */
	public static void sendFiles(String subject, String body, List<String> files) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("xdg-email");
		command.add("--subject");
		command.add(subject);
		if (body != null) {
			command.add("--body");
			command.add(body);
		}
		for (String file : files) {
			command.add("--attach");
			command.add(new File(file).getAbsolutePath());
		}
		run(command);
	}

	/**
	 * Opens the url in the user's web browser.
	 */
	public static void openBrowser(String url) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("xdg-open");
		command.add(url);
		run(command);
	}

	/**
	 * Starts the command and does not wait: the mail program or browser may stay open.
	 */
	private static void run(List<String> command) throws IOException {
		new ProcessBuilder(command).inheritIO().start();
	}
}
