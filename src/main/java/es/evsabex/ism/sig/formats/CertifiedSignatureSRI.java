package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

/**
 * Signature following the SRI profiles. The profile, signer role and policy
 * are read from the preferences.
 */
public class CertifiedSignatureSRI extends CertifiedSignatureXMLSRI {
    // Various namespaces and namespace prefixes.
    static String SRI_NS = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * Namespace used for references, as opposed to SRI_NS for the qualifying properties.
     */
    static String SRI_NS_REFS = "http://uri.etsi.org/01903#";
    String SRINamespacePrefix = "etsi";
    // Atributos de configuración. Valores por defecto.
	private SRIProfile profile = SRIProfile.BES;
	private String signerRole = null;
	private SignaturePlace signaturePlace = null;
	private Policy policy = null;

	/**
	 * Constructor for SRI Signature
	 * @throws ISMSystemException if the configured profile is unknown
	 */
	public CertifiedSignatureSRI(ISMPreferences prefs) throws ISMSystemException {
		super(prefs);
		readDefaults();
	}

	//==================================================================================
	// CONFIGURACION
	/**
	 * Obtains the configurable values from preferencesManager
	 */
	private void readDefaults() throws ISMSystemException {
		boolean epesActive;
		String profile, role;
        
		// Profile
		profile = prefs.getStringProperty("sig.SRI.Profile", "BES");
		epesActive = prefs.getBooleanProperty("sig.SRI.EPESActive", false);

		// The profile name must be known to SRIProfile.getInstance. Null means unknown, and
		// construction fails.
		SRIProfile SRIprofile = SRIProfile.getInstance(profile);
		if (SRIprofile == null)
			throw new ISMSystemException("SYSTEM.PROPERTY_UNDEFINED", null, "sig.SRI.Profile");
		// The EPES flag defaults to false and is set on the profile instance obtained from
		// getInstance.
		SRIprofile.setSignaturePolicyIdentifier(epesActive);
		setProfile(SRIprofile);

		// Signer Role
		role = prefs.getStringProperty("sig.SRI.SignerRole", null);
		// A null role means no signer role is configured.
		setSignerRole(role);
		
		// Policy
		try
		{
			String policyUrl;
			String policyDesc = null;
			
			// Any ISMException while reading the URL or description, or while building the Policy,
			// leaves the signature without a policy instead of failing construction.
			policyUrl = prefs.getStringProperty("sig.SRI.PolicyUrl");
			// Without a configured description, the SRI_NS namespace string is used.
			policyDesc = prefs.getStringProperty("sig.SRI.PolicyDescription", SRI_NS);
			setPolicy(new Policy(policyUrl, policyDesc, prefs.getDigestAlgorithm()));
		}
		catch (ISMException e)
		{
			setPolicy(null);
		}
	}
	    
    
    /**
	 * Set the place where the signature will be stored.
	 * @param signaturePlace place of the signature
	 */
	public void setSignaturePlace(SignaturePlace signaturePlace) {
		this.signaturePlace = signaturePlace;
	}

	/**
	 * @param profile the profile to set
	 */
	public void setProfile(SRIProfile profile) {
		this.profile = profile;
	}

	/**
	 * @param signerRole the signerRole to set
	 */
	public void setSignerRole(String signerRole) {
		this.signerRole = signerRole;
	}
	
	/**
	 * @param policy the policy to set
	 */
	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
}
