/*
 * Checks the applet class loader against the code base directory that TestApplets prepares. It
 * covers loading classes by name or path, serving a jar's classes and resources ahead of the
 * directory, giving signers to classes from a signed jar, and the message handler's answer for an
 * unknown key. Each test builds its own loader on the file URL of that directory, and any jar is
 * written there before loadJar reads it.
 */
package COM.ibm.JEmpower.applet;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

public class AppletClassLoaderTest {

    /**
     * File.toURI adds a trailing slash for an existing directory, so relative names resolve inside
     * the code base rather than beside it.
     */
    static URL base() throws IOException {
        return TestApplets.codeBase().toURI().toURL();
    }

    /**
     * The width 3 of this 3 by 2 image is what the tests read back after decoding, so a change
     * here must match those asserts.
     */
    static byte[] gif() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", out);
        return out.toByteArray();
    }

    @Test
    public void loadsAClassFromAFileCodeBaseInEveryForm() throws Exception {
        // One loader answers every spelling of a class: a bare name, a name with .class, a slash
        // path and a dotted name. The same name gives the same Class, while java.lang.String still
        // comes from outside the loader.
        AppletClassLoader loader = new AppletClassLoader(base());
        Class hello = loader.loadCode("Hello");
        assertEquals("Hello", hello.getName());
        assertSame(loader, hello.getClassLoader());
        assertSame(hello, loader.loadCode("Hello.class"));
        assertEquals("p.Q", loader.loadCode("p/Q.class").getName());
        assertEquals("p.Q", loader.loadCode("p.Q").getName());
        assertSame(String.class, loader.loadCode("java.lang.String"));
    }

    @Test
    public void aMissingClassOnAFileCodeBaseIsNull() throws Exception {
        // An absent class gives null from loadCode rather than an exception.
        assertNull(new AppletClassLoader(base()).loadCode("Missing"));
    }

    @Test
    public void loadJarServesItsEntriesBeforeTheNetwork() throws Exception {
        byte[] wav = wav();
        TestApplets.jar("all.jar",
                "Hello.class", TestApplets.bytes("Hello.class"),
                "p/data.txt", "from the jar".getBytes(),
                "pics/a.gif", gif(),
                "snd/a.wav", wav,
                "../outside.txt", "outside".getBytes());
        // The same names on the code base itself hold other bytes.
        java.nio.file.Files.write(new File(TestApplets.codeBase(), "p/data.txt").toPath(), "from the folder".getBytes());
        AppletClassLoader loader = new AppletClassLoader(base());
        AppletResourceLoader resources = loader.getResourceLoader();
        // After loadJar, the jar's entries shadow same-named folder files for this loader only;
        // the second, fresh loader below still reads the folder copy.
        resources.loadJar(base(), "all.jar");

        // The class is held as bytes until it is first asked for.
        assertTrue(loader.rawClasses.containsKey("Hello"));
        Class hello = loader.loadCode("Hello");
        assertSame(loader, hello.getClassLoader());
        // Defining the class takes its bytes out of rawClasses, and an unsigned jar gives it no
        // signers.
        assertFalse(loader.rawClasses.containsKey("Hello"));
        assertNull(hello.getSigners());

        assertEquals("from the jar", new String(loader.getResourceAsStream("p/data.txt").readAllBytes()));
        assertEquals("from the folder", new String(new AppletClassLoader(base()).getResourceAsStream("p/data.txt").readAllBytes()));

        URL gifUrl = new URL(base(), "pics/a.gif");
        // Jar images are held as image producers, and getImage caches, so two calls on one URL
        // give one Image. The tracker waits up to 5000 ms for decoding before the width is read.
        assertTrue(resources.getLocalResource(gifUrl) instanceof java.awt.image.ImageProducer);
        java.awt.Image image = resources.getImage(gifUrl);
        assertSame(image, resources.getImage(gifUrl));
        java.awt.MediaTracker tracker = new java.awt.MediaTracker(new java.awt.Canvas());
        tracker.addImage(image, 0);
        tracker.waitForAll(5000);
        assertEquals(3, image.getWidth(null));

        URL wavUrl = new URL(base(), "snd/a.wav");
        assertSame(resources.getAudioClip(wavUrl), resources.getLocalResource(wavUrl));
        assertArrayEquals(wav, resources.getLocalResourceStream(wavUrl).readAllBytes());

        // An entry whose name climbs out with ../ is not served as a local resource.
        assertNull(resources.getLocalResourceStream(new URL(base(), "../outside.txt")));
    }

    /**
     * 800 zero samples of 8-bit mono at 8000 Hz make a WAV a tenth of a second long, built in
     * memory so no sound file is needed.
     */
    static byte[] wav() throws IOException {
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
        byte[] samples = new byte[800];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
                new java.io.ByteArrayInputStream(samples), format, samples.length),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    @Test
    public void aSignedJarGivesItsClassesSigners() throws Exception {
        File dir = TestApplets.codeBase();
        TestApplets.jar("signed.jar", "p/Q.class", TestApplets.bytes("p/Q.class"));
        String bin = System.getProperty("java.home") + "/bin/";
        File keys = new File(dir, "keys");
        // The key store is deleted first so that keytool does not meet an alias already present
        // from an earlier run.
        keys.delete();
        run(bin + "keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret",
                "-alias", "me", "-keyalg", "RSA", "-dname", "CN=Tester", "-validity", "2");
        run(bin + "jarsigner", "-keystore", keys.getPath(), "-storepass", "secret", new File(dir, "signed.jar").getPath(), "me");

        AppletClassLoader loader = new AppletClassLoader(base());
        loader.getResourceLoader().loadJar(base(), "signed.jar");
        // The single signer is a java.security.Identity named by the certificate's distinguished
        // name and carrying its public key.
        Object[] signers = loader.loadCode("p.Q").getSigners();
        assertEquals(1, signers.length);
        assertEquals("CN=Tester", ((java.security.Identity) signers[0]).getName());
        assertNotNull(((java.security.Identity) signers[0]).getPublicKey());
    }

    static void run(String... command) throws Exception {
        // Reading all output before waitFor keeps the process from blocking on a full pipe; the
        // output becomes the failure message when the exit code is not 0.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    @Test
    public void aMissingMessageKeyGivesQuestionMarks() {
        // An unknown key yields two question marks instead of an exception, even when an argument
        // is given.
        assertEquals("??", new AppletMessageHandler("appletloader").getMessage("no.such.key", "x"));
    }
}
