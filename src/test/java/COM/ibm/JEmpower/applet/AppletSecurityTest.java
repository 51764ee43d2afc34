/*
 * Tests that AppletSecurity refuses URL connections from applet code to hosts other than its code
 * base, and compares host names without regard to case. It also checks that refusals are reported
 * on standard error unless the thread is quiet, and that the applets-enabled property is read once
 * until reset. JUnit gives each test a fresh instance of the security field. The URL checks run
 * inside a lambda handed to a class loaded from a jar in the test code base, so applet code is on
 * the call stack.
 */
package COM.ibm.JEmpower.applet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.function.Consumer;

import org.junit.Test;

public class AppletSecurityTest {

    AppletSecurity security = new AppletSecurity();

    /** Checks url with the code of an applet from the test code base on the stack. */
    void connectFromApplet(String url) throws Exception {
        AppletClassLoader loader = new AppletClassLoader(new URL("http://codebase.test/applets/"));
        loader.getResourceLoader().loadJar(AppletClassLoaderTest.base(), "caller.jar");
        // Hello comes from caller.jar through the applet class loader, not the class path, and the
        // check runs inside its accept.
        Consumer<Runnable> caller = (Consumer<Runnable>) loader.loadCode("Hello").getDeclaredConstructor().newInstance();
        URL target = new URL(url);
        caller.accept(() -> security.checkURLConnect(target));
    }

    @Test
    public void appletCodeReachesOnlyItsCodeBaseHost() throws Exception {
        TestApplets.jar("caller.jar", "Hello.class", TestApplets.bytes("Hello.class"));
        // The host differs from the code base's host only in case, so the check passes.
        connectFromApplet("http://CODEBASE.test/other/page.html");
        // Without applet code on the stack nothing is refused.
        security.checkURLConnect(new URL("http://elsewhere.test/"));

        PrintStream err = System.err;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        System.setErr(new PrintStream(report, true));
        try {
            assertThrows(SecurityException.class, () -> connectFromApplet("http://elsewhere.test/"));
            assertTrue(report.toString().contains("elsewhere.test"));
            report.reset();
            // The call returns the earlier setting: false now, and true when it is switched back
            // below. While quiet, a refusal still throws but prints nothing.
            assertFalse(security.setCurrentThreadQuiet(true));
            assertThrows(SecurityException.class, () -> connectFromApplet("http://elsewhere.test/"));
            assertEquals("", report.toString());
            assertTrue(security.setCurrentThreadQuiet(false));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void checkConnectComparesTheTwoHosts() {
        security.checkConnect("a.test", "A.TEST");
        assertThrows(SecurityException.class, () -> security.checkConnect("a.test", "b.test"));
    }

    @Test
    public void theAppletsSettingIsReadOnceUntilReset() throws Exception {
        URL url = new URL("http://a.test/");
        System.setProperty(AppletSecurity.ENABLED, "false");
        try {
            assertThrows(SecurityException.class, () -> security.checkEnabled(url));
            System.setProperty(AppletSecurity.ENABLED, "true");
            // The property is now true, yet the cached false still refuses until reset clears it.
            assertThrows(SecurityException.class, () -> security.checkEnabled(url));
            security.reset();
            security.checkEnabled(url);
        } finally {
            System.clearProperty(AppletSecurity.ENABLED);
        }
    }
}
