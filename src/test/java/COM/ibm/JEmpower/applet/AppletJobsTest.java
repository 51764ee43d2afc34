/*
 * Drives applets through AppletGroup's static entry points the way the host does, naming each
 * applet by a group id and a handle, and checks the frame, the applet and the host window that
 * result. Each test uses its own group, 1 to 10, with handles that begin with that id, so tests
 * never share a group, and each ends by destroying its group. The class setup starts the runtime
 * once and fixes a page URL inside the code base that most loads use as their document base.
 * Status is reached by waiting through TestApplets.await rather than read at once after an entry
 * point returns.
 */
package COM.ibm.JEmpower.applet;

import static COM.ibm.JEmpower.applet.TestApplets.await;
import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.TextArea;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The applet jobs, through AppletGroup's entry points as the host calls them. */
public class AppletJobsTest {

    static String page;
    static File notes;

    @BeforeClass
    public static void start() throws Exception {
        // Files written to notes URLs are found under this directory, keyed by server, database
        // and note path.
        notes = TestApplets.runtime();
        page = new File(TestApplets.codeBase(), "page.html").toURI().toString();
    }

    static AppletFrame load(int g, int id, String... args) throws Exception {
        // args holds the document URL first and name=value parameters after it; on OK the frame is
        // reachable under the group id and the id passed here.
        assertEquals(AppletGroup.OK, AppletGroup.initApplet(g, id, args));
        return AppletGroup.getAppletFrame(g, id);
    }

    static AppletFrame loaded(int g, int id, String... args) throws Exception {
        AppletFrame frame = load(g, id, args);
        // Waiting for APPLET_INIT means the applet's init has run before the test goes on.
        await(() -> frame.status == AppletFrame.APPLET_INIT);
        return frame;
    }

    /** Runs r in the applet, with the applet's class on the stack. */
    static void inApplet(AppletFrame frame, Runnable r) {
        ((Consumer<Runnable>) frame.getApplet()).accept(r);
    }

    static String console() {
        return ((TextArea) AppletGroup.console.getComponent(0)).getText();
    }

    @Test
    public void initStartsTheRuntime() throws Exception {
        // The runtime setup passed "started" as its only start argument, registered the protocol
        // handler package so notes URLs parse, and installed AppletSecurity.
        assertArrayEquals(new String[] {"started"}, TestApplets.startArgs);
        assertTrue(System.getProperty("java.protocol.handler.pkgs").contains("COM.ibm.JEmpower.applet"));
        assertEquals("notes", new URL("notes://srv/db.nsf/U/$FILE/a.txt").getProtocol());
        assertTrue(System.getSecurityManager() instanceof AppletSecurity);
        assertTrue(AppletGroup.perThread.isAlive() && AppletGroup.perThread.isDaemon());
    }

    @Test
    public void anAppletLivesItsLifeInTheHostWindow() throws Exception {
        // Parameter names match regardless of case, so GREETING finds greeting, and width=120
        // becomes the applet's width.
        AppletFrame frame = loaded(1, 11, page, "code=Hello", "Name=first", "width=120", "height=80", "greeting=hi");
        Applet applet = (Applet) AppletGroup.getApplet(1, 11);
        assertSame(frame.getApplet(), applet);
        assertEquals("hi", applet.getParameter("GREETING"));
        assertEquals(120, applet.getWidth());
        assertSame(AppletGroup.getAppletGroup(1), frame.group);
        assertEquals(AppletGroup.OK, AppletGroup.startApplet(1, 11));
        // Start completes later, so the test waits until the frame is active and the host window
        // is visible.
        await(() -> frame.isActive() && frame.embedder.isVisible());
        assertEquals(AppletGroup.OK, AppletGroup.stopApplet(1, 11));
        await(() -> frame.status == AppletFrame.APPLET_INIT);
        assertEquals(AppletGroup.OK, AppletGroup.uniconifyApplets(1));
        await(() -> frame.isActive());
        assertEquals(AppletGroup.OK, AppletGroup.iconifyApplets(1));
        await(() -> frame.status == AppletFrame.APPLET_INIT);
        // starts counts Hello.start calls: one from startApplet and one from uniconifyApplets.
        // Both stopApplet and iconifyApplets bring the status back to APPLET_INIT.
        assertEquals(2, frame.getApplet().getClass().getField("starts").getInt(frame.getApplet()));

        assertEquals(AppletGroup.OK, AppletGroup.resizeApplet(1, 11, 300, 200));
        await(() -> frame.embedder.getWidth() == 300 && frame.embedder.getHeight() == 200);
        // A resize from the applet itself reaches the host window as well.
        frame.getApplet().resize(50, 40);
        await(() -> frame.embedder.getWidth() == 50 && frame.embedder.getHeight() == 40);

        // appletFailed gives INVALID_APPLET for an applet that loaded fine.
        assertEquals(AppletGroup.INVALID_APPLET, AppletGroup.appletFailed(1, 11));
        // Destroying the only applet also drops group 1, so later calls for it meet
        // IllegalArgumentException or INVALID_CONTEXT.
        assertEquals(AppletGroup.OK, AppletGroup.destroyApplet(1, 11));
        assertFalse(frame.embedder.isDisplayable());
        assertThrows(IllegalArgumentException.class, () -> AppletGroup.getAppletGroup(1));
        assertEquals(AppletGroup.INVALID_CONTEXT, AppletGroup.startApplet(1, 11));
    }

