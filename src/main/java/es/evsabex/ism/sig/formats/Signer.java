package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.general.XMLConstants;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.pki.TSAClient;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReportItem;
import es.evsabex.ism.sig.ValidationProxy;
import es.evsabex.ism.sig.service.ValidationResponseList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Builds PKCS#7 signer entities and performs basic operations
 * (signing, verification, time stamping) on them.
 */
class Signer
	implements ISMConstants, XMLConstants {
	
	private SignerInfo signerInfo;
	
	private CertificateWrapper certificate;
	
	private List<X509Certificate> certificateChain;
	
	private Date tsaTime = null;
	
	private CertificateWrapper tsaCertificate = null;
	
	private String contentType;
	
	/** ISM Preferences. */
	private final ISMPreferences prefs;


	/**
	 * Class constructor. Builds an empty (with no actual values) Signer 
	 * object.
	 */
	public Signer(ISMPreferences prefs) { 
		this.prefs = prefs;
	}
	
	/**
	 * This constructor method is intended to be used within verification 
	 * process. It matches <em>SignerInfo</em> entity and a list of certificates
	 * in order to construct CertificateWrapper element.
	 * @param prefs Preferences element
	 * @param aSignerInfo SignerInfo PKCS#7 entity
	 * @param aCertificates List of certificates
	 * @throws ISMParametersException If an error related to certificate
	 * and signerInfo arises.
	 * @throws ISMSystemException If a PKI error related with List of 
	 * certificates processing arises.
	 */
	public Signer(ISMPreferences prefs, SignerInfo aSignerInfo, 
					List<X509Certificate> aCertificates)
				throws ISMParametersException, ISMSystemException {
		this(prefs);

		boolean zFound = false;
		
		signerInfo = aSignerInfo;
		Iterator<X509Certificate> aIt = aCertificates.iterator();
		while (aIt.hasNext() && !zFound) {
			certificate = new CertificateWrapper(aIt.next());
			if (certificate.equivIssuerAndSerialNumber(aSignerInfo)) {
				zFound = true;
				certificateChain = aCertificates;
			}
		}

		if (!zFound) {
			throw new ISMParametersException("PARAMS.PKCS7_CERTNOTMATCH", null, 
						aSignerInfo.getIssuerAndSerialNumber().toString());
		}
	}
							

	/**
	 * Class constructor. Builds a Signer object with all information
	 * gathered from a signature device in order to be used within signing
	 * signature operations.
	 * @param prefs Preferences element
	 * @param abDigest Digest of data to be signed.
	 * @param aDigestAlgOID Digest algorithm OID.
	 * @param aContentType PKCS#7 content type attribute value.
	 * @param device Signature device (i.e. PKCS#11 cryptocard).
	 * @exception ISMSystemException If an error related to crypto algorithms
	 * or PKI treatment arises.
	 * @exception ISMUserException If an error depending on user's actions 
	 * to create (enter password, define security parameters, etc.) is 
	 * thrown
	 * @exception ISMCertificateException If an exception related to a certificate
	 * is thrown.
	 * @throws ISMParametersException If an exception related to used 
	 * parameters occurs.
	 */
	public Signer(ISMPreferences prefs, byte[] abDigest, String aDigestAlgOID, 
			String aContentType, SignatureDevice device) 
				throws ISMSystemException, 
					ISMUserException, ISMCertificateException, ISMParametersException {

		
		this(prefs);
		
		create(abDigest, aDigestAlgOID, aContentType, true, device);
	}	

	
	/**
	 * Class constructor. Builds a Signer object. The input certificate is
	 * used for asking the signature device the private key. This constructor
	 * is particularly used for cosignature and countersignatures.
	 * @param prefs Preferences element
	 * @param abDigest Digest of data to be signed.
	 * @param aDigestAlgOID Digest algorithm OID.
	 * @param aContentType PKCS#7 content type attribute value.
	 * @param certificate Certificate element for defining the selector 
	 * to call signature device.
	 * @param device Signature device (i.e. PKCS#11 cryptocard).
	 * @throws ISMSystemException If an error related to crypto algorithms
	 * or PKI treatment arises.
	 * @throws ISMUserException If an error depending on user's actions 
	 * to create (enter password, define security parameters, etc.) is 
	 * thrown
	 * @throws ISMCertificateException If an exception related to a certificate
	 * occurs is thrown.
	 * @throws ISMParametersException If an exception related to used 
	 * parameters occurs.
	 */
	public Signer(ISMPreferences prefs, byte[] abDigest, String aDigestAlgOID, 
			String aContentType, X509Certificate certificate, SignatureDevice device) 
				throws ISMSystemException, 
					ISMUserException, ISMCertificateException, ISMParametersException {

		this(prefs);
		this.certificate = new CertificateWrapper(certificate);

		create(abDigest, aDigestAlgOID, aContentType, true, device);
	}	
	
	/**
	 * Private method invoked from Signer constructors 
	 * @param abDigest
	 * @param aDigestAlgOID
	 * @param aContentType
	 * @param addSigningTime
	 * @param device
	 * @throws ISMSystemException
	 * @throws ISMUserException
	 * @throws ISMCertificateException
	 * @throws ISMParametersException
	 */
	private void create(byte[] abDigest, String aDigestAlgOID, String aContentType, boolean addSigningTime, SignatureDevice device) 
						throws ISMSystemException, ISMUserException, ISMCertificateException, ISMParametersException {
		try {
			device.open();
			
			if (certificate != null) {
				X509Certificate	x509Certificate = certificate.getCertificate();
				certificate = new CertificateWrapper(device.getCertificate(
						x509Certificate.getIssuerDN(), x509Certificate.getSerialNumber()));
			} else {
				certificate = new CertificateWrapper(device.getCertificate(KEYUSAGE_ANY));
			}

			ValidationProxy.validateCertificate(prefs, certificate.getCertificate());
			
			ByteArrayInputStream aStream = 
					new ByteArrayInputStream(certificate.getCertificate().getEncoded());
			ASN1InputStream aASN1IS = new ASN1InputStream(aStream);
			ASN1Sequence aCertificate = (ASN1Sequence) aASN1IS.readObject();
			contentType = aContentType;
			signerInfo = buildSignerInfo(abDigest, aDigestAlgOID, aCertificate, addSigningTime, device);
		} catch (CertificateEncodingException e) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e, null);
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		} finally {
			device.close();
		}
	}	
	
	

  /**
   * Method that delivers a PKCS#7-stack's SignerInfo object with all data
   * updated by the <em>Signer</em> object
   * @return Signer's PKCS#7-stack SignerInfo object
   */
  SignerInfo getAsPKCS7SignerInfo() {
    return signerInfo;
  }

  /**
   * Method that delivers the signer's certificate.
   * @return Signer's X.509 certificate.
   */
  X509Certificate getCertificate() {
    return certificate.getCertificate();
  }

  
  /**
   * Gets the wrapper of the signer's certificate.
   * @return Certificate wrapper
   */  
 CertificateWrapper getCertificateWrapper() {
    return certificate;
  }

  /**
   * Performs verification of PKCS#7 stack's bag-informed signer.
   * @param aData Data to be validated.
   * @return Verification report for this signer.
   * @throws ISMSystemException If an error related to crypto algorithms
   * or PKI treatment arises.
   * @throws ISMParametersException If an exception related to used 
   * parameters occurs.
   */
  VerificationReportItem verify(InputStream aData)
    throws ISMSystemException, ISMParametersException {

	String aDigAlg = getDigestAlgorithm();
	byte[] abDigest = ISMDocument.digest(aData, aDigAlg);
    return verifyFromHash(abDigest);
  }
  
  /**
   * Method that checks if the input digest matches the signed document
   * @param abDigestOrig Array with document digest's document.
   * @return Boolean value depending on verification result.
   * @throws ISMParametersException If an exception related to used XML 
   * components is arisen.
   * @throws ISMSystemException If an exception related to algorithms occurs.
   */
  private boolean checkDigestDoc (byte[] abDigestOrig) 
  			throws ISMParametersException, 
  					ISMSystemException {
    byte[] abDigestSign = null;
    
    abDigestSign = getMessageDigest();
    
    if (abDigestSign == null) {
      // Without authenticated attributes the document digest is checked
      // against the signature itself; otherwise messageDigest is required
      ASN1Set aAuthAttrs = signerInfo.getAuthenticatedAttributes();
      return aAuthAttrs == null || aAuthAttrs.size() == 0;
    }

    // Signed message digest must match the document digest
    return Arrays.equals(abDigestSign, abDigestOrig);
  }	
  
  /**
   * Method that checks if the verification equation of the signature
   * satisfies the expected result, and processes the time stamp token
   * when unauthenticated attributes are present.
   * @param abDigest Array with document digest's document.
   * @return Boolean value depending on verification result.
   * @throws ISMSystemException If an exception related to algorithm 
   * is arisen.
   */
  private boolean verifySignature (byte[] abDigest) 
    throws ISMSystemException {
    X509Certificate aCert = certificate.getCertificate();
    boolean zVerify = false;
    
    byte[] abEncriptedDigest = signerInfo.getEncryptedDigest().getOctets();	
    
    ASN1Set aAuthAttrs = signerInfo.getAuthenticatedAttributes();
    boolean zHasAuthAttribs = (aAuthAttrs == null) ? false : (aAuthAttrs.size() > 0);
    
    ASN1Set aUnauthAttrs = signerInfo.getUnauthenticatedAttributes();
    boolean zHasUnauthAttrs = (aUnauthAttrs == null) ? false : (aUnauthAttrs.size() > 0);
    if (!zHasAuthAttribs) {
      zVerify = verifyNoAuthAttributes(aCert, abDigest, abEncriptedDigest);
    } else {
      zVerify = verifyWithAuthAttributes(aCert, abEncriptedDigest);
    }
	
    if (zHasUnauthAttrs) {
      processTimeStampToken(aUnauthAttrs);
    }
    
    return zVerify;
  }
  
  
  /**
   * Decrypts the encrypted digest with the certificate's public key and
   * compares the resulting DigestInfo digest with the document digest.
   */
  private boolean verifyNoAuthAttributes(X509Certificate aCert, byte[] abDigest, byte[] abEncDigest) 
  	throws ISMSystemException {
  		
	boolean zVerify = false;
	
  	Provider aProvider = SecurityProviders.getInstance().getBouncyCastleProvider();
	  	
	String aDigestAlgo = signerInfo.getDigestAlgorithm().getObjectId().getId();
	String aEncryptAlgo = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();

	aDigestAlgo = prefs.getAlgorithmAltName(aDigestAlgo);
	aEncryptAlgo = prefs.getAlgorithmAltName(aEncryptAlgo);
	aEncryptAlgo = aEncryptAlgo + "/ECB/PKCS1PADDING";

	try {
		Cipher aCipher = Cipher.getInstance(aEncryptAlgo, aProvider);
		aCipher.init(Cipher.DECRYPT_MODE, aCert.getPublicKey());
		byte[] abResult = aCipher.doFinal(abEncDigest);
		ASN1InputStream aASN1Stream = new ASN1InputStream(new ByteArrayInputStream(abResult));
		DigestInfo aDigestInfo = new DigestInfo((ASN1Sequence) aASN1Stream.readObject());
		byte[] abResultDigest = aDigestInfo.getDigest();
		
		zVerify = Arrays.equals(abDigest, abResultDigest);
	} catch (IOException e) {
		throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
	} catch (Exception e) {
		throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", e, aEncryptAlgo);
	}
  		
  	return zVerify;
  }

  /**
   * Method that checks if a PKCS#7 document with authenticated attributes
   * is properly signed with current Signer properties.
   * @param aCert Certificate.
   * @param abEncDigest Encrypted digest for authenticated attributes.
   * @return True if the signer information matches signature information.
   * @throws ISMSystemException If the algorithm is not supported or
   * verification fails with an error.
   */
  private boolean verifyWithAuthAttributes (X509Certificate aCert, byte[] abEncDigest) 
  						throws ISMSystemException {
    Signature aSignature = null;
    String aDigestAlgo = getDigestAlgorithm();
    byte[] abAuthAttr = null;
    ASN1Set aAuthAttrs = signerInfo.getAuthenticatedAttributes();
    String aEncryptAlgoOID = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();	
	String aEncryptAlgo = prefs.getAlgorithmAltName(aEncryptAlgoOID);
	if (aEncryptAlgo == null) {
		throw new ISMSystemException("SYSTEM.SIG_ALGONOTSUPPORTED", null, aEncryptAlgoOID);
	}
    String aSignAlgo = aDigestAlgo + "with" + aEncryptAlgo;
    
    try {
   	  aSignature = Signature.getInstance(aSignAlgo);
      aSignature.initVerify(aCert.getPublicKey());
      DEROctetString aAuthAttributes = new DEROctetString(aAuthAttrs);
      abAuthAttr = aAuthAttributes.getOctets();
      aSignature.update(abAuthAttr);
      return aSignature.verify(abEncDigest);
	} catch (Exception e) {
		throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", e, aSignAlgo);
	}
  }
	
  /**
   * Method for retrieving digest algorithm employed by signer.
   * @return Digest algorithm used by signer.
   * @throws ISMSystemException If an exception related to algorithms occurs.
   */
  public String getDigestAlgorithm()
    throws ISMSystemException {
    String aDigestAlgo = signerInfo.getDigestAlgorithm().getObjectId().getId();
    aDigestAlgo = prefs.getAlgorithmAltName(aDigestAlgo);
    
    if (aDigestAlgo == null) {
      throw new ISMSystemException("SYSTEM.DIGEST_NOTSUPPORTED", null, null);
    }
    
    return aDigestAlgo;
  }
  
  /**
   * Method that retrieves the signing time: the time stamp date if one was
   * processed, otherwise the PKCS#9 signing time attribute.
   * @return Signing time, or null if none is available
   * @throws ISMParametersException If error related to invalid 
   * input arises
   * @throws ISMSystemException If a system error is thrown.
   */
  private Date getSigningTime() 
            throws ISMParametersException, ISMSystemException {
    Date aDate = null;
    ASN1UTCTime time = null;
    int i = 0;
    boolean zFound = false;
    
    if (this.tsaTime != null) {
    	aDate = tsaTime;
    } else {
    
    	ASN1Set aAuthAttrs = signerInfo.getAuthenticatedAttributes();
    	Attribute aAttr = null;
    	int iNumAttrs = (aAuthAttrs == null) ? 0 : aAuthAttrs.size();
    
    	while (i < iNumAttrs && !zFound) {
    		aAttr = Attribute.getInstance(aAuthAttrs.getObjectAt(i++));

    		if (aAttr.getAttrType().getId().equals(OID_PKCS9_SigningTime)) {
    			ASN1Set aAttrValues = aAttr.getAttrValues();
    			zFound = true;

    			if (aAttrValues.size() == 1) {
    				time = DERUTCTime.getInstance(aAttrValues.getObjectAt(0)); 
    			}
    		}
    	}

    	if (time != null ) {
    		aDate = new Time(time).getDate();
    	}
    }

    return aDate;
  }
  
  /**
   * Method that retrieves the digest for the document that was signed.
   * @return the digest of signed data
   * @throws ISMParametersException Thrown if an exception related to 
   * invalid values is arisen.
   */  
  private byte[] getMessageDigest() throws ISMParametersException {
    byte abDigest[] = null;
    int i = 0;
    boolean zFound = false;
    ASN1Set aAuthAttrs = signerInfo.getAuthenticatedAttributes();
    Attribute aAttr = null;
    
    if (aAuthAttrs != null) {
    	int iNumAttrs = aAuthAttrs.size();

    	while (i < iNumAttrs && !zFound) {
    		aAttr = Attribute.getInstance(aAuthAttrs.getObjectAt(i++));
    		if (aAttr.getAttrType().getId().equals(OID_PKCS9_MessageDigest)) {
    			zFound = true;
    			ASN1Set aAttrValues = aAttr.getAttrValues();
    			if (aAttrValues.size() == 1) {
    				ASN1OctetString aOctetString = ASN1OctetString.getInstance(aAttrValues.getObjectAt(0)); 
    				abDigest = aOctetString.getOctets();
    			}
    		}
    	}
    }
    
    return abDigest;
  }
  
  /**
   * Method to construct SignerInfo entity of PKCS#7 informed with data
   * gathered from signature device
   * @param abDigest Digest of data to be signed.
   * @param strdigestAlgOID Digest algorithm OID.
   * @param aCertificate X.509 v3 certificate.
   * @param addSigningTime It indicates whether a signing time 
   * attribute must be added
   * @param device Signature device.
   * @return SignerInfo object built with data from input parameters.
   * @throws ISMSystemException If building the signer information fails
   */
  private SignerInfo buildSignerInfo(byte[] abDigest, String strdigestAlgOID, 
		  ASN1Sequence aCertificate, boolean addSigningTime, SignatureDevice device) 
		  	throws ISMSystemException {
	  
    ASN1Integer aVersion = new ASN1Integer(1);
    Certificate aCertStruct = Certificate.getInstance(aCertificate);
    IssuerAndSerialNumber aIssuerAndSN = 
      new IssuerAndSerialNumber(aCertStruct.getIssuer(), aCertStruct.getSerialNumber().getPositiveValue());
    AlgorithmIdentifier digestAlgOID =
      new AlgorithmIdentifier(new ASN1ObjectIdentifier(strdigestAlgOID), new DERNull() );
    ASN1Set aAuthAttribs = buildAuthenticatedAttributes(abDigest, contentType, addSigningTime);
    String aEncAlgOID = prefs.getEncryptionAlgorithm();
    aEncAlgOID = prefs.getAlgorithmAltName(aEncAlgOID);
    AlgorithmIdentifier aEncryptAlgOID = 
      new AlgorithmIdentifier(new ASN1ObjectIdentifier(aEncAlgOID), new DERNull());
    ASN1OctetString aOSEncDigest = buildEncryptedDigest(digestAlgOID, aAuthAttribs, device);
    
    ASN1Set aUnauthAttribs = buildUnauthenticatedAttributesWithCMSTimeStamp(aOSEncDigest, strdigestAlgOID);
    return new SignerInfo(
      aVersion, aIssuerAndSN, digestAlgOID, aAuthAttribs, aEncryptAlgOID, aOSEncDigest, aUnauthAttribs);
  }
  
  /**
   * Method for constructing the digest of authenticated attributes,
   * and a further encryption using signature device data, i.e. signature
   * and private key.
   * @param aDigestAlgOID Digest algorithm OID.
   * @param aAuthAttribs Authenticated attributes.
   * @param device Signature device library.
   * @return Encrypted digest as ASN1OctectString
   * @throws ISMSystemException If an exception (metadata, algorithms, etc.)
   * occurs during signing process.
   */
  private ASN1OctetString buildEncryptedDigest (AlgorithmIdentifier aDigestAlgOID, 
		  ASN1Set aAuthAttribs, SignatureDevice device) 
		  	throws ISMSystemException {
	  
	try {
		String digestAlgorithm = aDigestAlgOID.getObjectId().getId();
		
		  // it corresponds to the signing operation of a PKCS#1 v1.5 signature
		  /*
               DigestInfo::= SEQUENCE {
                     digestAlgorithm DigestAlgorithmIdentifier,
                     digest Digest }
			*/
		
		byte[] abEncodedAuthAttrs = encodeAuthenticatedAttributes(aAuthAttribs);
		byte[] abDigestAuthAttrs = digest(abEncodedAuthAttrs, digestAlgorithm);

	  /*
	   * 
	   - Construction of ASN.1 digest information object: digestAlgorithm
	   field associated to the OID of the digest algorithm, and digest
	   field to store the digest of the DER-encoded authenticated
	   attributes.
	   */
		DigestInfo aDigestInfo = new DigestInfo(aDigestAlgOID, abDigestAuthAttrs);					 			

		ByteArrayOutputStream aStream = new ByteArrayOutputStream();
		DEROutputStream aEncoder = new DEROutputStream(aStream);
		aEncoder.writeObject(aDigestInfo);

		byte[] abDigestInfo = aStream.toByteArray();
		byte[] abEncryptedDigest = device.cipherData(abDigestInfo);
			
//		 * - Applying encryption operation with the private key that
//		   * corresponds to the public key used for signature validation. The
//		   * 'encryptedDigest' field of the 'signerInfo' shall be the
//		   * encrypted digest associated to the DigestInfo entity.
		
		
		return new DEROctetString(abEncryptedDigest);
	} catch (IOException e) {
		throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
	}
  }
 
  
  /**
   * Method for constructing signed attributes of SignerInfo.
   * @param abDigest Digest of data.
   * @param aContentType Content type for a signed attribute.
   * @param addSigningTime It indicates whether a signing time 
   * attribute must be added
   * @return ASN1Set representing attributes to be used in 
   * PKCS#7 signature process.
   */
  private ASN1Set buildAuthenticatedAttributes (byte[] abDigest, String aContentType, 
		  												boolean addSigningTime) {
    ASN1ObjectIdentifier aOIDContentType = 
      new ASN1ObjectIdentifier(OID_PKCS9_ContentType);
    DERSet aContentTypeValue = 
      new DERSet(new DERObjectIdentifier(aContentType));
    Attribute aAttrContentType = new Attribute(aOIDContentType, aContentTypeValue);

    ASN1ObjectIdentifier aOIDMessageDigest = 
      new ASN1ObjectIdentifier(OID_PKCS9_MessageDigest);
    DERSet aMessageDigestValue = new DERSet(new DEROctetString(abDigest));
    Attribute aAttrMessageDigest = 
      new Attribute(aOIDMessageDigest, aMessageDigestValue);

    Attribute[] attributes;
    if (addSigningTime) {
      // *** if signing time needed
      ASN1ObjectIdentifier aOIDSigningTime = 
        new ASN1ObjectIdentifier(OID_PKCS9_SigningTime); 
      DERSet aSigningTimeValue = 
        new DERSet(new DERUTCTime(SigningTime.getInstance().getDate())); 
      Attribute aAttrSigningTime = 
        new Attribute(aOIDSigningTime, aSigningTimeValue);
      
      attributes = new Attribute[] {aAttrContentType, aAttrSigningTime, aAttrMessageDigest};
    } else {
      
      attributes = new Attribute[] {aAttrContentType, aAttrMessageDigest};
    }

    return new DERSet(attributes);
  }
  
  /**
   * Method that generates an octet string of encoded authenticated attributes
   * @param aAuthAttrs Authenticated attributes
   * @return Encoded authenticated attributes.
   * @throws ISMSystemException If an IO exception arises.
   */
  private byte[] encodeAuthenticatedAttributes(ASN1Set aAuthAttrs) 
  	throws ISMSystemException {
  	try {
  		ByteArrayOutputStream aStream = new ByteArrayOutputStream();
  		DEROutputStream aEncoder = new DEROutputStream(aStream);
  		aEncoder.writeObject(aAuthAttrs);
  		return aStream.toByteArray();
	} catch (IOException e) {
		throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
	}
  	
  }
  
	/**
	 * Method that generates a message digest against input data by selecting 
	 * the target algorithm.
	 * @param abData Byte array containing data to be digested
	 * @param digestAlgorithm Digest algorithm to be selected
	 * @return Digest of data
	 * @throws ISMSystemException If an exception related to algorithms
	 * is thrown
	 */
	private byte[] digest(byte[] abData, String digestAlgorithm) 
			throws ISMSystemException {
					
		try {
			MessageDigest aMessageDigest = MessageDigest.getInstance(digestAlgorithm);
			return aMessageDigest.digest(abData);
		} catch (NoSuchAlgorithmException e) {
			throw new ISMSystemException("SYSTEM.DIGEST_NOTSUPPORTED", e, null);
		}
	}
	  
	  /**
	   * Method that embeds a timestamp token (whose digest is equals to 
	   * a digest of encryptedDigest octet string) into PKCS#9 unauthenticated
	   * attribute
	   * @param aEncDigest ASN1OctetString ciphered digest.
	   * @param digestAlgorithm String id of digest algorithm.
	   * @return PKCS#9 unauthenticated attributes set, or null if the
	   * TSA client is not active
	   * @throws ISMSystemException If an exception related to CMS is arisen.
	   */
  	private ASN1Set buildUnauthenticatedAttributesWithCMSTimeStamp(
  			ASN1OctetString aEncDigest, String digestAlgorithm)
  				throws ISMSystemException {
  		try {
  			ASN1Set aSet = null;
  			
			boolean wellConfigured = prefs.getBooleanProperty("core.TSAClientActive", false);

			if (wellConfigured) {

				TSAClient aTSAClient = new TSAClient(prefs);

				TimeStampToken aTSToken;

					aTSToken = aTSAClient.generateTimeStamp(
							digest(aEncDigest.getOctets(), "SHA-256"));

				ASN1InputStream aASN1In = 
					new ASN1InputStream(new ByteArrayInputStream(aTSToken.getEncoded()));

				ASN1Primitive aObj = aASN1In.readObject();

				Attribute aAttr = 
					new Attribute(new ASN1ObjectIdentifier(OID_CMS_TimeStampToken),
							new DERSet(aObj));

				aSet = new DERSet(aAttr);
			}
			
			return aSet;
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "timestamp");
		}
  	}

  	
  	/**
	 * Method to insert Time Stamp into SignerInfo object
	 */
  	void insertTimeStamp() throws ISMSystemException {
  		ASN1Integer version = new ASN1Integer(1);
		IssuerAndSerialNumber issuerAndSN = signerInfo.getIssuerAndSerialNumber();
		AlgorithmIdentifier digestAlgOID = signerInfo.getDigestAlgorithm();
		ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
        AlgorithmIdentifier encryptAlgOID = signerInfo.getDigestEncryptionAlgorithm();
        ASN1OctetString encryptedDigest = signerInfo.getEncryptedDigest();
        String strDigestAlgoOID = digestAlgOID.getAlgorithm().getId();
        
        ASN1Set aUnauthAttribs = buildUnauthenticatedAttributesWithCMSTimeStamp(encryptedDigest, strDigestAlgoOID);
        
        aUnauthAttribs = mergeUnauthAttributes(signerInfo.getUnauthenticatedAttributes(), aUnauthAttribs);
        signerInfo = new SignerInfo(version, issuerAndSN, digestAlgOID,
        		authenticatedAttributes, encryptAlgOID,
        		encryptedDigest, aUnauthAttribs);
  	}

  	/**
	 * Method to insert Time Stamp into a copy of the given SignerInfo object
	 * @param signerInfo2 SignerInfo to be time stamped
	 * @return New SignerInfo with the time stamp attribute
	 */
  	public SignerInfo insertTimeStampIsme(SignerInfo signerInfo2) throws ISMSystemException {
  		ASN1Integer version = new ASN1Integer(1);
		IssuerAndSerialNumber issuerAndSN = signerInfo2.getIssuerAndSerialNumber();
		AlgorithmIdentifier digestAlgOID = signerInfo2.getDigestAlgorithm();
		ASN1Set authenticatedAttributes = signerInfo2.getAuthenticatedAttributes();
        AlgorithmIdentifier encryptAlgOID = signerInfo2.getDigestEncryptionAlgorithm();
        ASN1OctetString encryptedDigest = signerInfo2.getEncryptedDigest();
        String strDigestAlgoOID = digestAlgOID.getAlgorithm().getId();
        
        ASN1Set aUnauthAttribs = buildUnauthenticatedAttributesWithCMSTimeStamp(encryptedDigest, strDigestAlgoOID);
        
        aUnauthAttribs = mergeUnauthAttributes(signerInfo2.getUnauthenticatedAttributes(), aUnauthAttribs);
        signerInfo2 = new SignerInfo(version, issuerAndSN, digestAlgOID,
        		authenticatedAttributes, encryptAlgOID,
        		encryptedDigest, aUnauthAttribs);
		return signerInfo2;
        
  	}
  	
  	
  	  /**
  	   * Performs verification of PKCS#7 stack's bag-informed signer.
  	   * @param abHashDocument Digest of data to be validated.
  	   * @return Verification report for this signer.
  	   * @throws ISMSystemException If an error related to crypto algorithms
  	   * or PKI treatment arises.
  	   * @throws ISMParametersException If an exception related to used 
  	   * parameters occurs.
  	   */
  	public VerificationReportItem verifyFromHash(byte[] abHashDocument)
	      throws ISMSystemException, ISMParametersException {
		boolean zIntegrity = true;
    boolean zAuthenticity;
    ValidationResponseList response = null;

		zIntegrity = checkDigestDoc(abHashDocument);
		zAuthenticity = verifySignature(abHashDocument);
		Date aSigningTime = getSigningTime();

		if (aSigningTime == null) {
			aSigningTime = SigningTime.getInstance().getDate();
		}

		response = certificate.invokeValidationService(aSigningTime);
			
		VerificationReportItem aReportItem;
		
		if (tsaTime != null && tsaCertificate != null) {
			aReportItem = new VerificationReportItem(certificate,
					new SigningTime(aSigningTime), zAuthenticity, zIntegrity,
					response.getCertificateValidity(), tsaTime.toString(), tsaCertificate.getSubjectDN());
		} else {
		aReportItem = new VerificationReportItem(certificate,
					new SigningTime(aSigningTime), zAuthenticity, zIntegrity,
					response.getCertificateValidity());
		}
		
		return aReportItem;
    }
    
    /**
     * Method for processing timeStampToken attribute (if present)
     * in SignerInfo.
     * @param aUnauthAttrs Unauthenticated attributes that can hold 
     * at most the mentioned PKCS#9 attribute.
     * @throws ISMSystemException If an exception 
     * related to timeStamp token processing is arisen.
	 */
	private void processTimeStampToken(ASN1Set aUnauthAttrs)
		throws ISMSystemException {
		boolean zFound = false;
		int i = 0;
		Attribute aAttr = null;
		ContentInfo aTSToken = null;
		
		while (!zFound && i < aUnauthAttrs.size()) {
			aAttr = Attribute.getInstance(aUnauthAttrs.getObjectAt(i++));
			zFound = aAttr.getAttrType().getId().equals(OID_CMS_TimeStampToken);
		}
		
		if (zFound) {
			aTSToken = ContentInfo.getInstance(aAttr.getAttrValues().getObjectAt(0));
			TSAClient aTSAClient = null;
			try {
				aTSAClient = new TSAClient(aTSToken.getEncoded());
			} catch (IOException e) {
				throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "parse timestamp");
			}
			if (isTimeStampForSignature(aTSToken, aTSAClient.getTSACertificate())) {
				tsaTime = aTSAClient.getDate();
				tsaCertificate = new CertificateWrapper(aTSAClient.getTSACertificate());
			}
		}
	}

	private ASN1Set mergeUnauthAttributes(ASN1Set existing, ASN1Set added) {
		if (existing == null || existing.size() == 0) {
			return added;
		}
		if (added == null) {
			return existing;
		}
		ASN1EncodableVector aVector = new ASN1EncodableVector();
		for (int j = 0; j < existing.size(); j++) {
			aVector.add(existing.getObjectAt(j));
		}
		for (int j = 0; j < added.size(); j++) {
			aVector.add(added.getObjectAt(j));
		}
		return new DERSet(aVector);
	}

	private boolean isTimeStampForSignature(ContentInfo aTSToken, X509Certificate aTSACert)
		throws ISMSystemException {
		if (aTSACert == null) {
			return false;
		}
		try {
			TimeStampToken aToken = new TimeStampToken(aTSToken);
			aToken.validate(new JcaSimpleSignerInfoVerifierBuilder().build(aTSACert));
			String aImprintAlg = aToken.getTimeStampInfo().getHashAlgorithm().getAlgorithm().getId();
			byte[] abExpected = digest(signerInfo.getEncryptedDigest().getOctets(), aImprintAlg);
			return Arrays.equals(abExpected, aToken.getTimeStampInfo().getMessageImprintDigest());
		} catch (TSPException e) {
			return false;
		} catch (OperatorCreationException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @param sig The signerInfo to set.
	 */
	public void setSignerInfo(SignerInfo sig) {
		signerInfo = sig;
	}
}
