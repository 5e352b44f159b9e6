/*
 * Edits the visible PDF signature settings. The constructor builds the widgets, then
 * loadPreferences fills them from a VisibleSignatureOptions built on the stored preferences, or
 * from the defaults. Sizes are shown as plain numbers with one decimal. isPageValid parses the
 * number fields and checks the image file, and doPageOkOrApply writes every value, sizes with "mm"
 * appended, through SetupUtils.savePreferences in one call. Bottom-panel buttons reach these two
 * methods through an EventForwarder.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.sig.formats.VisibleSignatureOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Page for the visible PDF signature: the sig.Pdf.VisibleSignature* and sig.Pdf.SignaturePosition
 * keys read by VisibleSignatureOptions. Sizes are shown and saved in millimetres ("20mm").
 */
public class SetupVisibleOptionsPage extends JPanel implements SetupPage {

	private static final long serialVersionUID = 1L;

	/** Stored values of sig.Pdf.SignaturePosition, in the order of the page combo box. */
	private static final String[] PAGES = { ISMPreferences.POSITION_FIRST_PAGE,
			ISMPreferences.POSITION_LAST_PAGE, ISMPreferences.POSITION_ALL_PAGES };

	/**
	 * Stays null if ISMPreferences.getInstance throws in loadPreferences; doPageOkOrApply passes
	 * it on as it is.
	 */
	private ISMPreferences prefs;

	public SetupVisibleOptionsPage() {
		// loadPreferences writes into the widgets, so initComponents has to create them first.
		initComponents();
		loadPreferences();
	}

	/**
	 * The forwarder calls isPageValid and then doPageOkOrApply for OK or Apply, and passes OK and
	 * Cancel on to the listeners added here.
	 */
	private final EventForwarder forwarder = new EventForwarder(this);

	public void addActionListener(ActionListener l) {
		this.forwarder.addActionListener(l);
	}

	public void removeActionListener(ActionListener l) {
		this.forwarder.removeActionListener(l);
	}

	/**
	 * Missing keys show the VisibleSignatureOptions defaults. If the preferences cannot be read,
	 * the defaults stay.
	 */
	private void loadPreferences() {
		// The defaults are built before the try, so the widgets are filled even when reading the
		// preferences fails.
		VisibleSignatureOptions options = new VisibleSignatureOptions();
		try {
			this.prefs = ISMPreferences.getInstance();
			// If getInstance succeeds but this constructor throws, prefs is set while the widgets
			// show the defaults.
			options = new VisibleSignatureOptions(this.prefs);
		} catch (Exception e) {
			// Keep the defaults
		}
		this.chkActive.setSelected(options.isActive());
		// If the stored page matches no PAGES entry, the combo keeps its first item, "first page".
		for (int i = 0; i < PAGES.length; i++) {
			if (PAGES[i].equals(options.getPage())) {
				this.cmbPage.setSelectedIndex(i);
			}
		}
		// Each size is shown in millimetres with one decimal, for example 20 as "20.0".
		this.txtX.setText(mm(options.getMMLocationX()));
		this.txtY.setText(mm(options.getMMLocationY()));
		this.txtWidth.setText(mm(options.getMMWidth()));
		this.txtHeight.setText(mm(options.getMMHeight()));
		this.txtOffsetX.setText(mm(options.getMMOffsetX()));
		this.txtOffsetY.setText(mm(options.getMMOffsetY()));
		this.chkInfo.setSelected(options.isInfo());
		this.chkUseImage.setSelected(options.isUseImage());
		// A missing image path is shown as an empty field.
		this.txtImage.setText(options.getImagePath() == null ? "" : options.getImagePath());
	}

	private static String mm(float value) {
		// Locale.ROOT always gives a dot as the decimal separator, which Float.parseFloat in
		// checkNumber accepts back; a comma locale would produce "20,0", which would fail
		// validation.
		return String.format(Locale.ROOT, "%.1f", value);
	}

