package es.evsabex.restclient;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves every external entity of the backend's XML responses to an empty
 * one.
 */
class DummyEntityResolver implements EntityResolver {
	public InputSource resolveEntity(String publicID, String systemID)
			throws SAXException {
		return new InputSource(new StringReader(""));
	}
}
