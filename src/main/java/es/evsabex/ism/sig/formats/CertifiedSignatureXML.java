package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.sig.service.XMLDOMUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XML Signature (XMLDSig) made with JSR-105: enveloped or enveloping (core.XMLAttachMode) for
 * attached mode, or detached. Subclasses add references, objects and the steps that run after
 * signing (XAdES). Verification and parsing are those of CertifiedSignatureXMLXADES.
 */
public class CertifiedSignatureXML extends CertifiedSignatureXMLXADES
{
    /** Prefix of the XML Signature namespace */
    protected String namespacePrefix = "ds";

    /** Reference URI of the detached data */
    private static final String DETACHED_REFERENCE = "DetachedObjectReference";

    /** Digest and signature algorithm URIs from core.Digest */
    protected XMLDOMUtils.SignatureAlgorithm algorithm;

    /**
     * Creates an XML signature object.
     * @param prefs Global preferences
     * @throws ISMSystemException Invalid properties
     */
    public CertifiedSignatureXML(ISMPreferences prefs) throws ISMSystemException
    {
        super(prefs);
        // ds:Signature gets Id signatureID + "-" + randomSignature; the XAdES steps look it up as
        // "Signature-" + randomValue, so both suffixes are the same value.
        randomSignature = randomValue;
    }

    @Override
    public void create(InputStream dataToSign, CertifiedSignature.Mode mode, X509Certificate cert) throws ISMException
    {
        signatureMode = XmlSignMode.Detached;
        if (mode == CertifiedSignature.Mode.ATTACHED)
            signatureMode = ENVELOPING.equals(prefs.getStringProperty("core.XMLAttachMode", ENVELOPING)) ?
                XmlSignMode.Enveloping : XmlSignMode.Enveloped;

        openDevice();
        cert = setOrChooseCertificate(cert);
        signer = new CertificateWrapper(cert);
        // Validation also keeps the revocation answers that the XAdES C and XL steps write.
        signer.assertValidity(new Date());

        algorithm = XMLDOMUtils.getSignatureAlgorithmFromHashName(prefs.getDigestAlgorithm());
        if (algorithm == null)
            throw new ISMSystemException("SYSTEM.DIGEST_NOTSUPPORTED", null, prefs.getDigestAlgorithm());

        try
        {
            byte[] abData = ISMDocument.getByteArrayFromStream(dataToSign);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Node parent;
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            DOMSignContext signContext;

            if (signatureMode == XmlSignMode.Detached)
            {
                xmlDoc = dbf.newDocumentBuilder().newDocument();
                parent = xmlDoc.appendChild(xmlDoc.createElement(ROOT_TAG_DETACHED));
            }
            else
            {
                signedContent = ISMDocument.parseXmlStream(new ByteArrayInputStream(abData));
                if (signatureMode == XmlSignMode.Enveloped)
                {
                    xmlDoc = ISMDocument.parseXmlStream(new ByteArrayInputStream(abData));
                    parent = xmlDoc.getDocumentElement();
                }
                else
                {
                    xmlDoc = dbf.newDocumentBuilder().newDocument();
                    parent = xmlDoc;
                }
            }

            List<Reference> refs = new ArrayList<Reference>();
            addReferences(refs, fac, cert);
            List<XMLObject> objects = createObjects(fac, xmlDoc);

            SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(algorithm.signatureURI, null),
                refs, signedInfoID + "-" + randomSigInfo);

            KeyInfoFactory kif = fac.getKeyInfoFactory();
            keyInfo = kif.newKeyInfo(
                Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))),
                keyInfoID + "-" + randomCertificate);

            XMLSignature signature = fac.newXMLSignature(si, keyInfo, objects,
                signatureID + "-" + randomSignature, "SignatureValue-" + randomSigValue);

            signContext = new DOMSignContext(getMatchingPrivateKey(cert), parent);
            signContext.setDefaultNamespacePrefix(namespacePrefix);
            if (signatureMode == XmlSignMode.Detached)
                signContext.setURIDereferencer(new DetachedObjectDereferencer(new ByteArrayInputStream(abData)));
            signature.sign(signContext);
            signedInfo = si;

            addTimeStampIfRequired(xmlDoc);
            addCompleteCertificateAndRevocationRefsIfRequired(xmlDoc);
            addSigAndRefsTimestamp(xmlDoc);
            addCertificateAndRevocationValues(xmlDoc);
        }
        catch (ISMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "Creating XML Signature");
        }
    }

    /** Adds the reference to the signed data */
    protected void addReferences(List<Reference> refs, XMLSignatureFactory fac, X509Certificate cert)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        DigestMethod dm = fac.newDigestMethod(algorithm.digestURI, null);
        String id = referencia + randomData;
        if (signatureMode == XmlSignMode.Enveloped)
            refs.add(fac.newReference("", dm,
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, id));
        else if (signatureMode == XmlSignMode.Enveloping)
            refs.add(fac.newReference("#" + ENVELOPED_DATA_ID, dm, null, null, id));
        else
            refs.add(fac.newReference(DETACHED_REFERENCE, dm, null, null, id));
    }

    /** Creates the ds:Object elements; in enveloping mode the one that holds the signed data */
    protected List<XMLObject> createObjects(XMLSignatureFactory fac, Document doc) throws ISMException
    {
        List<XMLObject> objects = new ArrayList<XMLObject>();
        if (signatureMode == XmlSignMode.Enveloping)
        {
            Node data = doc.importNode(signedContent.getDocumentElement(), true);
            objects.add(fac.newXMLObject(Collections.singletonList(new DOMStructure(data)), ENVELOPED_DATA_ID, null, null));
        }
        return objects;
    }

    /** Adds the signature time stamp when the profile needs it */
    protected void addTimeStampIfRequired(Document doc) throws XMLSignatureException
    {
    }

    /** Adds the certificate and revocation references when the profile needs them */
    protected void addCompleteCertificateAndRevocationRefsIfRequired(Document doc) throws XMLSignatureException
    {
    }

    /** Adds the time stamp over the signature and the references when the profile needs it */
    protected void addSigAndRefsTimestamp(Document doc) throws XMLSignatureException
    {
    }

    /** Adds the certificate and revocation values when the profile needs them */
    protected void addCertificateAndRevocationValues(Document doc) throws XMLSignatureException
    {
    }
}
