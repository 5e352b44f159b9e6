package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.general.ISMUserException;

import java.util.ArrayList;

/**
 * Chooses the blank signature field of a PDF document where a new signature goes.
 */
public interface SignatureFieldSelectionCallback {
	/**
	 * @param fieldNames the blank signature fields of the document
	 * @return the index of the chosen field, -1 for an invisible signature, or any other
	 *         negative value for the default visible box
	 * @throws ISMUserException if the user cancels
	 */
	int selectSignatureField(ArrayList<String> fieldNames) throws ISMUserException;
}
