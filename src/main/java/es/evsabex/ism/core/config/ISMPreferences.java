package es.evsabex.ism.core.config;

import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Class for handling properties and resources about the ism package.
 */
public class ISMPreferences extends Preferences
{
    //nome do ficheiro properties do modulo
    private static final String PROPS_NAME = "ism.properties";

    // *************************************************
    // *** Constantes sobre nomes de properties **
    // *************************************************

    // Nome do módulo chamador (applet)
    public static final String MODULE_APPLET = "applet";
    // *** Prefixos
    /* Backend */
    public static final String PREFIX_BACKEND = "backend.";
    /**
     * Keys are prefix plus name, e.g. KEY_HOME_DIR is "core.HomeDir" and KEY_XADES_PROFILE is
     * "sig.Xades.Profile".
     */
    public static final String KEY_BACKEND_SERVER = ISMPreferences.PREFIX_BACKEND + "Server";
    /* Core */
    public static final String PREFIX_CORE = "core.";
    public static final String KEY_HOME_DIR = ISMPreferences.PREFIX_CORE + "HomeDir";
    /**
     * These two keys are private. Callers read the values through getDigestAlgorithm() and
     * getEncryptionAlgorithm().
     */
    private static final String KEY_DIGEST = ISMPreferences.PREFIX_CORE + "Digest";
    private static final String KEY_ENCRYPT = ISMPreferences.PREFIX_CORE + "Encrypt";
    public static final String KEY_SIGNATURE_DEVICE = ISMPreferences.PREFIX_CORE + "SignatureDevice";
    public static final String KEY_SIGNATURE_FORMAT = ISMPreferences.PREFIX_CORE + "SignatureFormat";
    public static final String KEY_KEYSTORE = ISMPreferences.PREFIX_CORE + "KeyStore";
    public static final String KEY_USE_BC_PROVIDER = ISMPreferences.PREFIX_CORE + "UseBCProvider";
    public static final String KEY_PROXY_ACTIVE = ISMPreferences.PREFIX_CORE + "ProxyActive";
    public static final String KEY_PROXY_HOST = ISMPreferences.PREFIX_CORE + "ProxyHost";
    public static final String KEY_PROXY_PORT = ISMPreferences.PREFIX_CORE + "ProxyPort";
    public static final String KEY_PROXY_USER = ISMPreferences.PREFIX_CORE + "ProxyUser";
    public static final String KEY_PROXY_PASSWORD = ISMPreferences.PREFIX_CORE + "ProxyPassword";
    public static final String KEY_PROXY_IS_NTLM = ISMPreferences.PREFIX_CORE + "ProxyIsNTLM";
    public static final String KEY_CAROOTFILE = ISMPreferences.PREFIX_CORE + "CaRootFile";
    public static final String KEY_VERIFCAROOTFILE = ISMPreferences.PREFIX_CORE + "VerifCaRootFile";
    public static final String KEY_VALIDISSUERCERTS = ISMPreferences.PREFIX_CORE + "ValidIssuerCerts";
    public static final String KEY_TRUST_STORE = ISMPreferences.PREFIX_CORE + "TrustStore";
    public static final String KEY_VERIFY_REVOCATION = ISMPreferences.PREFIX_CORE + "VerifyRevocation";       
    public static final String KEY_VERIFY_EXPIRY = ISMPreferences.PREFIX_CORE + "VerifyExpiry";       
    public static final String KEY_CRL_URL = ISMPreferences.PREFIX_CORE + "CrlUrl";
    public static final String KEY_OCSPRESPONDERS = ISMPreferences.PREFIX_CORE + "OCSPResponders";
    public static final String KEY_ACCEPTANYCAROOT = ISMPreferences.PREFIX_CORE + "AcceptAnyCARoot";
    public static final String KEY_INSERTCERTCHAIN = ISMPreferences.PREFIX_CORE + "InsertCertChain";
    public static final String KEY_XMLPROTOCOLACTIVE = ISMPreferences.PREFIX_CORE + "XMLProtocolActive";
    public static final String KEY_VALIDATORURL = ISMPreferences.PREFIX_CORE + "ValidatorUrl";
    public static final String KEY_TSACLIENT_ACTIVE = ISMPreferences.PREFIX_CORE + "TSAClientActive";
    public static final String KEY_TSAURL = ISMPreferences.PREFIX_CORE + "TSAUrl";
    public static final String KEY_CRYPTCAROOTFILE = ISMPreferences.PREFIX_CORE + "CryptCaRootFile";
    public static final String KEY_XML_ATTACHMODE = ISMPreferences.PREFIX_CORE + "XMLAttachMode";
    public static final String KEY_LANG = ISMPreferences.PREFIX_CORE + "Language";
    public static final String KEY_MESSAGE_STYLE = ISMPreferences.PREFIX_CORE + "MessageStyle";
    public static final String KEY_LICENSE_DIR = ISMPreferences.PREFIX_CORE +"LicenseDir";
    public static final String KEY_WS_URL = ISMPreferences.PREFIX_CORE +"WebServicesUrl";
    /* Signature */
    public static final String PREFIX_SIG = "sig.";
	public static final String KEY_CRLMIRRORUPDATE = ISMPreferences.PREFIX_SIG + "CRLMirrorUpdate";
	public static final String KEY_CRLMIRRORURL = ISMPreferences.PREFIX_SIG + "CRLMirrorURL";
    public static final String KEY_XML = ISMPreferences.PREFIX_SIG + "XML";
    /* Signature XAdES Format */
	public static final String PREFIX_SIGXADES = ISMPreferences.PREFIX_SIG + "Xades.";
    public static final String KEY_XADES_PROFILE = ISMPreferences.PREFIX_SIGXADES + "Profile";
    public static final String KEY_XADES_SIGNER_ROLE = ISMPreferences.PREFIX_SIGXADES + "SignerRole";
    public static final String KEY_XADES_POLICY_URL = ISMPreferences.PREFIX_SIGXADES + "PolicyUrl";
    public static final String KEY_XADES_POLICY_DESC = ISMPreferences.PREFIX_SIGXADES + "PolicyDescription";
    /* PDF Signature Format */
    public static final String PREFIX_SIGPDF = ISMPreferences.PREFIX_SIG + "Pdf.";
    public static final String KEY_PDF_ADD_LOGO = ISMPreferences.PREFIX_SIGPDF + "AddLogo";
    public static final String KEY_PDF_REASON = ISMPreferences.PREFIX_SIGPDF + "Reason";
    public static final String KEY_PDF_LOCATION = ISMPreferences.PREFIX_SIGPDF + "Location";
    public static final String KEY_PDF_VISIBLE_SIGN = ISMPreferences.PREFIX_SIGPDF + "VisibleSignature";
    public static final String KEY_PDF_SIGN_POSITION = ISMPreferences.PREFIX_SIGPDF + "SignaturePosition";
    /* Click and sign */
    public static final String PREFIX_CLICKSIGN = "clicksign.";
    public static final String KEY_CLICK_SIGN_MODE = ISMPreferences.PREFIX_CLICKSIGN + "SignMode";
    /* Configuracoes por defeito da signloop */
    public static final String PREFIX_SIGNLOOP = "signloop.";
    public static final String KEY_OUTBOX = ISMPreferences.PREFIX_SIGNLOOP + "Outbox";
    public static final String KEY_INBOX = ISMPreferences.PREFIX_SIGNLOOP + "Inbox";
    public static final String KEY_LOOP_LOGFILE = ISMPreferences.PREFIX_SIGNLOOP + "LogFile";
    public static final String KEY_LOOP_PDF_PASSWORDS = ISMPreferences.PREFIX_SIGNLOOP + "PdfPasswords";
    
    

