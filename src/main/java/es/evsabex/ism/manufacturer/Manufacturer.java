package es.evsabex.ism.manufacturer;

import com.itextpdf.text.Image;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * manufacturer control: characteristics and constraints
 * related to manufacturer represented by this class
 */
public interface Manufacturer {
	
	/**
	 * context names a caller can pass where a context string is taken
	 */
	static final String CONTEXT_ABOUT = "ABOUT";
	static final String CONTEXT_PDF = "PDF";
	static final String CONTEXT_MAIL = "MAIL";
	
	
	public void initialise(boolean isInProduction);

	/**
	 * throws a RestrictionError if the running module is not enabled
	 * 
	 * @param moduleName
	 */
	public void assertAllowedToRun(String moduleName);

	public String getName();

	public String getApplicationName();

	public String getVersion();
	
	public String getPropertiesName();

	public String getCopyright();

	public String getUrl();

	/**
	 * the Forbidden implementation returns null for every context, so callers must handle a
	 * missing url
	 */
	public String getProductUrl(String context);

	public String getProperty(String key);

	public String getMailBody();
	
	public JDialog getAboutDialog();
	
	public Image getLogoForPdf();

	public String getSupportUrl();

	/**
	 * access keys for the backend client
	 */
	public String[] getBackendAccount();

	public JDialog getInfoDialog(Frame owner, String message, String title);

	public JDialog getUpdateDialog(Frame owner, String message, String title);

}
