/*
 * Forwards each event's source, method name and event to native code with the stored callback
 * value.
 */
package COM.ibm.jempower.beans;

import java.util.EventObject;

public class CallbackAdapter {

	public int callback;

	protected void invokeCallback(String s, EventObject e) {

		pInvokeCallback(callback, e.getSource(), s, e);
	}


	private native void pInvokeCallback(int i, Object o, String s, EventObject e);


}
