package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Signature device that aggregates all the configured key stores.
 * 
 * Most methods are tunelled to either one or all tokens.
 */
public class MultiKeyStore extends SignatureToken implements SignatureDevice,PrivateKeySelector {

	List<SignatureDevice> m_allDevices;
	List<SignatureDevice> m_workingDevices;

	/**
	 * Pairs a device with the index of a certificate within that device.
	 */
	public class DeviceCertSelector {

		SignatureDevice device;
		int index;

		public DeviceCertSelector(SignatureDevice device,int index) {

			this.device = device;
			this.index = index;

		}

	}
	/**
	 * Parallel to m_aCardCertificates. Entry i names the device and that device's own index for
	 * aggregate certificate i. The list is rebuilt on every getCertificates call, so indexes taken
	 * from an older list no longer apply.
	 */
	ArrayList<DeviceCertSelector> m_DeviceForCert;

	public MultiKeyStore() throws ISMSystemException{

		Properties props;

		ISMPreferences aPrefs = ISMPreferences.getInstance();
		props = aPrefs.getAllProperties();

		initSubdevices(props);

	}
	public MultiKeyStore(Properties props) throws ISMSystemException{

		initSubdevices(props);
	}

	private void initSubdevices(Properties props) throws ISMSystemException {

		m_allDevices = new ArrayList<SignatureDevice>();


		String aConfigName, aKeystoreConfig;

		//Obtener cada nombre de propiedad
		List<Object> propnames = new ArrayList<Object>(props.keySet());


		// Each key starting with "core.KeyStore." becomes a device. The bare "core.KeyStore" key
		// has no trailing dot and is skipped. Devices follow the Properties key-set order, not the
		// order in the configuration file.
		for(Object propName : propnames){

			String strPropName = propName.toString();
			
			if(strPropName.startsWith("core.KeyStore.")){

				// "core.KeyStore".length()+1 is 14, which skips the prefix and its dot. For
				// example, "core.KeyStore.x" gives the config name "x".
				aConfigName = strPropName.substring("core.KeyStore".length()+1);
				aKeystoreConfig = props.getProperty(strPropName);

				SignatureDevice theDevice;
				try {
					// A configuration whose device cannot be created is left out of m_allDevices
					// without any error.
					theDevice = KeyStoreBasedToken.createInstance(aConfigName,aKeystoreConfig);
					m_allDevices.add(theDevice);
				} catch (Exception e) {
				}
			}

		}
	}
	@Override
	protected void setAuthenticated(boolean authenticated) {

		super.setAuthenticated(authenticated);

		// Only sub-devices that are SignatureTokens receive the new state.
		for(SignatureDevice device : m_allDevices){

			if(device instanceof SignatureToken){

				((SignatureToken)device).setAuthenticated(authenticated);

			}
		}

	}

	@Override
	public List<X509Certificate> getCertificates() throws ISMSystemException {

		//Certificate is the union of all certificates
		m_aCardCertificates = new ArrayList<X509Certificate>();
		m_DeviceForCert = new ArrayList<DeviceCertSelector>();

		//Management of errors:
		// * any errors should be ignore because there are methods of getting certificates allowed to fail: nocerts, could not access certificates, whatever.
		// * If there are an underlying error of the ism (incorrect PIN, etc), this error has priority over the others
		// * If there are no certificates, and an error, return this error. If there are no certificates and no error: set an error that there are no certificates
		//note that we do not check the data in the certificate, just these errors, in case of error we just ignore the token and try the next one


		//record last exception
		Exception lastException = null;

		for(SignatureDevice device : m_allDevices){
            
			try{

				java.util.List<X509Certificate> deviceCerts = device.getCertificates();

				// Example: device A returns 2 certificates and device B returns 1. Aggregate index
				// 2 then maps to (B, 0).
				m_aCardCertificates.addAll(deviceCerts);
				
				for(int i=0;i < deviceCerts.size();i++)
					m_DeviceForCert.add(new DeviceCertSelector(device,i));


			}catch(ISMSystemException e) { //any errors should be ignore because there are methods of getting certificates allowed to fail: nocerts, could not access certificates, whatever.

				//But if this errors comes from the incorrect algorith implementation of an algorith, which can be ignored
				if(!(e.getCause() instanceof NoSuchAlgorithmException))
					lastException = e;

			} catch(Exception ex) { //any errors should be ignore because there are methods of getting certificates allowed to fail: nocerts, could not access certificates, whatever.

				lastException = ex;

			}
		}


		// Errors matter only when no device yielded a certificate. A last ISMSystemException is
		// rethrown as is. Any other last error becomes the cause of SYSTEM.DEVICE_NO_CERTS_FOUND,
		// and with no error that key is thrown with a null cause.
		if(m_aCardCertificates.size() == 0){

			//If there are an underlying error of the ism (incorrect PIN, etc), this error has priority over the others
			if((lastException != null) && (lastException instanceof ISMSystemException))
				throw (ISMSystemException)lastException;
			else
				//If there are no certificates, and an error, return this error. If there are no certificates and no error: set an error that there are no certificates
				throw new ISMSystemException("SYSTEM.DEVICE_NO_CERTS_FOUND",lastException, null);

		}

		assert(m_aCardCertificates.size() == m_DeviceForCert.size());

		return m_aCardCertificates;
	}


