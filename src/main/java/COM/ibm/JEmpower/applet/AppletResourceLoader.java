/*
 * Caches the contents of an applet's jar archives in memory and serves them back as images, audio
 * clips, defined classes and byte streams. loadJar reads each entry through a verifying stream and
 * skips entries that resolve outside the code base. It picks a MIME type from the entry name or
 * its bytes, records the bytes under the entry's URL, and turns them into an Image, AudioClip,
 * class or stream; verified signer identities are then attached to class entries. The lookups read
 * tables keyed by URL, and getResourceAsStream falls back to fetching from the server when no jar
 * supplied the name.
 */
package COM.ibm.JEmpower.applet;

import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Identity;
import java.security.IdentityScope;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

import sun.misc.Ref;
import sun.tools.jar.JarImageSource;
import sun.tools.jar.JarVerifierStream;

public class AppletResourceLoader {

    /**
     * Prints only when the static verboseResourceLoading flag is set; both flags default to false,
     * so tracing is off unless they are changed.
     */
    private void verbose(String m) {
	if (verboseResourceLoading) {
	    System.out.println(m);
	}
    }

    static boolean debug = false;
    static boolean verboseResourceLoading = false;

    static void debug(String m) {
	if (debug)
	    System.out.println(m);
    }

    // locals
    Hashtable imgHash = new Hashtable();
    /**
     * Maps URL to AppletImageRef in imgHash and URL to AudioClip in audioHash; jar loading and the
     * getters share these caches, so a clip or image loaded from a jar is what a later get returns
     * for the same URL.
     */
    Hashtable audioHash = new Hashtable();

    /**
     * resourceHash holds raw entry bytes per instance, while mimeHash is static and so shared by
     * every loader; getLocalResource needs both to hold the URL before it returns bytes.
     */
    private Hashtable resourceHash = new Hashtable();
    private static Hashtable mimeHash =
	new Hashtable();
    AppletClassLoader loader;
    IdentityScope scope;

    public AppletResourceLoader(AppletClassLoader loader) {
	this.loader = loader;
	scope = IdentityScope.getSystemScope();
    }

