package es.evsabex.ism.license;

import es.evsabex.ism.i18n.GetText;

/**
 * One feature (module) named in a licence, e.g. "sig" or "sig.pkcs7". A feature covers itself and
 * its dotted sub-features: "sig" covers "sig.pkcs7", not "signature".
 */
public class LicensedFeature {

	private final String name;

	public LicensedFeature(String name) {
		this.name = name.trim();
	}

	/**
	 * @param feature the feature asked for
	 * @return true if it is this feature or one of its dotted sub-features; an empty or "?" name
	 *         covers nothing
	 */
	public boolean covers(String feature) {
		if (name.length() == 0 || name.equals("?")) {
			return false;
		}
		return feature.equals(name) || feature.startsWith(name + ".");
	}

	/**
	 * @return the text of bundle key "LICENSE.FEATURE.&lt;name&gt;", or the name when there is none
	 */
	public String getLocalisedDescription() {
		String desc = "";
		try {
			desc = GetText.getString("LICENSE.FEATURE." + name);
		} catch (Exception e) {
		}
		return desc.length() == 0 ? name : desc;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof LicensedFeature) && name.equals(((LicensedFeature) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
