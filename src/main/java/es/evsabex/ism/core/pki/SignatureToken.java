package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.callbacks.CallbackException;
import es.evsabex.ism.core.callbacks.CallbackRegistry;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * Implementa las funciones de un dispositivo de firma genérico. 
 * Sirve para firmar y hacer las búsquedas correspondientes de certificados.
 * 
 * Esta clase se extiende en la implementación específica que se tenga 
 * con los dispositivos que desarrollemos, como por ejemplo el de PKCS#12
 * o el de PKCS#11
 *
 */
public abstract class SignatureToken implements SignatureDevice {
	
	// ATRIBUTOS ----------------------------------------


	/**
	 * Indica si la sesión que está autenticando la tarjeta debe de terminar la autenticación 
	 * de la tarjeta cuando termine la operación que se está realizando ( {@link SignatureToken#endAuthenticatedSession()})
	 * o no. 
	 */
	protected boolean m_zAuthenticated;

	/**
	 * Lista de certificados de la tarjeta. 
	 */
	protected List<X509Certificate> m_aCardCertificates = new LinkedList<X509Certificate>();

	/**
	 * Certificado de usuario.
	 */
	protected X509Certificate m_aUserCertificate;
	/**
	 * Índice del certificado de usuario. 
	 * Útil cuando la generación de un certificado requiere un número de clave (keystore)
	 */
	protected int m_iUserCertIndex;
	
	/**
	 * Indica si se ha cancelado la selección del certificado por parte del usuario.
	 */
	protected boolean m_zCancelCertificate;
	
	//CONSTRUCTOR -----------------------------------------------------------------
	
	protected SignatureToken() { ; }
		
	// ABSTRACTS -------------------------------------------
	
	/**
	 * Devuelve el nombre de la tarjeta que está asociada al dispositivo. 
	 * Lo implementa cada versión específica de dispositivo. 
	 * Casi siempre será el identificador con el que ser representa al dispositivo.
	 * @return nombre del token
	 */
	protected abstract String getName();

	// OPERACIONES COMUNES ---------------------------------------------------
	
	public void open() throws ISMSystemException, ISMUserException {
		// While an authenticated session is active, open is a no-op, so nested operations reuse
		// the open device.
		if (!getAuthenticated()) {
			internalOpen();
		}
	}
	
	public void open(String aPin) throws ISMSystemException, ISMParametersException {
		if (!getAuthenticated()) {
			internalOpen(aPin);
		}
	}

	/**
	 * Función que es específica de cada tipo de SignatureToken. 
	 * Implementa el comportamiento específico que nos interese.
	 * 
	 * @see SignatureToken#open()
	 * @throws ISMSystemException 
	 */
	protected abstract void internalOpen() throws ISMSystemException, ISMUserException;
	
	/**
	 * Idem, pero con password.
	 * 
	 * @param aPin
	 * @throws ISMSystemException
	 * @throws ISMParametersException 
	 */
	protected abstract void internalOpen(String aPin) throws ISMSystemException, ISMParametersException;

	public void close() {
		// Likewise the device stays open until endAuthenticatedSession clears the flag.
		if (!getAuthenticated()) {
			internalClose();
		}
	}
	
	protected abstract void internalClose();
	
	public abstract byte[] cipherData(byte[] abData) throws ISMSystemException;
	
	// **************** FUNCIONALIDAD DE AUTENTICACIÓN QUE SE PUEDE MAPEAR
	//                  SOBRE LA OPERACIÓN NORMAL (por ej,. dnies)
	
