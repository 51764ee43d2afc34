package COM.ibm.JEmpower.applet;

import java.applet.Applet;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the applets of one embedding group, keyed by applet id. The static history table holds
 * every live group, keyed by group id. The static entry points return the result codes below
 * instead of throwing; getAppletGroup and getAppletFrame are the exceptions.
 */
class AppletGroup {
    /*
     * Result codes
     */
    static final int OK = 0;
    static final int INVALID_APPLET = 1;
    static final int INVALID_CONTEXT = 2;
    static final int INVALID_PARAMETER = 3;
    /**
     * Only serializeApplet returns this; externalizeApplet reports its IOException as
     * INVALID_APPLET.
     */
    static final int EXCEPTION_OCCURRED = 997;

    /*
     * A mapping from Integer(id) to AppletGroup. No more than one AppletGroup
     * will ever have the same id.
     */
    static Hashtable history = new Hashtable();

    /*
     * A mapping from Integer(id) to AppletFrame
     */
    Hashtable appletFrames;
    int id;

    /**
     * Console state changes are ignored.
     */
    static void setConsoleState(int state) {
    }

    /**
     * Shows the console
     */
    public static void showConsole() {
        // console is set by init, so calling this before init throws NullPointerException.
        console.setVisible(true);
    }

    /**
     * Hides the console
     */
    public static void hideConsole() {
        console.setVisible(false);
    }

    /**
     * An unknown id throws IllegalArgumentException here, instead of returning INVALID_CONTEXT
     * like the int-returning entry points.
     */
    public static AppletGroup getAppletGroup(int groupID) {
        AppletGroup grp = (AppletGroup) history.get(new Integer(groupID));
        if (grp == null) {
            throw new IllegalArgumentException();
        }
        return grp;
    }

    public static AppletFrame getAppletFrame(int groupID, int appletID) {
        AppletGroup grp = getAppletGroup(groupID);
        AppletFrame frm = (AppletFrame) grp.appletFrames.get(new Integer(
                appletID));
        if (frm == null) {
            throw new IllegalArgumentException();
        }
        return frm;
    }

