/*
 * Single-method contract for objects that render themselves as an XML string.
 */
package es.evsabex.ism.core.general;

public interface XMLConvertible {

	public abstract String encodeXML();
	
}