	/**
	 * Abre definitivamente el token para las operaciones que se deseen 
	 * y se queda a la espera de que se termine la autenticación 
	 * (←{@link #endAuthenticatedSession()}).
	 * 
	 * @throws ISMSystemException
	 */
	public void beginAuthenticatedSession() throws ISMSystemException, ISMUserException {
		// Ending first clears the flag and closes the device, so the open below really reaches
		// internalOpen. The flag is set only after open succeeds; if open throws, the token stays
		// unauthenticated.
		endAuthenticatedSession();	// si había una autenticación anterior la detiene
		open();
		setAuthenticated(true);
	}
	/**
	 * Abre definitivamente el token para las operaciones que se deseen 
	 * y se queda a la espera de que se termine la autenticación 
	 * (←{@link #endAuthenticatedSession()}).
	 * 
	 * @param aPin pin supplied for opening
	 * 
	 */
	public void beginAuthenticatedSession(String aPin) throws ISMSystemException, ISMParametersException {
		endAuthenticatedSession();	// si había una autenticación anterior la detiene
		open(aPin);
		setAuthenticated(true);
	}
	
	/**
	 * Termina la sesión que estaba autenticada. 
	 */
	public void endAuthenticatedSession() {
		// Must come before close(); otherwise close would still see the session and skip
		// internalClose.
		setAuthenticated(false);
		close();
	}


	/**
	 * @param zAuth indica si hay una sesión autenticada
	 */
	protected void setAuthenticated(boolean zAuth) {
		m_zAuthenticated = zAuth;
	}

	/**
	 * @return true si hay una sesión autenticada
	 */
	protected boolean getAuthenticated() {
		return m_zAuthenticated;
	}
	
	/**
	 * Establece el número de certificado seleccionado
	 * ¡¡FUNCIÓN INTERNA DE LA GESTIÓN DE CERTIFICADOS!!
	 * @param iCertIndex
	 */
	void setSelectedCertificate(int iCertIndex) {
		// Only the index changes; m_aUserCertificate is left as it was.
		m_iUserCertIndex = iCertIndex;
	}

	public X509Certificate getCertificate(byte bKeyUsageIndex) throws ISMSystemException, ISMUserException {
		List<X509Certificate> aListCertificates = new ArrayList<X509Certificate>();
		ArrayList<Integer> aListCertIndex = new ArrayList<Integer>();

		// The list starts empty, so this branch is taken unless a subclass sets it to null. An
		// empty or non-matching list gives SYSTEM.NO_CERTIFICATE instead.
		if (m_aCardCertificates != null) {
			// se construye el subconjunto que nos interesa y se devuelve
			buildCertificateSubset(bKeyUsageIndex, aListCertificates, aListCertIndex);

			int numCerts = aListCertificates.size();
			if (numCerts > 0) {
				int iPosition = 0;
				// The callback is consulted only for two or more candidates; a single match is
				// taken without asking.
				if (numCerts > 1) { // hay más de un certificado que cumpla las condiciones, se selecciona uno
					iPosition = CallbackRegistry.getInstance().selectCertificate(aListCertificates);
					// An out-of-range choice becomes a CallbackException instead of an index
					// error.
					if ((iPosition < 0) || (iPosition >= numCerts)) {
						throw new CallbackException(null, "Certificate selection callback returned incorrect value");
					}
				}
				X509Certificate aCertificate = aListCertificates.get(iPosition);
				// The stored index is the position in m_aCardCertificates, not in the filtered
				// list. For example, if card certificates 1 and 3 match and position 1 is picked,
				// m_iUserCertIndex becomes 3.
				int iCertIndex = aListCertIndex.get(iPosition).intValue();

				m_aUserCertificate = aCertificate;
				m_iUserCertIndex = iCertIndex;

				return aCertificate; // se devuelve el seleccionado
			}
			// if numCerts... > 0
			String keyUsageName = CertificateWrapper.toString(bKeyUsageIndex);
			throw new ISMSystemException("SYSTEM.NO_CERTIFICATE", null, keyUsageName);
		} else {
			throw new ISMSystemException("SYSTEM.NO_CERTIFICATES", null, "SignatureToken.getCertificate");
		}
	}
    