    /**
     * Returns the applet of this group with the given name, provided the
     * caller may connect to its code base; otherwise returns null.
     */
    public Applet getApplet(AppletFrame callerApp, String name) {
        // The cast throws ClassCastException if a security manager other than AppletSecurity is
        // installed; before init it is null and no checks run.
        AppletSecurity security = (AppletSecurity) System.getSecurityManager();
        // Both sides are lowercased, so the match ignores case; a null name throws
        // NullPointerException. If several applets share the name, the first one in Hashtable
        // order that passes the connect check is returned, and refused ones are skipped silently.
        name = name.toLowerCase();
        Enumeration e = appletFrames.elements();

        while (e.hasMoreElements()) {
            AppletFrame frame = (AppletFrame) e.nextElement();
            if (frame.applet != null) {
                String paramName = frame.applet.getParameter("name");
                if (paramName != null) {
                    paramName = paramName.toLowerCase();
                }
                if (name.equals(paramName)) {
                    try {
                        if (security != null) {
                            security.checkURLConnect(frame.getCodeBase());
                        }
                        return frame.applet;
                    } catch (SecurityException ex) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns an enumeration of the applets of this group whose code base the
     * caller may connect to. Note that a return value (in the enumeration)
     * could be null.
     */
    public Enumeration getApplets(AppletFrame callerApp) {
        AppletSecurity security = (AppletSecurity) System.getSecurityManager();
        Vector v = new Vector();

        // Keeps the previous quiet setting so the finally block only switches it off when this
        // call switched it on, leaving an outer caller's setting in place.
        boolean old = false;
        if (security != null) {
            old = security.setCurrentThreadQuiet(true);
        }
        try {
            Enumeration e = appletFrames.elements();
            while (e.hasMoreElements()) {
                AppletFrame frame = (AppletFrame) e.nextElement();
                try {
                    if (security != null) {
                        security.checkURLConnect(frame.getCodeBase());
                    }
                    // frame.applet may still be null, so nulls can appear in the result. The
                    // Vector is a snapshot; later changes to the group do not show in it.
                    v.addElement(frame.applet);
                } catch (SecurityException ex) {
                }
            }
        } finally {
            if (security != null && !old) {
                security.setCurrentThreadQuiet(false);
            }
        }
        return v.elements();
    }

    /**
     * Asks the browser to show target in the named frame.
     */
    public void showDocument(AppletFrame callerapp, URL target, String frameName) {
        if (debug) {
            System.out.println("Show document request: "
                    + target.toString()
                    + (frameName == null ? "" : "  (" + frameName + ")"));
        }
        pShowDocument(target.toExternalForm(), frameName);
    }

    private native void pShowDocument(String target, String frameName);

    public void showStatus(AppletFrame caller, String status) {
        // Falls back to the console when the native side does not show the status, which needs
        // init to have run.
        if (!pShowStatus(status)) {
            console.showStatus(status);
        }
    }

    private native boolean pShowStatus(String text);

    /**
     * Attempts to find an existing AppletClassLoader in this AppletGroup for
     * url. If one exists then returns it, otherwise returns null.
     */
    AppletClassLoader findClassLoader(URL url) {
        synchronized (appletFrames) {
            Enumeration e = appletFrames.elements();
            while (e.hasMoreElements()) {
                AppletFrame frame = (AppletFrame) e.nextElement();
                AppletClassLoader loader = frame.loader;
                // Every frame is expected to have a loader; a null one throws here. URL.equals may
                // resolve host names, so this lookup can block on the network.
                if (url.equals(loader.getCodeBase())) {
                    return loader;
                }
            }
        }
        return null;
    }

    /**
     * Attempts to find an existing AppletClassLoader that was loaded from url.
     * If one exists then returns it, otherwise returns a new loader.
     */
    static AppletClassLoader getClassLoader(AppletGroup group, URL url) {
        // One loader per code base is shared across all groups: this group is searched first, then
        // every other group in history. A new loader is not recorded here; it becomes findable
        // only once a frame holding it is added to a group.
        AppletClassLoader loader;

        // Check that we don't already have a classloader associated with group
        loader = group.findClassLoader(url);
        if (loader != null) {
            return loader;
        }

        // See if we have one in our history.
        loader = findClassLoader(group, url);
        if (loader != null) {
            return loader;
        }

        // No one has a classloader from url, so return a new one.
        return new AppletClassLoader(url);
    }

    /**
     * Attempts to find an existing AppletClassLoader for url in the groups of history other than
     * the given one (which may be null). If one exists then returns it, otherwise returns null.
     */
    static AppletClassLoader findClassLoader(AppletGroup group, URL url) {
        synchronized (history) {
            Enumeration e = history.elements();
            while (e.hasMoreElements()) {
                AppletGroup g = (AppletGroup) e.nextElement();
                // This group was already searched by the caller.
                if (g == null || g == group) {
                    continue;
                }
                AppletClassLoader loader = g.findClassLoader(url);
                if (loader != null) {
                    return loader;
                }
            }
        }
        return null;
    }

    /**
     * Attempts to find an AppletSecurityContext in this AppletGroup for loader
     * If one exists then returns it, otherwise returns null.
     */
    AppletSecurityContext findAppletSecurityContext(AppletClassLoader loader) {
        synchronized (appletFrames) {
            Enumeration e = appletFrames.elements();
            while (e.hasMoreElements()) {
                AppletFrame frame = (AppletFrame) e.nextElement();
                // Identity comparison: only the exact loader instance matches.
                if (loader == frame.loader) {
                    return frame.security;
                }
            }
        }
        return null;
    }

    /**
     * Attempts to find an existing AppletSecurityContext that is used by an
     * applet loaded by loader. If one exists then returns it, otherwise
     * returns null.
     */
    static AppletSecurityContext getAppletSecurityContext(AppletClassLoader loader) {
        AppletSecurityContext sl;

        // See if we have one in our history.
        synchronized (history) {
            Enumeration e = history.elements();
            while (e.hasMoreElements()) {
                AppletGroup g = (AppletGroup) e.nextElement();
                if (g == null) {
                    continue;
                }

                sl = g.findAppletSecurityContext(loader);
                if (sl != null) {
                    return sl;
                }
            }
            return null;
        }
    }

    AppletGroup(int appletGroup) {
        this.id = appletGroup;
        this.appletFrames = new Hashtable();
    }

    /**
     * After this, every instance method that touches appletFrames throws NullPointerException, so
     * the group must leave history first, as the static callers do.
     */
    void destroy() {
        appletFrames = null;
    }

    /**
     * args[0] is the applet URL and must exist; args[1..] are key=value parameters. Parsing stops
     * at the first element without '=', ignoring the rest. Keys are lowercased and split at the
     * first '=', so "Width=a=b" gives key "width", value "a=b"; a repeated key keeps the last
     * value.
     */
    synchronized int initApplet(int appletID, String[] args) {
        // The rest of the string (if available)
        // are parameters. name = value, no spaces allowed
        Hashtable params = new Hashtable();
        for (int i = 1; i < args.length; i++) {
            int l = args[i].indexOf('=');
            if (l < 0) {
                break;
            }
            String key = args[i].substring(0, l).toLowerCase();
            params.put(key, args[i].substring(l + 1));
        }

        URL url;
        try {
            url = new URL(args[0]);
        } catch (MalformedURLException e2) {
            System.out.println(amh.getMessage("badurl", args[0]));
            return INVALID_PARAMETER;
        }

        AppletFrame frame = AppletFrame.createAppletFrame(appletID, url,
                params, this);
        if (frame == null)
            return INVALID_PARAMETER;

        // Counted as soon as the frame exists; destroyApplet holds the matching decrement.
        synchronized (AppletGroup.class) {
            totalApplets++;
        }
        // Load, instantiate the applet.
        frame.init();
        // The frame enters appletFrames only after these events, so lookups by this id during
        // loading do not find it. An id already in use is replaced without the old frame being
        // destroyed.
        frame.sendEvent(AppletFrame.APPLET_LOAD);
        frame.sendEvent(AppletFrame.APPLET_INIT);

        // OK, we are successful, add the new AppletFrame to this group.
        this.appletFrames.put(new Integer(appletID), frame);

        return OK;
    }

    synchronized int resizeApplet(int appletID, int w, int h) {
        AppletFrame frame = (AppletFrame) this.appletFrames.get(new Integer(
                appletID));
        if (frame != null) {
            frame.appletResize(w, h, true);
        } else {
            return INVALID_APPLET;
        }

        return OK;
    }

    synchronized int appletFailed(int appletID) {
        AppletFrame frame = (AppletFrame) this.appletFrames.get(new Integer(
                appletID));
        // OK means the applet exists and has failed; an applet running normally also yields
        // INVALID_APPLET.
        if (frame != null && frame.hasFailed()) {
            return OK;
        } else {
            return INVALID_APPLET;
        }
    }

    /**
     * filename is a URL string; a malformed one raises MalformedURLException, an IOException, and
     * returns EXCEPTION_OCCURRED.
     */
    synchronized int serializeApplet(int appletID, String filename) {
        AppletFrame frame = (AppletFrame) this.appletFrames.get(new Integer(
                appletID));
        if (frame != null && frame.getApplet() != null) {
            // Write out the applet to the given URL.

            OutputStream os = null;
            ObjectOutputStream objectOut = null;
            try {
                os = (new URL(filename)).openConnection().getOutputStream();
                OutputStream bos = new BufferedOutputStream(os);
                objectOut = new ObjectOutputStream(bos);
                // The applet is stopped while its state is written. The finally block restarts it
                // on every path, including when opening the connection failed before stop() was
                // reached.
                frame.getApplet().stop();
                objectOut.writeObject(frame.getApplet());
                objectOut.flush();
                os.close();

            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (os != null)
                        os.close();
                } catch (IOException e2) {
                }
                return EXCEPTION_OCCURRED;
            } finally {
                frame.getApplet().start();
            }
            return OK;
        } else {
            return INVALID_APPLET;
        }
    }

    synchronized int externalizeApplet(int appletID, String filename) {
        AppletFrame frame = (AppletFrame) this.appletFrames.get(new Integer(
                appletID));
        // Only an active applet is written. A non-Externalizable one just gets a console message,
        // and the call still returns OK.
        if (frame != null && frame.getApplet() != null
                && frame.getApplet().isActive()) {
            OutputStream os = null;
            try {
                if (frame.getApplet() instanceof Externalizable) {
                    Externalizable aexobj = (Externalizable) frame.getApplet();
                    os = (new URL(filename)).openConnection().getOutputStream();
                    OutputStream bos = new BufferedOutputStream(os);
                    ObjectOutputStream objectOut = new ObjectOutputStream(bos);
                    aexobj.writeExternal(objectOut);
                    objectOut.flush();
                    os.close();
                } else {
                    System.out.println(amh.getMessage("notexternalizable"));
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (os != null)
                        os.close();
                } catch (IOException e2) {
                }
                return INVALID_APPLET;
            }
        } else {
            return INVALID_APPLET;
        }
        return OK;
    }

    /**
     * Passes the response to the applet's security context and wakes up the
     * threads waiting on it.
     */
    synchronized int setSecurityResponse(int appletID, int response) {
        AppletFrame frame = (AppletFrame) this.appletFrames.get(new Integer(
                appletID));
        if (frame != null) {
            // notifyAll needs the monitor of frame.security, hence the inner lock; threads waiting
            // on it wake and can read the new response.
            synchronized (frame.security) {
                frame.security.setResponse(response);
                frame.security.notifyAll();
            }
        } else {
            return INVALID_APPLET;
        }

        return OK;
    }

    synchronized int startApplet(int appletID) {
        AppletFrame frame = (AppletFrame) this.appletFrames.get(new Integer(
                appletID));
        if (frame != null) {
            frame.sendEvent(AppletFrame.APPLET_START);
        } else {
            return INVALID_APPLET;
        }
        return OK;
    }

    synchronized int stopApplet(int appletID) {
        AppletFrame frame = (AppletFrame) this.appletFrames.get(new Integer(
                appletID));
        if (frame != null) {
            frame.sendEvent(AppletFrame.APPLET_STOP);
        } else {
            return INVALID_APPLET;
        }
        return OK;
    }

    synchronized int destroyApplet(int appletID) {
        AppletFrame frame = (AppletFrame) this.appletFrames.get(new Integer(
                appletID));
        if (frame == null) {
            return INVALID_APPLET;
        }

        frame.embedder.setVisible(false);
        synchronized (AppletGroup.class) {
            totalApplets--;
        }

        // The frame leaves appletFrames before teardown, so lookups by this id already fail while
        // it is being destroyed.
        appletFrames.remove(new Integer(appletID));
        ThreadGroup appletTG = frame.handler.getThreadGroup();
        if (appletTG == null) { // No thread group, destroy the applet directly
            frame.stopLoading();
            frame.sendEvent(AppletFrame.APPLET_QUITALL);
            frame.embedder.removeNotify();
            pDestroyApplet(frame, frame.embeddingHwnd);
        } else {
            // Holding appletTG's monitor is required for appletTG.wait. Each wait lasts at most
            // 100 ms, so an applet whose threads linger delays this call by about 200 ms.
            synchronized (appletTG) {
                frame.stopLoading();

                // Send the destroy event
                frame.sendEvent(AppletFrame.APPLET_QUITALL);

                // Wait 100 ms, see if this applet is destroyed.
                try {
                    appletTG.wait(100);
                } catch (InterruptedException e) {
                }

                // Force stop the applet
                if (appletTG.activeCount() > 0) {
                    appletTG.stop();
                    // Wait 100 ms, see if this applet is destroyed.
                    try {
                        appletTG.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
                // ThreadGroup.destroy throws IllegalThreadStateException while threads remain;
                // that and any failure from removeNotify or pDestroyApplet are swallowed. A
                // removeNotify failure skips the native destroy.
                try {
                    frame.embedder.removeNotify();
                    pDestroyApplet(frame, frame.embeddingHwnd);
                    // Destroy threadgroup
                    appletTG.destroy();
                } catch (Exception ex) {
                }
            }
        }
        return OK;
    }

    native void pDestroyApplet(AppletFrame frame, int embeddingHwnd);

    /**
     * Sends each applet the same event as stopApplet; uniconifyApplets sends the one startApplet
     * uses.
     */
    synchronized int iconifyApplets() {
        Enumeration e = appletFrames.elements();
        while (e.hasMoreElements()) {
            AppletFrame frame = (AppletFrame) e.nextElement();
            frame.sendEvent(AppletFrame.APPLET_STOP);
        }

        return OK;
    }

    synchronized int uniconifyApplets() {
        Enumeration e = appletFrames.elements();
        while (e.hasMoreElements()) {
            AppletFrame frame = (AppletFrame) e.nextElement();
            frame.sendEvent(AppletFrame.APPLET_START);
        }

        return OK;
    }

    /**
     * destroyApplet removes entries while this walks the keys. Per-applet results are dropped; the
     * result is always OK.
     */
    synchronized int destroyApplets() {
        Enumeration e = appletFrames.keys();
        while (e.hasMoreElements()) {
            destroyApplet(((Integer) e.nextElement()).intValue());
        }

        return OK;
    }

    static boolean debug = false;

    static native boolean pCallStartupMain(String args, String listener[]);

    /**
     * The console is created first so showStatus can fall back to it. The security manager is
     * installed only after the startup routine, so that routine runs without it. Any Throwable
     * from the startup call, including a missing native method, is ignored.
     */
    static void init(String args, String listener[]) {
        console = new Console(amh);
        System.setProperties(new AppletProperties());
        if (args != null) { // Startup main routine
            try {
                pCallStartupMain(args, listener);
            } catch (NoSuchMethodError er) {
            } catch (Throwable t) {
            }
        }
        System.setSecurityManager(new AppletSecurity());

        // Start the periodic thread
        perThread = new Thread(new AppletPeriodic(), "Periodic-Thread");
        // Daemon, so this thread alone never keeps the VM alive.
        perThread.setDaemon(true);
        perThread.start();
    }

    static int totalApplets = 0; // Total number of active applets
    static Thread perThread = null; // periodic applet routines thread

    /**
     * Stop all periodic activities and quit without checking for user interrupt
     */
    public static void jeQuit() {
        if (perThread != null) {
            perThread.stop();
            perThread = null;
        }
        System.out.println(amh.getMessage("quitmessage"));
        // Exits with status 0 whether or not applets are still running.
        System.exit(0);
    }

    /**
     * Resets the cached HTTP client properties and the security manager state.
     */
    public static void flushCachedProperties() {
        sun.net.www.http.HttpClient.resetProperties();
        AppletSecurity as = (AppletSecurity) System.getSecurityManager();
        if (as != null) {
            as.reset();
        }
    }

    /**
     * Utility routine for indenting
     */
    static void dumpLine(PrintStream os, int indent, String str) {
        // Four spaces per level: indent 2 prints eight spaces before str.
        for (int i = 0; i < indent; i++) {
            os.print("    ");
        }
        os.println(str);
    }

    /**
     * Helper method - print out a hashtable of url's
     */
    private void dumpOneStateHelper(PrintStream os, int indent,
            Hashtable table, String msg) {
        // A null or empty table prints nothing, not even msg. Keys must be URLs or the cast below
        // throws ClassCastException.
        if (table == null || table.size() <= 0)
            return;
        dumpLine(os, indent, msg);
        indent++;

        Enumeration e = table.keys();
        while (e.hasMoreElements()) {
            dumpLine(os, indent, ((URL) e.nextElement()).toString());
        }
    }

    /**
     * Dump the current internal state of this applet group
     */
    void dumpState(PrintStream os, int indent) {
        dumpLine(os, indent, "AppletGroup id=" + this.id);
        indent++;

        Enumeration e = this.appletFrames.elements();
        while (e.hasMoreElements()) {
            AppletFrame frame = (AppletFrame) e.nextElement();
            frame.dumpState(os, indent);
        }
    }

    /**
     * Dump the current internal state of the Viewer
     */
    static void dumpAllStates(PrintStream os, int indent) {
        dumpLine(os, indent, "Java Debug Info");
        indent++;

        dumpLine(os, indent, "Proxy Info");
        if (System.getProperty("http.proxyHost") != null) {
            dumpLine(os, indent + 1, "HTTP: "
                    + System.getProperty("http.proxyHost") + ":"
                    + System.getProperty("http.proxyPort"));
        }

        dumpLine(os, indent, "ClassLoader Info");
        // put returns null only on first insert, so a loader shared by several frames or groups is
        // dumped once.
        Hashtable uniqueLoaders = new Hashtable();
        Enumeration e1 = history.elements();
        while (e1.hasMoreElements()) {
            AppletGroup g = (AppletGroup) e1.nextElement();
            Enumeration e2 = g.appletFrames.elements();
            while (e2.hasMoreElements()) {
                AppletFrame frame = (AppletFrame) e2.nextElement();
                AppletClassLoader loader = frame.loader;
                if (uniqueLoaders.put(loader, loader) == null) {
                    loader.dumpState(os, indent + 1);
                }
            }
        }

        dumpLine(os, indent, "Applet Info");
        Enumeration e = history.elements();
        while (e.hasMoreElements()) {
            AppletGroup g = (AppletGroup) e.nextElement();
            g.dumpState(os, indent + 1);
        }
        dumpLine(os, indent, "--End--");
    }

    /**
     * Loads applet specified by args. args[0] is the applet URL, the
     * remaining elements are name=value parameters.
     *
     * Returns OK or error code
     */
    public static int initApplet(int appletGroup, int appletID, String[] args) {
        // A group is created on first use of its id.
        AppletGroup g;
        synchronized (history) {
            g = (AppletGroup) history.get(new Integer(appletGroup));
            if (g == null) {
                g = new AppletGroup(appletGroup);
                history.put(new Integer(appletGroup), g);
            }
        }
        int ret = g.initApplet(appletID, args);
        // A failed load that leaves the group with no applets discards the group, so rejected
        // requests leave no empty groups in history.
        if (ret != OK && g.appletFrames.isEmpty()) {
            history.remove(new Integer(appletGroup));
            g.destroy();
        }

        return ret;
    }

    /**
     * Returns the requested applet.
     */
    public static Object getApplet(int appletGroup, int appletID) {
        Applet ret = null;
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            AppletFrame frame = (AppletFrame) g.appletFrames.get(new Integer(
                    appletID));
            if (frame != null) {
                ret = frame.getApplet();
            }
        }

        return ret;
    }

    /**
     * Resizes an applet.
     *
     * Returns OK or error code
     */
    public static int resizeApplet(int appletGroup, int appletID, int w, int h) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            return g.resizeApplet(appletID, w, h);
        } else {
            return INVALID_CONTEXT;
        }
    }

    /*
     * Applet Events
     */
    public static int startApplet(int appletGroup, int appletID) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            return g.startApplet(appletID);
        } else {
            return INVALID_CONTEXT;
        }
    }

