package es.evsabex.ism.sig.formats;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.CertificateWrapperWithSigningTime;
import es.evsabex.ism.core.pki.CertificateWrapperWithSigningTimeComparer;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.core.types.VerificationReportItem;
import es.evsabex.ism.sig.service.ValidationResponseList;
import es.mityc.firmaJava.libreria.xades.DataToSign;
import es.mityc.firmaJava.libreria.xades.FirmaXML;
import es.mityc.firmaJava.libreria.xades.XAdESSchemas;
import es.mityc.firmaJava.role.SimpleClaimedRole;
import es.mityc.javasign.EnumFormatoFirma;
import es.mityc.javasign.xml.refs.AllXMLToSign;
import es.mityc.javasign.xml.refs.ObjectToSign;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: CertifiedSignatureXMLXADES</p>
 * <p>Description: provides basic operations for XAdES signatures.</p>
 *
 */
public class CertifiedSignatureXMLXADES extends BaseCertifiedSignature {

    /**
     * <p>Represents certificates involved in the signature process.</p>
     */
    protected CertificateWrapperWithSigningTime[] signerCertificates;

    /**
     * <p>Mode of attaching signature, enveloped or enveloping.</p>
     */
    enum XmlSignMode {
        /**
         * <p>Enveloped.</p>
         */
        Enveloped,
        /**
         * <p>Enveloping.</p>
         */
        Enveloping,
        /**
         * <p>Detached.</p>
         */
        Detached
    };

    /**
     * <p>Root tag for xmls assure-valid compatible signatures.</p>
     */
    protected static final String ROOT_TAG_DETACHED = "Security";

    /**
     * <p>Id of root element for envelopied data.</p>
     */
    protected static final String ENVELOPED_DATA_ID = "data";

    /**
     * <p>Path of tags leading to the signer certificate.</p>
     */
    protected final String[] X509CertificatePath = {"ds:Signature",
                                                    "ds:KeyInfo",
                                                    "ds:X509Data",
                                                    "ds:X509Certificate"};

    /**
     * <p>Enveloped mode.</p>
     */
    public static final String ENVELOPED = "enveloped";
    /**
     * <p>Enveloping mode.</p>
     */
    public static final String ENVELOPING = "enveloping";
	/**
	* Variable String referencia, uso para el fac
	*/
	public static final String referencia = "Reference-ID-" ;
	/**
	* Variable String referencia2, uso para el fac
	*/
	public static final String referencia2 = "#Reference-ID-"; 
    /**
     * <p>Detached mode.</p>
     */
    public static final String DETACHED = "detached";

    /**
     * <p>Whenever Xades should include as subjectName the fully qualified String y/or the email address.</p>
     */
    protected boolean addSubjectName = false;

    protected Document xmlDoc;
    protected Document signedContent;

    protected SignedInfo signedInfo;
    protected KeyInfo keyInfo;

    protected XmlSignMode signatureMode;

    private String uriToSign;
    private InputStream detachedFileInputStream;
    
    private Node signedNode = null;
    
    //Para general el codigo ids a todos los nodos que necesitan Id.
    protected String signatureID = "Signature";
    protected String signedInfoID = "Signature-SignedInfo" ;

    protected String CanonicalizationID = "Canonicalization" ;
    protected String signedPropID   = "SignedProperties" ;
    protected String keyInfoID   = "Certificate" ;
    protected String KeyValueID   = "KeyValue" ;
    protected String timeStampID = "SignatureTimeStamp" ;
    protected String completeCertRefsID = "CompleteCertRefs" ;
    protected String sigAndRefTimeStampID = "SigAndRefsTimeStamp" ;
    protected String completeRevRefsID = "CompleteRevRefs" ;

    protected boolean iscomprobante = false;
                                                         
    /**
     * <p>Signature construction.</p>
     *
     * @param prefs configuration profile
     * @throws ISMSystemException if the profile cannot be identified or accessed
     */
    public CertifiedSignatureXMLXADES(ISMPreferences prefs) throws ISMSystemException {
        super(prefs);
    }

    /**
     * <p>Single CertifiedSignature object can be used to store only one Signature object. No double signatures are allowed
     * at a single instance. First signature is invoked; another create() operation results in an exception.</p>
     *
     * @param dataToSign data to be signed
     * @param mode mode
     * @throws ISMException system errors
     */
    @Override
	public void create(InputStream dataToSign, CertifiedSignature.Mode mode) throws ISMException {
        // A null certificate makes createSignature obtain one through selectCertificate().
        create(dataToSign, mode, null);
    }