	/**
	 * Retrieves all certificates in card and returns them 
	 * (no distinction about their kind is done)
	 * 
	 * {@inheritDoc}
	 */ 
	public abstract List<X509Certificate> getCertificates() throws  ISMSystemException;

	public X509Certificate getCertificate(Principal aIssuerDN, BigInteger aSerialNumber)
		throws ISMSystemException, ISMUserException 
	{
		List<X509Certificate> aListCertificates = new ArrayList<X509Certificate>();
		ArrayList<Integer> aListCertIndex = new ArrayList<Integer>();

		if (m_aCardCertificates == null)
			throw new ISMSystemException("SYSTEM.NO_CERTIFICATES", null, "SignatureToken.getCertificate");

		// Every certificate is copied with its own index, so here the list position and the card
		// index coincide.
		for (int ii = 0; ii < m_aCardCertificates.size(); ii++) {
			X509Certificate aTempCert = m_aCardCertificates.get(ii);
			aListCertificates.add(aTempCert);
			aListCertIndex.add(new Integer(ii));
		}

		// findCertificate throws when nothing matches, so the get below never receives -1.
		int iPosition = findCertificate(aListCertificates, aIssuerDN, aSerialNumber);

		X509Certificate aCertificate = aListCertificates.get(iPosition);
		int iCertIndex = aListCertIndex.get(iPosition).intValue();

		m_aUserCertificate = aCertificate;
		m_iUserCertIndex = iCertIndex;

		return aCertificate;
	}

	public X509Certificate getMatchingCertificates(String certRegex, String aPin)
		throws ISMSystemException, ISMParametersException, ISMUserException
	{
		beginAuthenticatedSession(aPin);
		X509Certificate aCertificate = CertificateSet.findCertificate(certRegex, getCertificates());
		if (aCertificate == null)
			throw new ISMSystemException("SYSTEM.NO_CERTIFICATE", null, certRegex);
		// selects it as the user certificate
		return getCertificate(aCertificate.getIssuerDN(), aCertificate.getSerialNumber());
	}

	/**
	 * Monta una lista de pares de certificados, certificado+indice,
	 * con todos aquellos que cumplen el requisito impuesto por los
	 * usos de la clave que se reciben como parámetros.
	 */
	private void buildCertificateSubset(byte bKeyUsageIndex,
										List<X509Certificate> aListCertificates, 
										ArrayList<Integer> aListCertIndex) 
		throws ISMSystemException
	{
		for (int ii = 0; ii < m_aCardCertificates.size(); ii++) {
			X509Certificate aTempCert = m_aCardCertificates.get(ii);
			// Certificates without a KeyUsage extension are skipped even for -1.
			boolean aAzKeyUsage[] = aTempCert.getKeyUsage();
			if (aAzKeyUsage != null) {
				// The index is checked against each certificate's own KeyUsage length; -1 accepts
				// every certificate that has the extension.
				if ((bKeyUsageIndex >= aAzKeyUsage.length) || (bKeyUsageIndex < -1))
					throw new ISMSystemException("SYSTEM.INCORRECT_KEYUSAGE", null, Integer.toString(bKeyUsageIndex));
				boolean aZOKKeyUsage = (bKeyUsageIndex == -1);
				if (! aZOKKeyUsage) {
					aZOKKeyUsage = aAzKeyUsage[bKeyUsageIndex];
				} 
				if (aZOKKeyUsage) {
					aListCertificates.add(aTempCert);
					aListCertIndex.add(new Integer(ii));
				}
			}
		} // for ii
	}

