/*
 * Orders certificate wrappers by signing date, earliest first, treating equal dates as a tie.
 */
package es.evsabex.ism.core.pki;

import java.util.Comparator;

public class CertificateWrapperWithSigningTimeComparer implements Comparator<CertificateWrapperWithSigningTime> {

	public int compare(CertificateWrapperWithSigningTime o1, CertificateWrapperWithSigningTime o2) {
		// Both signing dates must be non-null here, or this call throws a NullPointerException.
		if (o1.getSigningDate().before(o2.getSigningDate())) {
			return -1;
		} else if (o1.getSigningDate().after(o2.getSigningDate())) {
			return 1;
		} else {
			return 0;
		}
	}

}
