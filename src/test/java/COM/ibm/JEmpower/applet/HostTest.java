/*
 * Runs the Host program in a child JVM and drives it through standard input. It checks the echoed
 * "command -> result" lines and the files written under a temporary notes folder. start launches
 * the process and sets the out and in fields that send and read share. read consumes output line
 * by line, so each call picks up where the last one stopped. One test replays the README example
 * in one go, and the other sends commands one at a time.
 */
package COM.ibm.JEmpower.applet;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The program as the README starts it: the host stand-in reading commands. */
public class HostTest {

    /**
     * Both streams are set by start and must be set before send or read: out reads the child's
     * merged output, and in writes to its standard input.
     */
    BufferedReader out;
    PrintStream in;

    /** Sends a command and reads its output as read does. */
    String send(String command, String expected) throws Exception {
        in.println(command);
        in.flush();
        return read(expected);
    }

    /** Reads the output up to the line that starts with expected, indent aside. */
    String read(String expected) throws Exception {
        StringBuilder seen = new StringBuilder();
        String line;
        while ((line = out.readLine()) != null) {
            seen.append(line).append('\n');
            // Lines before the match stay in the returned text, so callers can check output
            // printed while the command ran.
            if (line.trim().startsWith(expected)) {
                return seen.toString();
            }
        }
        // Reaching end of stream before a match, for instance because the child exited, fails with
        // all the output seen.
        throw new AssertionError("no " + expected + " in\n" + seen);
    }

    /** Starts the Host program as the README does, on the given database folder. */
    Process start(File notes) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Standard error is merged into standard output, so error and status text lands among the
        // replies that read scans.
        Process host = new ProcessBuilder(java, "--limit-modules", "java.se",
                "--add-exports", "java.base/sun.net.www.http=ALL-UNNAMED",
                "-Djava.library.path=target", "-Dnotes.dir=" + notes, "-cp", "target/classes:target/test-classes",
                "COM.ibm.JEmpower.applet.Host").redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(host.getInputStream()));
        in = new PrintStream(host.getOutputStream());
        return host;
    }

    @Test(timeout = 60000)
    public void theReadmeExampleGivenInOneGoSavesItsAppletAndLoadsItBack() throws Exception {
        // Finds a block after a blank line made of four-space-indented lines and ending with an
        // indented quit; group 1 is that block.
        Matcher example = Pattern.compile("\\n\\n((    .*\\n)*    quit\\n)")
                .matcher(new String(Files.readAllBytes(Paths.get("README.md"))));
        assertTrue(example.find());
        File notes = Files.createTempDirectory("notes").toFile();
        File note = new File(notes, "srv/org/x.nsf/ABC");
        note.mkdirs();
        Files.copy(new File(TestApplets.codeBase(), "Hello.class").toPath(), new File(note, "Hello.class").toPath());
        Process host = start(notes);
        try {
            // The indent is stripped and stdin is closed, so the host gets the whole script
            // followed by end of input.
            in.print(example.group(1).replaceAll("(?m)^    ", ""));
            in.close();
            String output = read("Quitting the applet runtime.");
            assertTrue(output, output.contains("serialize -> 0"));
            assertTrue(new File(note, "hello.ser").isFile());
            assertTrue(output, output.contains("Applet id=8 status=start"));
            assertEquals(0, host.waitFor());
        } finally {
            host.destroy();
        }
    }

    @Test(timeout = 60000)
    public void theHostStartsAppletsAndBeansAndQuits() throws Exception {
        File notes = Files.createTempDirectory("notes").toFile();
        Process host = start(notes);
        try {
            // init with a class name runs that class's main with the remaining words, printing
            // "startup main one two" before the reply.
            assertTrue(send("init " + StartupMain.class.getName() + " one two", "init -> done").contains("startup main one two"));
            String page = new File(TestApplets.codeBase(), "page.html").toURI().toString();
            send("load 1 5 " + page + " code=Hello greeting=hi", "load -> 0");
            send("start 1 5", "host: status Applet Hello started");
            // The host sized its own window: the applet does not ask it to.
            String resized = send("resize 1 5 300 200", "resize -> 0") + send("dump", "codebase=" + TestApplets.codeBase().toURI());
            assertFalse(resized, resized.contains("host: resize"));
            // The notes URL srv/a.nsf/N/$FILE/hello.ser maps to the file srv/a.nsf/N/hello.ser
            // under the notes folder.
            send("serialize 1 5 notes://srv/a.nsf/N/$FILE/hello.ser", "serialize -> 0");
            assertTrue(new File(notes, "srv/a.nsf/N/hello.ser").isFile());
            send("destroyall 1", "destroyall -> 0");
            send("bean b java.awt.Button", "bean -> java.awt.Button");
            send("listen b 42", "listen -> done");
            // Embedding changes the button's hierarchy, which fires the listener attached with
            // callback 42.
            send("embed b", "host: callback 42 hierarchyChanged java.awt.event.HierarchyEvent");
            send("quit", "Quitting the applet runtime.");
            assertEquals(0, host.waitFor());
        } finally {
            host.destroy();
        }
    }
}

/** A startup main for the host's init. */
class StartupMain {
    public static void main(String[] args) {
        System.out.println("startup main " + String.join(" ", args));
    }
}
