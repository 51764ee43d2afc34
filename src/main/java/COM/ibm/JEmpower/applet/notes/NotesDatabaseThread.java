package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A thread used to manage interactions with a Lotus Notes DB
 *
 */
public class	NotesDatabaseThread extends Thread {
	/**
	 * Maps server+db+unid to the one thread serving that note.
	 */
	private static Hashtable	threads = new Hashtable();
	private boolean bDone = false;
	private boolean	bCloseNote = true;
	String			server;
	String			db;
	String			unid;
	private int		hDB;
	private int		hNote;
	private NotesDatabaseThreadInterface	ndti;

	/**
	 * Creates the thread for the specified database and note and registers it.
	 */
	public NotesDatabaseThread(ThreadGroup threadGroup, String serverName,
			String databaseName, String unid) {
		super(threadGroup, "Notes Database Thread");
		server = serverName;
		db = databaseName;
		this.unid = unid;
		ndti = new NotesDatabaseThreadInterface(this);
		String s = server+db+unid;
		// Registered before start, so getThread finds the thread even before it runs.
		threads.put(s, this);
	}

	/**
	 * Close the database and note if open.
	 */
	private void cleanup() {
		// Wakes a requester that waits on a thread that will serve no more commands.
		synchronized(ndti) {
			ndti.notifyAll();
		}
		close();
		String s = server+db+unid;
		threads.remove(s);
	}

	private native void close();

	/**
	 * Fulfills requests made by the interface.
	 */
	private void executeCommand() {
		try {
			// The request and reply handshake runs under the ndti monitor; wait releases it so a
			// requester can post a command.
			synchronized(ndti) {
				// 0: no command pending
				while (ndti.getCommand() == 0)
					ndti.wait();
			
				switch(ndti.getCommand()) {
				case NotesDatabaseThreadInterface.OPEN_OBJECT:
					int	objectID;
					try {
						objectID = openObject(ndti.getFile());
					}
					catch (NotesRedirectionException nre) {
						// A zero object ID plus a redirection target tells the stream to raise
						// NotesRedirectionException.
						objectID = 0;
						ndti.setRedirection(nre.getMessage());
					}
					catch (IOException ioe) {
						objectID = 0;
					}
					ndti.setObjectID(objectID);
					if (objectID != 0) {
						long	objectLength = getObjectLength(objectID);
						// A non-null buffer asks for the first chunk along with the open, capped
						// at the object size. A 8192 request on a 3000-byte object fills 3000.
						if (ndti.getBuffer() != null) {
							long length = ndti.getLength();
							if (objectLength < length)
								length = objectLength;
							fillBuffer(objectID, 0, length, ndti.getBuffer());
						}
						// The reply replaces the requested chunk size with the whole object's
						// length.
						ndti.setLength(objectLength);
					}
					break;
				case NotesDatabaseThreadInterface.FILL_BUFFER:
					fillBuffer(ndti.getObjectID(), ndti.getStart(), ndti.getLength(), ndti.getBuffer());
					break;
				default:
					System.err.println("Unknown NotesDatabaseThread command");
				}
				// Reply is sent after every command, unknown ones included.
				ndti.reply();
			}
		}
		catch (InterruptedException ie) {
			System.err.println("NotesDatabaseThread interrupted");
			// Interruption ends the loop, and run's finally then closes and unregisters.
			bDone = true;
		}
	}

	/**
	 * Whether the thread serves no more commands.
	 */
	boolean isDone() {
		return bDone;
	}

	/**
	 * Fill the specified buffer with the specified object starting
	 * at the specified offset for the specified length.
	 */
	private native void fillBuffer(int objectID, long start, long length, byte[] buffer);

	/**
	 * If available, returns the interface to the thread.
	 */
	public NotesDatabaseThreadInterface getInterface() {
		return ndti;
	}

	/**
	 * Returns the length of the specified object.
	 */
	private native long	getObjectLength(int objectID);

	/**
	 * Returns the thread servicing the specified database and note.
	 */
	public static NotesDatabaseThread getThread(String serverName, String databaseName, String unid) {
		String s = serverName+databaseName+unid;
		return ((NotesDatabaseThread)threads.get(s));
	}

	/**
	 * Open the database and note.
	 */
	private native void open(String serverName, String databaseName, String unid) throws IOException;

	/**
	 * Open the specified object.
	 */
	private native int openObject(String file) throws IOException;

	/**
	 * The thread. Run until done.
	 */
	public void run() {
		try {
			try {
				open(server, db, unid);
			}
			catch (IOException ioe) {
				// A failed open serves no commands, but cleanup still runs.
				bDone = true;
			}

			while(bDone == false)
				executeCommand();
		} 
		catch (ThreadDeath td) {
			// ThreadDeath is rethrown; the finally block still closes and unregisters.
			throw td;
		}
		finally {
			cleanup();
		}
	}

    /**
     * Does nothing; cleanup happens when the thread finishes running.
     */
    public void finalize() {
    }
}
