package es.evsabex.ism.license;

/**
 * A licence cannot be read, parsed, validated or written. The message is plain text (already
 * localised by the thrower), not a bundle key.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
