/*
 * Shows a verification report in a window: the report object itself serves as the list model of a
 * scrolling list. A line of text sits above the list and an OK button below it. Narrow empty
 * panels left and right act as side margins. The only entry point is the static display method. It
 * builds the window, centers it on the screen from its packed preferred size and shows it. The OK
 * button, the Enter key and the window's close box all dispose the window.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.gui.model.GUIText;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog displaying the result of the signature verification.
 */
public class VerificationReportDialog extends JFrame {

    private static final long serialVersionUID = 1L;
    /**
     * Report of the verification.
     */
    private final JList m_lstReport;
    private JPanel m_pnlEast;
    private JLabel m_lblResults;
    private JPanel m_pnlButton;
    private JPanel m_pnlWest;
    private JButton m_btnOK;
    private JScrollPane m_scrReport;
    private JPanel m_pnlNorth;

    /**
     * Creates new form VerificationReportDialog
     *
     * @param aVReport the report of the verification to display
     */
    private VerificationReportDialog(VerificationReport aVReport) {
        GuiCommons.initGui();
        // The list is created and given its model before initComponents, because initComponents
        // wraps it in the scroll pane.
        this.m_lstReport = new JList();
        this.m_lstReport.setModel(aVReport);
        initComponents();

        // Asks for focus on OK so that Enter, handled by the button's key listener, closes the
        // window.
        if (!m_btnOK.hasFocus()) {
            m_btnOK.requestFocus();
        }
    }

    /**
     * Displays a dialog to show the verification report.
     *
     * @param aVReport verification report to display
     */
    public static void display(VerificationReport aVReport) {
        // The constructor has already packed the window, so its preferred size matches the
        // laid-out size used for centering.
        VerificationReportDialog aDialog = new VerificationReportDialog(aVReport);
        Toolkit aTk = Toolkit.getDefaultToolkit();
        Dimension aScreenDim = aTk.getScreenSize();
        Dimension aDialogDim = aDialog.getPreferredSize();
        // For a 1920x1080 screen and a 420x200 window this gives x = 960 - 210 = 750 and y = 540 -
        // 100 = 440.
        int iPosX = (aScreenDim.width / 2) - (aDialogDim.width / 2);
        int iPosY = (aScreenDim.height / 2) - (aDialogDim.height / 2);
        aDialog.setLocation(iPosX, iPosY);
        aDialog.setVisible(true);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        m_pnlNorth = new JPanel();
        m_lblResults = new JLabel();
        m_pnlButton = new JPanel();
        m_btnOK = new JButton();
        // The scroll pane keeps the list usable when the report has more entries than fit in the
        // window's height.
        m_scrReport = new JScrollPane(m_lstReport);
        m_pnlEast = new JPanel();
        m_pnlWest = new JPanel();

        setTitle(GUIText.SIGNATURE_VERIFICATION_RESULTS);
        setFont(new Font("Arial", 0, 12));
        setName("mainFrame"); // NOI18N
        // Catches Enter when the window itself holds focus; the same handler is added to the OK
        // button for when it holds focus.
        addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
        });
        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        // Gaps of 10 px horizontally and 5 px vertically.
        m_pnlNorth.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
        m_pnlNorth.setMaximumSize(new java.awt.Dimension(5000, 5000));
        m_pnlNorth.setMinimumSize(new java.awt.Dimension(0, 0));
        m_pnlNorth.setRequestFocusEnabled(false);

        m_lblResults.setText(GUIText.RESULT_OF_SIGNATURE_VERIFICATION);
        m_lblResults.setRequestFocusEnabled(false);
        m_pnlNorth.add(m_lblResults);

        getContentPane().add(m_pnlNorth, java.awt.BorderLayout.NORTH);

        m_pnlButton.setMaximumSize(new java.awt.Dimension(5000, 5000));
        m_pnlButton.setRequestFocusEnabled(false);

        m_btnOK.setText(GUIText.OK);
        m_btnOK.setFocusPainted(false);
        m_btnOK.setSelected(true);
        m_btnOK.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_btnOKActionPerformed(evt);
            }
        });
        m_btnOK.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
        });

        m_pnlButton.add(m_btnOK);

        getContentPane().add(m_pnlButton, java.awt.BorderLayout.SOUTH);

        m_scrReport.setMaximumSize(new java.awt.Dimension(5000, 5000));
        m_scrReport.setMinimumSize(new java.awt.Dimension(400, 100));

        // The list area starts at 400x146, which, with the label and button rows, sets the packed
        // window size.
        m_scrReport.setPreferredSize(new java.awt.Dimension(400, 146));

        getContentPane().add(m_scrReport, java.awt.BorderLayout.CENTER);

        m_pnlEast.setMaximumSize(new java.awt.Dimension(5000, 5000));
        // East and west panels are 10 pixels wide and contain nothing; they only leave space
        // between the list and the window edges.
        m_pnlEast.setPreferredSize(new java.awt.Dimension(10, 100));
        m_pnlEast.setRequestFocusEnabled(false);
        getContentPane().add(m_pnlEast, java.awt.BorderLayout.EAST);

        m_pnlWest.setMaximumSize(new java.awt.Dimension(5000, 5000));
        m_pnlWest.setMinimumSize(new java.awt.Dimension(0, 0));
        m_pnlWest.setPreferredSize(new java.awt.Dimension(10, 100));
        m_pnlWest.setRequestFocusEnabled(false);
        getContentPane().add(m_pnlWest, java.awt.BorderLayout.WEST);

        // Sizing to the preferred sizes here is what display relies on when it centers the window.
        pack();
    }

    /**
     * Only Enter closes the window; every other key is ignored.
     */
    private void formKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            dispose();
        }
    }

    private void m_btnOKActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Closes the dialog.
     *
     * @param aEvt Close window event
     */
    private void exitForm(WindowEvent aEvt) {
        dispose();
    }
}
