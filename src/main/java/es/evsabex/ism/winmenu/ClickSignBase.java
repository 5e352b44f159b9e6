/*
 * Base for the menu commands. Both constructors load the shared preferences and read whether a
 * proxy is active. run then loads the proxy settings, warns about unsupported Java runtimes, calls
 * the subclass's specificRun and reports its errors. The update check in the finally block runs
 * after every run, whether specificRun succeeded, failed or was rethrown in silent mode.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.backendclient.UpdateChecker;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.gui.CommandLineClassWithGui;
import es.evsabex.ism.manufacturer.ManufacturerFactory;
import es.evsabex.ism.winmenu.i18n.Messages;

/**
 * Base class for the Clicksign menu commands.
 */
public abstract class ClickSignBase extends CommandLineClassWithGui {


	protected ISMPreferences prefs;

	/**
	 * run fills the proxy fields only when useProxy is true; otherwise they keep their Java
	 * defaults (null, 0, false).
	 */
	boolean useProxy;
	String proxyHost;
	int proxyPort;
	String proxyUser;
	String proxyPassword;
	boolean ntlmProxy;
	String proxyDomain;
	protected final UpdateChecker updateChecker;

	protected  ClickSignBase(final boolean isGui) {
		super(isGui);
		try {
			this.prefs = ISMPreferences.getInstance();
		} catch (ISMSystemException e) {
			// Without preferences the command cannot be set up.
			throw new IllegalStateException(e);
		}
		useProxy = prefs.getBooleanProperty("core.ProxyActive", false);
		updateChecker = new UpdateChecker();
	}
	
	public ClickSignBase(final String application, final boolean delayLogInit) {
        super(application,delayLogInit);
        try {
            this.prefs = ISMPreferences.getInstance();
        }
        catch(ISMSystemException e) {
            // Without preferences the command cannot be set up.
            throw new IllegalStateException(e);
        }
        useProxy = prefs.getBooleanProperty("core.ProxyActive", false);
        updateChecker = new UpdateChecker();
    }

	protected void run(final String[] args) throws Exception {

		if (useProxy) {
			// - use a proxy
			proxyHost = prefs.getStringProperty("core.ProxyHost");
			proxyPort = prefs.getIntegerProperty("core.ProxyPort");
			proxyUser = prefs.getStringProperty("core.ProxyUser", "");
			proxyPassword = prefs.getStringProperty("core.ProxyPassword", "");
			ntlmProxy = prefs.getBooleanProperty("core.ProxyIsNTLM", false);
			proxyDomain = prefs.getStringProperty("core.ProxyDomain", "none"); // si el proxy es autenticado por Windows
		}

		try {
			// Tell the user to use the 32-bit version of Java if we run on a 64-bit concept.
			final String dataModel = System.getProperty("sun.arch.data.model");
			// A 64-bit JVM only triggers a warning; execution goes on to the version check and
			// specificRun.
			if (!dataModel.equals("32")) {
				String message = Messages.getString("CLICK.JAVA64DETECTED");
				message = String.format(message, ManufacturerFactory.getInstance().getSupportUrl());
				showMessage(UpdateChecker.urlize(message), true);
			}

			final String version = System.getProperty("java.version");
			// Accepted versions are matched by prefix. For example, 1.6.0_21 and 1.6.0_45 pass,
			// while 1.6.0_17 and 1.7.0 get the warning but still run.
			if (!(version.startsWith("1.6.0_2") || version.startsWith("1.6.0_3") || version.startsWith("1.6.0_4"))) {
				String message = Messages.getString("CLICK.JAVA6NOTDETECTED");
				message = String.format(message, ManufacturerFactory.getInstance().getSupportUrl());
				showMessage(UpdateChecker.urlize(message), true);
			}

			specificRun(args);

		} catch (final RuntimeException e) {
			// Unexpected runtime failures get a generic message that points at the support URL;
			// other exceptions show their own message.
			String message = Messages.getString("CLICK.RuntimeException");
			message = String.format(message, ManufacturerFactory.getInstance().getSupportUrl());
			error(UpdateChecker.urlize(message),
					e);
			// In silent mode the exception is reported and then rethrown to the caller, instead of
			// being swallowed.
			if (silent) {
				throw e;
			}
		} catch (final Exception e) {
			error(e.getMessage(), e);
			if (silent) {
				throw e;
			}
		} finally {
			updateChecker.checkForUpdates();
		}
	}

	protected abstract void specificRun(String[] args) throws Exception;

	public void setCheckUpdate(final boolean check) {
		updateChecker.setCheckUpdate(check);
	}

}
