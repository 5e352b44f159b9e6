/*
 * Supplies the branding, dialogs and setting overrides that the rest of the application reads
 * through the Manufacturer interface, and decides whether the program may run. Most getters return
 * fixed constants. The mail body is built only when initialise runs, and getProperty answers from
 * a small fixed table. assertAllowedToRun refuses any named module; otherwise it requires an
 * attached PC/SC reader whose name prefix hashes to a stored digest, which isBit4idTerminalPresent
 * checks by scanning the terminal list.
 */
package es.evsabex.ism.manufacturer.bit4id;

import com.itextpdf.text.Image;

import es.evsabex.ism.constraint.RestrictionError;
import es.evsabex.ism.gui.Bit4idAbout;
import es.evsabex.ism.gui.InfoDialog;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.manufacturer.Manufacturer;

import java.awt.Frame;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JDialog;

public class Bit4Id implements Manufacturer {

	/* Brand name */
	public static final String BRAND = "Cardvendor";

	/* application name shown in dialogs */
	public static final String APPNAME = "PDFirma";

	/* name used in filename for config etc. */
	public static final String PROPNAME = APPNAME.toLowerCase();

	/* Brand website */
	public static final String URL = "http://www.cardvendor.example/";

	/* application version, shown in dialogs */
	public static final String APPVERSION = "2.0";

	public static final String COPYRIGHT = "(c) 2009 " + BRAND;

	/* the text for the "send per e-mail" e-mail */
	public String MAIL_BODY;

	/* override defaults */
	private final Properties PROPERTIES = new Properties();
	{
		// Only these four keys are overridden; getProperty returns null for any other name, as
		// Properties does for a missing key.
		PROPERTIES.setProperty("sig.Pdf.AddLogo", "false");
		PROPERTIES.setProperty("sig.Pdf.VisibleSignature", "true");
		PROPERTIES.setProperty("core.MessageStyle", "simple");
		PROPERTIES.setProperty("core.SignatureFormat", "PDF");
	}

	public void initialise(final boolean startupCheck) {
		// The localised template takes the URL and then the brand as its two format arguments;
		// until this runs, getMailBody returns null.
		MAIL_BODY = String.format(GetText.getString("BIT4ID.WEB_LINK"),
				URL,
				BRAND);
	}

	public String getName() {
		return Bit4Id.BRAND;
	}

	public String getCopyright() {
		return Bit4Id.COPYRIGHT;
	}

	public String getUrl() {
		return Bit4Id.URL;
	}

	public String getApplicationName() {
		return Bit4Id.APPNAME;
	}

	public String getVersion() {
		return Bit4Id.APPVERSION;
	}

	/**
	 * The product argument is ignored, so every product resolves to the brand site, including the
	 * support page that getSupportUrl requests.
	 */
	public String getProductUrl(final String product) {
		return URL;
	}

	public String getMailBody() {
		return MAIL_BODY;
	}

	public String getPropertiesName() {
		return PROPNAME;
	}

	public Image getLogoForPdf() {
		return null;
	}

	public String getSupportUrl() {
		return getProductUrl("support");
	}

	public String getProperty(final String name) {
		return PROPERTIES.getProperty(name);
	}
	
	public JDialog getAboutDialog(){
		JDialog dialog =  new Bit4idAbout(null, true);
		return dialog;
	}

	public JDialog getInfoDialog(Frame owner, String message, String title){
		// The title argument is not used; the dialog is always titled with the application name.
		JDialog dialog = new InfoDialog(owner, message, getApplicationName());
		return dialog;
	}

	public String[] getBackendAccount() {
		return null;
	}

	public JDialog getUpdateDialog(Frame owner, String message, String title) {
		return getInfoDialog(owner, message, title);
	}

	public void assertAllowedToRun(final String module) {
		// Any non-null module name is refused outright; only a null module goes on to the reader
		// check, which throws if no matching reader is attached.
		if (module != null) {
			throw new RestrictionError(
					GetText.getString("BIT4ID.RESTRICTED_FUNCTION"),
					"bit4id");
		}
		if (!isBit4idTerminalPresent()) {
			throw new RestrictionError(
					GetText.getString("BIT4ID.RESTRICTED_TERMINAL"),
					"bit4id");
		}
	}

	private boolean isBit4idTerminalPresent() {
		boolean foundBit4IdTerminal = false;

		final TerminalFactory factory = TerminalFactory.getDefault();

		try {
			/*
			 * test all sCard terminals to determine if a certain
			 * pcsc-name representing a supported sCard reader device is
			 * available
			 */
			final List<CardTerminal> terminals = factory.terminals().list();
			for (final Iterator<CardTerminal> i = terminals.iterator(); i.hasNext();) {
				final CardTerminal terminal = i.next();
				// Only the first 10 characters of the reader name are hashed. A shorter name makes
				// substring throw, and the catch below then turns the whole scan into false, even
				// if a later reader would have matched.
				final String name = terminal.getName().substring(0, 10);

				final MessageDigest md = MessageDigest.getInstance("MD5");

				// getBytes uses the platform default charset, and the 16-byte MD5 digest is
				// compared byte for byte with the stored constant.
				final byte[] value = md.digest(name.getBytes());

				foundBit4IdTerminal = Arrays.equals(value, CODE_SPACESHIP);
				if (foundBit4IdTerminal) {
					break;
				}
			}

		} catch (final Exception e) {
			// Any failure, such as no PC/SC service, no terminal list or no MD5 provider, is
			// reported as no supported reader present.
			foundBit4IdTerminal = false;
		}

		return foundBit4IdTerminal;
	}

	/*
	 * this is the MD5-hash of the 10-character pcsc-name prefix that a
	 * supported sCard reader device takes.
	 */
	private static byte[] CODE_SPACESHIP = new byte[]{
			-0x25, -0x61,  0x27,  0x78,
			 0x29,  0x0a,  0x07,  0x1e,
			-0x7c,  0x44,  0x34,  0x04,
			-0x16,  0x7a, -0x44, -0x06
	};
}