    /* *** Configuracoes do algoritmo de encriptacao */
	public static final String RSA = "RSA";

    /* *** Configuracoes do algoritmo de digest */
	public static final String SHA1 = "SHA1";
	public static final String APPEND_TEMP_DIR  = "ism.temp/";

    /* *** Possiveis formatos de assinaturas por defeito */
	public static final String PKCS7 = "PKCS7";
	public static final String XML = "XML";
	public static final String XADES = "XADES";
	public static final String CMS = "CMS";
	public static final String PDF = "PDF";

    // *** Valores típicos relativos à verificação de revogações dos certificados
	public static final String VERIFY_REVOCATION_NONE = "none";	// não faz verificação
	public static final String VERIFY_REVOCATION_CRL = "crl";	// verifica revogação utilizando CRLs
	public static final String VERIFY_REVOCATION_OCSP = "ocsp";	// verifica revogação utilizando OCSP
	public static final String VERIFY_REVOCATION_DEFAULT = "default";	// verificação por defeito


    // Possiveis valores por defeito relativos ao modo de intregracao
    // do ficheiro fonte com a assinatura
	public static final String ATTACHED = "attached";
	public static final String ENVELOPED = "enveloped";
	public static final String ENVELOPING = "enveloping";
	public static final String DETACHED = "detached";

