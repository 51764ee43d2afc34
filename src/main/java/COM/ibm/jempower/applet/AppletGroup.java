package COM.ibm.jempower.applet;

import java.applet.Applet;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import COM.ibm.JEmpower.applet.*;

/**
 * AppletGroup is the class that controls all aspects of all applets which belong
 * to  the same applet group. 
 */
public class AppletGroup {
    /**
     * Status codes returned to the native side. OK is 0, the same value initApplet returns as its
     * failure handle.
     */
    final static int OK = 0;
    final static int INVALID_APPLET = 1;
    final static int INVALID_CONTEXT = 2;
    final static int INVALID_PARAMETER = 3;
    final static int EXCEPTION_OCCURRED = 997;

    /**
     * Maps Integer group id to AppletGroup. Only getClassLoader locks it for a whole walk, and
     * initApplet for finding or adding a group; other uses rely on the per-call locking of
     * Hashtable.
     */
    static Hashtable history;
    static int debug;
    /**
     * Maps Integer embedding handle to AppletFrame; destroy sets it to null.
     */
    Hashtable appletFrames;
    int id;
    static AppletMessageHandler amh = new AppletMessageHandler("appletloader");
    static Console console = new Console(amh);
    /**
     * Frames created minus frames destroyed, across all groups.
     */
    static int totalApplets;

    static {
	history = new Hashtable();
    }

    /** 
     * Construct a new applet group with given id
     */
    AppletGroup(int id)
    {
	this.id = id;
	appletFrames = new Hashtable();
    }

  /**
   * Clear all applet references held by this group. It can then be garbage
   * collected
   */
    void destroy()
    {
	// After this any instance method that touches appletFrames throws NullPointerException, so the
	// static callers drop the group from history first.
	appletFrames = null;
    }

  /**
    * getClassLoader This method shares class loaders so that classes that
    * exist in multiple applet frames can be loaded from the same class loader
    * instance. This issue is sensitive where there is a global class file that
    * two applets share. This could occur typically if one applet define a global
    * class and subsequently a second applet wants to obtain a global object
    * instance as supplied by the first applet.
    * @param codeBase URL Which identifies the directory where the applet may be
    * found.
    */
    static AppletClassLoader getClassLoader(AppletGroup group, URL codeBase)
    {
	// Locks history first, then each group's appletFrames in turn; code taking both locks needs
	// the same order.
	synchronized(history) {
	    for (Enumeration eG = history.elements(); eG.hasMoreElements(); ) {
		AppletGroup g = (AppletGroup)eG.nextElement();
		synchronized(g.appletFrames) {
		    for (Enumeration eF =
			     g.appletFrames.elements();
			 eF.hasMoreElements(); ) {
			AppletClassLoader loader =
			    ((AppletFrame)eF.nextElement()).loader;
			if (codeBase.equals(loader.getCodeBase())) {
			    return loader;
			}
		    }
		}
	    }
	    // No loader with an equal code base exists yet. The new loader is not recorded here; later
	    // calls find it only once a frame holding it is in some group's appletFrames.
	    return new AppletClassLoader(codeBase);
	}
    }

    /**
     * Find and return an applet in this applet group with the specified name.
     * An application may use this method to get access to other applets running
     * in the same handler.
     * @param name an applet's name
     * @return the named applet if it is found; null otherwise.
     */
    public Applet getApplet(AppletFrame f, String name) {
	AppletSecurity sManager  = (AppletSecurity)System.getSecurityManager();
	// Names match case-insensitively. A frame without a "name" parameter never matches because
	// equals(null) is false, and a null name throws NullPointerException.
	name = name.toLowerCase();
	for (Enumeration e = appletFrames.elements() ; e.hasMoreElements();) {
	    AppletFrame a = (AppletFrame) e.nextElement();
	    String n = a.getParameter("name");
	    if (n != null) {
		n = n.toLowerCase();
	    }
	    // Only frames with the same document base are visible. With a security manager, the
	    // caller's code base host must also be allowed to connect to the frame's host; a refused
	    // frame is skipped and the search goes on.
	    if ( name.equals(n) && a.getDocumentBase().
		 equals(f.getDocumentBase())) {
		try { 
		    if (sManager != null) {
			sManager.checkConnect(f.getCodeBase().getHost(),
					      a.getCodeBase().getHost());
		    }
		    return a.applet;
		}catch (SecurityException e1) { // fall thru
		}
	    }
	}
	return null;
    }

