/*
 * Hosts one applet in a native embedding window and acts as both its stub and its context. Callers
 * queue numbered lifecycle events with sendEvent, and a handler thread started by init takes them
 * one at a time in run, moving status from dispose through load, init and start and back down, and
 * answering an out-of-order event with a status message instead of acting on it. A load event
 * starts a second thread on the same Runnable, which runs runLoader to fetch archives, create or
 * deserialize the applet and add it to the window, while the handler waits for it with join.
 * Requests for images, audio, other applets, documents and status are handed to the class loader's
 * resource loader or to the owning group.
 */
package COM.ibm.JEmpower.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Image;
import java.awt.Window;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class AppletFrame implements AppletContext, AppletStub, Runnable {

    /**
     * Formats every status and log message below from keys such as "inited" or "notloaded".
     */
    private static AppletMessageHandler messages =
            new AppletMessageHandler("appletloader");

    /**
     * Static, so one setting governs the debug output of every frame.
     */
    static boolean debug = false;

    /**
     * Null until runLoader creates or reads the applet; QUITALL and the ThreadDeath handler set it
     * back to null.
     */
    Applet applet;
    /**
     * Taken from AppletGroup.getClassLoader, so frames with the same code base may share this
     * loader.
     */
    AppletClassLoader loader;

    // applet.init() may not be reentrant, so we have to keep
    // track of whether we should call it
    boolean doInit;

    /**
     * Holds one of APPLET_DISPOSE to APPLET_ERROR. It starts at 0 (APPLET_DISPOSE), the only
     * status from which runLoader will load. Both the handler and the loader thread write it.
     */
    protected int status = 0;

    /**
     * Runs in the loader's thread group, which destroyApplet waits on and stops.
     */
    Thread handler;

    /**
     * Lifecycle events and status values share these numbers; codes 0 to 8 serve as both, while
     * the 5123x codes are only events.
     */
    public static final int APPLET_DISPOSE = 0;
    public static final int APPLET_LOAD = 1;
    public static final int APPLET_INIT = 2;
    public static final int APPLET_START = 3;
    public static final int APPLET_STOP = 4;
    public static final int APPLET_DESTROY = 5;
    public static final int APPLET_QUIT = 6;
    public static final int APPLET_ERROR = 7;
    public static final int APPLET_QUITALL = 8;
    /**
     * RESIZE_PARENT also asks the native host to resize, then falls through to RESIZE.
     */
    public static final int APPLET_RESIZE_PARENT = 51233;
    public static final int APPLET_RESIZE = 51234;
    /**
     * These two are posted to the embedder by runLoader, not placed on this frame's queue.
     */
    public static final int APPLET_LOADING = 51235;
    public static final int APPLET_LOADING_COMPLETED = 51236;

    /**
     * Stays 100 by 100 unless width/height parameters or appletResize change it.
     */
    Dimension appletSize = new Dimension(100, 100);

    /**
     * Non-null only while a load runs, so stopLoading can interrupt it.
     */
    Thread loaderThread;
    /**
     * Set by stopLoading when no loader is running. okToLoad reads it, and run clears it after
     * every event.
     */
    boolean loadAbortRequest = false;

    /**
     * Set only when START arrives before a completed INIT, and never reset.
     */
    boolean appletFailed = false;

    private static URL computeBaseURL(URL documentURL, Hashtable atts) {

        URL baseURL = null;

        // A zipbase ending in "/" is skipped entirely and the codebase rule applies.
        String zbase = (String) atts.get("zipbase");
        if (zbase != null && !zbase.endsWith("/"))
            try {
                baseURL = new URL(documentURL, zbase);
            } catch (MalformedURLException e) {
            }

        if (baseURL == null) {
            String cbase = (String) atts.get("codebase");
            if (cbase != null) {
                if (!cbase.endsWith("/"))
                    cbase = cbase + "/";
                try {
                    baseURL = new URL(documentURL, cbase);
                } catch (MalformedURLException e) {
                }
            }
        }

        if (baseURL == null) {
            String file = documentURL.getFile();
            int lastSlash = file.lastIndexOf('/');
            // lastSlash > 0 rejects a root-level file such as "/b.html", and < length-1 rejects a
            // path that already ends in "/". Both of those cases fall back to the document URL.
            if (lastSlash > 0 && lastSlash < file.length() - 1) {
                try {
                    baseURL = new URL(documentURL, file.substring(0, lastSlash + 1));
                } catch (MalformedURLException e) {
                }
            }
        }

        // Any failed or skipped step above ends here, with the document URL as the base.
        if (baseURL == null)
            baseURL = documentURL;
        return baseURL;
    }

    Window embedder;
    URL documentURL;
    URL baseURL;
    Hashtable atts;
    AppletGroup group;
    int embeddingHwnd;

    /**
     * Private; createAppletFrame runs the base URL and enablement checks before calling it.
     */
    private AppletFrame(
            Window embedder,
            int embeddingHwnd,
            URL documentURL,
            URL baseURL,
            Hashtable atts,
            AppletGroup group) {
        this.embedder = embedder;
        this.documentURL = documentURL;
        this.baseURL = baseURL;
        this.atts = atts;
        this.group = group;
        this.embeddingHwnd = embeddingHwnd;
        // The security context is keyed by group id and window handle.
        this.security = new AppletSecurityContext(group.id, embeddingHwnd);
    }

    AppletSecurityContext security;

    static native Window pCreateEmbeddingWindow(int hwnd);

    static native void pHideEmbeddingWindow(int hwnd);

    /**
     * Returns null when the AppletSecurity manager rejects the base URL in checkEnabled. Only
     * after that check is the native embedding window created.
     */
    static AppletFrame createAppletFrame(
            int embeddingHwnd,
            URL documentURL,
            Hashtable atts,
            AppletGroup group) {

        URL baseURL = computeBaseURL(documentURL, atts);
        if (baseURL == null) {
            // problem with document url
            return null;
        }

        // Before a security manager is installed this is null and the check is skipped.
        AppletSecurity securityManager =
                (AppletSecurity) System.getSecurityManager();
        if (securityManager != null) {
            try {
                securityManager.checkEnabled(baseURL);
            } catch (SecurityException e) {
                return null;
            }
        }

        Window embedder = pCreateEmbeddingWindow(embeddingHwnd);
        return new AppletFrame(embedder, embeddingHwnd, documentURL, baseURL, atts, group);
    }

    /**
     * Lowercases the name, so lookups ignore case when the stored keys are lowercase. A null name
     * throws NullPointerException.
     */
    public String getParameter(String name) {
        return (String) atts.get(name.toLowerCase());
    }

    public URL getDocumentBase() {
        return documentURL;
    }

    public URL getCodeBase() {
        return baseURL;
    }

    protected String getCode() {
        return getParameter("code");
    }

    protected String getJarFiles() {
        return getParameter("archive");
    }

    protected String getSerializedObject() {
        return getParameter("object");
    }

    /**
     * Looked up as "readexternaldata" because getParameter lowercases the name.
     */
    protected String getExternalData() {
        return getParameter("ReadExternalData");
    }

    native void pUpdateFrame();

    /**
     * Order matters: parse the size, get the loader, start the handler, then create the window's
     * peer hidden. Events sent later wait in the queue until the handler takes them.
     */
    public void init() {

        embedder.setLayout(new BorderLayout());

        // A size that is not a number of pixels, such as "100%", keeps the default; the host sizes
        // its window.
        String swidth = getParameter("width");
        try {
            if (swidth != null)
                appletSize.width = Integer.valueOf(swidth).intValue();
        } catch (NumberFormatException e) {
        }

        String sheight = getParameter("height");
        try {
            if (sheight != null)
                appletSize.height = Integer.valueOf(sheight).intValue();
        } catch (NumberFormatException e) {
        }

        // Must run before the handler is created, because its thread group comes from this loader.
        loader = AppletGroup.getClassLoader(group, getCodeBase());

        // Create and start the handler thread immediately.
        String appletId = "applet-" + getCode();
        // Placing the handler in the loader's thread group lets destroyApplet find and stop it
        // through that group.
        handler =
                new Thread(
                        loader.getThreadGroup(),
                        this,
                        "thread " + appletId);

        handler.start();

        // Creates the peer but keeps it hidden until INIT calls show().
        embedder.addNotify();

        embedder.setVisible(false);

        pUpdateFrame();
    }

    /**
     * Returns a copy, so callers cannot change appletSize through it.
     */
    public Dimension minimumSizeHandler() {
        return new Dimension(appletSize.width, appletSize.height);
    }

    /**
     * The event has a null target, which sendEvent needs because target serves as the queue link.
     */
    public void sendEvent(int id) {
        sendEvent(new Event(null, id, null));
    }

    /**
     * Head of a singly linked FIFO of Events, chained through each event's target field.
     */
    Event queue;

    /**
     * An empty queue takes evt as its head and wakes the waiting handler. Otherwise evt is linked
     * after the tail, found by walking the chain: with LOAD then INIT queued, START goes after
     * INIT. Callers pass events whose target is null.
     */
    protected synchronized void sendEvent(Event evt) {
        if (this.queue == null) {
            evt.target = this.queue;
            this.queue = evt;
            notifyAll();
        } else {
            Event ev = this.queue;
            while (ev.target != null)
                ev = (Event) ev.target;
            ev.target = evt;
        }
    }

    /**
     * Blocks while the queue is empty; an interrupt raises InterruptedException, which ends run.
     */
    synchronized Event getNextEvent() throws InterruptedException {
        while (this.queue == null) wait();
        Event retEvent = this.queue;
        this.queue = (Event) this.queue.target;
        // Pointing target at this frame unlinks the returned event from the queue.
        retEvent.target = this;
        return retEvent;
    }

    public void show() {
        embedder.show();
    }

    /**
     * Two threads share this Runnable, and thread identity decides the role. setLoaderThread runs
     * before start, so the loader thread recognises itself here.
     */
    public void run() {

        Thread current = Thread.currentThread();

        if (current == loaderThread) {
            runLoader();
            return;
        }

        // The original priority is kept so the loader thread can also be given one above it.
        int priority = current.getPriority();

        // Raise this thread's priority by one.
        current.setPriority(priority + 1);

        while (true) {

            Event evt;

            try {
                evt = getNextEvent();
            } catch (InterruptedException e) {
                showAppletStatus("bail");
                return;
            }

            try {

                // Every case first checks the current status. When status is APPLET_ERROR,
                // showAppletStatus(null) shows the last status again instead of a new message.
                switch (evt.id) {

                // Allowed only from LOAD, that is, loaded but not yet inited or already destroyed.
                case APPLET_DISPOSE:

                    if (status != APPLET_LOAD) {
                        showAppletStatus(status == APPLET_ERROR
                                ? null : "notdestroyed");
                        break;
                    }

                    status = APPLET_DISPOSE;

                    if (applet != null)
                        embedder.remove(applet);

                    showAppletStatus("disposed");
                    embedder.dispose();
                    break;

                // join keeps the handler from taking any other event until loading ends.
                case APPLET_LOAD:

                    // okToLoad is false after a stopLoading that found no loader running. The null
                    // check keeps loads to one at a time.
                    if (okToLoad() && loaderThread == null) {

                        // only run one loaderThread per applet

                        setLoaderThread(new Thread(this, "AppletLoader"));
                        loaderThread.setPriority(priority + 1);
                        loaderThread.start();
                        // If the handler is interrupted here, InterruptedException reaches the
                        // Exception catch below.
                        loaderThread.join();
                        setLoaderThread(null);
                    }
                    break;

                // Needs a loaded applet; a load that failed or produced no applet gives
                // "notloaded".
                case APPLET_INIT:

                    if (status != APPLET_LOAD || applet == null) {
                        showAppletStatus(status == APPLET_ERROR
                                ? null : "notloaded");
                        break;
                    }

                    // Reveals the embedding window that init kept hidden.
                    show();

                    // We should resize the applet here, so that
                    // it can have the proper dimensions at init() time.
                    applet.resize(appletSize);

                    // We should not call init() more than once, in case applet can't handle it.
                    if (doInit)
                        applet.init();
                    doInit = true;

                    // Take care of any work that was triggered by adding it to the
                    // AWT.  This may trigger the applet to call validate() on us (parent)
                    // in turn, so we have to be ready for that.
                    embedder.validate();

                    String cstr = getExternalData();
                    if (cstr != null && applet instanceof Externalizable) {
                        Externalizable ext = (Externalizable) applet;
                        URL cpURL = new URL(getCodeBase(), cstr);
                        // Protocol and host must match the code base; otherwise the
                        // SecurityException is reported below and status stays LOAD.
                        if (!isFromCodeBase(cpURL))
                            throw new SecurityException(cpURL.toString());
                        URLConnection cpConn = cpURL.openConnection();
                        InputStream cpStream = cpConn.getInputStream();
                        // The stream is closed even if readExternal throws.
                        try {
                            ext.readExternal(new ObjectInputStream(cpStream));
                        } finally {
                            cpStream.close();
                        }
                    }

                    status = APPLET_INIT;
                    showAppletStatus("inited");
                    break;

                // START without a completed INIT marks the applet failed and hides both the Java
                // and the native window.
                case APPLET_START:

                    if (status != APPLET_INIT) {
                        showAppletStatus(status == APPLET_ERROR
                                ? null : "notinited");

                        // Mark the applet as failed and hide the embedding window.
                        appletFailed = true;
                        // Both windows are hidden so that a failed applet leaves nothing on
                        // screen.
                        embedder.setVisible(false);
                        pHideEmbeddingWindow(embeddingHwnd);
                        break;
                    }

                    applet.resize(appletSize);
                    applet.start();

                    // Take care of any work that was triggered by adding it to the
                    // AWT.  This may trigger the applet to call validate() on us (parent)
                    // in turn, so we have to be ready for that.
                    embedder.validate();

                    applet.setVisible(true);

                    status = APPLET_START;
                    showAppletStatus("started");
                    break;

                // Returning to INIT lets a later START run the applet again.
                case APPLET_STOP:

                    if (status != APPLET_START) {
                        showAppletStatus(status == APPLET_ERROR
                                ? null : "notstarted");
                        break;
                    }

                    status = APPLET_INIT;
                    applet.setVisible(false);
                    applet.stop();

                    showAppletStatus("stopped");
                    break;

                // Requires a stopped applet. Moving back to LOAD lets DISPOSE or another INIT
                // follow.
                case APPLET_DESTROY:

                    if (status != APPLET_INIT) {
                        showAppletStatus(status == APPLET_ERROR
                                ? null : "notstopped");
                        break;
                    }

                    status = APPLET_LOAD;
                    applet.destroy();

                    showAppletStatus("destroyed");

                    break;

                // Ends the handler without stopping or destroying the applet.
                case APPLET_QUIT:
                    return;

                // Steps down through stop, destroy and dispose. Each test sees the status set by
                // the one before, so from START all three run, and from ERROR or DISPOSE none do;
                // the handler then exits.
                case APPLET_QUITALL:

                    if (status == APPLET_START) {
                        status = APPLET_INIT;
                        applet.setVisible(false);
                        applet.stop();

                        showAppletStatus("stopped");
                    }

                    if (status == APPLET_INIT) {
                        status = APPLET_LOAD;
                        applet.destroy();

                        showAppletStatus("destroyed");
                    }

                    // The null check covers a load that finished with status LOAD but no applet.
                    if (status == APPLET_LOAD) {
                        status = APPLET_DISPOSE;
                        if (applet != null) {
                          embedder.remove(applet);
                        }
                        applet = null;

                        showAppletStatus("disposed");
                        embedder.dispose();
                    }
                    return;

                // pResize passes the stored size to the native host before the shared resize
                // below.
                case APPLET_RESIZE_PARENT:
                    pResize(appletSize.width, appletSize.height);

                    // NOTE: the fall through is intentional
                case APPLET_RESIZE:

                    // Resize the embedding window to the applet size.
                    embedder.resize(appletSize);
                    embedder.setLocation(0,0);
                    
                    // And ask it to refresh itself.
                    embedder.validate();
                    break;

                default:
                    break;
                }
            }
            catch (Exception e) {
                // The Applet has messed up in some way--notify user, and continue running
                String msg = e.getMessage();
                // Status moves only if it was assigned before the call that threw: a throwing
                // applet.start() leaves INIT, while STOP has already set INIT before
                // applet.stop().
                if (msg == null)
                    showAppletStatus("exception", e.getClass().getName());
                else
                    showAppletStatus("exception2", e.getClass().getName(), msg);
                showAppletException(e);
            } catch (ThreadDeath e) {
                // If we made it here, we must be destroying the applet.  Try to clean up.
                if (applet != null) {
                    // This is the ThreadDeath path, which destroyApplet's ThreadGroup.stop can
                    // cause; its catch precedes Error because it subclasses Error. The applet is
                    // destroyed whatever its status, and the handler exits.
                    applet.destroy();
                    embedder.remove(applet);
                }
                applet = null;
                embedder.dispose();
                showAppletStatus("death");
                return;
            }
            catch (Error e) {
                // Other Errors are reported and the loop goes on.
                String msg = e.getMessage();
                if (msg == null)
                    showAppletStatus("error", e.getClass().getName());
                else
                    showAppletStatus("error2", e.getClass().getName(), msg);
                showAppletException(e);
            }

            // Runs after every event, so an abort request cancels only a LOAD that is the next
            // event handled.
            clearLoadAbortRequest();
        }
    }

    /**
     * Runs on the loader thread while the handler waits in join, and only from status DISPOSE.
     */
    private void runLoader() {

        if (status != APPLET_DISPOSE) {
            showAppletStatus(status == APPLET_ERROR
                    ? null : "notdisposed");
            return;
        }

	// LOADING_COMPLETED is posted only from the finally below, which covers the code and object
	// step but not archive loading.
	embedder.postEvent(new Event(this, APPLET_LOADING, null));
        // Set before anything is created, so each failure below must set ERROR itself.
        status = APPLET_LOAD;

        // First of all, if we are given a jarfile, load and parse
        // all the resources from it.

        String jfileString = getJarFiles();
        // Archives are comma separated and trimmed: "a.jar, b.jar" loads a.jar then b.jar from the
        // code base.
        if (jfileString != null) {

            debug("archive parameter is \"" + jfileString + "\"");
            AppletResourceLoader rloader = loader.getResourceLoader();

            // StringTokenizer skips empty tokens, so "a.jar,,b.jar" yields two names.
            StringTokenizer tokener = new StringTokenizer(jfileString, ",", false);

            while (tokener.hasMoreTokens()) {
                String jfile = tokener.nextToken().trim();

                debug(
                        "load archive for codebase "
                                + getCodeBase()
                                + ", file "
                                + jfile);
                try {
                    // A jar that fails to load is logged and skipped, and the rest still load.
                    rloader.loadJar(getCodeBase(), jfile);
                } catch (IOException e) {
                    debug("error loading archive " + jfile, e);
                    continue;
                }
            }
        }

        // Exactly one of code and object must be given; both or neither sets ERROR.
        String serName = getSerializedObject();

        // Code tag points to the main applet class
        String code = getCode();
        try {
            if (code != null && serName != null) {
                status = APPLET_ERROR;
                System.err.println(messages.getMessage("runloader.err"));
	        System.out.println(messages.getMessage("runloader.err"));
                return;
            }
	    if(code == null && serName == null) {
	        status = APPLET_ERROR;
	        System.out.println("Both code & serName are null");
	        System.err.println("Both code & serName are null");
	        showAppletLog("nocode");
	        embedder.repaint();
	        return;
	    }
            if (code != null) {
                // A null class returns with status still LOAD and no applet, so a later INIT
                // reports "notloaded".
                Class clazz = loader.loadCode(code);

                if (clazz == null)
                    return;
                // Failures map to the InstantiationException and IllegalAccessException catches. A
                // class that is not an Applet throws ClassCastException, which reaches the generic
                // Exception catch.
                applet = (Applet) (clazz.newInstance());
		
                if(applet==null) {
		    System.err.println("clazz.newInstance returned null");
		    System.out.println("clazz.newInstance returned null");
		} else {
		    // Code-loaded applets get init() on their first INIT event.
		    doInit = true;
		}
            } else {
                InputStream is = null;
                try {
                    is = loader.getResourceAsStream(serName);

                    // The applet is rebuilt from a resource through the applet's own loader.
                    applet =
                            (Applet) (new AppletObjectInputStream(is, loader).readObject());
		    if(applet==null) {
		        System.err.println("serObject/applet is null");
			System.out.println("serObject/applet is null");
		    }
		    // A deserialized applet skips init() on its first INIT, so init() cannot overwrite its
		    // restored state.
		    doInit = false;

                } catch (Exception e) {
                    status = APPLET_ERROR;
                    System.err.println(messages.getMessage("runloader.exception", serName));
                    e.printStackTrace();
                    return;
                } finally {
                    // An IOException from close goes to the outer Exception catch.
                    if (is != null)
                        is.close();
                }
            }

            // Catch death while we were sleeping, and die ourselves
            if (Thread.interrupted()) {
                // The load was interrupted: the new applet is dropped and status returns to
                // DISPOSE, so a later LOAD can run again.
                try {
                    status = APPLET_DISPOSE;
                    applet = null;

                    showAppletStatus("death");
                } finally {
                    // Thread.interrupted cleared the flag, so it is set again to keep the
                    // interrupt visible.
                    Thread.currentThread().interrupt();
                }
                return;
            }

        } catch (ClassNotFoundException e) {
            // Each of these catches sets ERROR, after which lifecycle events only show the status
            // again.
            status = APPLET_ERROR;

            showAppletLog("notfound", code);
            showAppletException(e);
            return;
        } catch (InstantiationException e) {
            status = APPLET_ERROR;

            showAppletLog("nocreate", code);
            showAppletException(e);
            return;
        } catch (IllegalAccessException e) {
            status = APPLET_ERROR;

            showAppletLog("noconstruct", code);
            showAppletException(e);
            return;
        } catch (Exception e) {
            status = APPLET_ERROR;

            String msg = e.getMessage();
            if (msg == null)
                showAppletStatus("exception", e.getClass().getName());
            else
                showAppletStatus("exception2", e.getClass().getName(), msg);
            showAppletException(e);
            return;
        }

        catch (ThreadDeath e) {
            // If we made it here, we must be destroying the applet.
            status = APPLET_ERROR;

            showAppletStatus("death");
            return;

        } catch (Error e) {
            status = APPLET_ERROR;

            String msg = e.getMessage();
            if (msg == null)
                showAppletStatus("error", e.getClass().getName());
            else
                showAppletStatus("error2", e.getClass().getName(), msg);
            showAppletException(e);
            return;
        } finally {
	    // Runs on every path out of the try, early returns included.
	    embedder.postEvent(new Event(this, APPLET_LOADING_COMPLETED, null));
	}

        // Reached with null only when newInstance or readObject gave null.
        if (applet == null) {
	    System.out.println("Applet is null!");
            return;
        }
        // The stub links the applet's parameter and code base queries back to this frame. It is
        // added hidden; START makes it visible.
        applet.setStub(this);
        applet.setVisible(false);
        // The BorderLayout set in init makes the applet fill the window.
        embedder.add("Center", applet);

        showAppletStatus("loaded");

        // Trigger the layout routines by asking the embedder
        // window to re-layout itself.
        embedder.validate();
    }

    // Meant to be called from another thread: interrupts the loader thread
    // if one is running, otherwise requests that the next load be skipped.
    protected synchronized void stopLoading() {
        if (loaderThread != null)
            loaderThread.interrupt();
        else
            setLoadAbortRequest();
    }

    /**
     * Reads the flag under the same lock that stopLoading and clearLoadAbortRequest use.
     */
    protected synchronized boolean okToLoad() {
        if (loadAbortRequest)
            return false;
        return true;
    }

    protected synchronized void clearLoadAbortRequest() {
        loadAbortRequest = false;
    }

    protected synchronized void setLoadAbortRequest() {
        loadAbortRequest = true;
    }

    private synchronized void setLoaderThread(Thread th) {
        loaderThread = th;
    }

    private boolean isFromCodeBase(URL url) {
        URL base = getCodeBase();
        return base.getProtocol().equalsIgnoreCase(url.getProtocol())
                && base.getHost().equalsIgnoreCase(url.getHost());
    }

    /**
     * True only in the START status; an applet that is loaded or inited but stopped is not active.
     */
    public boolean isActive() {
        if (status != APPLET_START)
            return false;
        return true;
    }

    /**
     * Reports the flag set when START arrived before INIT.
     */
    public boolean hasFailed() {
        return appletFailed;
    }

    // Returns the actual applet associated with this frame.
    public Applet getApplet() {
        return applet;
    }

    // ---------------------------- AppletStub -------------------------
    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * An applet's own resize request goes through RESIZE_PARENT, so the native host is resized
     * too.
     */
    public void appletResize(int w, int h) {
        appletResize(w, h, false);
    }

    /**
     * The size is stored at once, but the window changes later on the handler thread. The group
     * passes true to leave the native host alone.
     */
    public void appletResize(int w, int h, boolean bIgnoreParent) {
        appletSize.width = w;
        appletSize.height = h;
        int id = bIgnoreParent ? APPLET_RESIZE : APPLET_RESIZE_PARENT;
        // The preferred size rides along as the event argument.
        sendEvent(new Event(null, id, embedder.getPreferredSize()));
    }

    private native void pResize(int w, int h);

    /**
     * The last formatted status, shown again on mouse entry and kept when a null message arrives.
     */
    String currentStatus;

    /**
     * A null msg leaves currentStatus as it was and sends it again. The "name" parameter is
     * preferred over the applet's class name.
     */
    protected void showAppletStatus1(String msg) {
        if (msg != null) {
            if (applet == null)
                currentStatus =
                        messages.getMessage("shownoappletstatusfmt", msg);
            else {
                String appletName = getParameter("name");
                if (appletName == null)
                    appletName = applet.getClass().getName();
                currentStatus = messages.getMessage("showappletstatusfmt", appletName, msg);
            }
        }

        // Nothing is sent until some status has been formatted.
        if (currentStatus != null)
            getAppletContext().showStatus(currentStatus);
    }

    /**
     * A null key passes through as null instead of being looked up.
     */
    protected void showAppletStatus(String msgstr) {
        showAppletStatus1(msgstr == null ? null : messages.getMessage(msgstr));
    }

    protected void showAppletStatus(String msgfmt, Object a1) {
        showAppletStatus1(messages.getMessage(msgfmt, a1));
    }

    protected void showAppletStatus(String msgfmt, Object a1, Object a2) {
        showAppletStatus1(messages.getMessage(msgfmt, a1, a2));
    }

    protected void showAppletLog(String msgfmt) {
        showAppletLog1(messages.getMessage(msgfmt));
    }

    protected void showAppletLog(String msgfmt, Object a1) {
        showAppletLog1(messages.getMessage(msgfmt, a1));
    }

    /**
     * Sends the message both to the status line and, with a header, to stderr.
     */
    protected void showAppletLog1(String msg) {
        showAppletStatus1(msg);

        String head = null;
        if (applet == null) {
            head = messages.getMessage("shownoappletlogfmt", msg);
        } else {
            String appletName = getParameter("name");
            if (appletName == null)
                appletName = applet.getClass().getName();
            head = messages.getMessage("showappletlogfmt", appletName, msg);
        }
        System.err.println(head);
    }

    /**
     * Also repaints the embedder after printing the trace.
     */
    protected void showAppletException(Throwable e) {
        JEmpower.printStackTrace(e);
        embedder.repaint();
    }

    // Show the current status message again when the mouse enters.
    public boolean mouseEnterHandler(Event e, int i, int j) {
        getAppletContext().showStatus(currentStatus);
        return true;
    }

    /**
     * Clears the status line when the mouse leaves.
     */
    public boolean mouseExitHandler(Event e, int i, int j) {
        getAppletContext().showStatus("");
        return true;
    }

    String[] asStringArray() {

        String[] strs = new String[atts.size() + 1];

        Enumeration keys = atts.keys();
        Enumeration vals = atts.elements();

        int natts = atts.size();

        // Both enumerations walk the same Hashtable, and the code relies on them giving keys and
        // values in matching order.
        for (int i = 0; i < natts; i++)
            strs[i] = keys.nextElement().toString() + "=" + vals.nextElement().toString();

        // The document base is appended as a pseudo-attribute named !source!
        strs[natts] = "!source!=" + getDocumentBase();
        return strs;
    }

    // ---------------------------- AppletContext -------------------------
    public AudioClip getAudioClip(URL url) {
        // Audio and images come from the loader's resource loader, so they are found the same way
        // as the applet's classes.
        return loader.getResourceLoader().getAudioClip(url);
    }

    public Image getImage(URL url) {
        return loader.getResourceLoader().getImage(url);
    }

    /**
     * The group applies a case-insensitive name match and a connect check on the code base.
     */
    public Applet getApplet(String name) {
        return group.getApplet(this, name);
    }

    public Enumeration getApplets() {
        return group.getApplets(this);
    }

    /**
     * With no target given, the document opens in "_top".
     */
    public void showDocument(URL url) {
        showDocument(url, "_top");
    }

    public void showDocument(URL url, String target) {
        group.showDocument(this, url, target);
    }

    public void showStatus(String status) {
        group.showStatus(this, status);
    }

    // Streams the applet keeps by key; a null stream removes the key.
    Hashtable streams = new Hashtable();

    /**
     * A null stream removes the key; a null key throws NullPointerException.
     */
    public void setStream(String key, InputStream stream) {
        if (stream == null)
            streams.remove(key);
        else
            streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream) streams.get(key);
    }

    /**
     * The iterator runs over the live key set, not a copy.
     */
    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }


    /**
     * Names statuses 0 to 7 except QUIT; any other value prints as "unknown(n)".
     */
    void dumpState(PrintStream out, int indent) {
        String stat;
        switch (status) {
        case APPLET_DISPOSE:
            stat = "dispose";
            break;
        case APPLET_LOAD:
            stat = "load";
            break;
        case APPLET_INIT:
            stat = "init";
            break;
        case APPLET_START:
            stat = "start";
            break;
        case APPLET_STOP:
            stat = "stop";
            break;
        case APPLET_DESTROY:
            stat = "destroy";
            break;
        case APPLET_ERROR:
            stat = "error";
            break;
        default:
            stat = "unknown(" + status + ")";
            break;
        }
        // For example status 3 with currentStatus "x" prints "start(x)".
        if (currentStatus != null)
            stat += "(" + currentStatus + ")";
        AppletGroup.dumpLine(out, indent, "Applet id=" + embeddingHwnd + " status=" + stat);
        indent++;
        AppletGroup.dumpLine(out, indent, "loader=" + loader.toString());
        AppletGroup.dumpLine(out, indent, "url=" + documentURL.toString());
        AppletGroup.dumpLine(out, indent, "codebase=" + baseURL.toString());
        Enumeration keys = atts.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) atts.get(key);
            AppletGroup.dumpLine(out, indent, key + "=" + value);
        }
    }

    /**
     * Prints only while the static debug flag is set.
     */
    static void debug(String msg) {
        if (debug)
            System.err.println("AppletFrame:::" + msg);
    }

    /**
     * The stack trace is printed before the message.
     */
    static void debug(String msg, Throwable e) {
        if (debug) {
            e.printStackTrace();
            debug(msg);
        }
    }
}
