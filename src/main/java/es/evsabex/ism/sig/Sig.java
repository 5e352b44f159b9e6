package es.evsabex.ism.sig;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.general.ProxySession;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.pki.TSAClient;
import es.evsabex.ism.core.pki.TimeStampInfo;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.formats.BaseCertifiedSignature;
import es.evsabex.ism.sig.formats.CertifiedSignaturePDF;
import es.evsabex.ism.sig.formats.CertifiedSignaturePKCS7;
import es.evsabex.ism.sig.formats.CertifiedSignatureSRI;
import es.evsabex.ism.sig.formats.CertifiedSignatureXADES;
import es.evsabex.ism.sig.formats.SignatureFactory;
import es.evsabex.ism.sig.service.IdentityService;
import es.evsabex.ism.sig.service.ValidationResponseList;
import es.evsabex.ism.sig.service.VerificationService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * This is the signature module API class. Is a singleton class for all its
 * methods to be used from tasks at &lt;core&gt; module It contains methods to
 * : <br></br>
 * <ul>
 * <li>Sign a file with a certificate</li>
 * <li>Verify a signature either if it is detached or not</li>
 * <li>Call certificate features such as listing and validating</li>
 * <li>Plus manage keys used for the signature</li>
 * </ul>
 */

public class Sig {

	private static Sig singleton = null;
	private X509Certificate certificate = null;
	private ISMPreferences prefs = null;
	private ProxySession proxySession = null;

	/** The Constante for the xml */
	private static final String XMLVAL = "xml";

	// Library version number
	private static final String VERSION = "10.5.3";

	// ------------------------ Constructor
	// -------------------------------------------

	/**
	 * Creates instance.
	 * 
	 * @throws ISMSystemException
	 *             System error ste
	 */
	private Sig() throws ISMSystemException {
		// Prefereneces must be initialized
		// If it is already done, does not recreate it
		prefs = ISMPreferences.getInstance();
		proxySession = ProxySession.getInstance();

		// Disable the SunProvider to be used in signature verifications
		SecurityProviders.getInstance().disableSunProvider();

	}

	/**
	 * This method check for existing instance and returns it or calls
	 * constructor to create a new instance
	 * 
	 * @return singleton Sig instance object
	 * @throws ISMSystemException
	 *             System error ste
	 */
	public static Sig getInstance() throws ISMSystemException {

		if (singleton == null) {
			singleton = new Sig();
		}
		return singleton;
	}

	/**
	 * Returns release version number for this project
	 * 
	 * @return version release number
	 */
	public static String getVersion() {
		return VERSION;
	}

	// ------------------------ Signature methods
	// ----------------------------------

	/**
	 * signs data using the default certificate.
	 * 
	 * This function generates the signature data system and possibly the data
	 * file. If the original file contains data, this method verifies the
	 * signatures it may contain. If the signatures of the original file are
	 * not valid, this function launch an exception. This method is an
	 * unattended method, the signature processes are carried out
	 * automatically and transparency to the user.
	 * 
	 * 
	 * @param aDocument
	 *            The document to sign
	 * @param zAttached
	 *            A boolean that indicates if the signature is attached (true)
	 *            or detached (false)
	 * @return the signature to the data received
	 */
	public CertifiedSignature sign(InputStream aDocument, boolean zAttached)
			throws ISMException {
		boolean aInputCorrect = true;
		VerificationReport aReport = null;

		// Copy the data to another stream

		byte[] abBytes = getByteArrayFromStream(aDocument);

		ISMDocument.checkFile(new ByteArrayInputStream(abBytes));

		try {
			aReport = verifySignature(new ByteArrayInputStream(abBytes));
			aInputCorrect = aReport.allSignaturesCorrect();
		} catch (ISMParametersException e) {
			// Invalid signatures
		} catch (ISMSystemException e) {
			if (e.getErrorKey().equals("SYSTEM.IOEXCEPTION")
					|| e.getErrorKey().equals("SYSTEM.SIG_VERIFICATION_ERROR"))

			{
				// Just inform for now
			} else {
				// Any other exception will e ending
				throw e;
			}
		}
		if (!aInputCorrect) {
			throw new ISMParametersException("PARAMS.INVALID_SIG", null,
					aReport.toString());
		}

		// 2 Sign the data
		CertifiedSignature.Mode mode = null;
		if (zAttached) {
			mode = CertifiedSignature.Mode.ATTACHED;
		} else {
			mode = CertifiedSignature.Mode.DETACHED;
		}
		return generateSignature(new ByteArrayInputStream(abBytes), mode);
	}

