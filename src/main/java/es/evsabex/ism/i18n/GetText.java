/*
 * Looks up localized message texts from resource bundles under es/evsabex/ism/i18n/, with the
 * bundle name and language taken from ISMPreferences. reload runs once at class load and reads the
 * message style and language. getString then walks a chain of fallback bundles and follows "@"
 * redirects. Loaded bundles are cached by bundle name plus language code, and language changes set
 * the JVM default locale.
 */
package es.evsabex.ism.i18n;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class GetText {

	public final static String CATALA = "ca";
	public final static String ENGLISH = "en";
	public final static String ESPANOL = "es";
	public final static String PORTUGUES = "pt";
	public final static String EUSKERA = "eu";
	
	private static String[] availableLanguages = { CATALA, ENGLISH, ESPANOL, PORTUGUES, EUSKERA };
	private static List<String> availableLanguageList = Arrays.asList(availableLanguages);
	
	private static Hashtable<String, ResourceBundle> bundleCache = new Hashtable<String, ResourceBundle>();

	private final static String SIMPLE_STYLE = "simple";
	private final static String PATH = "es/evsabex/ism/i18n/";
	private final static String DEFAULT_BUNDLE = "messages";
	private final static Locale DEFAULT_LOCALE = Locale.ENGLISH;
	private final static String REDIRECT = "@";
	private static final String RETURN =  System.getProperty("line.separator");
	
	/**
	 * False when preferences could not be read; getString then calls reload again on every lookup.
	 */
	private static boolean loaded = false;
	private static String bundle;
	private static boolean simpleStyle = false;
	private static String lang = null;
	
	static {
		reload();
	}
	
	public static void reload() {
		String confStyle = "";
		
		try {
			ISMPreferences prefs = ISMPreferences.getInstance();
			confStyle = prefs.getStringProperty("core.MessageStyle", "");
			simpleStyle = confStyle.equals(SIMPLE_STYLE);

			String confLang = prefs.getStringProperty("core.Language", null);
			// The language is applied only when it is configured, differs from the current one and
			// is in the supported list, so "fr" is ignored.
			if (confLang != null && !confLang.equals(lang) && availableLanguageList.contains(confLang)) {
				lang = confLang;
				setLanguage(lang);
			}
			loaded = true;
		}
		catch (ISMSystemException e) {
			loaded = false;
		}

		// Style "simple" gives bundle "simplemessages"; an empty style gives "messages".
		bundle = confStyle + DEFAULT_BUNDLE;
	}

	
	public static boolean isSimpleStyle() {
		return simpleStyle;
	}

	
	public static List<String> getAvailableLanguages() {
		return new ArrayList<String>(availableLanguageList);
	}
	
	
	public static String getLanguage() {
		return lang;
	}
	
	
	public static void setLanguage(String lang) {
		GetText.lang = lang;
		
		// Changes the default locale for the whole JVM, which later bundle lookups use; saving the
		// preference is best effort.
		Locale.setDefault(new Locale(lang));
		
		try {
			ISMPreferences.getInstance().setProperty("core.Language", lang);
		}
		catch (ISMSystemException ignore) {}
	}
	
	
	public static void setLocale(Locale loc) {
		Locale.setDefault(loc);
	}

	
	public static String getString(String key) {
		if (!loaded) {
			reload();
		}

		String s;
		ResourceBundle texts = getResourceBundle();
		s = getStringNoException(texts, key);

		// Without preferences only the first lookup runs, so a missing key returns "". Otherwise
		// the search order is: configured bundle in the default locale, messages in the default
		// locale, configured bundle in English, then messages in English, where a missing key
		// throws MissingResourceException.
		if (loaded) {
			if (s.length() == 0) {
				texts = getResourceBundle(DEFAULT_BUNDLE, Locale.getDefault());
				s = getStringNoException(texts, key);
			}
	
			if (s.length() == 0) {
				texts = getResourceBundle(bundle, DEFAULT_LOCALE);
				s = getStringNoException(texts, key);
			}
			
			if (s.length() == 0) {
				texts = getResourceBundle(DEFAULT_BUNDLE, DEFAULT_LOCALE);
				s = texts.getString(key);
			}

			// A value such as "@other.key" is replaced by the text of other.key; a key that
			// redirects to itself returns the value unchanged.
			if (s.startsWith(REDIRECT)) {
				String newKey = s.substring(1);
				if (!newKey.equals(key)) {
					s = getString(newKey);
				}
			}
		}
		
		// The regex matches newline characters and replaces them with the platform line separator.
		return s.replaceAll("\\n", RETURN);
	}
	
	
	private static String getStringNoException(ResourceBundle texts, String key) {
		String s = "";
		
		try {
			s = texts.getString(key);
		}
		catch (MissingResourceException e) {
		}
		
		return s;
	}
	

	public static ResourceBundle getResourceBundle() {
		return getResourceBundle(bundle, Locale.getDefault());
	}
	
	
	private static ResourceBundle getResourceBundle(String bundleName, Locale locale) {
		// Only the language code enters the cache key, e.g. "messages" with Spanish gives
		// "messageses", so locales that differ only by country share one entry.
		String key = bundleName + locale.getLanguage();
		ResourceBundle texts;
		
		if (bundleCache.containsKey(key)) {
			texts = bundleCache.get(key);
		}
		else {
			try {
				texts = ResourceBundle.getBundle(PATH + bundleName, locale);
			}
			catch (Exception e) {
				// If the bundle cannot be loaded for the locale, the English bundle is cached
				// under the requested key instead.
				texts = ResourceBundle.getBundle(PATH + bundleName, DEFAULT_LOCALE);
			}
			
			bundleCache.put(key, texts);
		}
		
		return texts;
	}
}
