package es.evsabex.ism.core.general;

import es.evsabex.ism.core.config.ISMPreferences;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

/**
 * This is a Singleton. It allows to open Proxy authenticated sessions.
 */
public class ProxySession {
	
	
	// ---------- Instance Attribute ----------
	
	private static ProxySession uniqueInstance = null;
	
	
	/**
	 * Credentials are static and read by the Authenticator only when a request authenticates, so a
	 * later open() replaces what it returns.
	 */
	private static String proxyUser = null;
	private static String proxyPassword = null;	
	private boolean opened = false;

	
	
	
	// ---------- Access to the Singleton ----------
	
	private ProxySession() { }
	
	public static ProxySession getInstance() {
		if (uniqueInstance==null)
			uniqueInstance=new ProxySession();
		return uniqueInstance;
	}

	
	// ---------- Public Methods -----------
	
	/**
	* Open a Proxy Authenticated session with default values taken from the preferences
	*/
	public void open()
		throws ISMSystemException {
		ISMPreferences pref=ISMPreferences.getInstance();
		String user=pref.getStringProperty("core.ProxyUser");
		String pass=pref.getStringProperty("core.ProxyPassword");

		// Missing preferences become empty strings so the Authenticator never calls toCharArray()
		// on null.
		user=(user!=null)?user:"";
		pass=(pass!=null)?pass:"";
		open(user,pass);
	}


	/**
	* Open a Proxy Authenticated session.
	* @param user
	* @param pass
	*/
	public void open(String user, String pass)
		throws ISMSystemException {
		proxyUser=user;
		proxyPassword=pass;
		// Set proxy properties
		ISMPreferences pref=ISMPreferences.getInstance();
		String proxyHost=pref.getStringProperty("core.ProxyHost");
		String proxyPort=pref.getStringProperty("core.ProxyPort");
		// These are JVM-wide system properties and affect every HTTP connection in the process.
		// Properties rejects null values, so host and port must be defined.
		Properties prop = System.getProperties();
		prop.put("http.proxySet", "true");
		prop.put("http.proxyHost", proxyHost);
		prop.put("http.proxyPort", proxyPort);
		// Set Authenticator supplying the stored proxy credentials
		Authenticator auth=new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				String user=proxyUser;
				String pass=proxyPassword;
				if (pass==null)
					return null;
				return (new PasswordAuthentication(user, pass.toCharArray()));
			}
		};
		// Replaces any default Authenticator already installed for the whole JVM.
		Authenticator.setDefault(auth);
		opened=true;
	}
	
	
	public void close() {
		proxyUser=null;
		proxyPassword=null;
		opened=false;
		// Set proxy properties
		Properties prop = System.getProperties();
		// Only the proxySet flag is reset; host, port and the default Authenticator stay in place.
		prop.put("http.proxySet", "false");
	}

	
	/**
	 * Reflects only calls made on this object, not the system properties.
	 */
	public boolean isOpened() {
		return opened;
	}


	public boolean isProxyActive() throws ISMSystemException {
		ISMPreferences pref=ISMPreferences.getInstance();
		// Treated as inactive when the property is missing.
		boolean activated=pref.getBooleanProperty("core.ProxyActive", false);
		return activated;
		
	}

}
