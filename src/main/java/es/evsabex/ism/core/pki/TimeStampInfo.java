package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Basically, a wrapper of a time stamp producer issued Time-Stamp Token. TST is
 * a DER encoded object that contains following attributes: <br>
 * <l>
 * <li>contentInfo - ContentInfo type issued by a Time Stamp Authority</li>
 * <li>timeStampToken - A Time-Stamp Token type encoded into the contentInfo
 * attribute</li>
 * <li>tsaCertificate - TSA certificate, within the contentInfo object</li>
 * </l>
 * 
 * TST is issued by a third party servers, that returns either a String or byte
 * array as a respond to the stamping request. The answer from these servers
 * indicates some info about timestamping request result. According to the
 * predefined timestamping protocol, if the stamping was successful, server
 * returns a valid TST as a response. Therafter, it is necessary to construct
 * the TimeStampInfo object based on the returned byte array, which is doable by
 * calling the parseTimeStamp method of the TSAClient, providing the returned
 * array.<br>
 * <br>
 * <b>Important: </b> parseTimeStamp method expects valid TST as an input
 * parameter, otherwise the parsing will fail and TSPException exception wil be
 * thrown.<br>
 * <br>
 * For detailed description of the stamping parameters, servers and their
 * respective protocols, refer to {@link TSAClient} class long description.<br>
 * <br>
 */
public class TimeStampInfo {

	/* Class attributes */
	/** TSA certificate */
	X509Certificate m_aTsaCert;

	/** Time-Stamp Token */
	TimeStampToken m_aTimeStampToken;

	/**
	 * Constructor. Parses the provided time stamp content info byte
	 * array and initializes the object.
	 * 
	 * @param abTimeStampContentInfo
	 *            - TST content info byte array
	 * @throws ISMSystemException
	 */
	public TimeStampInfo(byte[] abTimeStampContentInfo) throws ISMSystemException {
		/* Parsing the stamp */
		parseStamp(abTimeStampContentInfo);
	}

	/**
	 * Constructor. Parses the provided time stamp input stream and
	 * initializes the object.
	 * 
	 * @param streamTimeStamp
	 *            - TST input stream
	 * @throws ISMSystemException
	 */
	public TimeStampInfo(InputStream streamTimeStamp) throws ISMSystemException {
		// The whole stream is read into memory in 4096-byte chunks, because parseStamp needs the
		// complete encoding as one byte array. The stream is not closed here; the caller still
		// owns it.
		byte[] abBuf = new byte[4096];
		int iRead;
		ByteArrayOutputStream osStamp;

		// initializing output stream
		osStamp = new ByteArrayOutputStream();

		try {
			// reading stamp
			while ((iRead = streamTimeStamp.read(abBuf)) != -1) {
				// Only the first iRead bytes of the buffer are filled on each pass. Writing the
				// whole buffer would append bytes left over from an earlier read.
				osStamp.write(abBuf, 0, iRead);
			}

			// parsing
			parseStamp(osStamp.toByteArray());

		} catch (IOException e) {
			// Only read errors reach this handler. Parse failures already leave parseStamp as
			// ISMSystemException.
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "parsing time stamp");
		}
	}

	/**
	 * Parses the provided time stamp content info byte array an initializes the
	 * object.
	 * 
	 * @param abTimeStampContentInfo
	 *            - TST content info byte array
	 * @throws ISMSystemException
	 */
	private void parseStamp(byte[] abTimeStampContentInfo) throws ISMSystemException {
		// Order matters here. The TSA client is built from the parsed token, so the certificate
		// can be looked up only after parsing succeeds.
		TSAClient aTsaClient;

		try {

			// retrieving TimeStampToken from the contentInfo object
			m_aTimeStampToken = TSAClient.parseTimeStamp(abTimeStampContentInfo);

			// retrieving TSA certificate
			aTsaClient = new TSAClient(m_aTimeStampToken);
			// This certificate is the one validate() checks the token signature against.
			m_aTsaCert = aTsaClient.getTSACertificate();

		} catch (TSPException e) {
			throw new ISMSystemException("SYSTEM.TSP_EXCEPTION", e, "parsing time stamp content info");
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "parsing time stamp content info");
		}
	}

	/**
	 * Returns TSA server certificate
	 * 
	 * @return - TSA server certificate
	 */
	public X509Certificate getTSACertificate() {
		return m_aTsaCert;
	}

	/**
	 * Returns the generation time of the time stamp
	 * 
	 * @return - time stamping date and time
	 */
	public Date getDate() {
		// This is the generation time declared by the TSA inside the token, not the local clock.
		// getting date from time stamp
		return m_aTimeStampToken.getTimeStampInfo().getGenTime();
	}

	/**
	 * Verifies that the time stamp is valid
	 * 
	 * @return - true if valid, false otherwise
	 */
	public boolean isValid() {

		/* Validating signature */
		try {
			// Every ISMException from validate() becomes false, so the cause (expired, not yet
			// valid, bad signature) is lost. Call validate() directly to keep it.
			validate();
		} catch (ISMException aException) {
			return false;
		}

		/* Timestamp fully verified for pattern - return true */
		return true;
	}

	/**
	 * Validates the time stamp token against the TSA certificate
	 * 
	 * @throws ISMException
	 */
	public void validate() throws ISMException {
		// The token signature is checked with the stored TSA certificate through the "BC"
		// provider. NoSuchProviderException means that provider is not registered. Expired and
		// not-yet-valid certificates map to ISMCertificateException with the matching validity
		// code. All other failures map to ISMSystemException.
		try {

			// validating time stamp
			m_aTimeStampToken.validate(m_aTsaCert, "BC");

		} catch (CertificateExpiredException e) {
			throw new ISMCertificateException(PKI.CertificateValidity.EXPIRED, e, "TimeStampInfo.validate()");
		} catch (CertificateNotYetValidException e) {
			throw new ISMCertificateException(PKI.CertificateValidity.NOTYETVALID, e, "TimeStampInfo.validate()");
		} catch (TSPValidationException e) {
			throw new ISMSystemException("SYSTEM.TSP_EXCEPTION", e, "TimeStampInfo.validate()");
		} catch (NoSuchProviderException e) {
			throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "TimeStampInfo.validate()");
		} catch (TSPException e) {
			throw new ISMSystemException("SYSTEM.TSP_EXCEPTION", e, "TimeStampInfo.validate()");
		}
	}

	/**
	 * Verifies that the document provided as the input parameter conforms to a
	 * hash value given in time stamp.
	 * 
	 * @param aDoc
	 *            - document to check
	 * @return - true, if document conforms a hash value
	 * @throws ISMSystemException
	 */
	public boolean verifyIntegrity(InputStream aDoc) throws ISMSystemException {

		/* Retrieving timesstamped message digest */
		byte[] abTSDigest = m_aTimeStampToken.getTimeStampInfo().getMessageImprintDigest();

		/* Retrieving message digest used for time stamping */
		String digestAlgoOID = m_aTimeStampToken.getTimeStampInfo().getMessageImprintAlgOID().getId();
		// The document is hashed with the algorithm named in the token's message imprint, so the
		// two digests are comparable. Arrays.equals also returns false when the lengths differ.
		byte[] abDocDigest = ISMDocument.digest(aDoc, digestAlgoOID);

		/* Comparing bytes */
		return Arrays.equals(abTSDigest, abDocDigest);
	}
}
