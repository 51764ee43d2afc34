package COM.ibm.JEmpower.applet.notes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a Lotus Notes database.
 */
public class NotesURLConnection extends URLConnection {

  private NotesAttInputStream stream;
  private String server;
  private String db;
  private String unid;
  private String className;

  /** Constructor for NotesURLConnection **/
  protected NotesURLConnection(URL url) {
    super(url);
    // Parse file name to get the className.
    String cspUrl = url.getFile().substring(2);  // Skip //
    String tag = "$FILE";
    // Uses the last occurrence of the tag
    int i = cspUrl.lastIndexOf(tag);
    // Without the tag every field stays null, so getInputStream and getOutputStream throw
    // IOException.
    if (i == -1)
      return;
    // The +1 skips the slash after the tag.
    className = cspUrl.substring(i + tag.length() + 1);
    className = className.replace('\\', '/');

    // Now get the UNID
    i += tag.length();
    int firstslash = cspUrl.lastIndexOf('/', i-1);
    int secondslash = cspUrl.lastIndexOf('/', firstslash-1);
    unid = cspUrl.substring(secondslash+1, firstslash);

    // Now get the database name
    firstslash = cspUrl.indexOf('/');
    db = cspUrl.substring(firstslash+1, secondslash);
    db = db.replace('/', '\\');

    // Server
    server = cspUrl.substring(0, firstslash);
    server = server.replace('@', '/');
  }

  /** Opens a connection to the database. **/
  public void connect() throws IOException {
    // Connect on demand.
    System.err.println("In NotesURLConnection connect");
  }

  /** Returns the content length of the resource. **/
  public int getContentLength() {
    if (stream != null)
      return (int) stream.length();
    return -1;
  }

  /** Returns an InputStream for the resource. **/
  public InputStream getInputStream() throws IOException {
    // Kept so getContentLength can report the size; before this call it returns -1.
    stream = createInputStream(server, db, unid, className, Thread.currentThread().getThreadGroup());
    return stream;
  }

  /** Returns an OutputStream for the resource. **/
  public OutputStream getOutputStream() throws IOException {
    if (className == null || className.equals(""))
      throw new IOException();
    try {
      return new NotesAttOutputStream(server, db, className, unid);
    } catch (IOException ex1) {
      // Any open failure is reported as FileNotFoundException naming the attachment.
      throw new FileNotFoundException(className);
    }
  }

  /** Returns the content type of the resource **/
  public String getContentType() {
    return guessContentTypeFromName(url.getFile());
  }

  // Gets the input stream.
  private NotesAttInputStream createInputStream(
                  String serverName,
                  String databaseName,
                  String unid,
                  String className,
                  ThreadGroup	threadGroup)
                    throws IOException {
      NotesAttInputStream nais = null;

      if (className == null || className.equals(""))
        throw new IOException();
  
      // Is the thread already running? 
      NotesDatabaseThread thread = NotesDatabaseThread.getThread(serverName, databaseName, unid);
      // A new thread is started when none is registered or the registered one has finished.
      if (thread == null || !thread.isAlive()) {
        // If no thread in the group is alive, give up.
        Thread[] threads = new Thread[threadGroup.activeCount()];
        int count = threadGroup.enumerate(threads, false);
        boolean bAllDead = true;
        for (int i = 0; i < count; i++) {
  		    if (threads[i].isAlive()) {
  		      bAllDead = false;
  		      break;
  	      }
        }
        // An empty or fully dead group makes getInputStream return null.
        if (bAllDead)
  	      return null;
  
        thread = new NotesDatabaseThread(threadGroup, serverName, databaseName, unid);
        thread.start();
      }
      try {
        nais = new NotesAttInputStream(className, thread.getInterface());
      } catch (NotesRedirectionException nre) {
          // If we're redirecting, just establish a thread with that note and try the
          // attachment again.
        nais = createInputStream(serverName, databaseName, nre.getRedirectedUNID(), className, thread.getThreadGroup());
      }
      return nais;
    }
}
