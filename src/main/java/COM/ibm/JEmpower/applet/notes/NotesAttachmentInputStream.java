/*
 * Reads an attachment by handing open and fill-buffer requests to a Notes worker thread through
 * NotesDatabaseThreadInterface. One static 8192-byte buffer is shared by at most one stream at a
 * time, claimed under the class lock. The stream that claims it gets the first block with the open
 * call. Other streams allocate their own array and fetch the first block right after opening.
 * Reads copy from the current block and fetch the next one when it is used up. close releases the
 * shared buffer and sets objectID to 0, after which reads return -1.
 */
package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
* Implements a basic InputStream to read an attachment object from
* Notes.
*
*/

public class NotesAttachmentInputStream extends InputStream
{
	private static final int BUFSIZE = 8192;
	/**
	 * Shared across all instances; bBufferInUse, guarded by the class lock, records whether some
	 * stream owns it.
	 */
	private static byte[] staticData = new byte[BUFSIZE];

	private byte[] data;
	private static boolean bBufferInUse = false;
	private boolean bStaticBuffer = false;
	private int objectID;
	private long length;
    private NotesDatabaseThreadInterface ndti;

	private int currentByte;
	private long currentOffset;

	private long bytesRead;
	/**
	 * Number of valid bytes in data; currentByte indexes the next unread one.
	 */
	private long bufferCount;

	public NotesAttachmentInputStream(String file, NotesDatabaseThreadInterface threadInterface) throws IOException {
		ndti = threadInterface;
		// Only a stream that finds the shared buffer free takes it; any concurrent stream falls
		// back to its own array.
		synchronized (NotesAttachmentInputStream.class) {
			if (!bBufferInUse) {
				data = staticData;
				bStaticBuffer = true;
				bBufferInUse = true;
			}
		}
			

		try {
			open(file);
			// objectID 0 means the open yielded no object, including when open was interrupted and
			// closed the stream.
			if (objectID == 0) {
				throw new IOException();
			}
	
			if (!bStaticBuffer) {
				if (length > BUFSIZE) {
					data = new byte[BUFSIZE];
				} else {
					// For a 100-byte attachment the private array is 100 bytes, so the first fill
					// uses it exactly.
					data = new byte[(int) length];
				}
				fillBuffer();
			} else {
				if (length > BUFSIZE) {
					// The shared buffer already holds the first block from open, so only the count
					// is set: a 20000-byte attachment starts with 8192 valid bytes.
					bufferCount = BUFSIZE;
				} else {
					bufferCount = length;
				}
			}

		} catch (IOException e) {
			close();
			throw e;
		}
	}

	public void close() {
		synchronized (NotesAttachmentInputStream.class) {
			// Only the owner clears the flag, so a stream with a private array cannot free a
			// buffer another stream holds; clearing bStaticBuffer makes a repeated close leave the
			// flag alone.
			if (bStaticBuffer) bBufferInUse = false;
			bStaticBuffer = false;
		}
		objectID = 0;
	}

	private void fillBuffer() throws IOException {
		long toRead;

		// The block is the remainder capped at BUFSIZE: length 20000 at offset 16384 gives 3616
		// bytes.
		toRead = length - currentOffset;
		if (toRead > BUFSIZE) toRead = BUFSIZE;
		try {
		    ndti.fillBuffer(objectID, bytesRead, toRead, data);
		} catch (InterruptedException e) {
			close();
			throw new InterruptedIOException();
		}
		// Frees the interface slot so the next open or fill request can be posted.
		ndti.reset();
		bufferCount = toRead;
		currentOffset += toRead;
		currentByte = 0;
	}

	public long length() {
		return length;
	}

	private void open(String file) throws IOException {
	    try {
		if (bStaticBuffer) {
			// With the shared buffer, the open also delivers the first BUFSIZE-byte block, so the
			// offset starts past it.
			ndti.openObject(file, BUFSIZE, data);
			currentOffset = BUFSIZE;
		} else {
			ndti.openObject(file, 0L, null);
		}

		length = ndti.getLength();
		objectID = ndti.getObjectID();
		ndti.reset();
	    } catch (InterruptedException e) {
			close();
	    }

	}

	public int read() throws IOException {
		int rc;

		if (objectID == 0) return -1;

		if (bytesRead >= length) {
		 	rc = -1;
		} else {
			if (currentByte >= BUFSIZE) fillBuffer();
			rc = data[currentByte++] & 0xff;
			bytesRead++;
		}

		return rc;
	}

	public int read(byte[] buff, int off, int len) throws IOException {
		long toRead;
		int rc;

		if (objectID == 0) return -1;

		// Copies only from the current block, so one call never spans two blocks; when the block
		// is exhausted it fetches the next, and an empty fetch means end of stream.
		toRead = bufferCount - currentByte;

		if (toRead <= 0) {
			fillBuffer();
			toRead = bufferCount - currentByte;
			if (toRead <= 0) return -1;
		}

		rc = (int) ((toRead < len) ? toRead : len);

		System.arraycopy(data, currentByte, buff, off, rc);

		bytesRead += rc;
		currentByte += rc;

		return rc;
	}

	/**
	 * Releases the shared buffer if the stream is collected without being closed.
	 */
	public void finalize() {
		close();
	}
}
