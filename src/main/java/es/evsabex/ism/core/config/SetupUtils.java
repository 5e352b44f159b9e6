/*
 * Rewrites the ISMPreferences file with changed settings while keeping the rest of its lines.
 * savePreferences picks a writable target through getWritablePreferencesFilename and copies the
 * current lines into a .new file, dropping replaced keys and lines under a prefix. It then appends
 * the remaining new values, moves the old file to .old, and copies the .new file into place. When
 * the target does not exist yet, lines come from the loaded system file, and toUserCopy makes
 * their relative paths absolute.
 */
package es.evsabex.ism.core.config;

import es.evsabex.ism.core.general.ISMSystemException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.util.encoders.Base64;

public class SetupUtils {

	public static void savePreferences(String prefix, Properties props) throws ISMSystemException, IOException {
		savePreferences(ISMPreferences.getInstance(), prefix, props);
	}

	/**
	 * As savePreferences(String, Properties), against the given preferences
	 */
	public static void savePreferences(ISMPreferences prefs, String prefix, Properties props) throws ISMSystemException, IOException {

		String prefsFilename = getWritablePreferencesFilename(prefs);
		String prefsNewFilename = prefsFilename + ".new";
		String prefsOldFilename = prefsFilename + ".old";
		PrintWriter w = new PrintWriter(new FileWriter(prefsNewFilename));
		File prefsFile = new File(prefsFilename);
		BufferedReader r = null;
		try {
		FileReader initialPrefsSet;
		// A missing target means this save creates the user's first copy, seeded from the system
		// file.
		boolean userCopy = !prefsFile.exists();
		if (!userCopy) {
			initialPrefsSet = new FileReader(prefsFile);
		} else {
			String sysPrefsFilename = prefs.getPreferencesFilename();
			File sysPrefsFile = new File(sysPrefsFilename);
			initialPrefsSet = new FileReader(sysPrefsFile);
		}
		r = new BufferedReader(initialPrefsSet);
		String strLine;
		while ((strLine = r.readLine()) != null) {
			// The key is the trimmed text before the first =; a line without = uses its whole
			// trimmed text.
			String propName = strLine.split("=")[0].trim();
			boolean replaceProperty = props.containsKey(propName);
			// Lines starting with prefix are dropped even when props has no replacement for them.
			// For example, prefix mail. with props {mail.host=x} drops mail.port and rewrites
			// mail.host.
			boolean skipProperty = replaceProperty || (prefix != null && strLine.startsWith(prefix));
			if (!skipProperty) {
				w.println(userCopy ? toUserCopy(prefs, strLine) : strLine);
			}
			// The replacement is written where the old line stood and then removed from props, so
			// it is not appended again. The caller's props ends up empty.
			if (replaceProperty) {
				w.println(String.format("%1$s=%2$s", propName, filterFolderName(props.get(propName))));
				props.remove(propName);
			}
		}
		r.close();

		// Las que quedaban por cambiar hay que añadirlas
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			w.println(String.format("%1$s=%2$s", entry.getKey(), filterFolderName(entry.getValue())));
		}
		} finally {
			w.close();
			if (r != null) {
				r.close();
			}
		}

		// Discards the previous backup. The current file then becomes .old and .new becomes the
		// file, each by copying and then deleting the source.
		File oldPrefsFile = new File(prefsOldFilename);
		oldPrefsFile.delete();

		renameByCopy(prefsFile, oldPrefsFile);

