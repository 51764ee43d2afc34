package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A Java input stream to read Domino attachments and resources.
 *
 * The data is read through the database thread interface in chunks of
 * BUFSIZE bytes.  One static buffer is shared and used by a single
 * stream at a time; other streams allocate their own buffer.
 */
public class NotesAttInputStream extends InputStream {

  /**
   * Only one stream at a time owns this buffer. bBufferInUse is cleared only by the owner's close.
   */
  private static byte[] staticData = new byte[8192];
  private static boolean bBufferInUse = false;
  private boolean bStaticBuffer = false;
	private byte data[];
	private int objectID;
	private long length;
	private NotesDatabaseThreadInterface ndti;
	private int currentByte;
	private long currentOffset;
	private long bytesRead;
	private long bufferCount;
	private static final int BUFSIZE = 8192;

/**
 * Construct an NotesAttInputStream.
 *
 * @param file    The object to access.
 * @param ndti    The interface to the database thread.
 * @exception IOException if an I/O error occurs.
 */
public NotesAttInputStream(String file, NotesDatabaseThreadInterface ndti) throws IOException {
	this.ndti = ndti;
  // A free shared buffer is claimed, and open then fetches the first chunk into it along with the
  // open request.
  synchronized (NotesAttInputStream.class) {
    if (!bBufferInUse) {
      data = staticData;
      bStaticBuffer = true;
      bBufferInUse = true;
    }
  }

	try {
  	open(file);
		if (objectID == 0) {
    	if (ndti.getRedirection() != null)
      	throw new NotesRedirectionException(ndti.getRedirection());
			throw new IOException();
    }
		// A private buffer is sized to the object when the object is smaller than BUFSIZE. Its
		// first chunk is fetched here because open passed no buffer.
		if (!bStaticBuffer) {
      if (length > BUFSIZE)
  	    data = new byte[BUFSIZE];
      else
  	    data = new byte[(int)length];
  		fillBuffer();
    }
    else {
      // Open already filled the shared buffer, so only the count is set. Length 3000 gives 3000;
      // length 20000 gives 8192.
      if (length > BUFSIZE)
    	  bufferCount = BUFSIZE;
      else
    	  bufferCount = length;
    }
        
	}
	catch (IOException ioe) {
		// Releases the shared buffer before rethrowing, so a failed open does not keep it claimed.
		close();
		throw ioe;
	}
}

/**
 * Closes the stream.
 */
public void close() {
  synchronized (NotesAttInputStream.class) {
    if (bStaticBuffer)
      bBufferInUse = false;
    bStaticBuffer = false;
  }
	objectID = 0;
}

/**
 * Fills the data buffer from the stream.
 */
private void fillBuffer() throws IOException {
	// The chunk is the rest of the object capped at BUFSIZE. Length 20000 with currentOffset 16384
	// gives 3616 bytes.
	long bytesToRead = length - currentOffset;
	if (bytesToRead > BUFSIZE)
		bytesToRead = BUFSIZE;
	try {
		// Starts at bytesRead, the object position of the next unread byte, so refills happen only
		// once the current chunk is used up.
		ndti.fillBuffer(objectID, bytesRead, bytesToRead, data);
	}
	catch (InterruptedException ie) {
		close();
		throw new InterruptedIOException();
	}
	ndti.reset();
	bufferCount = bytesToRead;
	currentOffset += bytesToRead;
	currentByte = 0;
}

/**
 * Length of stream.
 *
 * @return      the number of bytes in the stream.
 */
public long length() {
	return length;
}

/**
 * Open the stream to the specified item.
 *
 * @param file	the URL for the input stream.
 * @exception IOException if an I/O error occurs.
 */
private void open(String file) throws IOException {
	// Open it and get an ID for it.
	try {
    if (bStaticBuffer) {
		  ndti.openObject(file, BUFSIZE, data);
      currentOffset = BUFSIZE;
    }
    else
		  ndti.openObject(file, 0, null);
		length = ndti.getLength();
		objectID = ndti.getObjectID();
		ndti.reset();
	}
	catch (InterruptedException ie) {
		close();
	}
}

/**
 * Returns the next byte of data, or <code>-1</code> if the end of the
 * stream is reached.
 *
 * @return      the next byte of data, or <code>-1</code> if the end of the
 *      stream is reached.
 */
public int read() throws IOException {
	if (objectID == 0)
		return -1;
	if (bytesRead >= length)
		return -1;
	else {
		// Only a full chunk triggers a refill; the shorter last chunk ends through the bytesRead
		// check instead.
		if (currentByte >= BUFSIZE)
			fillBuffer();

		// Masking returns bytes 128..255 as positive values, so -1 stays reserved for end of
		// stream.
		int b = data[currentByte++] & 255;
		bytesRead++;
		return b;
	}
}

/**
 * Reads up to <code>len</code> bytes of data from the input stream into
 * an array of bytes.  An attempt is made to read as many as
 * <code>len</code> bytes, but a smaller number may be read, possibly
 * zero.
 * The number of bytes actually read is returned as an integer.
 *
 * @param      b     the buffer into which the data is read.
 * @param      off   the start offset of the data.
 * @param      len   the maximum number of bytes read.
 * @return     the total number of bytes read into the buffer, or
 * <code>-1</code> if there is no more data because the end of
 * the stream has been reached.
 */
public int read(byte b[], int off, int len) throws IOException {
	if (objectID == 0)
		return -1;
	long available = bufferCount - currentByte;
	if (available <= 0) {
		fillBuffer();
		available = bufferCount - currentByte;
		if (available <= 0)
			return -1;
	}

	int bytesRead;
	// Returns at most what is left of the current chunk; callers loop for more.
	if (available < len)
		bytesRead = (int)available;
	else
		bytesRead = len;

	System.arraycopy(data, currentByte, b, off, bytesRead);

	this.bytesRead += bytesRead;
	currentByte += bytesRead;

	return bytesRead;
}

/**
 * Ensure that the stream is properly closed when it is garbage
 * collected.
 */
public void finalize() {
	close();
}
}
