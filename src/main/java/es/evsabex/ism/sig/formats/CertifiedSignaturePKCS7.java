package es.evsabex.ism.sig.formats;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.pki.SignableData;
import es.evsabex.ism.core.service.ISMServiceException;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.core.types.VerificationReportItem;
import es.evsabex.ism.sig.service.IdentityService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * PKCS#7 SignedData signature with exactly one signer. It is either created here from data or a
 * digest, or parsed from an encoded stream. Attached content that itself decodes as a PKCS#7
 * signature is kept as a nested CertifiedSignaturePKCS7. Any other attached content is kept as
 * SignableData.
 */
public class CertifiedSignaturePKCS7 extends BaseCertifiedSignature{
	
	/**
	 * The content of the signature.
	 */
	Encodable signedContent = null;
	
	/**
	 * For use when signer certs are supplied.
	 */
	private X509Certificate certificate = null;
	
	/**
	 * The Bouncy Castle object in which the signature content is held when parsed
	 * from external data.
	 */
	private ContentInfo contentInfo;
	
	/**
	 * The signer of the signature.
	 */
	private Signer signer;

	private SignerInfo signerInfo;
	  
	/**
	 * Constructor for signatures to be created.
	 */
	public CertifiedSignaturePKCS7(ISMPreferences prefs)
	   throws ISMParametersException, ISMSystemException
	{
	  super(prefs);
	}
	
	/**
	 * Constructor for PKCS7 objects to be parsed from external signatures.
	 */
	public CertifiedSignaturePKCS7(ISMPreferences prefs, InputStream aISPkcs7)
  	throws ISMParametersException, ISMSystemException
	{
	  this(prefs);
	  // Parsing runs after the base constructor so that prefs is available to the Signer and to
	  // the recursive parse of nested content.
	  parse(aISPkcs7);
	}
	
	/**
	 * Obtain the Algorithm used in the digest.
	 */
	public String obtainDigestAlg(byte[] aDocument)
		throws ISMException
	{
		// aDocument is not read. The algorithm comes from the signer, so parse or a create method
		// must have run first, otherwise signer is null and this throws NullPointerException.
		return signer.getDigestAlgorithm();
	}
	
