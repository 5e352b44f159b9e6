/*
 * Creates and verifies XAdES-BES enveloped XML signatures. create reads the whole input and parses
 * it into signedContent, builds a DataToSign that covers the full document, and has FirmaXML sign
 * it with the key from getSelectedPrivateKey; the signed Document becomes xmlDoc. parse loads an
 * existing signature into xmlDoc and extracts its signer certificates. verify marks ID attributes
 * so that references resolve, checks every ds:Signature through the javax.xml.crypto API, and
 * pairs the combined result with a certificate validation for each signer. A detached payload can
 * be supplied with setDetachedFileInputStream before verify.
 */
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
import es.mityc.javasign.EnumFormatoFirma;
import es.mityc.javasign.xml.refs.AllXMLToSign;
import es.mityc.javasign.xml.refs.ObjectToSign;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JOptionPane;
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

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("restriction")
public class CertifiedSignatureXMLSRI extends BaseCertifiedSignature {

    private static final String ENVELOPED_DATA_ID = "data";
    private static final String ROOT_TAG_DETACHED = "Security";

    /**
     * Places the signature relative to the signed data; create records Enveloped or Enveloping in
     * signatureMode.
     */
    enum XmlSignMode {
        Enveloped,
        Enveloping,
        Detached
    }

    /**
     * Element path from the Signature element down to the certificate text.
     * populateSignerCertificates starts matching at index 1 because the search begins at the
     * Signature node itself, so entry 0 is never compared.
     */
    protected final String[] X509CertificatePath = new String[]{"ds:Signature", "ds:KeyInfo", "ds:X509Data", "ds:X509Certificate"};

    public static final String ENVELOPED = "enveloped";
    public static final String ENVELOPING = "enveloping";
    public static final String referencia = "Reference-ID-";
    public static final String referencia2 = "#Reference-ID-";
    public final static String DETACHED = "detached";
    /**
     * One entry per ds:Signature in xmlDoc, sorted by CertificateWrapperWithSigningTimeComparer.
     * It stays null until populateSignerCertificates succeeds.
     */
    protected CertificateWrapperWithSigningTime[] signerCertificates;
    /**
     * The complete signature document: the output of create or the input of parse. getEncoded and
     * verify work on it.
     */
    protected Document xmlDoc;
    /**
     * The parsed input before signing; only create sets it.
     */
    protected Document signedContent;
    protected SignedInfo signedInfo;
    protected KeyInfo keyInfo;
    protected XmlSignMode signatureMode;
    protected boolean addSubjectName = false;
    private String uriToSign;
    /**
     * When set, verify serves this stream for references whose URI starts with
     * "DetachedObjectReference".
     */
    private InputStream detachedFileInputStream;

    protected String signatureID = "Signature";			/* XML Signature: complete XML Signature tag */
    protected String signedInfoID = "Signature-SignedInfo";	/* XML Signature: signed info */
    protected String CanonicalizationID = "Canonicalization";	/* XML Signature: signed info canonicalization method */
    private Node signedNode = null;
    /**
     * validateXMLSignature registers the first QualifyingProperties child under this value, not
     * under that element's own Id value.
     */
    protected String signedPropID = "SignedProperties";		/* XAdES: signed properties */
    protected String keyInfoID = "Certificate";			/* XML Signature: key info */
    protected String KeyValueID = "KeyValue";			/* XML Signature: Signer public key */
    protected String timeStampID = "SignatureTimeStamp";	/* XAdES: First time stamp */
    protected String completeCertRefsID = "CompleteCertRefs";	/* XAdES: Signer certificates references */
    protected String sigAndRefTimeStampID = "SigAndRefsTimeStamp";	/* XAdES: Second time stamp */
    protected String completeRevRefsID = "CompleteRevRefs";	/* XAdES: CRL references */

    /**
     * Set to true by buscarcomprobante once the input text contains "comprobante".
     */
    protected boolean iscomprobante = false;


    public CertifiedSignatureXMLSRI(ISMPreferences prefs) throws ISMSystemException {

        super(prefs);

    }