    /**
      * Find all the applets in this group.
      * An application may use this method to iterate through the
      * applets it can see.
      * @see Applet
     */
    public Enumeration getApplets(AppletFrame f) {
	AppletSecurity sManager  = (AppletSecurity)System.getSecurityManager();
	Vector v = new Vector();
	for (Enumeration e = appletFrames.elements() ;e.hasMoreElements() ;) {
	    AppletFrame a = (AppletFrame) e.nextElement();
	    // Same visibility filter as getApplet. The calling frame passes it itself, so its own
	    // applet is included.
	    if (a.getDocumentBase().equals(f.getDocumentBase())) {
		try {
		    if (sManager != null) {
			sManager.checkConnect(f.getCodeBase().getHost(),
			      a.getCodeBase().getHost());
		    }
		    v.addElement(a.applet);
		}catch (SecurityException e1) {
		}
	    }
	}
	return v.elements();
    }

    /**
     * Request to show a document at a URL
     * @param url The URL of the document show
     * @param target the name of the window/frame where the document should be
     * displayed. Allowable window names include _self, _parent, _top, and
     * _blank, each which can be used to specify a target relative to the
     * current context.
     */
    public void showDocument(AppletFrame f, URL url, String target) {
	// url must not be null; a null target is logged as nothing.
	if (debug > 0) {
	    System.out.println("Show document request: " +
			   url.toString() + (target == null ? "" :
				  "  (" + target + ")"));
	}

	pShowDocument(url.toExternalForm(), target);
    }

    private native void pShowDocument(String url, String target);

    /**
     * Show a status string
     * @param s The status to be displayed
     */
    public void showStatus(AppletFrame f, String s) {
	if (!pShowStatus(s)) {
	  // fall back to the console when the native side did not show it
	  console.showStatus(s);
	}
    }

    private native boolean pShowStatus(String s);


    // The next method is invoked whenever the applet is initialized
    // from the native side. args is the array of strings.
    synchronized int initApplet(int parent, String[] args) {
	Hashtable ht = new Hashtable();
	int index;
	int i;
	// create a hashtable out of first args
	for (i = 1 ; i < args.length ; i++) {
	    if ((index = args[i].indexOf('=')) < 0) {
		break; // command line argument. done with parms
	    }
	    ht.put(args[i].substring(0, index).toLowerCase(),
		   args[i].substring(index+1));
	}
	URL u = null;
	// Find the base for the other start args.
	try {
          // An empty args array throws ArrayIndexOutOfBoundsException here.
          u = new URL(args[0]);
	} catch (MalformedURLException e) {
	    System.out.println(amh.getMessage("badurl", args[0]));
	    // 0 tells the caller that no frame was registered.
	    return 0;
	}
	AppletFrame appletPanel;
	if ((appletPanel =
             AppletFrame.createAppletFrame(parent, u, ht, this)) == null) {
	    return 0;
	}
	// LOAD and INIT are sent before the frame is registered, so lookups by handle cannot reach it
	// yet.
	synchronized (AppletGroup.class) {
	    totalApplets++;
	}
	appletPanel.init();
	appletPanel.sendEvent(AppletFrame.APPLET_LOAD);
	appletPanel.sendEvent(AppletFrame.APPLET_INIT);
	int handle = appletPanel.getEmbeddingHandle();
	// A frame already stored under the same handle is replaced.
	appletFrames.put(new Integer(handle),appletPanel);
	return handle;
    }

    // applet is uniquely identified by handle
    int resizeApplet(int handle, int width, int height) {
	AppletFrame appletPanel;
	if ((appletPanel = (AppletFrame)
                           appletFrames.get(new Integer(handle))) != null) {
	    appletPanel.appletResize(width,height, false);
	    return OK;
	} else {
	    return INVALID_APPLET;
	}
    }

    int startApplet(int handle) {
	AppletFrame appletPanel;
	if ((appletPanel = (AppletFrame)
                           appletFrames.get(new Integer(handle))) != null) {
	    // Same event uniconifyApplets sends to every frame.
	    appletPanel.sendEvent(AppletFrame.APPLET_START);
	    return OK;
	} else {
	    return INVALID_APPLET;
	}
    }

    int stopApplet(int handle) {
	AppletFrame appletPanel;
	if ((appletPanel = (AppletFrame)
                           appletFrames.get(new Integer(handle))) != null) {
	    // Same event iconifyApplets sends; destroyApplet also sends it before its own events.
	    appletPanel.sendEvent(AppletFrame.APPLET_STOP);
	    return OK;
	} else {
	    return INVALID_APPLET;
	}
    }

