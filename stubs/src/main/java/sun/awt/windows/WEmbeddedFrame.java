/*
 * Stand-in for sun.awt.windows.WEmbeddedFrame, the frame that a Windows host embeds in its own
 * window. There is no such host window here: it is a plain java.awt.Frame.
 */
package sun.awt.windows;

import java.awt.Frame;

public class WEmbeddedFrame extends Frame {

    public WEmbeddedFrame() {
    }

    public WEmbeddedFrame(int handle) {
    }
}
