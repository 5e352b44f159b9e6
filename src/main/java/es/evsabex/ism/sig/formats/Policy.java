/*
 * Holds a signature policy's identifier URL, description, digest algorithm URI and name, and
 * base64 digest. The first constructor downloads the document at the identifier URL and digests it
 * with the named algorithm. The second takes a ready-made hash instead. Any failure in either
 * constructor becomes an ISMSystemException.
 */
package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.sig.service.XMLDOMUtils;

import java.net.URL;

import org.bouncycastle.util.encoders.Base64;

/**
 * Gather Signature Policy info
 *
 */
public class Policy
{
	public String identifier;
	public String description;
	public String digestAlgorithmURI; 
	public String digestName;
	public String base64DigestValue; 
	
	public Policy(String identifier,String description, String algo) throws ISMSystemException
	{
		this.identifier = identifier;
		this.description = description;
		try
		{
			URL policy;
			// A malformed identifier throws here and ends up wrapped by the catch below.
			policy = new URL(identifier);
			digestAlgorithmURI = XMLDOMUtils.getSignatureAlgorithmFromHashName(algo).digestURI;
			digestName = algo;
			// The whole policy document is read from the URL, so construction needs network or
			// file access.
			byte[] digest = ISMDocument.digest(policy.openStream(), algo);
			base64DigestValue = new String(Base64.encode(digest) );
			System.out.println("\n Digest " + base64DigestValue);
		}
		catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION",e,"Calculating digest for XAdES signature policy");
		}
		
	}
	

	public Policy(String identifier,String description, String algo,String policyHash) throws ISMSystemException
	{
		this.identifier = identifier;
		this.description = description;
		try
		{
			URL policy;
			// The URL is only parsed, never opened, so a malformed identifier still fails.
			policy = new URL(identifier);
			digestAlgorithmURI = XMLDOMUtils.getSignatureAlgorithmFromHashName(algo).digestURI;
			digestName = algo;
			// The given hash is stored as is, without being compared to the document.
			base64DigestValue = policyHash;
		}
		catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION",e,"Calculating digest for XAdES signature policy");
		}
		
	}
}
