package es.evsabex.ism.core.config;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;

/**
 * Información del sistema: dirección MAC del interfaz de la dirección local y nombre del equipo
 */
public class SystemInfoJava5 extends SystemInfo {

	public SystemInfoJava5() {
		super();
	}

	@Override
	protected void obtainMacAddress() throws Exception {
		macAddresses = new ArrayList<String>();
		InetAddress local = InetAddress.getLocalHost();
		computerName = local.getHostName();
		NetworkInterface ni = NetworkInterface.getByInetAddress(local);
		String mac = (ni != null) ? macToString(ni.getHardwareAddress()) : "";
		if (mac.length() > 0) {
			macAddresses.add(mac);
		}
	}
}