	/**
	 * Every size must be a number (X and Y may be negative: measured from the right or top),
	 * width and height above zero, and the image must exist when it is used. Wrong labels turn
	 * red.
	 */
	@Override
	public boolean isPageValid() {
		// The checks are combined with &= rather than &&, so every field is checked and every
		// wrong label turns red, not only the first.
		boolean valid = checkNumber(this.lblX, this.txtX, false);
		valid &= checkNumber(this.lblY, this.txtY, false);
		valid &= checkNumber(this.lblWidth, this.txtWidth, true);
		valid &= checkNumber(this.lblHeight, this.txtHeight, true);
		valid &= checkNumber(this.lblOffsetX, this.txtOffsetX, false);
		valid &= checkNumber(this.lblOffsetY, this.txtOffsetY, false);
		// The image path is checked only when the image is used; otherwise the check box goes back
		// to black.
		boolean imageOk = !this.chkUseImage.isSelected() || new File(this.txtImage.getText()).isFile();
		this.chkUseImage.setForeground(imageOk ? Color.BLACK : Color.RED);
		valid &= imageOk;

		this.pnlBottom.setInfoText(Messages.getString(valid ? "CONFIGURATION_DATA_OK"
				: "THE_HIGHLIGHTED_FIELDS_HAVE_ERRORS"));
		return valid;
	}

	private boolean checkNumber(JLabel label, JTextField field, boolean positive) {
		boolean valid;
		try {
			// Plain numbers only: " -15 " and "20.5" pass, but "20mm" throws
			// NumberFormatException, since the unit is added on save.
			float value = Float.parseFloat(field.getText().trim());
			// For width and height, 0 and negatives fail; X, Y and the offsets accept any number,
			// for example -15.
			valid = !positive || value > 0;
		} catch (NumberFormatException e) {
			valid = false;
		}
		label.setForeground(valid ? Color.BLACK : Color.RED);
		return valid;
	}

