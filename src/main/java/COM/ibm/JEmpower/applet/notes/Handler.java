package COM.ibm.JEmpower.applet.notes;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A Lotus Notes URL stream handler.
 */
public class Handler extends URLStreamHandler {

/**
 * Opens a connection to an URL.
 *
 * @param url the URL to connect to.
 * @return a new URLConnection.
 * @exception IOException if anything goes wrong.
 */
protected URLConnection openConnection(URL url) throws IOException {
	return new NotesURLConnection(url);
}

/**
 * Determine the context of an URL.  The spec is "fixed up" so that
 * <ul>
 * <li>The host name, with any user info, is moved into the file part and the host is left empty
 * <li>The port number is always 1
 * </ul>
 *
 * @param url the URL.
 * @param spec the URL specification.
 * @param start start position of the URL.
 * @param limit end position of the URL.
 */
protected void parseURL(URL url, String spec, int start, int limit) {
	super.parseURL(url, spec, start, limit);

	// A server name "srv@org" parses as user info and host; both go back into the file part.
	String host = url.getUserInfo() == null ? url.getHost() : url.getUserInfo() + "@" + url.getHost();
	if (url.getPort() != 1)
		setURL(url, url.getProtocol(), "", 1, "//" + host + url.getFile(), url.getRef());
	else
		setURL(url, url.getProtocol(), "", 1, url.getFile(), url.getRef());
}
}
