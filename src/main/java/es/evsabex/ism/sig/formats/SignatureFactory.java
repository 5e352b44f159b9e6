package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.types.CertifiedSignature;

import java.lang.reflect.Constructor;

/**
 * Creator of Certified Signature objects
 */
public class SignatureFactory
{
	private static final String DEFAULT_FORMAT = "PKCS7";
	
	/**
	 * Creates an instance of a signature with the preferences by creating the appropriate signature based on the String format without associating 
	 * it to a device
	 * @return the signature object
	 * @throws ISMSystemException When the format is unknown or preferences are inconsistent
	 */
	public static CertifiedSignature createInstance(ISMPreferences preferences)
		throws ISMSystemException 
	{
		String format;
		
		//check the format property for old compatibility
		if ("XSIG".equals(preferences.getStringProperty("core.SignatureFormat")))
			format = "XADES2";
		else
			format = getDefaultFormat(preferences);
		
		// preferences must be non-null here. It is read above, before the three-argument overload
		// would replace null with defaults.
		return createInstance(preferences, format, null);
	}
	
	/**
	 * Creates an instance of a signature with the preferences by creating the appropriate signature based on the String format.
	 * It associates the signature to a device
	 * @param preferences for creating the signature format
	 * @param device of the signature
	 * @return the signature object
	 * @throws ISMSystemException When the format is unknown or preferences are inconsistent
	 */
	public static CertifiedSignature createInstance(ISMPreferences preferences, SignatureDevice device)
		throws ISMSystemException 
	{
		// Like the one-argument overload, a legacy "XSIG" value is mapped to XADES2 here.
		String format = getDefaultFormat(preferences);
		if ("XSIG".equals(format))
			format = "XADES2";
		return createInstance(preferences, format, device);
	}
	
	/**
	 * Creates an instance of a signature with the preferences by creating the appropriate signature based on the String format without associating 
	 * it to a device
	 * @param preferences for creating the signature format
	 * @param format of the signature
	 * @return the signature object
	 * @throws ISMSystemException When the format is unknown or preferences are inconsistent
	 */
	public static CertifiedSignature createInstance(ISMPreferences preferences, String format)
		throws ISMSystemException 
	{
		return createInstance(preferences,format,null);
	}
	
	/**
	 * Creates an instance of a signature with the preferences by creating the appropriate signature based on the String format 
	 * and associating it to a device
	 * @param preferences for creating the signature format
	 * @param format of the signature
	 * @param device of the signature
	 * @return the signature object
	 * @throws ISMSystemException When the format is unknown or preferences are inconsistent
	 */
	public static CertifiedSignature createInstance(ISMPreferences preferences, String format, SignatureDevice device)
		throws ISMSystemException 
	{
		// format must be non-null. toUpperCase throws outside the try block, so that failure is
		// not wrapped.
		CertifiedSignature cs = null;
				
		//check the default preference
		if (preferences == null)
			preferences = ISMPreferences.getInstance();
		
		//put the format in uppercase
		format = format.toUpperCase();
		
		//the format may be remapped by a sig.<FORMAT> property
	    String key = "sig."+format; 
		// The remapped value is applied once and is not uppercased, so it must match the
		// class-name suffix exactly. For example, "xades" becomes key sig.XADES, and a value of
		// XADES2 loads CertifiedSignatureXADES2.
		format = preferences.getStringProperty(key, format);
								
		//get now the class loader to instantiate the object
		ClassLoader cl = SignatureFactory.class.getClassLoader();
		//the class name is built from the format
		String cn = "es.evsabex.ism.sig.formats.CertifiedSignature" + format;
		
		
		try
		{
			Class<?> kl = cl.loadClass(cn);
			// getConstructor finds only a public constructor taking exactly ISMPreferences.
			Constructor<?> ct = kl.getConstructor(ISMPreferences.class);
			cs = (CertifiedSignature) ct.newInstance(preferences);
		}
		catch (Exception e) {
			// A missing class, a missing constructor, a throwing constructor and a failed cast all
			// surface as SYSTEM.PROPERTY_INCORRECT. The message carries the remapped format.
			throw new ISMSystemException ("SYSTEM.PROPERTY_INCORRECT",e,format);
		}
		if (device != null)
			cs.setSignatureDevice(device);
		
		return cs;
	}
	
	private static String getDefaultFormat(ISMPreferences preferences)
		throws ISMSystemException 
	{
		// Falls back to "PKCS7", loading CertifiedSignaturePKCS7 unless sig.PKCS7 remaps it.
		return preferences.getStringProperty("core.SignatureFormat", DEFAULT_FORMAT);
	}
}