    @Override
    public void create(InputStream dataToSign, CertifiedSignature.Mode mode)
            throws ISMException {
        // A null certificate makes createSignature choose one through selectCertificate.
        create(dataToSign, mode, null);
    }

    @Override
    public void create(InputStream dataToSign, CertifiedSignature.Mode mode, X509Certificate cert)
            throws ISMException {
        signatureMode = XmlSignMode.Enveloped;

        // Example: with ATTACHED and core.XMLAttachMode unset, the default "enveloping" gives
        // Enveloping; any other value, or a failure while reading the preference, leaves
        // Enveloped. Any mode other than ATTACHED, null included, throws before the stream is
        // read.
        if (mode == CertifiedSignature.Mode.ATTACHED) {
            try {
                String attachMode = prefs.getStringProperty(
                        "core.XMLAttachMode", ENVELOPING);
                if (attachMode.equals(ENVELOPING))
                    signatureMode = XmlSignMode.Enveloping;
            } catch (Throwable t) {
                signatureMode = XmlSignMode.Enveloped;
            }
        } else
            throw new ISMParametersException("PARAMS.XML_DETACHED_ONLY_FOR_URL", null,
                    "\n use CertifiedSignatureXMLSRI.create(String uri, X509Certificate cert) instead");


        createSignature(dataToSign, cert);


    }

