package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.config.ISMPreferences;

/**
 * service that works against the preferences ServiceBroker.loadService hands it
 */
public class ConfigurableService {

	protected ISMPreferences prefs;

	public ConfigurableService() {
	}

	public void setPreferences(ISMPreferences prefs) {
		this.prefs = prefs;
	}

}