	/**
	 * signs data using a special certificate.
	 * 
	 * This function generates the signature data system and possibly the data
	 * file. If the original file contains data, this method verifies the
	 * signatures it may contain. If the signatures of the original file are
	 * not valid, this function launch an exception. This method is an
	 * unattended method, the signature processes are carried out
	 * automatically and transparency to the user.
	 * 
	 * @param aDocument
	 *            The document to sign.
	 * @param zAttached
	 *            A boolean that indicates if the signature is attached (true)
	 *            or detached (false).
	 * @param aCert
	 *            X509 certificate to sign data.
	 * @return
	 * @throws ISMException
	 */
	public CertifiedSignature sign(InputStream aDocument, boolean zAttached,
			X509Certificate aCert) throws ISMException {
		CertifiedSignature aSignResult = null;
		try {
			certificate = aCert;
			aSignResult = sign(aDocument, zAttached);
		} finally {
			certificate = null;
		}
		return aSignResult;
	}

	/**
	 * signs data in detached mode using the default certificate.
	 * 
	 * This method is an unattended method, the signature processes are
	 * carried out automatically and transparency to the user.
	 * 
	 * @param aDocument
	 *            The document to sign
	 * @return the signature to the data received
	 */
	public CertifiedSignature sign(InputStream aDocument) throws ISMException {

		// 1 Check document is valid
		ISMDocument.checkFile(aDocument);

		return generateSignature(aDocument,
				CertifiedSignature.MODE_DETACHED);
	}

	/**
	 * signs data using the default certificate.
	 * 
	 * This method is an unattended method, the signature processes are
	 * carried out automatically and transparency to the user.
	 * 
	 * @param abDocument
	 *            Data to sign
	 * @param mode
	 *            Signature mode
	 * @return signature object with the signature data
	 */
	public CertifiedSignature sign(byte abDocument[], CertifiedSignature.Mode mode)
			throws ISMException {
		return generateSignature(new ByteArrayInputStream(abDocument), mode);
	}

	/**
	 * signs data in detached mode using a special certificate.
	 * 
	 * This method is an unattended method, the signature processes are
	 * carried out automatically and transparency to the user.
	 * 
	 * @param aDocument
	 *            The document to sign
	 * @param aCert
	 *            X509 certificate to sign data
	 * @return the signature to the data received
	 */
	public CertifiedSignature sign(InputStream aDocument, X509Certificate aCert)
			throws ISMException {

		CertifiedSignature aSignResult = null;

		try {
			// 1 Check document is valid
			ISMDocument.checkFile(aDocument);
			// 2 Store signing certificate so it will be used
			certificate = aCert;
			// 3 Proceed to sign the document
			aSignResult = generateSignature(aDocument,
					CertifiedSignature.MODE_DETACHED);
		} finally {
			certificate = null;
		}
		return aSignResult;
	}