    @Override
    public void create(byte[] abDigest, String digestAlgo, X509Certificate cert)
            throws ISMException {
        throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "create XML signature from digest");
    }

    @Override
    public byte[] getEncoded() throws ISMSystemException {
        return ISMDocument.getEncoded(xmlDoc);
    }

    public Encodable getSignedContent() {

        // The anonymous Encodable reads signedContent when getEncoded is called, not when it is
        // created, so a later create changes what it returns.
        return new Encodable() {
            @Override
            public byte[] getEncoded() throws ISMSystemException {
                return ISMDocument.getEncoded(signedContent);
            }
        };
    }

    public void setDetachedFileInputStream(InputStream detachedFileInputStream) {
        this.detachedFileInputStream = detachedFileInputStream;
    }

    public CertificateWrapper[] getSignerCertificates() {
        return getSignerCertificates(true);
    }

    public CertificateWrapper[] getSignerCertificates(boolean validate) {
        // Extracts the certificates lazily, only when none are cached and a document is loaded. On
        // failure the cache is reset, because populateSignerCertificates assigns the new array
        // before filling it, so a partly filled array would otherwise remain. The next call then
        // retries.
        if (signerCertificates == null && xmlDoc != null) {
            try {
                populateSignerCertificates();
            } catch(Exception ex) {
                signerCertificates = null;
                throw new IllegalStateException(ex);
            }
            return signerCertificates;
        } else {
            return signerCertificates;
        }
    }

    @Override
    public void parse(InputStream data)
            throws ISMParametersException, ISMSystemException {
        // Replaces the document and extracts the certificates at once, so a malformed signature
        // fails here with PARAMS.XMLDSIG_BADFORMAT.
        xmlDoc = ISMDocument.parseXmlStream(data);
        populateSignerCertificates();
    }

    /**
     * Depth-first search. At each level a child matches names[current] either by its full
     * qualified name or by the part after ':'. The search returns the first node that completes
     * the whole path and backtracks when a branch ends early. Example from a Signature node with
     * current 1: "ds:KeyInfo" or "KeyInfo", then X509Data, then X509Certificate. A prefix such as
     * "dsig:KeyInfo" matches neither form. The method returns null if no path matches.
     */
    protected Node obtainRecursively(Node rootNode, String[] names, int current) {

        NodeList nodeList = rootNode.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            String fullName = names[current];
            // indexOf returns -1 when there is no colon, so substring(0) keeps the whole name.
            String trimmedName = fullName.substring(fullName.indexOf(':') + 1);

            Node node = nodeList.item(i);
            if (node.getNodeName().equals(fullName) || node.getNodeName().equals(trimmedName)) {
                Node result;
                if (current == names.length - 1)
                    result = node;
                else
                    result = obtainRecursively(node, names, current + 1);

                // A null result means this child lacks the deeper path, so the loop goes on to its
                // siblings.
                if (result != null)
                    return result;
            }
        }

        return null;
    }

    @Override
    public VerificationReport verify(InputStream doc) throws ISMException {
        throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "detached XML signature verification");
    }

    @Override
    @NeedLicense(feature = "sig.verify.xml")
    public VerificationReport verify() throws ISMException {

        // Re-reads the certificates from xmlDoc on every call, so parse or create must have set
        // xmlDoc first.
        populateSignerCertificates();
        ValidationResponseList validations = new ValidationResponseList();
        VerificationReportItem item;
        boolean valid = false;

        // One boolean covers every signature, and every report item receives that same value
        // twice.
        valid = validateXMLSignature(xmlDoc);

        VerificationReport report = new VerificationReport();

        // Each signer's certificate is validated at its own signing date. The items follow the
        // sorted certificate order, not the document order.
        for (CertificateWrapperWithSigningTime cert : signerCertificates) {
            validations = cert.invokeValidationService(cert.getSigningDate());
            item = new VerificationReportItem(cert, new SigningTime(cert
                    .getSigningDate()), valid, valid, validations
                    .getCertificateValidity());
            report.appendItem(item);

        }

        return report;
    }

    @Override
    public VerificationReport verifyFromHash(byte[] abHashDocument)
            throws ISMException {
        throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "\nXML signature verification from externally computed digest");
    }

    public Document getSignedContentAsXml() {
        return signedContent;
    }

    public Document toXmlDocument() {
        return xmlDoc;
    }

    /**
     * Joins the lines without separators, decoding with the platform's default charset; for
     * example "a\nb" becomes "ab". Any exception discards what was read so far and returns "".
     */
    public static String getStringByBufferedReader(InputStream inputStream) {
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        String line = "";
        String result = "";
        try {
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    private DataToSign createDataToSign(Document docToSign) {

        // XAdES-BES under the 1.3.2 schema with UTF-8 output and an enveloped layout. A single
        // object covers the whole document (AllXMLToSign), with a text/xml MIME type.
        DataToSign dataToSign = new DataToSign();
        dataToSign.setXadesFormat(EnumFormatoFirma.XAdES_BES);
        dataToSign.setEsquema(XAdESSchemas.XAdES_132);
        dataToSign.setXMLEncoding("UTF-8");
        dataToSign.setEnveloped(true);
        dataToSign.setDocument(docToSign);
        dataToSign.addObject(new ObjectToSign(new AllXMLToSign(), "Factura electrónica", null, "text/xml", null));
        return dataToSign;
    }

    /**
     * Consumes the whole stream. If "comprobante" does not occur, split yields one element and
     * vector[1] throws, which becomes a message chosen by core.Language: "es", "ca", otherwise
     * English. An occurrence only at the very end fails as well: "abc comprobante" splits to ["abc
     * "], because split drops trailing empty strings. Reaching the end always sets iscomprobante.
     */
    private void buscarcomprobante(InputStream data) throws Exception {
        String datos = "null";
        boolean ok = true;
        // el documento debe contener "comprobante"; si no, mensaje en el idioma configurado

        datos = getStringByBufferedReader(data);
        try {
            String vector[] = (datos.split("comprobante"));
            String s = vector[1];
        } catch (Exception e) {
            String language = prefs.getStringProperty("core.Language", "es");
            if (language.equals("es")) {
                throw new Exception("\n El documento o formato de firma usado no es correcto ");
            } else if (language.equals("ca")) {
                throw new Exception(
                        "\n El document o format de signatura escollit no és correcte ");
            } else {
                throw new Exception("\n The document or signature format chosen isn't correct ");
            }

        }
        if (ok) {
            iscomprobante = true;
        }
    }

    @NeedLicense(feature = "sig.xml")
    private void createSignature(InputStream data, X509Certificate cert)
            throws ISMException {

        // Opens the device before the private key is requested below.
        openDevice();
        try {
            int n = data.available();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream contentStream = null;
            byte[] buffer = new byte[1024];
            int len;
            // Copies the whole input into memory. A fresh ByteArrayInputStream over those bytes is
            // then parsed, so the caller's stream is read only once.
            while ((len = data.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            InputStream is4 = new ByteArrayInputStream(baos.toByteArray());
            contentStream = new ByteArrayInputStream(baos.toByteArray());

            signedContent = (Document) ISMDocument
                    .parseXmlStream(contentStream);


            DataToSign dataToSign = createDataToSign(signedContent);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);

            // Seleccionar certificado
            PrivateKey pk = getSelectedPrivateKey();


            // Without a given certificate, one is chosen through selectCertificate; a given
            // certificate is recorded with setCertificate.
            if (cert == null) {
                cert = (X509Certificate) selectCertificate();
            } else {
                setCertificate(cert);
            }

            FirmaXML firma = new FirmaXML();
            Object[] res = (Object[]) null;
            try {
                // signFile returns an Object array, and element 0 is taken below as the signed
                // Document.
                res = firma.signFile(cert, dataToSign, pk);

            } catch (Exception e) {
                String language = prefs.getStringProperty("core.Language", "es");

                if (language.equals("es")) {
                    throw new Exception("\n Error firmando documento ");
                } else if (language.equals("ca")) {
                    throw new Exception("\n Error signant el document ");
                } else {
                    throw new Exception("\n Error signing doc ");
                }

            }
            // The caller's stream is closed here, after signing has succeeded.
            data.close();

            firma = null;
            dataToSign = null;
            X509Certificate cert1 = null;
            pk = null;

            xmlDoc = (Document) res[0];

        } catch (IOException ex) {
            throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", ex,
                    "Creating XML Signature");

        } catch (ISMException ex) {
            throw ex;


        } catch (Exception ex) {

            throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", ex,
                    "Creating XML Signature");

        }


    }

    /**
     * URIDereferencer for detached signatures.
     */
    private class DetachedObjectDereferencer implements URIDereferencer {

        /**
         * The platform's DOM dereferencer is tried first for every reference.
         */
        private URIDereferencer defaultDereferencer = XMLSignatureFactory
                .getInstance("DOM").getURIDereferencer();

        private InputStream inputStream;

        /**
         * Constructor
         */
        public DetachedObjectDereferencer(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        /**
         * Dereferencer.
         */
        @Override
        public Data dereference(URIReference uriReference,
                                XMLCryptoContext context) throws URIReferenceException {
            Data data = null;

            try {
                // regular dereferencing
                data = defaultDereferencer.dereference(uriReference, context);
            } catch (URIReferenceException ex) {
                // Only when default resolution fails does a URI starting with
                // "DetachedObjectReference" get the stream, and without a stream the result is
                // null. Any other failure is rethrown. Each matching reference receives the same
                // stream object.
                if (uriReference.getURI().startsWith("DetachedObjectReference")) {
                    // detached reference
                    if (inputStream != null) {
                        data = new OctetStreamData(inputStream);
                    }
                } else {
                    throw ex;
                }
            }

            return data;

        }

    }

    /**
     * Throws if the document has no ds:Signature. Otherwise it marks ID attributes so that "#id"
     * references can resolve: the first factura element's id, the id of every Object element, and
     * the first child of the first QualifyingProperties under signedPropID. Each marking step
     * swallows its own exceptions, so a missing element just skips that step. It then checks each
     * signature and returns the AND of the results.
     */
    private boolean validateXMLSignature(Document doc)
            throws ISMParametersException, ISMSystemException {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        boolean valid = false;

        NodeList nl = doc.getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#", "Signature");

        if (nl.getLength() == 0) {
            throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", null, "Cannot find <Signature> element");
        }

        valid = true;

        try {
            // comprobamos si tiene TAG factura
            NodeList nlC = doc.getElementsByTagName("factura");
            if (nlC.getLength() != 0) {
                // buscar la factura y registrar su atributo id
                Element FacturaElement = (Element) nlC.item(0);
                Attr idAttr1 = null;
                idAttr1 = FacturaElement.getAttributeNode("id");
                String nombreComprobante = idAttr1.getValue();

                if (idAttr1 != null) {
                    // Passing true makes the DOM treat the attribute as an ID, which ID-based
                    // lookup of reference targets relies on.
                    FacturaElement.setIdAttributeNode(idAttr1, true);
                    IdResolver.registerElementById(FacturaElement, nombreComprobante);
                }

            }

        } catch (Exception e) {
        }

        try {
            // Only unprefixed Object elements match here. A "ds:Object" has a different qualified
            // name and is not found. The attribute read is the lowercase "id".
            NodeList listaObjetos = doc.getElementsByTagName("Object");

            for (int k = 0; k < listaObjetos.getLength(); k++) {
                // buscar el Object y registrar su atributo id
                Element ObjectElement = (Element) listaObjetos.item(k);
                Attr idAttr1 = null;
                idAttr1 = ObjectElement.getAttributeNode("id");

                if (idAttr1 != null) {
                    String nombreObject = idAttr1.getValue();
                    ObjectElement.setIdAttributeNode(idAttr1, true);
                    IdResolver.registerElementById(ObjectElement, nombreObject);
                }
            }

        } catch (Exception e) {
        }


        try {
            NodeList list = doc.getElementsByTagNameNS(
                    "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
            // The first child node is cast to Element. If it is whitespace text, the cast throws
            // and the catch below skips the registration.
            Node qualifyingProperties = list.item(0);
            Node firstChild = qualifyingProperties.getFirstChild();
            Element SP = (Element) firstChild;

            Attr idAttr = null;
            idAttr = SP.getAttributeNode("Id");
            SP.setIdAttributeNode(idAttr, true);
            IdResolver.registerElementById(SP, signedPropID);
        } catch (Exception e) {
        }

        URIDereferencer dereferencer = null;
        if (detachedFileInputStream != null) {
            dereferencer = new DetachedObjectDereferencer(detachedFileInputStream);
        }

        for (int i = 0; i < nl.getLength(); i++) {
            Element element = (Element) nl.item(i);
            // Each signature gets its own context rooted at its Signature node, so the signatures
            // are checked independently.
            DOMValidateContext valContext = new DOMValidateContext(
                    new X509KeySelector(), nl.item(i));
            // JDK 17 secure validation refuses SHA-1 signatures and digests
            valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);

            valContext.setURIDereferencer(dereferencer);

            javax.xml.crypto.dsig.XMLSignature signature;
            try {
                signature = fac.unmarshalXMLSignature(valContext);
                // The && short-circuits: after one invalid signature, later signatures are still
                // unmarshalled, so format errors still throw, but they are no longer validated.
                valid = valid && signature.validate(valContext);
            } catch (MarshalException e) {
                throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", e,
                        "cannot unmarshal XML signature for verification");
            } catch (XMLSignatureException e) {
                throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR",
                        e, "while validating XML signature ii");
            }
        }

        return valid;
    }

    /**
     * Sizes the array by the number of ds:Signature elements; zero signatures give an empty array.
     * For each signature it decodes the first X509Certificate under its KeyInfo and pairs it with
     * readSigningTime, then sorts the array. Any Throwable, including a signature without that
     * certificate path, becomes PARAMS.XMLDSIG_BADFORMAT.
     */
    private void populateSignerCertificates() throws ISMParametersException {
        try {
            NodeList signatureNodes = xmlDoc.getElementsByTagNameNS(
                    "http://www.w3.org/2000/09/xmldsig#", "Signature");

            signerCertificates = new CertificateWrapperWithSigningTime[signatureNodes
                    .getLength()];
            for (int i = 0; i < signatureNodes.getLength(); i++) {
                Node signatureNode = signatureNodes.item(i);
                Node x509CertificateNode = obtainRecursively(signatureNode,
                        X509CertificatePath, 1);

                Date signingDate = readSigningTime(signatureNode);

                String base64Cert = x509CertificateNode.getTextContent();

                byte[] abCert = Base64.decode(base64Cert);

                signerCertificates[i] = new CertificateWrapperWithSigningTime(
                        abCert, signingDate);
            }

            Arrays.sort(signerCertificates,
                    new CertificateWrapperWithSigningTimeComparer());

        } catch (Throwable e) {
            throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", e,
                    "parsing XML signature");
        }
    }
}
