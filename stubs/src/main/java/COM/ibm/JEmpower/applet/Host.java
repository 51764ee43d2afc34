/*
 * Stand-in for the native host program that embeds the runtime: it loads the natives, reads one
 * command a line from standard input, calls the entry point and prints what it returns.
 */
package COM.ibm.JEmpower.applet;

import java.awt.Event;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;

import COM.ibm.jempower.beans.Beanery;

public class Host {

    static Hashtable beans = new Hashtable();

    public static void main(String[] argv) throws Exception {
        System.loadLibrary("jempower");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w[0].length() == 0) {
                continue;
            }
            Object result;
            try {
                settle();
                result = call(w);
            } catch (Throwable t) {
                result = t;
            }
            System.out.println(w[0] + " -> " + result);
        }
        System.exit(0);
    }

    /**
     * Waits until every applet has handled the events sent to it, as a host waits for the
     * runtime's reports: a mark event, which the runtime ignores, is queued behind them and the
     * handler takes it off the queue only once it has handled them.
     */
    static void settle() throws InterruptedException {
        for (Object g : AppletGroup.history.values().toArray()) {
            for (Object f : ((AppletGroup) g).appletFrames.values().toArray()) {
                AppletFrame frame = (AppletFrame) f;
                Event mark = new Event(null, -1, null);
                synchronized (frame) {
                    frame.sendEvent(mark);
                    while (mark.target != frame && frame.handler.isAlive()) {
                        frame.wait(10);
                    }
                }
            }
        }
    }

    static int i(String s) {
        return Integer.parseInt(s);
    }

    static Object call(String[] w) throws Exception {
        switch (w[0]) {
        case "init":
            AppletGroup.init(w.length > 1 ? String.join(" ", Arrays.copyOfRange(w, 1, w.length)) : null,
                    new String[0]);
            return "done";
        case "load":
            return AppletGroup.initApplet(i(w[1]), i(w[2]), Arrays.copyOfRange(w, 3, w.length));
        case "start":
            return AppletGroup.startApplet(i(w[1]), i(w[2]));
        case "stop":
            return AppletGroup.stopApplet(i(w[1]), i(w[2]));
        case "resize":
            return AppletGroup.resizeApplet(i(w[1]), i(w[2]), i(w[3]), i(w[4]));
        case "destroy":
            return AppletGroup.destroyApplet(i(w[1]), i(w[2]));
        case "failed":
            return AppletGroup.appletFailed(i(w[1]), i(w[2]));
        case "applet":
            return AppletGroup.getApplet(i(w[1]), i(w[2]));
        case "iconify":
            return AppletGroup.iconifyApplets(i(w[1]));
        case "uniconify":
            return AppletGroup.uniconifyApplets(i(w[1]));
        case "destroyall":
            return AppletGroup.destroyApplets(i(w[1]));
        case "serialize":
            return AppletGroup.serializeApplet(i(w[1]), i(w[2]), w[3]);
        case "externalize":
            return AppletGroup.externalizeApplet(i(w[1]), i(w[2]), w[3]);
        case "security":
            return AppletGroup.setSecurityResponse(i(w[1]), i(w[2]), i(w[3]));
        case "console":
            if (w[1].equals("show")) {
                AppletGroup.showConsole();
            } else {
                AppletGroup.hideConsole();
            }
            return "done";
        case "flush":
            AppletGroup.flushCachedProperties();
            return "done";
        case "dump":
            AppletGroup.dumpAllStates(System.out, 0);
            return "done";
        case "quit":
            AppletGroup.jeQuit();
            return "done";
        case "bean":
            beans.put(w[1], Beanery.instantiate(w[2]));
            return beans.get(w[1]);
        case "embed":
            Frame frame = Beanery.embedBean(beans.get(w[1]));
            if (frame != null) {
                frame.pack();
                frame.setVisible(true);
            }
            return frame;
        case "frame":
            return Beanery.embeddingFrame(beans.get(w[1]));
        case "dispose":
            Beanery.disposeBean(beans.get(w[1]));
            return "done";
        case "savebean":
            Beanery.serializeBean(beans.get(w[1]), w[2]);
            return "done";
        case "loadbean":
            beans.put(w[1], Beanery.deserializeBean(w[2]));
            return beans.get(w[1]);
        case "listen":
            Beanery.attachBeanListener(beans.get(w[1]), i(w[2]));
            return "done";
        default:
            return "unknown command";
        }
    }
}
