/*
 * Shows a modal input dialog listing the signature field names and returns the index of the chosen
 * name in the given list.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.manufacturer.ManufacturerFactory;
import es.evsabex.ism.sig.formats.SignatureFieldSelectionCallback;
import es.evsabex.ism.winmenu.i18n.Messages;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Asks the user which blank signature field of the PDF receives the signature.
 */
public class FieldCallbackImpl implements SignatureFieldSelectionCallback {

	public int selectSignatureField(ArrayList<String> fieldNames) throws ISMUserException {
		Object[] names = fieldNames.toArray();
		// An empty list gives no default selection.
		Object choice = JOptionPane.showInputDialog(null, Messages.getString("FIELD.SELECT"),
				ManufacturerFactory.getInstance().getApplicationName(), JOptionPane.QUESTION_MESSAGE, null, names,
				names.length > 0 ? names[0] : null);
		// Null means the dialog was cancelled or closed.
		if (choice == null)
			throw new ISMUserException(ISMUserException.SELECTION_CANCEL);
		// The choice is one of the listed names. With duplicate names, indexOf returns the first
		// index.
		return fieldNames.indexOf(choice);
	}
}