	@Override
	public boolean doPageOkOrApply(boolean isOk) {
		// All values are collected first and saved in one call, so either every key is written or
		// the error below is shown.
		Properties props = new Properties();
		props.put(VisibleSignatureOptions.ACTIVE, Boolean.toString(this.chkActive.isSelected()));
		// The combo index maps straight to PAGES, so the combo items and PAGES must stay in the
		// same order.
		props.put(VisibleSignatureOptions.PAGE, PAGES[this.cmbPage.getSelectedIndex()]);
		// The trimmed text is saved as typed plus the unit, so "20" is stored as "20mm" and "7.25"
		// as "7.25mm".
		props.put(VisibleSignatureOptions.X, this.txtX.getText().trim() + "mm");
		props.put(VisibleSignatureOptions.Y, this.txtY.getText().trim() + "mm");
		props.put(VisibleSignatureOptions.WIDTH, this.txtWidth.getText().trim() + "mm");
		props.put(VisibleSignatureOptions.HEIGHT, this.txtHeight.getText().trim() + "mm");
		props.put(VisibleSignatureOptions.OFFX, this.txtOffsetX.getText().trim() + "mm");
		props.put(VisibleSignatureOptions.OFFY, this.txtOffsetY.getText().trim() + "mm");
		props.put(VisibleSignatureOptions.INFO, Boolean.toString(this.chkInfo.isSelected()));
		props.put(VisibleSignatureOptions.USE_IMAGE, Boolean.toString(this.chkUseImage.isSelected()));
		// The image path is saved even when the image is unused, and unlike the sizes it is not
		// trimmed.
		props.put(VisibleSignatureOptions.IMAGE, this.txtImage.getText());

		boolean success;
		try {
			SetupUtils.savePreferences(this.prefs, null, props);
			success = true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, Messages.getString("ProxyPanel.ERROR") + e.toString(),
					Messages.getString("SetupVisibleOptionsPage.pnlPageTitle.title"), JOptionPane.ERROR_MESSAGE);
			success = false;
		}
		return success;
	}

	private void initComponents() {
		this.pnlTitle = new SetupPageTitle();
		this.pnlBottom = new SetupPageBottom();
		JPanel pnlOptions = new JPanel(new GridBagLayout());

		setLayout(new BorderLayout());
		this.pnlTitle.setTitle(Messages.getString("SetupVisibleOptionsPage.pnlPageTitle.title")); // NOI18N
		add(this.pnlTitle, BorderLayout.NORTH);

		this.chkActive = new JCheckBox(Messages.getString("SetupVisibleOptionsPage.chkActive.text"));
		addRow(pnlOptions, 0, this.chkActive, null, null);

		// These three items correspond by position to POSITION_FIRST_PAGE, POSITION_LAST_PAGE and
		// POSITION_ALL_PAGES in PAGES.
		this.cmbPage = new JComboBox<String>(new String[] {
				Messages.getString("SetupVisibleOptionsPage.page.first"),
				Messages.getString("SetupVisibleOptionsPage.page.last"),
				Messages.getString("SetupVisibleOptionsPage.page.all") });
		addRow(pnlOptions, 1, new JLabel(Messages.getString("SetupVisibleOptionsPage.lblPage.text")), this.cmbPage, null);

		this.lblX = new JLabel(Messages.getString("SetupVisibleOptionsPage.lblX.text"));
		this.txtX = new JTextField(6);
		addRow(pnlOptions, 2, this.lblX, this.txtX, null);
		this.lblY = new JLabel(Messages.getString("SetupVisibleOptionsPage.lblY.text"));
		this.txtY = new JTextField(6);
		addRow(pnlOptions, 3, this.lblY, this.txtY, null);
		this.lblWidth = new JLabel(Messages.getString("SetupVisibleOptionsPage.lblWidth.text"));
		this.txtWidth = new JTextField(6);
		addRow(pnlOptions, 4, this.lblWidth, this.txtWidth, null);
		this.lblHeight = new JLabel(Messages.getString("SetupVisibleOptionsPage.lblHeight.text"));
		this.txtHeight = new JTextField(6);
		addRow(pnlOptions, 5, this.lblHeight, this.txtHeight, null);
		this.lblOffsetX = new JLabel(Messages.getString("SetupVisibleOptionsPage.lblOffsetX.text"));
		this.txtOffsetX = new JTextField(6);
		addRow(pnlOptions, 6, this.lblOffsetX, this.txtOffsetX, null);
		this.lblOffsetY = new JLabel(Messages.getString("SetupVisibleOptionsPage.lblOffsetY.text"));
		this.txtOffsetY = new JTextField(6);
		addRow(pnlOptions, 7, this.lblOffsetY, this.txtOffsetY, null);

		this.chkInfo = new JCheckBox(Messages.getString("SetupVisibleOptionsPage.chkInfo.text"));
		addRow(pnlOptions, 8, this.chkInfo, null, null);

		this.chkUseImage = new JCheckBox(Messages.getString("SetupVisibleOptionsPage.chkUseImage.text"));
		this.txtImage = new JTextField(16);
		JButton btnImage = new JButton(Messages.getString("SetupVisibleOptionsPage.btnImage.text"));
		btnImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				chooseImage();
			}
		});
		// Only the image row fills all three columns: check box, path field and browse button.
		addRow(pnlOptions, 9, this.chkUseImage, this.txtImage, btnImage);
		add(pnlOptions, BorderLayout.CENTER);

		this.pnlBottom.setInfoText(Messages.getString("SetupVisibleOptionsPage.pnlPageBottom.infoText")); // NOI18N
		this.pnlBottom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				forwarder.actionPerformed(evt);
			}
		});
		add(this.pnlBottom, BorderLayout.SOUTH);
	}

	/** One grid row: a label or check box, then an optional field and an optional button. */
	private void addRow(JPanel panel, int row, java.awt.Component first, java.awt.Component field,
			java.awt.Component button) {
		GridBagConstraints gbc = new GridBagConstraints();
		// gridx is left at RELATIVE, so each component added to this row goes into the next
		// column.
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 12, 2, 4);
		// A component with no field spans all three columns, so a long check box label does not
		// widen the first column.
		gbc.gridwidth = field == null ? 3 : 1;
		panel.add(first, gbc);
		if (field != null) {
			gbc.gridwidth = 1;
			gbc.insets = new Insets(2, 4, 2, 4);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			panel.add(field, gbc);
		}
		if (button != null) {
			// The button keeps the field's narrower insets but must not stretch or take extra
			// width.
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			panel.add(button, gbc);
		}
	}

	private void chooseImage() {
		JFileChooser fc = new JFileChooser();
		// The chooser starts at the current path, if there is one.
		fc.setSelectedFile(new File(this.txtImage.getText()));
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// The chosen path goes through SetupUtils.filterFolderName before it is shown, and
			// later saved.
			this.txtImage.setText(SetupUtils.filterFolderName(fc.getSelectedFile().getAbsolutePath()));
		}
	}

	private JCheckBox chkActive;
	private JCheckBox chkInfo;
	private JCheckBox chkUseImage;
	private JComboBox<String> cmbPage;
	private JLabel lblHeight;
	private JLabel lblOffsetX;
	private JLabel lblOffsetY;
	private JLabel lblWidth;
	private JLabel lblX;
	private JLabel lblY;
	private SetupPageBottom pnlBottom;
	private SetupPageTitle pnlTitle;
	private JTextField txtHeight;
	private JTextField txtImage;
	private JTextField txtOffsetX;
	private JTextField txtOffsetY;
	private JTextField txtWidth;
	private JTextField txtX;
	private JTextField txtY;
}
