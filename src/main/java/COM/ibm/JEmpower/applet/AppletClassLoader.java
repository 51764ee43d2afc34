/*
 * Loads applet classes by checking the system loader, then raw bytes stored through
 * defineClassFromBytes, then fetching a ".class" file relative to the code base URL. Both loadCode
 * and findClass run this lookup while holding the shared lock, and they remove a stored entry from
 * rawClasses once they try to define it. loadClass(name, url) does the network read for both.
 * Resource lookups try the system loader first and then defer to AppletResourceLoader. Each loader
 * also owns a daemon thread group that is created on demand.
 */
package COM.ibm.JEmpower.applet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class loader for applets.  Maintains a table of raw class data that is
 * defined when the class is first requested.
 */

public class AppletClassLoader extends ClassLoader {

  /**
   * Serializes the check, define and remove steps on rawClasses and the network fetch across
   * threads; loadClass(name, url) takes it again, which is allowed because Java monitors are
   * reentrant.
   */
  Object lock = new Object();

  /**
   * Code base that class-file URLs are resolved against; it also names the thread group.
   */
  URL base;

  /*
   * raw class entries, keyed by class name and by entry
   */
  protected Hashtable rawClasses = new Hashtable();

  /**
   * Gates debug() output and the stack trace printed for IOExceptions in loadClass(name, url).
   */
  static boolean debug = false;

  /**
   * Gates the verbose() messages, which go to System.out.
   */
  static boolean verboseClassLoading;

  Vector archives = new Vector();

  AppletResourceLoader resources;

  /**
   * Created by getThreadGroup and replaced there once it is destroyed.
   */
  AppletThreadGroup threadGroup;

  /**
   * Builds a resource loader that points back at this class loader.
   */
  public AppletClassLoader(URL base) {
    this.base = base;
    resources = new AppletResourceLoader(this);
  }

  protected AppletClassLoader(URL base, AppletResourceLoader resources) {
    this.base = base;
    this.resources = resources;
  }

  public URL getCodeBase() {
    return base;
  }

  /**
   * Reads the whole response into one buffer and defines the class from it. A failure in reading
   * or defining surfaces as an IOException.
   */
  private Class loadClass(String name, URL url) throws IOException {
    Class c = null;

    synchronized (lock) {
      InputStream in = null;

      try {

        URLConnection conn = url.openConnection();
        // Do not allow opening streams that show dialog boxes.
        conn.setAllowUserInteraction(false);
        in = conn.getInputStream();

        /*
         * read the whole stream into a byte array
         */

        int inLen = conn.getContentLength();
        // With an unknown length (-1) the buffer starts at 4096 bytes and is doubled when full, so
        // a 10000-byte class grows it 4096 to 8192 to 16384.
        byte classBuf[] = new byte[inLen == -1 ? 4096 : inLen];
        int off = 0, cnt = 0;
        Thread ct = Thread.currentThread();

        while ((cnt = in.read(classBuf, off, classBuf.length - off)) >= 0) {
          if (ct.isInterrupted()) {
            break;
          }
          off += cnt;

          /*
           * grow the buffer when it is full and the content length is unknown
           */

          if (off != classBuf.length)
            continue;

          // With a known content length the buffer is sized exactly, so reaching its end stops
          // reading even if the stream has more bytes.
          if (inLen >= 0)
            break;

          byte tmp[] = new byte[off * 2];

          System.arraycopy(classBuf, 0, tmp, 0, off);
          classBuf = tmp;
        }
        // An interrupted read throws instead of defining a class from partial bytes.
        if (ct.isInterrupted()) {
          throw new AppletIOException("loadclass.throw.interrupted", url);
        } else {
          c = defineClass(name, classBuf, 0, off);
        }
      } catch (IOException e) {
        if (debug)
          e.printStackTrace();
        throw e;
      } catch (ThreadDeath td) {
        // Rethrown before the Throwable handler so a stopping thread is not turned into an
        // IOException.
        throw td;
      } catch (Throwable t) {
        t.printStackTrace();
        // Other throwables, such as a ClassFormatError from defineClass, become AppletIOException.
        throw new AppletIOException("loadclass.throw.notloaded", url);
      } finally {
        if (in != null)
          in.close();
      }
    } // synchronized
    return c;
  }

  public Class loadClass(String name) throws ClassNotFoundException {
    return loadClass(name, true);
  }