	/**
	 * Obtain the signatures from binary data.
	 */
	@Override
	public void parse(InputStream aISPkcs7)
		throws ISMParametersException, ISMSystemException
	{
		X509Certificate aCertificate = null;

		// Force loading of the security providers.
		SecurityProviders.getInstance();
	
		try
		{
			// Make a bytearray of the input stream.
			byte[] abSigBytes = ISMDocument.getByteArrayFromStream(aISPkcs7);
	
			// Construct an internal stream to use as input. Closing this stream has no
			// effect on the internal storage.
			aISPkcs7 = new ByteArrayInputStream(abSigBytes);

			// Ensure we have a suitable file.
			ISMDocument.checkFile(aISPkcs7);
			
			ASN1InputStream aASN1InputStream = new ASN1InputStream(aISPkcs7);
			aISPkcs7.close();
			ASN1Sequence	aSequence = null;
			try
	            
	        {
	            // A top level object that is not a SEQUENCE raises ClassCastException, which is
	            // reported below as PARAMS.PKCS7_NODECODE.
	            aSequence = (ASN1Sequence)aASN1InputStream.readObject();
	        }
			catch(IllegalStateException e)
			{
				throw new ISMParametersException("PARAMS.PKCS7_NODECODE", e.getCause(), "Could not parse contents");
			}
			contentInfo = ContentInfo.getInstance(aSequence);
	
			// Assert that the data signed is a PKCS7 signature
			DERObjectIdentifier aContentTypeID = contentInfo.getContentType();
			// Only the outer signedData content type is accepted, compared as dotted OID strings.
			if (!aContentTypeID.getId().equals(PKCSObjectIdentifiers.signedData.getId()))
			{
				throw new ISMParametersException
					 ("PARAMS.PKCS7_NOTSIGNEDDATA", null, "OID=" + aContentTypeID.getId());
			}
	
			// Parse the signed data and the certificates it holds.
			aSequence = ASN1Sequence.getInstance
				(contentInfo.getContent());
			SignedData aSignedData = new SignedData(aSequence);
	
			ASN1Set	aCertificatesList = aSignedData.getCertificates();
			int		iNumCerts = aCertificatesList == null ? 0 : aCertificatesList.size();
			LinkedList<X509Certificate>	aCertificates = new LinkedList<X509Certificate>();
			X509CertificateObject aCertObject;
			X509CertificateStructure aCertificateStruct;
	
			// A signature without embedded certificates is rejected, because the Signer is built
			// only from this list.
			if (iNumCerts == 0)
			{
				throw new ISMParametersException("PARAMS.PKCS7_NOCERTS", null, null);
			}
	
			// Certificates are decoded in the order they appear in the set and all are handed to
			// the Signer.
			for (int i = 0 ; i < iNumCerts ; i++)
			{
				aSequence = ASN1Sequence.getInstance
					(aCertificatesList.getObjectAt(i));
				aCertificateStruct = new X509CertificateStructure(aSequence);
	
				aCertObject = new X509CertificateObject(aCertificateStruct);
				aCertificates.add(aCertObject);
			}

			// Attached content is parsed before the signer infos, so a nested signature is parsed,
			// recursively, before this level's signer exists.
			parseAttachedData(aSignedData);

			ASN1Set aSignerInfos = aSignedData.getSignerInfos();

			// Now, check how many signers we have and try to parse the signerInfo
			int iNumSignerInfos = aSignerInfos.size();

			if (iNumSignerInfos == 0)
			{
				throw new ISMParametersException("PARAMS.PKCS7_NOSIGINFO", null, null);
			}
			// Only single-signer signatures are supported. For two signer infos the message
			// carries "2".
			if (iNumSignerInfos > 1)
			{
				throw new ISMParametersException("PARAMS.PKCS7_TOOMANYSIGINFO", null,
					new Integer(iNumSignerInfos).toString());
			}
			aSequence =	ASN1Sequence.getInstance(aSignerInfos.getObjectAt(0));
			SignerInfo aSignerInfo = new SignerInfo(aSequence);
			signer = new Signer(prefs, aSignerInfo, aCertificates);
			signer.setSignerInfo(aSignerInfo);
		}
	    catch(IOException e)
	    {
	  		throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
	    }
		catch(ClassCastException e)
		{
           // Raised when an element is not of the expected ASN.1 type, such as a non-octet-string
           // inner content. It is reported as undecodable input, not as a system error.
           throw new ISMParametersException("PARAMS.PKCS7_NODECODE", e, null);
		}
		catch (CertificateParsingException e)
		{
			throw new ISMParametersException("PARAMS.PKCS7_CANTPARSECERT", e, null);
		}
	}

  	/**
   	 * Obtain the SignedData of an attached signature.
	 * @param 	aSignedData the signed data holding the attached content
	 * @return	the OID defining the type of content attached
  	 */
	private String parseAttachedData(SignedData aSignedData)
	   throws ISMParametersException, ISMSystemException
	{
		// If we have content, get the data and parse accordingly.
		ContentInfo aInnerContentInfo = aSignedData.getContentInfo();

		DERObjectIdentifier aContentTypeID = aInnerContentInfo.getContentType();

		String aAttributeContentType = aContentTypeID.getId();

		// Inner content must be an OCTET STRING or absent. Absent content means a detached
		// signature, and signedContent is then left untouched.
		DEROctetString aContent = (DEROctetString) aInnerContentInfo.getContent();
		if (aContent != null)
		{
			// The content is assumed to be an octet string; get its octets.
			byte[] abInnerData = null;
			
			abInnerData = aContent.getOctets();

			// Now, try to construct a new CertifiedSignaturePKCS7 object
			// with its contents.
			// If that fails, we assume it's data of some type.
			try
			{
				// Any failure of the nested parse, including no certificates or several signers,
				// makes the bytes plain SignableData. So a nested signature with two signers is
				// treated as raw data.
				signedContent = new CertifiedSignaturePKCS7(prefs, new ByteArrayInputStream(abInnerData));
				aAttributeContentType = PKCSObjectIdentifiers.signedData.getId();
			}
			catch (Exception e)
			{
				signedContent = new SignableData(abInnerData);
			}
		}
		// Returns the inner content type OID, or signedData when the content parsed as a nested
		// signature.
		return aAttributeContentType;
	}
	  