    /**
     * <p>Single CertifiedSignature object can be used to store only one Signature object. No double signatures are allowed
     * at a single instance. First signature is invoked; another create() operation results in an exception.</p>
     *
     * @param dataToSign data to be signed
     * @param mode mode
     * @param cert signing certificate
     * @throws ISMException system errors
     */
    @Override
	public void create(InputStream dataToSign, CertifiedSignature.Mode mode, X509Certificate cert) throws ISMException {
        // Enveloped is the default. For ATTACHED mode the core.XMLAttachMode property, which
        // defaults to "enveloping", switches to Enveloping, and any error while reading it falls
        // back to Enveloped.
        signatureMode = XmlSignMode.Enveloped;

        if (mode == CertifiedSignature.Mode.ATTACHED) {
            try {
				String attachMode = prefs.getStringProperty("core.XMLAttachMode", ENVELOPING);
				if (ENVELOPING.equals(attachMode))
					signatureMode = XmlSignMode.Enveloping;
			} catch (Throwable e)
			{
				signatureMode = XmlSignMode.Enveloped;
			}

			createSignature(dataToSign, cert);
        } else {
            // Every mode other than ATTACHED is rejected here.
            throw new ISMParametersException("PARAMS.XML_DETACHED_ONLY_FOR_URL", null,
                "\n use CertifiedSignatureXMLSRI.create(String uri, X509Certificate cert) instead");
        }
    }