    /**
     *  Reads every entry of the jar at url (relative to baseURL), registers
     *  it as a local resource and applies the verified signatures.
     */
    public void loadJar(URL baseURL, String url) 
	throws IOException {
	// Everything inside the try is caught as IOException, printed and swallowed, so callers only
	// see exceptions from building jarUrl or from closing the stream.
	if (debug) {
	    debug("jarLoader: loading jar " + baseURL + "/" + url);
	}

	// construct a url object with the code (codebase) url, for resource identification
	URL jarUrl = new URL(baseURL, url);
	
	JarVerifierStream jarStream = null;
	Hashtable section = new Hashtable();
	int chunkSize = 8*1024;
	int buffSize = 2 * 1024;
	byte[] buf = new byte[chunkSize];
	ByteArrayOutputStream stream = new ByteArrayOutputStream(buffSize);

	try {
	    jarStream = new JarVerifierStream(jarUrl.openStream());
	    
	    byte[] bytes = null;
	    ZipEntry entry;
	    while((entry = jarStream.getNextEntry()) != null) {
		String jarEntry =  entry.getName(); 
		String mimeType = null;
		Object loadedObject = null;

		// The output buffer and the 8 KB read buffer are reused across entries, so reset clears
		// the previous entry's bytes before this one is read.
		stream.reset();
		
		if (debug) {
		    debug("loading: " + jarEntry + "...");
		}
		
		// get the entry then load it in
		int count;
		// The entry is read fully before the base check, so a skipped entry still advances the jar
		// stream to the next entry.
		while ((count = jarStream.read(buf, 0, buf.length)) != -1) {

		    stream.write(buf, 0, count);
		}

		if (debug) {
		    debug("done loading: " + jarEntry + ".");
		}

		bytes = stream.toByteArray();

		// An entry whose name escapes the code base gets no resource, URL or class, and is never
		// added to section, so it is never signed.
		if (!isUnderBase(baseURL, jarEntry)) {
		    if (debug) {
			debug("ZipEntry " + jarEntry + " resolves outside of " + baseURL);
		    }
		    continue;
		}

		// The name is tried first because manifest and signature files are recognised only by
		// path; the byte sniffing comes next, and an unrecognised entry becomes a plain stream
		// type.
		if (mimeType == null) {
		    mimeType = guessManifestType(jarEntry);
		}
		if (mimeType == null) {
		    mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
		}
		if (mimeType == null) {
		    mimeType = "input-stream/input-stream";
		}

		if (debug) {
		    debug("loading " + jarEntry + " (most likely guessed mime-type: " + mimeType + ")");
		}

		if (mimeType.startsWith("image")) {
		    URL imageUrl = new URL(baseURL, jarEntry);
		    putLocalResource(imageUrl, bytes, mimeType);
		    loadedObject = createImage(bytes, baseURL, jarEntry, mimeType);
		} else if (mimeType.startsWith("audio")) {
		    URL soundUrl = new URL(baseURL, jarEntry);
		    putLocalResource(soundUrl, bytes, mimeType);
		    AudioClip audio = new AppletAudioClip(bytes);
		    audioHash.put(soundUrl, audio);
		    loadedObject = audio;
		} else if (mimeType.startsWith("input-stream")) {
		    URL streamUrl = new URL(baseURL, jarEntry);
		    putLocalResource(streamUrl, bytes, mimeType);
		    // use ByteArray input stream so resources can be used to provide metadata
		    loadedObject = new ByteArrayInputStream(bytes); 
		} else if (mimeType.startsWith("application/java-vm")) {
		    URL classUrl = new URL(baseURL, jarEntry);
		    putLocalResource(classUrl, bytes, mimeType);
		    // Strips the six-character suffix and turns slashes into dots, e.g. "a/b/C.class"
		    // becomes "a.b.C".
		    String javaClassName = jarEntry.substring(0, jarEntry.length() - 6).replace('/','.') ;
		    loadedObject = loader.defineClassFromBytes(javaClassName, bytes, 0, bytes.length);
		} else if (mimeType.equals("manifest/manifest")) {
		    // manifest entries are not registered
		} else if (mimeType.equals("manifest/signature-bin")) {
		    // signature entries are not registered
		} else {
		    if (debug) {
			debug("ZipEntry " + jarEntry + " has unsupported mimetype " + mimeType);
		    }
		}
		
		// Manifest, signature and unsupported entries leave loadedObject null, so only entries
		// turned into objects can receive signer identities.
		if (loadedObject != null) {
		    // add an entry to the signature section object
		    section.put(jarEntry, loadedObject);
		    bytes = null;
		    loadedObject = null;
		}

	    }
	    
	    // Signatures are applied only when the verifier reports signature blocks; an unsigned jar
	    // leaves all entries without ids.
	    Enumeration e = jarStream.getBlocks();
	    
	    if (e == null) {
		if (debug) {
		    debug("BLOCK is null");
		}
	    } else {
		Hashtable verifiedSignatures = jarStream.getVerifiedSignatures();
		// Lets sign every entry here
		signObjects(verifiedSignatures, section);
		
	    }

	} catch (IOException e) {
	    if (debug) {
		debug("IOException loading archive: " + e);
	    }
	    e.printStackTrace();
	    return;
	    
	} finally {
	    if (debug) {
		debug("Closing jar input stream");
	    }
	    if (jarStream != null) {
		jarStream.close();
	    }
	}

    }

    /**
     * Accepts an entry only if it resolves to the same protocol, host and port and stays inside
     * the base's directory. With base path "/app/code/x.html", dir is "/app/code/"; "img/a.gif"
     * gives rest "/img/a.gif/" and passes, while "/etc/x" fails the prefix test, and any remaining
     * "/../" or "/./" segment also fails.
     */
    private static boolean isUnderBase(URL baseURL, String entryName) {
	URL resolved;
	try {
	    resolved = new URL(baseURL, entryName);
	} catch (MalformedURLException e) {
	    return false;
	}
	if (!resolved.getProtocol().equalsIgnoreCase(baseURL.getProtocol()) ||
	    !resolved.getHost().equalsIgnoreCase(baseURL.getHost()) ||
	    resolved.getPort() != baseURL.getPort()) {
	    return false;
	}
	String dir = baseURL.getFile();
	int slash = dir.lastIndexOf('/');
	// With no slash in the base path, the directory falls back to the root.
	dir = (slash >= 0) ? dir.substring(0, slash + 1) : "/";
	String file = resolved.getFile();
	if (!file.startsWith(dir)) {
	    return false;
	}
	String rest = "/" + file.substring(dir.length()) + "/";
	return rest.indexOf("/../") < 0 && rest.indexOf("/./") < 0;
    }

    /**
     * For each signed name, copies the signer Vector into an Identity array. The array is stored
     * only when the section object is an AppletClassEntry that the class loader's rawClasses maps
     * to that very instance; names absent from section yield null and are ignored.
     */
    private void signObjects(Hashtable verifiedSignatures, Hashtable section) {

	for (Enumeration e = verifiedSignatures.keys(); e.hasMoreElements();) {

	    String pseudoFilename = (String)e.nextElement();
	    Vector signers = (Vector)verifiedSignatures.get(pseudoFilename);
	    Object rawObject = section.get(pseudoFilename);

	    Identity[] ids = new Identity[signers.size()];
	    signers.copyInto(ids);

	    AppletClassEntry entryObject;
	    if (rawObject instanceof AppletClassEntry && 
		(entryObject = (AppletClassEntry)loader.rawClasses.get(rawObject)) != null &&
		entryObject == rawObject)
		{
		    entryObject.ids = ids;
		}

	}

    }

