package COM.ibm.jempower.beans;

import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class AdapterLoader extends ClassLoader {

public synchronized Class loadAdapter(Object bean, String spec) throws ClassNotFoundException {

	Class c = findLoadedClass(spec);

	if (c == null) {
		c = buildAdapter(bean, spec);
		resolveClass(c);
	}

	return c;
	}


protected synchronized Class loadClass(String spec, boolean resolve) throws ClassNotFoundException {
	return findSystemClass(spec);
	}


static final int CONSTANT_UTF8 = 1;
static final int CONSTANT_INTEGER = 3;
static final int CONSTANT_FLOAT = 4;
static final int CONSTANT_LONG = 5;
static final int CONSTANT_DOUBLE = 6;
static final int CONSTANT_CLASS = 7;
static final int CONSTANT_STRING = 8;
static final int CONSTANT_FIELD = 9;
static final int CONSTANT_METHOD = 10;
static final int CONSTANT_INTERFACEMETHOD = 11;
static final int CONSTANT_NAMEANDTYPE = 12;

static String initName = "<init>";
static String initSig = "()V";
static String invokeName = "invokeCallback";
static String invokeSig = "(Ljava/lang/String;Ljava/util/EventObject;)V";
static String superClass = "COM/ibm/jempower/beans/CallbackAdapter";


protected Class buildAdapter(Object bean, String spec) {

	byte b[] = compile(bean, spec);

	return defineClass(spec, b, 0, b.length);
	}


public byte[] compile(Object bean, String spec) {

	String name = spec.replace('.', '/');

	try {
		EventSetDescriptor[] esds = Introspector.getBeanInfo(bean.getClass()).getEventSetDescriptors();
		Method [][] methods = new Method[esds.length][];
		Hashtable listeners = new Hashtable (esds.length);
		Hashtable signatures = new Hashtable (esds.length);
		int methodCount = 0;

		int size = 5;
	
		// initial capacity estimate for the string table
		size += 2;
		size += esds.length * 3; // names/sigs for each listener
		size += 1;
		size += 1; // extra space
	
	
		for (int i = 0; i < esds.length; i++) {
			methods[i] = esds[i].getListenerMethods();
			methodCount += methods[i].length;
			String s = esds[i].getListenerType().getName();
			listeners.put(s, s.replace('.', '/'));
			Class params[] = methods[i][0].getParameterTypes();
			for (int j = 0; j < params.length; j++) {
				String p = params[j].getName().replace('.', '/');
				signatures.put(s, "(L" + p + ";)V");
				}
			}

		Vector vString = new Vector(size + methodCount); // strings (name/signatures)
		Vector vClass = new Vector(listeners.size()); // classes
		addString(vString, name);
		addString(vClass, name);
		addString(vString, superClass);
		addString(vClass, superClass);
		addString(vString, "Code");
		addString(vString, initName);
		addString(vString, initSig);
		addString(vString, invokeName);
		addString(vString, invokeSig);
		for (int i = 0; i < esds.length; i++) {
			String listenerName = esds[i].getListenerType().getName();
			addString(vString, (String)signatures.get(listenerName));
			String listenerClass = (String)listeners.get(listenerName);
			addString(vString, listenerClass);
			addString(vClass, listenerClass);
			for (int j = methods[i].length - 1; j >= 0; j--) {
				// the name is an entry for a CONSTANT_String
				Method m = methods[i][j];
				addString(vString, m.getName());
				Class ec[] = m.getExceptionTypes();
				for (int k = 0; k < ec.length; k++) {
					String exceptionClass = ec[k].getName().replace('.', '/');
					addString(vString, exceptionClass);
					addString(vClass, exceptionClass);
					}
				}
			}

	
 		int cstrings = vString.size();
 		int cclasses = vClass.size();
		int poolCount = 1 + cstrings + cclasses + methodCount;
		poolCount += 4; // name/type and method refs for <init> and invokeCallback
		int cindex = 1; // for maintaining index into constant pool
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
		DataOutputStream os = new DataOutputStream(baos);

		os.writeInt(0xCAFEBABE);
		os.writeShort(3);
		os.writeShort(45);
		os.writeShort(poolCount);
	
		// write constant pool
		int i;
		for (i = 0; i < cstrings; i++) {
			os.writeByte(CONSTANT_UTF8);
			os.writeUTF((String)vString.elementAt(i));
			cindex++;
			}

		for (i = 0; i < cclasses; i++) {
			os.writeByte(CONSTANT_CLASS);
			os.writeShort(findString(vString, (String)vClass.elementAt(i), 1));
			cindex++;
			}

		for (i = 0; i < methods.length; i++) {
			for (int j = 0; j < methods[i].length; j++) {
				Method m = methods[i][j];
				os.writeByte(CONSTANT_STRING);
				os.writeShort(findString(vString, m.getName(), 1));
				cindex++;
				}
			}

		os.writeByte(CONSTANT_NAMEANDTYPE);
			os.writeShort(findString(vString, initName, 1));
			os.writeShort(findString(vString, initSig, 1));
			cindex++;
	
			int superIndex = findString(vClass, superClass, 1) + cstrings;
			os.writeByte(CONSTANT_METHOD);
			os.writeShort(superIndex);
			os.writeShort(cindex - 1); // default name and sig
			int initIndex = cindex++; // index into constant pool
	
			os.writeByte(CONSTANT_NAMEANDTYPE);
			os.writeShort(findString(vString, invokeName, 1));
			os.writeShort(findString(vString, invokeSig, 1));
			cindex++;
	
			os.writeByte(CONSTANT_METHOD);
			os.writeShort(superIndex);
			os.writeShort(cindex - 1); // default name and sig
			int invokeIndex = cindex++; // index into constant pool

	
		// write header
		os.writeShort(0x21); // public, super
		os.writeShort(superIndex - 1); // this class
		os.writeShort(superIndex);
		os.writeShort(esds.length);
		for (i = 0; i < esds.length; i++) {
			String s = (String)listeners.get(esds[i].getListenerType().getName());
			os.writeShort(findString(vClass, s, 1) + cstrings);
			}
		os.writeShort(0); // no fields
	
		// write methods
		os.writeShort(1 + methodCount); // number of methods
	
		// write default method
		os.writeShort(1); // public
		os.writeShort(4); // index for <init>
		os.writeShort(5); // index for default <init> sig
		os.writeShort(1); // one attribute
		// size for method default
		os.writeShort(3); // "Code"
		os.writeInt(17);
			os.writeShort(1); // max stack
			os.writeShort(1); // max locals
			os.writeInt(5); // code size
				os.writeByte(0x2A); // aload_0 (this)
				os.writeByte(0xB7); // invokespecial
				os.writeShort(initIndex);
				os.writeByte(0xB1); // return
	
			os.writeShort(0); // exception table
			os.writeShort(0); // attributes

		int lindex = cstrings + cclasses + 1; // first CONSTANT_String entry (method names)
		for (i = 0; i < methods.length; i++) {
			for (int j = 0; j < methods[i].length; j++) {

				// write listener method
				String s = methods[i][j].getName();
				int si = findString(vString, s, 1);
				os.writeShort(1); // public
				os.writeShort(si);
				os.writeShort(findString(vString, (String)signatures.get(esds[i].getListenerType().getName()), 1));
				os.writeShort(1); // one method attribute

				// body: invokeCallback(methodName, event)
				os.writeShort(3); // "Code"

				os.writeInt(20 + ((lindex > 255) ? 1 : 0)); // size of this code
					os.writeShort(3); // max_stack (self, method name, EventObject)
					os.writeShort(2); // max_locals
					os.writeInt(8 + ((lindex > 255) ? 1 : 0)); // code size
						os.writeByte(0x2A); // aload_0 (this)

						// push the method name string constant
						if (lindex > 255) {
							os.writeByte(0x13); // ldc_w
							os.writeShort(lindex);
							}
						else {
							os.writeByte(0x12); // ldc
							os.writeByte(lindex);
							}
						os.writeByte(0x2B); // aload_1 (event)
						os.writeByte(0xB6); // invokevirtual
						os.writeShort(invokeIndex); // methodref to invokeCallback
						os.writeByte(0xB1); // return
					os.writeShort(0); // exception table
					os.writeShort(0); // attributes

				lindex++; // next method name constant
				}
			}

		os.writeShort(0); // class attributes

		os.close();

		return baos.toByteArray();
		}
	catch (Throwable t) {
		t.printStackTrace();
		}
	return new byte[0];
    }


protected static void addString(Vector v, String s) {
	int i;
	for (i = v.size() - 1; i >= 0 && !s.equals(v.elementAt(i)); i--) ;
	if (i < 0)
		v.addElement(s);
	}

// Returns the index of s plus delta, or -1 if not present.

protected static int findString(Vector v, String s, int delta) {
	for (int i = v.size() - 1; i >= 0; i--) {
		if (s.equals(v.elementAt(i)))
			return i + delta;
		}
	return -1;
	}

}
