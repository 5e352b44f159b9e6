/*
 * Loads every license file in a directory and answers whether any valid license covers a given
 * module. Positive answers are cached per module for up to a week, or until the cached expiry
 * passes, so signature, machine and backend revocation checks are not repeated on each call. Also
 * merges the coverage of valid licenses, lists them by file name and requests backend upgrades.
 */
package es.evsabex.ism.license;

import es.evsabex.ism.backendclient.Client;
import es.evsabex.ism.backendclient.ClientFactory;
import es.evsabex.ism.core.general.ISMException;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseSet {

	/**
	 * Cache entry: when a module was last confirmed and the expiry of the license that confirmed
	 * it.
	 */
	private class ValidationResult {

		public Date validationDate;

		public Date expiry;

		public ValidationResult(Date dtVal, Date dtExp) {
			validationDate = dtVal;
			expiry = dtExp;
		}
	}

	List<License> licenseList;

	HashMap<String, ValidationResult> lastValidations;

	/**
	 * Static, so shared by all LicenseSet instances; while any is in its constructor, module
	 * checks answer true.
	 */
	private static boolean loading;

	public LicenseSet(String dir) {
		this(new File(dir));
	}

	public LicenseSet(File dir) {
		loading = true;
		lastValidations = new HashMap<String, ValidationResult>();
		licenseList = loadLicenses(dir);
		loading = false;
	}

	/**
	 * Cache first; on a miss, the first license that is both valid and covers the module confirms
	 * it and is cached. If its expiry cannot be read, the answer is still true but nothing is
	 * cached.
	 */
	public boolean hasValidLicenseForModule(String aModuleName) {
		if (loading)
			return true;

		boolean hasValidLic = isValidationInCacheStillGood(aModuleName);
		if (!hasValidLic && (licenseList != null)) {
			for (License lic : licenseList) {
				if (lic.isValid() && lic.isForModule(aModuleName)) {
					hasValidLic = true;
					try {
						ValidationResult aResult = new ValidationResult(new Date(), lic.getExpiryDate());
						lastValidations.put(aModuleName, aResult);
					} catch (LicenseException e) {
						// ignore
					}
					break;
				}
			}
		}

		return hasValidLic;
	}

	public LicenseCoverage getCoverage() {
		LicenseCoverage coverage = new LicenseCoverage(null);
		for (License l : licenseList) {
			if (l.isValid()) {
				coverage = coverage.add(l.getCoverage());
			}
		}
		return coverage;
	}

	/**
	 * Keyed by file name, so entries come out in name order; invalid licenses are left out, and
	 * one whose check or product name throws is listed as "???".
	 */
	public SortedMap<String, String> getLicenseInfos() {

		SortedMap<String, String> licMap = new TreeMap<String, String>();

		if (licenseList != null) {
			for (License license : licenseList) {
				try {
					if (license.isValid()) {
						licMap.put(license.getName(), license.getProductName());
					}
				} catch (Exception e) {
					licMap.put(license.getName(), "???");
				}
			}
		}
		return licMap;
	}

	/**
	 *
	 * @return a new <code>List</code> with the <code>License</code>s
	 */
	public List<License> getLicenses() {
		ArrayList<License> clone = new ArrayList<License>(licenseList.size());
		clone.addAll(licenseList);
		return clone;
	}

	/**
	 *
	 * <p>
	 * Requests an upgrade from the backend for every license that has an
	 * activation key. Failures for single licenses are logged.
	 * </p>
	 *
	 * @throws ISMException if the backend client cannot be created
	 */
	public void upgradeLicenses() throws ISMException {
		Client backendClient = ClientFactory.createClient();

		for (License license : licenseList) {
			String key = license.getActivationKey();
			if (key != null) {
				try {
					backendClient.getLicenseUpgrade(key);
				} catch (Throwable e) {
					Logger.getLogger(LicenseSet.class.getName()).log(Level.SEVERE, null, e);
				}
			}
		}
	}

	/**
	 * Example: a result recorded three days ago with an expiry still ahead is reused; one recorded
	 * eight days ago, or whose expiry has passed, forces a full recheck.
	 */
	private boolean isValidationInCacheStillGood(String aModuleName) {
		ValidationResult aResult = lastValidations.get(aModuleName);

		if (aResult == null)
			return false;
		Calendar now = new GregorianCalendar();

		Calendar oneWeekAgo = new GregorianCalendar();
		oneWeekAgo.add(Calendar.DAY_OF_YEAR, -7);

		Date lastValidation = aResult.validationDate;
		if (lastValidation.before(oneWeekAgo.getTime())) {
			return false;
		}

		return (aResult.expiry.after(now.getTime()));
	}

	public int size() {
		int nElements = 0;
		if (licenseList != null) {
			nElements = licenseList.size();
		}
		return nElements;
	}

	/**
	 * Returns null for a null or unlistable directory; subdirectories are skipped, and a file that
	 * fails to open, parse or pass signature validation is reported and left out.
	 */
	private List<License> loadLicenses(File dir) {

		if (dir == null)
			return null;

		String[] fileList = dir.list();
		if (fileList == null)
			return null;

		LinkedList<License> aList = new LinkedList<License>();

		for (String fileName : fileList) {
			String fullName = dir + File.separator + fileName;
			try {
				if (new File(fullName).isFile()) {
					FileInputStream licFile = new FileInputStream(fullName);

					License license = new License(licFile, true, fileName);
					aList.add(license);
					System.out.println("license: " + license.getName());
				}
			} catch (Exception e) {
				System.err.println("[LicenceSet.loadLicenses(String)] Failed to load license from: " + fullName);
				e.printStackTrace();
			}
		}

		return aList;
	}
}