	/**
	 * Create an embedded or detached signature.
	 * @param	aDataToSign			Stream from which the data to be signed is to be read.
	 * @param mode			the signature mode.
	 * @exception ISMException If the signature cannot be created.
	 */
	@Override
	public void create(InputStream aDataToSign, Mode mode) throws ISMException
	{	// Ensure we have a suitable file
		ISMDocument.checkFile(aDataToSign);
		
		InputStream aDataStream;
		String aContentType;
		
		// In attached mode the digest is taken over the encoding of the stored SignableData, which
		// is the same encoding getEncoded embeds and selfVerify re-reads.
		if (mode == Mode.ATTACHED)
		{
			try
			{
				aDataStream = prepareDataForAttachedSignature(aDataToSign);
				aContentType = PKCSObjectIdentifiers.data.getId();
			}
			catch(IOException ioe)
			{
				throw new ISMParametersException("PARAMS.DOC_UNACCESSIBLE", ioe, null);
			}
		}
		else
		{
			// Detached mode drops any earlier content, so getEncoded writes no eContent.
			this.signedContent = null;
			aContentType = PKCSObjectIdentifiers.data.getId();
			aDataStream = aDataToSign;
		}

		// Now we've prepared the data, produce the digest and sign it.
		byte[] abDigest = ISMDocument.digest(aDataStream, prefs.getDigestAlgorithm());
		String aDigAlgName = prefs.getDigestAlgorithm();
		signDigest(abDigest, aDigAlgName, aContentType);
	}
	
	/**
	 * Signs a digest computed by the caller with the given certificate. The certificate stays in
	 * the field after the call, so later create calls on this object also use it.
	 */
	@Override
	public void create(byte[] abDigest, String aDigestAlgo, X509Certificate aCert) throws ISMException
	{
		this.certificate = aCert;
		this.signedContent = null;
		  
		String aContentType = PKCSObjectIdentifiers.data.getId();
			
		// Now we've prepared the data, produce the digest and sign it.
		signDigest(abDigest, aDigestAlgo, aContentType);
	}
	
	/**
	 * Create a signature based on a given digest.
	 */
	void signDigest(byte[] abDigest, 
			String aDigestAlgo, 
			String aContentType)
		throws ISMSystemException, ISMUserException, ISMCertificateException, ISMParametersException
	{
		// Alias the algorithm if necessary.
		String aDigAlgOID = prefs.getAlgorithmAltName(aDigestAlgo);
		
		// With a certificate the Signer is bound to it. Otherwise the Signer works only from the
		// signature device.
		if (certificate != null)
		{
			signer = new Signer(prefs, abDigest, aDigAlgOID, aContentType, certificate, getSignatureDevice());
		}
		else
		{
			signer = new Signer(prefs, abDigest, aDigAlgOID, aContentType, getSignatureDevice());
		}
	}
	
	@NeedLicense(feature="sig.pkcs7")
	private InputStream prepareDataForAttachedSignature(InputStream aDataToSign)
		throws IOException, ISMSystemException
	{
		// Keep the data so it is embedded in the signature.
		signedContent = new SignableData(aDataToSign);
		byte[] abData = signedContent.getEncoded();
		InputStream aDataStream = new ByteArrayInputStream(abData);
		return aDataStream;
	}
	
	/**
	 * Create an embedded or detached signature.
	 * @param aDataToSign the data to be signed.
	 * @param mode the signature mode.
	 * @param aCert the certificate to use.
	 */
	@Override
	public void create(InputStream aDataToSign, Mode mode, X509Certificate aCert)
		throws ISMException
	{
		try
		{
			// The certificate applies to this call only. The finally block clears it even when
			// create throws, so later calls fall back to the device.
			this.certificate = aCert;
			create(aDataToSign, mode);
		}
		finally
		{
			certificate = null;
		}
	}
		  
	/**
	 * Obtain the signed content. Returns a CertifiedSignaturePKCS7, or other Encodable
	 * object if it is not a PKCS7 signature.
	 */
	public Encodable getSignedContent()
	{
		return signedContent;
	}
		  
	/**
	 * Set the signed content of the signature.
	 */
	@NeedLicense(feature="sig.pkcs7")
	public void setSignedContent(InputStream aDataToSign) throws IOException
	{
		signedContent = aDataToSign == null ? null : new SignableData(aDataToSign);
		// Drops the structure parsed earlier, which no longer matches the new content. getEncoded
		// rebuilds it.
		contentInfo = null;
	}
	
	/**
	 * Obtain the time stamped signature token for timestamping the signature.
	 * @throws ISMSystemException 
	 */
	public void insertTimeStamp()
		throws ISMSystemException
	{
	  signer.insertTimeStamp();
	}
	  