		File newFile = new File(prefsNewFilename);
		renameByCopy(newFile, prefsFile);
	}

	private static void rename(File oldFile, File newFile) throws IOException {
		boolean renamed = false;
		for (int i = 0; i < 3; i++) {
			newFile.delete();
			renamed = oldFile.renameTo(newFile);
			if (renamed) {
				break;
			} else {
				try {
					newFile = new File(newFile.getName());
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}
		if (!renamed) {
			String message = String.format("Cannot rename %1$s to %2$s", oldFile.getPath(), newFile.getPath());
			throw new IOException(message);
		}
	}

	/**
	 * Copies line by line, so line endings become the platform's, then deletes the source. When
	 * the source is missing, the target is left as it is.
	 */
	private static void renameByCopy(File oldFile, File newFile) throws IOException {
		if (oldFile.exists()) {
			newFile.delete();
			BufferedReader r = new BufferedReader(new FileReader(oldFile));
			PrintWriter w = null;
			try {
				w = new PrintWriter(new FileWriter(newFile));
				String strLine;
				while ((strLine = r.readLine()) != null) {
					w.println(strLine);
				}
			} finally {
				if (w != null) {
					w.close();
				}
				r.close();
			}
		}
		oldFile.delete();
	}

	public static String getWritablePreferencesFilename() throws ISMSystemException, IOException {
		return getWritablePreferencesFilename(ISMPreferences.getInstance());
	}

	/**
	 * Tests writability by creating the .new file. If that fails with FileNotFoundException, or
	 * the file cannot be written, the per-user file from ISMPreferences is used instead.
	 */
	private static String getWritablePreferencesFilename(ISMPreferences prefs) throws ISMSystemException, IOException {
		String prefsFilename = prefs.getPreferencesFilename();
		boolean isWritable = true;
		if (!new File(prefsFilename).canWrite()) {
			isWritable = false;
		} else {
			try {
				new PrintWriter(new FileWriter(prefsFilename + ".new")).close();
			} catch (FileNotFoundException e) {
				isWritable = false;
			}
		}
		if (!isWritable) {
			prefsFilename = prefs.getUserPreferencesFilename();
		}
		return prefsFilename;
	}

	/**
	 * Descifra un literal cifrado (Base64) con el mismo mecanismo que
	 * Preferences.getEncryptedProperty
	 */
	public static String decipher(String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Base64-decodes the text and decrypts it with the same fixed key as Preferences.
		return new String(Preferences.doCrypto(Cipher.DECRYPT_MODE, Base64.decode(encrypted.getBytes())));
	}

	/**
	 * A line of the settings folder's file as it stands in the user's own copy: a relative path (the
	 * whole value of a PATH_KEYS setting, or the path after "DIR,", "PKCS12," or "PKCS11,") is made
	 * absolute against the settings folder, so that it still points where it pointed before.
	 */
	private static String toUserCopy(ISMPreferences prefs, String line) {
		Matcher m = PATH_LINE.matcher(line);
		// With folder /opt/app, the line key=DIR,certs,extra gives group 3 certs and group 4
		// ,extra, and becomes key=DIR,/opt/app/certs,extra.
		if (!m.matches() || (m.group(2) == null && !PATH_KEYS.contains(m.group(1))) || new File(m.group(3).trim()).isAbsolute()) {
			return line;
		}
		String path = filterFolderName(prefs.getAsAbsolutePath(m.group(3).trim()).getPath());
		return m.group(1) + "=" + (m.group(2) == null ? "" : m.group(2)) + path + m.group(4);
	}

	/** Settings whose whole value is a path (read through Preferences.getPathProperty). */
	private static final List<String> PATH_KEYS = Arrays.asList(ISMPreferences.KEY_LICENSE_DIR, ISMPreferences.KEY_INBOX,
			ISMPreferences.KEY_OUTBOX, ISMPreferences.KEY_LOOP_LOGFILE);

	/** key=[TYPE,]first part[,rest] */
	private static final Pattern PATH_LINE = Pattern.compile("\\s*([^#!=:\\s]+)\\s*[=:]\\s*((?:DIR|PKCS12|PKCS11),)?([^,]+)(.*)");

	/**
	 * Turns every backslash into a forward slash; for example, C:\data\in becomes C:/data/in.
	 * Properties reads a backslash as an escape, so this keeps written paths intact.
	 */
	public static String filterFolderName(Object value) {
		String filteredValue = value.toString().replaceAll("\\\\", "/");
		return filteredValue;
	}

}
