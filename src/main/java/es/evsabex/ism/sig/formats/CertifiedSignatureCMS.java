/*
 * Creates, parses and verifies CMS (PKCS#7) signed data with Bouncy Castle, keeping the result in
 * one CMSSignedData field that every other method reads. Signing digests the input, builds signed
 * attributes around that digest, and signs them with the device's selected key, embedding the
 * content only in attached mode. Verification walks each signer, finds its certificate in the
 * embedded store, checks the signature, checks the certificate's validity at the signed time and,
 * when a document digest is available, checks integrity. Either create or parse must run first;
 * until then the field is null.
 */
package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.pki.PrivateKeySelector;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.core.types.VerificationReportItem;
import es.evsabex.ism.sig.ValidationProxy;
import es.evsabex.ism.sig.service.ValidationResponseList;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter;

public class CertifiedSignatureCMS extends BaseCertifiedSignature
{

	/**
	 * Set by createSignature or parse, and replaced by rebuildForDetached while verifying detached
	 * content.
	 */
	private CMSSignedData cmsSignedData;

	/**
	 * Constructor
	 * 
	 * @param prefs
	 *            ISMPreferences object; the shared instance is used when null
	 */
	public CertifiedSignatureCMS(ISMPreferences prefs) throws ISMSystemException
	{
		super(prefs);
	}

	/**
	 * 
	 * @return CMSSignedData object with CMS content once the certified signature
	 * is created or parsed
	 */
	public CMSSignedData getCMSSignedData()
	{
		return cmsSignedData;
	}

	public void create(InputStream dataToSign, Mode mode) throws ISMException
	{
        create(dataToSign, mode, null);
	}
	
    public void create(InputStream dataToSign, Mode mode,
        X509Certificate cert) throws ISMException
    {
        // abData stays null in detached mode, which tells createSignature not to embed the
        // content.
        byte abData[] = null;
        byte abDigest[] = null;
        try {
            String digestAlgo = prefs.getDigestAlgorithm();
            // Attached mode reads the whole stream into memory because the bytes are both digested
            // and embedded; detached mode digests the stream directly.
            if (mode == Mode.ATTACHED)
            {
                abData = ISMDocument.readStream(dataToSign);
                abDigest = ISMDocument.digest(abData, digestAlgo);
            }
            else
            {
                abDigest = ISMDocument.digest(dataToSign, digestAlgo);
            }
            createSignature(abData, abDigest, mode, digestAlgo, cert);
        } 
        catch (IOException e)
        {
            throw new ISMSystemException(
                    "SYSTEM.IOEXCEPTION", e,
                    "creating CMS signature from stream");
        }
    }
    
    @Override
    public void create(byte[] abDigest, String digestAlgo, X509Certificate cert) throws ISMException
    {
        // A precomputed digest can only yield a detached signature, since no content is available
        // to embed.
        createSignature(null, abDigest, Mode.DETACHED, digestAlgo, cert);
    }
    
    protected void createSignature(byte abData[], byte[] abDigest, Mode mode,
        String digestAlgo, X509Certificate cert) throws ISMException
    {
		try
		{
			// Order matters: the device must be open before a certificate is chosen, and the
			// certificate must pass validation before anything is signed.
			openDevice();
			cert = setOrChooseCertificate(cert);
            ValidationProxy.validateCertificate(prefs, cert);
			
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			CMSProcessableByteArray array = null;
			if (abData != null)
			{
		        array = new CMSProcessableByteArray(abData);
			}

			// Only the signer certificate goes into the store, so it is the only certificate the
			// output carries.
			certList.add(cert);
			CertStore certs = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certList), "BC");

			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			PrivateKey selectedPrivateKey = getSelectedPrivateKey();
			// Signing runs with the device's own provider rather than the BC provider used for the
			// certificate store.
			Provider provider = ((PrivateKeySelector) signDevice).getProvider();
			
			// Digest algorithm OID used for the signer and the signed attributes
			String digestAlgoOID = ISMPreferences.getInstance().getAlgorithmAltName(digestAlgo);
			
