/*
 * Helpers shared by the menu commands: filename extension and mail subject constants, command-line
 * parsing, and dialog display. Arguments follow one convention: a token starting with "--" takes
 * the next token as its value, a token with a single "-" is a bare flag, and anything else is a
 * file name. The parsers keep no state and read the array directly, so callers can query the same
 * args as often as they like. The two dialog helpers differ only in what closing the window does:
 * one exits the process, the other ends the GUI and returns control.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;
import es.evsabex.ism.winmenu.i18n.Messages;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;

public class MenuUtils {

    public static final String EXT_P7_DETACHED = ".p7d";
    public static final String EXT_P7_ATTACHED = ".p7a";
    public static final String EXT_P7_CIPHERED = ".p7x";
    public static final String EXT_PDF = ".pdf";
    /**
     * Composite extensions put a marker before the base one, so EXT_PDF_SIGNED is ".signed.pdf"
     * and EXT_XML_DETACHED is ".detached.xml".
     */
    public static final String EXT_PDF_SIGNED = ".signed" + EXT_PDF;
    public static final String EXT_XML = ".xml";
    public static final String EXT_XML_SIGNED = ".signed" + EXT_XML;
    public static final String EXT_XML_DETACHED = ".detached" + EXT_XML;
    public static final String EXT_TIMESTAMP = ".stamp";
    public static final String EXT_INTERMEDIATE = ".intermediate";

    /**
     * Resolved through Messages once, when the class is initialized, not on each use.
     */
    public static final String MAIL_SUBJECT_HEADER = Messages.getString("CLICK.SIGNED_DOCS");
    public static final String MAIL_SUBJECT_HEADER_ENCRYPT = Messages.getString(
            "CLICK.CIPHERED_DOCS");

    static final String PROP_USER_CERT_LOCATION = "menu.encrypt.UserCertificates";

    /**
    * Whenever we find a parameter starting with "--",
    * we skip the next (interpreted as its value).
    * Other parameters starting with "-" are flags and are skipped too.
    */
   public static ArrayList<String> expandFileList(String[] args) throws IOException {
       ArrayList<String> fileList = new ArrayList<String>();
       // The "--" test must run first because every valued flag also starts with "-". For example
       // {"--pin", "1234", "-no-gui", "a.pdf"} yields ["a.pdf"]. A trailing "--x" just steps past
       // the end of the array.
       for (int pos = 0; args.length > pos; pos++) {
           String parameter = args[pos];
           if (isValuedFlag(parameter)) {
               pos++;
           } else if (!isFlag(parameter)) {
               fileList.add(parameter);
           }
       }
       return fileList;
   }

    public static boolean isValuedFlag(String parameter) {
       return parameter.startsWith("--");
    }

    public static boolean isFlag(String parameter) {
        if (parameter.startsWith("-")
                && !isValuedFlag(parameter)) {
            return true;
        }
        return false;
    }

    public static String getValuedParameter(String[] args, String flag) {
        String param = null;
        if (args != null && args.length != 0) {
            ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));
            Integer paramIndex = argList.indexOf(flag);
            // A flag that is absent or is the last token yields null. Only the first occurrence is
            // used, so a repeated flag keeps its earliest value.
            if (paramIndex != -1 && (paramIndex < argList.size() - 1)) {
                param = argList.get(paramIndex + 1);
            }
        }
        return param;
    }

    public static boolean getParameter(String[] args, String flag) {
        boolean flagFound = false;
        for (String arg : args) {
            // The match is exact and case-sensitive, so "--no-gui" does not count as "-no-gui".
            if (arg.equals(flag)) {
                flagFound = true;
                break;
            }
        }
        return flagFound;
    }

    public static String getCertParameter(String[] args) {
        return getValuedParameter(args, "--certificate");
    }

    public static String getPinParameter(String[] args) {
        return getValuedParameter(args, "--pin");
    }
    public static String getOutputFileNameParameter(String[] args) {
        return getValuedParameter(args, "--out-file");
    }

    public static boolean getNoUseGUIParameter(String[] args) {
        return getParameter(args, "-no-gui");
    }

    public static void displayResultList(List<String> stamps, String what) {
        Manufacturer m = ManufacturerFactory.getInstance();
        // Builds one HTML string that puts each file on its own bold line behind an arrow, and
        // shows it under the application name as the title.
        String nameList = "<html>" + Messages.getString("CLICK.THE_FOLLOWING") + what + Messages.getString("CLICK.GENERATED");
        for (String file : stamps) {
            nameList += "<br>&rarr; <b>" + file + "</b>";
        }
        GuiCommons.showInfoMessage(null, nameList, m.getApplicationName());
    }

    static void showFinalDialog(JDialog dialog) {
        // and display it
        GuiCommons.center(dialog);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // all is done: end the Gui
                GuiCommons.endGui();
                // Closing this dialog ends the whole JVM with status 0, so nothing the caller runs
                // after showing it is reached once the window closes.
                System.exit(0); // won't reach beyond this
            }
        });
        dialog.setVisible(true);
    }

    static void showDialog(JDialog dialog) {
        // and display it
        GuiCommons.center(dialog);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // end GUI and continue
                GuiCommons.endGui();
            }
        });
        dialog.setVisible(true);
        dialog.setModal(true);
    }

}
