// Stand-in for the MITyC XAdES library (es.mityc.*, not on Maven Central): only the members ISM calls.
package es.mityc.firmaJava.libreria.xades;

import es.mityc.firmaJava.role.SimpleClaimedRole;
import es.mityc.javasign.xml.refs.ObjectToSign;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes an enveloped XAdES-BES signature (RSA-SHA256) of a whole XML document with the JSR-105 API.
 */
public class FirmaXML
{
    private static final String DS_NS = XMLSignature.XMLNS;
    private static final String PREFIX = "etsi";

    /**
     * Signs the document of data; the signature is appended to its root element.
     * @return the signed Document first
     */
    public Object[] signFile(X509Certificate cert, DataToSign data, PrivateKey key) throws Exception
    {
        // Unlike the MITyC library, which builds the signature form chosen with setXadesFormat and
        // honours setEnveloped, this stub never reads the format, the enveloped flag, the XML
        // encoding or the object held by each ObjectToSign: it always appends the same enveloped
        // XAdES-BES signature over the whole document to its root element.
        Document doc = data.getDocument();
        String ns = data.getEsquema().getSchemaUri();
        String sigId = "Signature" + new Random().nextInt(1000000);
        String refId = sigId + "-Reference";
        String spId = sigId + "-SignedProperties";

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        DigestMethod dm = fac.newDigestMethod(DigestMethod.SHA256, null);

        Element qp = doc.createElementNS(ns, PREFIX + ":QualifyingProperties");
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + PREFIX, ns);
        qp.setAttributeNS(null, "Target", "#" + sigId);
        Element sp = append(qp, ns, "SignedProperties", null);
        sp.setAttributeNS(null, "Id", spId);
        sp.setIdAttributeNS(null, "Id", true);

        Element ssp = append(sp, ns, "SignedSignatureProperties", null);
        append(ssp, ns, "SigningTime", DatatypeConverter.printDateTime(Calendar.getInstance()));
        Element certElem = append(append(ssp, ns, "SigningCertificate", null), ns, "Cert", null);
        Element certDigest = append(certElem, ns, "CertDigest", null);
        append(certDigest, DS_NS, "DigestMethod", null).setAttributeNS(null, "Algorithm", DigestMethod.SHA256);
        append(certDigest, DS_NS, "DigestValue",
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
        Element issuerSerial = append(certElem, ns, "IssuerSerial", null);
        append(issuerSerial, DS_NS, "X509IssuerName", cert.getIssuerX500Principal().getName());
        append(issuerSerial, DS_NS, "X509SerialNumber", cert.getSerialNumber().toString());
        if (data.isAddPolicy())
            append(append(ssp, ns, "SignaturePolicyIdentifier", null), ns, "SignaturePolicyImplied", null);
        if (!data.getClaimedRoles().isEmpty())
        {
            Element claimedRoles = append(append(ssp, ns, "SignerRole", null), ns, "ClaimedRoles", null);
            for (SimpleClaimedRole role : data.getClaimedRoles())
                append(claimedRoles, ns, "ClaimedRole", role.getRole());
        }

        Element sdop = append(sp, ns, "SignedDataObjectProperties", null);
        for (ObjectToSign object : data.getObjects())
        {
            Element dof = append(sdop, ns, "DataObjectFormat", null);
            dof.setAttributeNS(null, "ObjectReference", "#" + refId);
            append(dof, ns, "Description", object.getDescription());
            append(dof, ns, "MimeType", object.getMimeType());
        }

        List<Reference> refs = new ArrayList<Reference>();
        refs.add(fac.newReference("", dm,
            Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, refId));
        refs.add(fac.newReference("#" + spId, dm, null, "http://uri.etsi.org/01903#SignedProperties", null));

        SignedInfo si = fac.newSignedInfo(
            fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
            fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), refs);
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
        XMLSignature signature = fac.newXMLSignature(si, ki,
            Collections.singletonList(fac.newXMLObject(Collections.singletonList(new DOMStructure(qp)), null, null, null)),
            sigId, sigId + "-SignatureValue");

        DOMSignContext context = new DOMSignContext(key, doc.getDocumentElement());
        context.setDefaultNamespacePrefix("ds");
        signature.sign(context);
        return new Object[] { doc };
    }

    /** Appends a child element (ds: or etsi: prefixed) with optional text. */
    private static Element append(Element parent, String ns, String name, String text)
    {
        Element e = parent.getOwnerDocument().createElementNS(ns, (DS_NS.equals(ns) ? "ds:" : PREFIX + ":") + name);
        if (text != null)
            e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }
}
