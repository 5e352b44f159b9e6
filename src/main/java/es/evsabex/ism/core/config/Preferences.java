/*
 * Holds a set of key/value settings and offers typed getters and setters over it. The settings are
 * loaded from a properties resource found on the class path (or at an http URL), or from a file on
 * disk. A constructor locates the source as a Location, and loadProperties reads it into props and
 * records its decoded path in propsFileName. saveProperties later writes props back to that path.
 * Relative paths in values resolve against the folder of that file, so the path methods and
 * saveProperties rely on propsFileName having been set by loading. Encrypted values are kept as
 * Base64 text of DES ciphertext under a fixed key.
 */
package es.evsabex.ism.core.config;

import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

public class Preferences {

	/**
	 * Prefixes tried in order before the resource name: the bare name first, then the same name
	 * under resources/; the first one that yields a stream wins.
	 */
	protected static String[] lookupPath = { "", "resources/" };

	protected Properties props = new Properties();

	protected Location location;

	protected String propsFileName = null;

	protected String propsName = null;

	/**
	 * Ends with the platform separator, so a file name can be appended directly.
	 */
	public static String getUserHomeDir() {
		return System.getProperty("user.home") + File.separator;
	}

	/**
	 * Preferencias sólo en memoria, sin archivo
	 */
	public Preferences() {
	}

	/**
	 * Searches for propsName through findInClasspath and loads it; fails with PROPERTIES_NOT_FOUND
	 * when no prefix or class loader finds it.
	 */
	public Preferences(String propsName) throws ISMSystemException {
		this.propsName = propsName;
		location = findInClasspath(propsName);
		loadProperties();
	}

	/**
	 * Creates the file empty if it does not exist, so a new file yields an empty set of settings
	 * rather than an error.
	 */
	public Preferences(File propsFile) throws ISMSystemException, IOException {
		location = findInFile(propsFile);
		loadProperties();
	}

	public String getPreferencesFilename() {
		return propsFileName;
	}

	/**
	 * Parent folder of the loaded file; for example, propsFileName /opt/app/ism.properties gives
	 * /opt/app.
	 */
	public String getPreferencesLocation() {
		File f = new File(propsFileName);
		return f.getParent();
	}

	/**
	 * Closes any stream left open by locating the source and reopens it from its URL. For a
	 * class-path source that stream is closed again and the resource is searched anew, so the read
	 * uses the fresh stream from findInClasspath. A file source keeps the reopened stream.
	 */
	protected void loadProperties() throws ISMSystemException {
		// Clearing first means a reload drops keys that are no longer in the source.
		props.clear();
		try {
			if (location.stream != null) {
				location.stream.close();
			}
			location.stream = location.resource.openStream();
			if (location.type == Location.LocationType.CLASSPATH) {
				location.stream.close();
			}
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
		if (location.type == Location.LocationType.CLASSPATH) {
			location = findInClasspath(propsName);
		}
		loadFromLocation(location);
	}

	private void loadFromLocation(Location location) throws ISMSystemException {
		try {
			props.load(location.stream);
			location.stream.close();
			// Spaces are escaped so that URI accepts the path, and getPath decodes the escapes
			// back; for example, /my dir/a.properties becomes /my%20dir/a.properties and returns
			// as /my dir/a.properties.
			String aPath = location.resource.getPath().replaceAll(" ", "%20");
			propsFileName = new URI(aPath).getPath();
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.PROPERTIES_CANT_LOAD", e, location.resource.toString());
		} catch (URISyntaxException e) {
			throw new ISMSystemException("SYSTEM.PROPERTIES_CANT_LOAD", e, location.resource.toString());
		} finally {
			// Runs on every outcome, so the stream is closed even when load or URI parsing fails.
			ISMDocument.closeQuietly(location.stream);
		}
	}

	private Location findInFile(File file) throws IOException, ISMSystemException {
		Location location = null;
		if (!file.exists()) {
			boolean created = file.createNewFile();
			if (!created) {
				throw new ISMSystemException("SYSTEM.PROPERTIES_CANT_LOAD", null, null);
			}
		}
		try {
			InputStream stream = new FileInputStream(file);
			location = new Location(Location.LocationType.FILE, file.toURI().toURL(), stream);
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.PROPERTIES_CANT_LOAD", e, file.toString());
		}

		return location;
	}

	/**
	 * Tries each lookupPath prefix with this class's loader. A name that starts with http once the
	 * prefix is added is opened as a URL instead, and a failed open stops the search with
	 * IOEXCEPTION. The system class loader, with the same prefixes, is used only when no stream
	 * was found that way.
	 */
	private Location findInClasspath(String propsName) throws ISMSystemException {
		ClassLoader loader = getClass().getClassLoader();
		URL propsRes = null;
		InputStream stream = null;

		for (String propsPath : lookupPath) {
			String propsFile = propsPath + propsName;
			if (propsFile.startsWith("http")) {
				try {
					propsRes = new URL(propsFile);
					stream = propsRes.openStream();
				} catch (IOException e) {
					throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, propsFile);
				}
			} else {
				stream = loader.getResourceAsStream(propsFile);
				propsRes = loader.getResource(propsFile);
			}
			if (stream != null) {
				break;
			}
		}

		if (stream == null) {
			for (String propsPath : lookupPath) {
				String propsFile = propsPath + propsName;
				stream = ClassLoader.getSystemResourceAsStream(propsFile);
				propsRes = ClassLoader.getSystemResource(propsFile);
				if (stream != null) {
					break;
				}
			}
		}
		// The returned Location owns the open stream, which loadProperties later closes or
		// replaces.
		if (stream == null || propsRes == null) {
			throw new ISMSystemException("SYSTEM.PROPERTIES_NOT_FOUND", null, propsName);
		} else {
			Location location = new Location(Location.LocationType.CLASSPATH, propsRes, stream);
			return location;
		}
	}

