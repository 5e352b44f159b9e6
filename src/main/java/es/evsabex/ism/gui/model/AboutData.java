package es.evsabex.ism.gui.model;

/**
 * What the about dialog shows: application name, version and an HTML text.
 */
public class AboutData {
	private final String application;
	private final String version;
	private final String html;

	public AboutData(String application, String version, String html) {
		this.application = application;
		this.version = version;
		this.html = html;
	}

	public String getApplication() {
		return application;
	}

	public String getVersion() {
		return version;
	}

	public String getHtml() {
		return html;
	}
}
