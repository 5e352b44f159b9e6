/*
 * Holds the XAdES signing options (profile, signer role, signature place and policy) on top of
 * CertifiedSignatureXMLXADES, and fills them from the preferences right after the superclass
 * constructor has run. Each setter just replaces its field, so a caller can override any default
 * after construction.
 */
package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

public class CertifiedSignatureXADES2 extends CertifiedSignatureXMLXADES {
	
	static String SRI_NS = "http://uri.etsi.org/01903/v1.3.2#";
	static String SRI_NS_REFS = "http://uri.etsi.org/01903#";
	
	String SRINamespacePrefix = "etsi";
	
	private SRIProfile profile = SRIProfile.BES;
	private String signerRole = null;
	private SignaturePlace signaturePlace = null;
	private Policy policy = null;
	
	public CertifiedSignatureXADES2(ISMPreferences prefs) throws ISMSystemException {
		super(prefs);
		readDefaults();
	}
	
	/**
	 * Reads sig.SRI.Profile, which defaults to "BES". If SRIProfile.getInstance maps the name to
	 * null, construction fails with SYSTEM.PROPERTY_UNDEFINED. The sig.SRI.EPESActive flag is
	 * applied to the profile before the profile is stored.
	 */
	private void readDefaults() throws ISMSystemException {
		String profile = prefs.getStringProperty("sig.SRI.Profile", "BES");
		boolean epesActive = prefs.getBooleanProperty("sig.SRI.EPESActive", false);

		SRIProfile SRIprofile = null;
		SRIprofile = SRIProfile.getInstance(profile);
		
		if (SRIprofile == null) {
			throw new ISMSystemException("SYSTEM.PROPERTY_UNDEFINED", null, "sig.SRI.Profile");
		}
		
		SRIprofile.setSignaturePolicyIdentifier(epesActive);
		setProfile(SRIprofile);

		String role = prefs.getStringProperty("sig.SRI.SignerRole", null);
		setSignerRole(role);
		
		try {
			String policyUrl = prefs.getStringProperty("sig.SRI.PolicyUrl");
			// The policy description falls back to the SRI_NS string. An ISMException from reading
			// the URL or building the Policy leaves the policy null instead of failing
			// construction.
			String policyDesc = prefs.getStringProperty("sig.SRI.PolicyDescription", SRI_NS);
			setPolicy(new Policy(policyUrl, policyDesc, prefs.getDigestAlgorithm()));
		} catch (ISMException e) {
			setPolicy(null);
		}
	}
	
	public void setSignaturePlace(SignaturePlace signaturePlace) {
		this.signaturePlace = signaturePlace;
	}

	public void setProfile(SRIProfile profile) {
		this.profile = profile;
	}

	public void setSignerRole(String signerRole) {
		this.signerRole = signerRole;
	}
	
	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
}
