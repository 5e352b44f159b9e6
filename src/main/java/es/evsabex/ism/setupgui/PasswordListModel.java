/*
 * List model for PDF passwords, which are kept in the encrypted preference signloop.PdfPasswords
 * as one semicolon-joined string. The constructor splits the stored string into entries. save
 * joins the entries back, stores the result encrypted and passes the stored form to SetupUtils to
 * persist. An entry that itself contains a semicolon comes back as two entries after a reload.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListModel;

class PasswordListModel extends DefaultListModel {

    private static final long serialVersionUID = 1L;
    private static final String PWD_SEPARATOR = ";"; //$NON-NLS-1$
    /**
     * Set in the constructor and reused by save.
     */
    private ISMPreferences prefs;

    public PasswordListModel() {
        try {
            prefs = ISMPreferences.getInstance();
            String passwords = prefs.getEncryptedProperty("signloop.PdfPasswords");
            if (passwords != null && passwords.length() > 0) {
                // An empty stored string gives no entries, and trailing empty parts are
                // dropped by split.
                List<String> values = Arrays.asList(passwords.split(PWD_SEPARATOR));
                for (Object value : values) {
                    addElement(value);
                }
            }
        } catch (ISMException e) {
            // Ignored: the list stays empty
        }
    }

    public void save() throws ISMSystemException, IOException {
        Properties props = new Properties();
        // The encrypted write comes first, so the getStringProperty that follows reads the value
        // just set.
        prefs.setEncryptedProperty("signloop.PdfPasswords", getSerialized());
        props.put("signloop.PdfPasswords", prefs.getStringProperty(
                "signloop.PdfPasswords"));
        SetupUtils.savePreferences(prefs, null, props);
    }

    /**
     * Joins entries with the separator and adds none at the end: a and b give a;b, and an empty
     * list gives an empty string.
     */
    private String getSerialized() {
        StringBuffer sb = new StringBuffer();
        String sep = ""; //$NON-NLS-1$
        for (Enumeration<?> elements = this.elements(); elements.hasMoreElements();) {
            sb.append(sep);
            sb.append(elements.nextElement());
            sep = PWD_SEPARATOR;
        }
        return sb.toString();
    }
}
