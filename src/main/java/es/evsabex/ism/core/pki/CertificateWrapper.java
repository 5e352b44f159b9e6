package es.evsabex.ism.core.pki;

import com.sun.org.apache.xerces.internal.impl.xpath.regex.RegularExpression;

import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.XMLConstants;
import es.evsabex.ism.core.service.ISMServiceException;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.sig.service.IdentityService;
import es.evsabex.ism.sig.service.ValidationResponseList;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;

/**
 * Wrapper over X509Certificates
 * 
 * @see XMLConstants
 */
public class CertificateWrapper 
            implements Principal, XMLConstants {
	
    private static final String KUSAGE = GetText.getString("CERT.KEY_USAGE");
    private static final String PUBLIC_KEY_ALGORITHM = GetText.getString("CERT.PK_ALGORITHM");
    private static final String PUBLIC_KEY = GetText.getString("CERT.PUBLIC_KEY");
    private static final String VALID_UNTIL = GetText.getString("CERT.VALID_UNTIL");
    private static final String VALID_SINCE = GetText.getString("CERT.VALID_SINCE");
    private static final String SUBJECT = GetText.getString("CERT.SUBJECT");
    private static final String ISSUER_NAME = GetText.getString("CERT.ISSUER");
    private static final String SERIAL_NUMBER = GetText.getString("CERT.SERIAL");
    private static final String VERSION = GetText.getString("CERT.VERSION");
    private static final String CERTIFICATE_TYPE = GetText.getString("CERT.CERT_TYPE");
    
	public static final String VALIDATION_NONE = "none";
	public static final String VALIDATION_XML = "xml";
    public static final String VALIDATION_OCSP = "ocsp";
    public static final String VALIDATION_CRLMIRROR = "crlmirror";
    public static final String VALIDATION_CRL = "crl";
    public static final String VALIDATION_CERTINFO = "default";

    public static final String OID_CERTIFICATE_POLICIES = "2.5.29.32";
    public static final String OID_CPS = "1.3.6.1.5.5.7.2.1";
    public static final String OID_UNOTICE = "1.3.6.1.5.5.7.2.2";
    
    public static final String OID_AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";
    public static final String OID_AUTHORITY_IA_OCSP = "1.3.6.1.5.5.7.48.1";
    public static final String OID_AUTHORITY_IA_CA_ISSUERS = "1.3.6.1.5.5.7.48.2";
    
    public static final String OID_CRL_DISTRIBUTION_POINTS = "2.5.29.31";

    private static final String DELIMITER = ",";
    private static final String SPLITTER = "=";

    /**
     * Java Strings to display each valid key usage bit
     */
    public static final String[] KEY_USAGES = {
            GetText.getString("CERT.KU_DIGITAL_SIGN"),
            GetText.getString("CERT.KU_CONTENT_COMMIT"), 
            GetText.getString("CERT.KU_KEY_CIPHER"),
            GetText.getString("CERT.KU_DATA_CIPHER"), 
            GetText.getString("CERT.KU_KEY_AGREE"),
            GetText.getString("CERT.KU_CERT_SIGN"),
            GetText.getString("CERT.KU_CRL_SIGN"),
            GetText.getString("CERT.KU_CIPHER"),
            GetText.getString("CERT.KU_DECIPHER")};

    /**
     * Key usage bit patterns to asses the validity of a key usage parameter
     */
    public static final boolean[] KEY_USAGE_SIGNATURE_OR_CONTENT_COMMITMENT = {
    	        									true,true,false,false,false,false,false,false};
    
            
    /** translation table for field names in Subject DN. */
    private static Hashtable<String,String> s_aTransTable;
    /** reference to webservice for certificate validation and other services */
	private static IdentityService s_aIdentityService;
    
    /**
     * Obtains text for a keyusage bit.
     * 
     * @param keyUsage Key usage bit, 0 to 8
     * @return          The keyusage's textual representation
     */
    public static final String toString(byte keyUsage) {
        // Values outside 0 to 8 fall back to their number as text, e.g. 12 gives "12".
        if(keyUsage >= 0  &&  keyUsage < KEY_USAGES.length)
            return KEY_USAGES[keyUsage];
        return Integer.toString(keyUsage);
    }
    
    /** the certificate itself */
    private X509Certificate cert;
    /** hash form of subject DN */
    private Hashtable<String,String> subjectDN;
    /** hash form of issuer DN */
    private Hashtable<String,String> issuerDN;
    /** list of crl distribution points (cached) */
    private List<String> crlDistributionPoints;
    /** list of ocsp responders (cached) */
    private List<String> ocspResponders;
    /** revocation answers of the last validation of this certificate */
    private ValidationResponseList revocationResponses = new ValidationResponseList();

    /**
     * Sets cert field as le the given ceritifate in PEM format.
     * 
     * @param aCertFile    Name of the certificate to load as provided by
     *                      parameter system. 
     * @return  The loaded certificate as an instance of this class
     * @throws ISMSystemException Errors parsing certificate.
     */
    public static CertificateWrapper getInstance(String aCertFile) throws ISMSystemException {
        X509Certificate aCert = null;
        InputStream aFile = null;
        
        try {
            // unchecked -- is a plain file or resource loading in context of web server         
            aFile = new FileInputStream(aCertFile);
         
    		// generate parsed X509 certificate
            CertificateFactory aFactory = SecurityProviders.getInstance().getX509CertificateFactory();
    		aCert = (X509Certificate) aFactory.generateCertificate(aFile);

        } catch (Exception e) {
        	// Any failure, including a missing file or a non-X.509 result, is reported with the
        	// file name appended.
        	throw new ISMSystemException("SYSTEM.CERTIFICATEEXCEPTION",e,GetText.getString("CERT.LOADING_CERT")+aCertFile);
        } finally {
        	ISMDocument.closeQuietly(aFile);
        }
        // The wrapper parses both DNs and may load the identity service, so it can also throw
        // ISMSystemException.
        return new CertificateWrapper(aCert);
    }

    /**
     * Sets the internal certificate.
     * 
     * @param aCert    Certificate to set
     * @throws ISMSystemException Problems getting DN parts
     */
    public CertificateWrapper(X509Certificate aCert) throws ISMSystemException {
    	init(aCert);
    }

    /**
     * Sets the internal certificate by decoding the byte array
     * 
     * @param abCert    Certificate to set in byte array form
     * @throws ISMSystemException Problems getting DN parts
     */
    public CertificateWrapper(byte[] abCert) throws ISMSystemException {
		// generate parsed X509 certificate
        CertificateFactory aCF = SecurityProviders.getInstance().getX509CertificateFactory();
        X509Certificate aCert;
		try {
			aCert = (X509Certificate) aCF.generateCertificate(new ByteArrayInputStream(abCert));
		} catch (CertificateException e) {
			// The provider name is added to the message to show which factory rejected the bytes.
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e,GetText.getString("CERT.CERT_FACTORY") + aCF.getProvider().getName());
		}
    	init(aCert);
	}

    /**
     * Sets the internal certificate.
     * 
     * @param aCert    Certificate to set
     * @throws ISMSystemException Problems getting DN parts
     */
    private void init(X509Certificate aCert) throws ISMSystemException {
        cert = aCert;
        // Both names are parsed with LdapName from the provider's string form. A name it cannot
        // parse makes construction fail with ISMSystemException.
        subjectDN = getDNNameParts(aCert.getSubjectDN().getName());
        issuerDN = getDNNameParts(aCert.getIssuerDN().getName());
        // The shared service is loaded by the first instance built. If loading fails, that
        // construction fails even though the certificate itself parsed.
        if(s_aIdentityService == null)
        	loadIdentityService();
	}

    /**
     * Initializes static  ref to IdentityService
     * @return reference to service
     * @throws ISMServiceException   ISM service error.
     * @throws ISMSystemException System error.
     */
	private static IdentityService loadIdentityService()
									throws ISMServiceException, ISMSystemException {
		// The check is repeated here because checkValidity calls this directly, not only through
		// init.
		if(s_aIdentityService == null){ // not loaded yet
	        ServiceBroker aBroker = ServiceBroker.getInstance();    
	        s_aIdentityService = (IdentityService) aBroker.loadService(
	                                                    "sig", 
	                                                    "Identity");
		}
		return s_aIdentityService;
	}

    /**
     * Provides the certificate wrapped by this class.
     * 
     * @return  Internal certificate 
     */
    public X509Certificate getCertificate() {
        return cert;
    }
    
    /**
     * Provides text for this Principal, in this case the Common Name (CN)
     * field of the Subject.
     * 
     * @return  The certificate as text
     */
    @Override
    public String toString() {
    	try {
    		return getSubjectData("CN");
    	} catch(ISMParametersException iae) {
    		// Returns null instead of throwing when the subject has no CN or alias match.
    		return null;
    	}
    }
    
    /**
     * Provides the value of the given field of the subject DN.
     * Field names are CN, SN, etc.
     * 
     * @param aFieldName  Name of the field in subject DN to obtain value for
     * @return  The subject data as a string
     * @throws ISMParametersException Non LDAP field name given.
     */
    public String getSubjectData(String aFieldName) 
    								throws ISMParametersException
    {
    	return getDNFieldValue(subjectDN, aFieldName);
    }

    /**
     * Provides the values of the issuer DN name field.
     * 
     * @param aFieldName  Name of the field in issuer DN to obtain value for
     * @return  The issuer data as a string
     * @throws ISMParametersException if field does not exist in issuerDN.
     */
    public String getIssuerData(String aFieldName) 
    								throws ISMParametersException 
    {
    	return getDNFieldValue(issuerDN, aFieldName);
    }
    
    private String getDNFieldValue(	Hashtable<String,String> aDNTable,
    								String aFieldName) 
    										throws ISMParametersException
    {
        if(aDNTable.containsKey(aFieldName)) { // field name can be abbreviated
            return aDNTable.get(aFieldName);
        // test for long name
        } else {
            // Hashtable keys are case-sensitive, so "cn" does not find "CN". A miss on the exact
            // name is retried once through the alias table, e.g. "SERIALNUMBER" finds a DN stored
            // under "SN".
            String aAltKey = s_aTransTable.get(aFieldName);
            if(aAltKey != null  &&  aDNTable.containsKey(aAltKey)) {
                return aDNTable.get(aAltKey);
            } else {    // field name does not exist
                throw new ISMParametersException("PARAMS.X509_WRONG_DN_FIELD",
                											null,
                											aFieldName);
            }
        } // if field name not abbreviated
    }

    /**
     * Provides the principal for the SubjectDN
     */
    public Principal getPrincipalSubjectDN() {
    	// Returns the provider's principal with its original attribute order, unlike getSubjectDN,
    	// which rebuilds the name from the table.
    	return cert.getSubjectDN();
    }
    /**
     * Returns the subject (owner) DN as a String in the format [attribute-name=value, ...]
     * 
     * @return  The subject DN
     */
    public String getSubjectDN() {
        // Built from the parsed table, so order and spacing may differ from the certificate's
        // encoded DN.
        return toDNName(subjectDN);
    }

    /**
     * Returns the issuer DN as a String in the format [attribute-name=value, ...]
     * 
     * @return  The issuer DN of this certificate
     */
    public String getIssuerDN() {
    	return toDNName(issuerDN);
    }

    /**
     * Alias for getSubjectDN()
     */
    public String getName() {
    	return getSubjectDN();
    }
    
    /**
     * Asserts that the given key usage bit is set for this certificate. 
     * 
     * @param bit        Key usage bit
     * @exception ISMCertificateException
     *                   If assertion fails.
     */
    public void assertKeyUsage(byte bit) 
										throws ISMCertificateException {
        boolean[] abKeyUsage = cert.getKeyUsage();
        // The bit must index into the certificate's key usage array. A value outside it throws
        // ArrayIndexOutOfBoundsException instead of ISMCertificateException. A missing extension
        // counts as the bit not being set.
        if(abKeyUsage == null  ||  !abKeyUsage[bit]) {
            throw new ISMCertificateException(
                                    PKI.CertificateValidity.NOTKEYUSAGE,
                                    null,
                                    getKeyUsageString());
        }        
    }

    /**
     * Asserts that at least one of the bits corresponding to key usage of digital
     * signature or commitment is set.
     * @exception ISMCertificateException
     *                   If assertion fails.
     */
    public void assertKeyUsageGoodForSigning() throws ISMCertificateException {
    	assertKeyUsageIncludesOneOf(KEY_USAGE_SIGNATURE_OR_CONTENT_COMMITMENT);
    }

    /**
     * Asserts that at least one of the given set of key usages is set.
     *
     * @param azUsages  Array of key usage bits to test.
     * @exception ISMCertificateException
     *                   If assertion fails.
     */
    public void assertKeyUsageIncludesOneOf(boolean[] azUsages) throws ISMCertificateException {    	
        boolean[] abKeyUsage = cert.getKeyUsage();
        
        boolean zKeyUsageIntersects = false;
        // no key usage extension: nothing intersects
        int iLen = abKeyUsage == null ? 0 : Math.min(azUsages.length, abKeyUsage.length);
        for (int ii = 0; ii < iLen; ii++) {
        	// The flag is overwritten on every pass, so it ends true only when the loop breaks on
        	// a bit set in both arrays. For example, mask {true,true,false,...} against a
        	// certificate with only bit 1 set gives false at 0, true at 1, then stops. Only the
        	// shorter of the two lengths is scanned, so with the 8-entry signing mask bit 8 is
        	// never looked at.
        	zKeyUsageIntersects = azUsages[ii] && abKeyUsage[ii];
        	if (zKeyUsageIntersects) break;
		}
        if(!zKeyUsageIntersects) 
            throw new ISMCertificateException(
                    PKI.CertificateValidity.NOTKEYUSAGE,
                    null,
                    getKeyUsageString());
    }
    
    /**
     * Writes the certificate contents to a new sorted map.
     * Control information is written in the key {@link #CERTIFICATE_TYPE},
     * etc. Subject and issuer DN fields are entered with the localized
     * subject or issuer label followed by a dot as prefix.
     * 
     * @return  The certificate information as a SortedMap.
     */
    public SortedMap<String,String> parseAsSortedMap() {
    	// A TreeMap sorts by the localized labels, so entry order depends on the active
    	// translations. DN fields appear under keys such as "<issuer label>.CN".
    	TreeMap<String,String> aMap = new TreeMap<String,String>();
        PublicKey aKey = cert.getPublicKey();

        aMap.put(CERTIFICATE_TYPE, cert.getType());
        aMap.put(VERSION, Integer.toString(cert.getVersion()));
        aMap.put(SERIAL_NUMBER, cert.getSerialNumber().toString());
        
        addDNFields(aMap, ISSUER_NAME, issuerDN);
        addDNFields(aMap, SUBJECT, subjectDN);
        
        aMap.put(VALID_SINCE, cert.getNotBefore().toString());
        aMap.put(VALID_UNTIL, cert.getNotAfter().toString());
        // For an RSA key with X.509 encoding this gives "RSA(X.509)".
        aMap.put(PUBLIC_KEY, new StringBuilder(aKey.getAlgorithm()).append("(")
        								.append(aKey.getFormat()).append(")")
                                        .toString());
        // The algorithm name appears both outside and inside the parentheses, e.g. "RSA(RSA)".
        aMap.put(PUBLIC_KEY_ALGORITHM, new StringBuilder(aKey.getAlgorithm())
										.append("(").append(aKey.getAlgorithm()).append(")")
										.toString());
        aMap.put(KUSAGE, getKeyUsageString());
        return aMap;
    }
    
    /**
     * Obtains the list of the OCSP responders for this certificate, taken
     * from the authority information access extension.
     * 
     * @return List of OCSP responders for this certificate.
     */
    public List<String> getOcspResponders () {
        // The result is computed once and cached, including an empty list when the extension is
        // absent or unreadable. Callers get the cached list itself, so changes they make show up
        // in later calls.
        if (ocspResponders == null) {
        	ocspResponders = new LinkedList<String>();
            byte[] abAuthInfoAccess = cert.getExtensionValue(OID_AUTHORITY_INFO_ACCESS);
            if (abAuthInfoAccess != null) {
                try {
                    // The extension value comes wrapped in an OCTET STRING, so it is unwrapped
                    // once before the AuthorityInfoAccess SEQUENCE can be read.
                    DEROctetString oct = (DEROctetString)DEROctetString.fromByteArray(abAuthInfoAccess);
                    ASN1Sequence authorityInfoAccessSyntax =
                            (ASN1Sequence) ASN1Sequence.fromByteArray(oct.getOctets());

                    for (int i=0; i < authorityInfoAccessSyntax.size(); i++) {
                        ASN1Sequence infoAccess = (ASN1Sequence) authorityInfoAccessSyntax.getObjectAt(i);
                        DERObjectIdentifier iaOid = (DERObjectIdentifier) infoAccess.getObjectAt(0);
                        if (iaOid.getId().equals(OID_AUTHORITY_IA_OCSP)) {
                        	DERTaggedObject iaValue = (DERTaggedObject) 
                        	    infoAccess.getObjectAt(1).toASN1Primitive();
                            // Each access location is expected to be an implicitly tagged URI that
                            // reads back as an octet string. Any other shape throws, which ends
                            // the scan at that entry but keeps the URLs already added.
                            DEROctetString innerObject = (DEROctetString)iaValue.getObject();
                            // The URL bytes are decoded with the platform default charset.
                            String url = new String (innerObject.getOctets());
                            ocspResponders.add(url);
                        }
                    }
                } catch (Exception e) {
                    // silently ignore errors (e.g. data not parseable)
                }
            }
        }

        return ocspResponders;
    }


    /**
     * Obtains the list of the CRL distribution points.
     *
     * @return List of each certificate's crl distribution point
     */
    public List<String> getCrlDistributionPoints () {
        // Cached the same way as the OCSP list: built once, empty when absent or unparseable, and
        // returned as the shared instance.
        if (crlDistributionPoints == null) {
            crlDistributionPoints = new LinkedList<String>();
            byte[] abCrlDistrPoints = cert.getExtensionValue(OID_CRL_DISTRIBUTION_POINTS);

            if (abCrlDistrPoints != null) {
                try {
                    DEROctetString oct = (DEROctetString)DEROctetString.fromByteArray(abCrlDistrPoints);
                    ASN1Sequence crlDistrPointsSyntax =
                            (ASN1Sequence) ASN1Sequence.fromByteArray(oct.getOctets());


                    for (int i=0; i < crlDistrPointsSyntax.size(); i++) {
                        ASN1Sequence distrPoint = (ASN1Sequence) crlDistrPointsSyntax.getObjectAt(i);

                        // Only the first element of each DistributionPoint is read. Tags are
                        // peeled off until an untagged object remains, which is either a single
                        // octet string or the GeneralNames sequence.
                        ASN1Primitive distrPointName = distrPoint.getObjectAt(0).toASN1Primitive();

                        while(distrPointName instanceof DERTaggedObject) {
                        	distrPointName = ((DERTaggedObject)distrPointName).getObject();
                        }

                        if(distrPointName instanceof DEROctetString) {
                        	addCrlDistributionPoint(crlDistributionPoints, (DEROctetString)distrPointName);
                        } else if(distrPointName instanceof DERSequence) {                        
                            Enumeration names = ((DERSequence)distrPointName).getObjects();

                            while(names.hasMoreElements()) {
                            	// A name that is not an octet string, such as a directory name, is
                            	// skipped here without losing the other names of the same point.
                            	try {
                            		DERTaggedObject elem = (DERTaggedObject)names.nextElement();
                                	addCrlDistributionPoint(crlDistributionPoints, (DEROctetString)elem.getObject());
                            	} catch (Exception e) {
                                    // silently ignore errors (e.g. data not parseable)
                            	}
                            }
                        }

                    	
                    }
                } catch (Exception e) {
                    // silently ignore errors (e.g. data not parseable)
                }
            }

        }
        return crlDistributionPoints;
    }

    private void addCrlDistributionPoint(List<String> crlDistUrls, DEROctetString object) {
        String url = new String(object.getOctets());
        crlDistUrls.add(url);
	}


	/**
     * Adds all the parts of the DN as cert.field entries.
     * 
     * @param aMap  Map to receive the DN information
     * @param aName Name field to add the DN fields.
     * @param aDN   DN parts to store
     */
    private void addDNFields(	TreeMap<String, String> aMap,
    							String aName,
    							Hashtable<String,String> aDN) 
    {
        for(Enumeration<String> aEnum = aDN.keys(); aEnum.hasMoreElements();) {
        	String aPart = aEnum.nextElement();
            // Keys are trimmed before use, and the same trimmed key is used for the table lookup.
            aPart = aPart.trim();
            aMap.put(new StringBuilder(aName).append(".").append(aPart).toString(), aDN.get(aPart));
        }
    }
    
    /**
     * Writes the enabled key usage values to string.
     * 
     * @return  Semicolon delimited list of key usage values
     */
    private String getKeyUsageString() {
        // Returns "" when the extension is absent. Otherwise each set bit adds its label plus ";
        // ", so a trailing separator is always present.
        String aUsageString = "";        
        boolean[] azUsage = cert.getKeyUsage();
        
        if(azUsage == null) {
            return "";
        }
        for(int ii = 0; ii < KEY_USAGES.length; ii++) {
            if(azUsage[ii]) {
                aUsageString += (KEY_USAGES[ii] + "; ");
            }
        }
        return aUsageString;
    }
    
    /**
     * Gets the parts making up the name as a hashtable.
     * Keys are CN, SN, etc.
     *
     * @param aName    String holding the name to break
     * @return  Hastable or subject DN name parts.
     * @throws ISMSystemException Problems with parts
     */                                                                   
    public static Hashtable<String,String> getDNNameParts(String aName) 
    															throws ISMSystemException
    {
        Hashtable<String, String> map = new Hashtable<String, String>();
        LdapName dn;		
        try {
        	dn = new LdapName(aName);
        	List<Rdn> rdns = dn.getRdns();
        	for (Iterator<Rdn> iterator = rdns.iterator(); iterator.hasNext();) {
        		Rdn rdn = iterator.next();
        		String key = rdn.getType();
        		String value = rdn.getValue().toString();
        		// Values are trimmed so lookups and rebuilt names carry no padding from the parsed
        		// string.
        		value = value.trim();
        		// LdapName lists RDNs right to left, so when a type repeats, the leftmost value in
        		// the DN wins. For "CN=a, OU=x, OU=y" the puts run OU=y, OU=x, CN=a, and OU ends
        		// as "x". A multi-valued RDN contributes only the type and value that Rdn reports
        		// for it.
        		map.put(key, value);
        	}
		} catch(InvalidNameException e) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e,null);
		}
        return map;
    }

    
    private LdapName getStructuredName(String aName) 
    										throws ISMSystemException
    {
    	try {
    		return new LdapName(aName);
    	} catch(InvalidNameException e) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e,null);
    	}
    }

