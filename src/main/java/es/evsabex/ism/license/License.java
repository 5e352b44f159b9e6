/*
 * Wraps a signed PKCS7 license container and reads the license fields from its signed content. A
 * license is either loaded from a stream, where init may check the signature before parsing the
 * embedded properties, or created by signing serialized LicenseProperties in attached mode.
 * isValid combines the signature, machine, expiry and backend revocation checks. The file name
 * given at load time also serves as a fallback source for the activation key.
 */
package es.evsabex.ism.license;

import es.evsabex.ism.backendclient.Client;
import es.evsabex.ism.backendclient.ClientFactory;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SystemInfo;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.sig.formats.CertifiedSignaturePKCS7;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class License extends CertifiedSignaturePKCS7 {

	/**
	 * Parsed license fields, set by init or by the creating constructor and read by every
	 * property-based check.
	 */
	LicenseProperties properties;

	/**
	 * File name the license was loaded from, used as a map key by callers and as the
	 * activation-key fallback.
	 */
	String name;

	/**
	 * Compared to the first signer's subject DN by plain string equality, so any change in
	 * attribute order or spacing fails validation.
	 */
	private final static String EVSABEX_LICENSE_SIGNER_DN = "L=Barcelona, CN=License Signer, ST=Barcelona, OU=Software, E=licensing@vendor.example, O=ExampleVendor, C=ES";

	public License(InputStream stream, boolean validate, String name) throws LicenseException, ISMException {
		super(ISMPreferences.getInstance(), stream);
		init(validate);
		setName(name);
	}

	public License(LicenseProperties props) throws ISMException, IOException {
		super(ISMPreferences.getInstance());

		super.create(props.serialize(), CertifiedSignature.MODE_ATTACHED);
		properties = props;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProductName() {
		String productName = (String) properties.get(LicenseProperties.PRODUCT_NAME);
		if (productName == null) {
			productName = getCoverage().getLocalisedDescription();
		}
		return productName;
	}

	/**
	 * With validate true the signature is checked before the content is parsed; parse errors
	 * become a LicenseException.
	 */
	private void init(boolean validate) throws LicenseException, ISMException {
		try {
			if (validate) {
				assertValidSignature();
			}

			byte[] licenseData = getSignedContent().getEncoded();
			properties = new LicenseProperties(new ByteArrayInputStream(licenseData));
		} catch (IOException e) {
			throw new LicenseException(GetText.getString("LICENSE.CANT_PARSE"), e);
		} catch (ISMException e) {
			throw e;
		}
	}

	/**
	 * Revocation checking is turned off in the shared preferences only around verify, and the
	 * finally block restores the old value even if verify throws. The signer DN is checked before
	 * the report, so a wrong signer fails with LICENSE.CANT_VALIDATE even when the signature
	 * itself is correct.
	 */
	public void assertValidSignature() throws ISMException, LicenseException {
		ISMPreferences prefs = ISMPreferences.getInstance();
		String currentRevocation = prefs.getStringProperty("core.VerifyRevocation");
		prefs.setProperty("core.VerifyRevocation", "none");
		VerificationReport report;
		try {
			report = this.verify();
		} finally {
			prefs.setProperty("core.VerifyRevocation", currentRevocation);
		}

		String signerDN = getSignerCertificates()[0].getSubjectDN();

		if (!signerDN.equals(EVSABEX_LICENSE_SIGNER_DN)) {
			throw new LicenseException(GetText.getString("LICENSE.CANT_VALIDATE"), null);
		}

		if (!report.allSignaturesCorrect()) {
			throw new LicenseException(GetText.getString("LICENSE.INVALID"), null);

		}
	}

	public boolean isValidSignature() {
		try {
			assertValidSignature();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * "*" accepts any host; otherwise the value is a comma list such as "00:11:22:33:44:55,
	 * 66:77:88:99:AA:BB", each entry is trimmed, and the first one SystemInfo reports as present
	 * makes the result true.
	 */
	public boolean isMacValid() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String licMacProperty = properties.getProperty(LicenseProperties.MAC);

		if (licMacProperty.equals(LicenseProperties.MAC_ANY)) {
			return true;
		}
		String[] licenseMacs = licMacProperty.split(",");

		boolean hasMac = false;

		SystemInfo systemInfo = SystemInfo.getInstance();

		for (String licMac : licenseMacs) {
			hasMac = systemInfo.hasMacAddress(licMac.trim());
			if (hasMac)
				break;
		}

		return hasMac;
	}

	public Date getExpiryDate() throws LicenseException {
		return properties.getExpiryDate();
	}

	public boolean isExpired() throws LicenseException {
		Date expiry = getExpiryDate();
		Date now = new Date();

		return (now.after(expiry));
	}

	/**
	 * Any failure, including a missing activation key or an unreachable backend, is reported as
	 * not revoked.
	 */
	public boolean isRevoked() {
		try {
			String activation = getActivationKey();
			if (activation == null) {
				throw new Exception("Cannot obtain license for revokation check");
			}
			Client client = ClientFactory.createClient();
			return client.getRevocation(activation);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * An explicit Activation property wins; otherwise the file name up to its first dot is used,
	 * so "1A2B-3C4D-5E6F-7A8B.lic" gives "1A2B-3C4D-5E6F-7A8B", and null is returned if that
	 * prefix is not a valid code.
	 */
	public String getActivationKey() {
		String activation = (String) properties.get(LicenseProperties.ACTIVATION);
		if ((activation == null) || activation.equals("")) {
			activation = name.substring(0, name.indexOf("."));
			if (!isValidCode(activation)) {
				activation = null;
			}
		}
		return activation;
	}

	/**
	 * Checks short-circuit in this order, so the backend revocation call is made only after the
	 * signature, machine and expiry checks pass; any exception means invalid.
	 */
	public boolean isValid() {
		try {
			if (!isValidSignature() || !isMacValid() || isExpired() || isRevoked())
				return false;
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public boolean isForModule(String function) {
		LicenseCoverage coverage = getCoverage();
		return coverage.covers(function);
	}

	public LicenseCoverage getCoverage() {
		String functions = properties.getProperty(LicenseProperties.MODULES);
		LicenseCoverage coverage = new LicenseCoverage(functions);
		return coverage;
	}

	/**
	 * Returns a copy so callers cannot change this license's fields.
	 */
	public LicenseProperties getProperties() {
		return (LicenseProperties) properties.clone();
	}

	public void saveAs(String aFilename) throws LicenseException {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(aFilename);
			output.write(getEncoded());
			output.close();
		} catch (FileNotFoundException e) {
			throw new LicenseException(GetText.getString("LICENSE.CANT_OPEN_OUT") + aFilename, e);
		} catch (IOException e) {
			throw new LicenseException(GetText.getString("LICENSE.CANT_WRITE") + aFilename, e);
		} catch (ISMSystemException e) {
			throw new LicenseException(GetText.getString("LICENSE.PCKS7_CANT_ENCODE"), e);
		}
	}

	/**
	 * Four groups of four uppercase hex digits joined by hyphens; lowercase letters or a missing
	 * group do not match.
	 */
	public static boolean isValidCode(String code) {
		return code.matches("([0-9A-F]{4}-){3}[0-9A-F]{4}");
	}
}
