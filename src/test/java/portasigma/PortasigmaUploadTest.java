/*
 * Runs the PortasigmaUpload entry point as a separate process through Ism.start and answers its
 * windows with Screen keystrokes. One PortaSigmaServer on a free local port serves every test in
 * the class. Each test builds its own folder with home(), which writes portasigma.properties
 * pointing the web service and page URLs at that server, plus a small document to upload. The
 * first test starts without saved credentials and checks the login loop and what it stores. The
 * second starts logged in and checks, through the server's JSON view, what was uploaded.
 */
package portasigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.evsabex.ism.core.config.Preferences;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PortaSigmaServer;
import testsupport.Ism;
import testsupport.Pki;
import testsupport.Screen;

/** winmenu.PortasigmaUpload against the stand-in PortaSigma server, worked through its windows. */
class PortasigmaUploadTest {

    private static final String MAIN = "es.evsabex.ism.winmenu.PortasigmaUpload";
    private static PortaSigmaServer server;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        Properties users = new Properties();
        users.setProperty("ana", "secret");
        // One server for the whole class, started before any test and stopped after all, so both
        // tests share its account and its stored uploads.
        server = new PortaSigmaServer(0, users);
        base = "http://127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** A configuration folder (also the user's home) whose portasigma.properties names the stand-in server. */
    private static Path home(boolean withLogin) throws Exception {
        Path home = Pki.config();
        Preferences prefs = new Preferences(home.resolve("portasigma.properties").toFile());
        prefs.setProperty("portasigma.WsUrl", base + "/v1");
        prefs.setProperty("portasigma.Url", base);
        if (withLogin) {
            prefs.setProperty("portasigma.Username", "ana");
            // Stored through setEncryptedProperty so the process finds credentials it can decode
            // and skips the login window.
            prefs.setEncryptedProperty("portasigma.Password", "secret");
        }
        prefs.saveProperties();
        // Twelve bytes of text; the upload test expects that size in the server's record.
        Files.writeString(home.resolve("contract.txt"), "to be signed");
        return home;
    }

    @Test
    void firstUseRefusesAWrongPasswordAndKeepsTheRightOneEnciphered() throws Exception {
        Path home = home(false);
        Process p = Ism.start(home, home, MAIN, "contract.txt");
        // Tab moves from the username field to the password field; the anchored title patterns
        // match only windows with exactly these titles.
        Screen.typeInto("^Log in to PortaSigma$", "ana\twrong");
        // Closing the error box brings the login window back for the second try typed next.
        Screen.keys("^PortaSigma login error$", "Return");
        Screen.typeInto("^Log in to PortaSigma$", "ana\tsecret");
        // logged in: the upload dialog follows; cancel it
        Screen.keys("^Upload to PortaSigma", "shift+Tab", "space");
        Ism.Result r = Ism.finish(p);

        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(home.resolve("portasigma.properties"))) {
            saved.load(in);
        }
        // r.toString() is the failure message, so a failed check shows what the process reported.
        assertEquals("ana", saved.getProperty("portasigma.Username"), r.toString());
        // The raw value read by Properties must not hold the password, while Preferences below
        // decodes it back to the typed one.
        assertFalse(saved.getProperty("portasigma.Password").contains("secret"));
        assertEquals("secret", new Preferences(home.resolve("portasigma.properties").toFile())
                .getEncryptedProperty("portasigma.Password"));
    }

    @Test
    void uploadsTheDocumentWithItsSignersAndOpensItsPage() throws Exception {
        Path home = home(true);
        Path browser = home.resolve("xdg-open.log");
        // Ism.ENV is shared by the class, so the variable is removed in finally right after the
        // start; it tells the browser opener where to log its arguments.
        Ism.ENV.put("XDG_STUB_LOG", browser.toString());
        Process p;
        try {
            p = Ism.start(home, home, MAIN, "contract.txt");
        } finally {
            Ism.ENV.remove("XDG_STUB_LOG");
        }
        String dialog = "^Upload to PortaSigma";
        // the first signer's citizen id fails its check and is not taken; corrected, it is
        Screen.typeInto(dialog, "Contract\tPlease sign\tREF-7\tAna Garcia\tana@example.org\t\t12345678A");
        // Selects the refused id so the text typed next replaces it.
        Screen.keys(dialog, "ctrl+a");
        Screen.typeInto(dialog, "12345678Z");
        Screen.typeInto(dialog, "Bea Ruiz\tbea@example.org\t\tX1234567L");
        Screen.keys(dialog, "Return");
        Screen.keys("^The document has been uploaded", "Return"); // Yes: open it in the browser
        Ism.Result r = Ism.finish(p);

        // the browser stand-in logs "xdg-open", the URL, "--end--"
        List<String> opened = Files.readAllLines(browser);
        // Exactly three lines means the opener ran once, after the Yes answer.
        assertEquals(3, opened.size(), r + "\n" + opened);
        assertTrue(opened.get(1).startsWith(base + "/doc/view.html?id="), opened.get(1));
        // The record id is everything after "id=" in the opened URL, used again to fetch the same
        // record from the JSON view.
        String id = opened.get(1).substring(opened.get(1).indexOf("id=") + 3);
        try (InputStream in = new URL(base + "/doc/view.json?id=" + id).openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(json.contains("\"title\":\"Contract\"") && json.contains("\"comments\":\"Please sign\"")
                    && json.contains("\"reference\":\"REF-7\"") && json.contains("\"size\":12"), json);
            // The first, refused id must be absent, so only the corrected ids reached the server.
            assertTrue(json.contains("\"citizenId\":\"12345678Z\"") && json.contains("\"citizenId\":\"X1234567L\"")
                    && !json.contains("12345678A"), json);
        }
    }
}