	/**
	 * Get the signer certificates.
	 */
	public CertificateWrapper[] getSignerCertificates()
	{
		return getSignerCertificates(true);
	}
	
	/**
	 * Get the signer certificates.
	 * @param aValidityCheck not used
	 * @return the certificate of the signer
	 */
	public CertificateWrapper[] getSignerCertificates(boolean aValidityCheck)
	{
		// Always exactly one element: the certificate of the single signer.
		CertificateWrapper[]	aaCerts = new CertificateWrapper[1];
		
		aaCerts[0] = signer.getCertificateWrapper();

		return aaCerts;
	}
	
	/**
	 * Get the DER encoded binary of the signature.
	 */
	@Override
	public byte[] getEncoded() throws ISMSystemException
	{
		try
		  {
			// Null content yields a SignedData without eContent, that is, a detached signature.
			byte[] abData = signedContent == null ? null : signedContent.getEncoded();
			// The ContentInfo is rebuilt from the current signer and content on every call, and it
			// overwrites the contentInfo field.
			ContentInfo aContentInfo = buildContentInfo(abData);
			ByteArrayOutputStream aStream = new ByteArrayOutputStream();
			DEROutputStream aEncoder = new DEROutputStream(aStream);
			aEncoder.writeObject(aContentInfo);
			
			return aStream.toByteArray();
		  }
		  catch(Exception e)
		  {
		      // Any failure is wrapped here, including a missing signer.
		      throw new ISMSystemException("SYSTEM.SIG_CANNOTENCODE", e, "encoding PKCS7 signature");
		  }
  	}

	/**
	 * Verify a signature using externally supplied data.
	 * @param aDoc			  the data to compare
	 * @return the report containing information about the verifications performed
	 */
	@Override
	public VerificationReport verify(InputStream aDoc)
		throws ISMException
	{	
		// Ensure we have a suitable file
		ISMDocument.checkFile(aDoc);
		// Detached check: the signer is verified against the supplied data. Any internal content
		// is ignored.
		VerificationReportItem aVRItem = signer.verify(aDoc);
		return buildReport(null, aVRItem);
	}

	/**
	 * Verify an enveloped signature using interal data.
	 * @return the report containing information about the verifications performed
	 * @throws ISMException
	 */
	@Override
	public VerificationReport verify()
		throws ISMException
	{
		VerificationReportItem aVRItem = null;
		VerificationReport aVReport = null;

		if (signedContent != null)
		{
			// A nested signature is verified first, so its items come first in the report and this
			// level's item is appended after them.
			if (signedContent instanceof CertifiedSignaturePKCS7)
				aVReport = ((CertifiedSignature) signedContent).verify();
			aVRItem = selfVerify();
			aVReport = buildReport(aVReport, aVRItem);
		    if (signedContent != null)
		    	if (signedContent instanceof SignableData)
		    		aVReport.setSignedContent(signedContent.getEncoded());
		}
		else
		{
         	// verify() without arguments needs attached content.
         	throw new ISMParametersException("PARAMS.PKCS7_NOT_ATTACHED", null, null);
		}
		return aVReport;
	}

	/**
	 * Build report from partial verification report.
	 * @param aVReport the report to extend, or null to start a new one
	 * @param aVRItem the item to add
	 * @return the resulting report
	 */
	private VerificationReport buildReport(VerificationReport aVReport, VerificationReportItem aVRItem)
	{
		if (aVReport == null)
			aVReport = new VerificationReport(aVRItem);
		else
			aVReport.appendItem(aVRItem);
		return aVReport;
	}
	
	/**
	 * Verify signature using internal data.
	 * @return verification report item with results of workings.
	 * @throws ISMSystemException
	 * @throws ISMParametersException
	 */
	private VerificationReportItem selfVerify()
		throws ISMSystemException, ISMParametersException
	{
		// Callers must ensure signedContent is not null.
		byte[] abData = signedContent.getEncoded();
		ByteArrayInputStream aDataStream = new ByteArrayInputStream(abData);
	
		return signer.verify(aDataStream);
	}
	
	/**
	 * Build content info for signed data.
	 * @param abData the signed data.
	 * @return the built content info.
	 * @throws ISMException
	 * @throws IOException
	 */
	private ContentInfo buildContentInfo(byte[] abData)
	   throws ISMException, IOException
	{
		ASN1ObjectIdentifier aContentType = new ASN1ObjectIdentifier(PKCSObjectIdentifiers.signedData.getId());

		ASN1Encodable aContent = buildSignedData(abData);

		contentInfo = new ContentInfo(aContentType, aContent);
		return contentInfo;
	}
	
