package COM.ibm.JEmpower.applet.appletresource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import COM.ibm.JEmpower.applet.AppletResourceLoader;

/**
 * The stream handler of resources that applets got from their jars. The file part of such a URL
 * is "/" + the code base + "/+/" + the resource name.
 */
public class Handler extends URLStreamHandler {

protected URLConnection openConnection(URL url) throws IOException {
	return new URLConnection(url) {
		public void connect() {
		}

		public InputStream getInputStream() throws IOException {
			String file = url.getFile();
			int i = file.indexOf("/+/");
			InputStream in = i < 0 ? null
					: AppletResourceLoader.getLocalResourceStream(new URL(file.substring(1, i)), file.substring(i + 3));
			if (in == null)
				throw new FileNotFoundException(url.toString());
			return in;
		}
	};
}
}
