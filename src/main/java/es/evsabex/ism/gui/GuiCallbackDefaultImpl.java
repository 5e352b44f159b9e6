/*
 * Answers the engine's requests for a PIN, a certificate choice and a yes/no confirmation with
 * blocking Swing dialogs. setAsDefault puts one shared instance into the CallbackRegistry for all
 * three roles. getPin passes through to getPassword, which can read the value right after
 * setVisible because PinDialog is modal. Cancelling a PIN throws, cancelling a certificate choice
 * returns -1, and cancelling a confirmation returns false.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.core.callbacks.CallbackException;
import es.evsabex.ism.core.callbacks.CallbackRegistry;
import es.evsabex.ism.core.callbacks.CertificateSelectionCallback;
import es.evsabex.ism.core.callbacks.PinEntryCallback;
import es.evsabex.ism.core.callbacks.UserInformationCallback;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.gui.model.GUIText;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Swing implementation of the engine callbacks: PIN entry, certificate selection and user
 * confirmation.
 */
public class GuiCallbackDefaultImpl implements PinEntryCallback, CertificateSelectionCallback,
		UserInformationCallback {

	public GuiCallbackDefaultImpl() {
	}

	/**
	 * Registers a new instance as the PIN, certificate selection and user information callback.
	 */
	public static void setAsDefault() {
		GuiCallbackDefaultImpl gui = new GuiCallbackDefaultImpl();
		CallbackRegistry registry = CallbackRegistry.getInstance();
		registry.setPinEntryCallback(gui);
		registry.setCertSelectionCallback(gui);
		registry.setUserInformationCallback(gui);
	}

	@Override
	public String getPin(String deviceName) throws CallbackException, ISMUserException {
		// The device name becomes the info line shown above the PIN field.
		return getPassword(PinDialog.EntryType.PIN, GUIText.PIN, deviceName);
	}

	/**
	 * Shows the PIN dialog and waits for it.
	 * 
	 * @throws ISMUserException USER.PIN_CANCEL if the user cancelled
	 */
	public String getPassword(PinDialog.EntryType type, String title, String info) throws ISMUserException {
		PinDialog dialog = new PinDialog(null, type, title, info);
		GuiCommons.center(dialog);
		dialog.setVisible(true);
		String value = dialog.getValue();
		// PinDialog sets its value only when OK is pressed, so null means Cancel or the close box.
		if (value == null)
			throw new ISMUserException(ISMUserException.PIN_CANCEL);
		return value;
	}

	/**
	 * @return index of the chosen certificate, -1 if the user cancelled
	 */
	@Override
	public int selectCertificate(List<X509Certificate> certList) throws CallbackException, ISMUserException {
		// One label per certificate, the subject DN followed by the issuer DN, kept in certList
		// order so an index into names is also an index into certList.
		String[] names = new String[certList.size()];
		for (int i = 0; i < names.length; i++) {
			X509Certificate cert = certList.get(i);
			names[i] = cert.getSubjectX500Principal().getName() + " (" + GUIText.CERTIFICATE_ISSUER + " "
					+ cert.getIssuerX500Principal().getName() + ")";
		}
		Object choice = JOptionPane.showInputDialog(null, GUIText.SELECT_CERTIFICATE, GUIText.CERTIFICATE_LIST,
				JOptionPane.QUESTION_MESSAGE, null, names, names.length > 0 ? names[0] : null);
		// Null comes back when the dialog is cancelled or closed.
		if (choice == null)
			return -1;
		for (int i = 0; i < names.length; i++) {
			// References are compared instead of equals; showInputDialog returns one of the
			// array's own elements, so two certificates with identical labels still map to the one
			// the user picked.
			if (names[i] == choice)
				return i;
		}
		return -1;
	}

	@Override
	public boolean getConfirmation(String category, String message, boolean mayCancel)
			throws CallbackException, ISMUserException {
		int option = JOptionPane.showConfirmDialog(null, message, category,
				mayCancel ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION);
		// With DEFAULT_OPTION only an OK button is shown; closing the dialog gives CLOSED_OPTION,
		// which also yields false.
		return option == JOptionPane.OK_OPTION;
	}
}
