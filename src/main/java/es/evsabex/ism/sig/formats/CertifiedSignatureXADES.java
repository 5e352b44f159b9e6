/*
 * Builds and reads XAdES XML signatures on top of CertifiedSignatureXML. The constructor reads the
 * profile, the signer role and the policy from the preferences. During signing, two extra
 * references are added, and a QualifyingProperties object carries the signed properties plus an
 * UnsignedSignatureProperties container when the profile needs unsigned data. Later overridden
 * steps fill that container with a signature timestamp, certificate and revocation refs, a
 * SigAndRefs timestamp and encapsulated values. Those steps share the unsignedSignatureProperties,
 * aCertChain and signedNode fields, so createObjects must run before them and the refs step before
 * the values step. parse turns every ds:Signature of a document into a signer certificate with its
 * signing time.
 */
package es.evsabex.ism.sig.formats;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.DateUtils;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapperWithSigningTime;
import es.evsabex.ism.core.pki.CertificateWrapperWithSigningTimeComparer;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.TSAClient;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.sig.service.CRLValidationResponse;
import es.evsabex.ism.sig.service.IdentityService;
import es.evsabex.ism.sig.service.OCSPValidationResponse;
import es.evsabex.ism.sig.service.ValidationResponse;
import es.evsabex.ism.sig.service.XMLDOMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * El formato XADES añade información de firma al documento firmado, conteniendo todos los
 * certificados que justifican la firma, y por tanto, no requiere el certificado del firmante
 * para la validación de la firma
 */
public class CertifiedSignatureXADES extends CertifiedSignatureXML
{
    /** XML Namespace XADES */
    static String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    /** XML Namespace de las referencias XADES */
    static String XADES_NS_REFS = "http://uri.etsi.org/01903#";

    /** XML prefijo de Namespace XADES */
    String xadesNamespacePrefix = "xades";

    /** Perfil seguido */
    private XadesProfile profile = XadesProfile.BES;

    /** Rol del firmante */
    private String signerRole = null;

    /** Lugar de la firma */
    private SignaturePlace signaturePlace = null;

    /** Política de firma */
    private Policy policy = null;

    /**
     * Chain returned by the identity service with its first entry removed, set by
     * addCompleteCertificateAndRevocationRefsIfRequired. addCertificateAndRevocationValues
     * iterates it, so the refs step must have run on this object first. For example, a chain of
     * three certificates leaves two here.
     */
    private List<X509Certificate> aCertChain = null;
    /**
     * Cached ds:Signature element whose Id equals "Signature-" + randomValue. obtainSignatureNode
     * sets it once, and no shown code clears it, so later lookups return the same node.
     */
    private Node signedNode = null;
    /**
     * Container created by addUnsignedSignatureProperties during createObjects, only when the
     * profile asks for a signature timestamp, revocation information or a SigAndRefs timestamp.
     * The later unsigned-property steps append their elements to it.
     */
    private Node unsignedSignatureProperties = null;

    static
    {
        // The xmlsec canonicalizers must be registered before Canonicalizer.getInstance
        org.apache.xml.security.Init.init();
    }

    /**
     * Each path starts at ds:Signature. Callers pass it to obtainRecursively together with a
     * Signature node they already hold and 1 as the third argument.
     */
    private static final String [] SignatureValuePath = new String [] {"ds:Signature", "ds:SignatureValue"};
    private static final String [] CompleteCertificateRefsPath = new String [] {"ds:Signature", "ds:Object", "xades:QualifyingProperties", "xades:UnsignedProperties", "xades:UnsignedSignatureProperties", "xades:CompleteCertificateRefs"};
    private static final String [] CompleteRevocationRefsPath = new String [] {"ds:Signature", "ds:Object", "xades:QualifyingProperties", "xades:UnsignedProperties", "xades:UnsignedSignatureProperties", "xades:CompleteRevocationRefs"};
    private static final String [] CanonicalizationPath = new String [] {"ds:Signature", "ds:SignedInfo", "ds:CanonicalizationMethod"};
    private static final String [] SignatureTimeStampPath = new String [] {"ds:Signature", "ds:Object", "xades:QualifyingProperties", "xades:UnsignedProperties", "xades:UnsignedSignatureProperties", "xades:SignatureTimeStamp"};
    private static final String [] X509SigningTimePath = new String [] {"ds:Signature", "ds:Object", "xades:QualifyingProperties", "xades:SignedProperties", "xades:SignedSignatureProperties", "xades:SigningTime"};
    /**
     * This path runs through SigAndRefsTimeStamp, which exists only after addSigAndRefsTimestamp
     * has appended it. A lookup made before that step finds nothing.
     */
    private static final String [] SigAndRefsEncapsulatedTimeStampPath = new String [] {"ds:Signature", "ds:Object", "xades:QualifyingProperties", "xades:UnsignedProperties", "xades:UnsignedSignatureProperties", "xades:SigAndRefsTimeStamp", "xades:EncapsulatedTimeStamp"};

    /**
     * Creates an XADES signature object.
     * @param prefs Global preferences
     * @throws ISMSystemException Invalid properties
     */
    public CertifiedSignatureXADES(ISMPreferences prefs) throws ISMSystemException
    {
        // readDefaults uses the inherited prefs field, so it must run after the superclass
        // constructor has stored the preferences.
        super(prefs);
        // Any invalid profile name stops construction with ISMSystemException. Values read here
        // can be overridden afterwards through the public setters.
        readDefaults();
    }

