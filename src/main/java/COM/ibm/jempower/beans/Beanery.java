/*
 * Static helpers that manage a bean for native code: they create it with Beans.instantiate, place
 * a Component in a frame, find or dispose that frame, and save or load it with Java serialization.
 * attachBeanListener first looks up a prebuilt adapter class by a name derived from the bean's
 * class, and otherwise has the shared AdapterLoader generate one. It then registers one adapter
 * instance on every event set of the bean.
 */
package COM.ibm.jempower.beans;

import java.awt.Component;
import java.awt.Frame;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import sun.awt.windows.WEmbeddedFrame;

public class Beanery {
	/**
	 * One shared loader, so an adapter generated for a class name is found by findLoadedClass and
	 * reused on later calls.
	 */
	static AdapterLoader loader = new AdapterLoader();

public static Object instantiate(String spec) throws Exception {
	return Beans.instantiate(null, spec);
	}


public static Frame embedBean(Object o) {

	Frame frame = null;
	if (o instanceof Component) {
		Component c = (Component)o;
		if (o instanceof Frame) {
			frame = (Frame)o;
			frame.show();
			}
		else {
			// A component that is not itself a Frame is wrapped in a new embedded frame, which
			// becomes its parent.
			frame = new WEmbeddedFrame();
			frame.add(c);
			}
		}
	return frame;
	}


public static Frame embeddingFrame(Object o) {

	Frame frame = null;
	if (o instanceof Component) {
		if (o instanceof Frame) {
			frame = (Frame)o; // dummy embedding frame
			}
		else {
			Component c = (Component)o;
			// Expects the parent to be the Frame that embedBean created.
			frame = (Frame)c.getParent(); // actual embedding frame
			}
		}
	return frame;
	}


public static void disposeBean(Object o) {

	Frame frame;

	if (o instanceof Component) {
		frame = null;
		if (o instanceof Frame) {
			frame = (Frame)o;
			}
		else {
			Component c = (Component)o;
			frame = (Frame)c.getParent();
			}
		frame.dispose();
		}
	}


public static void serializeBean(Object b, String filename) throws IOException {

        FileOutputStream fileOut = new FileOutputStream(filename);
	try {
		ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
		objOut.writeObject(b);
		objOut.close();
		}
	finally {
		fileOut.close();
		}
	}
	

public static Object deserializeBean(String filename) throws Exception {

        FileInputStream fileIn = new FileInputStream(filename);
	Object b;
	try {
		ObjectInputStream objIn = new ObjectInputStream(fileIn);
		b = objIn.readObject();
		objIn.close();
		}
	finally {
		fileIn.close();
		}

	return b;
	}


public static void attachBeanListener(Object bean, int cb) {

	if (bean == null)
		return;

	Class c = null;
	String n = bean.getClass().getName(), spec = null;

	try {
		try {
			StringBuffer sb = new StringBuffer("COM.ibm.jempower.beans.adapters.");
			// For example, a bean of class a.b.Foo gives
			// COM.ibm.jempower.beans.adapters.a_b_FooAdapter.
			sb.append(n.replace('.', '_')).append("Adapter");
			c = Class.forName(spec = sb.toString());
			}
		catch (ClassNotFoundException x) {
			// No prebuilt adapter exists, so the loader compiles one under that name.
			c = loader.loadAdapter(bean, spec);
			}
		}
	catch (Throwable x) {
		x.printStackTrace();
		}

	if (c != null) {
		try {
		EventSetDescriptor[] esds = Introspector.getBeanInfo(bean.getClass()).getEventSetDescriptors();
		CallbackAdapter adapter = (CallbackAdapter)c.newInstance();
		// This value is passed to native code on every event the adapter receives.
		adapter.callback = cb;
		Object[] arg = new Object[1];
		arg[0] = adapter;
		for (int i = 0; i < esds.length; i++) {
			// The same adapter is added through each event set's add-listener method.
			esds[i].getAddListenerMethod().invoke(bean, arg);
			}
		}
	catch (Exception x) {
		x.printStackTrace();
		}
		}
	}

}
