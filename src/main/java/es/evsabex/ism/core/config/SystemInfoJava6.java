package es.evsabex.ism.core.config;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Información del sistema: direcciones MAC de todos los interfaces de red y nombre del equipo
 */
public class SystemInfoJava6 extends SystemInfo {

	public SystemInfoJava6() {
		super();
	}

	@Override
	protected void obtainMacAddress() throws Exception {
		macAddresses = new ArrayList<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			String mac = macToString(ni.getHardwareAddress());
			if (mac.length() > 0 && !macAddresses.contains(mac)) {
				macAddresses.add(mac);
			}
		}
		computerName = InetAddress.getLocalHost().getHostName();
	}
}
