/*
 * Stand-in for sun.tools.jar.JarImageSource, a JDK class that no JDK has any more: the image
 * producer of image bytes read from a jar, decoded by the JDK's own image decoders.
 */
package sun.tools.jar;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class JarImageSource implements ImageProducer {

    private ImageProducer source;

    public JarImageSource(URL url, InputStream in, String mimeType) {
        BufferedImage image = null;
        try {
            image = ImageIO.read(in);
        } catch (IOException e) {
        }
        // Bytes that no decoder reads give an image of no pixels.
        source = image != null ? image.getSource() : new MemoryImageSource(0, 0, new int[0], 0, 0);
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
