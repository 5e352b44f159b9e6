/*
 * Looks up menu text by key in a resource bundle that is loaded once, after the language
 * preference, and returns a visible marker instead of failing when a key is missing.
 */
package es.evsabex.ism.winmenu.i18n;

import es.evsabex.ism.core.config.ISMPreferences;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "es.evsabex.ism.winmenu.i18n.messages"; //$NON-NLS-1$
	private static ResourceBundle RESOURCE_BUNDLE;

	static {
		ISMPreferences.loadLanguage();
		RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	}

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as "OVERWRITE.CANCEL" comes back as "!OVERWRITE.CANCEL!" rather
			// than throwing.
			return '!' + key + '!';
		}
	}
}
