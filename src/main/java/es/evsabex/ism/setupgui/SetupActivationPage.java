/*
 * Setup wizard page that takes an activation code and fetches a license for it. isPageValid
 * accepts an empty code or one that License.isValidCode approves, and doPageOkOrApply returns
 * early for an empty code so the page can be skipped. Otherwise processActivationCode has a
 * backend Client generate the license into the user's home directory, copies it to core.LicenseDir
 * as <code>.lic, and reloads the code panel's license table. Progress and failures are shown as
 * the bottom panel's info text, and the bottom panel's action events are passed on to outside
 * listeners through an EventForwarder.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.backendclient.Client;
import es.evsabex.ism.backendclient.ClientFactory;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.SysUtils;
import es.evsabex.ism.core.general.SysUtilsException;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.license.License;
import es.evsabex.restclient.CannotWriteLicenseException;
import es.evsabex.restclient.ClientException;
import es.evsabex.restclient.HttpNotFound;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modulo que muestra el panel de activacion de la licencia-
 */
public class SetupActivationPage extends JPanel implements SetupPage {

	private static final long serialVersionUID = 1L;

	/** Constructor */
	public SetupActivationPage() {
		initComponents();
	}

	/**
	 * Registra un listener de ActionListener para recibir eventos
	 * 
	 * @param l
	 *            objeto que implementa el ActionListener
	 */
	public void addActionListener(ActionListener l) {
		forwarder.addActionListener(l);
	}

	/**
	 * Desregistra un listener registrado con addActionListener
	 * 
	 * @param l
	 *            listener a desregistrar
	 */
	public void removeActionListener(ActionListener l) {
		forwarder.removeActionListener(l);
	}

	/**
	 * 
	 * @param code
	 *            Codigo de activacion
	 * @return true si el proceso ha sido exitoso
	 */
	private boolean processActivationCode(String code) {
		String tempFileName;
		String home;
		Client act = null;
		boolean succeeded = false;

		// The info text names the code before any network call. Every later path, success or any
		// caught exception, overwrites it with the outcome.
		pnlPageBottom.setInfoText(String.format(
				Messages.getString("SetupActivationPage.Downloading_license"), //$NON-NLS-1$
				code));
		try {
			home = System.getProperty("user.home"); //$NON-NLS-1$
			
			act = ClientFactory.createClient(); 
			// The user's home directory is where the client places the downloaded file.
			// generateLicense returns that file's name, which is then copied.
			act.setDownloadDirectory(new File(home));
			
			tempFileName = act.generateLicense(code);

			// intentar copiar el archivo en su destino
			File licenseDir = ISMPreferences.getInstance().getPathProperty(
					"core.LicenseDir"); //$NON-NLS-1$
			// For a license directory /opt/lic and code ABC on a system whose separator is "/",
			// this gives "/opt/lic/ABC.lic".
			String destFileName = String.format("%1$s%2$s%3$s.lic", //$NON-NLS-1$
					licenseDir.getAbsolutePath(), File.separator, code);
			SysUtils.copyFile(tempFileName, destFileName);
			// Reached only after the copy returns, so any exception from the client, preferences
			// or copy leaves the result false.
			succeeded = true;
			pnlPageBottom.setInfoText(String.format(Messages
					.getString("SetupActivationPage.Successful_download"), //$NON-NLS-1$
					destFileName));
			pnlActCode.reloadLicenseTable();
		} catch (HttpNotFound e) {
			pnlPageBottom.setInfoText(String.format(Messages.getString("SetupActivationPage.Invalid_code"), //$NON-NLS-1$
					code), e);
		} catch (CannotWriteLicenseException e) {
			pnlPageBottom.setInfoText(e.toString());
		} catch (ClientException e) {
			pnlPageBottom.setInfoText(e.getMessage());
		} catch (SysUtilsException e) {
			pnlPageBottom.setInfoText(e.getMessage());
		} catch (Throwable e) {
			// The last catch takes any remaining Throwable, errors included, so this method never
			// throws to the wizard. It passes the exception along with its message, which may be
			// null.
			pnlPageBottom.setInfoText(e.getMessage(), e);
		}

		return succeeded;
	}

	/**
	 * The info text is changed only on failure. A valid or empty code leaves the current message
	 * as it is.
	 */
	public boolean isPageValid() {
		String code = pnlActCode.getCode();
		boolean isValid = ActivationCodePanel.isEmptyCode(code)
				|| License.isValidCode(code);
		if (!isValid)
			pnlPageBottom.setInfoText(String.format(Messages
					.getString("SetupActivationPage.Invalid_code"), //$NON-NLS-1$
					code));
		return isValid;
	}

	/**
	 * A dialog appears only on OK; Apply reports only through the info text. The return value is
	 * true for an empty code and otherwise follows processActivationCode.
	 */
	public boolean doPageOkOrApply(boolean isOk) {
		String code = pnlActCode.getCode();

		// si no hay codigo de activacion, volver
		// de este modo, la pagina de activacion puede ser ignorada
		if (ActivationCodePanel.isEmptyCode(code))
			return true;

		boolean succeeded = processActivationCode(code);
		if (succeeded && isOk)
			JOptionPane
					.showMessageDialog(
							this,
							Messages
									.getString("SetupActivationPage.Congrats_etc"), //$NON-NLS-1$
							Messages
									.getString("SetupActivationPage.Product_activation"), //$NON-NLS-1$
							JOptionPane.INFORMATION_MESSAGE);
		return succeeded;
	}

	// ////////////////////////////////////////////////////////////////////////
	// miembros privados
	private final EventForwarder forwarder = new EventForwarder(this);

	// ////////////////////////////////////////////////////////////////////////
	// controles de Swing

	private ActivationCodePanel pnlActCode;
	private SetupPageBottom pnlPageBottom;
	private SetupPageTitle pnlPageTitle;

	private void initComponents() {
		this.pnlPageTitle = new SetupPageTitle();
		this.pnlActCode = new ActivationCodePanel();
		this.pnlPageBottom = new SetupPageBottom();

		// Minimum, preferred and maximum size are all 320×320, which fixes the page at that size
		// under a layout that honours them.
		setMaximumSize(new Dimension(320, 320));
		setMinimumSize(new Dimension(320, 320));
		setPreferredSize(new Dimension(320, 320));
		setLayout(new BorderLayout());
		
		ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
		
		this.pnlPageTitle
				.setTitle(bundle.getString("SetupActivationPage.pnlPageTitle.title")); // NOI18N
		// "First", "Center" and "South" are the BorderLayout constraint strings for the top,
		// middle and bottom areas.
		add(this.pnlPageTitle, "First");
        add(this.pnlActCode, "Center");
        this.pnlPageBottom.setInfoText(bundle.getString("SetupActivationPage.pnlPageBottom.infoText")); // NOI18N
        this.pnlPageBottom.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    SetupActivationPage.this.pnlPageBottomActionPerformed(evt);
                }
            });
        add(this.pnlPageBottom, "South");
	}

	private void pnlPageBottomActionPerformed(ActionEvent evt) {
		// Hands each bottom-panel action to the forwarder, which reaches the listeners registered
		// through addActionListener.
		this.forwarder.actionPerformed(evt);
	}
}
