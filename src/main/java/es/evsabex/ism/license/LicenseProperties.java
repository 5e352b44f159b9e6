/*
 * Stores license fields in a java.util.Properties table, either loaded from license text or built
 * from issuing parameters. The building constructor formats the creation date, joins machine
 * addresses, enforces duration limits and derives the expiry from creation date plus duration.
 * serialize produces the text that License signs; getExpiryDate and sanityCheck read the fields
 * back.
 */
package es.evsabex.ism.license;

import es.evsabex.ism.i18n.GetText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * Representation of the properties in a license: version, creation date,
 * machines, modules, expiry date...
 * </p>
 */
public class LicenseProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public static final String CURRENT_VERSION = "1";

	public static final String VERSION = "Version";

	public static final String CREATION = "Creation";

	public static final String UPDATE = "Updated";

	public static final String ACTIVATION_DATE = "ActivationDate";

	public static final String EXPIRY = "Expiry";

	public static final String MAC = "Machine";

	public static final String MODULES = "Modules";

	public static final String PRODUCT_NAME = "ProductName";

	/**
	 * Date, a literal T, then hours, minutes and seconds without separators and a time-zone name;
	 * used both for writing and parsing.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HHmmssz";

	public static final String EXPIRY_NEVER = "never";

	public static final String MAC_ANY = "*";

	public static final String ACTIVATION = "Activation";

	public LicenseProperties() {
		super();
	}

	public LicenseProperties(InputStream is) throws IOException {
		this.load(is);
	}

	/**
	 * units is a Calendar field constant such as Calendar.MONTH, in which duration is added to the
	 * creation date.
	 */
	public LicenseProperties(Date creationDate, int units, int duration, List<String> allMacs, String moduleList, String productName, String activationKey)
			throws LicenseException {
		put(VERSION, CURRENT_VERSION);
		put(PRODUCT_NAME, productName);
		put(ACTIVATION, activationKey);

		String formattedCreationDate = new SimpleDateFormat(DATE_FORMAT).format(creationDate);
		put(LicenseProperties.CREATION, formattedCreationDate);

		// Arrays.toString gives "[a, b]"; stripping the brackets leaves "a, b", the list
		// isMacValid splits, and a list holding only "*" becomes "*".
		String macs = Arrays.toString(allMacs.toArray());
		macs = macs.substring(1, macs.length() - 1).trim();
		put(MAC, macs);

		// A universal license must have a positive, bounded duration: 20 days or 6 months pass,
		// while 40 days, 7 months, any count of years, or 0 are rejected.
		if (macs.equals(MAC_ANY) && ((duration <= 0) || (duration > 31 && units == Calendar.DAY_OF_YEAR)
				|| (duration > 6 && units == Calendar.MONTH) || (units == Calendar.YEAR))) {
			throw new LicenseException(String.format("Incorrect duration for universal license (%1$d)", duration), null);
		}

		String expiry;
		// Example: Calendar.MONTH with 6 gives an expiry six months after creation; a non-positive
		// duration means no expiry.
		if (duration > 0) {
			Calendar expiryDate = Calendar.getInstance();
			expiryDate.setTime(creationDate);
			expiryDate.add(units, duration);
			expiry = new SimpleDateFormat(DATE_FORMAT).format(expiryDate.getTime());
		} else {
			if (macs.equals(MAC_ANY)) {
				throw new LicenseException(String.format("Incorrect duration (%1$d)", duration), null);
			}

			expiry = LicenseProperties.EXPIRY_NEVER;
		}

		put(EXPIRY, expiry);
		put(MODULES, moduleList);
	}

	public InputStream serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		this.store(baos, "ExampleVendor license file");
		baos.close();

		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * "never" maps to a date 1000 years ahead so callers compare dates without a special case.
	 */
	public Date getExpiryDate() throws LicenseException {
		String strExpiry = (String) get(LicenseProperties.EXPIRY);
		Date dtExpiry;

		if (strExpiry.equals(EXPIRY_NEVER)) {
			Calendar aCalendar = new GregorianCalendar();
			aCalendar.add(Calendar.YEAR, 1000);
			dtExpiry = aCalendar.getTime();
		} else {
			try {
				dtExpiry = new SimpleDateFormat(DATE_FORMAT).parse(strExpiry);
			} catch (ParseException e) {
				throw new LicenseException(GetText.getString("LICENSE.CANT_PARSE_DATE"), e);
			}
		}

		return dtExpiry;
	}

	public void sanityCheck() throws LicenseException {
		checkProperty(LicenseProperties.VERSION);
		checkProperty(LicenseProperties.MODULES);
		checkProperty(LicenseProperties.EXPIRY);
	}

	public void checkProperty(String propName) throws LicenseException {
		String value = getProperty(propName);
		// "?" counts as missing, like null or empty.
		if (value == null || value.equals("") || value.equals("?")) {
			throw new LicenseException(GetText.getString("LICENSE.INVALID_PROPERTY") + propName + "=" + value, null);
		}
	}
}
