package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.DefaultListModel;

/**
 * The key stores configured as "core.KeyStore.<name>" properties, in name order.
 */
public class KeyStoreListModel extends DefaultListModel<KeyStoreConfig> {

	private static final long serialVersionUID = 1L;
	private static final String PREFIX = "core.KeyStore.";

	/**
	 * If the preferences cannot be read, the list stays empty.
	 */
	public KeyStoreListModel() {
		try {
			Properties props = ISMPreferences.getInstance().getAllProperties();
			TreeMap<String, String> keyStores = new TreeMap<String, String>();
			for (String propName : props.stringPropertyNames()) {
				if (propName.startsWith(PREFIX)) {
					keyStores.put(propName.substring(PREFIX.length()), props.getProperty(propName));
				}
			}
			for (Map.Entry<String, String> entry : keyStores.entrySet()) {
				addElement(new KeyStoreConfig(entry.getKey(), entry.getValue()));
			}
		} catch (ISMSystemException e) {
			// Ignored: the list stays empty
		}
	}

	/**
	 * @return the first entry whose setup value equals value, or null
	 */
	public KeyStoreConfig findByValue(String value) {
		for (int i = 0; i < getSize(); i++) {
			KeyStoreConfig cfg = getElementAt(i);
			if (cfg.getSetupValue().equals(value)) {
				return cfg;
			}
		}
		return null;
	}
}