    int destroyApplet(int handle) {
	AppletFrame appletPanel;
	if ((appletPanel = (AppletFrame)
                           appletFrames.get(new Integer(handle))) == null) {
	    return INVALID_APPLET;
	}
	// The window goes first and the frame leaves the table before its threads are stopped, so
	// handle lookups fail from here on.
	pDestroyApplet(appletPanel);
	synchronized (AppletGroup.class) {
	    totalApplets--;
	}
	appletFrames.remove(new Integer(handle));
	ThreadGroup tg = appletPanel.handler.getThreadGroup();

	// Holding the thread group's monitor lets wait release it while the applet threads wind down.
	synchronized(tg) {
	    appletPanel.stopLoading();
	    appletPanel.sendEvent(AppletFrame.APPLET_STOP);
	    appletPanel.sendEvent(AppletFrame.APPLET_DESTROY);
	    appletPanel.sendEvent(AppletFrame.APPLET_DISPOSE);
	    // Wait for thread to exit if you can in a lame fashion

	    try {
		// At most about 200 ms in total: 100 ms for a clean exit, then a forced stop and another
		// 100 ms. Exceptions from destroy, e.g. threads still alive, are ignored and OK is
		// returned anyway.
		tg.wait(100);
	    }catch (InterruptedException e) { // usual case
	    }
	    if (tg.activeCount() > 0) {
		tg.stop(); // Final desperate try - send exit signal
		try {
		    tg.wait(100);
		}catch (InterruptedException e) { // usual case
		}
	    }
	    try {
		tg.destroy();
	    }catch (Exception e) {
	    }
	}
	return OK;
    }

    // signal to native side (via appletPanel reference) to destroy window
    native void pDestroyApplet(AppletFrame a);

    int iconifyApplets() {
	synchronized (appletFrames) {
	    for (Enumeration e = appletFrames.elements() ;
		 e.hasMoreElements() ;) {
		((AppletFrame) e.nextElement()).sendEvent(AppletFrame.APPLET_STOP);
	    }
	    return OK;
	}
    }

    int uniconifyApplets() {
	synchronized(appletFrames) {
	    for (Enumeration e = appletFrames.elements() ;
		 e.hasMoreElements() ;) {
		((AppletFrame) e.nextElement()).sendEvent(AppletFrame.APPLET_START);
	    }
	    return OK;
	}
    }

    int destroyApplets() {
	synchronized(appletFrames) {
	    // Each destroy can take about 200 ms while this group's appletFrames lock is held.
	    for (Enumeration e = appletFrames.keys(); e.hasMoreElements();) {
		destroyApplet(((Integer) e.nextElement()).intValue());
	    }
	    return OK;
	}
    }

    // Installs an applet security manager if none is set yet
    public static void init() {
	if (System.getSecurityManager() == null) {
	    System.setSecurityManager(new AppletSecurity());
	}
    }

    /**
     * An unknown id throws IllegalArgumentException instead of the INVALID_CONTEXT code the other
     * static entry points return.
     */
    public static AppletGroup getAppletGroup(int id) {
	AppletGroup g = (AppletGroup) history.get(new Integer(id));
	if (g == null) {
	    throw new IllegalArgumentException();
	}
	return g;
    }

    public static AppletFrame getAppletFrame(int id, int index) {
	AppletFrame a = (AppletFrame) getAppletGroup(id).
	                              appletFrames.get(new Integer(index));
	// Note - The implicit contract of this method is that if it does not
	// return null, the caller is then guaranteed that he has at least
	// one reference the appletFrame object and that there are no
	// possibilities of this object being garbage collected under
	// his feet.
	if (a == null) {
	    // An unknown group or handle always throws, so null is never returned.
	    throw new IllegalArgumentException();
	}
	return a;
    }

    public static int initApplet(int gid, int parent, String[] args) {
	AppletGroup g;
	synchronized (history) {
	    g = (AppletGroup) history.get(new Integer(gid));
	    if (g == null) {
		// A group is created on first use of its id.
		g = new AppletGroup(gid);
		history.put(new Integer(gid), g);
	    }
	}
	int rc = g.initApplet(parent, args);
	// A failed initApplet also returns 0, equal to OK; a group then left with no frames is
	// removed.
	if (rc == OK) {
	    if (g.appletFrames.isEmpty()) {    // no applets created
		history.remove(new Integer(gid));
		g.destroy();
	    }
	}
	return rc;
    }

    public static int resizeApplet(int id, int index, int width, int height) {
	AppletGroup g;
	if ((g = (AppletGroup) history.get(new Integer(id))) != null) {
	    return g.resizeApplet(index, width, height);
	} else {
	    return INVALID_CONTEXT;
	}
    }