    /**
     * Read the preferences related to XADES signatures.
     *
     * @throws ISMSystemException When there's any error with the properties.
     */
    private void readDefaults() throws ISMSystemException
    {
        // The defaults are the "BES" profile with EPES off. For example, an unset property gives
        // "BES". An unknown name such as "XYZ" makes getInstance return null, which is reported
        // below as an undefined property.
        String profile = prefs.getStringProperty("sig.Xades.Profile", "BES");
        boolean epesActive = prefs.getBooleanProperty("sig.Xades.EPESActive", false);
        XadesProfile xadesProfile = XadesProfile.getInstance(profile);
        if (xadesProfile == null)
            throw new ISMSystemException("SYSTEM.PROPERTY_UNDEFINED", null, "sig.Xades.Profile");
        // The EPES switch is stored in the profile object before it is kept.
        // hasSignaturePolicyIdentifier later decides from it whether the policy element is
        // written.
        xadesProfile.setSignaturePolicyIdentifier(epesActive);

        setProfile(xadesProfile);

        // A null role, the default, means no SignerRole element is written.
        String role = prefs.getStringProperty("sig.Xades.SignerRole", null);
        setSignerRole(role);

        try
        {
            // This read has no default value. Any ISMException thrown in this block, including one
            // from a Policy constructor, lands in the catch below and leaves the policy null.
            String policyUrl = prefs.getStringProperty("sig.Xades.PolicyUrl");
            String policyDesc = prefs.getStringProperty("sig.Xades.PolicyDescription", "");
            Policy p;
            // Only the description "facturae31" uses the four-argument constructor with the fixed
            // hash literal. Every other description, including the empty default, uses the
            // three-argument form.
            if ("facturae31".equals(policyDesc)) {
                String hashPolicy = "Ohixl6upD6av8N7pEvDABhEL6hM=";
                p = new Policy(policyUrl, policyDesc, prefs.getDigestAlgorithm(), hashPolicy);
            }
            else {
                p = new Policy(policyUrl, policyDesc, prefs.getDigestAlgorithm());
            }
            setPolicy(p);
        }
        catch (ISMException e)
        {
            // A null policy makes addSignedSignatureProperties skip SignaturePolicyIdentifier,
            // even when EPES is active.
            setPolicy(null);
        }

    }

    /**
     * Sets the Location of the Signature
     * @param signaturePlace New Location
     */
    public void setSignaturePlace(SignaturePlace signaturePlace)
    {
            // No validation is done here. Null means no SignatureProductionPlace element is
            // written.
            this.signaturePlace = signaturePlace;
    }

    /**
     * Sets the XADES profile
     * @param profile The new Profile
     */
    public void setProfile(XadesProfile profile)
    {
        // The value must not be null, because every signing step calls profile methods without a
        // null check.
        this.profile = profile;
    }

    /**
     * Sets the signer role
     * @param signerRole The new role
     */
    public void setSignerRole(String signerRole)
    {
        // Null suppresses the SignerRole element. Any other string is written as the single
        // ClaimedRole.
        this.signerRole = signerRole;
    }

    /**
     * Sets the signature policy
     * @param policy The new policy
     */
    public void setPolicy(Policy policy)
    {
        // Null suppresses SignaturePolicyIdentifier regardless of the profile.
        this.policy = policy;
    }

    @Override
    protected void addReferences(List<Reference> refs, XMLSignatureFactory fac, X509Certificate cert)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        // The superclass references come first, then two more are appended, each digested with
        // algorithm.digestURI and with no transforms.
        super.addReferences(refs, fac, cert);

        Reference ref2 =
            fac.newReference ("#" + signedPropID + "-" + randomSigProp,
                fac.newDigestMethod(algorithm.digestURI, null),
                null,
                XADES_NS_REFS + "SignedProperties", null);

        // This reference has no Type and points at an element whose Id is keyInfoID + "-" +
        // randomCertificate. That element is not built in this class.
        Reference ref3 =
            fac.newReference ("#" + keyInfoID + "-" + randomCertificate,
                fac.newDigestMethod(algorithm.digestURI, null),
                null, null, null);