  /**
   * Order of lookup: reject the old lotus.notes.noi names, reuse an already loaded class, check
   * package access, ask the system loader, then findClass. findClass returns null on failure, and
   * that null becomes a ClassNotFoundException.
   */
  protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    Class c = null;
    String depClass = "--- WARNING! ---\nAttempt to access the old lotus.notes.noi.*\npackage.  This package has been renamed to\nlotus.domino.*.  Please change and recompile\nyour Java code to use the new package instead.";

    //	Reject classes from the old, renamed lotus.notes.noi package.
    if (name.startsWith("lotus.notes.noi")) {
      System.err.println("Invalid classname = " + name + "\n" + depClass);
      throw new ClassNotFoundException(name);
    }

    // check to see if class has already been loaded.
    c = findLoadedClass(name);

    if (c == null) {
      SecurityManager sm = System.getSecurityManager();

      // Check that the package may be accessed.
      if (sm != null) {
        // Only names with a package prefix are checked; a default-package name skips the check.
        int lastdot = name.lastIndexOf('.');

        if (lastdot >= 0) {
          sm.checkPackageAccess(name.substring(0, lastdot));
        }
      }

      try {
        return findSystemClass(name);
      } catch (ClassNotFoundException e) {
        c = findClass(name);
      }
    }

    if (c == null) {
      throw new ClassNotFoundException(name);
    }