    @Test
    public void destroyingAGroupDestroysAllItsApplets() throws Exception {
        AppletFrame a = loaded(2, 21, page, "code=Hello");
        AppletFrame b = loaded(2, 22, page, "code=Hello", "width=100%", "height=60");
        assertEquals(new java.awt.Dimension(100, 60), b.appletSize); // not a number of pixels: the default
        assertEquals(AppletGroup.OK, AppletGroup.destroyApplets(2));
        // The applet is cleared after destroyApplets returns, hence the wait; a second
        // destroyApplets then finds no group.
        await(() -> a.applet == null);
        assertFalse(a.embedder.isDisplayable() || b.embedder.isDisplayable());
        assertEquals(AppletGroup.INVALID_CONTEXT, AppletGroup.destroyApplets(2));
    }

    @Test
    public void loadRefusesWhatItCannotLoad() throws Exception {
        // A URL with an unknown protocol is refused with INVALID_PARAMETER and leaves no group
        // behind.
        assertEquals(AppletGroup.INVALID_PARAMETER, AppletGroup.initApplet(3, 31, new String[] {"nowhere:page", "code=Hello"}));
        assertFalse(AppletGroup.history.containsKey(3));
        // With the security property false even a good page is refused; flushCachedProperties
        // makes each change take effect, and the finally block restores security for the tests
        // after.
        System.setProperty(AppletSecurity.ENABLED, "false");
        AppletGroup.flushCachedProperties();
        try {
            assertEquals(AppletGroup.INVALID_PARAMETER, AppletGroup.initApplet(3, 31, new String[] {page, "code=Hello"}));
        } finally {
            System.setProperty(AppletSecurity.ENABLED, "true");
            AppletGroup.flushCachedProperties();
        }
        assertEquals(AppletGroup.INVALID_CONTEXT, AppletGroup.stopApplet(3, 31));
        assertEquals(AppletGroup.INVALID_CONTEXT, AppletGroup.appletFailed(3, 31));

        // A missing class, or code and object given together, still loads with OK; the failure
        // appears only after the applets are started, when hasFailed turns true.
        AppletFrame missing = load(3, 31, page, "code=Missing");
        AppletFrame both = load(3, 32, page, "code=Hello", "object=hello.ser");
        // An unknown handle in a live group gives INVALID_APPLET, not INVALID_CONTEXT.
        assertEquals(AppletGroup.INVALID_APPLET, AppletGroup.resizeApplet(3, 39, 1, 1));
        AppletGroup.uniconifyApplets(3);
        await(() -> missing.hasFailed() && both.hasFailed());
        assertEquals(AppletGroup.OK, AppletGroup.appletFailed(3, 31));
        assertNull(AppletGroup.getApplet(3, 32));
        AppletGroup.destroyApplets(3);
    }

    @Test
    public void anAppletLoadsFromItsJar() throws Exception {
        File dir = new File(TestApplets.codeBase(), "jarbase");
        dir.mkdir();
        byte[] gif = AppletClassLoaderTest.gif();
        Files.copy(TestApplets.jar("hello.jar", "Hello.class", TestApplets.bytes("Hello.class"),
                "data/info.txt", "in the jar".getBytes(), "pics/a.gif", gif).toPath(),
                new File(dir, "hello.jar").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(dir, "own.txt").toPath(), "own".getBytes());
        // codebase=jarbase resolves against the page to jarbase/, the folder holding the copied
        // jar.
        AppletFrame frame = loaded(4, 41, page, "codebase=jarbase", "archive=hello.jar", "code=Hello");
        assertEquals("Hello", frame.getApplet().getClass().getName());
        assertEquals(new URL(new URL(page), "jarbase/"), frame.getCodeBase());

        // Resources that the jar brought have URLs of their own, read from the jar's bytes.
        Class hello = frame.getApplet().getClass();
        // Jar resources get appletresource URLs whose streams read the jar's bytes, while a file
        // only in the folder resolves to its plain code base URL.
        URL info = hello.getResource("data/info.txt");
        assertEquals("appletresource", info.getProtocol());
        assertEquals("in the jar", new String(info.openStream().readAllBytes()));
        assertArrayEquals(gif, hello.getResource("pics/a.gif").openStream().readAllBytes());
        assertEquals(new URL(frame.getCodeBase(), "own.txt"), hello.getResource("own.txt"));
        AppletGroup.destroyApplets(4);
    }

