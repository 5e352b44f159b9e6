/*
 * Wraps a BouncyCastle basic OCSP response and writes a XAdES OCSPRef for it into a DOM tree. The
 * OCSPRef goes under the OCSPRefs element that CRLValidationResponse.getOrAppend gives for parent.
 * It is built from the responder's identity, the production time and a digest of the response.
 * Date formatting and the digest also come from CRLValidationResponse helpers.
 */
package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Revocation status obtained from an OCSP responder.
 */
public class OCSPValidationResponse extends ValidationResponse
{
    private BasicOCSPResp response;

    public OCSPValidationResponse(BasicOCSPResp response)
    {
        this.response = response;
    }

    /** @return the OCSP response */
    public BasicOCSPResp getResponse()
    {
        return response;
    }

    /** Adds a XAdES OCSPRef (responder, production time, digest) under the OCSPRefs child of parent. */
    @Override
    public void addRevocationRefNode(Document doc, Node parent, String prefix, String ns) throws ISMException
    {
        try
        {
            // The nesting is OCSPRef, then OCSPIdentifier, then ResponderID. DigestAlgAndValue is
            // appended later, so it follows OCSPIdentifier.
            Element ocspRef = XMLDOMUtils.appendElement(doc, CRLValidationResponse.getOrAppend(doc, parent, "OCSPRefs", prefix, ns), "OCSPRef", null, prefix, ns);
            Element ocspId = XMLDOMUtils.appendElement(doc, ocspRef, "OCSPIdentifier", null, prefix, ns);
            Element responderId = XMLDOMUtils.appendElement(doc, ocspId, "ResponderID", null, prefix, ns);
            ResponderID id = response.getResponderId().toASN1Object();
            // A responder is identified either by name or by key hash. A name gives ByName with
            // its string form; otherwise ByKey holds the Base64 text of the key hash.
            if (id.getName() != null)
                XMLDOMUtils.appendElement(doc, responderId, "ByName", id.getName().toString(), prefix, ns);
            else
                XMLDOMUtils.appendElement(doc, responderId, "ByKey", new String(Base64.encode(id.getKeyHash())), prefix, ns);
            XMLDOMUtils.appendElement(doc, ocspId, "ProducedAt", CRLValidationResponse.toDateTime(response.getProducedAt()), prefix, ns);
            // The digest is taken over the full encoded OCSP response.
            CRLValidationResponse.appendDigestAlgAndValue(doc, ocspRef, response.getEncoded(), prefix, ns);
        }
        catch (Exception e)
        {
            // Any failure, including encoding errors from getEncoded, becomes one
            // ISMSystemException.
            throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "adding XAdES OCSPRef");
        }
    }
}
