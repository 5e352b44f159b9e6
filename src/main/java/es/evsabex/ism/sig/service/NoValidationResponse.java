package es.evsabex.ism.sig.service;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * answer of a revocation check that gave nothing to refer to: adds no reference
 */
public class NoValidationResponse extends ValidationResponse {

	@Override
	public void addRevocationRefNode(Document doc, Node parent, String prefix, String ns) {
	}

}
