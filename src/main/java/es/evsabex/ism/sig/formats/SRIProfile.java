package es.evsabex.ism.sig.formats;

import java.util.Hashtable;

/**
 * Profile for XAdES signatures with Signature Reference Information
 * 
 * A XADES BES profile with no SRI is registered by default.
 * 
 * getInstance hands out a new copy of the registered profile every time
 *
 */
public class SRIProfile implements Cloneable
{
	//##########################################
	// All profiles including BASIC must be 
	// registered within the map. Previously, 
	// instantiate the Profile with the settings 
	//##########################################
	public static final SRIProfile BES = new SRIProfile(false,false,false,false);
		
	/**
	 * Only the static block writes this map; getInstance only reads it.
	 */
	private static Hashtable<String,SRIProfile> profileMap = new Hashtable <String,SRIProfile>();
	
	/**
	 * Static initializers run in textual order, so BES, declared above, is already built when it
	 * is registered here.
	 */
	static 
	{
		//put allowed profile instances in global map 
		profileMap.put("BES",BES);
	}
	
	/**
	 * Returns a copy of the global signature profile with the corresponding name
	 * Null in error
	 * @param name of the profile
	 * @return a copy of the registered profile
	 */
	public static SRIProfile getInstance(String name)
	{
		//get the registered instance
		SRIProfile instance = profileMap.get(name);
		//does such an instance exist?
		if (instance==null) return null;
		//return flyweight
		return new SRIProfile(instance); 
	}
	
	/*Flags that indicate the existence of the sections and timestamps in the external UnsignedProperties
	 * */
	private boolean signaturePolicyIdentifier; //for the moment, suppose not supported
	/**
	 * BES registers all four flags as false.
	 */
	private boolean signatureTimeStamp;
	private boolean revocationInformation;
	private boolean sigAndRefsTimestamp;
	private boolean certificateAndRevocationValues;

	/**
	 * Constructor for the registered profiles
	 */
	SRIProfile(boolean stamp,boolean revinfo, boolean sigtst, boolean revvalue)
	{
		//for the moment, suppose not supported
		signaturePolicyIdentifier = false;
		signatureTimeStamp = stamp;
		revocationInformation = revinfo;
		sigAndRefsTimestamp = sigtst;
		certificateAndRevocationValues = revvalue;
	}

	/**
	 * Constructor for flyweight creation
	 * @param prototype the profile whose settings are copied
	 */
	SRIProfile(SRIProfile prototype)
	{
		// signaturePolicyIdentifier is not copied, so every copy starts with it false whatever the
		// prototype holds.
		setSignatureTimeStamp(prototype.hasSignatureTimeStamp());
		setRevocationInformation(prototype.hasRevocationInformation());
		setSigAndRefsTimestamp(prototype.hasSigAndRefsTimestamp());
		setCertificateAndRevocationValues(prototype.hasCertificateAndRevocationValues());
	}

	/**
	 * @return the signaturePolicyIdentifier
	 */
	public boolean hasSignaturePolicyIdentifier() {
		return signaturePolicyIdentifier;
	}

	/**
	 * @param signaturePolicyIdentifier the signaturePolicyIdentifier to set
	 */
	public void setSignaturePolicyIdentifier(boolean signaturePolicyIdentifier) {
		this.signaturePolicyIdentifier = signaturePolicyIdentifier;
	}

	/**
	 * @return the signatureTimeStamp
	 */
	public boolean hasSignatureTimeStamp() {
		return signatureTimeStamp;
	}

	/**
	 * @param signatureTimeStamp the signatureTimeStamp to set
	 */
	public void setSignatureTimeStamp(boolean signatureTimeStamp) {
		this.signatureTimeStamp = signatureTimeStamp;
	}

	/**
	 * @return the certificateRefs and revocationRefs sections
	 */
	public boolean hasRevocationInformation() {
		return revocationInformation;
	}

	/**
	 * @param revocationInformation the revocationInformation to set
	 */
	public void setRevocationInformation(boolean revocationInformation) {
		this.revocationInformation = revocationInformation;
	}

	/**
	 * @return the sigAndRefsTimestamp
	 */
	public boolean hasSigAndRefsTimestamp() {
		return sigAndRefsTimestamp;
	}

	/**
	 * @param sigAndRefsTimestamp the sigAndRefsTimestamp to set
	 */
	public void setSigAndRefsTimestamp(boolean sigAndRefsTimestamp) {
		this.sigAndRefsTimestamp = sigAndRefsTimestamp;
	}

	/**
	 * @return the certificateValues and revocationValues sections
	 */
	public boolean hasCertificateAndRevocationValues() {
		return certificateAndRevocationValues;
	}

	public void setCertificateAndRevocationValues(boolean certificateAndRevocationValues) {
		this.certificateAndRevocationValues = certificateAndRevocationValues;
	}
	
	
	
	
}