    if (resolve) {
      resolveClass(c);
    }
    return (c);
  }

  /**
   * fileString plus extString forms the URL relative to base, and classString is the class name. A
   * stored raw entry wins over the system loader here, the reverse of loadClass(name, resolve).
   * Most fetch failures print a message and return null; only IOException, ClassNotFoundException
   * and ThreadDeath propagate.
   */
  private Class loadCode(String fileString, String extString, String classString) throws ClassNotFoundException, IOException {

    synchronized (lock) {
      Class c = null;

      // check to see if class has already been loaded.
      c = findLoadedClass(classString);
      if (c == null) {

        AppletClassEntry entry = (AppletClassEntry) rawClasses.get(classString);

        if (entry != null) {
          try {
            // This defineClass overload takes the class name from the bytes themselves. The
            // finally removes the entry even when defining fails, so a bad entry is not retried.
            c = (super.defineClass(entry.classBuf, entry.start, entry.len));
            if (entry.ids != null)
              setSigners(c, entry.ids);
            return c;
          } finally {
            rawClasses.remove(classString);
          }
        } else {
          SecurityManager sm = System.getSecurityManager();

          if (sm != null) {
            int lastdot = classString.lastIndexOf('.');

            if (lastdot >= 0) {
              sm.checkPackageAccess(classString.substring(0, lastdot));
            }
          }

          try {
            return findSystemClass(classString);
          } catch (ClassNotFoundException e) {
          }

          try {
            /* load the class from the code base */
            URL url = new URL(base, fileString + extString);

            if (verboseClassLoading) {
              verbose(amh.getMessage("loadcode.verbose", url.toString(), classString));
            }

            c = loadClass(classString, url);
          } catch (FileNotFoundException fnfe) {
            errorMsg("filenotfound", classString);
          } catch (ClassFormatError cfe) {
            errorMsg("fileformat", classString);
          } catch (IOException ioe) {
            // IOException propagates so the public loadCode can try another file-name form.
            throw (ioe);
          } catch (Exception e) {
            errorMsg("fileexception", e.toString(), classString);
          } catch (ThreadDeath tde) {
            errorMsg("filedeath", tde.toString(), classString);
            throw (tde);
          } catch (Error err) {
            errorMsg("fileerror", err.toString(), classString);
          }
        }

        // Only a fetched class is resolved; the raw-entry and system paths returned earlier
        // without resolving.
        if (c != null) {
          resolveClass(c);
        }
      }
      return (c);
    } // synchronized 
  }

  /**
   * Tries several readings of classString. A fallback runs only when an attempt throws; a null
   * return is passed straight back. For example, "applets/Demo.class" is a path giving file
   * applets/Demo.class and class applets.Demo. "pkg.Demo.class" gives file pkg/Demo.class and
   * class pkg.Demo. "pkg.Demo" first tries pkg/Demo.class.
   */
  public Class loadCode(String classString) throws ClassNotFoundException {
    String fileString, extString;

    debug("AppletClassLoader(" + base.toString() + ").loadCode(" + classString + ")");

    int lastdot = classString.lastIndexOf('.');
    extString = "";
    if (lastdot != -1)
      extString = classString.substring(lastdot);

    // A slash means classString is a path: the part before the last dot is the file, and its
    // slashes become dots for the class name.
    if (lastdot != -1 && classString.indexOf('/') != -1) {
      String fp = classString.substring(0, lastdot);
      String cn = fp.replace('/', '.');

      try {
        return (loadCode(fp, extString, cn));
      } catch (IOException ioe) {
        throw new ClassNotFoundException(cn);
      }
    }

    // A ".java" name is fetched as the matching ".class" file; failures here end the search.
    if (extString.equals(".java") || extString.equals(".class")) {
      fileString = classString.substring(0, lastdot).replace('.', '/');
      String cn = fileString.replace('/', '.');
      try {
        return loadCode(fileString, ".class", cn);
      } catch (IOException ioe) {
        throw new ClassNotFoundException(cn);
      }
    } else {
      fileString = classString.replace('.', '/');
      extString = ".class";

      String cn = fileString.replace('/', '.');

      try {
        return loadCode(fileString, extString, cn);
      } catch (IOException ioe) {
      } catch (ClassNotFoundException ioe) {
      }
    }

    // Otherwise treat the text after the last dot as the file extension.
    if (lastdot < 0)
      lastdot = classString.length();
    // For "pkg.Demo" this second attempt uses file "pkg" with extension ".Demo" and class name
    // "pkg".
    fileString = classString.substring(0, lastdot).replace('.', '/');
    extString = classString.substring(lastdot);
    String cn = fileString.replace('/', '.');

    try {
      return loadCode(fileString, extString, cn);
    } catch (IOException ioe) {
    } catch (ClassNotFoundException ioe) {
    }

    // Finally try with the class name taken from the raw classString.
    fileString = classString.substring(0, lastdot).replace('.', '/');
    extString = classString.substring(lastdot);
    // Same file as before, but the class name keeps classString whole: "pkg.Demo" rather than
    // "pkg".
    cn = classString.replace('/', '.');

    try {
      return loadCode(fileString, extString, cn);
    } catch (IOException ioe) {
      throw new ClassNotFoundException(cn);
    }
  }

  /*
   * Store the class bytes so the class can be defined when it is first requested.
   */
  AppletClassEntry defineClassFromBytes(String name, byte[] input, int pos, int len) {
    // Checks permission to define in the package, or in "" for a default-package name. The entry
    // is stored under two keys, itself and its name. Lookups and removal use only the name key, so
    // the entry-keyed mapping stays after the class is defined.
    SecurityManager sm = System.getSecurityManager();
    String qualname = "";
    int lastdot = name.lastIndexOf('.');
    if (lastdot >= 0)
      qualname = name.substring(0, lastdot);
    if (sm != null) {
      sm.checkPackageDefinition(qualname);
    }

    AppletClassEntry entry = new AppletClassEntry(input, pos, len, name, null);
    rawClasses.put(entry, entry);
    rawClasses.put(name, entry);
    return entry;
  }

  void errorMsg(String key, String arg) {
    System.err.println(amh.getMessage(key, arg));
  }

  void errorMsg(String key, String arg0, String arg1) {
    System.err.println(amh.getMessage(key, arg0, arg1));
  }

  protected Class findClass(String name) {
    synchronized (lock) {
      Class c = null;

      // check to see if class has already been loaded.
      c = findLoadedClass(name);
      if (c == null) {
        AppletClassEntry entry = (AppletClassEntry) rawClasses.get(name);
        if (entry != null) {
          try {
            c = (super.defineClass(entry.classBuf, entry.start, entry.len));
            if (entry.ids != null) {
              setSigners(c, entry.ids);
            }
          } finally {
            rawClasses.remove(name);
          }

        } else {
          if (verboseClassLoading) {
            verbose(amh.getMessage("findclass.verbose.findclass", Thread.currentThread().getName(), name));
          }
          SecurityManager sm = System.getSecurityManager();
          if (sm != null) {
            int lastdot = name.lastIndexOf('.');

            if (lastdot >= 0) {
              // Unlike loadCode, this path checks package definition rather than package access.
              sm.checkPackageDefinition(name.substring(0, lastdot));
            }
          }

          // Need to convert name to path for URL classloading.
          String urlName = name.replace('.', '/') + ".class";
          try {

            URL url = new URL(base, urlName);

            if (verboseClassLoading) {
              verbose(amh.getMessage("findclass.verbose.openstream", url.toString(), name));
            }
            c = loadClass(name, url);
          } catch (FileNotFoundException fnfe) {
            errorMsg("filenotfound", name);
          } catch (ClassFormatError cfe) {
            errorMsg("fileformat", name);
          } catch (java.io.IOException ioe) {
            errorMsg("fileioexception", name);
          } catch (Exception e) {
            errorMsg("fileexception", e.toString(), name);
          } catch (ThreadDeath tde) {
            errorMsg("filedeath", tde.toString(), name);
            throw (tde);
          } catch (Error err) {
            errorMsg("fileerror", err.toString(), name);
          }
        }
      }
      return (c);
    } // synchronized 
  }

  public AppletResourceLoader getResourceLoader() {
    return resources;
  }

  /**
   * For HTTP, status 200 means present and 400 or above means absent; any other status counts as
   * present. For other URL types, a stream that opens means present. Any exception means absent.
   */
  private boolean resourceExists(URL url) {
    boolean retval = true;
    try {
      URLConnection tmpConn = url.openConnection();
      if (tmpConn instanceof HttpURLConnection) {
        HttpURLConnection conn = (HttpURLConnection) tmpConn;
        int rcode = conn.getResponseCode();
        conn.disconnect();
        if (rcode == 200) {
          return true;
        } else if (rcode >= 400) {
          return false;
        }
      } else {
        InputStream is = url.openStream();
        is.close();
      }
    } catch (Exception ivse) {
      retval = false;
    }
    return retval;
  }

  /**
   * Returns the system resource if there is one. Otherwise it returns the resource loader's URL
   * for the name, or null when that URL is malformed or the resource is not there.
   */
  public URL getResource(String name) {
    if (verboseClassLoading) {
      verbose(amh.getMessage("getresource.verbose.forname", name));
    }
    URL ret = ClassLoader.getSystemResource(name);
    if (ret != null) {
      if (verboseClassLoading) {
        verbose(amh.getMessage("getresource.verbose.found", name));
      }
      return ret;
    }

    String urlName = resources.getResourceAsName(name);

    URL url = null;

    try {
      url = new URL(urlName);
      if (!resourceExists(url)) { // make sure its there
        url = null;
      }
    } catch (java.net.MalformedURLException e) {
      url = null;
    } catch (Exception e) {
      url = null;
    }
    return url;
  }

  /**
   * The system resource wins; otherwise the resource loader supplies the stream.
   */
  public java.io.InputStream getResourceAsStream(String name) {
    if (verboseClassLoading) {
      verbose("AppletClassLoader.getResourceAsStream for name: " + name);
    }
    InputStream ret = ClassLoader.getSystemResourceAsStream(name);
    if (ret != null) {
      if (verboseClassLoading) {
        verbose(amh.getMessage("getresourceasstream.verbose", name));
      }
      return ret;
    }
    return resources.getResourceAsStream(name);
  }

  /**
   * Synchronized so concurrent callers share one group. It is named after the code base and made a
   * daemon group, so it is destroyed once empty, and the next call then builds a new one.
   */
  public synchronized ThreadGroup getThreadGroup() {
    if (threadGroup == null || threadGroup.isDestroyed()) {

      threadGroup = new AppletThreadGroup(base + "-threadGroup");
      threadGroup.setDaemon(true);
      // one below normal priority
      threadGroup.setMaxPriority(4);
    }
    return threadGroup;
  }

  private void debug(String str) {
    if (debug)
      System.err.println(str);
  }

  private void verbose(String str) {
    if (verboseClassLoading)
      System.out.println(str);
  }

  /**
   * Looks up the messages for keys such as "filenotfound" that errorMsg and the verbose output
   * use.
   */
  private static AppletMessageHandler amh = new AppletMessageHandler("appletclassloader");

  /**
   * Writes this loader at the given indent, then its code base, thread group and resource-loader
   * state one level deeper.
   */
  public void dumpState(PrintStream out, int indentLevel) {
    AppletGroup.dumpLine(out, indentLevel, this.toString());

    indentLevel++;

    AppletGroup.dumpLine(out, indentLevel, "url = " + base);
    AppletGroup.dumpLine(out, indentLevel, "threadgroup = " + this.threadGroup);
    resources.dumpState(out, indentLevel);
  }
}
