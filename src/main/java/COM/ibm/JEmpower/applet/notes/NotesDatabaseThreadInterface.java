/*
 * Passes requests from reader threads to one NotesDatabaseThread through a single slot guarded by
 * this object's monitor. A requester waits until command and result are both 0, fills in the
 * request fields and sets command. It raises the Notes thread to maximum priority, lowers itself
 * to minimum, and waits until result turns nonzero or the Notes thread reports done. The Notes
 * thread reads the fields through the getters, stores answers with the setters and calls reply.
 * The requester then reads the answer and must call reset to free the slot for others.
 */
package COM.ibm.JEmpower.applet.notes;

public class NotesDatabaseThreadInterface
{
	public static final int OPEN_OBJECT = 1;
	public static final int FILL_BUFFER = 2;

	private int command;
	private int result;
	private int objectID;
	private String file;
	private long length;
	private Thread requesterThread;
	/**
	 * Priority of the Notes thread at construction, restored by reply and cancel.
	 */
	private NotesDatabaseThread NotesThread;
	private int NotesPriority;
	private long start;
	private byte[] buffer;
	/**
	 * UNID of the note that the last opened one redirects to; reset() keeps it, openObject clears
	 * it.
	 */
	private String redirection;

	public NotesDatabaseThreadInterface(NotesDatabaseThread thread) {
		NotesThread = thread;
		NotesPriority = NotesThread.getPriority();
	}

	public synchronized void fillBuffer(int id, long start, long len, byte[] buff) throws InterruptedException {
		int priority = Thread.currentThread().getPriority();

		try {
			// The slot is busy while a command is pending or a reply has not yet been cleared by
			// reset.
			while (command != 0 || result != 0) {
				wait();
			}

			objectID = id;
			this.start = start;
			length = len;
			buffer = buff;
			requesterThread = Thread.currentThread();
			NotesThread.setPriority(Thread.MAX_PRIORITY);
			requesterThread.setPriority(Thread.MIN_PRIORITY);

			command = FILL_BUFFER;
			notifyAll();
			// The isDone check lets the requester return if the Notes thread finishes without
			// replying.
			while (result == 0 && !NotesThread.isDone()) {
			    wait();
			}

			requesterThread.setPriority(priority);

		} catch (InterruptedException e) {
			cancel(priority);
			throw e;
		}

	}

	public synchronized byte[] getBuffer() {
		return buffer;
		
	}

	public synchronized int getCommand() {
		return command;
	}

	public synchronized String getFile() {
		return file;
	}

	public synchronized long getLength() {
		return length;
	}

	public synchronized long getStart() {
		return start;
	}

	public synchronized int getObjectID() {
		return objectID;
	}

	/**
	 * len and buff describe data to be returned with the open; the input stream passes 0 and null
	 * when it has no shared buffer.
	 */
	public synchronized void openObject(String s, long len, byte[] buff) throws InterruptedException {
		int priority = Thread.currentThread().getPriority();

		try {
			while (command != 0 || result != 0) {
				wait();
			}

			file = s;
			redirection = null;
			length = len;
			buffer = buff;
			requesterThread = Thread.currentThread();
			NotesThread.setPriority(Thread.MAX_PRIORITY);
			requesterThread.setPriority(Thread.MIN_PRIORITY);

			command = OPEN_OBJECT;
			notifyAll();
			while (result == 0 && !NotesThread.isDone()) {
			    wait();
			}

			requesterThread.setPriority(priority);

		} catch (InterruptedException e) {
			cancel(priority);
			throw e;
	
		}
	}

	/**
	 * Gives back the slot of a request that this thread posted and no longer waits for: the Notes
	 * thread does not take it, or its reply is dropped, and both threads get their priorities back.
	 */
	private void cancel(int priority) {
		// Only the thread that posted the request undoes it, so a thread interrupted while still
		// waiting for the slot leaves another thread's request intact.
		if (requesterThread == Thread.currentThread()) {
			NotesThread.setPriority(NotesPriority);
			requesterThread.setPriority(priority);
			reset();
		}
	}

	public synchronized String getRedirection() {
		return redirection;
	}

	public synchronized void setRedirection(String unid) {
		redirection = unid;
	}

	public synchronized void reply() {
		command = 0;
		result = 1;

		NotesThread.setPriority(NotesPriority);
		// The requester gets maximum priority so it resumes promptly to read the reply.
		requesterThread.setPriority(Thread.MAX_PRIORITY);
		notifyAll();
	}

	public synchronized void reset() {
		// All request fields are cleared and waiting requesters are woken; redirection survives so
		// it can be read after the reply.
		objectID = 0;
		start = 0L;
		length = 0L;
		buffer = null;
		command = 0;
		result = 0;
		requesterThread = null;
		file = null;
		notifyAll();


	}

	public synchronized void setLength(long len) {
		length = len;
	}

	public synchronized void setObjectID(int id) {
		objectID = id;
	}
}
