package COM.ibm.JEmpower.applet;

import java.awt.Toolkit;
import java.net.URL;

import sun.misc.Ref;

/**
 * A reference to an image that is made again from its URL when it was dropped.
 */
class AppletImageRef extends Ref {

    URL url;

    AppletImageRef(URL url) {
        this.url = url;
    }

    public Object reconstitute() {
        return Toolkit.getDefaultToolkit().createImage(url);
    }
}
