/*
 * Holds the user-facing interface strings as constants, each looked up once through Messages by
 * its GUI.* key when the class is first initialised, so every later read returns that same string
 * for the rest of the program's run. Callers read the fields directly; there is no instance state
 * and no method.
 */
package es.evsabex.ism.gui.model;

import es.evsabex.ism.gui.i18n.Messages;

public class GUIText {
	/**
	 * <p>
	 * Messages displayed in the GUI
	 * </p>
	 */

	public static final String OK
		= Messages.getString("GUI.OK");

	public static final String CANCEL
		= Messages.getString("GUI.CANCEL");

	public static final String CERTIFICATE_LIST
		= Messages.getString("GUI.CERT_LIST");  	
  
	public static final String SELECT_CERTIFICATE
		= Messages.getString("GUI.SELECT_CERT");

	public static final String VALUE
		= Messages.getString("GUI.VALUE");

	public static final String PROPERTY
		= Messages.getString("GUI.PROPERTY");

	public static final String PIN
		= Messages.getString("GUI.PIN");

	public static final String PASSWORD
		= Messages.getString("GUI.PASSWORD");

	public static final String PIN_LENGTH_INCORRECT
		= Messages.getString("GUI.PIN_LEN_INCORRECT");

	public static final String PIN_ENTRY_ERROR
		= Messages.getString("GUI.PIN_ENTRY_ERROR");

	public static final String ENTER_PIN_FOR
		= "";

	public static final String ENTER_PASSWORD_FOR
		= Messages.getString("GUI.ENTER_PASSWORD_FOR");

	public static final String RESULT_OF_SIGNATURE_VERIFICATION
		= Messages.getString("GUI.RESULT_OF_VERIF");

	public static final String SIGNATURE_VERIFICATION_RESULTS
		= Messages.getString("GUI.VERIF_RESULT");

	public static final String SIGNED_BY
		= Messages.getString("GUI.SIGNED_BY");

	public static final String NUM_SIGNATURE
		= Messages.getString("GUI.NUM_SIGNATURE");

	/**
	 * Reads the GUI.DATE key; the constant's name and its key differ, so search by key when
	 * changing this text.
	 */
	public static final String	SIGNED_ON
		= Messages.getString("GUI.DATE");

	public static final String EMAIL_ADDRESS 
		= Messages.getString("GUI.EMAIL") ;

	public static final String CERTIFICATE_ISSUER
		= Messages.getString("GUI.CERT_ISSUER");
	
	public static final String VIEW_CERTIFICATES
		= Messages.getString("GUI.VIEW_CERTS");  	

	public static final String VIEW_NEXT
		= Messages.getString("GUI.VIEW_NEXT");  	
	
	/**
	 * Joins the GUI.VALID and GUI.DOC_NOT_ALTERED_ETC texts with nothing between them, so any
	 * space or punctuation must come from the message texts themselves; VERIFICATION_KO below is
	 * built the same way.
	 */
	public static final String VERIFICATION_OK
		= Messages.getString("GUI.VALID") + Messages.getString("GUI.DOC_NOT_ALTERED_ETC");

	public static final String VERIFICATION_KO
		= Messages.getString("GUI.INVALID") + Messages.getString("GUI.DOC_ALTERED_ETC");
	
	public static final String USER_CANCELLED
		= Messages.getString("GUI.CANCELLED");
}
