package es.evsabex.ism.constraint;

/**
 * thrown when the manufacturer does not allow a module or feature to run
 */
public class RestrictionError extends Error {

	private static final long serialVersionUID = 1L;

	private String feature;

	public RestrictionError(String message, String feature) {
		super(message);
		this.feature = feature;
	}

	public String getFeature() {
		return feature;
	}
}
