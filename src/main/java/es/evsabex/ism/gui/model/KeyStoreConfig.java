package es.evsabex.ism.gui.model;

/**
 * One configured key store: the name after "core.KeyStore." and its setup value, for example
 * "PKCS12,/home/me/id.p12", "PKCS11,/usr/lib/x.so,*" or "CryptoAPI,".
 */
public class KeyStoreConfig {

	private final String name;
	private final String setupValue;

	public KeyStoreConfig(String name, String setupValue) {
		this.name = name;
		this.setupValue = setupValue;
	}

	/**
	 * The setup value is "type,path", for example ("id", "PKCS12", "/home/me/id.p12").
	 */
	public KeyStoreConfig(String name, String type, String path) {
		this(name, type + "," + path);
	}

	public String getName() {
		return this.name;
	}

	public String getSetupValue() {
		return this.setupValue;
	}

	/**
	 * Name in bold, then the type and the rest of the setup value, one per line.
	 */
	public String toHtml() {
		String[] parts = this.setupValue.split(",", 2);
		String params = parts.length > 1 ? parts[1] : "";
		return String.format("<html><body><b>%1$s</b><br>%2$s<br>%3$s</body></html>", this.name, parts[0],
				params);
	}

	/** Shown by the key store list. */
	@Override
	public String toString() {
		return this.name;
	}
}