	/**
	 * Build signed data object
	 * @param abData the signed data
	 * @return the signed data as an ASN1Encodable object
	 * @throws ISMException
	 * @throws IOException
	 */
	private ASN1Encodable buildSignedData(byte[] abData) throws ISMException, IOException
	{
		// The digest algorithm listed is read from the signer when encoding, aliased
		// the same way as in signDigest.
		ASN1Integer aVersion = new ASN1Integer(1);
	
		// The digest algorithm is taken from the signer.
		String aAlgOIDString = signer.getDigestAlgorithm();
		aAlgOIDString = prefs.getAlgorithmAltName(aAlgOIDString);
		AlgorithmIdentifier aAlgOID =
		new AlgorithmIdentifier(new ASN1ObjectIdentifier(aAlgOIDString), new DERNull());
		DERSet aDigestAlgorithms = new DERSet(aAlgOID);
	
		ASN1ObjectIdentifier aContentTypeData = new ASN1ObjectIdentifier(PKCSObjectIdentifiers.data.getId());
	
		DEROctetString aData = abData == null ? null : new DEROctetString(abData);
		
		ContentInfo aContentInfo = new ContentInfo(aContentTypeData, aData);
	
		X509Certificate aX509Certificate = signer.getCertificate();

		DERSet aCertificateSet = buildCertificates(aX509Certificate);
	
		DERSet aSignerInfos = new DERSet(signer.getAsPKCS7SignerInfo());
	
		// The crls field is null and is therefore left out of the encoding.
		SignedData aSignedData = new SignedData(aVersion,
	                                              aDigestAlgorithms,
	                                              aContentInfo,
	                                              aCertificateSet,
	                                              null,
	                                              aSignerInfos);
	
		return aSignedData;
	}
	