	@Override
	protected void internalClose() {

		for(SignatureDevice device : m_allDevices){
			device.close();
		}

	}



	@Override
	protected void internalOpen() throws ISMSystemException,
	ISMUserException {

		//intentamos abrir todos los tokens
		//obtenemos los certificados comunes a todos. los tokens que no se han podido abrir no
		//aparecen en las listas

		openAll(null);



	}
	@Override
	protected void internalOpen(String pin) throws ISMSystemException,
	ISMParametersException {

		//intentamos abrir todos los tokens
		//obtenemos los certificados comunes a todos. los tokens que no se han podido abrir no
		//aparecen en las listas

		try {
			// When a PIN is given, an ISMUserException from openAll is dropped.
			// ISMSystemException, including incorrect PIN or no certificates, still propagates.
			openAll(pin);
		} catch (ISMUserException e) {
			//Ignored

		}



	}



	@Override
	public byte[] cipherData(byte[] abDataToEncrypt) throws ISMSystemException {

		// m_iUserCertIndex is an aggregate index. The owning device is first told its local index,
		// because it works with its own selected certificate. That device must be a
		// SignatureToken, or the cast throws.
		DeviceCertSelector devCert = getDeviceCertificateSelector (this.m_iUserCertIndex);


		//Establecemos el certificado desde traves de un selector
		//TODO: Estudiar si existe un interfaz mejor que pase el certificado pero eso se codifica en 
		//el GUI
		((SignatureToken)(devCert.device)).setSelectedCertificate(devCert.index);


		return devCert.device.cipherData(abDataToEncrypt);
	}
	public byte[] signData(byte[] abDataToEncrypt, String digestAlgo) throws ISMSystemException{


		DeviceCertSelector devCert = getDeviceCertificateSelector (this.m_iUserCertIndex);


		//Establecemos el certificado desde traves de un selector
		//TODO: Estudiar si existe un interfaz mejor que pase el certificado pero eso se codifica en 
		//el GUI
		((SignatureToken)(devCert.device)).setSelectedCertificate(devCert.index);



		return devCert.device.signData(abDataToEncrypt, digestAlgo);

	}

	public boolean requiresUserAuthentication(){

		return false;
	}

	public DeviceCertSelector getDeviceCertificateSelector (int index){

		return m_DeviceForCert.get(index);
	}

	private void openAll(String pin) throws ISMSystemException, ISMUserException {

		for(SignatureDevice device : m_allDevices){
			// Only SYSTEM.PKCS11_PIN_INCORRECT stops the loop. Devices after the failing one are
			// then neither opened nor queried.
			try{

				//Open Pkcs11 in a different way
				if(!(device instanceof Pkcs11KeyStoreToken)){

					// Pkcs11KeyStoreToken devices are not opened here. The getCertificates call at
					// the end is the only place they are reached.
					if (pin == null) device.open(); else device.open(pin);
				}

			}catch(ISMSystemException e){

				//This is a token expecific error that should be shown
				if(e.getErrorKey().equals("SYSTEM.PKCS11_PIN_INCORRECT"))
					throw (e);

			}catch(Exception e){

				//Otros errores son ignorados
			}

		}

		//Actualizamos certificado total
		getCertificates();



	}

	@Override
	protected String getName() {

		return "MultiKeyStore";
	}


	@Override
	public  KeyStore.PrivateKeyEntry getSelectedPrivateKeyEntry(){

		return getSelectedKeyStoreToken().getSelectedPrivateKeyEntry();
	}

	@Override
	public KeyStore.PrivateKeyEntry getMatchingPrivateKeyEntry(X509Certificate cert){

		return getSelectedKeyStoreToken().getMatchingPrivateKeyEntry(cert);

	}

	@Override
	public Provider getProvider(){

		return getSelectedKeyStoreToken().getProvider();


	}

	/**
	 * Requires getCertificates to have run, so that m_DeviceForCert is filled. The device owning
	 * the selected certificate must be a KeyStoreBasedToken.
	 */
	private KeyStoreBasedToken getSelectedKeyStoreToken() {
		DeviceCertSelector devCert = getDeviceCertificateSelector (this.m_iUserCertIndex);
		return (KeyStoreBasedToken) devCert.device;
	}
}