	/**
	 * Devuelve las propiedades
	 */
	public Properties getAllProperties() {
		return props;
	}

	/**
	 * Devuelve una propiedad como cadena de texto
	 * 
	 */
	public String getStringProperty(String aFullPropName) throws ISMSystemException {
		return getStringProperty(aFullPropName, true);
	}

	/**
	 * Found values are trimmed. A missing key gives null when acceptNull is true, and otherwise
	 * throws PROPERTY_UNDEFINED.
	 */
	public String getStringProperty(String aFullPropName, boolean acceptNull) throws ISMSystemException {
		String aValue = props.getProperty(aFullPropName);
		if (aValue == null) {
			if (!acceptNull) {
				throw new ISMSystemException("SYSTEM.PROPERTY_UNDEFINED", null, aFullPropName);
			}
		} else {
			aValue = aValue.trim();
		}
		return aValue;
	}

	/**
	 * Any failure, a missing key included, gives defValue.
	 */
	public String getStringProperty(String aFullPropName, String defValue) {
		String result = defValue;
		try {
			result = getStringProperty(aFullPropName, false);

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Devuelve una propiedad como ruta absoluta. Si la ruta no es absoluta, es
	 * relativa al directorio de preferencias
	 * 
	 * @param aFullPropName
	 *            Nombre completo de la propiedad
	 * @return Archivo de la ruta devuelta
	 * @throws ISMSystemException
	 *             en caso de que la propiedad no exista
	 */
	public File getPathProperty(String aFullPropName) throws ISMSystemException {
		String aValue = getStringProperty(aFullPropName, false);
		File aFile = getAsAbsolutePath(aValue);
		return aFile;
	}

	/**
	 * Devuelve la ruta indicada como absoluta
	 * 
	 * @param aValue
	 *            ruta
	 * @return new File() ruta absoluta
	 */
	public File getAsAbsolutePath(String aValue) {
		// Joins relative paths onto the preferences folder; for example, with folder /opt/app,
		// logs/x becomes /opt/app/logs/x.
		File aFile = new File(aValue);
		if (!aFile.isAbsolute()) {
			aValue = getPreferencesLocation() + File.separator + aValue;
			aFile = new File(aValue);
		}

		return aFile;
	}

	/**
	 * Devuelve una ruta como cadena de texto canónica
	 * 
	 * @param aValue
	 *            Cadena a convertir a ruta canónica (relativa al directorio de
	 *            preferencias si no es absoluta)
	 * @return Ruta canónica
	 * @throws ISMSystemException
	 */
	public String getAsCanonicalPath(String aValue) throws ISMSystemException {
		File aFile = new File(aValue);
		if (!aFile.isAbsolute()) {
			aValue = getPreferencesLocation() + File.separator + aValue;
			aFile = new File(aValue);
		}
		try {
			// getCanonicalPath resolves . and .. segments, and the trailing separator lets callers
			// append a file name directly.
			return aFile.getCanonicalPath() + File.separator;
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
	}

	/**
	 * Devuelve una propiedad como entero
	 * 
	 */
	public int getIntegerProperty(String aFullPropName) throws ISMSystemException {
		String aValue = getStringProperty(aFullPropName, false);
		// A value that is not a number throws NumberFormatException rather than
		// ISMSystemException.
		int iValue = Integer.parseInt(aValue);
		return iValue;
	}

	/**
	 * A missing value and an unparsable value both give defValue.
	 */
	public int getIntegerProperty(String aFullPropName, int defValue) {
		int result = defValue;
		try {
			result = getIntegerProperty(aFullPropName);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Devuelve una propiedad como valor lógico
	 * 
	 */
	public boolean getBooleanProperty(String aFullPropName) throws ISMSystemException {
		String aValue = getStringProperty(aFullPropName, false);
		// Only a case-insensitive true gives true; any other text, such as yes or 1, gives false.
		boolean zValue = Boolean.parseBoolean(aValue);
		return zValue;
	}

	public boolean getBooleanProperty(String aFullPropName, boolean defValue) {
		boolean result = defValue;
		try {
			result = getBooleanProperty(aFullPropName);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Devuelve una propiedad cifrada usando DES como texto legible
	 * 
	 * @param aFullPropName
	 * @return Valor descifrado
	 * @throws ISMSystemException
	 */
	public String getEncryptedProperty(String aFullPropName) throws ISMSystemException {
		return getEncryptedProperty(aFullPropName, false);
	}

	/**
	 * Reverses setEncryptedProperty: Base64-decodes the trimmed value and then DES-decrypts it. A
	 * missing key gives null only when acceptNull is true, and a cipher failure becomes
	 * UNSPECIFIC_ERROR. Bytes and text are converted with the platform default charset in both
	 * directions.
	 */
	public String getEncryptedProperty(String aFullPropName, boolean acceptNull) throws ISMSystemException {
		String value = getStringProperty(aFullPropName, acceptNull);
		if (value == null) {
			return null;
		}
		byte[] decodedValue = Base64.decode(value.getBytes());
		try {
			byte[] plaintext = doCrypto(Cipher.DECRYPT_MODE, decodedValue);
			return new String(plaintext);
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "Deciphering a property");
		}

	}

	/**
	 * Encrypts the value's bytes, Base64-encodes the ciphertext and stores the result through
	 * setProperty. A null value ends up reported as UNSPECIFIC_ERROR, like any cipher failure.
	 */
	public void setEncryptedProperty(String property, String value) throws ISMSystemException {
		try {
			byte[] ciphertext = doCrypto(Cipher.ENCRYPT_MODE, value.getBytes());
			byte[] encodedValue = Base64.encode(ciphertext);
			setProperty(property, new String(encodedValue));
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "Ciphering a property");
		}

	}

	/**
	 * One key serves both directions and SetupUtils.decipher as well, so changing it makes every
	 * stored encrypted value unreadable.
	 */
	private static final byte[] DESKEY = Base64.decode("PLACEHOLDER=");

	/**
	 * Package-visible so that SetupUtils can reuse it. Each call builds a fresh Cipher with the
	 * provider's default DES transformation, and mode selects encryption or decryption.
	 */
	static byte[] doCrypto(int mode, byte[] decodedValue) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		SecretKey key = new SecretKeySpec(DESKEY, "DES");
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(mode, key);
		byte[] plaintext = cipher.doFinal(decodedValue);
		return plaintext;
	}

	/**
	 * Asigna una propiedad (la elimina si el valor es nulo)
	 * 
	 * @param property
	 * @param value
	 * @return Valor asignado
	 * @throws ISMSystemException
	 */
	public String setProperty(String property, String value) throws ISMSystemException {
		// Trimmed before storing, so getStringProperty returns the same text.
		if (value != null) {
			value = value.trim();
		}
		// Null removes the key instead, because a Properties table cannot hold null values.
		if (value == null) {
			props.remove(property);
		} else {
			props.setProperty(property, value);
		}
		return value;
	}

	/**
	 * Joins module and name with a dot; for example, (mail, host) sets mail.host.
	 */
	public void setProperty(String aModuleName, String aPropertyName, String aValue) throws ISMSystemException {
		setProperty(aModuleName + "." + aPropertyName, aValue);
	}

	public void setProperty(String name, boolean value) throws ISMSystemException {
		setProperty(name, Boolean.toString(value));
	}

	public void setProperty(String name, int value) throws ISMSystemException {
		setProperty(name, Integer.toString(value));
	}

	/**
	 * Asigna un grupo de propiedades
	 * 
	 * @throws ISMSystemException
	 */
	public void setProperties(String[][] propValues) throws ISMSystemException {
		// Each row is {name, value}. A null value removes that name, and a later row for the same
		// name overwrites an earlier one.
		for (String[] propValue : propValues) {
			setProperty(propValue[0], propValue[1]);
		}
	}

	/**
	 * Salva las propiedades modificadas al archivo
	 */
	public void saveProperties() throws ISMSystemException {
		// Rewrites the whole file at propsFileName from props, so the file's original comments and
		// line order are not kept.
		FileOutputStream aOutFile = null;
		try {
			aOutFile = new FileOutputStream(propsFileName);
			props.store(aOutFile, null);
			aOutFile.flush();
			aOutFile.close();
		} catch (FileNotFoundException e) {
			throw new ISMSystemException("SYSTEM.PROPERTIES_WFILENOTFOUND", e, propsFileName);
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, propsFileName);
		}
	}
}
