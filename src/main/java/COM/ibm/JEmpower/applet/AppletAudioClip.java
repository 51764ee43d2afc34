package COM.ibm.JEmpower.applet;

import java.applet.AudioClip;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * An audio clip from a URL or from bytes read from a jar. Where the machine has no audio line,
 * or the data cannot be decoded, it plays nothing.
 */
class AppletAudioClip implements AudioClip {

    private URL url;
    private byte[] data;
    private Clip clip;

    AppletAudioClip(URL url) {
        this.url = url;
    }

    AppletAudioClip(byte[] data) {
        this.data = data;
    }

    private synchronized Clip getClip() {
        if (clip == null) {
            try {
                InputStream in = data != null ? new ByteArrayInputStream(data)
                        : new BufferedInputStream(url.openStream());
                Clip c = AudioSystem.getClip();
                c.open(AudioSystem.getAudioInputStream(in));
                clip = c;
            } catch (Exception e) {
            }
        }
        return clip;
    }

    public void play() {
        Clip c = getClip();
        if (c != null) {
            c.stop();
            c.setFramePosition(0);
            c.start();
        }
    }

    public void loop() {
        Clip c = getClip();
        if (c != null) {
            c.loop(Clip.LOOP_CONTINUOUSLY);
        }
    }

    public synchronized void stop() {
        if (clip != null) {
            clip.stop();
        }
    }
}