	/**
	 * signs a document with a signature which has not been stored yet. This
	 * allows to restore signatures or re-sign the contents. The only possible
	 * way to sign a document is calling sign procedure using the
	 * CertifiedSignature interface .
	 * 
	 * This method signs in attached mode. The given signature is verified
	 * against the document first and an exception is raised if any of its
	 * signatures is not correct.
	 * 
	 * @param aDocument
	 *            the data to insert in the signature
	 * @param aSignature
	 *            the signature can be all signature if you put aDocument null or
	 *            new signature an insert it with <code>aDocument</code> new data
	 * @return the signature to the data received
	 */
	public CertifiedSignature sign(InputStream aDocument, InputStream aSignature)
			throws ISMException {

		VerificationReport aReport;

		// 1 Checks document is valid
		ISMDocument.checkFile(aDocument);

		ISMDocument.checkFile(aSignature);

		BufferedInputStream aSignatureBuffered = new BufferedInputStream(
				aSignature);
		try {
			ByteArrayOutputStream aOldPkcs7Stream = new ByteArrayOutputStream();
			byte[] abChunk = new byte[1024];
			int iRead;
			while ((iRead = aSignatureBuffered.read(abChunk)) != -1) {
				aOldPkcs7Stream.write(abChunk, 0, iRead);
			}
			byte[] abOldPkcs7 = aOldPkcs7Stream.toByteArray();
			aSignature = new ByteArrayInputStream(abOldPkcs7);
			// 2 Check the new signature is right
			aReport = this.verifySignature(aDocument, aSignature);
			if (!aReport.allSignaturesCorrect()) {
				throw new ISMParametersException("PARAMS.INVALID_SIG", null,
						aReport.toString());
			}

			aSignature = new ByteArrayInputStream(abOldPkcs7);

			// 3 new signature added to the document
			return generateSignature(aSignature,
					CertifiedSignature.MODE_ATTACHED);

		} catch (IOException ioe) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", ioe,
					"reading from signature file");
		}
	}

	/**
	 * signs a document with a signature which has not been stored yet. This
	 * allows to restore signatures or re-sign the contents. The only possible
	 * way to sign a document is calling sign procedure using the
	 * CertifiedSignature interface .
	 * 
	 * This method signs in attached mode. The given signature is verified
	 * against the document first and an exception is raised if any of its
	 * signatures is not correct.
	 * 
	 * @param aDocument
	 *            the data to insert in the signature
	 * @param aSignature
	 *            the signature can be all signature if you put aDocument null or
	 *            new signature an insert it with aDocument new data
	 * @param aCert
	 *            X509 certificate to sign data
	 * @return the signature to the data received
	 */
	public CertifiedSignature sign(InputStream aDocument,
			InputStream aSignature, X509Certificate aCert) throws ISMException {

		CertifiedSignature aSignResult = null;
		try {
			// 1 Set the certificate to be used
			certificate = aCert;
			// 2 Proceed to sign
			aSignResult = sign(aDocument, aSignature);
		} finally {
			// Remove certificate reference
			certificate = null;
		}
		return aSignResult;
	}

	/**
	 * Sign the digest passed as parameter using the specified digest algorithm.
	 * 
	 * @param abDigest
	 *            byte array containing the digest
	 * @param aDigestAlgo
	 *            digest algorithm used to generate the digest. See
	 *            {@link ISMDocument} for a list of them
	 * @return signature on the digest
	 * @throws ISMException
	 *             An incorrect parameter or signature device error has happened
	 */
	public CertifiedSignature signDigest(byte abDigest[], String aDigestAlgo)
			throws ISMException {

		return signDigest(abDigest, aDigestAlgo, certificate);
	}

	/**
	 * Sign the digest passed as parameter using the specified digest algorithm.
	 * 
	 * @param abDigest
	 *            byte array containing the digest.
	 * @param aDigestAlgo
	 *            digest algorithm used to generate the digest. See
	 *            {@link ISMDocument} for a list of them.
	 * @param signerIdentity
	 *            Signer certificate
	 * @return signature on the digest.
	 * @throws ISMException
	 */
	public CertifiedSignature signDigest(byte abDigest[], String aDigestAlgo,
			X509Certificate signerIdentity) throws ISMException {

		CertifiedSignature aSignature = SignatureFactory
				.createInstance(prefs);
		aSignature.create(abDigest, aDigestAlgo, signerIdentity);
		return aSignature;
	}

	// ------------------------ Verify methods
	// ----------------------------------

	/**
	 * verify a signature which contains the original data.
	 * 
	 * @param aDocument
	 *            data signed.
	 * @param aSignature
	 *            Signed data.
	 * @return Resumed results of the verification process.
	 */
	public VerificationReport verifySignature(InputStream aDocument,
			InputStream aSignature) throws ISMException {

		// Step 0 : Check document and signature are correct
		ISMDocument.checkFile(aDocument);

		byte abSigBytes[] = getByteArrayFromStream(aSignature);
		aSignature = new ByteArrayInputStream(abSigBytes);
		ISMDocument.checkFile(aSignature);

		// Step 1 : Recover Verification Service
		ServiceBroker aBroker = ServiceBroker.getInstance();
		VerificationService aVS = (VerificationService) aBroker.loadService(
				prefs, "sig", "Verification");

		// Step 2 : Ask verification service to verify the signatures
		return aVS.verifySignature(aDocument, aSignature);
	}

	/**
	 * verify a signature.
	 * 
	 * @param aSignature
	 *            Signed data to be checked.
	 * @return Resumed results of the verification process.
	 */
	public VerificationReport verifySignature(InputStream aSignature)
			throws ISMException {

		// Step 0 : Check document and signature are correct

		byte abSigBytes[] = getByteArrayFromStream(aSignature);

		aSignature = new ByteArrayInputStream(abSigBytes);

		ISMDocument.checkFile(aSignature);

		// Step 1 : Recover Verification Service
		ServiceBroker aBroker = ServiceBroker.getInstance();
		VerificationService aVS = (VerificationService) aBroker.loadService(
				prefs, "sig", "Verification");

		// Step 2 : Ask verification service to verify the signatures
		return aVS.verifySignature(aSignature);
	}

	/**
	 * Verifies a signature, chosen by the extension of the file name.
	 * @param inputFileName File path of the PDF, XML or PKCS#7 signature.
	 * @param inputSignature InputStream that contains the signature.
	 * 
	 * @return Results of the verification
	 * @throws ISMException The exception to signing
	 */
	public VerificationReport verifySignature(String inputFileName,
			InputStream inputSignature) throws ISMException {

		CertifiedSignature aSignature;
		VerificationReport aVerificationReport = null;
		boolean isSRI = false;

		if (inputFileName.toLowerCase().endsWith(".pdf")) {
			aSignature = getPDFSignature();
		} else if (inputFileName.toLowerCase().endsWith(".xml")) {

			// Comprobamos el formato seleccionado a través de la propiedad
			// sig.XML
			String format = "";
			String aPrefName = "sig.";
			isSRI = false;
			aSignature = null;

			try {
				ISMPreferences p = ISMPreferences.getInstance();
				format = "XML";
				aPrefName = aPrefName + format;
				// With nothing stored, signing makes a plain XML signature, which the XAdES class verifies
				format = p.getStringProperty(aPrefName, "XADES");

				if (format.equals("SRI")) {

					isSRI = true;
					aSignature = getSRISignature();
				}

				else if (format.equals("XADES") || format.equals("XADES2")) {

					aSignature = getXMLSignature();
				}
			} catch (Exception e) {
				System.out.println("Error discriminación de firma ");
			}
			if (aSignature == null) {
				throw new ISMParametersException("PARAMS.INVALID_SIG", null,
						"unsupported XML signature format");
			}

		} else {
			aSignature = SignatureFactory.createInstance(prefs);
		}
		if (inputFileName.toLowerCase().endsWith(".p7a") || inputFileName.toLowerCase().endsWith(".pdf")
				|| inputFileName.toLowerCase().endsWith(".xml")) {
			if (inputFileName.toLowerCase().endsWith(".detached.xml")) {
				InputStream aFile = null;
				try {
					aFile = this.openOriginalFile(inputFileName, ".detached.xml");
				} catch (FileNotFoundException f) {
					throw new ISMSystemException("SYSTEM.IOEXCEPTION", f,
							"original file not found");
				}

				if (isSRI) {
					((CertifiedSignatureSRI) aSignature)
							.setDetachedFileInputStream(aFile);
				} else {
					((CertifiedSignatureXADES) aSignature)
							.setDetachedFileInputStream(aFile);
				}
			}
			// Keep a copy of the signature, the stream is consumed below
			byte abInputSigBytes[] = getByteArrayFromStream(inputSignature);
			inputSignature = new ByteArrayInputStream(abInputSigBytes);
			try {
				System.out
						.println("Total file size to read (in bytes) : "
								+ inputSignature.available());

				int content;
				while ((content = inputSignature.read()) != -1) {
					// convert to char and display it
					System.out.print((char) content);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (inputSignature != null)
						inputSignature.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			System.out.println(inputSignature.toString());
			inputSignature = new ByteArrayInputStream(abInputSigBytes);
			aSignature.parse(inputSignature);
			aVerificationReport = aSignature.verify();
		} else if (inputFileName.toLowerCase().endsWith(".p7d")) // we need
		// original
		// file
		{
			try {
				InputStream aFile = this.openOriginalFile(inputFileName, ".p7d");
				try {
					aSignature.parse(inputSignature);
					aVerificationReport = aSignature.verify(aFile);
				} finally {
					ISMDocument.closeQuietly(aFile);
				}
			} catch (FileNotFoundException e) {
				System.out.println("File not found");
				throw new ISMSystemException("SYSTEM.IOEXCEPTION", e,
						"original file not found");
			}
		} else // search for original file
		{
			String aFileName = inputFileName;
			inputFileName += ".p7d";
			try {
				InputStream aFile = inputSignature;
				inputSignature = new FileInputStream(inputFileName);
				try {
					aSignature.parse(inputSignature);
					aVerificationReport = aSignature.verify(aFile);
				} finally {
					ISMDocument.closeQuietly(inputSignature);
				}
			} catch (java.io.FileNotFoundException e) {
				System.out.println("File not found");
				// Print error, file not found
				throw new ISMSystemException("SYSTEM.IOEXCEPTION", e,
						"signature file not found");
			}
		}
		return (aVerificationReport);
	}

	/**
	 * Generates pdf signature aspect.
	 * 
	 * @throws ISMSystemException
	 * @return PDF Signature.
	 */
	@NeedLicense(feature = "sig.verify.pdf")
	private BaseCertifiedSignature getPDFSignature() throws ISMSystemException {
		CertifiedSignaturePDF cert = new CertifiedSignaturePDF(prefs);
		return cert;
	}

	/**
	 * Generates xml signature aspect.
	 * 
	 * @throws ISMSystemException
	 * @return XML Signature.
	 */
	@NeedLicense(feature = "sig.verify.xml")
	private CertifiedSignatureXADES getXMLSignature() throws ISMSystemException {
		return new CertifiedSignatureXADES(prefs);
	}

	/**
	 * Generates SRI signature aspect.
	 * 
	 * @throws ISMSystemException
	 * @return SRI Signature.
	 */
	@NeedLicense(feature = "sig.verify.xml")
	private CertifiedSignatureSRI getSRISignature() throws ISMSystemException {
		return new CertifiedSignatureSRI(prefs);
	}

	/**
	 * Generates pkcs7 signature aspect.
	 * 
	 * @throws ISMSystemException
	 * @throws ISMParametersException
	 * @return PKCS7 Signature.
	 */
	@NeedLicense(feature = "sig.verify.pkcs7")
	private CertifiedSignaturePKCS7 getPKCS7Signature()
			throws ISMParametersException, ISMSystemException {
		return new CertifiedSignaturePKCS7(prefs);
	}

	/**
	 * Reads the orignal file.
	 * 
	 * @param inputFileName
	 *            the original file.
	 * @param extension
	 *            the original file extension.
	 * @throws FileNotFoundException
	 * @return orginal file.
	 */
	private InputStream openOriginalFile(String inputFileName, String extension)
			throws FileNotFoundException {
		int iLenNoExt = inputFileName.length() - extension.length();
		String aFileName = inputFileName.substring(0, iLenNoExt);
		return new FileInputStream(aFileName);
	}

	/**
	 * Starts user authenticated session
	 * 
	 * @throws ISMSystemException
	 *             Incorrect use of method
	 * @throws ISMUserException
	 *             Authentication required
	 */
	public void beginAuthenticatedSession() throws ISMSystemException,
			ISMUserException {
		SignatureDevice aSigDev = prefs.getSignatureDevice();
		aSigDev.beginAuthenticatedSession();
	}

	/**
	 * Start an authenticated session using the pin passed as parameter
	 * 
	 * @param aPin
	 *            User password/PIN
	 * @throws ISMSystemException
	 *             Incorrect use of method
	 * @throws ISMParametersException
	 *             Invalid parameters
	 */
	public void beginAuthenticatedSession(String aPin)
			throws ISMSystemException, ISMParametersException {
		SignatureDevice aSigDev = prefs.getSignatureDevice();
		aSigDev.beginAuthenticatedSession(aPin);
	}

	/**
	 * Stop current authenticated session
	 */
	public void endAuthenticatedSession() {
		try {
			SignatureDevice aSigDev = prefs.getSignatureDevice();
			aSigDev.endAuthenticatedSession();
		} catch (Exception e) {
			// Just ignore the exception
		}
	}

	/**
	 * Get data from certificate subject.
	 * 
	 * @param aFieldName
	 *            Data identifier to retrieve (NIF, APELLI1, APELLI2, NOMBRE...)
	 * @return the data being queried
	 * @throws ISMException
	 *             The exception
	 */
	public String getSignerData(String aFieldName) throws ISMException {
		String aFieldValue = null;
		SignatureDevice aSigDevice = prefs.getSignatureDevice();
		try {
			aSigDevice.open();
			X509Certificate aCert = aSigDevice
					.getCertificate(ISMConstants.KEYUSAGE_DIGSIGNATURE);
			CertificateWrapper aCertHand = new CertificateWrapper(aCert);
			aFieldValue = aCertHand.getSubjectData(aFieldName);
		} finally {
			aSigDevice.close();
		}
		return aFieldValue;
	}

	/*
	 * Creates the signature in the given mode, using the stored certificate
	 * when one is set
	 */
	private CertifiedSignature generateSignature(InputStream aDataToSign,
			CertifiedSignature.Mode mode) throws ISMException {

		CertifiedSignature aSignature = SignatureFactory
				.createInstance(prefs);

		if (certificate != null) {
			aSignature.create(aDataToSign, mode, certificate);
		} else {

			aSignature.create(aDataToSign, mode);
		}

		return aSignature;
	}

	/**
	 * Get available list of certificate according to their key usage.
	 * 
	 * @param bKeyUsageIndex
	 *            Index of the certificate KeyUsage field. When it is used :
	 *            PKI.SIGNATURE, it uses signature certificate.
	 *            PKI.ENCRYPTION, it uses encryption certificate.
	 *            PKI.AUTHENTICATION, it uses authentication certificate.
	 *            PKI.PUBLIC_DECRYPTION, it uses decryption certificate .
	 * @return a list of certificates
	 * @throws ISMSystemException
	 *             a system error
	 */
	public List<X509Certificate> getCertificates(byte bKeyUsageIndex)
			throws ISMSystemException {

		// 1 Obtain the certificate list object
		SignatureDevice aSigDev = prefs.getSignatureDevice();

		try {
			// WARNING: if the device requires authentication, a list containing
			// 0 items is returned
			aSigDev.open();
		} catch (ISMUserException e) {
			// Let's fail in silence and hope there are no other nasty
			// exceptions...
		}

		// 2 Request certificates
		return aSigDev.getCertificates(bKeyUsageIndex);

	}

	/**
	 * Get available list of certificates (all certificates).
	 * 
	 * @return a List of certificates
	 * @throws ISMSystemException
	 *             System error exception.
	 */
	public List<X509Certificate> getCertificates() throws ISMSystemException {

		// 1 Obtain the certificate list object
		SignatureDevice aSigDev = prefs.getSignatureDevice();

		// 2 Request certificates
		return aSigDev.getCertificates();

	}

	/**
	 * Checks it is a valid certificate and throws an exception with the
	 * validation status otherwise
	 * 
	 * @param aCert
	 *            A X509 certificate
	 * @throws ISMCertificateException
	 * @throws ISMSystemException
	 */
	public void assertCertificateValidity(X509Certificate aCert)
			throws ISMCertificateException, ISMSystemException,
			ISMParametersException {
		ValidationResponseList response = null;

		// Step 1 : Recover identity service
		ServiceBroker broker = ServiceBroker.getInstance();
		IdentityService aIdServ = (IdentityService) broker.loadService(prefs,
				"sig", "Identity");
		byte[] abCert = null;
		try {
			abCert = aCert.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e,
					"Sig.assertCertificateValidity");
		}

		response = aIdServ.validateCertificate(abCert, SigningTime.getInstance().getDate(), (byte) 0);
		if (response.getCertificateValidity() != PKI.CertificateValidity.OK) {
			throw new ISMCertificateException(response
					.getCertificateValidity(), null, response
					.getCertificateValidity().toString());
		}
	}

	/**
	 * Wrapper around ISMPreferences.getStringProperty(). Returns a string
	 * property.
	 * 
	 * @param aFullPropName
	 *            Fully qualified property name: module.propertyname
	 * @return value of the property
	 * @throws ISMSystemException
	 *             if the property could not be read
	 */
	public String getProperty(String aFullPropName) throws ISMSystemException {
		return prefs.getStringProperty(aFullPropName);
	}

	/**
	 * Wrapper around ISMPreferences.setProperty(). Sets the value of a
	 * property.
	 * 
	 * @param aFullPropName
	 *            property name full qualified: module.propertyname
	 * @param aValue
	 *            property value
	 * @throws ISMSystemException
	 *             Invalid property name
	 */
	public void setProperty(String aFullPropName, String aValue)
			throws ISMSystemException {
		prefs.setProperty(aFullPropName, aValue);
	}

	/**
	 * Return if the selected signature device requires user authentication. If
	 * the device requires authentication, beginAuthenticatedSession() must be
	 * called.
	 * 
	 * @return The answer
	 * @throws ISMSystemException
	 *             if the user could not be determined
	 * @see #endAuthenticatedSession()
	 */
	public boolean userAuthenticationRequired() throws ISMSystemException {
		SignatureDevice aSigDev = prefs.getSignatureDevice();
		return aSigDev.requiresUserAuthentication();
	}

	/**
	 * Returns the class name of the signature device currently used
	 * 
	 *  @return The class name
	 * @throws ISMSystemException
	 *             System error
	 */
	public String getSignatureDevice() throws ISMSystemException {
		return prefs.getSignatureDevice().getClass().getName();
	}

	/**
	 * Sets the curent signature device used to create and verify signatures.
	 * 
	 * @param aSigDevClassName
	 *            class name of the signature device to use
	 * @throws ISMSystemException
	 *             class not found, it does not implement the SignatureDevice
	 *             interface, ...
	 */
	public void setSignatureDevice(String aSigDevClassName)
			throws ISMSystemException {
		prefs.setSignatureDevice(aSigDevClassName);
	}

	/**
	 * Sets the signature device used to create and verify signatures.
	 * 
	 * @param signDevice
	 *            signature device
	 * @throws ISMSystemException
	 *             if more than one device is given
	 */
	public void setSignatureDevice(SignatureDevice signDevice)
			throws ISMSystemException {
		prefs.setSignatureDevice(signDevice);

	}

	/**
	 * Saves current properties to module properties files.
	 * 
	 * @throws ISMSystemException
	 *             if they could not be saved.
	 */
	public void saveProperties() throws ISMSystemException {
		prefs.saveProperties();
	}

	/**
	 * Determines if the stream contains a PKCS#7 signature. It may result in a
	 * very time-consuming task depending on the file size (it parses the whole
	 * PKCS#7 structure searching for signatures)
	 * 
	 * @param aSignature
	 *            InputStream to check for signatures
	 * @return true if the stream contains a valid PKCS#7 signature, and false
	 *         otherwise
	 * @throws ISMParametersException
	 * @throws ISMSystemException
	 */
	public boolean isASignature(InputStream aSignature)
			throws ISMSystemException, ISMParametersException {
		boolean zIsSig = true;

		// Check aSignature is correct
		ISMDocument.checkFile(aSignature);
		CertifiedSignature aSig = SignatureFactory
				.createInstance(prefs);
		try {
			aSig.parse(aSignature);
		} catch (ISMParametersException e) {
			zIsSig = false;
		} catch (ISMSystemException e) {
			if (e.getErrorKey() != "SYSTEM.IOEXCEPTION") {
				throw e;
			}
			zIsSig = false;
		}
		return zIsSig;
	}

	/**
	 * Obtiene un Array de Bytes de un inputStream.
	 * 
	 * @param aStream
	 *            El inputStream
	 * @return doc Array de bytes del InputStream
	 * @throws ISMSystemException
	 *             No fue posible leer del InputStream
	 */
	private byte[] getByteArrayFromStream(InputStream aStream)
			throws ISMSystemException {
		int iLen;

		byte[] abBuffer = new byte[1024];
		ByteArrayOutputStream aBStream = new ByteArrayOutputStream();

		try {
			iLen = 0;

			while ((iLen = aStream.read(abBuffer)) != -1) {
				aBStream.write(abBuffer, 0, iLen);
			}

			aBStream.flush();

		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e,
					"reading stream");
		}

		return aBStream.toByteArray();
	}

	/**
	 * Reloads the properties file from the system
	 * 
	 * @throws ISMSystemException
	 */
	public void reloadProperties() throws ISMSystemException {
		prefs.reloadProperties();

	}

	/**
	 * Open a proxy session.
	 * 
	 * @param aUser
	 *            user
	 * @param aPassword
	 *            user password
	 * @throws ISMSystemException
	 *             Property module.ProxyConfigPath does not exist in
	 *             ism2Config.properties file.
	 */
	public void openProxySession(String aUser, String aPassword)
			throws ISMSystemException {
		proxySession.open(aUser, aPassword);
	}

	/**
	 * Close the proxy session.
	 */
	public void closeProxySession() {
		proxySession.close();
	}

	/**
	 * Checks if a proxy session
	 * 
	 * @return access proxy state.
	 */
	public boolean existsProxySession() {
		return proxySession.isOpened();
	}

	/**
	 * Reads the "core.VerifyRevocation" property.
	 * 
	 * @return true si está seteado en "xml", false en caso contrario.
	 * @throws ISMSystemException
	 *             Error reading "core.VerifyRevocation" property
	 */
	private boolean isXmlCertValidationActive() throws ISMSystemException {
		String aFormat = prefs.getStringProperty("core.VerifyRevocation");
		return (aFormat.equalsIgnoreCase("xml")) ? true : false;
	}

	/**
	 * Check if a proxy session is open and if not, attempt to reopen it with
	 * the same credentials as before.
	 * 
	 * @throws ISMSystemException
	 *             Error trying to reopen the proxy session
	 */
	public void openProxySession() throws ISMSystemException {
		ProxySession aProxySession = ProxySession.getInstance();
		if (aProxySession.isProxyActive() && !aProxySession.isOpened()) {
			aProxySession.open();
		}
	}

	/**
	 * Generates a time stamp from the given inputStream
	 * 
	 * @param is
	 *            Data to timestamp
	 * @return time stamp generated for "is" contents
	 */
	public byte[] generateTimeStamp(InputStream is) throws ISMException {
		ISMDocument.checkFile(is);
		byte abDigest[] = ISMDocument.digest(is, "SHA-256");

		return generateTimeStamp(abDigest);
	}

	/**
	 * Generates a time stamp from the given hash
	 * 
	 * @param abDigest
	 *            SHA-256 digest to time stamp
	 * @return time stamp generated for "abDigest
	 * @throws ISMSystemException
	 */
	public byte[] generateTimeStamp(byte[] abDigest) throws ISMSystemException {
		byte abTimeStamp[] = null;

		TSAClient tsaClient = new TSAClient(prefs);
		TimeStampToken token = tsaClient.generateTimeStamp(abDigest);

		// We get the bytes of the token:
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(token.getEncoded());
			abTimeStamp = baos.toByteArray();
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e,
					"writing time stamp to stream");
		}

		return abTimeStamp;
	}

	/**
	 * Generates a time stamp from the contents of a given URL
	 * 
	 * @param url
	 *            URL to time stamp
	 * @return time stamp genertated for url contents
	 * @throws ISMException
	 * @throws IOException
	 */

	public byte[] generateTimeStamp(URL url) throws ISMException, IOException {
		InputStream is = url.openStream();
		try {
			return generateTimeStamp(is);
		} finally {
			is.close();
		}
	}

	/**
	 * A TimeStampInfo is obtained from a given time stamp in byte array format
	 * 
	 * @param abTimeStamp
	 *            array of bytes of the time stamp token
	 * @return an object with a utility methods to check the time stamp token
	 * @throws ISMException
	 */
	public TimeStampInfo parseTimeStamp(byte[] abTimeStamp)
			throws ISMException {
		return new TimeStampInfo(abTimeStamp);
	}

	/**
	 * A TimeStampInfo is obtained from a given time stamp in a byte stream
	 * 
	 * @param is
	 *            stream with the time stamp token
	 * @return an object with a utility methods to check the time stamp token
	 * @throws ISMException
	 */
	public TimeStampInfo parseTimeStamp(InputStream is) throws ISMException {
		return new TimeStampInfo(is);
	}

}
