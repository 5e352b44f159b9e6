package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the suite through its start command, bin/ism, with a given configuration
 * folder (its ism.properties, also taken as the user's home so that no real ~/ism.properties is read).
 */
public class Ism {

    /** Extra environment for the programs a test starts (e.g. SOFTHSM2_CONF, ISM_JAVA_OPTS); cleared by the test that sets it. */
    public static final Map<String, String> ENV = new java.util.HashMap<>();

    public static final Path HOME = Path.of(System.getProperty("ism.basedir", ".")).toAbsolutePath();

    /** The result of a finished program. */
    public static class Result {
        public final int exit;
        public final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }

        @Override
        public String toString() {
            return "exit " + exit + "\n" + out;
        }
    }

    /** Starts a program; its output (stdout and stderr) is read by {@link #finish}. */
    public static Process start(Path config, Path workDir, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(HOME.resolve("bin/ism").toString());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        env.putAll(ENV);
        env.put("ISM_CONFIG", config.toString());
        env.put("ISM_BUILD", System.getProperty("ism.build", HOME.resolve("target").toString()));
        env.put("ISM_JAVA_OPTS", ("-Duser.home=" + config + " " + env.getOrDefault("ISM_JAVA_OPTS", "")).trim());
        env.put("PATH", HOME.resolve("stubs/bin") + ":" + env.get("PATH"));
        return pb.start();
    }

    /** Waits for the program to end (two minutes at most) and collects what it printed. */
    public static Result finish(Process p) throws IOException, InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            } catch (IOException ignored) {
            }
        });
        reader.start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        reader.join(5000);
        return new Result(p.isAlive() ? -1 : p.exitValue(), out.toString(StandardCharsets.UTF_8));
    }

    /** Runs a program in the configuration folder and waits for it. */
    public static Result run(Path config, String... args) throws IOException, InterruptedException {
        return run(config, config, args);
    }

    /** Runs a program in workDir and waits for it. */
    public static Result run(Path config, Path workDir, String... args) throws IOException, InterruptedException {
        Process p = start(config, workDir, args);
        p.getOutputStream().close();
        return finish(p);
    }

    /** Writes text to a new file in dir and returns it. */
    public static Path write(Path dir, String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }
}