	// Valores possiveis de signature mode em assinaturas XML
	public static final String XML_ENVELOPED = ENVELOPED;
    /**
     * XML modes alias the generic attach-mode strings, so XML_ENVELOPING equals ENVELOPING.
     */
    public static final String XML_ENVELOPING = ENVELOPING;

    /* *** Valores para a posição da assinatura em documentos PDF */
    public static final String POSITION_FIRST_PAGE = "first";
    public static final String POSITION_LAST_PAGE = "last";
    public static final String POSITION_ALL_PAGES = "all";


	// Guarda a instância unica desta classe (singleton pattern)
    private static ISMPreferences theInstance;
   
	// HashTable para traduzir algoritmos que têm o ObjectIdentifier
	// em versões mais amigáveis (do utilizador)
    private Hashtable<String, String> algorithmTable;

    /* *** Guarda internamente alguns valores das properties  ***/
    private String encryptionAlgorithm = null;
    private String digestAlgorithm = null;
    private SignatureDevice signatureDevice = null;
    private String caRootFile = null;
    private String crlUrl = null;
    private String webServiceUrl = null;
    private String ocspResponders = null;

    // Indica se devem ser carregadas as propriedades do utilizador
    protected boolean loadUserProps=true;


    /**
     * Static, and set again on each startInstance(). It is true only for the "applet" module, and
     * then refresh() skips the run check.
     */
    private static boolean disableCheck = false;
    
    /**
     * Set by refresh(). While it is null, getStringProperty reads only the properties.
     */
    static Manufacturer manufacturer;

    /**
     * Creates the unique instance of this class, using a preferences file.
     *
     * @param aModule the name of the module
     * @param lookupPath a String vector with path to resources.
     * @param loadUserProps	true to load the user preferences.
     * @throws ISMSystemException if there's an error loading the properties
     * @see es.evsabex.ism.core.config.Preferences#startInstance
     */
    public static ISMPreferences startInstance(String aModule,String[] lookupPath, boolean loadUserProps) throws ISMSystemException {
        // A null path keeps whatever lookup path is already set.
        if (lookupPath != null)
        {
            // Set the lookup path
            ISMPreferences.lookupPath = lookupPath;
        }
        
        // Must be set before getInstance(), because a first call runs refresh(), which reads this
        // flag.
        ISMPreferences.disableCheck = aModule  != null  && aModule.equals(ISMPreferences.MODULE_APPLET);
        
        // getInstance() does not refresh an existing instance, so the reload below is what applies
        // the given loadUserProps and re-runs refresh(). On a first start refresh() therefore runs twice.
        ISMPreferences instance = getInstance();
        instance.loadUserProps=loadUserProps;
        // false keeps any signature device already loaded.
        instance.reloadProperties(false);
        return instance;
    }


    /**
     * Creates the unique instance of this class, using a preferences file.
     *
     * @param lookupPath a String vector with path to resources.
     * @param loadUserProps	true to load the user preferences.
     * @throws ISMSystemException if there's an error loading the properties
     * @see Preferences#getInstance
     */
    public static ISMPreferences startInstance(String[] lookupPath,boolean loadUserProps) throws ISMSystemException
    {
    	return ISMPreferences.startInstance(null, lookupPath, loadUserProps);
    }

    /**
     * Returns the unique instance of this class. Creates a new instance of this class if no one is available.
     * @return the instance of the class that contain the ISM properties
     * @throws ISMSystemException if there is an error in the creation of this instance.
     */
     public static ISMPreferences getInstance() throws ISMSystemException {
        // theInstance is assigned before refresh() because refresh() calls loadLanguage(), which
        // calls getInstance() again. If it were assigned later, that nested call would construct
        // instances without end.
        if (theInstance == null) {

            // Creates theInstance to be returned
            theInstance = new ISMPreferences();
            
            refresh();
        }
        return theInstance;
    }

     /**
      * The logger of the ISM classes.
      */
     public static Logger getLogger() {
         return Logger.getLogger(ISMPreferences.class.getPackage().getName());
     }

