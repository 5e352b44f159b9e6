/*
 * Creates service objects by module and service name. It reads a per-service preference, maps
 * "local" or "remote" to a class name built by convention, and otherwise uses the value as the
 * class name. The class is loaded with the broker's own class loader and created through its
 * no-argument constructor; a ConfigurableService also receives the preferences used.
 */
package es.evsabex.ism.core.service;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.sig.service.ConfigurableService;

public class ServiceBroker {
	private static final String REMOTE = "remote";
	private static final String LOCAL = "local";
	
	private static ServiceBroker s_aSingleObject = null;

	private ServiceBroker() {}
			
	/**
	 * Creates the broker on the first call; later calls reuse it.
	 */
	public static ServiceBroker getInstance() {
		if (s_aSingleObject == null) {
			s_aSingleObject = new ServiceBroker();
		}
		return s_aSingleObject;
	}
	
	/**
	 * Uses the global preferences from ISMPreferences.getInstance().
	 */
	public Object loadService(String aModuleName, String aServiceName) throws ISMServiceException, ISMSystemException {
		return loadService(ISMPreferences.getInstance(), aModuleName, aServiceName);
	}

	/**
	 * As loadService(String, String), against the given preferences, which a ConfigurableService
	 * receives.
	 */
	public Object loadService(ISMPreferences aPrefs, String aModuleName, String aServiceName) throws ISMServiceException, ISMSystemException {
		Object aService = null;
		ClassLoader aLoader = this.getClass().getClassLoader();
		String aClassName = LOCAL;
		 
		
		//Get the service runtime preference from the preferences file
		try {
			// Any exception while reading the property leaves aClassName as "local".
			String propName = ISMPreferences.getPropName(aModuleName, aServiceName + "Service");
			aClassName = aPrefs.getStringProperty(propName, LOCAL);
			
		} catch (Exception e) {
		}
		
		if(aClassName.equals(LOCAL)) {
			// For example, module "foo" and service "Bar" resolve to
			// es.evsabex.ism.foo.local.BarServiceLocal.
			aClassName = "es.evsabex.ism." + aModuleName + ".local."+ aServiceName + "ServiceLocal";
		} else if(aClassName.equals(REMOTE)){
			// For "remote", module "foo" and service "Bar" resolve to
			// es.evsabex.ism.foo.client.BarServiceClient.
			aClassName = "es.evsabex.ism." + aModuleName + ".client."+ aServiceName + "ServiceClient";
		}

		try {
			Class<?> aServiceClass = aLoader.loadClass(aClassName);
			// Needs an accessible no-argument constructor; nothing is cached, so each call builds
			// a new instance.
			aService = aServiceClass.newInstance();
			if (aService instanceof ConfigurableService) {
				((ConfigurableService) aService).setPreferences(aPrefs);
			}
			
		} catch (Exception e) {
			// Loading, access and instantiation failures all become CANNOT_CREATE_SERVICE, with
			// the resolved class name as detail.
			throw new ISMServiceException(ISMServiceException.CANNOT_CREATE_SERVICE, e, aClassName);
		}
		return aService;
	}

}
