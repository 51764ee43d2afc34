package COM.ibm.JEmpower.applet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/**
 * Compiles the test applets (src/test/applets) into a code base folder that is not on the class
 * path, and writes jars into it.
 */
public class TestApplets {

    static File codeBase;

    static File notesDir;

    static String[] startArgs;

    /** The startup main that the runtime's init runs. */
    public static void main(String[] args) {
        startArgs = args;
    }

    /** Starts the runtime once, as the host does, with a database folder of its own. */
    public static synchronized File runtime() throws IOException {
        if (notesDir == null) {
            System.loadLibrary("jempower");
            notesDir = Files.createTempDirectory("notes").toFile();
            System.setProperty("notes.dir", notesDir.getPath());
            AppletGroup.init(TestApplets.class.getName() + " started", new String[0]);
        }
        return notesDir;
    }

    public static synchronized File codeBase() throws IOException {
        if (codeBase == null) {
            File dir = Files.createTempDirectory("codebase").toFile();
            List<String> args = new ArrayList<>(List.of("-nowarn", "-d", dir.getPath(), "-cp", "target/classes"));
            Files.walk(new File("src/test/applets").toPath()).filter(p -> p.toString().endsWith(".java"))
                    .forEach(p -> args.add(p.toString()));
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
                throw new IOException("test applets do not compile");
            }
            codeBase = dir;
        }
        return codeBase;
    }

    /** Writes a jar of name/content pairs into the code base folder. */
    public static File jar(String name, Object... entries) throws IOException {
        File jar = new File(codeBase(), name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
        return jar;
    }

    public static byte[] bytes(String name) throws IOException {
        return Files.readAllBytes(new File(codeBase(), name).toPath());
    }

    /** Waits up to ten seconds for a condition that an applet's thread brings about. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
