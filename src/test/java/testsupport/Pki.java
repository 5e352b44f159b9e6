package testsupport;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A test PKI made once per test run by the stand-in standin.TestPki (CA, user, revoked user and TSA
 * key stores, trust store folder), a configuration folder per test, and the stand-in TSA/OCSP/CRL
 * server on a free localhost port.
 */
public class Pki {

    private static Path dir;
    private static int port;
    private static Process server;

    /** The folder of the shared test PKI, made on first use. */
    public static synchronized Path dir() throws Exception {
        if (dir == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            dir = Files.createTempDirectory("pki");
            standin.TestPki.main(new String[] { dir.toString(), String.valueOf(port) });
        }
        return dir;
    }

    /** The localhost port that the PKI's certificates and settings name for the stand-in server. */
    public static int port() throws Exception {
        dir();
        return port;
    }

    /** The base URL of the stand-in server, e.g. http://127.0.0.1:port */
    public static String url() throws Exception {
        return "http://127.0.0.1:" + port();
    }

    /**
     * A new configuration folder holding the PKI's ism.properties with the given changes
     * ("key=value"; "key=" removes the key) and its own empty licence folder.
     */
    public static Path config(String... changes) throws Exception {
        Path conf = Files.createTempDirectory("ism");
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(dir().resolve("ism.properties"))) {
            props.load(r);
        }
        Files.createDirectory(conf.resolve("licenses"));
        props.setProperty("core.LicenseDir", conf.resolve("licenses").toString());
        for (String change : changes) {
            int eq = change.indexOf('=');
            String key = change.substring(0, eq), value = change.substring(eq + 1);
            if (value.isEmpty()) {
                props.remove(key);
            } else {
                props.setProperty(key, value);
            }
        }
        try (Writer w = Files.newBufferedWriter(conf.resolve("ism.properties"))) {
            props.store(w, null);
        }
        return conf;
    }

    /** Starts the stand-in TSA/OCSP/CRL server once for the test run; it stops with the JVM. */
    public static synchronized void startServer() throws Exception {
        if (server != null && server.isAlive()) {
            return;
        }
        server = Ism.start(config(), dir(), "standin.PkiServer", dir().toString(), String.valueOf(port()));
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start");
    }

    /** Stops the stand-in server (to try a responder that is down). */
    public static synchronized void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }
}
