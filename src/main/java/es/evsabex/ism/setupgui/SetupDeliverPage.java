/*
 * Setup wizard page that frames a DeliverPanel between a title and a bottom info bar. isPageValid
 * asks the panel for hasValidData and shows the bundle text ending in ".ok" or ".error".
 * doPageOkOrApply saves through the panel whatever isOk is. Bottom-bar actions reach outside
 * listeners through an EventForwarder.
 */
package es.evsabex.ism.setupgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class SetupDeliverPage extends JPanel implements SetupPage {
    
	private static final long serialVersionUID = 1L;
	private final String bundlePath = "es/evsabex/ism/gui/i18n/messages"; //$NON-NLS-1$
    /**
     * Loaded once per instance during field initialization, so it is ready before initComponents
     * runs; isPageValid is its only reader.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle(bundlePath); 
        
    /** Creates new form SetupDeliverPage */
    public SetupDeliverPage () {
        initComponents();
    }
    
    public void addActionListener (ActionListener l) {
        forwarder.addActionListener(l);
    }
    
    public void removeActionListener (ActionListener l) {
        forwarder.removeActionListener(l);
    }

    public boolean isPageValid() {
    	// The suffix picks the message: valid data gives
    	// "SetupDeliverPage.pnlPageBottom.infoText.ok", and invalid data gives the same key ending
    	// in "error".
    	String infoKey = "SetupDeliverPage.pnlPageBottom.infoText."; //$NON-NLS-1$
        boolean ok = pnlDeliver.hasValidData();
        
        if (ok) infoKey += "ok"; //$NON-NLS-1$
        else infoKey += "error"; //$NON-NLS-1$
        
        pnlBottom.setInfoText(bundle.getString(infoKey));
        
        return ok;
    }
    
    public boolean doPageOkOrApply (boolean isOk) {
        // isOk is ignored, and validation is not repeated here. The result is whatever
        // DeliverPanel.savePreferences returns.
        return pnlDeliver.savePreferences();
    }
         
    private DeliverPanel pnlDeliver;
    private SetupPageTitle pnlTitle;
    private SetupPageBottom pnlBottom;
    
    private void initComponents() {
        this.pnlDeliver = new DeliverPanel();
        this.pnlTitle = new SetupPageTitle();
        this.pnlBottom = new SetupPageBottom();

        setLayout(new BorderLayout());

        add(this.pnlDeliver, java.awt.BorderLayout.CENTER);

        // Unlike the info texts, the title is a fixed literal rather than a bundle lookup.
        this.pnlTitle.setTitle("Deliver"); // NOI18N
        add(this.pnlTitle, java.awt.BorderLayout.PAGE_START);

        this.pnlBottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SetupDeliverPage.this.pnlBottomActionPerformed(evt);
            }
        });
        add(this.pnlBottom, java.awt.BorderLayout.PAGE_END);
    }

// Begin event handling code -------------------------------------------------
    private final EventForwarder forwarder = new EventForwarder(this);
    
    private void pnlBottomActionPerformed(ActionEvent evt) {                                          
        forwarder.actionPerformed(evt);
    }                                         
    
    // Main
    public static void main (String args[]) {
        // Only constructs the page. No window is created, so nothing is shown.
        new SetupDeliverPage();
    }
    
}
