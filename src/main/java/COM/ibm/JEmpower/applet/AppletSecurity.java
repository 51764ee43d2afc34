package COM.ibm.JEmpower.applet;

import java.net.URL;
import java.security.Permission;

/**
 * The security manager of the applet runtime. The runtime and the host are not restricted; the
 * checks below are the ones its callers ask for.
 */
public class AppletSecurity extends SecurityManager {

    /**
     * The property that turns applets on or off; on unless it is "false".
     */
    static final String ENABLED = "COM.ibm.JEmpower.applet.enabled";

    private Boolean enabled;

    private ThreadLocal quiet = new ThreadLocal();

    private static AppletMessageHandler amh = new AppletMessageHandler("appletsecurity");

    public void checkPermission(Permission perm) {
    }

    public void checkPermission(Permission perm, Object context) {
    }

    /**
     * Applet code on the stack may connect only to the host of its own code base, unless the host
     * program granted that applet more.
     */
    public void checkURLConnect(URL url) {
        Class[] stack = getClassContext();
        for (int i = 0; i < stack.length; i++) {
            if (!(stack[i].getClassLoader() instanceof AppletClassLoader)) {
                continue;
            }
            AppletClassLoader loader = (AppletClassLoader) stack[i].getClassLoader();
            if (loader.getCodeBase().getHost().equalsIgnoreCase(url.getHost())) {
                return;
            }
            AppletSecurityContext context = AppletGroup.getAppletSecurityContext(loader);
            if (context != null && context.response > 0) {
                return;
            }
            String msg = amh.getMessage("checkurlconnect", loader.getCodeBase(), url);
            if (quiet.get() == null) {
                System.err.println(msg);
            }
            throw new SecurityException(msg);
        }
    }

    public void checkConnect(String fromHost, String toHost) {
        if (!fromHost.equalsIgnoreCase(toHost)) {
            throw new SecurityException(fromHost + " -> " + toHost);
        }
    }

    /**
     * Returns the quiet setting this thread had.
     */
    public boolean setCurrentThreadQuiet(boolean q) {
        boolean old = quiet.get() != null;
        quiet.set(q ? Boolean.TRUE : null);
        return old;
    }

    public synchronized void checkEnabled(URL url) {
        if (enabled == null) {
            enabled = Boolean.valueOf(!"false".equals(System.getProperty(ENABLED)));
        }
        if (!enabled.booleanValue()) {
            throw new SecurityException(url.toString());
        }
    }

    public synchronized void reset() {
        enabled = null;
    }
}