     public static String[] getLookupPath()
     {
    	 // Returns a copy so callers cannot alter the shared path array.
    	 return lookupPath.clone();
     }
     
     /**
      * Order matters: the language is loaded first, then the manufacturer is initialised with
      * disableCheck, then the run check runs unless it is disabled.
      */
     public static void refresh() throws Error
     {
         loadLanguage();
     	
     	// obtain the manufacturer
         manufacturer = ManufacturerFactory.getInstance();

         manufacturer.initialise(disableCheck);
         
         if (!disableCheck)
         {
             // A failed check clears theInstance before rethrowing, so the next getInstance()
             // builds and checks a new instance.
             try
             {
                 manufacturer.assertAllowedToRun(null);
             }
             catch (Error e)
             {
                 // destroy the instance of this class
                 theInstance = null;

                 // and throw it out
     			throw e;
     		}
     	}
     }

     /**
      * Loads the language if specified in the ISM properties.
      */
     public static void loadLanguage()
     {
    		// load language
    		try
    		{
 				// May create the instance. An ISMSystemException from that is swallowed and leaves
 				// the current language in place.
 				ISMPreferences preferences = getInstance();
 				// Get the language from the settings
 				String lang = preferences.getStringProperty(ISMPreferences.KEY_LANG, null);

 				// With no core.Language value the language is left unchanged.
 				if (lang != null)
 				{
 					// Establish the current language
 					GetText.setLanguage(lang);
 				}
    		}
    		catch (ISMSystemException e)
    		{
    			// if failed just do nothing
    		}
     }
   
    /**
     * Constructs an object of this class.
     * @throws ISMSystemException
     *   if there's an error loading the properties
     */
    private ISMPreferences() throws ISMSystemException
    {
    	super(PROPS_NAME);
        // super() loaded the settings before loadUserProps was set: load them again, so that the
        // user's own file is read first.
        loadProperties();

        // Inicializar algumas das propriedades da classe com base nas propriedades lidas
    	init();
    }


    
    
    /**
     * User properties replace the module properties as a whole rather than overlaying them. The
     * module file is loaded only when loadUserProps is false or the user file cannot be read.
     */
    @Override
    protected void loadProperties() throws ISMSystemException 
    {
        // Carrega as propriedades do utilizador
        boolean loadedUserProps = loadUserProps && loadUserProperties();

        // Se não se conseguiu carregar as propriedades do utilizador, carrega as propriedades de ism
        if (!loadedUserProps)
        {
        		super.loadProperties();
        }
    }

	/**
	 * Any exception, such as a missing or malformed file, yields false and leaves props and
	 * propsFileName unchanged.
	 */
	private boolean loadUserProperties() 
	{
		boolean loaded;
		
		try 
		{
			// carrega primeiro as propriedades do utilizador que irá modificar as atuais
		    String userPropsFile = getUserPreferencesFilename();
	        InputStream is = new FileInputStream(userPropsFile);
	
	        Properties userProps = new Properties();
	        try
	        {
	        	userProps.load(is);
	        }
	        finally
	        {
	        	is.close();
	        }
	    	
	        // props and propsFileName change only after a complete successful load.
	        props = userProps;
		    propsFileName = userPropsFile;
			
			loaded = true;
		} 
		catch (Exception e) 
		{
			loaded = false;
		}
	    
	    return loaded;
	}

	/**
	 * 
	 * @return the user's preferences filename
	 */
	public String getUserPreferencesFilename() 
	{
		// No separator is added, so the home dir must already end with one; e.g. "/home/u/" gives
		// "/home/u/ism.properties".
		String home = getUserHomeDir();
		String userPropsFile = home + PROPS_NAME;
		return userPropsFile;
	}

	/**
     * Inicializar algumas das propriedades da classe em base das
     * propriedades já importadas.
     * @throws ISMSystemException
     *   in case there is a problem setting the properties.
     */
    private void init() throws ISMSystemException
    {
        // Inialitar a hashTable que traduz algoritmos
        algorithmTable = buildSupportedAlgorithmTable();

        // Defaults of RSA and SHA1 apply only when the key is absent. This overwrites the cached
        // fields, so a value set through setDigestAlgorithm is dropped on every reload.
        this.encryptionAlgorithm = props.getProperty(KEY_ENCRYPT,
        		ISMPreferences.RSA);
        
        this.digestAlgorithm = props.getProperty(KEY_DIGEST,
        		ISMPreferences.SHA1);
        
        // These stay null when their keys are absent.
        ocspResponders = props.getProperty(KEY_OCSPRESPONDERS);
        
        caRootFile = props.getProperty(KEY_CAROOTFILE);
        
        crlUrl = props.getProperty(KEY_CRL_URL);
        
    	webServiceUrl = props.getProperty(KEY_WS_URL);
    }
    
