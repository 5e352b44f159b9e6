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
            prefs.setEncryptedProperty("portasigma.Password", "secret");
        }
        prefs.saveProperties();
        Files.writeString(home.resolve("contract.txt"), "to be signed");
        return home;
    }

    @Test
    void firstUseRefusesAWrongPasswordAndKeepsTheRightOneEnciphered() throws Exception {
        Path home = home(false);
        Process p = Ism.start(home, home, MAIN, "contract.txt");
        Screen.typeInto("PortaSigma login", "ana\twrong");
        Screen.keys("LOGIN_ERROR_TITLE", "Return");
        Screen.typeInto("PortaSigma login", "ana\tsecret");
        // logged in: the upload dialog follows; cancel it
        Screen.keys("PortaSigma upload", "shift+Tab", "space");
        Screen.keys("CANCEL_TITLE", "Return");
        Ism.Result r = Ism.finish(p);

        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(home.resolve("portasigma.properties"))) {
            saved.load(in);
        }
        assertEquals("ana", saved.getProperty("portasigma.Username"), r.toString());
        assertFalse(saved.getProperty("portasigma.Password").contains("secret"));
        assertEquals("secret", new Preferences(home.resolve("portasigma.properties").toFile())
                .getEncryptedProperty("portasigma.Password"));
    }

    @Test
    void uploadsTheDocumentWithItsSignersAndOpensItsPage() throws Exception {
        Path home = home(true);
        Process p = Ism.start(home, home, MAIN, "contract.txt");
        String dialog = "PortaSigma upload";
        // the first signer's citizen id fails its check and is not taken; corrected, it is
        Screen.typeInto(dialog, "Contract\tPlease sign\tREF-7\tAna Garcia\tana@example.org\t\t12345678A");
        Screen.keys(dialog, "ctrl+a");
        Screen.typeInto(dialog, "12345678Z");
        Screen.typeInto(dialog, "Bea Ruiz\tbea@example.org\t\tX1234567L");
        Screen.keys(dialog, "Return");
        Screen.keys("UPLOAD_COMPLETED_TITLE", "Return");
        Ism.Result r = Ism.finish(p);

        String opened = "BROWSER_RECORD";
        assertTrue(opened.startsWith(base + "/doc/view.html?id="), r + "\n" + opened);
        String id = opened.substring(opened.indexOf("id=") + 3).trim();
        try (InputStream in = new URL(base + "/doc/view.json?id=" + id).openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(json.contains("\"title\":\"Contract\"") && json.contains("\"comments\":\"Please sign\"")
                    && json.contains("\"reference\":\"REF-7\"") && json.contains("\"size\":12"), json);
            assertTrue(json.contains("\"citizenId\":\"12345678Z\"") && json.contains("\"citizenId\":\"X1234567L\"")
                    && !json.contains("12345678A"), json);
        }
    }
}
