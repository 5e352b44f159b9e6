package testsupport;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Works a program's windows under the test display (Xvfb, started by .ci/run) as a person would,
 * with xdotool: waits for a window whose title matches, then types or presses keys in it.
 */
public class Screen {

    /** Waits (30 s at most) for a window whose title matches regex, focuses it, types text and presses Return. */
    public static void typeInto(String titleRegex, String text) throws IOException, InterruptedException {
        xdotool("search", "--sync", "--onlyvisible", "--name", titleRegex, "windowfocus", "--sync",
                "type", "--delay", "50", text);
        xdotool("key", "Return");
    }

    /** Waits for a window whose title matches regex, focuses it and presses the given keys (e.g. "Return", "Escape", "Tab"). */
    public static void keys(String titleRegex, String... keys) throws IOException, InterruptedException {
        xdotool("search", "--sync", "--onlyvisible", "--name", titleRegex, "windowfocus", "--sync");
        for (String k : keys) {
            xdotool("key", k);
        }
    }

    private static void xdotool(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (!p.waitFor(40, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("no window " + String.join(" ", args));
        }
        Thread.sleep(300);
    }
}
