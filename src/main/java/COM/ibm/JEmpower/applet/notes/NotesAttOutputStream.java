package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A Java Output Stream to write Domino attachments
 */

public class NotesAttOutputStream extends OutputStream {

	private int objectID;
	private int hStream;
	private int hDB;

/**
 * Constructor for NotesAttOutputStream.
 *
 * @param   server   the server machine name.
 * @param   database the database's file name
 * @param   className the item to write to within the database.
 * @param   UNID the note's UNID.
 */

public NotesAttOutputStream(String server, String database,
		String className, String UNID) throws IOException {

	try {
		hStream = openStream(server, database, className, UNID);
		// A zero handle or object ID counts as a failed open. The catch then runs close before
		// rethrowing, even after a partial open.
		if (hStream == 0 || objectID == 0)
			throw new IOException();
   	} catch (IOException ioe) {
		close();
		throw ioe;
	}
}

/**
 * Closes the stream.
 */

public void close() {
	// The native stream is closed first, then the handles are zeroed.
	closeStream();
	hStream = 0;
	objectID = 0;
	hDB = 0;
}

/**
 * Closes the output stream
 */

private native void closeStream();

/**
 * Open the stream to the specified item in the specified database.
 *
 * @param   server   the server machine name.
 * @param   database the database's file name
 * @param   className the item to write to within the database.
 * @param   UNID the note's UNID.
 * @return  the stream handle.
 * @exception IOException if an I/O error occurs.
 */

private native int openStream(String server, String database,
		String className, String UNID) throws IOException;

/**
 * Writes the specified byte to this output stream.
 *
 * @param     b the <code>byte</code>.
 */

public void write(int b) {
	byte [] aByte  = new byte[1];
	// Only the low 8 bits are written, so 0x1FF writes 0xFF.
	aByte[0] = (byte)(b & 0xFF);

	// Each single byte allocates a one-byte array and makes its own native call.
	writeBuffer(aByte, 0, 1);
}

/**
 * Writes <code>b.length</code> bytes from the specified byte array
 * to this output stream.
 *
 * @param     b   the data.
 * @exception IOException  if an I/O error occurs.
 * @see       java.io.OutputStream#write(byte[], int, int)
 */

public void write(byte[] b) throws IOException {
	// A null array throws NullPointerException here.
	writeBuffer(b, 0, b.length);
}

/**
 * Writes <code>len</code> bytes from the specified byte array
 * starting at index <code>off</code> to this output stream.
 *
 * @param     b   the data.
 * @param     off   the start offset in the data.
 * @param     len   the number of bytes to write.
 * @exception IOException  if an I/O error occurs.
 */

public void write(byte[] b, int off, int len) throws IOException {
	// No bounds check is done here; off and len widen to long for the native call.
	writeBuffer(b, off, len);
}

/**
 * Writes <code>length</code> bytes from the byte array <code>b</code>
 * to the output stream.
 *
 * @param      b		  the byte array to write.
 * @param      offset	  the start offset of the data to write.
 * @param      length	  the number of bytes to write.
 */

private native void writeBuffer(byte[] b, long offset, long length);
}