			CMSAttributeTableGenerator sAttr =
		        new DefaultSignedAttributeTableGenerator();
		    AlgorithmIdentifier digAlgId = 
		        new AlgorithmIdentifier(digestAlgoOID);
		    // The precomputed digest is passed to the attribute generator instead of the data, so
		    // the content is not hashed again here; it is cloned so that later changes to the
		    // caller's array cannot alter it.
		    Map<Object, Object> param = new HashMap<Object, Object>();
		    param.put("contentType", CMSObjectIdentifiers.data);
		    param.put("digestAlgID", digAlgId);
		    param.put("digest", abDigest.clone());
		    param.put(CMSAttributes.signingTime, new Date());
		    AttributeTable signed = sAttr.getAttributes(Collections.unmodifiableMap(param));
		    
		    // Adding signer
			gen.addSigner(selectedPrivateKey, cert, digestAlgoOID, signed, null);
			
			gen.addCertificatesAndCRLs(certs);

			// Signature is not only over the data, but also over some Attribute
			// that contains as its value a Message digest of the data
			cmsSignedData = gen
					.generate(CMSSignedDataGenerator.DATA, array, 
					          mode.equals(Mode.ATTACHED), provider);
		}
		catch (ISMException e)
		{
			// ISM exceptions pass through unchanged; any other failure, including Bouncy Castle
			// and provider errors, is wrapped as an unspecific system error.
			throw e;
		}
		catch (Exception e)
		{
			throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e,
					"CMS Signature");
		}
    }
    
    @Override
    public byte[] getEncoded() throws ISMSystemException
    {
		try
		{
	        // Requires create or parse to have run first.
	        return cmsSignedData.getEncoded();
		}
		catch (IOException e)
		{
			throw new ISMSystemException(
					"SYSTEM.IOEXCEPTION", e, null);
		}
    }

    public Encodable getSignedContent()
    {
        return new Encodable()
        {
            public byte[] getEncoded() throws ISMSystemException
            {
                try
                {
                	CMSProcessable signedContent = cmsSignedData
                	.getSignedContent();
                    // Any failure here, including a non-byte-array content or a detached signature
                    // with no content, is wrapped as a system error.
                    Object content = signedContent.getContent();
                    return (byte[]) content;
                }
                catch(Throwable e)
                {
                    throw new ISMSystemException(
                            "SYSTEM.IOEXCEPTION", e,
                            "obtaining signed content from CMS");
                }
            }
        };
    }

    public boolean isDetached()
    {
        // Null signed content means the structure carries no encapsulated data, which is how a
        // detached signature parses.
        if (cmsSignedData.getSignedContent() == null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
	public CertificateWrapper[] getSignerCertificates()
	{
	    return getSignerCertificates(true);
	}

    public CertificateWrapper[] getSignerCertificates(boolean verify)
    {
        CertStore certStore;
        try
        {
            // A failure to read the certificate store makes this method return null instead of an
            // array.
            certStore = cmsSignedData.getCertificatesAndCRLs("Collection",
                    "BC");
        }
        catch (Exception e)
        {
            // No certificate stored?
            return null;
        }
        SignerInformationStore signers = cmsSignedData.getSignerInfos();
        // One slot per signer, in the store's order; a signer whose certificate cannot be found
        // gets a null slot instead of shortening the array.
        CertificateWrapper certs[] = new CertificateWrapper[signers.size()];
        int i = 0;
        Collection c = signers.getSigners();
        Iterator it = c.iterator();
        JcaX509CertSelectorConverter converter = new JcaX509CertSelectorConverter();
        while (it.hasNext())
        {
            SignerInformation signer = (SignerInformation) it.next();
            try
            {
                SignerId sId = signer.getSID();
                X509CertSelector x509CS = converter.getCertSelector(sId);
                Collection certCollection = certStore.getCertificates(x509CS);
                Iterator certIt = certCollection.iterator();
                // Only the first matching certificate is taken; an empty match throws
                // NoSuchElementException, which leaves this slot null.
                X509Certificate cert = (X509Certificate) certIt.next();
                certs[i++] = new CertificateWrapper(cert);
            }
            catch (Exception e)
            {
                //Unable to retrieve certificate
                certs[i++] = null;
            }
        }

        return certs;
    }
	
    /**
     * Not supported for CMS signatures.
     * 
     * @return always null
     */
    public String obtainDigestAlg(byte[] aDocument) throws ISMException
    {
    	return null;
    }
    
	public void parse(InputStream is) throws ISMParametersException,
			ISMSystemException
	{
		// Force loading of the security providers, as the PKCS#7 parse does.
		SecurityProviders.getInstance();
		try
		{
			// A CMSException while parsing is reported as a parameter error rather than a system
			// error.
			cmsSignedData = new CMSSignedData(is);
		}
		catch (CMSException e)
		{
			throw new ISMParametersException("PARAMS.PKCS7_BADFORMAT", e,
					"CMS");
		}
	}

	public VerificationReport verify(InputStream aDoc) throws ISMException
	{
		// The document is digested with the algorithm currently in the preferences, and the
		// integrity comparison only succeeds if the signer used that same algorithm.
		byte abDigest[] = ISMDocument.digest(aDoc, prefs.getDigestAlgorithm());
		return verifyFromHash(abDigest);
	}

	public VerificationReport verify() throws ISMException
	{
		// Without a digest, integrity can only be established for attached content.
		return verifyFromHash(null);
	}

	public VerificationReport verifyFromHash(byte abHashDocument[])
		throws ISMException
	{
		VerificationReport vr = new VerificationReport();
		try
		{
			// Read once before any rebuild, and reused below to decide integrity when no digest is
			// given.
			boolean detached = isDetached();
			if (detached)
			{
				// If signature is detached we have to build a new CMSSignedData
				// object from digest instead of document
				rebuildForDetached(abHashDocument);
			}
			CertStore certStore = cmsSignedData.getCertificatesAndCRLs(
					"Collection", "BC");
			SignerInformationStore signers = cmsSignedData.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			JcaX509CertSelectorConverter converter = new JcaX509CertSelectorConverter();
			while (it.hasNext())
			{
				SignerInformation signer = (SignerInformation) it.next();
				SignerId sId = signer.getSID();
				X509CertSelector x509CS = converter.getCertSelector(sId);
				Collection certCollection = certStore.getCertificates(x509CS);
				Iterator certIt = certCollection.iterator();
				// The first certificate matching the signer id is used; if none matches, the
				// iterator throws and the whole verification fails as a system error.
				X509Certificate cert = (X509Certificate) certIt.next();

				VerificationReportItem vri;

				// Integrity and Authenticity of signature
				boolean hasAuthenticity = false;
				boolean hasIntegrity = false;
				boolean digestMatches = true;

				ValidationResponseList responses = new ValidationResponseList();
				
				// Signing time comes from the signed attributes, so the certificate is judged at
				// the signing time the signer claimed.
				SigningTime sigTime = new SigningTime(
						signer.getSignedAttributes());
				
				try {
					// A digest mismatch surfaces as an exception rather than a false result; it
					// leaves authenticity false and clears digestMatches.
					hasAuthenticity = signer.verify(cert.getPublicKey(), "BC");
				} catch (CMSSignerDigestMismatchException e) {
					// Changed data: reported below as no integrity
					digestMatches = false;
				}
				// The certificate validity from this check goes into the report item below.
				responses = new CertificateWrapper(cert).checkValidity(sigTime.getDate());
				
				if (abHashDocument != null)
				{
					// Compares the caller's digest with the signer's content digest; for example,
					// verify(InputStream) on the original bytes with the same algorithm yields
					// equal arrays and integrity true.
					hasIntegrity = MessageDigest.isEqual(abHashDocument, signer
							.getContentDigest());
				}
				else
				{
					// Attached content is covered by the signature check above;
					// detached content cannot be checked without its digest
					hasIntegrity = !detached && digestMatches;
				}

				vri = new VerificationReportItem(new CertificateWrapper(cert),
						sigTime, hasAuthenticity, hasIntegrity, responses
								.getCertificateValidity());
				vr.appendItem(vri);
			}
		}

		catch (Exception e)
		{
			throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e,
					"Verifying CMS signature");
		}
		return vr;
	}

	private void rebuildForDetached(byte[] abHashDocument)
		throws CMSException, IOException
	{
		// Maps each signer's digest algorithm OID to the same supplied digest, because the
		// detached-content constructor looks up the precomputed hash by each signer's algorithm.
		Map<String, byte[]> hashes = new HashMap<String,byte[]>();
		for (Object o : cmsSignedData.getSignerInfos().getSigners())
		{
			hashes.put(((SignerInformation) o).getDigestAlgOID(), abHashDocument);
		}
		// Re-parses the signed data from its own encoding together with the hashes, replacing the
		// field for all later calls.
		cmsSignedData = new CMSSignedData(hashes,
				cmsSignedData.getEncoded());
	}
}