    /**
     * Returns a the module specific property name. That is, concatenates
     * the module name with the property.
     *
     * @param aModuleName name of the module
     * @param aPropName name of the property
     * @return the property name with module prefix
     */
    public static String getPropName(String aModuleName, String aPropName)
    {
    	// e.g. "applet" and "Server" give "applet.Server"; a null module name gives "null.Server".
    	return aModuleName + "." + aPropName;
    }

    /**
     * Gets the value of a string property.
     * Similar to Preferences.getStringProperty() but if
     * there's a local property (manufacturerd), it is used instead
     *
     * @param aFullPropName full name of the property to get, including the prefix
     * @param acceptNull true if a null value is accepted. If there is no property with aPropName key or
     * the value is an empty string and acceptNull is false an exception will be launched.
     * @return the value of property, or null if not found
     * @throws ISMSystemException
     *   in case aPropName doesn't exist, has an empty value and acceptNull false.
     */
    @Override
    public String getStringProperty(String aFullPropName, boolean acceptNull) throws ISMSystemException
    {
    	String aValue = null;
    	
    	// A non-null manufacturer value, even an empty one, wins over the file and bypasses the
    	// acceptNull check.
    	if (manufacturer != null)
    	{
    		aValue = manufacturer.getProperty(aFullPropName);	
    	}
    		
    	if (aValue == null)
    	{
            aValue = super.getStringProperty(aFullPropName, acceptNull);
    	}

		return aValue;
    }
    
    /**
     * Sets a property value. Similar to the one in Preferences but
     * includes some specific behaviour when values are modified
     *
     * @param property the property key
     * @param value new value
     * @throws ISMSystemException
     *   in case there is a problem setting the property.
     * @see Preferences#setProperty
     */
    @Override
    public String setProperty(String property, String value)
    		throws ISMSystemException
    {
        // property must not be null. The cached fields below keep the getters in step with props.
        value = super.setProperty(property,value);

    	// força right slash
        if (property.equals(KEY_HOME_DIR))
        {
        	// The returned value uses forward slashes and ends in one, e.g. "C:\ism" becomes
        	// "C:/ism/".
        	value = addSlash(value);
        }
        
        // ********** Guarda localmente alguns valores das properties ****
        if (property.equals(KEY_ENCRYPT))
            encryptionAlgorithm = value;
        else if (property.equals(KEY_DIGEST))
            digestAlgorithm = value;
        else if (property.equals(KEY_CAROOTFILE))
        	caRootFile = value;
        else if (property.equals(KEY_CRL_URL))
            crlUrl = value;
        else if (property.equals(KEY_OCSPRESPONDERS))
            ocspResponders = value;
 	    else if (property.equals(KEY_WS_URL))
 	    	webServiceUrl = value;
        
        // This changes the JVM-wide default locale, not only this object's language.
        if (property.equals(KEY_LANG))
            Locale.setDefault(new Locale(value));
        
        return value;
    }

    /**
     * Returns the encryption algorithm name
     */
    public String getEncryptionAlgorithm()
    {
    	// Este valor esta em cache na classe sempre que a propriedade quando
    	// é modificada através do set()
    	return this.encryptionAlgorithm;
    }

    /**
     * Returns the default algorithm to make the digest of the data before
     * the signature
     */
    public String getDigestAlgorithm()
    {
    	// Este valor esta em cache na classe sempre que a propriedade quando
    	// é modificada através do set()
    	return this.digestAlgorithm;
    }

    /**
     * Sets the digest algorithm in internal variable.
     *
     * @param algoName digest algorithm name to be set
     */
    public void setDigestAlgorithm(String algoName)
    {
    	// digestAlgorithm deve ser em cache
    	// (não reflectindo a props.)
    	digestAlgorithm = algoName;
    }
    

