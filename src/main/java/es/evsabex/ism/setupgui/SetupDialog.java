/*
 * Hosts the setup pages as tabs of one modal dialog. initComponents creates every page, gives each
 * a PageName key through setName and adds it as a tab. selectPage and hidePage later find tabs by
 * comparing that component name, so the keys set there and the strings passed in must match. The
 * constructor then appends the application name and version to the title and drops two pages when
 * the manufacturer check in ManufacturerFactory returns false. Button events forwarded from the
 * pages reach pageActionPerformed, which closes the dialog.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JTabbedPane;

public class SetupDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys used both as tab component names and as arguments to selectPage and hidePage; a page
	 * can only be found by those methods if its setName call in initComponents uses one of these
	 * strings.
	 */
	class PageName {

		public static final String SIGNATURE_OPTIONS = "signature_options";
		public static final String DEVICES = "devices";
		public static final String VISIBLE_OPTIONS = "visible";
		public static final String SIGNLOOP = "signloop";
		public static final String ACTIVATION = "activation";
		public static final String NETWORK = "network";
		public static final String PORTASIGMA = "portasigma";
		public static final String DIAGNOSTICS = "diagnostics";
		public static final String DELIVER = "deliver";

	}

	public SetupDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();

		// The title is built after initComponents so the bundle title set there becomes the first
		// part; for example a bundle title "Setup", name "App" and version "2" give "Setup - App
		// 2".
		Manufacturer m = ManufacturerFactory.getInstance();
		String title = String.format("%1$s - %2$s %3$s", this.getTitle(),
				m.getApplicationName(),
				m.getVersion());
		this.setTitle(title);
		this.toFront();

		// Removing tabs shifts the indices of every later tab, so pages should be addressed by
		// name through selectPage rather than by index.
		if (!ManufacturerFactory.isEvsabex()) {
			this.hidePage(PageName.PORTASIGMA);
			this.hidePage(PageName.SIGNLOOP);
		}

	}

	/**
	 * Selects the first tab whose component name equals pageName. A null name returns at once, and
	 * an unknown or already hidden name leaves the current selection unchanged.
	 */
	public void selectPage(String pageName) {

		if (pageName == null) {
			return;
		}

		for (int i = 0; i < this.tabSetupPages.getTabCount(); i++) {
			Component tab = this.tabSetupPages.getComponentAt(i);
			if (pageName.equals(tab.getName())) {
				this.tabSetupPages.setSelectedIndex(i);
				break;
			}
		}

	}

	/**
	 * Removes only the first tab whose component name equals pageName and does nothing if none
	 * matches, as when the page was already hidden. pageName must not be null because equals is
	 * called on it.
	 */
	public void hidePage(String pageName) {

		for (int i = 0; i < this.tabSetupPages.getTabCount(); i++) {
			Component tab = this.tabSetupPages.getComponentAt(i);
			if (pageName.equals(tab.getName())) {
				tab.setVisible(false);
				this.tabSetupPages.remove(tab);
				break;
			}
		}
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		this.tabSetupPages = new JTabbedPane();
		this.pageSignatureOptions = new es.evsabex.ism.setupgui.SetupSignatureOptionsPage();
		this.pageVisibleOptions = new es.evsabex.ism.setupgui.SetupVisibleOptionsPage();
		this.pageKeystore = new es.evsabex.ism.setupgui.SetupKeystorePage();
		this.pageActivation = new es.evsabex.ism.setupgui.SetupActivationPage();
		this.pageProxy = new es.evsabex.ism.setupgui.SetupProxyPage();
		this.pageSignLoop = new es.evsabex.ism.setupgui.SetupSignLoopPage();
		this.pagePortasigma = new es.evsabex.ism.setupgui.SetupPortasigmaPage();
		this.pageDiagnostics = new es.evsabex.ism.setupgui.DiagnosticsPanel();
		this.pageDeliver = new es.evsabex.ism.setupgui.SetupDeliverPage();

		// Closing through the window frame disposes the dialog, the same end state
		// pageActionPerformed reaches.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages"); // NOI18N
		this.setTitle(bundle.getString("SetupDialog.title")); // NOI18N
		this.setLocationByPlatform(true);
		this.setMinimumSize(new java.awt.Dimension(480, 580));
		// Forces modality, so the dialog is modal whatever value the constructor's modal argument
		// had.
		this.setModal(true);
		this.setName("setupDialog"); // NOI18N

		this.tabSetupPages.setMinimumSize(new java.awt.Dimension(320, 320));
		this.tabSetupPages
				.setPreferredSize(new java.awt.Dimension(320, 320));

		// Tab order follows the addTab calls below: signature options, visible options, devices,
		// activation, network, sign loop, the PageName.PORTASIGMA page, deliver, and diagnostics
		// last.
		this.pageSignatureOptions.setName(PageName.SIGNATURE_OPTIONS); // NOI18N
		// Each page except diagnostics routes its forwarded button events into
		// pageActionPerformed.
		this.pageSignatureOptions
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pageActionPerformed(evt);
					}
				});
		this.tabSetupPages.addTab(bundle.getString("SetupDialog.pageSignatureOptions.TabConstraints.tabTitle"), this.pageSignatureOptions); // NOI18N

		this.pageVisibleOptions.setName(PageName.VISIBLE_OPTIONS); // NOI18N
		this.pageVisibleOptions
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pageActionPerformed(evt);
					}
				});
		this.tabSetupPages.addTab(bundle.getString("SetupDialog.pageVisibleOptions.TabConstraints.tabTitle"), this.pageVisibleOptions); // NOI18N

		this.pageKeystore.setName(PageName.DEVICES); // NOI18N
		this.pageKeystore
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pageActionPerformed(evt);
					}
				});
		this.tabSetupPages.addTab(bundle.getString("SetupDialog.pageKeystore.TabConstraints.tabTitle"), this.pageKeystore); // NOI18N

		this.pageActivation.setName(PageName.ACTIVATION); // NOI18N
		this.pageActivation
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pageActionPerformed(evt);
					}
				});
		this.tabSetupPages.addTab(bundle.getString("SetupDialog.pageActivation.TabConstraints.tabTitle"), this.pageActivation); // NOI18N

		this.pageProxy.setName(PageName.NETWORK); // NOI18N
		this.pageProxy.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pageActionPerformed(evt);
			}
		});
		this.tabSetupPages.addTab(bundle.getString("SetupDialog.pageProxy.TabConstraints.tabTitle"), this.pageProxy); // NOI18N

		this.pageSignLoop.setName(PageName.SIGNLOOP); // NOI18N
		this.pageSignLoop
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pageActionPerformed(evt);
					}
				});
		this.tabSetupPages.addTab(bundle.getString("SetupDialog.pageSignLoop.TabConstraints.tabTitle"), this.pageSignLoop); // NOI18N

		this.pagePortasigma.setName(PageName.PORTASIGMA); // NOI18N
		this.pagePortasigma
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pageActionPerformed(evt);
					}
				});
		this.tabSetupPages.addTab(bundle.getString("SetupDialog.pagePortasigma.TabConstraints.tabTitle"), this.pagePortasigma); // NOI18N

		this.pageDeliver.setName(PageName.DELIVER); // NOI18N
		this.pageDeliver
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						pageActionPerformed(evt);
					}
				});
		this.tabSetupPages.addTab(bundle.getString("SetupDialog.pageDeliver.TabConstraints.tabTitle"), this.pageDeliver); // NOI18N

		// The diagnostics page gets no action listener, so nothing on it reaches
		// pageActionPerformed.
		this.pageDiagnostics.setName(PageName.DIAGNOSTICS); // NOI18N
		this.tabSetupPages.addTab(bundle.getString("SetupDialog.pageDiagnostics.TabConstraints.tabTitle"), this.pageDiagnostics); // NOI18N

		// Placed at BorderLayout center so the tab pane takes all space beyond its 320 by 320
		// minimum inside the dialog's 480 by 580 minimum.
		this.getContentPane().add(this.tabSetupPages,
				java.awt.BorderLayout.CENTER);

		this.tabSetupPages.getAccessibleContext().setAccessibleName(
				bundle.getString("SetupDialog.tabSetupPages.AccessibleContext.accessibleName")); // NOI18N
	}

	/**
	 * Any action forwarded by a page closes the dialog; in the pages shown here the bottom bar
	 * attaches the forwarding listener to its Apply, OK and Cancel buttons, so each of the three
	 * ends here. Hiding before dispose releases any modal setVisible(true) call waiting on the
	 * dialog.
	 */
	private void pageActionPerformed(java.awt.event.ActionEvent evt) {

		this.setVisible(false);
		this.dispose();
	}

	// Variables declaration - do not modify
	es.evsabex.ism.setupgui.SetupActivationPage pageActivation;
	/**
	 * Package-private, so other classes in the setupgui package can reach these pages directly.
	 */
	es.evsabex.ism.setupgui.SetupDeliverPage pageDeliver;
	es.evsabex.ism.setupgui.DiagnosticsPanel pageDiagnostics;
	es.evsabex.ism.setupgui.SetupKeystorePage pageKeystore;
	es.evsabex.ism.setupgui.SetupPortasigmaPage pagePortasigma;
	es.evsabex.ism.setupgui.SetupProxyPage pageProxy;
	es.evsabex.ism.setupgui.SetupSignLoopPage pageSignLoop;
	es.evsabex.ism.setupgui.SetupSignatureOptionsPage pageSignatureOptions;
	es.evsabex.ism.setupgui.SetupVisibleOptionsPage pageVisibleOptions;
	javax.swing.JTabbedPane tabSetupPages;
	// End of variables declaration

	public static void main(String args[]) {
		/* Create and display the dialog */
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {

				// Runs on the event dispatch thread through invokeLater; the look and feel is set
				// before the dialog is constructed so its components are created with it.
				GuiCommons.setNativeLookAndFeel();

				// A throwaway JFrame serves as parent when the dialog is started on its own.
				SetupDialog dialog = new SetupDialog(new javax.swing.JFrame(),
						true);

				GuiCommons.showTerminalDialog(dialog);
			}
		});
	}
}
