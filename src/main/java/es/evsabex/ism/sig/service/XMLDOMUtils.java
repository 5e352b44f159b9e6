package es.evsabex.ism.sig.service;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers used to build the XAdES elements of an XML signature.
 */
public class XMLDOMUtils
{
    /** XML Signature namespace */
    public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    /** Digest and signature algorithm URIs for one hash name. */
    public static class SignatureAlgorithm
    {
        public final String digestURI;
        public final String signatureURI;

        SignatureAlgorithm(String digestURI, String signatureURI)
        {
            this.digestURI = digestURI;
            this.signatureURI = signatureURI;
        }
    }

    /**
     * Creates an element in the given namespace, named prefix:name (just name when prefix is null).
     */
    public static Element createElement(Document doc, String name, String prefix, String namespace)
    {
        return doc.createElementNS(namespace, prefix == null ? name : prefix + ":" + name);
    }

    /**
     * Creates an element, sets its text when text is not null and appends it to parent.
     */
    public static Element appendElement(Document doc, Node parent, String name, String text, String prefix, String namespace)
    {
        Element element = createElement(doc, name, prefix, namespace);
        if (text != null)
            element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    /**
     * Appends an element holding value only when value is not null.
     */
    public static Element appendIfNotNull(Document doc, Node parent, String name, String value, String prefix, String namespace)
    {
        if (value == null)
            return null;
        return appendElement(doc, parent, name, value, prefix, namespace);
    }

    /**
     * Gives the XML Signature URIs for a hash name such as "SHA1", "SHA-1" or "SHA256"
     * (RSA signatures). Unknown names give null.
     */
    public static SignatureAlgorithm getSignatureAlgorithmFromHashName(String hashName)
    {
        String name = hashName.toUpperCase().replace("-", "");
        if (name.equals("SHA1"))
            return new SignatureAlgorithm(XMLDSIG_NS + "sha1", XMLDSIG_NS + "rsa-sha1");
        if (name.equals("SHA256"))
            return new SignatureAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        if (name.equals("SHA384"))
            return new SignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#sha384", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
        if (name.equals("SHA512"))
            return new SignatureAlgorithm("http://www.w3.org/2001/04/xmlenc#sha512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
        return null;
    }
}
