package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;

/**
 * Thrown when the requested note redirects to another note; the message is the UNID of that note.
 */
public class NotesRedirectionException extends IOException {

	public NotesRedirectionException(String unid) {
		super(unid);
	}

	public String getRedirectedUNID() {
		return getMessage();
	}
}
