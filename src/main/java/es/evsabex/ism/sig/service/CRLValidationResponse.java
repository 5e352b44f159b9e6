package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Revocation status obtained from a CRL.
 */
public class CRLValidationResponse extends ValidationResponse
{
    private X509CRL crl;

    public CRLValidationResponse(X509CRL crl)
    {
        this.crl = crl;
    }

    /** @return the CRL that answered */
    public X509CRL getResponse()
    {
        return crl;
    }

    /**
     * Adds a XAdES CRLRef (digest, issuer, issue time) under the CRLRefs child of parent; nothing
     * when there is no CRL (the certificate names no distribution point).
     */
    @Override
    public void addRevocationRefNode(Document doc, Node parent, String prefix, String ns) throws ISMException
    {
        if (crl == null)
            return;
        try
        {
            Element crlRef = XMLDOMUtils.appendElement(doc, getOrAppend(doc, parent, "CRLRefs", prefix, ns), "CRLRef", null, prefix, ns);
            appendDigestAlgAndValue(doc, crlRef, crl.getEncoded(), prefix, ns);
            Element crlId = XMLDOMUtils.appendElement(doc, crlRef, "CRLIdentifier", null, prefix, ns);
            XMLDOMUtils.appendElement(doc, crlId, "Issuer", crl.getIssuerX500Principal().getName(), prefix, ns);
            XMLDOMUtils.appendElement(doc, crlId, "IssueTime", toDateTime(crl.getThisUpdate()), prefix, ns);
        }
        catch (Exception e)
        {
            throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "adding XAdES CRLRef");
        }
    }

    /** Returns the child of parent with the given local name, appending it first when missing. */
    static Element getOrAppend(Document doc, Node parent, String name, String prefix, String ns)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (name.equals(n.getLocalName()))
                return (Element) n;
        return XMLDOMUtils.appendElement(doc, parent, name, null, prefix, ns);
    }

    /** Appends a DigestAlgAndValue with the SHA-1 digest of the encoded response. */
    static void appendDigestAlgAndValue(Document doc, Element parent, byte[] encoded, String prefix, String ns) throws Exception
    {
        Element digestAlgAndValue = XMLDOMUtils.appendElement(doc, parent, "DigestAlgAndValue", null, prefix, ns);
        Element digestMethod = XMLDOMUtils.appendElement(doc, digestAlgAndValue, "DigestMethod", null, "ds", XMLDOMUtils.XMLDSIG_NS);
        digestMethod.setAttributeNS(null, "Algorithm", XMLDOMUtils.getSignatureAlgorithmFromHashName("SHA1").digestURI);
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(encoded);
        XMLDOMUtils.appendElement(doc, digestAlgAndValue, "DigestValue", new String(Base64.encode(digest)), "ds", XMLDOMUtils.XMLDSIG_NS);
    }

    /** Formats a date as xsd:dateTime. */
    static String toDateTime(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return DatatypeConverter.printDateTime(c);
    }
}
