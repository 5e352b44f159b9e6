// Stand-in for the PortaSigma client dialogs (es.evsabex.portasigma.clientgui, not served): only the members ISM calls.
package es.evsabex.portasigma.clientgui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Asks for the PortaSigma user and password the first time. */
public class FirstUsePortasigma extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JTextField txtUsername = new JTextField(20);
    private final JPasswordField txtPassword = new JPasswordField(20);
    private boolean ok;

    public FirstUsePortasigma(Frame parent, boolean modal) {
        super(parent, "Log in to PortaSigma", modal);
        txtUsername.setName("username");
        txtPassword.setName("password");
        JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.setBorder(BorderFactory.createTitledBorder("Your PortaSigma account"));
        fields.add(new JLabel("User:"));
        fields.add(txtUsername);
        fields.add(new JLabel("Password:"));
        fields.add(txtPassword);

        JButton btnOk = new JButton("OK");
        btnOk.setName("ok");
        btnOk.addActionListener(e -> {
            ok = true;
            dispose();
        });
        JButton btnCancel = new JButton("Cancel");
        btnCancel.setName("cancel");
        btnCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(btnOk);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    public boolean isOk() {
        return ok;
    }

    public String getUsername() {
        return txtUsername.getText();
    }

    public String getPassword() {
        return new String(txtPassword.getPassword());
    }
}
