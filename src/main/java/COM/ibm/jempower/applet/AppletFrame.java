/*
 * Hosts one applet inside a hidden embedded frame built on a native window handle, acting as both
 * its stub and its context. `createAppletFrame` computes the code base and builds the frame, and
 * `init` reads the size and starts a handler thread that takes queued events in order and drives a
 * status state machine (dispose, load, init, start, stop, destroy). A load event runs `runLoader`
 * on a second thread that the handler joins: it fetches archives and then makes the applet from a
 * class name or a serialized object. Status text is formatted through the message handler and
 * forwarded to the group, which also answers applet lookups and document requests.
 */
package COM.ibm.jempower.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import sun.awt.windows.WEmbeddedFrame;

import COM.ibm.JEmpower.applet.*;

public class AppletFrame
  implements AppletContext, AppletStub, Runnable
{
  private static URL computeBaseURL(URL u, Hashtable<String, String> atts)
  {
    URL base = null;
    String baseStr = atts.get("codebase");

    if (baseStr != null)
    {
      if (!baseStr.endsWith("/"))
        baseStr = baseStr + "/";
      try
      {
        base = new URL(u, baseStr); } catch (MalformedURLException ex) {
      }
    }
    if (base == null)
    {
      String fileName = u.getFile();
      int lastSlash = fileName.lastIndexOf('/');
      // A slash at index 0 (`/page.html`) or at the very end (`/a/`) fails this test, so the
      // document URL is kept unchanged.
      if ((lastSlash > 0) && (lastSlash < fileName.length() - 1))
        try
        {
          baseStr = fileName.substring(0, lastSlash + 1);
          base = new URL(u, baseStr);
        } catch (MalformedURLException ex) {
        }
    }
    if (base == null) {
      base = u;
    }
    return base;
  }

  /**
   * Private, so frames are built only through `createAppletFrame`.
   */
  private AppletFrame(WEmbeddedFrame embedder, int embeddingHwnd, URL url, URL codeBase, Hashtable<String, String> atts, AppletGroup group)
  {
    this.embedder = embedder;
    this.documentURL = url;
    this.baseURL = codeBase;
    this.atts = atts;
    this.group = group;
    this.embeddingHwnd = embeddingHwnd;
  }

  /**
   * The frame starts hidden and is shown only when an `APPLET_START` event is handled.
   */
  static AppletFrame createAppletFrame(int embeddingHwnd, URL url, Hashtable<String, String> atts, AppletGroup group)
  {
    URL codeBase = computeBaseURL(url, atts);
    if (codeBase == null)
      return null;
    WEmbeddedFrame embedder = new WEmbeddedFrame(embeddingHwnd);
    embedder.setVisible(false);
    return new AppletFrame(embedder, embeddingHwnd, url, codeBase, atts, group);
  }

  public native int getEmbeddingHandle();

  public String getParameter(String name)
  {
    // Lower-casing makes lookups match only attribute keys stored in lower case.
    name = name.toLowerCase();
    return this.atts.get(name);
  }

  public URL getDocumentBase()
  {
    return this.documentURL;
  }

  public URL getCodeBase()
  {
    return this.baseURL;
  }

  public AppletClassLoader getClassLoader()
  {
    return this.loader;
  }

  protected String getCode()
  {
    return getParameter("code");
  }

  protected int getWidth()
  {
    // `Integer.valueOf` throws `NumberFormatException` on non-numeric text, which `init` catches;
    // a missing attribute gives 0.
    String width = getParameter("width");
    if (width != null) {
      return Integer.valueOf(width).intValue();
    }
    return 0;
  }

  protected int getHeight()
  {
    String height = getParameter("height");
    if (height != null) {
      return Integer.valueOf(height).intValue();
    }
    return 0;
  }

  protected String getJarFiles()
  {
    return getParameter("archive");
  }

  protected String getSerializedObject()
  {
    return getParameter("object");
  }

  public void init()
  {
    // If width parses but height does not, the width is already set and the height keeps its
    // default of 100.
    try
    {
      this.appletSize.width = getWidth();
      this.appletSize.height = getHeight();
    }
    catch (NumberFormatException e)
    {
      // After a bad size the status becomes `APPLET_ERROR`, yet the class loader and handler
      // thread are still set up below.
      this.status = APPLET_ERROR;
      showAppletStatus("badattribute.exception");

      showAppletLog("badattribute.exception");
      showAppletException(e);
    }

    this.loader = AppletGroup.getClassLoader(this.group, getCodeBase());
    String name = "applet-" + getCode();
    // The handler runs in the loader's thread group and is named, for example, "thread
    // applet-Clock" for code `Clock`.
    this.handler = new Thread(this.loader.getThreadGroup(), this, "thread " + name);
    this.handler.start();
  }

  public Dimension getMinimumSize() {
    // Returns the shared `Dimension` itself, so later resizes show through it and changes by
    // callers alter the applet size.
    return this.appletSize;
  }

  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  public void sendEvent(int id) {
    sendEvent(new Event(null, id, null));
  }

  // Queued events are chained through their target field.
  protected synchronized void sendEvent(Event event)
  {
    // On an empty queue the event becomes the head and `notifyAll` wakes the handler blocked in
    // `getNextEvent`. Otherwise the event is appended at the tail, keeping the queue first-in,
    // first-out.
    if (this.queue == null) {
      event.target = this.queue;
      this.queue = event;
      notifyAll();
    } else {
      Event parent = this.queue;
      while (parent.target != null) {
        parent = (Event)parent.target;
      }
      parent.target = event;
    }
  }

  /**
   * Blocks while the queue is empty, then unlinks the head. The returned event's target is reset
   * to this frame so it no longer points into the chain.
   */
  synchronized Event getNextEvent() throws InterruptedException {
    while (this.queue == null) {
      wait();
    }
    Event event = this.queue;
    this.queue = ((Event)this.queue.target);
    event.target = this;
    return event;
  }

  public void run() {
    Thread me = Thread.currentThread();
    // One `Runnable` serves two threads. The thread stored in `loaderThread` before it starts runs
    // the load, and every other thread runs the event loop.
    if (me == this.loaderThread) {
      runLoader();
      return;
    }
    // The handler runs one priority step above the thread that created it.
    me.setPriority(me.getPriority() + 1);
    while (true) {
      Event event;
      try {
        event = getNextEvent();
      } catch (InterruptedException e) {
        showAppletStatus("bail");

        return;
      }
      try
      {
        switch (event.id) {
        case APPLET_DISPOSE:
          // Disposal is allowed only from `APPLET_LOAD`, that is, loaded but not inited or already
          // destroyed.
          if (this.status != APPLET_LOAD) {
            showAppletStatus("notdestroyed");

            break;
          }
          this.status = APPLET_DISPOSE;
          this.embedder.remove(this.applet);
          this.applet = null;
          showAppletStatus("disposed");

          this.embedder.dispose();

          break;
        case APPLET_LOAD:
          // The handler blocks in `join` until loading ends, while `stopLoading` may interrupt the
          // loader thread. An abort request made before this event skips the load altogether.
          if ((okToLoad()) && (this.loaderThread == null)) {
            setLoaderThread(new Thread(this));
            this.loaderThread.start();
            this.loaderThread.join();
            setLoaderThread(null);
          }
          break;
        case APPLET_INIT:
          if (this.status != APPLET_LOAD) {
            showAppletStatus("notloaded");

            break;
          }
          this.applet.setSize(this.appletSize);
          // `doInit` is false for a deserialized applet, so its `init` is skipped once; setting it
          // true afterwards makes a later init after destroy call `init`.
          if (this.doInit) {
            this.applet.init();
          }
          this.doInit = true;
          this.status = APPLET_INIT;

          showAppletStatus("inited");

          break;
        case APPLET_START:
          if (this.status != APPLET_INIT) {
            showAppletStatus("notinited");

            break;
          }
          this.applet.setSize(this.appletSize);
          this.embedder.setSize(this.appletSize);
          this.applet.start();
          this.embedder.validate();
          this.embedder.setVisible(true);

          this.status = APPLET_START;

          showAppletStatus("started");

          break;
        case APPLET_STOP:
          if (this.status != APPLET_START) {
            showAppletStatus("notstarted");

            break;
          }
          // Status drops back to `APPLET_INIT` and the frame is hidden before the applet's `stop`
          // runs.
          this.status = APPLET_INIT;
          this.embedder.setVisible(false);

          this.applet.stop();

          showAppletStatus("stopped");

          break;
        case APPLET_DESTROY:
          // Destroy is accepted only after a stop, and it returns the frame to `APPLET_LOAD`, from
          // which it may be inited again or disposed.
          if (this.status != APPLET_INIT) {
            showAppletStatus("notstopped");

            break;
          }
          this.status = APPLET_LOAD;
          this.applet.destroy();

          showAppletStatus("destroyed");

          break;
        // Quit ends the loop and the thread without disposing the applet or the frame.
        case APPLET_QUIT:
          return;
        case APPLET_RESIZE_PARENT:
          // The native call resizes the embedding window to the size already stored by
          // `appletResize`.
          pResize(this.appletSize.width, this.appletSize.height);
          this.embedder.setSize(this.appletSize);
          this.embedder.validate();
          this.applet.repaint();
          break;
        case APPLET_RESIZE:
          this.embedder.setSize(this.appletSize);
          this.embedder.validate();
          this.applet.repaint();
        }
      } catch (Exception e) {
        showAppletStatus("exception2", e.getClass().getName(), e.getMessage());
        showAppletException(e);
      }
      catch (ThreadDeath death) {
        showAppletStatus("death");
        return;
      } catch (Error e2) {
        showAppletStatus("error2", e2.getClass().getName(), e2.getMessage());
        showAppletException(e2);
      }
      // The abort flag is cleared after every event, so an abort request blocks a load only if
      // that load is the next event handled.
      clearLoadAbortRequest();
    }
  }

  /**
   * Loading requires `APPLET_DISPOSE`, which is also the initial status because the status field
   * defaults to 0. The status moves to `APPLET_LOAD` at once and becomes `APPLET_ERROR` on any
   * failure below.
   */
  private void runLoader() {
    if (this.status != APPLET_DISPOSE) {
      showAppletStatus("notdisposed");

      return;
    }
    this.status = APPLET_LOAD;

    debug("AppletPanel:CTOR: get list of JarFiles");
    String archives = getJarFiles();
    if (archives != null) {
      debug("archive parameter is \"" + archives + "\"");
      AppletResourceLoader arLoader = this.loader.getResourceLoader();
      // The archive list is split on commas and each name trimmed: `a.jar, b.jar` loads `a.jar`
      // and `b.jar`. A failed archive is only logged through `debug` and skipped.
      StringTokenizer st = new StringTokenizer(archives, ",", false);
      while (st.hasMoreTokens()) {
        String archive = st.nextToken().trim();
        debug("load archive for codebase " + getCodeBase() + ", file " + archive);
        try {
          arLoader.loadJar(getCodeBase(), archive);
        } catch (IOException ioe) {
          debug("error loading archive " + archive, ioe);
        }
      }
    }
    else {
      debug("No jar files specified");
    }

    String serializedObjectFile = getSerializedObject();
    String code = getCode();
    // Exactly one of `code` and `object` must be given; both or neither is an error.
    if ((code != null) && (serializedObjectFile != null)) {
      this.status = APPLET_ERROR;
      System.err.println(amh.getMessage("runloader.err"));
      return;
    }
    if ((code == null) && (serializedObjectFile == null)) {
      String keyword = "nocode";
      this.status = APPLET_ERROR;
      showAppletStatus(keyword);

      showAppletLog(keyword);

      this.embedder.repaint();
      return;
    }

    try {
      if (code != null) {
        this.applet = (Applet)this.loader.loadCode(code).newInstance();
        this.doInit = true;
      } else {
        InputStream is = null;
        try {
          is = this.loader.getResourceAsStream(serializedObjectFile);
          AppletObjectInputStream ois = new AppletObjectInputStream(is, this.loader);

          this.applet = (Applet)ois.readObject();
          this.doInit = false;
        } catch (Exception ex) {
          this.status = APPLET_ERROR;
          System.err.println(amh.getMessage("runloader.exception", serializedObjectFile));

          ex.printStackTrace();
          return;
        } finally {
          if (is != null)
            is.close();
        }
      }

      // `Thread.interrupted` clears the flag set by `stopLoading`. In that case the new applet is
      // dropped, the status returns to `APPLET_DISPOSE` so a later load can retry, and the flag is
      // set again so the interrupt stays visible.
      if (Thread.interrupted()) {
        try {
          this.status = APPLET_DISPOSE;
          this.applet = null;
          showAppletStatus("death");
        } finally {
          Thread.currentThread().interrupt();
        }
        return;
      }
    } catch (ClassNotFoundException ex) {
      this.status = APPLET_ERROR;
      showAppletStatus("notfound", code);

      showAppletLog("notfound", code);

      showAppletException(ex);
      return;
    } catch (InstantiationException ex) {
      this.status = APPLET_ERROR;
      showAppletStatus("nocreate", code);

      showAppletLog("nocreate", code);

      showAppletException(ex);
      return;
    } catch (IllegalAccessException ex) {
      this.status = APPLET_ERROR;
      showAppletStatus("noconstruct", code);

      showAppletLog("noconstruct", code);

      showAppletException(ex);
      return;
    } catch (Exception ex) {
      this.status = APPLET_ERROR;
      showAppletStatus("exception", ex.getMessage());

      showAppletException(ex);
      return;
    } catch (ThreadDeath death) {
      this.status = APPLET_ERROR;
      showAppletStatus("death");
      return;
    } catch (Error ex) {
      this.status = APPLET_ERROR;
      showAppletStatus("error", ex.getMessage());

      showAppletException(ex);
      return;
    }

    // Only a fully created applet reaches this point: it gets this frame as its stub and fills the
    // center of the frame.
    this.applet.setStub(this);
    this.embedder.add("Center", this.applet);
    showAppletStatus("loaded");

    this.embedder.validate();
  }

  protected synchronized void stopLoading()
  {
    // A running load is interrupted. With no loader thread, the abort flag makes the next load
    // event skip loading. Both paths share the lock with `setLoaderThread`, so the check and the
    // assignment cannot interleave.
    if (this.loaderThread != null)
      this.loaderThread.interrupt();
    else
      setLoadAbortRequest();
  }

  protected synchronized boolean okToLoad()
  {
    if (this.loadAbortRequest) {
      return false;
    }
    return true;
  }

  protected synchronized void clearLoadAbortRequest() {
    this.loadAbortRequest = false;
  }

  protected synchronized void setLoadAbortRequest() {
    this.loadAbortRequest = true;
  }

  private synchronized void setLoaderThread(Thread t) {
    this.loaderThread = t;
  }

  public boolean isActive() {
    // True only in `APPLET_START`; a stopped applet is back in `APPLET_INIT`.
    if (this.status != APPLET_START) {
      return false;
    }
    return true;
  }

  public Applet getApplet() {
    return this.applet;
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize(int width, int height)
  {
    // Resizes made through the stub also resize the native parent window.
    appletResize(width, height, true);
  }

  public void appletResize(int width, int height, boolean parent)
  {
    // The size is stored at once and the frame is resized later on the handler thread, when the
    // queued event is processed.
    this.appletSize.width = width;
    this.appletSize.height = height;
    int id = parent ? APPLET_RESIZE_PARENT : APPLET_RESIZE;

    sendEvent(new Event(null, id, this.embedder.getPreferredSize()));
  }

  private native void pResize(int width, int height);

  protected void showAppletStatus(String key) {
    // A message key is resolved through `amh` and then formatted with the applet's name (the
    // `name` attribute, else its class name), or with the no-applet format when none exists yet.
    // The result is kept as `currentStatus` and sent to the group.
    showAppletStatus1(amh.getMessage(key));
  }

  protected void showAppletStatus1(String msg) {
    if (this.applet == null) {
      this.currentStatus = amh.getMessage("shownoappletstatusfmt", msg);
    }
    else {
      String appletName = getParameter("name");
      if (appletName == null) {
        appletName = this.applet.getClass().getName();
      }
      this.currentStatus = amh.getMessage("showappletstatusfmt", appletName, msg);
    }

    if (this.currentStatus != null)
      getAppletContext().showStatus(this.currentStatus);
  }

  protected void showAppletStatus(String key, Object arg0)
  {
    showAppletStatus1(amh.getMessage(key, arg0));
  }

  protected void showAppletStatus(String key, Object arg0, Object arg1) {
    showAppletStatus1(amh.getMessage(key, arg0, arg1));
  }

  protected void showAppletLog(String key) {
    showAppletLog1(amh.getMessage(key));
  }

  protected void showAppletLog(String key, Object arg0) {
    showAppletLog1(amh.getMessage(key, arg0));
  }

  /**
   * Uses the same name rules as status messages but writes to standard error.
   */
  protected void showAppletLog1(String msg) {
    if (this.applet == null)
      msg = amh.getMessage("shownoappletlogfmt", msg);
    else {
      String appletName = getParameter("name");
      if (appletName == null) {
        appletName = this.applet.getClass().getName();
      }
      msg = amh.getMessage("showappletlogfmt", appletName, msg);
    }

    System.err.println(msg);
  }

  /**
   * Prints the trace and repaints the frame so it reflects the failure.
   */
  protected void showAppletException(Throwable t) {
    t.printStackTrace();
    this.embedder.repaint();
  }

  public boolean mouseEnterHandler(MouseEvent e) {
    // Entering re-shows the last status, and leaving clears it with an empty string.
    getAppletContext().showStatus(this.currentStatus);
    return true;
  }

  public boolean mouseExitHandler(MouseEvent e) {
    getAppletContext().showStatus("");
    return true;
  }

  public AudioClip getAudioClip(URL url) {
    // `loader` is set only in `init`, so these lookups need `init` to have run first.
    return this.loader.getResourceLoader().getAudioClip(url);
  }

  public Image getImage(URL url)
  {
    return this.loader.getResourceLoader().getImage(url);
  }

  public Applet getApplet(String name)
  {
    // Lookups and listings pass this frame to the group.
    return this.group.getApplet(this, name);
  }

  public Enumeration getApplets()
  {
    return this.group.getApplets(this);
  }

  public void showDocument(URL url)
  {
    // With no target, the document is shown in `_top`.
    showDocument(url, "_top");
  }

  public void showDocument(URL url, String target)
  {
    this.group.showDocument(this, url, target);
  }

  public void showStatus(String msg)
  {
    this.group.showStatus(this, msg);
  }

  // Streams the applet keeps by key; a null stream removes the key.
  Hashtable<String, InputStream> streams = new Hashtable<String, InputStream>();

  public void setStream(String key, InputStream stream)
  {
    // The map is a `Hashtable`, so a null key throws here.
    if (stream == null)
      this.streams.remove(key);
    else
      this.streams.put(key, stream);
  }

  public InputStream getStream(String key)
  {
    return this.streams.get(key);
  }

  public Iterator<String> getStreamKeys()
  {
    return this.streams.keySet().iterator();
  }

  /**
   * Prints one line with the frame, its status name and its class loader, then indented lines for
   * the URL, the code base and each attribute.
   */
  void dumpState(PrintStream out, int indentLevel)
  {
    String state;
    switch (this.status) {
    case APPLET_DISPOSE:
      state = "dispose"; break;
    case APPLET_LOAD:
      state = "load";
      break;
    case APPLET_INIT:
      state = "init";
      break;
    case APPLET_START:
      state = "start";
      break;
    case APPLET_STOP:
      state = "stop";
      break;
    case APPLET_DESTROY:
      state = "destroy";
      break;
    case APPLET_ERROR:
      state = "error";
      break;
    default:
      // Codes with no name print as `unknown(n)`.
      state = "unknown(" + this.status + ")";
    }
    // The last status text is appended in parentheses.
    if (this.currentStatus != null) {
      state = state + "(" + this.currentStatus + ")";
    }
    AppletGroup.dumpLine(out, indentLevel, "Applet id=" + this + " status=" + state + " classloader = " + this.loader);

    indentLevel++;

    AppletGroup.dumpLine(out, indentLevel, "url=" + this.documentURL.toString());

    AppletGroup.dumpLine(out, indentLevel, "codebase=" + this.baseURL.toString());

    for (Enumeration keys = this.atts.keys(); keys.hasMoreElements(); ) {
      String key = (String)keys.nextElement();
      AppletGroup.dumpLine(out, indentLevel, key + "=" + this.atts.get(key));
    }
  }

  static void debug(String msg)
  {
    // Off unless the static flag is set, since it defaults to false.
    if (debug) {
      System.err.println("AppletFrame:::" + msg);
    }
  }

  static void debug(String msg, Throwable ex)
  {
    if (debug) {
      ex.printStackTrace();
      debug(msg);
    }
  }

  static String propName = "appletloader";

  Applet applet;

  AppletClassLoader loader;

  /**
   * False only for applets read from a serialized object, until their first init.
   */
  boolean doInit;

  /**
   * Holds one of the lifecycle codes below, starting at 0 (`APPLET_DISPOSE`).
   */
  protected int status;

  Thread handler;

  /**
   * Codes 0 to 8 serve as both status values and event ids; the resize and loading ids sit apart
   * at 51233 and up.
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
  public static final int APPLET_RESIZE_PARENT = 51233;
  public static final int APPLET_RESIZE = 51234;
  public static final int APPLET_LOADING = 51235;
  public static final int APPLET_LOADING_COMPLETED = 51236;
  /**
   * Default size of 100 by 100, replaced by the `width` and `height` attributes in `init` and by
   * `appletResize`.
   */
  Dimension appletSize = new Dimension(100, 100);

  /**
   * Non-null only while a load event is running its loader thread.
   */
  Thread loaderThread;

  boolean loadAbortRequest = false;

  URL documentURL;

  URL baseURL;

  Hashtable<String, String> atts;

  AppletGroup group;

  int embeddingHwnd;

  WEmbeddedFrame embedder;

  /**
   * Head of the pending event chain, guarded by this frame's lock.
   */
  Event queue;

  /**
   * Last formatted status, shown again when the mouse enters.
   */
  String currentStatus;

  static boolean debug;

  private static AppletMessageHandler amh = new AppletMessageHandler("appletloader");
}
