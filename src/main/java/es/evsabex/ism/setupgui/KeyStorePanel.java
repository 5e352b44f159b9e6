/*
 * Swing panel for editing the list of key stores used for signing and writing that list to
 * preferences. The KeyStoreListModel behind the list is the one shared state. The two add buttons
 * append entries built from a file chooser or from a PKCS#11 device dialog. The checkbox adds or
 * removes the entry whose setup value is CRYPTO_API_VALUE, and Remove deletes the selected entry
 * and then resyncs the checkbox. Selecting an entry shows its HTML details, and Test opens it as a
 * token inside an authenticated session. savePreferences turns every entry into a
 * core.KeyStore.<name> property and hands the whole set to SetupUtils.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.callbacks.CallbackRegistry;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.pki.KeyStoreBasedToken;
import javax.swing.filechooser.FileNameExtensionFilter;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.gui.JPkcs11DeviceChooser;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.gui.model.KeyStoreConfig;
import es.evsabex.ism.gui.model.KeyStoreListModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel never saves on its own; callers can read hasChanged to decide whether to call
 * savePreferences.
 */
public class KeyStorePanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
    public static final String TITLE = Messages.getString("KeyStorePanel.Title"); //$NON-NLS-1$
    public static final String CRYPTO_API_NAME = "Windows";    // Name of the key store
    /**
     * The checkbox entry is recognised only by this exact setup value, so an entry with any other
     * value never counts as the checkbox entry.
     */
    public static final String CRYPTO_API_VALUE = "CryptoAPI,";// Setup value for the key store

	/**
	 * Backs both the JList and savePreferences, so an entry added here shows in the list at once
	 * and is what gets saved.
	 */
	private final KeyStoreListModel keystoreList = new KeyStoreListModel();
	/**
	 * Set on every list selection change and on checkbox toggles that alter the list; this class
	 * never resets it to false.
	 */
	private boolean hasChanged = false;
	
	public KeyStorePanel() {
		initComponents();
        // This runs before the item listener is attached, so setting the initial checkbox state
        // does not add or remove a list entry.
        setCryptoApiCheckbox();
        chkUseCryptoApi.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent evt) {
                updateKeyStoreList(evt);
            }
        });
	}

    public boolean hasChanged() {
		return hasChanged;
	}

	/**
	 * Returns false after showing an error dialog if SetupUtils throws any exception; the list
	 * itself is left as it was in either case.
	 */
	public boolean savePreferences() {
		Properties props = new Properties();
		for (Enumeration<KeyStoreConfig> keyStores = keystoreList.elements(); keyStores.hasMoreElements();) {
			KeyStoreConfig cfg = keyStores.nextElement();
			// For example, an entry named myid gives the key core.KeyStore.myid. Two entries with
			// the same name map to one key, and the later one in list order wins.
			String propertyName = String.format("%1$s.%2$s", "core.KeyStore", cfg.getName());
			// Backslashes become forward slashes, so a value holding C:\certs\a.p12 is stored as
			// C:/certs/a.p12.
			String setupValue = cfg.getSetupValue().replaceAll("\\\\", "/");
			props.put(propertyName, setupValue);
		}
		boolean success;
		try {
			SetupUtils.savePreferences(ISMPreferences.getInstance(), "core.KeyStore.", props);
			success = true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, 
					Messages.getString("KeyStorePanel.ERROR") + e.toString(),  //$NON-NLS-1$
					TITLE, JOptionPane.ERROR_MESSAGE);
			success = false;
		}
		return success;
	}

	private void initComponents() {
        chkUseCryptoApi = new JCheckBox();
        pnlKeystores = new JPanel();
        scrList = new JScrollPane();
        lstKeyStores = new JList<>();
        scrDetails = new JScrollPane();
        txtDetails = new JTextPane();
        pnlButtons = new JPanel();
        btnAddID = new JButton();
        btnAddDevice = new JButton();
        btnRemove = new JButton();
        btnTest = new JButton();

        setBorder(null);
        setMinimumSize(new Dimension(400, 320));
        setPreferredSize(new Dimension(400, 320));
        setLayout(new BorderLayout());

        ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages"); // NOI18N
        chkUseCryptoApi.setText(bundle.getString("KeyStorePanel.chkUseCryptoApi.text")); // NOI18N
        chkUseCryptoApi.setMargin(new Insets(4, 4, 12, 4));
        add(chkUseCryptoApi, BorderLayout.PAGE_START);

        pnlKeystores.setBorder(BorderFactory.createTitledBorder(bundle.getString("KeyStorePanel.pnlKeystores.border.title"))); // NOI18N
        pnlKeystores.setLayout(new GridBagLayout());

        scrList.setMinimumSize(new Dimension(140, 160));
        scrList.setPreferredSize(new Dimension(140, 160));

        // The JList views keystoreList directly. Single selection keeps getSelectedIndex and
        // getSelectedValue unambiguous for Remove and Test.
        lstKeyStores.setModel(this.keystoreList);
        lstKeyStores.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstKeyStores.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent evt) {
                lstKeyStoresValueChanged(evt);
            }
        });
        scrList.setViewportView(lstKeyStores);
        // The list sits in column 0 with only vertical weight, so any extra width goes to the
        // details pane in column 1.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        pnlKeystores.add(scrList, gridBagConstraints);

        scrDetails.setMinimumSize(new Dimension(200, 160));
        scrDetails.setPreferredSize(new Dimension(200, 160));

        txtDetails.setBackground(SystemColor.control);
        // The HTML content type makes the markup from KeyStoreConfig.toHtml render instead of
        // showing as plain text.
        txtDetails.setContentType("text/html"); // NOI18N
        txtDetails.setEditable(false);
        txtDetails.setMinimumSize(new Dimension(6, 80));
        txtDetails.setPreferredSize(new Dimension(6, 80));
        scrDetails.setViewportView(txtDetails);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        pnlKeystores.add(scrDetails, gridBagConstraints);

        pnlButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 8));

        btnAddID.setText(bundle.getString("KeyStorePanel.btnAddID.text")); // NOI18N
        btnAddID.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddIDActionPerformed(evt);
            }
        });
        pnlButtons.add(btnAddID);

        btnAddDevice.setText(bundle.getString("KeyStorePanel.btnAddDevice.text")); // NOI18N
        btnAddDevice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddDeviceActionPerformed(evt);
            }
        });
        pnlButtons.add(btnAddDevice);

        btnRemove.setText(bundle.getString("KeyStorePanel.btnRemove.text")); // NOI18N
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        pnlButtons.add(btnRemove);

        btnTest.setText(bundle.getString("KeyStorePanel.btnTest.text")); // NOI18N
        btnTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTestActionPerformed(evt);
            }
        });
        pnlButtons.add(btnTest);

        // The button row sits in row 1 and spans both columns, under the list and the details
        // pane.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        pnlKeystores.add(pnlButtons, gridBagConstraints);

        add(pnlKeystores, BorderLayout.CENTER);
    }

    private void lstKeyStoresValueChanged(final ListSelectionEvent evt) {
        hasChanged = true;

        // Clearing first means that a selection which becomes empty, for example after Remove,
        // leaves the details pane blank.
        txtDetails.setText("");
        // The cast is needed because lstKeyStores is declared as a raw JList.
        KeyStoreConfig selectedKs = (KeyStoreConfig) lstKeyStores.getSelectedValue();
        if (selectedKs != null) {
            txtDetails.setText(selectedKs.toHtml());
        }
    }

    private void btnAddIDActionPerformed(final ActionEvent evt) {
        // Add a new PKCS#12 file
        chooseKeystoreFile(Messages.getString("KeyStorePanel.13"), //$NON-NLS-1$
                "p12,pfx", "PKCS12");  //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void btnRemoveActionPerformed(final ActionEvent evt) {
        // Remove selected item
        int selectedIndex = lstKeyStores.getSelectedIndex();
        // getSelectedIndex is -1 when nothing is selected, so the click then only resyncs the
        // checkbox.
        if (selectedIndex >= 0) {
            keystoreList.remove(selectedIndex);
        }
        // If the removed entry was the CryptoAPI one, the checkbox is unselected. The DESELECTED
        // event this fires finds no matching entry and changes nothing.
        setCryptoApiCheckbox();
    }

    private void btnAddDeviceActionPerformed(final ActionEvent evt) {
        // Add a new PKCS#11 device
        choosePkcs11Library();
    }

    private void btnTestActionPerformed(final ActionEvent evt) {
        KeyStoreConfig selectedKs = (KeyStoreConfig) lstKeyStores.getSelectedValue();
        if (selectedKs != null) {
            String testTitle = Messages.getString("KeyStorePanel.16") + selectedKs.getName(); //$NON-NLS-1$

            // Open the device
            try {
                // Only ISMException is handled below. If beginAuthenticatedSession throws,
                // endAuthenticatedSession is not called, because the inner try has not yet been
                // entered.
                KeyStoreBasedToken device = KeyStoreBasedToken.createInstance(selectedKs.getName(), selectedKs.getSetupValue());
                device.beginAuthenticatedSession();
                // The finally closes the session whether certificate loading, the selection
                // callback or the dialog fails.
                try {

                List<X509Certificate> certificates = device.getCertificates();
                // The certificates go to the registered selection callback and its result is not
                // used; reaching the next line is what counts as a passed test.
                CallbackRegistry.getInstance().selectCertificate(certificates);

                JOptionPane.showMessageDialog(this,
                        Messages.getString("KeyStorePanel.17"),            //$NON-NLS-1$
                        testTitle, JOptionPane.INFORMATION_MESSAGE);

                } finally {
                    device.endAuthenticatedSession();
                }

            } catch (ISMException ex) {
                JOptionPane.showMessageDialog(this,
                        Messages.getString("KeyStorePanel.18") + ex.getMessage(), //$NON-NLS-1$
                        Messages.getString("KeyStorePanel.19"), JOptionPane.ERROR_MESSAGE);      //$NON-NLS-1$

                // The exception is logged as well as shown, so the full exception is kept.
                GuiCommons.logException("Error testing " + selectedKs.getName(), ex);  //$NON-NLS-1$
            }
        }
    }

    private void updateKeyStoreList(final ItemEvent evt) {
        // DESELECTED removes one entry matching CRYPTO_API_VALUE if there is one. SELECTED appends
        // a fresh entry named CRYPTO_API_NAME.
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            KeyStoreConfig cryptoApiStore = this.keystoreList.findByValue(CRYPTO_API_VALUE);
            if (cryptoApiStore != null) {
                this.keystoreList.removeElement(cryptoApiStore);
                this.lstKeyStores.invalidate();
                this.hasChanged = true;
            }
        } else {
            KeyStoreConfig cryptoApiStore = new KeyStoreConfig(CRYPTO_API_NAME, CRYPTO_API_VALUE);
            this.keystoreList.addElement(cryptoApiStore);
            this.hasChanged = true;
        }
    }

    /**
     * Called at construction and after Remove. setSelected fires an item event only when the
     * checkbox state actually changes.
     */
    private void setCryptoApiCheckbox() {
        KeyStoreConfig cryptoApiStore = this.keystoreList.findByValue(CRYPTO_API_VALUE);
        this.chkUseCryptoApi.setSelected(cryptoApiStore != null);
    }

    private void chooseKeystoreFile(final String fileType, final String fileExt, final String ksType) {
        JFileChooser fc = new JFileChooser();
        // fileExt is comma separated, so "p12,pfx" becomes the two extensions p12 and pfx.
        fc.setFileFilter(new FileNameExtensionFilter(fileType, fileExt.split(","))); //$NON-NLS-1$ //$NON-NLS-2$

        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            String path = file.getAbsolutePath();
            String nameNoExt = getNameNoExtension(file);

            // The entry is named after the file without its last extension, and it keeps the
            // absolute path.
            KeyStoreConfig fsc = new KeyStoreConfig(nameNoExt, ksType, path);

            addKeystore(fsc);
        }
    }

    private void choosePkcs11Library() {
        // The dialog's parent is the nearest Frame that encloses this panel.
        Frame grandpaFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
        JPkcs11DeviceChooser fc = new JPkcs11DeviceChooser(grandpaFrame, true);
        GuiCommons.center(fc);
        fc.setVisible(true); // Note: This call is blocking

        boolean ok = fc.okPressed();
        if (ok) {
            File file = fc.getSelectedFile();
            String path = file.getAbsolutePath();

            String name = fc.getDeviceName();
            // An empty device name falls back to the file name without its extension, so
            // libtoken.so gives libtoken.
            if (name.equals("")) { //$NON-NLS-1$
                name = getNameNoExtension(file);
            }

            String slot = fc.getSlot();
            if (slot.equals("")) { //$NON-NLS-1$
                slot = "*";  //$NON-NLS-1$
            }

            // The setup value joins path and slot with a comma. An empty slot becomes *, so
            // /opt/lib/tok.so with no slot gives /opt/lib/tok.so,*.
            KeyStoreConfig fsc = new KeyStoreConfig(name, "PKCS11", path + "," + slot); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            addKeystore(fsc);
        }
    }

    private void addKeystore(final KeyStoreConfig fsc) {
        this.keystoreList.addElement(fsc);
        // Selecting the new entry scrolls it into view and fires the selection listener, which
        // shows its details and sets hasChanged.
        this.lstKeyStores.setSelectedValue(fsc, true);
    }

    private String getNameNoExtension(final File file) {
        String nameNoExt = file.getName();
        // The name is cut only at the last dot: my.id.p12 gives my.id, token stays token, and .p12
        // gives an empty name.
        int dotIndex = nameNoExt.lastIndexOf("."); //$NON-NLS-1$
        if (dotIndex >= 0) {
            nameNoExt = nameNoExt.substring(0, dotIndex);
        }
        return nameNoExt;
    }

    // Variables declaration - do not modify
    private JButton btnAddDevice;
    private JButton btnAddID;
    private JButton btnRemove;
    private JButton btnTest;
    private JCheckBox chkUseCryptoApi;
    /**
     * This is a raw JList, so values read from it must be cast to KeyStoreConfig.
     */
    private JList lstKeyStores;
    private JPanel pnlButtons;
    private JPanel pnlKeystores;
    private JScrollPane scrDetails;
    private JScrollPane scrList;
    private JTextPane txtDetails;
    // End of variables declaration
}
