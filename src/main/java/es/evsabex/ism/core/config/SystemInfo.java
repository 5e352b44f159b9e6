/*
 * Lazily holds one shared, platform-specific reader of the machine's MAC addresses and name.
 * getInstance builds SystemInfoJava5 when the specification version is 1.5. Otherwise it loads
 * SystemInfoJava6 by name and falls back to SystemInfoJava5 if that fails. setSystemInfo replaces
 * the shared instance. Subclasses fill macAddresses and computerName in obtainMacAddress, which
 * the constructor calls while ignoring any failure.
 */
package es.evsabex.ism.core.config;

import java.util.List;

public abstract class SystemInfo {

	protected List<String> macAddresses = null;

	protected String computerName = null;

	protected static SystemInfo sysInfo = null;

	/**
	 * Obtiene la información del tipo de sistema adecuado
	 * 
	 * @return SystemInfo
	 */
	public static SystemInfo getInstance() {
		if (sysInfo == null) {
			boolean isJava5 = isJava5();
			if (isJava5) {
				sysInfo = new SystemInfoJava5();
			} else {
				try {
					// Loaded reflectively, so any failure to find or build it is caught below.
					Class<?> klass = Class.forName("es.evsabex.ism.core.config.SystemInfoJava6");
					sysInfo = (SystemInfo) klass.newInstance();
				} catch (Exception e) {
					// Fallback
					sysInfo = new SystemInfoJava5();
				}
			}
		}
		return sysInfo;
	}

	public static void setSystemInfo(SystemInfo sysInfo) {
		SystemInfo.sysInfo = sysInfo;
	}

	/**
	 * Comprueba si la versión de java corresponde al 1.5
	 * 
	 * @return true si es 1.5
	 */
	public static boolean isJava5() {

		String javaVersion = System.getProperty("java.specification.version");

		return javaVersion.equals("1.5");
	}

	protected SystemInfo() {
		try {
			obtainMacAddress();
		} catch (Exception e) {
		}
	}

	protected abstract void obtainMacAddress() throws Exception;

	public List<String> getMacAddresses() {
		return macAddresses;
	}

	public String getComputerName() {
		return computerName;
	}

	public boolean hasMacAddress(String aMac) {
		// False when no addresses were obtained.
		return (macAddresses != null) ? macAddresses.contains(aMac) : false;
	}

	/**
	 * Two upper-case hex digits per byte joined by hyphens; for example, {0x00, 0x1A, 0xFF} gives
	 * 00-1A-FF. Null or empty input gives an empty string.
	 */
	public String macToString(byte[] abMac) {
		if (abMac == null || abMac.length == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer(abMac.length * 2);
		for (int x = 0; x < abMac.length; x++) {
			String aHex = Integer.toHexString(0xFF & abMac[x]);
			if (aHex.length() == 1) {
				aHex = "0" + aHex;
			}
			sb.append(((x != 0) ? "-" : "") + aHex.toUpperCase());
		}
		return sb.toString();
	}

}