    @Test
    public void anAppletIsSavedToANoteAndLoadedBack() throws Exception {
        // The notes URL ends at $FILE/ so attachment names can follow; srv@org is stored under
        // srv/org, so hello.ser lands at srv/org/apps.nsf/N1/hello.ser in the notes directory.
        String note = "notes://srv@org/apps.nsf/N1/$FILE/";
        AppletFrame frame = loaded(5, 51, page, "code=Hello");
        AppletGroup.startApplet(5, 51);
        await(() -> frame.isActive());
        assertEquals(AppletGroup.OK, AppletGroup.serializeApplet(5, 51, note + "hello.ser"));
        assertEquals(2, frame.getApplet().getClass().getField("starts").getInt(frame.getApplet())); // restarted
        assertTrue(new File(notes, "srv/org/apps.nsf/N1/hello.ser").isFile());
        // With Hello.class beside the saved object, the second frame loads from the note; the
        // restored applet keeps starts at 1, the count when it was saved, and belongs to the new
        // frame's loader.
        Files.copy(new File(TestApplets.codeBase(), "Hello.class").toPath(), new File(notes, "srv/org/apps.nsf/N1/Hello.class").toPath());
        AppletFrame copy = loaded(5, 52, note + "page.html", "object=hello.ser");
        Applet applet = copy.getApplet();
        assertEquals(1, applet.getClass().getField("starts").getInt(applet));
        assertSame(copy.loader, applet.getClass().getClassLoader());

        // Serializing to the page's file URL fails with EXCEPTION_OCCURRED.
        assertEquals(AppletGroup.EXCEPTION_OCCURRED, AppletGroup.serializeApplet(5, 51, page));
        AppletGroup.destroyApplets(5);
    }

    @Test
    public void anExternalizableAppletWritesItsDataAndReadsItBack() throws Exception {
        AppletFrame frame = loaded(6, 61, page, "code=Ext");
        frame.getApplet().getClass().getField("value").setInt(frame.getApplet(), 42);
        // Externalizing before start gives INVALID_APPLET; once active, the applet writes value
        // through writeExternal, and a new frame given ReadExternalData reads 42 back through
        // readExternal.
        assertEquals(AppletGroup.INVALID_APPLET, AppletGroup.externalizeApplet(6, 61, "notes://srv/a.nsf/E/$FILE/ext.dat"));
        AppletGroup.startApplet(6, 61);
        await(() -> frame.isActive());
        assertEquals(AppletGroup.OK, AppletGroup.externalizeApplet(6, 61, "notes://srv/a.nsf/E/$FILE/ext.dat"));
        Files.copy(new File(TestApplets.codeBase(), "Ext.class").toPath(), new File(notes, "srv/a.nsf/E/Ext.class").toPath());
        AppletFrame copy = loaded(6, 62, "notes://srv/a.nsf/E/$FILE/page.html", "code=Ext", "ReadExternalData=ext.dat");
        assertEquals(42, copy.getApplet().getClass().getField("value").getInt(copy.getApplet()));
        AppletGroup.destroyApplets(6);
    }

    @Test
    public void theHostsResponseLetsAnAppletReachOtherHosts() throws Exception {
        AppletFrame frame = loaded(7, 71, page, "code=Hello");
        URL other = new URL("http://localhost:9/");
        AppletSecurity security = (AppletSecurity) System.getSecurityManager();
        // The quiet flag is set only for this thread and cleared in finally, so later tests see
        // the manager as before.
        security.setCurrentThreadQuiet(true);
        try {
            // Run inside the applet, a connect to another host is refused until
            // setSecurityResponse with 1 for this applet; the same call for an unknown handle
            // gives INVALID_APPLET.
            assertThrows(SecurityException.class, () -> inApplet(frame, () -> security.checkURLConnect(other)));
            assertThrows(SecurityException.class, () -> inApplet(frame, () -> frame.getImage(other)));
            assertEquals(AppletGroup.OK, AppletGroup.setSecurityResponse(7, 71, 1));
            inApplet(frame, () -> security.checkURLConnect(other));
            assertEquals(AppletGroup.INVALID_APPLET, AppletGroup.setSecurityResponse(7, 79, 1));
        } finally {
            security.setCurrentThreadQuiet(false);
        }
        AppletGroup.destroyApplets(7);
    }

