/*
 * Chooses a PDF signature field without asking the user, always returning index 0, which is the
 * first entry of the given list.
 */
package es.evsabex.ism.autosign;

import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.sig.formats.SignatureFieldSelectionCallback;

import java.util.ArrayList;

public class FieldAutoCallbackImpl implements SignatureFieldSelectionCallback {

	public FieldAutoCallbackImpl() {

	}

	// Always select the first field
	public int selectSignatureField(ArrayList<String> inAL) throws ISMUserException {
		
		return 0;
	}
}
