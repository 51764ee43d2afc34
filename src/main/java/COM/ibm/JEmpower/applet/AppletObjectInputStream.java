package COM.ibm.JEmpower.applet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 * Object stream that resolves every class named in the data through an applet's class loader, so
 * classes defined by the applet can be deserialized.
 */
public class AppletObjectInputStream extends ObjectInputStream {
    private AppletClassLoader loader;
    /**
     * Creates a new AppletObjectInputStream that reads from the specified
     * InputStream passed as the argument and uses the specified ClassLoader
     * to resolve classes as they are deserialized.
     * @exception  IOException The ObjectInputStream could not be
     *		   created.
     * @exception  StreamCorruptedException The version or magic number
     *			 of the stream header is incorrect.
     */
    public AppletObjectInputStream(InputStream in, AppletClassLoader loader)
	 throws IOException, StreamCorruptedException {
	// The superclass constructor reads the stream header, so those bytes are consumed even when
	// the loader check below fails.
	super(in);
	if(loader == null) {
		throw new AppletIllegalArgumentException("appletillegalargumentexception.objectinputstream");
	}
	this.loader = loader;
    }

    /**
     * Returns the Class object associated with the class described by the
     * specified stream class descriptor. This causes the class to be resolved
     * using the applet's class loader.
     * @param v	the descriptor of the class
     * @exception ClassNotFoundException	class couldn't be found
     */
    protected Class resolveClass(ObjectStreamClass v)
	throws IOException,
	ClassNotFoundException{
	String className = v.getName();
	// Array classes are resolved through their element class, which the loader loads.
	return Class.forName(className, false, loader);
   }
}