    /**
     * Returns the signature device to use when doing the signature
     *
     * @return SignatureDevice object representing the signature device to use
     */
    public SignatureDevice getSignatureDevice() throws ISMSystemException
    {
        // The signature device is loaded the first time it is requested

    	// A propriedade pode ter sido modificada via set()
    	// sendo a mesma invalidada
    	// (Implementa um lazy load)
        if (signatureDevice == null)
        {
            // Setting KEY_SIGNATURE_DEVICE through setProperty() alone does not clear a loaded
            // device. Only setSignatureDevice(String) or reloadProperties(true) does.
            loadSignatureDevice();
        }
        return signatureDevice;
    }

    /**
     * Loads the signature device from a properties file. It uses the property "core.SignatureDevice" to
     * get the name of the SignatureDevice class
     * If the class indicated is not a SignatureDevice, an exception will be
     * raised when trying to load a signature device using a non-existent class
     *
     */
    private void loadSignatureDevice() throws ISMSystemException
    {
        // Cleared first so that a failed load never leaves the previous device in place.
        signatureDevice = null;

        String aSigDeviceClassName = null;

        // Get the class name from the properties
        aSigDeviceClassName = getStringProperty(KEY_SIGNATURE_DEVICE, "es.evsabex.ism.core.pki.MultiKeyStore");
        
        // gets the class loader
        ClassLoader aLoader = getClass().getClassLoader();

        // constructs the signature device object
        // If exception occurs here, this is a system exception, is an
        // installation problem, the library is not available
        if (aSigDeviceClassName != null)
        {
            // The class needs an accessible no-argument constructor. A class that is not a
            // SignatureDevice fails the cast and is reported by the generic catch.
            // InstantiationException passes on only its cause, which may be null.
            try {
                // Use the class loader to create the class object
                //
                Class<?> aSigDeviceClass= aLoader.loadClass(aSigDeviceClassName);

                // Creates a SignatureDevice instance
                signatureDevice= (SignatureDevice)aSigDeviceClass.newInstance();
            }
            catch (InstantiationException e) {
                // this is a system error, launch a system exception
                throw new ISMSystemException("SYSTEM.PROPERTY_INCORRECT",
                                             e.getCause(),
                                             KEY_SIGNATURE_DEVICE + "=" + aSigDeviceClassName);
            }
            catch (Exception e) {
                // this is a system error, launch a system exception
                throw new ISMSystemException("SYSTEM.PROPERTY_INCORRECT",
                                             e,
                                             KEY_SIGNATURE_DEVICE + "=" + aSigDeviceClassName);
            }
		
        }
    }

    /**
     * Sets the signature device to the property value
     *
     * @param device the SignatureDevice to be set
     */
    public void setSignatureDevice(SignatureDevice device) throws ISMSystemException
    {
        // Null is rejected before the cache is touched, so the current device stays.
        if (device == null)
            // Null value not allowed
            throw new ISMSystemException("SYSTEM.PROPERTY_INCORRECT",
                                         null,
                                         KEY_SIGNATURE_DEVICE + "=" + "null");

        signatureDevice = device;
        // Written straight into props, bypassing setProperty(). A later load creates a new
        // instance of this class, not this object.
        props.setProperty(KEY_SIGNATURE_DEVICE, device.getClass().getName());
    }


    /**
     * Returns the default value used to verify the revogation status of certificates.
     * If no included on the configuration file then returns "default".
     */
    public String getVerifyRevocation(){
    	// Read from props on every call rather than cached.
    	return props.getProperty(KEY_VERIFY_REVOCATION, ISMPreferences.VERIFY_REVOCATION_DEFAULT);
    }
    
    public void setVerifyRevocation(String aVerifyRevocation)
    {
        props.setProperty(KEY_VERIFY_REVOCATION, aVerifyRevocation);
    }

    
    /**
     * Returns the URL used to get the CRL
     * */
    public String getCrlUrl(){
    	return crlUrl;
    }
    

	/**
     * Returns the root certification authority file. It is in the local hard
     * drive, and passed as argument in the configuration file. It can be used
     * to verify the chain of signature authentications.
     */
    public String getCARootFile(){
    	return caRootFile;
    }
    
    public void setCARootFile(String aCARootFile)
    {
        props.setProperty(KEY_CAROOTFILE, aCARootFile);
        caRootFile = aCARootFile;
    }

    /**
     * Returns the web services URL, ending with a slash.
     */
    public String getWSUrl()
    {
    	if(webServiceUrl.trim().lastIndexOf('/')<webServiceUrl.trim().length()-1)
    		return webServiceUrl.trim() + "/";
    	else return webServiceUrl.trim();
    }
    