    public static int stopApplet(int appletGroup, int appletID) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            return g.stopApplet(appletID);
        } else {
            return INVALID_CONTEXT;
        }
    }

    /**
     * Destroys specified applet
     *
     * Returns OK or error code
     */
    public static int destroyApplet(int appletGroup, int appletID) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            int ret = g.destroyApplet(appletID);

            // Remove g if no more applets are associated with it
            if (g.appletFrames.isEmpty()) {
                history.remove(new Integer(appletGroup));
                g.destroy();
            }

            return ret;
        } else {
            return INVALID_CONTEXT;
        }
    }

    /**
     * Iconifies all applets associated with 'appletGroup'
     *
     * Returns OK or error code
     */
    public static int iconifyApplets(int appletGroup) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            return g.iconifyApplets();
        } else {
            return INVALID_CONTEXT;
        }
    }

    /**
     * Deiconifies all applets associated with 'appletGroup'.
     *
     * Returns OK or error code
     */
    public static int uniconifyApplets(int appletGroup) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            return g.uniconifyApplets();
        } else {
            return INVALID_CONTEXT;
        }
    }

    /**
     * Destroys all applets associated with 'appletGroup'.
     *
     * Returns OK or error code
     */
    public static int destroyApplets(int appletGroup) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            int ret = g.destroyApplets();
            // The group is removed regardless of ret.
            history.remove(new Integer(appletGroup));
            g.destroy(); // Remove g
            return ret;
        } else {
            return INVALID_CONTEXT;
        }
    }

    public static int appletFailed(int appletGroup, int appletID) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            return g.appletFailed(appletID);
        } else {
            return INVALID_CONTEXT;
        }
    }

    /**
     * Serializes the applet specified by id to the given URL
     *
     * Returns OK or error code
     */
    public static int serializeApplet(int appletGroup, int appletID,
            String filename) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            int ret = g.serializeApplet(appletID, filename);
            return ret;
        } else {
            return INVALID_CONTEXT;
        }
    }

    public static int externalizeApplet(int appletGroup, int appletID,
            String filename) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            int ret = g.externalizeApplet(appletID, filename);
            return ret;
        } else {
            return INVALID_CONTEXT;
        }
    }

    /**
     * Passes the security response to the specified applet.
     *
     * Returns OK or error code
     */
    public static int setSecurityResponse(int appletGroup, int appletID,
            int response) {
        AppletGroup g = (AppletGroup) history.get(new Integer(appletGroup));
        if (g != null) {
            int ret = g.setSecurityResponse(appletID, response);
            return ret;
        } else {
            return INVALID_CONTEXT;
        }
    }

    /**
     * Keys are looked up as "appletloader.<key>"; "badurl" becomes "appletloader.badurl".
     */
    static AppletMessageHandler amh = new AppletMessageHandler("appletloader");

    /**
     * Reference to the Console window
     */
    static Console console = null;
}