/**
 * Use the OIDs as a hash keys.
 * @param aName Distinguished name
 * @return hashtable containing the decoded DN
 */
    public static Hashtable<String,String> getDNNameParts_OID(String aName)
    {
        Hashtable<String,String> aHash = new Hashtable<String,String>();
        X509Name aXName = new X509Name(aName);

        Vector oids = aXName.getOIDs();
        for(Iterator iter = oids.iterator(); iter.hasNext();) {
        	ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) iter.next();
        	aHash.put(oid.toString(), aXName.getValues(oid).elementAt(0).toString());
        }
        return aHash;
    }
    
    /**
     * Assembles the name parts for a string to be used in DN.
     *
     * @param aHash    Table holding name parts
     * @return   String holding assembled name
     */
    private String toDNName(Hashtable<String,String> aHash) {
        String aDNName = null;
        // Pairs come out in Hashtable enumeration order, not the certificate's RDN order, so the
        // result is not meant to be compared with the certificate's own DN string. An empty table
        // yields null, not "".
        for(Enumeration<String> aEnum = aHash.keys(); aEnum.hasMoreElements();) {
        	String aKey = aEnum.nextElement();
        	if(aDNName == null) {
        		aDNName = new StringBuilder(aKey).append(SPLITTER).append(aHash.get(aKey)).toString();
        	} else {
        		aDNName += new StringBuilder(DELIMITER).append(" ").append(aKey).append(SPLITTER).append(aHash.get(aKey)).toString();
        	}
        }
        return aDNName;
    }
    
    /**
     * Test the certificate for validity. The validity check stops at the 
     * first invalid attributes, in the following order:
     * <ol><li>encoding</li>
     * <li>period of validity</li>
     * <li>signature</li>
     * <li>revocation state</li></ol>
     *  
     * @param aDate Date when certificate must have been valid
     * @return   Either OK or an error code
     * @throws ISMCertificateException Internal error.
     * @throws ISMSystemException Internal system error.
     * @throws ISMParametersException  Invalid formatted parameter, should not occur.
     */
    public ValidationResponseList checkValidity(Date aDate)
    							throws ISMCertificateException,
    				                                ISMSystemException,
    				                                ISMParametersException
    {
        try {
            // The operation byte is fixed.
            revocationResponses = loadIdentityService().validateCertificate(
                                                    cert.getEncoded(),
                                                    aDate,
                                                    (byte) 0);
            return revocationResponses;
        }
        catch(CertificateEncodingException cee) {
            // Only an encoding failure is turned into an exception here. Every other outcome comes
            // back as the service's validity value.
            throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING,
                                                cee, GetText.getString("CERT.CHECK_VALID"));
        }
    }

    /**
     * Test the certificate for validity. The validity check stops at the 
     * first invalid attributes, in the following order:
     * <ol><li>encoding</li>
     * <li>period of validity</li>
     * <li>signature</li>
     * <li>revocation state</li></ol>
     * @param aDate Date when certificate must have been valid
     * @param bOp Operation for which to use certificate. Receipt of validity details
     * and/or nature of parameters depend on value
     * @return   Either OK or an error code
     * @throws ISMCertificateException Internal error.
     * @throws ISMSystemException Internal system error.
     * @throws ISMParametersException  Invalid formatted parameter, should not occur.
     */
    public ValidationResponseList checkValidity(   Date aDate,
                                                    byte bOp)
    							throws ISMCertificateException,
                                            ISMSystemException,
                                            ISMParametersException
    {
        try {
            revocationResponses = loadIdentityService()
                                .validateCertificate(cert.getEncoded(),aDate,bOp);
            return revocationResponses;
        } catch(CertificateEncodingException cee) {
            throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING,
                                                cee, GetText.getString("CERT.CHECK_VALID"));
        }
    }
    
    /**
     * Test the certificate for validity. The validity check stops at the 
     * first invalid attributes, in the following order:
     * <ol><li>encoding</li>
     * <li>period of validity</li>
     * <li>signature</li>
     * <li>revocation state</li></ol>
     * @param aDate The date and time on which the certificate 
     * 				had to be valid. The timestamp information of the 
     * 				signature.
     * @exception   ISMCertificateException 
     * 				Invalid certificate due to reason either encoded 
     * 				or accessible in the exception data
     * @throws ISMSystemException Serious system error calling service.
     * @throws ISMParametersException  Invalid formatted parameter, should not occur.
     * @see {@link PKI.CertificateValidity} for a list of error codes
     */
	public void assertValidity(Date aDate) 
									throws ISMCertificateException,
                                            		ISMSystemException,
                                                    ISMParametersException 
	{
        PKI.CertificateValidity certValidity = checkValidity(aDate).getCertificateValidity();
        // Any result other than OK is raised with that same validity code.
        if(certValidity != PKI.CertificateValidity.OK) {
            throw new ISMCertificateException(certValidity,
                                                null, null);
        }
    }


    /**
     * Assert validity of this certificate. The validity check stops at the 
     * first invalid attributes, in the following order:
     * <ol><li>encoding</li>
     * <li>period of validity</li>
     * <li>signature</li>
     * <li>revocation state</li></ol>
     * @param aDate The date and time on which the certificate 
     * 				had to be valid. The timestamp information of the 
     * 				signature.
     * @param bOp Operation for which to use certificate. Receipt of validity details
     * and/or nature of parameters depend on value
     * @exception   ISMCertificateException 
     * 				Invalid certificate due to reason either encoded 
     * 				or accessible in the exception data
     * @throws ISMSystemException Serious system error calling service.
     * @throws ISMParametersException  Invalid formatted parameter, should not occur.
     * @see {@link PKI.CertificateValidity} for a list of error codes
     */
    public void assertValidity(Date aDate, byte bOp)
                                    throws ISMCertificateException,
                                                ISMSystemException,
                                                ISMParametersException
    {
        PKI.CertificateValidity certValidity = checkValidity(aDate, bOp).getCertificateValidity();
        if(certValidity != PKI.CertificateValidity.OK) {
            throw new ISMCertificateException(certValidity,
                                                null, null);
        }
	}

    /**
     * Compares cert issuer DN and serial number with information in given
     * SignerInfo.
     * 
     * @param aSignerInfo  ASN.1 type information about signer
     * @return  true if cert has expected issuer and serial number, false
     *            otherwise
     */
    public boolean equivIssuerAndSerialNumber(SignerInfo aSignerInfo) {
        IssuerAndSerialNumber aIssuerAndSN = 
                                    aSignerInfo.getIssuerAndSerialNumber();
        
        // get issuer DN from IssuerAndSerialNumber 
        // certificate is signed by issuer's private key
        DERInteger     aSigInfoSerial = aIssuerAndSN.getCertificateSerialNumber();
        
        Principal aCertIssuer = cert.getIssuerDN();
        
        X500Name aIssuerDN = aIssuerAndSN.getName();
        Principal aIssuer = new X509Principal(aIssuerDN);
        
        DERInteger aCertSerial = new DERInteger(cert.getSerialNumber());
        
        // Both serials are read as unsigned magnitudes. A serial whose DER bytes are 0xFF compares
        // equal to 255 on either side.
        boolean zMatches = aCertSerial.getPositiveValue().equals(
                            aSigInfoSerial.getPositiveValue());
        // Equality is left to X509Principal.equals against whatever Principal type the certificate
        // provider returns for the issuer.
        zMatches = zMatches && aIssuer.equals(aCertIssuer);
        return zMatches;
    }

    /**
     * Invokes the validation service in a remote server (webservice) to
     * validate the certificate.
     * 
     * @param aSigningTime  Time at which certificate had to be valid
     * @return   Returns the revocation answers and the certificate validity
     *             type as supplied by the validation service
     * @see CertificateValidity for a list of possible return values.
     * @throws ISMServiceException   ISM service error.
     * @throws ISMSystemException System error.
     * @throws ISMParametersException   parameter to the service had problems. 
     */
    public ValidationResponseList invokeValidationService(
                            Date aSigningTime)
            throws ISMServiceException, ISMSystemException, ISMParametersException
    {
        ValidationResponseList certValidity = new ValidationResponseList();
        try {
            // The key usage check runs before the service is called. A certificate without the
            // signing or content commitment bits returns NOTKEYUSAGE through the catch below,
            // without contacting the service.
            assertKeyUsageGoodForSigning();
            
            // reference to web service for certificate validation
            ServiceBroker aBroker = ServiceBroker.getInstance();
            IdentityService aIdServ 
                                 = (IdentityService) aBroker.loadService(
                                                            "sig", 
                                                            "Identity");
            byte[] abCert = getCertificate().getEncoded();
            // call validation service with date, avoids comparison to system clock
            certValidity = aIdServ.validateCertificate(abCert, 
                                               aSigningTime, 
                                               (byte) 2);
        } catch(ISMCertificateException ce) {
            // Certificate failures become a return value here, not an exception.
            certValidity.setCertificateValidity(ce.getValidity());
        } catch (CertificateEncodingException e) {
            certValidity.setCertificateValidity(PKI.CertificateValidity.WRONG_ENCODING);
        } 
        revocationResponses = certValidity;
        return certValidity;
    }

    /**
     * Revocation answers of the last validation of this certificate (checkValidity or
     * invokeValidationService).
     * 
     * @return the answers, an empty list if the certificate was not validated
     */
    public ValidationResponseList getRevocationResponses() {
        return revocationResponses;
    }
    
    /**
     * Tests whether the subject DN of the certificate matches the given
     * regular expression.
     * 
     * @param regexSubjectDN regular expression to match subjectDN against
     * @return true if the subject DN matches, false otherwise
     */
    public boolean matchesSubject(String regexSubjectDN) {
        Principal certSubjectDN = cert.getSubjectDN();
        
        RegularExpression re = new RegularExpression(regexSubjectDN);
        
        // Matches against the provider's DN string, not the reordered string from getSubjectDN().
        return re.matches(certSubjectDN.getName());
    }

    /**
     * Encode all certificates in chain into XML, to be transported to server.
     * 
     * @param aCertChain list of certificates in the XAdES chain
     * @return XML-ordered and -encoded chain as a string
     * @throws ISMCertificateException problems coding into Base64
     */
    public static String encodeXMLCertChain(List<X509Certificate> aCertChain) 
                                throws ISMCertificateException
    {
        // Certificates are written in list order as Base64 of their DER encoding, one per element.
        // An empty list gives "<Certificates></Certificates>".
        String aXMLCertChain = "<Certificates>";
        for (Iterator aIt = aCertChain.iterator(); aIt.hasNext();) {
            aXMLCertChain += "<Certificate>";
            X509Certificate aCert = (X509Certificate) aIt.next();
            try {
                aXMLCertChain +=  new String(Base64.encode(aCert.getEncoded()));
            } catch (CertificateEncodingException cee) {
                // The first certificate that cannot be encoded aborts the whole chain.
                throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING,
                                                        cee, null);    
            }
        aXMLCertChain += "</Certificate>";
        }
        aXMLCertChain += "</Certificates>";
        return aXMLCertChain;
    }
    
    static {
    	// Aliases go one hop only and are not transitive. A request for "EMAIL" looks up "E" and
    	// nothing further, so it fails when the DN holds the key as "EMAILADDRESS".
    	s_aTransTable = new Hashtable<String,String>();
         s_aTransTable.put("SERIALNUMBER","SN");
         s_aTransTable.put("SN", "SERIALNUMBER");
         s_aTransTable.put("EMAILADDRESS","E");
         s_aTransTable.put("EMAIL","E");
         s_aTransTable.put("E", "EMAILADDRESS");           
    }

}
