package testsupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works a program's windows under the test display (Xvfb, started by .ci/run) as a person would,
 * with xdotool: waits for a window whose title matches, gives it the keyboard, and types or presses keys.
 */
public class Screen {

    private static final Pattern ID = Pattern.compile("(?m)^\\d+$");
    private static final Pattern PROXY = Pattern.compile("(0x[0-9a-f]+) \"FocusProxy\"");

    /** Waits (40 s at most) for a window whose title matches regex, types text into it and presses Return. */
    public static void typeInto(String titleRegex, String text) throws IOException, InterruptedException {
        focus(titleRegex);
        run("xdotool", "type", "--delay", "50", text);
        run("xdotool", "key", "Return");
    }

    /** Waits for a window whose title matches regex and presses the given keys in it (e.g. "Return", "Escape", "Tab"). */
    public static void keys(String titleRegex, String... keys) throws IOException, InterruptedException {
        focus(titleRegex);
        for (String k : keys) {
            run("xdotool", "key", k);
        }
    }

    /**
     * Gives the keyboard to the window: without a window manager, Java takes keys through the
     * window's "FocusProxy" child, so a click into the window and then the X input focus on that child.
     */
    private static void focus(String titleRegex) throws IOException, InterruptedException {
        String out = run("xdotool", "search", "--sync", "--onlyvisible", "--name", titleRegex);
        for (int i = 0; i < 3 && out.contains("Error"); i++) { // a window went away while X was searched
            Thread.sleep(500);
            out = run("xdotool", "search", "--sync", "--onlyvisible", "--name", titleRegex);
        }
        Matcher found = ID.matcher(out);
        if (!found.find()) {
            throw new IOException("no window " + titleRegex + ": " + out);
        }
        String id = found.group();
        run("xdotool", "mousemove", "--window", id, "5", "5", "click", "1");
        Matcher m = PROXY.matcher(run("xwininfo", "-children", "-id", id));
        run("xdotool", "windowfocus", "--sync", m.find() ? String.valueOf(Long.decode(m.group(1))) : id);
        Thread.sleep(300);
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (!p.waitFor(40, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("no window for: " + String.join(" ", cmd));
        }
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