	/**
	 * Se busca el certificado correspondiente al emisor, y su número de
	 * serie, (ambos recibidos como parámetros) del array de certificados
	 * recibido como parámetro. El array de índices relaciona la posición 
	 * del certificado en el array de certificados que hay en el 
	 * objeto con su posición en la tarjeta.
	 * 
	 * @param aCertificates array de certificados que se deben de buscar
	 * @param aIssuerDN identifcación del emisor del certificado
	 * @param aSerialNumber número de serie del certificado 
	 * @return posición del certificado en el array recibido.
	 * @throws ISMSystemException SYSTEM.NO_CERTIFICATE_ISSUERSERIAL, si no se ha podido encontrar el certificado 
	 * correspondiente.
	 */
	protected int findCertificate(List<X509Certificate> aCertificates,
									  Principal aIssuerDN,
									  BigInteger aSerialNumber) throws ISMSystemException {
		int iCertIndex = -1;
		boolean zFound = false;
		// The first match wins and ends the loop.
		for (int i = 0; (! zFound) && (i < aCertificates.size()); i++) {
			X509Certificate aCert = aCertificates.get(i);
			// se comparan como X509Name: comparar directamente los Principal da problemas con ciertos acentos
			X509Name certIssuer = new X509Name(aCert.getIssuerDN().toString());
			X509Name searchedIssuer = new X509Name(aIssuerDN.toString());

			if (certIssuer.equals(searchedIssuer) && aCert.getSerialNumber().equals(aSerialNumber)) {
				iCertIndex = i;
				zFound = true;
			}
		}
		if (iCertIndex == -1)
			throw new ISMSystemException("SYSTEM.NO_CERTIFICATE_ISSUERSERIAL", null, 
					new StringBuilder("issuer: ").append(aIssuerDN).append(", serial: ").append(aSerialNumber.toString(16)).toString());
		return iCertIndex;
	} 

	/**
	 * Devuelve el certificado seleccionado por el usuario.
	 * {@link X509Certificate}
	 */
	public X509Certificate getUserCertificate() {
		return m_aUserCertificate;
	}	
	
	// AUXILIARY OPERATIONS ------------------------------
	
	/**
	 * Gets the pin code from user using callback registry. 
	 * 
	 * TODO: it's ok to have this method sealed in this class as all classes dealing with tokens
	 * have the same behaviour, but seems too loose to me.
	 * Future to-do item could be removing it from here and set or await a callback directly 
	 * do deal with crypto functions. 
	 *  
	 * @param aszDeviceId
	 * @return PIN code entered
	 */
	protected String askPin(String aszDeviceId) throws CallbackException, ISMUserException {
		return CallbackRegistry.getInstance().getPin(aszDeviceId);
	}

	/**
	 * Devuelve todos lo certificados de la tarjeta que sean del tipo
	 * recibido como parámetro.
	 * Si el parámetro recibido es -1 se devuelve así mismo una lista
	 * con todos los certificados en tarjeta. 
	 */
	public List<X509Certificate> getCertificates(byte bKeyUsageIndex) throws ISMSystemException {

		List<X509Certificate> aAllCerts = getCertificates();
		List<X509Certificate> aKUCerts = null;
		// -1 returns the getCertificates() list itself, unfiltered, including certificates without
		// KeyUsage, unlike getCertificate(byte). Other values give a filtered copy and throw once
		// a certificate with KeyUsage is too short for the index.
		if (bKeyUsageIndex != -1) {
			aKUCerts = new ArrayList<X509Certificate>();
			for (X509Certificate aCert : aAllCerts) {
				boolean aAzKeyUsage[] = aCert.getKeyUsage();
				if (aAzKeyUsage != null) {
					if ((bKeyUsageIndex < aAzKeyUsage.length) && (bKeyUsageIndex >= 0)) {
						if (aAzKeyUsage[bKeyUsageIndex]) { // ¡hay ese uso de clave!, se devuelve el al conjunto
							aKUCerts.add(aCert);
						}
					} else throw new ISMSystemException("SYSTEM.INCORRECT_KEYUSAGE", null, Integer.toString(bKeyUsageIndex));
				}
			}
		} else {
			aKUCerts = aAllCerts;
		}
		return aKUCerts;
	}
}