    /**
     * Matches case-insensitively after dropping one leading slash and only under META-INF/. For
     * example, "meta-inf/foo.sf" yields signature-asc, which loadJar treats as unsupported, and
     * "META-INF/X.DSA" yields signature-bin.
     */
    String guessManifestType(String jarEntry) {
	String testStr = jarEntry.toUpperCase();
	if (testStr.startsWith("/")) {
	    testStr = testStr.substring(1);
	}
	if (!testStr.startsWith("META-INF/")) {
	    return null;
	}
	if (testStr.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
	    return "manifest/manifest";
	}
	// testStr = .DSA, .PK7, .PGP = manifest/signature-bin
	// testStr = .SF = manifest/signature-asc
	if (testStr.endsWith("DSA") ||
	    testStr.endsWith("PK7") ||
	    testStr.endsWith("PGP")) {
	    return "manifest/signature-bin";
	} else if (testStr.endsWith("SF")) {
	    return "manifest/signature-asc";
	}
	return null;
    }

    /**
     * Returns the cached clip for the URL, including clips built from jar bytes, and otherwise
     * creates one from the URL and caches it; the connect check runs before either path.
     */
    public synchronized AudioClip getAudioClip(URL url) {
        AppletSecurity security = (AppletSecurity)System.getSecurityManager();	
	if (security != null) {
	    security.checkURLConnect(url);
	}
	AudioClip audio = (AudioClip)audioHash.get(url);
	if (audio == null) {
	    audioHash.put(url, audio = new AppletAudioClip(url));
	}
        return audio;
    }

    /**
     * Stores the new Image in an AppletImageRef under the entry's URL so getImage and getImageRef
     * return this jar copy instead of creating a fresh reference.
     */
    Image createImage(byte[] stuff, URL baseURL, String jarEntry, String type)
      throws MalformedURLException {

	if (debug) {
	    debug("creating image: " + jarEntry);
	}

        BufferedInputStream buf = new BufferedInputStream(new ByteArrayInputStream(stuff));

	JarImageSource source = new JarImageSource(baseURL, buf, type);
	Image img = Toolkit.getDefaultToolkit().createImage(source);
	URL imageUrl = new URL(baseURL, jarEntry);
	Ref imageRef = new AppletImageRef(imageUrl);
	imageRef.setThing(img);
	imgHash.put(imageUrl, imageRef);
	return img;
    }

    public synchronized Image getImage(URL url) {
        AppletSecurity security = (AppletSecurity)System.getSecurityManager();	
	if (security != null) {
	    security.checkURLConnect(url);
	}
        // getImageRef creates and caches a reference on a miss, so this never returns from an
        // empty table lookup.
        return (Image)getImageRef(url).get();
    }

    public synchronized Ref getImageRef(URL url) {
	AppletImageRef ref = (AppletImageRef)imgHash.get(url);
	if (ref == null) {
	    ref = new AppletImageRef(url);
	    imgHash.put(url, ref);
	}
	return ref;
    }

    /**
     * Clears every cached image reference, including those created from jar entries; afterwards
     * getImageRef builds fresh references for those URLs.
     */
    public void flushImages() {
        imgHash.clear();
    }

    void putLocalResource(URL which, byte[] bytes, String mimeType) {
	resourceHash.put(which, bytes);
	mimeHash.put(which, mimeType);
    }

    // return either a BufferedInputStream for contents
    // or a JarImageSource for images
    // or an AudioClip for audio
    public synchronized Object getLocalResource(URL which) {
	Object retVal;
	// A URL with no recorded type gives null; audio is served from audioHash when cached, and
	// everything else from resourceHash as a new stream over the stored bytes on each call.
	if ((retVal = mimeHash.get(which)) == null) {
	    return null;
	} 
	String mimeType = (String)retVal;
	
	if (mimeType.startsWith("audio")) {
	    if ((retVal = audioHash.get(which)) != null) {
		return retVal;
	    }
	} 
	
        byte[] bytes = (byte[])resourceHash.get(which);
	if (bytes == null) {
	    return null;
	}

        BufferedInputStream buf =
	    new BufferedInputStream(new ByteArrayInputStream(bytes));

        if (mimeType.startsWith("image")) {
	    return new JarImageSource(which, buf, mimeType);
	}
	return buf;
    }

    // returns a stream over the bytes loaded from a jar archive, or null
    public InputStream getLocalResourceStream(URL which) {
	Object retVal = null;
	// Each call wraps the cached byte array in a new stream, so callers may read it independently.
	if ((retVal = resourceHash.get(which)) != null) {
	    byte[] bytes = (byte[])retVal;
	    return new BufferedInputStream(new ByteArrayInputStream(bytes));
	} else {
	    return null;
	} 
    }

