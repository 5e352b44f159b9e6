package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * answer of one revocation check (CRL, OCSP or none) for one certificate of a chain
 */
public abstract class ValidationResponse {

	/**
	 * appends to parent the XAdES reference (CRLRef, OCSPRef) to this answer, if it has one
	 * 
	 * @param doc
	 *            document that owns the new nodes
	 * @param parent
	 *            node the reference is appended to
	 * @param prefix
	 *            prefix of the new elements
	 * @param ns
	 *            name space of the new elements
	 */
	public abstract void addRevocationRefNode(Document doc, Node parent, String prefix, String ns) throws ISMException;

}
