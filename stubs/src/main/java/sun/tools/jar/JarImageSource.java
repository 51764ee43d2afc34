/*
 * Stand-in for sun.tools.jar.JarImageSource, a JDK class that no JDK has any more: the image
 * producer of image bytes read from a jar, decoded by the JDK's own image decoders.
 */
package sun.tools.jar;

import java.awt.Toolkit;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class JarImageSource implements ImageProducer {

    private ImageProducer source;

    public JarImageSource(URL url, InputStream in, String mimeType) {
        byte[] bytes;
        try {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            bytes = new byte[0];
        }
        source = Toolkit.getDefaultToolkit().createImage(bytes).getSource();
    }

    public void addConsumer(ImageConsumer ic) {
        source.addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return source.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        source.removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        source.startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        source.requestTopDownLeftRightResend(ic);
    }
}
