/*
 * Defines the sig module name and three service key strings, shared as interface constants.
 */
package es.evsabex.ism.sig.service;

abstract public interface SigServices {

	static final String MODULE_NAME = "sig";

	static final String KEY_VERIFICATION 	= "Verification";
	static final String KEY_IDENTITY 		= "Identity";
	static final String KEY_TIMESTAMP 		= "TimeStamping";

}