	/**
	 * Build certificates for signed data.
	 * @param aCert The signing certificate.
	 * @return Certificate set.
	 * @throws ISMException 
	 * @throws IOException 
	 */
	private DERSet buildCertificates(X509Certificate aCert) throws ISMException, IOException
	{	
		List<X509Certificate> aCertChain = null;
		try
		{
			// core.InsertCertChain defaults to false, which embeds only the signer certificate.
			// When true, the list returned by the Identity service replaces it. The signer
			// certificate is then included only if the service returns it.
			if (prefs.getBooleanProperty("core.InsertCertChain", false))
			{
				ServiceBroker broker = ServiceBroker.getInstance();
				IdentityService idServ = (IdentityService)broker.loadService(prefs, "sig", "Identity");
		        String aXMLCertChain = idServ.getCertChain(aCert.getEncoded());
				aCertChain = decodeXMLCertChain(aXMLCertChain);
			}
			else
			{
				aCertChain = new LinkedList<X509Certificate>();
				aCertChain.add(aCert);
			}
		}
		catch(CertificateEncodingException e)
		{
		    throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, e, null);
		}
		return getCertificateSet(aCertChain);
	}
	/**
	 * Creates a certificate set given a list of certificates.
	 * @param aCertChain the cert chain.
	 * @return a DER set.
	 * @throws ISMSystemException 
	 * @throws ISMCertificateException 
	 */
	private DERSet getCertificateSet(List<X509Certificate> aCertChain)
		throws ISMSystemException, ISMCertificateException 
	{
		Iterator<X509Certificate> aIt = aCertChain.iterator();
		ASN1EncodableVector	aVector = new ASN1EncodableVector();
		while (aIt.hasNext())
		{
			X509Certificate aCert =	aIt.next();
			try
			{
				ByteArrayInputStream aStream =
					new ByteArrayInputStream(aCert.getEncoded());
				ASN1InputStream	aASN1IS = new ASN1InputStream(aStream);
				// The DER encoding is re-read as a SEQUENCE so that it goes into the set
				// unchanged. As a DER SET, the output may not keep the chain order.
				ASN1Sequence aCertificate = (ASN1Sequence) aASN1IS.readObject();
				aVector.add(aCertificate);
			}
		    catch(IOException e)
		    {
		    	throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "getting certificate set");
		    }
		    catch(CertificateEncodingException e)
		    {
			    throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, e, null);
		    }
		}
		return new DERSet(aVector);
	}

	/**
	 * Decode XML certificate chain.
	 * @param aXMLCertChain the XML holding the Base64 encoded certificates
	 * @return the decoded certificates
	 * @throws ISMSystemException
	 * @throws ISMCertificateException
	 */
	private List<X509Certificate> decodeXMLCertChain(String aXMLCertChain)
		throws ISMSystemException, ISMCertificateException
	{
		LinkedList<X509Certificate> aCertChain = new LinkedList<X509Certificate>();
		try
		{
			DocumentBuilderFactory	aFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs.
			aFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			aFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			aFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder	aXMLBuilder = aFactory.newDocumentBuilder();
			// getBytes() uses the platform default charset.
			InputStream aIS = new ByteArrayInputStream(aXMLCertChain.getBytes());
			Document aXMLDocument = aXMLBuilder.parse(aIS);
			// Check the XML
			NodeList aNodeList = null;
			Node aNode = null;
			String aNodeName = null;
			String tagCertChainCerts = "Certificates";
			String tagCertChainCert = "Certificate";
			X509Certificate aCert = null;
			// The first child of the document must be the Certificates element, compared
			// case-insensitively. A leading comment node is rejected.
			aNode = aXMLDocument.getFirstChild();
			aNodeName = aNode.getNodeName();
			if (!aNodeName.equalsIgnoreCase(tagCertChainCerts))
			{
				throw new ISMSystemException("SYSTEM.INVALIDCERTCHAIN", null, "tag not found: " + tagCertChainCerts);
			}
			aNodeList = aNode.getChildNodes();
			// Every child must be a Certificate element. Whitespace text between elements has the
			// name "#text" and fails, so the XML must not be indented.
			for (int ii = 0; ii < aNodeList.getLength(); ii++)
			{
				aNodeName = aNodeList.item(ii).getNodeName();
				if (!aNodeName.equalsIgnoreCase(tagCertChainCert))
				{
					throw new ISMSystemException("SYSTEM.INVALIDCERTCHAIN", null, "tag not found: " + tagCertChainCert);
				}
				NodeList aNodes = aNodeList.item(ii).getChildNodes();
				// Each Certificate must hold exactly one child node, its Base64 text. An empty
				// element fails.
				if (aNodes.getLength() != 1)
				{
					throw new ISMSystemException("SYSTEM.INVALIDCERTCHAIN", null, "can only accept one cert in XML cert chain");
				}
				aCert = decodeBase64Certificate(aNodes.item(0).getNodeValue());
				aCertChain.add(aCert);
			}
		}
		catch (ParserConfigurationException e)
		{
			throw new ISMServiceException("SERVICE.XML_PARSE_ERROR", e, null);
		}
		catch (IOException e)
		{
			throw new ISMServiceException("SERVICE.XML_PARSE_ERROR", e, null);
		}
		catch (SAXException e)
		{
			throw new ISMServiceException("SERVICE.XML_PARSE_ERROR", e, null);
		}
		return aCertChain;
	}
	/**
	 * Decode a base 64 certificate.
	 * @param aCertString the Base64 encoded certificate
	 * @return the decoded certificate
	 * @throws ISMSystemException
	 * @throws ISMCertificateException
	 */
	private X509Certificate decodeBase64Certificate(String aCertString) throws ISMSystemException, ISMCertificateException
	{
		byte[] abCert = Base64.decode(aCertString);
		CertificateWrapper aCertW = new CertificateWrapper(abCert);
		return aCertW.getCertificate();
	}
	
	/**
	 * Verify signature based on the hash document
	 * @param abHashDocument byte document hash
	 * @return VerificationReport the report of the verification
	 * @throws ISMException
	 */
	@Override
	public VerificationReport verifyFromHash(byte[] abHashDocument)
		throws ISMException
	{
		VerificationReportItem aVRItem = null;
		VerificationReport aVReport = null;

		if (signedContent != null)
		{
			if (signedContent instanceof CertifiedSignaturePKCS7)
				aVReport = ((CertifiedSignature) signedContent).verifyFromHash(abHashDocument);
			// With attached content, the hash goes only to a nested signature. This level is
			// verified against the embedded content.
			aVRItem = selfVerify();
		}
		else
		{
			// Detached: this level is verified against the supplied hash.
			aVRItem = signer.verifyFromHash(abHashDocument);
		}
		aVReport = buildReport(aVReport, aVRItem);
		return aVReport;
	}
}
