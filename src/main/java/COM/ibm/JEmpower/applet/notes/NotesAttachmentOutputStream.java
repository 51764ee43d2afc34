/*
 * Writes attachment data into Notes through native methods: openStream opens the target and
 * returns a stream handle, writeBuffer passes each chunk, and closeStream ends the stream. The
 * constructor treats a zero handle or zero objectID as failure, closing before it rethrows.
 */
package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;
import java.io.OutputStream;

/**
* Implements a basic OutputStream to write an attachment object into
* Notes.
*
*/

public class NotesAttachmentOutputStream extends OutputStream {
	private int objectID;
	private int hStream;
	private int hDB;

	public NotesAttachmentOutputStream(String host, String db, String file, String unid) throws IOException {
		try {
			hStream = openStream(host, db, file, unid);
			if (hStream == 0 || objectID == 0) {
				throw new IOException();
			}
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * Also runs on the constructor's failure path, and it zeroes the handles after the native
	 * close.
	 */
	public void close() {
		closeStream();
		hStream = 0;
		objectID = 0;
		hDB = 0;
	}

	private native void closeStream();
	private native int openStream(String host, String db, String file, String unid) throws IOException;
	private native void writeBuffer(byte[] b, long offset, long len);

	public void write(int b) {
		byte[] data = new byte[1];

		// A single byte goes through the same native path as a one-element array, keeping only the
		// low 8 bits.
		data[0] = (byte) (b & 0xff);
		writeBuffer(data, 0, 1);
	}

	public void write(byte[] buff) throws IOException {
		writeBuffer(buff, 0, buff.length);
	}

	public void write(byte[] buff, int off, int len) throws IOException {
		writeBuffer(buff, off, len);
	}

}
