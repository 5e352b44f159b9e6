/*
 * Defines the certificate validity outcomes, each with a localized message looked up under a PKI.
 * key, and converts each outcome to and from its ordinal number.
 */
package es.evsabex.ism.core.pki;

import es.evsabex.ism.i18n.GetText;

/**
 * Common entities for X.509 public key certificate management.
 */
public class PKI {
	
	private static final String PREFIX = "PKI.";

	private static final String CERT_INVALID = PREFIX + "CERT_INVALID";

	/**
	 * Enumeration used to rise a typed exception.
	 * 
	 * 
	 * - EXPIRED
	 * - NOTYETVALID
	 * - NOTKEYUSAGE
	 * - WRONG_SIGNATURE
	 * - NO_CA_SIGNATURE
	 * - WRONG_ENCODING
	 * - MALFORMED_URL
	 * - INVALID_KEY
	 * - REVOKED
	 */
	public enum CertificateValidity {

		OK,
		EXPIRED,
		NOTYETVALID,
		NOTKEYUSAGE,
		WRONG_SIGNATURE,
		NO_CA_SIGNATURE,
		WRONG_ENCODING,
		MALFORMED_URL,
		INVALID_KEY,
		REVOKED,
		UNKNOWN,
		UNRECOGNIZED_CA;

		/**
		 * Enum constants are single shared instances, so a cause set here is seen by every user of
		 * that constant.
		 */
		ISMCertificateException m_cause;


		public void setCause(ISMCertificateException e) {
			m_cause = e;
		}

		public ISMCertificateException getCause() {
			return m_cause;
		}

		public String getMessage(){
			
			// For example, EXPIRED yields the PKI.CERT_INVALID text followed by the PKI.EXPIRED
			// text; OK gets no prefix.
			String prefix = this.equals(CertificateValidity.OK)?"":GetText.getString(CERT_INVALID);
			
			return prefix + GetText.getString(PREFIX + this.name());

		}
		
		@Override
		public String toString() {

			// Returns the ordinal, so EXPIRED gives "1"; reordering the constants changes these
			// strings.
			return ""+this.ordinal();
		}
		
		public static CertificateValidity parseInt(int ii){

			try{
				// An out-of-range number throws, which is caught and mapped to UNKNOWN.
				return CertificateValidity.values()[ii];
			}catch (Throwable e) {

				return UNKNOWN;
			}
		}

	};



}
