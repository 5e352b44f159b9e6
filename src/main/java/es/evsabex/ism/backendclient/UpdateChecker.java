/*
 * Decides when to ask the backend for a newer release and shows the answer in a dialog. The
 * constructor loads the check interval and an on/off switch from a properties file in the user's
 * home directory, creating that file with defaults when it is absent. It also reads the time of
 * the last check from a per-application touch file. checkForUpdates compares that time with now
 * minus the interval and, when a check is due, records the new check time before querying through
 * a Client; showUpdate builds HTML text, escaping the tweet and then turning its URLs into links.
 */
package es.evsabex.ism.backendclient;

import es.evsabex.ism.backendclient.i18n.Messages;
import es.evsabex.ism.core.config.Preferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.TouchFile;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateChecker {

    /**
     * Null when the properties file could not be created or read; the defaults below then stay in
     * force.
     */
    protected Preferences properties;
    protected boolean checkEnabled = true;
    protected Date lastCheck;
    /**
     * Together with interval, this sets the wait between checks: interval units of this Calendar
     * field, which is 10 days by default.
     */
    private int timeUnits = Calendar.DATE;
    private int interval = 10;
    /**
     * Keeps the last check time on disk so it survives restarts.
     */
    TouchFile touchFile;
    private Manufacturer manufacturer;

    /**
     * Builds the default update checker
     */
    public UpdateChecker() {
        try {
            // An ISMSystemException anywhere in this block turns checks off for this instance
            // instead of failing construction; an IOException from the properties is only logged.
            manufacturer = ManufacturerFactory.getInstance();
            try {
                properties = makeUpdateProps();
            } catch (IOException ex) {
                Logger.getLogger(UpdateChecker.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (properties != null) {
                interval = properties.getIntegerProperty("clicksign.UpdateInterval", interval);
                checkEnabled = properties.getBooleanProperty("clicksign.UpdateEnabled", checkEnabled);
            }
            // One touch file per application name: the name "app" gives ".app-update.txt",
            // appended to the user home directory path.
            String filename = String.format(".%1$s-update.txt", manufacturer.getApplicationName());

            touchFile = new TouchFile(Preferences.getUserHomeDir() + filename);
            lastCheck = touchFile.getDate();
        } catch (ISMSystemException e1) {
            // Just don't check for updates
            checkEnabled = false;
        }
    }

    private Preferences makeUpdateProps() throws ISMSystemException, IOException {
        File prefsFile = new File(Preferences.getUserHomeDir() + "clicksign-update.properties");
        Preferences prefs;
        // A missing file is created holding the current defaults, so both keys exist for a user to
        // edit; an existing file is read as it is.
        if (!prefsFile.exists()) {
            prefs = new Preferences(prefsFile);
            prefs.setProperty("clicksign.UpdateInterval", interval);
            prefs.setProperty("clicksign.UpdateEnabled", checkEnabled);
            prefs.saveProperties();
        } else {
            prefs = new Preferences(prefsFile);
        }
        return prefs;
    }

    /**
     * Updates both the field and the touch file, keeping memory and disk in step.
     */
    private void setLastCheck(Date date) throws IOException {
        lastCheck = date;
        touchFile.setDate(lastCheck);
    }

    public void setCheckUpdate(boolean check) {
        this.checkEnabled = check;
    }

    /**
     * Check for updates if at least <i>interval</i> time units have elapsed from last check.
     */
    public void checkForUpdates() {
        if (checkEnabled) {
            Calendar nowMinusN = Calendar.getInstance();
            // With the default 10 days, a last check 12 days ago lies before now minus 10 days, so
            // a check runs; one 3 days ago does not. A last check exactly at the boundary also
            // skips, since after is strict.
            nowMinusN.add(timeUnits, -interval);
            Calendar calendarLastCheck = Calendar.getInstance();
            calendarLastCheck.setTime(lastCheck);
            boolean mustCheck = nowMinusN.after(calendarLastCheck);
            if (mustCheck) {
                checkServerForUpdatesAndSaveCheckTime();
            }
        }
    }

    // High level stuff

    /**
     * Consults if there are updates and explicitly sets the time of last check
     */
    public void checkServerForUpdatesAndSaveCheckTime() {
        try {
            // The time is saved before the query, so a failed or slow server check still counts
            // and the next attempt waits a full interval; any exception is dropped.
            setLastCheck(new Date());
            checkServerForUpdates();
        } catch (Exception ex) {
        }
    }

    /**
     * Consults if there are updates
     *
     * @throws ISMException
     */
    public void checkServerForUpdates() throws ISMException {
        checkServerForUpdates(false);
    }

    /**
     * Consults if there are updates
     *
     * @param alsoShowInfoIfNoUpdates
     * @throws ISMException
     */
    public void checkServerForUpdates(boolean alsoShowInfoIfNoUpdates) throws ISMException {
        Client client = ClientFactory.createClient();

        UpdateInfo updateInfo = client.checkForUpdates(manufacturer.getApplicationName(), manufacturer.getVersion());
        // Client.checkForUpdates returns NO_UPGRADE on failure, so errors look like no update; the
        // not-available dialog appears only when the caller asked for it.
        if (updateInfo.upgrade) {
            showUpdate(updateInfo);
        } else if (alsoShowInfoIfNoUpdates) {
            showUpdateNotAvailable();
        }
    }

    private void showUpdateNotAvailable() {
        String updateText = Messages.getString("UPDATE.NOT_AVAILABLE");
        String updateTitle = Messages.getString("UPDATE.NOT_AVAILABLE_TITLE");
        GuiCommons.showUpdateDialog(null, updateText, updateTitle, false);
    }

    private void showUpdate(UpdateInfo updateInfo) {
        // The four slots hold the version headline, the info text, the news label and the tweet.
        // The tweet is escaped before urlize so the anchor tags added there stay intact, and a
        // null tweet becomes empty; the info text goes in unescaped.
        String updateText = String.format("<html><b>%1$s</b><br>%2$s<br><br><b>%3$s</b> (<a href='https://twitter.com/#!/vendornews'>@vendornews</a>):<br>%4$s",
                String.format(Messages.getString("UPDATE.AVAILABLE_HTML"), updateInfo.version), updateInfo.info, Messages.getString("UPDATE.EVSABEX_NEWS"),
                urlize(escapeHtml(updateInfo.tweet == null ? "" : updateInfo.tweet)));

        String updateTitle = Messages.getString("UPDATE.AVAILABLE_TITLE") + updateInfo.version;

        GuiCommons.showUpdateDialog(null, updateText, updateTitle, false);
    }

    /**
     * Transform string <code>stringWithUrls</code> urls into html links
     *
     * @param stringWithUrls
     * @return
     */
    public static String urlize(String stringWithUrls) {
        String regex = "(\\A|\\s)((http|https|ftp|mailto):\\S+)(\\s|\\z)";
        return stringWithUrls.replaceAll(regex, "$1<a href='$2'>$2</a>$4");
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a&b" becomes "a&amp;b"; null
     * returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
