/*
 * String constants for XML tag names and one property name, shared by any class that implements or
 * references this interface.
 */
package es.evsabex.ism.core.general;

public interface XMLConstants {

	/**
	 * The Java names differ from the XML written: the report constant holds "SignerList" and its
	 * item holds "Signer".
	 */
	public static final String TAG_VerificationReport = "SignerList";
	public static final String TAG_VerificationReportItem = "Signer";
	
	public static final String TAG_SignedContent = "SignedContent";

	
	/**
	 * The one constant named as a property rather than a tag.
	 */
	public static final String PROP_CORRECT = "correct";
	
	public static final String TAG_VRITEM_DN = "DN";
	public static final String TAG_VRITEM_TIME = "time";
	public static final String TAG_VRITEM_INTEGRITY = "integrity";
	public static final String TAG_VRITEM_AUTHENTICITY = "authenticity";
	public static final String TAG_VRITEM_CERTIFICATE = "certificate";
	public static final String TAG_VRITEM_TSA_TIME = "tsa_time";
	public static final String TAG_VRITEM_TSA_CERT = "tsa_certificate";
	
	public static final String TAG_CERT_CHAIN_CERTS = "Certificates";
	public static final String TAG_CERT_CHAIN_CERT = "Certificate";
	
}
