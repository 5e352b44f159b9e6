package es.evsabex.ism.sig.formats;

import java.util.Hashtable;

/**
 * This class contains the profiles of the Xades signature.
 *
 */
public class XadesProfile implements Cloneable
{
	
	
	// CONSTANTES
		
	public static final XadesProfile BES = new XadesProfile
		(
			false, 	// 7.2.2 SignatureTimeStamp
			false, 	// 7.2.4 CompleteRevocationRefs
			false, 	// 7.2.6 SigAndRefsTimeStamp
			false	// 7.2.8 CertificateAndRevocationValues	
		);
	
	/**
	 * Each profile here turns on one more element than the one before it.
	 */
	public static final XadesProfile T = new XadesProfile
		(
			true, 	// 7.2.2 SignatureTimeStamp
			false, 	// 7.2.4 CompleteRevocationRefs
			false, 	// 7.2.6 SigAndRefsTimeStamp
			false	// 7.2.8 CertificateAndRevocationValues	
		);
	
	public static final XadesProfile C = new XadesProfile
		(
			true, 	// 7.2.2 SignatureTimeStamp
			true, 	// 7.2.4 CompleteRevocationRefs
			false, 	// 7.2.6 SigAndRefsTimeStamp
			false	// 7.2.8 CertificateAndRevocationValues	
		);
	
	public static final XadesProfile X = new XadesProfile
		(
			true, 	// 7.2.2 SignatureTimeStamp
			true, 	// 7.2.4 CompleteRevocationRefs
			true, 	// 7.2.6 SigAndRefsTimeStamp
			false	// 7.2.8 CertificateAndRevocationValues	
		);
	
	public static final XadesProfile XL = new XadesProfile
		(
			true, 	// 7.2.2 SignatureTimeStamp
			true, 	// 7.2.4 CompleteRevocationRefs
			true, 	// 7.2.6 SigAndRefsTimeStamp
			true	// 7.2.8 CertificateAndRevocationValues	
		);
	
	/**
	 * A has exactly the same flags as XL, so these four flags cannot tell the two apart.
	 */
	public static final XadesProfile A = new XadesProfile
		(
			true, 	// 7.2.2 SignatureTimeStamp
			true, 	// 7.2.4 CompleteRevocationRefs
			true, 	// 7.2.6 SigAndRefsTimeStamp
			true	// 7.2.8 CertificateAndRevocationValues	
		);
	
	
	
	/**
	 * Static initialisers run in textual order, so the constants above are already built when this
	 * map is filled. Hashtable rejects null values.
	 */
	private static Hashtable<String, XadesProfile> profileMap = new Hashtable<String, XadesProfile>();
	static
	{
		profileMap.put("BES", BES);
		profileMap.put("T", T);
		profileMap.put("C", C);
		profileMap.put("X", X);
		profileMap.put("XL", XL);
		profileMap.put("A", A);
	}
	
	
	
	// CAMPOS
	
	/**
	 * <code>signaturePolicyIdentifier</code> para el elemento
	 * SignaturePolicyIdentifier.
	 */
	private boolean signaturePolicyIdentifier;
	
	/**
	 * This method retrieves the xades pofile according to the method passed
	 * @param profile The name of the profile
	 * @return the xades profile object
	 */
	public static XadesProfile getInstance(String profile)
	{
		// Lookup is by exact, case-sensitive name, and an unknown name returns null. A copy is
		// returned, so callers can change its flags without altering the shared constants.
		XadesProfile p = profileMap.get(profile);
		if (p == null) return null;
		else return new XadesProfile(p);
	}
	
	/**
	 * Arguments follow the profile ladder T, C, X, XL. The policy identifier always starts false.
	 */
	XadesProfile(boolean t, boolean c, boolean x, boolean xl)
	{
		signaturePolicyIdentifier = false;
		signatureTimeStamp = t ;
		revocationInformation = c ;
		sigAndRefsTimestamp = x ;
		certificateAndRevocationValues = xl ;
		
	}
	
	/**
	 * Constructor copia.
	 * @param p La instancia a copiar.
	 */
	XadesProfile(XadesProfile p)
	{
		// signaturePolicyIdentifier is not copied here, so every copy starts with it false.
		setSignatureTimeStamp(p.hasSignatureTimeStamp());
		setRevocationInformation(p.hasRevocationInformation());
		setSigAndRefsTimestamp(p.hasSigAndRefsTimestamp());
		setCertificateAndRevocationValues(p.hasCertificateAndRevocationValues());
	}
	
	
	/**
	 * <code>signatureTimeStamp</code> para El elemento SignatureTimeStamp
	 * (T, C, X, XL, XLA
	 */
	private boolean signatureTimeStamp;
	
	/**
	 * <code>revocationInformation</code> para el elemento que contiene
	 * la validación mantenida en el tiempo de la firma
	 * (el elemento CompleteRevocationRefs en T, Revocation
	 * ValuesV1_3, en 1. 3, y CompleteRevocationRefs en 1.4.1) y todos los
	 * elementos XML anteriores. Esto es necesario para los
	 * perfiles final (C, X, XL, XLA) y para los TimeStamps anteriores.
	 */
	private boolean revocationInformation;
	
	/**
	 * <code>sigAndRefsTimestamp</code> para el elemento
	 * SigAndRefsTimeStamp (X, XL, XLA) y todos los anteriores.
	 */
	private boolean sigAndRefsTimestamp;
	
	/**
	 * <code>certificateAndRevocationValues</code> para el
	 * elemento CertificateValues, CRLValues, OCSPValues, 1. 3,
	 * RevocationValues en 1. 3, y datos de certificado y revocación en
	 * 1. 4. de todos los elementos anteriores.
	 */
	private boolean certificateAndRevocationValues;

	
	public boolean hasSignaturePolicyIdentifier() {
		return signaturePolicyIdentifier;
	}

	public void setSignaturePolicyIdentifier(boolean signatureP) {
		signaturePolicyIdentifier = signatureP;
	}

	public boolean hasSignatureTimeStamp() {
		return signatureTimeStamp;
	}

	public void setSignatureTimeStamp(boolean signatureTimeStamp) {
		this.signatureTimeStamp = signatureTimeStamp;
	}

	public boolean hasRevocationInformation() {
		return revocationInformation;
	}

	public void setRevocationInformation(boolean revocationInformation) {
		this.revocationInformation = revocationInformation;
	}

	public boolean hasSigAndRefsTimestamp() {
		return sigAndRefsTimestamp;
	}

	public void setSigAndRefsTimestamp(boolean sigAndRefsTimestamp) {
		this.sigAndRefsTimestamp = sigAndRefsTimestamp;
	}

	public boolean hasCertificateAndRevocationValues() {
		return certificateAndRevocationValues;
	}

	public void setCertificateAndRevocationValues(
			boolean certificateAndRevocationValues) {
		this.certificateAndRevocationValues = certificateAndRevocationValues;
	}

}
