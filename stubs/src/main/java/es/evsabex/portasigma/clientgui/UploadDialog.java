// Stand-in for the PortaSigma client dialogs (es.evsabex.portasigma.clientgui, not served): only the members ISM calls.
package es.evsabex.portasigma.clientgui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import es.evsabex.portasigma.client.lib.CitizenIdValidator;

/**
 * Asks for the data of the document to upload (title, comments, reference) and its signers. A signer is added to
 * the list (Add signer, or Return in the citizen id field) only when the citizen id validator accepts the id; Return
 * elsewhere uploads.
 */
public class UploadDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JTextField txtTitle = field("title", 30);
    private final JTextField txtComments = field("comments", 30);
    private final JTextField txtReference = field("reference", 30);
    private final JTextField txtName = field("signerName", 20);
    private final JTextField txtEmail = field("signerEmail", 20);
    private final JTextField txtCountry = field("signerCountry", 4);
    private final JTextField txtCitizenId = field("signerCitizenId", 12);
    private final JLabel lblStatus = new JLabel(" ");
    private final DefaultTableModel signersModel = new DefaultTableModel(
            new String[] { "Name", "E-mail", "Country", "Citizen id" }, 0);
    private final List<Signer> signers = new ArrayList<Signer>();
    private CitizenIdValidator validator;
    private boolean ok;

    public UploadDialog(Frame parent, boolean modal, File file) {
        super(parent, "Upload to PortaSigma: " + file.getName(), modal);
        txtCountry.setText("ES");
        lblStatus.setName("status");

        JPanel document = new JPanel(new GridLayout(3, 2, 4, 4));
        document.setBorder(BorderFactory.createTitledBorder("Document"));
        document.add(new JLabel("Title:"));
        document.add(txtTitle);
        document.add(new JLabel("Comments:"));
        document.add(txtComments);
        document.add(new JLabel("Reference:"));
        document.add(txtReference);

        JPanel newSigner = new JPanel(new GridLayout(2, 4, 4, 4));
        newSigner.add(new JLabel("Name:"));
        newSigner.add(new JLabel("E-mail:"));
        newSigner.add(new JLabel("Country:"));
        newSigner.add(new JLabel("Citizen id:"));
        newSigner.add(txtName);
        newSigner.add(txtEmail);
        newSigner.add(txtCountry);
        newSigner.add(txtCitizenId);
        JTable table = new JTable(signersModel);
        table.setName("signers");
        JButton btnAdd = button("addSigner", "Add signer");
        btnAdd.addActionListener(e -> addSigner());
        txtCitizenId.addActionListener(e -> addSigner());
        JButton btnRemove = button("removeSigner", "Remove signer");
        btnRemove.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row >= 0) {
                signers.remove(row);
                signersModel.removeRow(row);
            }
        });
        JPanel signerButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        signerButtons.add(btnAdd);
        signerButtons.add(btnRemove);
        signerButtons.add(lblStatus);
        JPanel signersPanel = new JPanel(new BorderLayout(4, 4));
        signersPanel.setBorder(BorderFactory.createTitledBorder("Signers"));
        signersPanel.add(newSigner, BorderLayout.NORTH);
        signersPanel.add(signerButtons, BorderLayout.CENTER);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new java.awt.Dimension(500, 100));
        signersPanel.add(scroll, BorderLayout.SOUTH);

        JButton btnOk = button("ok", "Upload");
        btnOk.addActionListener(e -> {
            ok = true;
            dispose();
        });
        JButton btnCancel = button("cancel", "Cancel");
        btnCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        getContentPane().add(document, BorderLayout.NORTH);
        getContentPane().add(signersPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(btnOk);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    private static JTextField field(String name, int columns) {
        JTextField field = new JTextField(columns);
        field.setName(name);
        return field;
    }

    private static JButton button(String name, String text) {
        JButton button = new JButton(text);
        button.setName(name);
        return button;
    }

    /** Adds the typed signer when its citizen id passes the validator; otherwise says why in the status line. */
    private void addSigner() {
        String country = txtCountry.getText().trim();
        String citizenId = txtCitizenId.getText().trim();
        if (validator != null) {
            try {
                if (Arrays.asList(validator.validateId(country, citizenId)).contains(Boolean.FALSE)) {
                    lblStatus.setText("Citizen id " + citizenId + " is not valid for " + country);
                    return;
                }
            } catch (RuntimeException e) {
                lblStatus.setText("Citizen id not checked: " + e.getMessage());
                return;
            }
        }
        Signer signer = new Signer(txtName.getText().trim(), txtEmail.getText().trim(), country, citizenId);
        signers.add(signer);
        signersModel.addRow(new Object[] { signer.name, signer.email, signer.country, signer.citizenId });
        lblStatus.setText(" ");
        txtName.setText("");
        txtEmail.setText("");
        txtCitizenId.setText("");
        txtName.requestFocusInWindow();
    }

    public void setCitizenIdValidator(CitizenIdValidator validator) {
        this.validator = validator;
    }

    public boolean isOk() {
        return ok;
    }

    public String getDocTitle() {
        return txtTitle.getText();
    }

    public String getDocComments() {
        return txtComments.getText();
    }

    public String getDocReference() {
        return txtReference.getText();
    }

    public List<Signer> getSigners() {
        return signers;
    }
}
