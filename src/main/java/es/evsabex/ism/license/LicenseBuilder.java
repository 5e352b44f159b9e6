/*
 * Parses the creation date with the license date format, builds LicenseProperties whose duration
 * is counted in months, rejects them if version, modules or expiry are blank, and signs the result
 * into a new License.
 */
package es.evsabex.ism.license;

import es.evsabex.ism.core.general.ISMException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LicenseBuilder {

	public static License createLicense(int iDurationMonths, List<String> allMacs, String moduleList, String productName,
			String activationKey, String strCreationDate) throws LicenseException, ISMException, IOException, ParseException {
		SimpleDateFormat parserSDF = new SimpleDateFormat(LicenseProperties.DATE_FORMAT);
		Date creationDate = parserSDF.parse(strCreationDate);
		LicenseProperties licProps = new LicenseProperties(creationDate, Calendar.MONTH, iDurationMonths, allMacs, moduleList,
				productName, activationKey);
		licProps.sanityCheck();

		License aLicense = new License(licProps);

		return aLicense;
	}
}
