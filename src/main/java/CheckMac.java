import es.evsabex.ism.core.config.SystemInfo;

import javax.swing.JOptionPane;

/**
 * show the machine name and network hardware addresses
 * 
 */
public class CheckMac {

	/**
	 * main entry point
	 * 
	 * @param args	command line arguments
	 */
	public static void main(String[] args) {
		// Each reflection failure from SystemInfo gets its own negative exit code (-1, -2, -3), so
		// a calling script can tell them apart.
		CheckMac o = new CheckMac();
		try {
			o.run();
		} catch (InstantiationException e) {
			System.exit(-1);
		} catch (IllegalAccessException e) {
			System.exit(-2);
		} catch (ClassNotFoundException e) {
			System.exit(-3);
		}
		System.exit(0);
	}

	/**
	 * collect the system information and display it in a dialog
	 * 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws ClassNotFoundException 
	 */
	private void run() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String finalInfo = "";

		SystemInfo sysInfo = SystemInfo.getInstance();
		finalInfo += "Machine name = '" + sysInfo.getComputerName() +  "'" + "\n";
		// One line per hardware address; an empty list leaves only the machine name.
		for ( String mac : sysInfo.getMacAddresses() ) {
			finalInfo += "Network HW address = '" + mac +  "'" + "\n";
		}
		// The dialog is modal, so the exit in main happens only after the user dismisses it.
		JOptionPane.showMessageDialog(null, finalInfo, "Network info",
				JOptionPane.INFORMATION_MESSAGE);
	}
}
