package es.evsabex.ism.manufacturer;

import es.evsabex.ism.manufacturer.evsabex.Evsabex;

public class ManufacturerFactory {

	static private String OEM = "OEM";

	/**
	 * a different name drops the cached instance so the next getInstance loads the new class; the
	 * same name keeps it, and a null name throws NullPointerException
	 */
	static public void setOEM(String oem) {
		if (!oem.equals(OEM)) {
			OEM = oem;
			singleInstance = null;
		}
	}

	static private Manufacturer singleInstance = null;

	static public Manufacturer getInstance() {
		if (singleInstance == null)
			newInstance();
		return singleInstance;
	}

	/**
	 * true if the active manufacturer is an Evsabex (OEM extends it)
	 */
	static public boolean isEvsabex() {
		return getInstance() instanceof Evsabex;
	}

	private static Manufacturer newInstance() {
		try {
			String thisClassName = ManufacturerFactory.class.getName();
			String oemClassName = OEM;
			String manufacturerClass = thisClassName.replace("ManufacturerFactory", oemClassName);
			Class<?> loadedClass = ManufacturerFactory.class.getClassLoader().loadClass(manufacturerClass);
			singleInstance = (Manufacturer) loadedClass.newInstance();
		} catch (java.lang.Throwable t) {
			// any failure to load or create the class, including a wrong type, falls back to
			// Evsabex
			singleInstance = new Evsabex();
		}
		return singleInstance;
	}
}
