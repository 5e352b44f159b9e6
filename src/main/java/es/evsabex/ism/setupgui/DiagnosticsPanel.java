package es.evsabex.ism.setupgui;

import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.licenseutils.SanityDiagnostics;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Page that shows the SanityDiagnostics report (system, settings, certificates, licences). It saves
 * nothing and has no buttons.
 */
public class DiagnosticsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public DiagnosticsPanel() {
		initComponents();
		this.txtReport.setText(getReport());
		this.txtReport.setCaretPosition(0);
	}

	/**
	 * Runs the check; if it fails, its error is shown after what was reported so far.
	 */
	private String getReport() {
		SanityDiagnostics diagnostics = new SanityDiagnostics();
		try {
			diagnostics.run();
			return diagnostics.getOutput();
		} catch (Exception e) {
			return diagnostics.getOutput() + e.toString();
		}
	}

	private void initComponents() {
		SetupPageTitle pnlTitle = new SetupPageTitle();
		this.txtReport = new JTextArea();

		setLayout(new BorderLayout());
		pnlTitle.setTitle(Messages.getString("DiagnosticsPanel.pnlPageTitle.title")); // NOI18N
		add(pnlTitle, BorderLayout.NORTH);

		this.txtReport.setEditable(false);
		this.txtReport.setLineWrap(true);
		this.txtReport.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
		add(new JScrollPane(this.txtReport), BorderLayout.CENTER);
	}

	private JTextArea txtReport;
}
