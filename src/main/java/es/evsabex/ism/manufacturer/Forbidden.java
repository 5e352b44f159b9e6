/*
 * Implements Manufacturer as a blocking variant: assertAllowedToRun throws a RestrictionError
 * whatever module is named, initialise does nothing, and each getter returns null, so callers get
 * no usable manufacturer data from it.
 */
package es.evsabex.ism.manufacturer;

import com.itextpdf.text.Image;

import es.evsabex.ism.constraint.RestrictionError;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * ManufacturerFactory.setOEM("Forbidden") makes the factory load this class by name and build it
 * through its implicit public no-argument constructor.
 */
public class Forbidden implements Manufacturer {
	public String getName() {
		return null;
	}

	public void initialise(boolean isInProduction) {
	}

	/**
	 * The module name is ignored, so every call fails.
	 */
	public void assertAllowedToRun(String moduleName) {
		throw new RestrictionError("Incomplete installation of ISM/clicksign",
				null);
	}

	public String getApplicationName() {
		return null;
	}

	public String getVersion() {
		return null;
	}

	public String getProperty(String key) {
		return null;
	}

	public String getPropertiesName() {
		return null;
	}

	public String getCopyright() {
		return null;
	}

	public String getMailBody() {
		return null;
	}

	public String getUrl() {
		return null;
	}
	public String getProductUrl(String context) {
		return null;
	}
	
	public JDialog getAboutDialog() {
		return null;
	}

	public Image getLogoForPdf() {
		return null;
	}

	public String getSupportUrl() {
		return null;
	}

	public String[] getBackendAccount() {
		return null;
	}

	public JDialog getInfoDialog(Frame owner, String message, String title) {
		return null;
	}

	public JDialog getUpdateDialog(Frame owner, String message, String title) {
		return null;
	}
}
