package desktop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import testsupport.Ism;
import testsupport.Pki;
import testsupport.Screen;

/** Drives the winmenu programs' windows under the test display with xdotool (see testsupport.Screen). */
class Desk {

    /** Title of the PIN dialog (gui.PinDialog, titled with GUIText.PIN). */
    static final String PIN = "^PIN:$";
    /** Title of the program's message dialogs (the application name). */
    static final String APP = "^ClickSign$";
    /** Title of the info dialogs, e.g. the result list (Evsabex.getInfoDialog). */
    static final String INFO = "^CLICKSIGN - .*";
    /** Title of gui.VerificationUI. */
    static final String VERIFICATION = "^Verification results$";

    /** A configuration for the test PKI, with the user certificate as the only encryption recipient. */
    static Path config(String... changes) throws Exception {
        Path recipients = Files.createTempDirectory("recipients");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(Pki.dir().resolve("user.p12"))) {
            ks.load(in, "1234".toCharArray());
        }
        Certificate user = ks.getCertificate("user");
        Files.write(recipients.resolve("user.cer"), user.getEncoded());
        String[] all = new String[changes.length + 2];
        all[0] = "core.VerifyRevocation=none";
        all[1] = "menu.encrypt.UserCertificates=DIR," + recipients;
        System.arraycopy(changes, 0, all, 2, changes.length);
        return Pki.config(all);
    }

    /** The programs started by start, ended by stopAll. */
    private static final List<Process> started = new ArrayList<>();

    /** Starts a winmenu program (its class simple name) in the configuration folder. */
    static Process start(Path conf, String program, String... args) throws IOException {
        String[] all = new String[args.length + 1];
        all[0] = "es.evsabex.ism.winmenu." + program;
        System.arraycopy(args, 0, all, 1, args.length);
        Process p = Ism.start(conf, conf, all);
        started.add(p);
        return p;
    }

    /** Ends the programs a failed test left open, so that their windows do not take the focus. */
    static void stopAll() throws InterruptedException {
        for (Process p : started) {
            p.destroyForcibly();
            p.waitFor(10, TimeUnit.SECONDS);
        }
        started.clear();
    }

    /**
     * Dismisses the two warnings that ClickSignBase.run shows on a 64-bit JVM other than Java 6
     * (both are shown in GUI mode before the command runs).
     */
    static void warnings() throws Exception {
        keys(APP, "Return");
        keys(APP, "Return");
    }

    /** Waits (40 s at most) for a visible window whose title matches, then presses the keys. */
    static void keys(String titleRegex, String... keys) throws Exception {
        Screen.keys(titleRegex, keys);
        Thread.sleep(700); // the window closes before the next one is looked for
    }

    /** Waits for the window, types text and presses Return. */
    static void type(String titleRegex, String text) throws Exception {
        Screen.typeInto(titleRegex, text);
        Thread.sleep(700);
    }

    /** Waits for the window and clicks at a point given relative to its top left corner. */
    static void click(String titleRegex, int x, int y) throws Exception {
        String id = waitFor(titleRegex);
        xdotool("mousemove", "--window", id, String.valueOf(x), String.valueOf(y), "click", "1");
    }

    /** @return the id of the first visible window whose title matches */
    static String waitFor(String titleRegex) throws Exception {
        return xdotool("search", "--sync", "--onlyvisible", "--name", titleRegex).split("\\s+")[0];
    }

    private static String xdotool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (!p.waitFor(40, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("no window: " + String.join(" ", args));
        }
        String out = new String(p.getInputStream().readAllBytes()).trim();
        Thread.sleep(700);
        return out;
    }

    /** Writes a one-page PDF. */
    static Path pdf(Path dir, String name) throws Exception {
        Path file = dir.resolve(name);
        com.itextpdf.text.Document d = new com.itextpdf.text.Document();
        com.itextpdf.text.pdf.PdfWriter.getInstance(d, Files.newOutputStream(file));
        d.open();
        d.add(new com.itextpdf.text.Paragraph("A document to sign"));
        d.close();
        return file;
    }
}