    @Test
    public void anAppletSeesOnlyTheAppletsItMayReach() throws Exception {
        // a and c share the page while b's page is on another host, so from inside a only a and c
        // are seen; names match across case, and asking for B gives null.
        AppletFrame a = loaded(8, 81, page, "code=Hello", "name=A");
        AppletFrame b = load(8, 82, "http://localhost:9/page.html", "code=Hello", "name=b");
        AppletFrame c = loaded(8, 83, page, "code=Hello", "name=c");
        Object[] seen = new Object[3];
        inApplet(a, () -> {
            seen[0] = Collections.list(a.getApplets());
            seen[1] = a.getApplet("c");
            seen[2] = a.getApplet("B");
        });
        List applets = (List) seen[0];
        assertEquals(2, applets.size());
        assertTrue(applets.contains(a.getApplet()) && applets.contains(c.getApplet()));
        assertSame(c.getApplet(), seen[1]);
        assertNull(seen[2]);
        // Called on the group with c as caller, the lower-case name a still finds the applet named
        // A.
        assertSame(a.getApplet(), AppletGroup.getAppletGroup(8).getApplet(c, "a"));
        AppletGroup.destroyApplets(8);
    }

    @Test
    public void theConsoleShowsTheStatusLinesTheHostDoesNot() throws Exception {
        // Both Hello's status line from init and the loader's own message land in the console
        // text.
        AppletFrame frame = loaded(9, 91, page, "code=Hello", "greeting=there");
        assertTrue(console().contains("hello init there"));
        assertTrue(console().contains("Applet Hello initialized"));
        AppletGroup.showConsole();
        assertTrue(AppletGroup.console.isVisible());
        AppletGroup.hideConsole();
        assertFalse(AppletGroup.console.isVisible());

        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        // The state dump lists the group, each applet with its id and status, and its code base.
        AppletGroup.dumpAllStates(new PrintStream(dump, true), 0);
        assertTrue(dump.toString().contains("AppletGroup id=9"));
        assertTrue(dump.toString().contains("Applet id=91 status=init"));
        assertTrue(dump.toString().contains("codebase=" + frame.getCodeBase()));
        AppletGroup.destroyApplets(9);
    }

    @Test
    public void anAppletGetsWhatItAsksOfItsContext() throws Exception {
        // A GIF, a WAV and a text file are written into the code base so the applet's context has
        // something to serve.
        File dir = TestApplets.codeBase();
        Files.write(new File(dir, "a.gif").toPath(), AppletClassLoaderTest.gif());
        Files.write(new File(dir, "a.wav").toPath(), AppletClassLoaderTest.wav());
        Files.write(new File(dir, "own.txt").toPath(), "own".getBytes());
        AppletFrame frame = loaded(10, 101, page, "code=Hello");
        Applet applet = frame.getApplet();
        assertEquals(new URL(page), applet.getDocumentBase());
        assertEquals(dir.toURI().toURL(), applet.getCodeBase());
        assertSame(frame, applet.getAppletContext());

        java.awt.Image image = applet.getImage(applet.getCodeBase(), "a.gif");
        java.awt.MediaTracker tracker = new java.awt.MediaTracker(applet);
        tracker.addImage(image, 0);
        tracker.waitForAll(5000);
        assertEquals(3, image.getWidth(null));
        assertNotNull(applet.getAudioClip(applet.getCodeBase(), "a.wav"));

        ClassLoader loader = applet.getClass().getClassLoader();
        String system = "COM/ibm/JEmpower/applet/resources/MsgAppletViewer.properties";
        // The applet's loader gives a system resource its system URL and an own file its code base
        // URL; an absent name gives null.
        assertEquals(ClassLoader.getSystemResource(system), loader.getResource(system));
        assertEquals(new URL(applet.getCodeBase(), "own.txt"), loader.getResource("own.txt"));
        assertEquals("own", new String(loader.getResourceAsStream("own.txt").readAllBytes()));
        assertNull(loader.getResource("none.txt"));

        applet.getAppletContext().setStream("k", new ByteArrayInputStream(new byte[1]));
        assertEquals(1, applet.getAppletContext().getStream("k").available());
        assertEquals("k", applet.getAppletContext().getStreamKeys().next());
        // Setting a stream to null removes its key, leaving no keys at all.
        applet.getAppletContext().setStream("k", null);
        assertFalse(applet.getAppletContext().getStreamKeys().hasNext());

        applet.showStatus("status from the applet");
        assertTrue(console().contains("status from the applet"));
        // The test only checks that a showDocument request returns without throwing.
        applet.getAppletContext().showDocument(new URL("http://localhost:9/doc.html"), "_blank");
        AppletGroup.destroyApplets(10);
    }
}