    public static int startApplet(int id, int index) {
	AppletGroup g;
	if ((g = (AppletGroup) history.get(new Integer(id))) != null) {
	    return g.startApplet(index);
	} else {
	    return INVALID_CONTEXT;
	}
    }

    public static int stopApplet(int id, int index) {
	AppletGroup g;
	if ((g = (AppletGroup) history.get(new Integer(id))) != null) {
	    return g.stopApplet(index);
	} else {
	    return INVALID_CONTEXT;
	}
    }

    public static int destroyApplet(int id, int index) {
	AppletGroup g;
	int rc;
	if ((g = (AppletGroup) history.get(new Integer(id))) != null) {
	    rc = g.destroyApplet(index);
	    // The group is dropped once its last frame is gone, even when rc is INVALID_APPLET.
	    if (g.appletFrames.isEmpty()) { // no more applets in context
		history.remove(new Integer(id));
		g.destroy();
	    }
	    return rc;
	} else {
	    return INVALID_CONTEXT;
	}
    }

    public static int iconifyApplets(int id) {
	AppletGroup g;
	if ((g = (AppletGroup) history.get(new Integer(id))) != null) {
	    return g.iconifyApplets();
	} else {
	    return INVALID_CONTEXT;
	}
    }

    public static int uniconifyApplets(int id) {
	AppletGroup g;
	if ((g = (AppletGroup) history.get(new Integer(id))) != null) {
	    return g.uniconifyApplets();
	} else {
	    return INVALID_CONTEXT;
	}
    }

    public static int destroyApplets(int id) {
	AppletGroup g;
	if ((g = (AppletGroup) history.get(new Integer(id))) != null) {
	    int rc = g.destroyApplets();
	    // The group is dropped unconditionally once all its frames are destroyed.
	    history.remove(new Integer(id));
	    g.destroy();
	    return rc;
	} else {
	    return INVALID_CONTEXT;
	}
    }

    /**
     * Helper static to dump strings indented property to stream.
     */
    static void dumpLine(PrintStream out, int indentLevel, String s) {
	// Two spaces per level; zero or a negative level prints no indent.
	for (int i = 0 ; i < indentLevel ; i++) {
	    out.print("  ");
	}
	out.println(s);
    }

    private void dumpOneStateHelper(PrintStream out,
				    int indentLevel, Hashtable t, String loc) {
	// A null or empty table prints nothing, not even the heading. Keys must be URLs.
	if ((t == null) || (t.size() <= 0)) {
	    return;
	}
	dumpLine(out, indentLevel, loc);
	indentLevel++;
	for (Enumeration e = t.keys() ; e.hasMoreElements();) {
	    URL u = (URL) e.nextElement();
	    dumpLine(out, indentLevel, u.toString());
	}
    }

    /**
     * Dump this object's state info onto this stream
     * at this indent level.
     */
    void dumpState(PrintStream out, int indentLevel) {
	dumpLine(out, indentLevel, "AppletGroup id=" + id);
	indentLevel++;
	for (Enumeration af = appletFrames.elements() ;
	     af.hasMoreElements() ; ) {
	    ((AppletFrame)af.nextElement()).dumpState(out, indentLevel);
	}
    }

    /**
     * Dump this class's state info onto this stream
     * at this indent level.
     */
    static void dumpAllStates(PrintStream out, int indentLevel) {
	dumpLine(out, indentLevel, "Java Debug Info");
	indentLevel++;
	// Dump the ClassLoader info
	dumpLine(out, indentLevel, "ClassLoader Info");
	indentLevel++;
	Hashtable dupCheck = new Hashtable();
	for (Enumeration g = history.elements(); g.hasMoreElements();) {
	    for (Enumeration f =
		 ((AppletGroup)g.nextElement()).appletFrames.elements();
		 f.hasMoreElements(); ) {
		AppletClassLoader loader =
		    ((AppletFrame)f.nextElement()).loader;
		// getClassLoader shares loaders between frames; dupCheck prints each loader only once.
		if (dupCheck.put(loader, loader) == null) {
		    loader.dumpState(out, indentLevel);
		}
	    }
	}
	// Now dump the Applet info.  This includes AppletGroup/Frame
	indentLevel--;
	// Back one level, so "Applet Info" lines up with "ClassLoader Info" and each group sits one
	// level below it.
	dumpLine(out, indentLevel, "Applet Info");
	for (Enumeration g = history.elements(); g.hasMoreElements();) {
	    ((AppletGroup)g.nextElement()).dumpState(
					out, indentLevel + 1);
	}
	dumpLine(out, indentLevel, "--End--");
    }
}
