package COM.ibm.JEmpower.applet.notes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
* Takes apart a URL to pull out the server, database, unid, and file
* elements. Returns a NotesAttachmentInputStream.
*
*/

public class NotesURLConnection extends URLConnection
{
	private NotesAttachmentInputStream stream;
	private String server, db, unid, className;

	protected NotesURLConnection(URL url) {
		super(url);
		String file = url.getFile();
		// For example, "srv@org/dir/db.nsf/ABC/$FILE/pkg\Cls.class" gives server "srv/org", db
		// "dir\db.nsf", unid "ABC" and className "pkg/Cls.class".
		file = file.substring(2);

		String key = "$FILE";
		int index = file.lastIndexOf(key);
		// Without "$FILE", all parts stay null and both stream getters throw IOException.
		if (index == -1) return;
		index += key.length();
		className = file.substring(index + 1);
		className = className.replace('\\', '/');


		int end1 = file.lastIndexOf('/', index - 1);
		int end2 = file.lastIndexOf('/', end1 - 1);
		unid = file.substring(end2 + 1, end1);
		int begin = file.indexOf('/');
		db = file.substring(begin + 1, end2);
		db = db.replace('/', '\\');
		server = file.substring(0, begin);
		server = server.replace('@', '/');

	}

	public void connect() throws IOException {
		System.err.println("In NotesURLConnection connect");
	}

	public int getContentLength() {
		int len;

		if (stream != null) {
			// The length is known only after getInputStream; it is -1 before that.
			len = (int) stream.length();
		} else {
			len = -1;
		}

		return len;
		
	}

	public InputStream getInputStream() throws IOException {
		Thread[] threadList;
		NotesDatabaseThread NotesThread;

		if (className == null || className.equals("")) {
			throw new IOException();
		}
		NotesThread = NotesDatabaseThread.getThread(server, db, unid);

	    // Reuses a live thread for the same server, database and unid; otherwise a new one is
	    // started.
	    if (NotesThread == null || (NotesThread != null && !NotesThread.isAlive())) {
		threadList = new Thread[Thread.currentThread().getThreadGroup().activeCount()];
		Thread.currentThread().getThreadGroup().enumerate(threadList, false);
		boolean allDead = true;
		for (int i = 0; i < threadList.length; i++) {
			if (threadList[i].isAlive()) {
				allDead = false;
				break;
			}
		}

		// If no thread in the current group is alive, null is returned instead of a stream.
		if (allDead) {
			return null;
		}

		NotesThread = new NotesDatabaseThread(Thread.currentThread().getThreadGroup(), server, db, unid);
		NotesThread.start();

	    } 
		

		try {
			stream = new NotesAttachmentInputStream(className, NotesThread.getInterface());
		} catch (IOException e) {
			// Any open failure is reported as a missing file named after className.
			throw new FileNotFoundException(className);
		}
		
		return stream;
	}

	public OutputStream getOutputStream() throws IOException {
		OutputStream stream;

		if (className == null || className.equals("")) {
			throw new IOException();
		}
		
		try {
			stream = new NotesAttachmentOutputStream(server, db, className, unid);
		} catch (IOException e) {
			throw new FileNotFoundException(className);
		}

		return stream;
	}

	public String getContentType() {
		String name = url.getFile();
		String type;

		type = guessContentTypeFromName(name);

		return type;
	}

}
