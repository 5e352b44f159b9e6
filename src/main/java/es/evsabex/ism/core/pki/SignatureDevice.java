package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * This interface is implemented by all classes that 
 * are able to supply cryptographic functions.
 * This may be some piece of hardware or even a piece of software.
 * 
 *
 */
public interface SignatureDevice {

	/**
	 * Opens without a caller-supplied pin; unlike open(String) it may throw ISMUserException.
	 */
	void open() throws ISMSystemException, ISMUserException;

	/**
	 * Opens the device, supplying needed configuration parameters.
	 * If these parameters cannot be set, an exception is thrown.
	 * 
	 * @param aszPin possible pin
	 * 
	 */
	void open(String aszPin) throws ISMSystemException, ISMParametersException;

	/**
	 * Closes this device in a clean way. Might not do nothing, if needed.
	 * 
	 */
	void close();
	
	/**
	 * Allows authenticating token before using. Usually open() does the job but there are
	 * situations when this call is needed. 
	 */
	void beginAuthenticatedSession() throws ISMSystemException, ISMUserException;

	/**
	 * Like beginAuthenticatedSession(), but with the pin supplied by the caller. In
	 * SignatureToken, open and close do nothing while such a session is active.
	 */
	void beginAuthenticatedSession(String aPin) throws ISMSystemException, ISMParametersException;

	/**
	 * Ends the authenticated session and closes the device. SignatureToken also calls it at the
	 * start of every begin, so it must work when no session is open.
	 */
	void endAuthenticatedSession();

	/**
	 * Returns the certificate of the chosen type. If more than one options are available 
	 * (e.g. more than one certificates of the same type), the order of the certificates
	 * depend on the manufacturer of the device.
	 * 
	 * @param aByKeyType
	 * @throws ISMSystemException 
	 * @throws ISMUserException 
	 */
	X509Certificate getCertificate(byte aByKeyType) throws ISMSystemException, ISMUserException;
	

	/**
	 * Returns all certificates of the given type (KeyUsage if X509 cert). 
	 * If parameter is -1 returns all certificates of the device (as
	 * {@link #getCertificates()} does).
	 * 
	 * @param aByKeyType (-1, 0, 1,...). See {@link ISMDigitalSignature} constants.
	 * @throws ISMSystemException
	 */
	List<X509Certificate> getCertificates(byte aByKeyType) throws ISMSystemException;
	
	/**
	 * Returns all certificates that can be found in the device. The order of the certificates
	 * depend on the manufacturer of the device. 
	 * 
	 * @return a list of certificates or empty list if none.
	 */
	List<X509Certificate> getCertificates() throws  ISMSystemException;

	/**
	 * Returns the certificate with the given issuer and serial number.
	 * 
	 * @param aIssuerDN	Datos del emisor del certificado.
	 * @param aSerialNumber	Número de serie asignado al certificado.
	 * @return El certificado solicitado.
	 * @throws ISMSystemException SYSTEM.NO_CERTIFICATES if there are no certificates stored in this device
	 * @throws ISMSystemException SYSTEM.NO_CERTIFICATE_ISSUERSERIAL no corresponding certificate with the supplied
	 * issuer id and serial number
	 */  
	X509Certificate getCertificate(Principal aIssuerDN, BigInteger aSerialNumber) throws  ISMSystemException, ISMUserException;

	/**
	 * Begins an authenticated session with the given pin and selects the first certificate
	 * whose subject matches the regular expression.
	 * 
	 * @param certRegex regular expression for the subject DN
	 * @param aPin pin of the device
	 * @return the selected certificate
	 * @throws ISMSystemException SYSTEM.NO_CERTIFICATE if no certificate matches
	 */
	X509Certificate getMatchingCertificates(String certRegex, String aPin) throws ISMSystemException, ISMParametersException, ISMUserException;

	/**
	 * Cipher the information of given data with device's secret key.
	 * 
	 * @param abData
	 * 
	 */
	byte[] cipherData(byte[] abData) throws ISMSystemException;

	/**
	 * Sign the information of given data with device's secret key.
 	 *  
	 * @param abData
	 * @param aszHashingAlgorithm
	 */
	byte[] signData(byte[] abData, String aszHashingAlgorithm) throws ISMSystemException;
	
	/**
	 * @return a boolean indicating whether this Signature Device requires 
	 * PIN input using some interface (GUI?) or not. 
	 * This can be used to adapt processes. 
	 * It should return false just when the device has a default pin value.
	 */
	boolean requiresUserAuthentication();
	
	
}