    /**
     * <p>Signing from a digest is not supported for XML signatures.</p>
     *
     * @param abDigest digest value
     * @param digestAlgo digest algorithm
     * @param cert signing certificate
     * @throws ISMException not implemented
     */
    @Override
	public void create(byte[] abDigest, String digestAlgo, X509Certificate cert) throws ISMException {
        // XML signatures always need the document itself, so signing from a digest always fails.
        throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "create XML signature from digest");
    }

    /**
     * <p>Returns the encoded signature document.</p>
     *
     * @return encoded signature
     * @throws ISMSystemException if xmlDoc does not already point to accurate XML Document
     */
    @Override
	public byte[] getEncoded() throws ISMSystemException {
        return ISMDocument.getEncoded(xmlDoc);
    }

    /**
     * <p>Returns the signed content as an encodable object.</p>
     *
     * @return signed content
     */
    public Encodable getSignedContent() {
        // signedContent is read each time getEncoded() is called, not when this object is created,
        // so it reflects the latest signature.
        return new Encodable() {
            public byte[] getEncoded() throws ISMSystemException {
                return ISMDocument.getEncoded(signedContent);
            }
        };
    }

    public void setDetachedFileInputStream(InputStream detachedFileInputStream) {
        this.detachedFileInputStream = detachedFileInputStream;
    }

    /**
     * <p>Returns the signer certificates.</p>
     *
     * @return array of signer certificates
     */
    public CertificateWrapper[] getSignerCertificates() {
        return getSignerCertificates(true);
    }

    public CertificateWrapper[] getSignerCertificates(boolean validate) {
        // Certificates are read lazily on first request. Parse errors are swallowed, so the result
        // is null when there is no document or it cannot be read.
        if (signerCertificates == null && xmlDoc != null) {
            try {
                populateSignerCertificates();
            } catch (Exception e) {
            }
        }
        return signerCertificates;
    }

    /**
     * <p>Parses a signature document.</p>
     *
     * @param data signature stream
     * @throws ISMParametersException wrong signature format
     * @throws ISMSystemException untrapped error
     */
    @Override
	public void parse(InputStream data) throws ISMParametersException, ISMSystemException {
        // Parsing fills signerCertificates straight away, so a document without readable
        // certificates is rejected here.
        xmlDoc = ISMDocument.parseXmlStream(data);
        populateSignerCertificates();
    }

    /**
     * <p>Only used in populateSignerCertificates().</p>
     *
     * @param rootNode node to start search
     * @param names tag names
     * @param level search level
     * @return the last tag specified in path
     */
    protected Node obtainRecursively(Node rootNode, String[] names, int level) {
        NodeList nodeList = rootNode.getChildNodes();
        String fullName, noPrefixName;

        for (int i = 0; i < nodeList.getLength(); i++) {
            fullName = names[level];
            // The prefix is stripped so that both "ds:KeyInfo" and "KeyInfo" match. For a name
            // without a colon, indexOf gives -1, and -1 + 1 = 0 keeps the whole name.
            noPrefixName = fullName.substring(fullName.indexOf(':') + 1);

            Node node = nodeList.item(i);
            if (node.getNodeName().equals(fullName) || node.getNodeName().equals(noPrefixName)) {
                Node res;
                if (level == names.length - 1) {
                    res = node;
                } else {
                    res = obtainRecursively(node, names, level + 1);
                }

                // A null result means this branch did not reach the last name in the path, so the
                // search goes on with the remaining siblings.
                if (res != null) {
                    return res;
                }
            }
        }

        return null;
    }

    /**
     * <p>Detached verification is not supported.</p>
     *
     * @param doc signature input
     * @return signature validity
     * @throws ISMException not implemented
     */
    @Override
	public VerificationReport verify(InputStream doc) throws ISMException {
        // This overload always fails; verify() without arguments is the supported path.
        throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "detached XML signature verification");
    }

    @NeedLicense(feature="sig.verify.xml")
    @Override
	public VerificationReport verify() throws ISMException {
        populateSignerCertificates();
        ValidationResponseList validationResponse = new ValidationResponseList();
        // verify() repopulates the certificates first, so a malformed document fails with a format
        // error before validation starts.
        boolean signatureStatus = validateXMLSignature(xmlDoc);
        VerificationReport report = new VerificationReport();

        // signatureStatus covers all signatures together, so every report item carries the same
        // status whichever certificate it belongs to. Only the certificate validity differs per
        // item.
        for (CertificateWrapperWithSigningTime certificate : signerCertificates) {
        	// Each certificate is checked by the validation service at its own signing date.
        	validationResponse = certificate.invokeValidationService(certificate.getSigningDate());
            VerificationReportItem reportItem = new VerificationReportItem(certificate, 
                    new SigningTime(certificate.getSigningDate()), signatureStatus, signatureStatus, validationResponse
                    .getCertificateValidity());
            report.appendItem(reportItem);
        }

        return report;
    }

    /**
     * <p>Verification from an externally computed digest is not supported.</p>
     *
     * @param abHashDocument hash value of document
     * @throws ISMException not implemented
     */
    @Override
	public VerificationReport verifyFromHash(byte[] abHashDocument) throws ISMException {
        throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null,
            "\nXML signature verification from externally computed digest");
    }

    /**
     * <p>Getter of document that contains the signed content if enveloped mode was used.</p>
     *
     * @return signed xml content
     */
	public Document getSignedContentAsXml() {
        return signedContent;
    }

    /**
     * <p>Returns the signature document.</p>
     *
     * @return signature document
     */
	public Document toXmlDocument() {
        return xmlDoc;
    }

	/**
	 * Lines are concatenated without their line separators, using the platform default charset.
	 * Any read error yields an empty string.
	 */
	public static String getStringByBufferedReader(InputStream inputStream) {
		try {
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					inputStream));
			String inputLine = "";
			String outputText = "";
			while ((inputLine = bReader.readLine()) != null)
				outputText += inputLine;

			return outputText;
		} catch (Exception e) {
			return "";
		}
	}
	
    private DataToSign createDataToSign(Document docToSign){
    	
    	//Preparación de los datos a firmar
		DataToSign dataToSign = new DataToSign();
		// The signature is built as enveloped XAdES-BES under schema 1.3.2, signing the whole
		// document as a single text/xml object.
		dataToSign.setXadesFormat(EnumFormatoFirma.XAdES_BES);
		dataToSign.setEsquema(XAdESSchemas.XAdES_132);
		dataToSign.setEnveloped(true);
		dataToSign.setDocument(docToSign);
		dataToSign.addObject(new ObjectToSign(new AllXMLToSign(), "Factura electrónica", null, "text/xml", null));
		
		// Rol de la firma
        String role = "";
        try {
            // The role defaults to "emisor", and "supplier" is mapped to "emisor". If the
            // preference cannot be read, the role stays empty.
            role = ISMPreferences.getInstance().getStringProperty("sig.Xades.SignerRole", "emisor");
        } catch (ISMSystemException e) {
            e.printStackTrace();
        }
        if ("supplier".equals(role))
            role = "emisor";

        dataToSign.addClaimedRol(new SimpleClaimedRole(role));

		return dataToSign;

    }
    
    @NeedLicense(feature="sig.xml")
    private void createSignature(InputStream data, X509Certificate cert) throws ISMException {
       
    	// The device is opened before the private key and certificate are requested from it.
    	openDevice();
        try {
            // The parsed input is copied through an identity transform into a new DOM. That copy
            // becomes signedContent and is the document handed to the signer.
            Document xmlDoc = ISMDocument.parseXmlStream(data);
            Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes"); 
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			DOMResult result = new DOMResult();
			t.transform(new DOMSource(xmlDoc), result);
			
	        signedContent= (Document)result.getNode();
        
            DataToSign dataToSign = createDataToSign(signedContent);
            
            dataToSign.setXMLEncoding("UTF-8");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);

            // Add signature policy
            dataToSign.setAddPolicy(true);
            
            PrivateKey pk = this.getSelectedPrivateKey();

        	// With no certificate given, one is chosen through selectCertificate(); a given one is
        	// stored with setCertificate().
        	if (cert==null){
                cert = this.selectCertificate();
            }else {
                this.setCertificate(cert);
            }
        	
        	FirmaXML firma = new FirmaXML();
        	
        	Object[] res = (Object[]) null;
        	
        	try {
        		res = firma.signFile(cert, dataToSign,pk);
        	} catch (Exception ex) {
        		
        		// The signing error message is chosen by core.Language: "es", "ca", otherwise
        		// English. The plain Exception thrown is wrapped below as SYSTEM.UNSPECIFIC_ERROR.
        		String language = prefs.getStringProperty ("core.Language", "es");
        		if (language.equals ("es")) {
        			ex.printStackTrace();
        			throw new Exception("\n Error firmando documento ");
        		} else if (language.equals ("ca")) {
        			ex.printStackTrace();
        			throw new Exception("\n Error signant el document ");
        		} else {
        			ex.printStackTrace();
        			throw new Exception("\n Error signing doc ");
                }
        	}      
			
        	// The input stream is closed only after signing succeeded.
        	ISMDocument.closeQuietly(data);

            firma = null;
            dataToSign=null;
            cert =null;
            pk=null;

            // The first element returned by signFile is taken as the signed Document and replaces
            // xmlDoc.
            this.xmlDoc = (Document) res[0];

        } catch (IOException e) {
        } catch (ISMException e) {
            throw e;
        } catch (Exception e) {
            throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "Creating XML Signature");
        }
    }

    protected class DetachedObjectDereferencer implements URIDereferencer {
        private URIDereferencer defaultDereferencer;
        private InputStream inputStream;

        public DetachedObjectDereferencer(InputStream inputStream) {
            this.defaultDereferencer = XMLSignatureFactory.getInstance("DOM").getURIDereferencer();
            this.inputStream = inputStream;
        }

        /**
         * The standard DOM dereferencer is tried first. Only when it fails, and the URI starts
         * with "DetachedObjectReference" and a stream was supplied, is the raw stream served as
         * octet data; otherwise null is returned.
         */
        public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
            Data data = null;

            try {
                data = defaultDereferencer.dereference(uriReference, context);
            } catch (URIReferenceException e) {
                if (uriReference.getURI().startsWith("DetachedObjectReference") && inputStream != null) {
                    data = new OctetStreamData(inputStream);
                }
            }

            return data;
        }
    }

    private boolean validateXMLSignature(Document doc) throws ISMParametersException, ISMSystemException {

        // Create a DOM XMLSignatureFactory that will be used to unmarshal the document containing the XMLSignature
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        boolean valid = false;
        // Only Signature elements in the XMLDSig namespace are counted. A document with none is
        // rejected as a format error before any validation.
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");

        if (nl.getLength() == 0) {
            throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", null,
                "Cannot find <Signature> element");
        }

        valid = true;

        /*Recuperamos el nombre del documento a través del elemento Factura*/
        try{
            // The id attribute of the first "factura" element is marked as an XML ID and
            // registered with IdResolver, so that a reference to it can resolve during validation.
            // Absence or errors are ignored.
            NodeList nlC = doc.getElementsByTagName("factura");
            if(nlC.getLength()!= 0) {
                Element FacturaElement = (Element)nlC.item(0);
                Attr idAttr1 = null ;
                idAttr1 = FacturaElement.getAttributeNode("id");
                String nombreComprobante = idAttr1.getValue();
                if (idAttr1 != null) {
                    FacturaElement.setIdAttributeNode(idAttr1, true);
                    IdResolver.registerElementById(FacturaElement, nombreComprobante);
                }
            }
        } catch (Exception e) {}

        /*Registramos los identificadores de los elementos Object*/
        try{
            // "Object" is matched by plain tag name, not by namespace. Each match has its id
            // attribute marked as an ID and registered the same way.
            NodeList listaObjetos = doc.getElementsByTagName("Object");
            for(int k = 0; k<listaObjetos.getLength(); k++) {
                if(listaObjetos.getLength()!= 0) {
                    Element ObjectElement = (Element)listaObjetos.item(k);
                    Attr idAttr1 = null ;
                    idAttr1 = ObjectElement.getAttributeNode("id");
                    if (idAttr1 != null) {
                        String nombreObject = idAttr1.getValue();
                        ObjectElement.setIdAttributeNode(idAttr1, true);
                        IdResolver.registerElementById(ObjectElement, nombreObject);
                    }
                }
            }
        } catch (Exception e) {}
        
        try{	
        /*Obtenemos los nodos de la signature*/
        NodeList list = doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#" , "QualifyingProperties");
        Node qualifyingProperties    = list.item(0); // Gets the first node

        Node firstChild = qualifyingProperties.getFirstChild();
        Element SP = (Element) firstChild;

        Attr idAttr = null ;
        idAttr = SP.getAttributeNode("Id");
        SP.setIdAttributeNode(idAttr, true);
        IdResolver.registerElementById(SP, signedPropID) ;
        }catch (Exception e) {}
        
        URIDereferencer dereferencer = null;
        DOMValidateContext valContext;
        
        // Detached content can only be resolved if setDetachedFileInputStream was called before
        // verify().
        if (detachedFileInputStream != null) {
            dereferencer = new DetachedObjectDereferencer(detachedFileInputStream);
        }
        
        for (int i = 0; i < nl.getLength(); i++) {
            Element element = (Element) nl.item(i);
            // Create a DOMValidateContext and specify a KeySelector
            // and document context
            valContext = new DOMValidateContext(new X509KeySelector(), nl.item(i));
            // JDK 17 secure validation refuses SHA-1 signatures and digests
            valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);

            if (dereferencer != null) {
                valContext.setURIDereferencer(dereferencer);
            }

            try {
                XMLSignature signature = fac.unmarshalXMLSignature(valContext);
                // Validity is ANDed across every Signature element, so one failing signature makes
                // the whole result false. After the first false, validate() is skipped by
                // short-circuit, but later signatures are still unmarshalled and can still throw.
                valid = valid && signature.validate(valContext);
            } catch (MarshalException e) {
                // An unmarshalling failure counts as a malformed input document, while an
                // XMLSignatureException is reported as a system error.
                throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", e, "cannot unmarshal XML signature for verification");
            } catch (XMLSignatureException e) {
                throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", e, "while validating XML signature ii");
            }
        }

        return valid;
    }

    private void populateSignerCertificates() throws ISMParametersException {
        try {
            NodeList signatureNodes = xmlDoc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");

            // The array is sized to the number of XMLDSig Signature elements. A document with none
            // yields an empty array, not null.
            signerCertificates = new CertificateWrapperWithSigningTime[signatureNodes.getLength()];

            for (int i = 0; i < signatureNodes.getLength(); i++) {
                Node signatureNode = signatureNodes.item(i);

                // The search starts at level 1 because signatureNode is already the ds:Signature
                // element, so the first entry of X509CertificatePath is skipped and matching
                // begins at ds:KeyInfo.
                Node x509CertificateNode = obtainRecursively(signatureNode, X509CertificatePath, 1);
                Date signingDate = readSigningTime(signatureNode);
                String base64Cert = x509CertificateNode.getTextContent();
                byte[] abCert = Base64.decode(base64Cert);
                signerCertificates[i] = new CertificateWrapperWithSigningTime(abCert, signingDate);
            }

            // Sorting reorders the certificates, so index i of signerCertificates no longer has to
            // match the i-th Signature element in the document.
            Arrays.sort(signerCertificates, new CertificateWrapperWithSigningTimeComparer());
        } catch (Throwable t) {
            throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", t, "parsing XML signature");
        }
    }
}