    /**
     *  Returns a stream over the bytes that a jar put into the resource loader of a live applet
     *  of codeBase for name, or null
     */
    public static InputStream getLocalResourceStream(URL codeBase, String name)
	throws MalformedURLException {
	// Finds the class loader registered for the code base and asks its resource loader, giving
	// null when none is found.
	AppletClassLoader loader = AppletGroup.findClassLoader(null, codeBase);
	return loader == null ? null : loader.getResourceLoader().getLocalResourceStream(new URL(codeBase, name));
    }

    /**
     *  Returns the name that can be passed into a URLConnection open 
     */
    public String getResourceAsName(String name) {
	if (verboseResourceLoading) {
	    verbose("AppletResourceLoader.getResourceAsName for name: " + name);
	}

	URL codeBase = loader.getCodeBase();
        URL url = null;

	try {
	    url = new URL(codeBase, name);
	    
	} catch (Exception e) {
		return null;
	}

	if (resourceHash.get(url) != null) {
	    String encodedName = null;
	    if (verboseResourceLoading) {
		verbose("Found resource: " + name + " in some jar archive for base: " + codeBase);
	    }

	    try {
		encodedName = new URL("appletresource", codeBase.getHost(),  
				      codeBase.getPort(), "/" + codeBase.toExternalForm() 
				      + "/+/"  + name).toExternalForm();
		return encodedName;
	    } catch (Exception e) {
		if (verboseResourceLoading) {
		    verbose("Exception " + e + " while building a resource URL");
		}
		return null;
	    }

	} else {
	    return url.toExternalForm();
	}

    }


    /**
     *  Returns an InputStream for the resource present in 
     *  some jar archive or can be reached using HTTP GET from the
     *  server (this goes in order, archives first)
     */
    public InputStream getResourceAsStream(String name) {
	if (verboseResourceLoading) {
	    verbose("AppletResourceLoader.getResourceAsStream for name: " + name);
	}

	InputStream stream = null;

	URL url = null;
	URL codeBase = loader.getCodeBase();
	try {
	    url = new URL(codeBase, name);
	} catch (Exception e) {
		return null;
	}

	// Jar contents take precedence; the network is contacted only when no loaded jar held bytes
	// for this URL.
	if ((stream = getLocalResourceStream(url)) != null) {
	    if (verboseResourceLoading) {
		verbose("Found resource: " + name + " in jar archive file");
	    }
	    return stream;
	} 

	if (verboseResourceLoading) {
	    verbose("Opening stream to: " + url + " to get resource " + name);
	}
	try {
	    URLConnection urlCon = url.openConnection();

	    // For HTTP, only a 200 response yields a stream, opened on a second connection; any other
	    // code leaves the stream null. Other protocols are opened directly, and any exception
	    // returns null.
	    if (urlCon instanceof HttpURLConnection) {
		int responseCode = ((HttpURLConnection)urlCon).getResponseCode();
		if (responseCode == 200) {
		    stream = url.openStream();
		} 
		if (responseCode >= 400) {
		    stream = null;
		}
	    } else {
		stream = url.openStream();
	    }
	    return stream;
	} catch (Exception e) {
	    return null;
	}

    }

    /**
     * Only the byte table is cleared; mimeHash keeps the types, so getLocalResource then returns
     * null for these URLs unless an audio clip is still cached.
     */
    void resetLocalResources() {
	resourceHash.clear();
    }

    /**
     * Prints each table's heading only when that table has at least one key, one indent level
     * above its URLs.
     */
    public void dumpState(PrintStream out, int indent) {        
	AppletGroup.dumpLine(out,indent,this.toString());
	boolean printedHeader = false;
	for (Enumeration e = resourceHash.keys(); e.hasMoreElements();) {
	    if (!printedHeader) {
		AppletGroup.dumpLine(out,indent,"Resource Table");
		printedHeader = true;
	    }
	    AppletGroup.dumpLine(out,indent+1,e.nextElement().toString());
	}
	printedHeader = false;
	for (Enumeration e = imgHash.keys(); e.hasMoreElements();) {
	    if (!printedHeader) {
		AppletGroup.dumpLine(out,indent,"Image Table");
		printedHeader = true;
	    }
	    AppletGroup.dumpLine(out,indent+1,e.nextElement().toString());
	}
	printedHeader = false;
	for (Enumeration e = audioHash.keys(); e.hasMoreElements();) {
	    if (!printedHeader) {
		AppletGroup.dumpLine(out,indent,"Audio Table");
		printedHeader = true;
	    }
	    AppletGroup.dumpLine(out,indent+1,e.nextElement().toString());
	}

    }

}
