/*
 * Holds the licensed features named in a comma-separated module list and answers whether any of
 * them covers a given function. Coverages of several licenses can be merged with add, and the
 * features can be rendered as a localized description.
 */
package es.evsabex.ism.license;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LicenseCoverage {

	/**
	 * Never null; empty when the module string was null.
	 */
	private final LicensedFeature[] functions;

	public LicenseCoverage(String functions) {
		if (functions != null) {
			String[] functionList = functions.split(",");
			this.functions = new LicensedFeature[functionList.length];
			for (int i = 0; i < functionList.length; i++) {
				this.functions[i] = new LicensedFeature(functionList[i]);
			}
		} else {
			this.functions = new LicensedFeature[0];
		}
	}

	private LicenseCoverage(LicensedFeature[] functions) {
		this.functions = functions;
	}

	/**
	 * The query is trimmed, and the first feature that covers it ends the search.
	 */
	public boolean covers(String function) {
		function = function.trim();
		for (LicensedFeature t : functions) {
			if (t.covers(function)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Merging through a HashSet drops features equal under LicensedFeature's equals and hashCode,
	 * and the resulting order is unspecified; neither input is changed.
	 */
	public LicenseCoverage add(LicenseCoverage other) {
		Set<LicensedFeature> myFeatures = new HashSet<LicensedFeature>(
				(Collection) Arrays.asList(this.functions));
		List<LicensedFeature> otherFeatures = Arrays.asList(other.functions);

		myFeatures.addAll(otherFeatures);

		LicensedFeature[] array = myFeatures.toArray(new LicensedFeature[]{});
		return new LicenseCoverage(array);
	}

	@Override
	public String toString() {
		return Arrays.toString(functions);
	}

	public String getLocalisedDescription() {
		StringBuffer sb = new StringBuffer();
		String sep = "";
		for (LicensedFeature t : functions) {
			sb.append(sep);
			try {
				sb.append(t.getLocalisedDescription());
			} catch (Exception e) {
				sb.append(t.toString());
			}
			sep = ", ";
		}
		return sb.toString();
	}
}