        refs.add(ref2);
        refs.add(ref3);
    }

    @Override
    protected List<XMLObject> createObjects(
        XMLSignatureFactory fac,
        Document doc)
        throws ISMException
    {
        try
        {
            // The superclass objects keep their position, and the QualifyingProperties object is
            // added after them.
            List<XMLObject> xmlObjects = super.createObjects(fac, doc);
            Element QPElement =                                         // <QualifyingProperties>
                XMLDOMUtils.createElement(doc, "QualifyingProperties", xadesNamespacePrefix, XADES_NS);
            // The xades prefix is declared explicitly on QualifyingProperties so it resolves
            // inside this subtree when it is serialized or canonicalized.
            QPElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES_NS);
            // Target names the signature element through its Id, signatureID + "-" +
            // randomSignature, with a leading "#".
            QPElement.setAttributeNS(null, "Target", "#" + signatureID + "-" + randomSignature);

            Element SPElement =                                         //   <SignedProperties>
                XMLDOMUtils.createElement(doc, "SignedProperties", xadesNamespacePrefix, XADES_NS);
            SPElement.setAttributeNS(null, "Id", signedPropID + "-" + randomSigProp);
            // The Id attribute is registered as a DOM ID so that the "#..." reference built in
            // addReferences can be resolved by ID lookup when SignedProperties is digested.
            // Without it, dereferencing that fragment can fail.
            Attr idAttr = SPElement.getAttributeNode("Id");
            SPElement.setIdAttributeNode(idAttr, true);
            QPElement.appendChild(SPElement);

            // SignedSignatureProperties is added before SignedDataObjectProperties, the order the
            // XAdES schema expects inside SignedProperties.
            addSignedSignatureProperties(fac, doc, xadesNamespacePrefix, SPElement);
            addSignedDataObjectProperties(fac, doc, xadesNamespacePrefix, SPElement);

            Element UPElement =                                         //   <UnsignedProperties>
                XMLDOMUtils.createElement(doc, "UnsignedProperties", xadesNamespacePrefix, XADES_NS);

            // UnsignedProperties is appended whatever the profile is. When no unsigned feature is
            // needed, it stays empty.
            addUnsignedSignatureProperties(doc, xadesNamespacePrefix, UPElement);

            QPElement.appendChild(UPElement);

            DOMStructure qualifPropStruct = new DOMStructure(QPElement);
            List<DOMStructure> domStrucList = new ArrayList<DOMStructure>();

            domStrucList.add(qualifPropStruct);

            // The object gets no Id, MIME type or encoding and wraps only the QualifyingProperties
            // element.
            XMLObject object =
                fac.newXMLObject(domStrucList, null, null, null);

            // A null list from the superclass is replaced by a one-element list. Otherwise the
            // object is appended to the list that was returned.
            if (xmlObjects == null) {
                xmlObjects = Collections.singletonList(object);
            }
            else {
                xmlObjects.add(object);
            }

            return xmlObjects;
        }
        catch (XMLSignatureException e)
        {
            // Only XMLSignatureException is wrapped here, into ISMSystemException with its cause.
            // ISMException from the helpers propagates unchanged.
            throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "createXMLSignature");
        }
    }

    /** Adds the Xades Signed Signature Properties tags */
    private void addSignedSignatureProperties(
        XMLSignatureFactory fac,
        Document doc,
        String prefix,
        Element spElement)
    throws ISMException
    {
        // The children follow the schema sequence: SigningTime, SigningCertificate, the optional
        // SignaturePolicyIdentifier, SignatureProductionPlace and SignerRole.
        Element sspElement =                                                        //     <SignedSignatureProperties>
        XMLDOMUtils.appendElement(doc, spElement, "SignedSignatureProperties", null, prefix, XADES_NS);

        // Signing time
        String formattedDate = getCurrentDateFormatted();
        // The signing time is taken when the object is built, not when the signature value is
        // computed.
        XMLDOMUtils.appendElement(doc, sspElement, "SigningTime", formattedDate, prefix, XADES_NS);

        // SigningCertificate
        Element signCertElem = XMLDOMUtils.appendElement(doc, sspElement, "SigningCertificate", null, prefix, XADES_NS);

        // The signing certificate is described by its digest and its issuer and serial, as built
        // in addCertElement.
        addCertElement(doc, signCertElem, signer.getCertificate(), prefix, XADES_NS);

        // SignaturePolicyIdentifier is written only when the profile asks for it and a policy was
        // built. A failed policy read in readDefaults leaves policy null, so the element is omitted.
        if (profile.hasSignaturePolicyIdentifier() && policy != null)
        {
            // Nesting is SignaturePolicyIdentifier, then SignaturePolicyId, then SigPolicyId
            // holding Identifier and Description, then SigPolicyHash.
            Element signPolicyIdentifierElement =
            XMLDOMUtils.createElement(doc, "SignaturePolicyIdentifier", prefix, XADES_NS);
            sspElement.appendChild(signPolicyIdentifierElement);

            Element signPolicyIdElement =
            XMLDOMUtils.createElement(doc, "SignaturePolicyId", prefix, XADES_NS);
            signPolicyIdentifierElement.appendChild(signPolicyIdElement);

            Element sigPolicyId =
            XMLDOMUtils.createElement(doc, "SigPolicyId", prefix, XADES_NS);
            signPolicyIdElement.appendChild(sigPolicyId);

            XMLDOMUtils.appendIfNotNull(doc, sigPolicyId, "Identifier", policy.identifier, prefix, XADES_NS);
            XMLDOMUtils.appendIfNotNull(doc, sigPolicyId, "Description", policy.description, prefix, XADES_NS);

            // <SigPolicyHash>
            Element sigPolicyHash =
             XMLDOMUtils.appendElement(doc, signPolicyIdElement, "SigPolicyHash", null, prefix, XADES_NS);

            // DigestMethod and DigestValue use the inherited namespacePrefix and the XML-DSig
            // namespace rather than xades, as in addCertElement.
            Element digestMethod =
            XMLDOMUtils.appendElement(doc, sigPolicyHash, "DigestMethod", null, namespacePrefix, "http://www.w3.org/2000/09/xmldsig#");
            digestMethod.setAttributeNS(null, "Algorithm", policy.digestAlgorithmURI);

             // DigestValue carries the Policy's precomputed base64 hash as given. Nothing is
             // hashed here.
             XMLDOMUtils.appendElement(doc, sigPolicyHash, "DigestValue", policy.base64DigestValue, namespacePrefix, "http://www.w3.org/2000/09/xmldsig#");
        }

        // The element is appended whenever a place is set. Each of the four fields goes through
        // appendIfNotNull.
        if (signaturePlace != null)
        {
            Element signPlaceElem =                                                 //         <SignatureProductionPlace>
                XMLDOMUtils.appendElement(doc, sspElement, "SignatureProductionPlace", null, prefix, XADES_NS);

            XMLDOMUtils.appendIfNotNull(doc, signPlaceElem, "City", signaturePlace.city, prefix, XADES_NS);
            XMLDOMUtils.appendIfNotNull(doc, signPlaceElem, "StateOrProvince", signaturePlace.stateOrProvince, prefix, XADES_NS);
            XMLDOMUtils.appendIfNotNull(doc, signPlaceElem, "PostalCode", signaturePlace.postalCode, prefix, XADES_NS);
            XMLDOMUtils.appendIfNotNull(doc, signPlaceElem, "CountryName", signaturePlace.countryName, prefix, XADES_NS);
        }

        // Exactly one ClaimedRole is written, holding the whole role string.
        if (signerRole != null)
        {
            Element signerRoleElem =
            XMLDOMUtils.appendElement(doc, sspElement, "SignerRole", null, prefix, XADES_NS);

            Element claimedRolesElem =
            XMLDOMUtils.appendElement(doc, signerRoleElem, "ClaimedRoles", null, prefix, XADES_NS);

            XMLDOMUtils.appendElement(doc, claimedRolesElem, "ClaimedRole", signerRole, prefix, XADES_NS);
        }

    }

    /** Adds the UnsignedSignatureProperties tag when the profile needs unsigned properties */
    private void addUnsignedSignatureProperties(
        Document doc,
        String prefix,
        Element UPElement)
    throws ISMException, XMLSignatureException
    {
        // The check is an OR of three flags. For example, a profile with only revocation
        // information still gets the container that the refs step later needs.
        if (profile.hasSignatureTimeStamp() || profile.hasRevocationInformation() || profile.hasSigAndRefsTimestamp())
        {
            unsignedSignatureProperties =
            XMLDOMUtils.createElement(doc, "UnsignedSignatureProperties", xadesNamespacePrefix, XADES_NS);
            UPElement.appendChild(unsignedSignatureProperties);
        }
    }

    @Override
    protected void addTimeStampIfRequired(Document doc) throws XMLSignatureException
    {

        // Profiles without a signature timestamp return before any preference is read or the
        // document is touched.
        if (! profile.hasSignatureTimeStamp()) return;

        // Both preference checks happen before the document is changed, so a missing setting adds
        // nothing to the document.
        if (! prefs.getBooleanProperty("core.TSAClientActive", false))
        {
            // throw exception, timestamp property not activated
            throw new XMLSignatureException("Timestamping required but not activated in the properties file");
        }

        // The URL is only checked for presence here. TSAClient receives the whole preferences
        // object.
        String tsaUrl = prefs.getStringProperty("core.TSAUrl", null);
        if (tsaUrl == null)
        {
            // throw exception, timestamp property not set
            throw new XMLSignatureException("TSA Url required but not specified in properties file");
        }

        Node signatureNode = obtainSignatureNode(doc);

        Node signatureValueNode = obtainRecursively(signatureNode,  SignatureValuePath,  1);
        Node canonicalizationMethod = obtainRecursively(signatureNode, CanonicalizationPath, 1);

        // A null container means createObjects did not create UnsignedSignatureProperties for this
        // object's profile.
        if ( (unsignedSignatureProperties == null ) ||
            (signatureValueNode == null) ||
            (canonicalizationMethod == null )
        )
        {
            throw new XMLSignatureException("Unexpected XML content found during timestamping");
        }

        // Creates EncapsulatedTimestamp and SignatureTimeStamp nodes
        Element encapsulatedTimeStamp = XMLDOMUtils.createElement(doc, "EncapsulatedTimeStamp", xadesNamespacePrefix, XADES_NS);

        // SignatureTimeStamp holds a copy of the signature's CanonicalizationMethod, followed by
        // EncapsulatedTimeStamp. The element is appended before the TSA is contacted, and the
        // token text is filled in afterwards.
        Element signatureTimestamp = XMLDOMUtils.createElement(doc, "SignatureTimeStamp", xadesNamespacePrefix, XADES_NS);
        // A shallow clone copies the element and its Algorithm attribute but none of its children.
        signatureTimestamp.appendChild(canonicalizationMethod.cloneNode(false));
        signatureTimestamp.appendChild(encapsulatedTimeStamp);
        // The Id is timeStampID + "-" + randomValue.
        signatureTimestamp.setAttributeNS(null, "Id", timeStampID+ "-" + randomValue);

        unsignedSignatureProperties.appendChild(signatureTimestamp);

        // Add timestamp response to the EncapsulatedTimeStamp tag
        try
        {
            // SHA-256 is fixed here, whatever digest algorithm the policy uses. Only the digest of
            // the canonicalized SignatureValue element is sent to the TSA.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // The Algorithm attribute of the signature's own CanonicalizationMethod selects the
            // canonicalizer, so the timestamped bytes use the same canonicalization as SignedInfo.
            Canonicalizer c14n = Canonicalizer.getInstance(canonicalizationMethod.getAttributes().getNamedItem("Algorithm").getTextContent());
            byte [] canonicalizedData = c14n.canonicalizeSubtree(signatureValueNode);

            TSAClient tsaCl = new TSAClient(prefs);
            // The TSA receives the 32-byte SHA-256 digest. The returned token's encoded form is
            // base64-encoded into the EncapsulatedTimeStamp text.
            TimeStampToken response = tsaCl.generateTimeStamp(messageDigest.digest(canonicalizedData));
            encapsulatedTimeStamp.setTextContent(new String(Base64.encode(response.getEncoded())));

        }
        catch (InvalidCanonicalizerException e1) {
            // Each checked failure is turned into XMLSignatureException carrying only the message
            // text. The cause is not chained.
            throw new XMLSignatureException("Could not Canonicalize Data: " + e1.getMessage());
        }
        catch (CanonicalizationException e2) {
            throw new XMLSignatureException("An error occured during canonicalization: " + e2.getMessage());
        }
        catch (NoSuchAlgorithmException e3) {
            throw new XMLSignatureException("Algorithm not found: " + e3.getMessage());
        }
        catch (IOException e4) {
            throw new XMLSignatureException("IO Error obtaining timestamp: " + e4.getMessage());
        }
        catch (ISMSystemException e5) {
            throw new XMLSignatureException("Exception obtaining timestamp: " + e5.getMessage());
        }
    }

    /** Adds the CompleteCertificateRefs and CompleteRevocationRefs nodes for the XadesXL signature */
    @Override
    protected void addCompleteCertificateAndRevocationRefsIfRequired(Document doc) throws XMLSignatureException
    {
        // Profiles without revocation information add nothing. When the flag is set, the container
        // exists, because this flag is one of the three tested in addUnsignedSignatureProperties.
        if (profile.hasRevocationInformation())
        {

            try
            {
                Node signatureNode = obtainSignatureNode(doc);

                Element completeCertRefsNode =                                     //     <CompleteCertificateRefs>
                XMLDOMUtils.createElement(doc, "CompleteCertificateRefs", xadesNamespacePrefix, XADES_NS);
                // Both refs elements get Ids built from their own ID constant and randomValue.
                // They are appended before they are filled, so the path lookup below can find
                // CompleteRevocationRefs.
                completeCertRefsNode.setAttributeNS(null, "Id", completeCertRefsID + "-" + randomValue);
                unsignedSignatureProperties.appendChild(completeCertRefsNode);

                Element completeRevocationRefs =                                   //     <CompleteRevocationRefs>
                XMLDOMUtils.createElement(doc, "CompleteRevocationRefs", xadesNamespacePrefix, XADES_NS);
                completeRevocationRefs.setAttributeNS(null, "Id", completeRevRefsID + "-" + randomValue);
                unsignedSignatureProperties.appendChild(completeRevocationRefs);


                // The identity service is loaded through ServiceBroker under group "sig" and name
                // "Identity".
                ServiceBroker broker = ServiceBroker.getInstance();
                IdentityService idServ = (IdentityService)broker.loadService(prefs, "sig", "Identity");

                // The chain is requested for the signer's DER-encoded certificate, and its first
                // entry is dropped. For example, a chain of three gives two Cert elements here and
                // two encapsulated certificates in addCertificateAndRevocationValues.
                aCertChain = idServ.getCertChainList(signer.getCertificate().getEncoded());
                aCertChain.remove(0);

                for (X509Certificate x509Cert : aCertChain)
                {
                    // The literal "xades" prefix is used here, which equals the default
                    // xadesNamespacePrefix.
                    addCertElement(doc, completeCertRefsNode, x509Cert, "xades", XADES_NS);
                }

                // Each revocation response adds its own ref node to CompleteRevocationRefs, in the
                // order of the signer's response list.
                Node completeRevRefsNode  = obtainRecursively(signatureNode,  CompleteRevocationRefsPath,  1);

                for (ValidationResponse response : signer.getRevocationResponses().getList())
                {
                    response.addRevocationRefNode(doc, completeRevRefsNode, "xades", XADES_NS);
                }
            }
            catch (ISMSystemException e)
            {
                // Every caught type becomes the same XMLSignatureException. Unlike the timestamp
                // methods, these keep the cause.
                throw new XMLSignatureException("Error adding certificate and revocation references", e);
            }
            catch (ISMParametersException e)
            {
                throw new XMLSignatureException("Error adding certificate and revocation references", e);
            }
            catch (CertificateEncodingException e)
            {
                throw new XMLSignatureException("Error adding certificate and revocation references", e);
            }
            catch (ISMCertificateException e)
            {
                throw new XMLSignatureException("Error adding certificate and revocation references", e);
            }
            catch (ISMException e)
            {
                throw new XMLSignatureException("Error adding certificate and revocation references", e);
            }

        }

    }

    /** Adds the SigAndRefs timestamp to the document */
    @Override
    protected void addSigAndRefsTimestamp(Document doc) throws XMLSignatureException
    {

        // Returns early unless the profile asks for a SigAndRefs timestamp. The TSA checks below
        // mirror those in addTimeStampIfRequired.
        if (! profile.hasSigAndRefsTimestamp()) return;

        if (! prefs.getBooleanProperty("core.TSAClientActive", false))
        {
            // throw exception, timestamp property not activated
            throw new XMLSignatureException("Timestamping required but not activated in the properties file");
        }

        String tsaUrl = prefs.getStringProperty("core.TSAUrl", null);
        if (tsaUrl == null)
        {
            // throw exception, timestamp property not set
            throw new XMLSignatureException("TSA Url required but not specified in properties file");
        }

        Node signatureNode = obtainSignatureNode(doc);

        Node signatureValueNode = obtainRecursively(signatureNode, SignatureValuePath,  1);
        Node canonicalizationMethod = obtainRecursively( signatureNode, CanonicalizationPath, 1);

        Element encapsulatedTimeStamp = XMLDOMUtils.createElement(doc, "EncapsulatedTimeStamp", xadesNamespacePrefix, XADES_NS);

        // The element is built like SignatureTimeStamp, with a shallow CanonicalizationMethod copy
        // and an empty EncapsulatedTimeStamp, and its Id comes from sigAndRefTimeStampID.
        Element sigAndRefsTimeStamp = XMLDOMUtils.createElement(doc, "SigAndRefsTimeStamp", xadesNamespacePrefix, XADES_NS);
        sigAndRefsTimeStamp.appendChild(canonicalizationMethod.cloneNode(false));
        sigAndRefsTimeStamp.appendChild(encapsulatedTimeStamp);
        sigAndRefsTimeStamp.setAttributeNS(null, "Id", sigAndRefTimeStampID+ "-" + randomValue);

        unsignedSignatureProperties.appendChild(sigAndRefsTimeStamp);

        // Campos para calcular el SigAndRefsTimeStamp
        Node signatureTimeStampNode = obtainRecursively(signatureNode, SignatureTimeStampPath,  1);
        Node completeCertRefsNode = obtainRecursively(signatureNode, CompleteCertificateRefsPath,  1);
        Node completeRevRefsNode = obtainRecursively(signatureNode, CompleteRevocationRefsPath,  1);
        // This is looked up only after sigAndRefsTimeStamp is appended above, because the path runs through the
        // SigAndRefsTimeStamp element that was just added.
        Node encapsulatedSigAndRefsTimeStampNode = obtainRecursively(signatureNode, SigAndRefsEncapsulatedTimeStampPath,  1);

        // All three inputs to the digest must already be in the document. If the signature
        // timestamp or refs steps were skipped, this throws instead of timestamping partial data.
        if ( (signatureTimeStampNode == null) ||
             (signatureValueNode == null) ||
             (canonicalizationMethod == null) ||
             (completeCertRefsNode == null)  ||
             (completeRevRefsNode == null)
        )
        {
            throw new XMLSignatureException("Unexpected XML content found during SigAndRefs Timestamping");
        }

        // canonicalizar todo...
        String c14nAlgorithm = canonicalizationMethod.getAttributes().getNamedItem("Algorithm").getTextContent();
        try
        {
            Canonicalizer c14n = Canonicalizer.getInstance(c14nAlgorithm);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // The four canonicalized subtrees are fed into one SHA-256 digest in a fixed order:
            // SignatureValue, SignatureTimeStamp, CompleteCertificateRefs, then
            // CompleteRevocationRefs. Changing the order or adding a part changes the digest sent
            // to the TSA. SignatureTimeStamp and both refs elements must already exist, so this
            // runs after addTimeStampIfRequired and
            // addCompleteCertificateAndRevocationRefsIfRequired.
            messageDigest.update(c14n.canonicalizeSubtree(signatureValueNode));
            messageDigest.update(c14n.canonicalizeSubtree(signatureTimeStampNode));
            messageDigest.update(c14n.canonicalizeSubtree(completeCertRefsNode));
            messageDigest.update(c14n.canonicalizeSubtree(completeRevRefsNode));
            byte[] digestedData = messageDigest.digest();

            TSAClient tsaCl = new TSAClient(prefs);
            TimeStampToken response = tsaCl.generateTimeStamp(digestedData);
            // The token text goes into the EncapsulatedTimeStamp reached through the path lookup,
            // which is the element created for this SigAndRefsTimeStamp.
            encapsulatedSigAndRefsTimeStampNode.setTextContent(new String(Base64.encode(response.getEncoded())));
        }
        catch (InvalidCanonicalizerException e1) {
            throw new XMLSignatureException("Could not Canonicalize Data: " + e1.getMessage());
        }
        catch (CanonicalizationException e2) {
            throw new XMLSignatureException("An error occured during canonicalization: " + e2.getMessage());
        }
        catch (NoSuchAlgorithmException e3) {
            throw new XMLSignatureException("Algorithm not found: " + e3.getMessage());
        }
        catch (IOException e4) {
            throw new XMLSignatureException("IO Error obtaining timestamp: " + e4.getMessage());
        }
        catch (ISMSystemException e5) {
            throw new XMLSignatureException("Exception obtaining timestamp: " + e5.getMessage());
        }
    }

    /** Adds the certificate and revocation values to the document */
    @Override
    protected void addCertificateAndRevocationValues(Document doc) throws XMLSignatureException
    {
        // Profiles without this flag add no values. The containers below go into the
        // UnsignedSignatureProperties created in createObjects.
        if (profile.hasCertificateAndRevocationValues())
        {
        // añadir el node CertificateValues
            try
            {
                // CertificateValues and RevocationValues are appended before they are filled, in
                // that order.
                Element certificateValues = XMLDOMUtils.createElement(doc, "CertificateValues", xadesNamespacePrefix, XADES_NS);
                Element revocationValues = XMLDOMUtils.createElement(doc, "RevocationValues", xadesNamespacePrefix, XADES_NS);

                unsignedSignatureProperties.appendChild(certificateValues);
                unsignedSignatureProperties.appendChild(revocationValues);

                // Encapsulated certificates follow the order of aCertChain, which is the chain
                // without its first entry. Each is base64 of the DER encoding.
                for (X509Certificate aCert : aCertChain)
                {
                    Element encapsulatedX509Certificate =
                        XMLDOMUtils.createElement(doc, "EncapsulatedX509Certificate", xadesNamespacePrefix, XADES_NS);
                    encapsulatedX509Certificate.setTextContent(new String(Base64.encode(aCert.getEncoded())));
                    certificateValues.appendChild(encapsulatedX509Certificate);
                }

                Element crlValues = XMLDOMUtils.createElement(doc, "CRLValues", xadesNamespacePrefix, XADES_NS);
                Element ocspValues = XMLDOMUtils.createElement(doc, "OCSPValues", xadesNamespacePrefix, XADES_NS);

                // Each response is classified by type. OCSP responses are always encapsulated,
                // while CRL responses are encapsulated only when they carry a CRL.
                for (ValidationResponse response : signer.getRevocationResponses().getList())
                {
                    if (response instanceof OCSPValidationResponse) {
                        Element encapsulatedOCSPValue = XMLDOMUtils.createElement(doc, "EncapsulatedOCSPValue", xadesNamespacePrefix, XADES_NS);
                        encapsulatedOCSPValue.setTextContent(new String(Base64.encode(((OCSPValidationResponse)response).getResponse().getEncoded())));
                        ocspValues.appendChild(encapsulatedOCSPValue);
                    }
                    // A certificate without CRL distribution points gives a response without CRL.
                    else if (response instanceof CRLValidationResponse && ((CRLValidationResponse)response).getResponse() != null) {
                        Element encapsulatedCRLValue = XMLDOMUtils.createElement(doc, "EncapsulatedCRLValue", xadesNamespacePrefix, XADES_NS);
                        encapsulatedCRLValue.setTextContent(new String(Base64.encode(((CRLValidationResponse)response).getResponse().getEncoded())));
                        crlValues.appendChild(encapsulatedCRLValue);
                    }
                }

                // A group is attached only if it received at least one value. If neither did,
                // RevocationValues stays empty.
                if (ocspValues.getChildNodes().getLength() > 0) revocationValues.appendChild(ocspValues);
                if (crlValues.getChildNodes().getLength() > 0 ) revocationValues.appendChild(crlValues);

            }
            catch (java.security.cert.CertificateEncodingException cEx)
            {
                // These mappings give a fixed message and drop the cause.
                throw new XMLSignatureException("CA certificate invalid, encoding Exception detected");
            }
            catch (DOMException e)
            {
                throw new XMLSignatureException("Error adding CA certificate information to XML-DOM");
            }
            catch (IOException e)
            {
                throw new XMLSignatureException("Wrong OCSP response detected at XadesXL nodes generation");
            }
            catch (CRLException e)
            {
                throw new XMLSignatureException("Wrong CRL response detected at XadesXL nodes generation");
            }
        }
    }


    /** Process the data stream and obtain the signer certificates with their signing times */
    @Override
    public void parse(InputStream data)
        throws ISMParametersException, ISMSystemException
    {
        // The parsed document replaces xmlDoc, so earlier parse results on this object are lost.
        xmlDoc = ISMDocument.parseXmlStream(data);

        // Creating all the certificates used in every signer info.
        try
        {
            // Every ds:Signature element anywhere in the document is collected, nested ones
            // included. The array has one slot per element, so zero signatures give an empty
            // array.
            NodeList signatureNodes = xmlDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            signerCertificates = new CertificateWrapperWithSigningTime[signatureNodes.getLength()];
            for (int i = 0; i < signatureNodes.getLength(); i++) {
                Node signatureNode = signatureNodes.item(i);
                Node x509CertificateNode = obtainRecursively(signatureNode, X509CertificatePath, 1);
                Node x509SigningTime = obtainRecursively(signatureNode, X509SigningTimePath, 1);
                Date signingDate;

                // SigningTime is first parsed as xsd:dateTime. If that fails, the fallback pattern
                // takes an offset without a colon, such as "+0100" instead of "+01:00". A missing
                // SigningTime falls back to the current time.
                if (x509SigningTime != null) {
                    String signingTime = x509SigningTime.getTextContent();
                    try {
                        Calendar c = DatatypeConverter.parseDateTime(signingTime);
                        signingDate = c.getTime();
                    } catch (Exception e) {
                        signingDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(signingTime);
                    }
                } else {
                    signingDate = new Date();
                }
                // Get and parse the certificate
                String base64Cert = x509CertificateNode.getTextContent();
                // The certificate text is base64-decoded to DER bytes before it is wrapped
                // together with its signing date.
                byte[] abCert =  Base64.decode(base64Cert);

                signerCertificates[i] = new CertificateWrapperWithSigningTime(abCert, signingDate);
            }
            // The final order comes from CertificateWrapperWithSigningTimeComparer, not from
            // document order.
            Arrays.sort(signerCertificates, new CertificateWrapperWithSigningTimeComparer());
        }
        catch (Throwable e)
        {
            // Any failure, including a missing certificate node or an unparseable date, becomes
            // ISMParametersException PARAMS.XMLDSIG_BADFORMAT with the cause attached.
            throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", e, "parsing XML signature");
        }
    }

    /** Adds a Cert element with the digest and issuer/serial of the given certificate. */
    private void addCertElement(Document doc, Node parentElement, X509Certificate certificate, String prefix, String namespace)
        throws ISMSystemException, ISMCertificateException
    {
            // Cert holds CertDigest and then IssuerSerial. Both are appended empty and filled in
            // below.
            Element certElem =                                                 //      <Cert>
            XMLDOMUtils.appendElement(doc, parentElement, "Cert", null, prefix, namespace);
            Element certDigestElem =                                           //        <CertDigest>
            XMLDOMUtils.appendElement(doc, certElem, "CertDigest", null, prefix, namespace);
            Element issuerSerialElem =                                         //        <IssuerSerial>
            XMLDOMUtils.appendElement(doc, certElem, "IssuerSerial", null, prefix, namespace);

            Element elem =                                                    //           <DigestMethod>
             XMLDOMUtils.appendElement(doc, certDigestElem, "DigestMethod", null, namespacePrefix, "http://www.w3.org/2000/09/xmldsig#");
            // The URI comes from algorithm.digestURI, while the digest below uses
            // prefs.getDigestAlgorithm().
            elem.setAttributeNS(null, "Algorithm", algorithm.digestURI);

            try
            {
                // The digest is taken over the certificate's DER encoding with the configured digest.
                // It must name the same algorithm as the URI written in DigestMethod above.
                byte [] abDigest                                         //           <DigestValue>
                    = ISMDocument.digest(new ByteArrayInputStream(certificate.getEncoded()), prefs.getDigestAlgorithm());
                String base64digest = new String(Base64.encode(abDigest));
                XMLDOMUtils.appendElement(doc, certDigestElem, "DigestValue", base64digest, namespacePrefix, "http://www.w3.org/2000/09/xmldsig#");
            }
            catch (CertificateEncodingException ex)
            {
            // An encoding failure is reported as a certificate error with WRONG_ENCODING. The Cert
            // element remains in the document, partly built.
            throw new ISMCertificateException(
                            PKI.CertificateValidity.WRONG_ENCODING,
                            ex,
                            "generating XAdES signature \"SigningCertificate\"");
            }

            // The issuer is written in the principal's default string form. The serial is written
            // in decimal, for example 255 becomes "255", not "FF".
            String issuerDN = certificate.getIssuerX500Principal().getName();      //           <X509IssuerName>
            String serial = certificate.getSerialNumber().toString();              //           <X509SerialNumber>

            XMLDOMUtils.appendElement(doc, issuerSerialElem, "X509IssuerName", issuerDN, namespacePrefix, "http://www.w3.org/2000/09/xmldsig#");
            XMLDOMUtils.appendElement(doc, issuerSerialElem, "X509SerialNumber", serial, namespacePrefix, "http://www.w3.org/2000/09/xmldsig#");
    }

    /** Obtains the Signature node from the document.*/
    protected Node obtainSignatureNode(Document doc) throws XMLSignatureException
    {
        // The search runs only on the first call. Later calls return the cached node without
        // looking at the doc argument.
        if (signedNode == null) {
            NodeList signatureNodes = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            for (int i = 0; i < signatureNodes.getLength(); i++)
            {
                Node tempNode = signatureNodes.item(i);
                // Other signatures in the document may have no Id attribute
                Node idNode = tempNode.getAttributes().getNamedItem("Id");
                // Signatures without an Id are skipped. For example, with randomValue "42" the
                // match is the element whose Id is "Signature-42".
                if (idNode != null && idNode.getTextContent().equals("Signature-" + randomValue))
                {
                    signedNode = tempNode;
                    break;
                }
            }
            // No matching signature throws, so callers never receive null from this method.
            if (signedNode == null) {
                throw new XMLSignatureException("Unexpected XML content found during timestamping: " +
                                                "Did not find the expected signature Node");
            }
            return signedNode;
        }
        else {
            return signedNode;
        }
    }

    /** Gets current date as XADES Format string. */
    private String getCurrentDateFormatted()
    {
        // Xades requires a formatted date
        return DateUtils.nowAsISO8601DateTime();
    }

    /** Adds the SignedDataObjectProperties element. */
    private void addSignedDataObjectProperties(
        XMLSignatureFactory fac,
        Document doc,
        String prefix,
        Element spElement)
        throws ISMException
    {
        // SignedDataObjectProperties is appended with no children.
        XMLDOMUtils.appendElement(doc, spElement, "SignedDataObjectProperties", null, prefix, XADES_NS);
    }
}