    public void setWSUrl(String aUrl)
    {
        props.setProperty(KEY_WS_URL, aUrl);
        webServiceUrl = aUrl;
    }
    
	/**
     * Builds the table used to translate algorithm names into its identifier
     * (and vice versa).
     */
    private Hashtable<String, String> buildSupportedAlgorithmTable()
    {
        // Every pair is stored both ways, so one lookup translates in either direction.
        Hashtable<String, String> aTable = new Hashtable<String, String>();

        aTable.put("1.3.14.3.2.26", ISMPreferences.SHA1);
        aTable.put(ISMPreferences.SHA1, "1.3.14.3.2.26");

        aTable.put("1.2.840.113549.2.5", "MD5");
        aTable.put("MD5", "1.2.840.113549.2.5");
        
        aTable.put("1.2.840.113549.1.1.1", ISMPreferences.RSA);
        aTable.put(ISMPreferences.RSA, "1.2.840.113549.1.1.1");

        aTable.put("RIJNDAEL", "2.16.840.1.101.3.4.1");
        aTable.put("2.16.840.1.101.3.4.1", "RIJNDAEL");

        aTable.put("DESEDE", "1.2.840.113549.3.7");
        aTable.put("1.2.840.113549.3.7", "DESEDE");

        return aTable;
    }

    /**
     * Returns some representation name for an object identifier of an
     * algorithm.
     *
     * @param  aAlgName algorithm name
     * @return the alternative name of the algorithm identified by algoOID or
       null if not supported.
     * If algOID is a known encryption algorithm name, returns the identifier of the algorithm
     */
    public String getAlgorithmAltName(String aAlgName)
    {
        String aAltName = null;

        // An unknown name gives null. A null name throws, because Hashtable rejects null keys.
        aAltName = algorithmTable.get(aAlgName);

        return aAltName;
    }
    
    /**
     * Convenience method for asking a new signature device. Sets the new value
     * of the property and loads a new instance of a SignatureDevice.
     * If the class indicated is not a SignatureDevice, an exception will be
     * raised when trying to load a signature device using a non-existent class
     * 
     * @param aSigDevClasName String with the classname of the SignatureDevice class to be loaded.
     * @throws ISMSystemException
     *   in case there is a problem getting the properties, e.g. the specified class can't be loaded.
     */
    public void setSignatureDevice(String aSigDevClasName) throws ISMSystemException
    {
    	// The name is stored first so that loadSignatureDevice() reads it. A bad name leaves the
    	// property set but no device loaded.
    	this.setProperty(KEY_SIGNATURE_DEVICE, aSigDevClasName);
        
        loadSignatureDevice();
    }

    
    /**
     * Convenience method to get a string list of the OCSPResponders
     * available separated with comas
     * 
     * @return the ocspResponders
     */
    public String getOCSPResponders() 
    {
		return ocspResponders;
	}
    
    /**
     * Reloads the properties file and reinitialises the possible 
     * cached values in the program
     * 
     * @param resetDevice set to true if we also need to reset the signature device
     * @throws ISMSystemException
     *   in case there is a problem getting the properties
     */
    public void reloadProperties(boolean resetDevice) throws ISMSystemException
    {
    	// Without this, the cached device survives even if core.SignatureDevice changed.
    	if (resetDevice)
    	{
    		this.signatureDevice = null;
    	}
    	
    	// Order matters: init() reads the freshly loaded props, and refresh() then applies their
    	// language and re-runs the manufacturer check.
    	this.loadProperties();
    	
    	this.init();

    	refresh();
    }
    
    /**
     * Reloads the properties file and reinitialises the possible 
     * cached values in the program
     * 
     * @throws ISMSystemException
     *   in case there is a problem getting the properties
     */
    public void reloadProperties() throws ISMSystemException
    {
    	this.reloadProperties(true);
    }
    
    
    /** 
     * Gets aPath and  append right slash if needed
     * @param aPath
     * @return the path with forward slashes, ending with a slash
     */
    private String addSlash(String aPath) 
    {
        // Backslashes become slashes before the check, e.g. "C:\ism" becomes "C:/ism/". An empty
        // string stays empty.
        aPath = aPath.replace('\\', '/');
        if(aPath.trim().lastIndexOf('/')<aPath.trim().length()-1)
        	aPath = aPath.trim() + "/";
        return aPath.trim();
	}
}
