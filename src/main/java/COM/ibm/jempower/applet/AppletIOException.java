package COM.ibm.jempower.applet;

import java.io.IOException;

/**
 * AppletIOException contains localized messages that denote thrown exceptions.
 * AppletIOExceptions are a subset of IOExceptions
 */
public class AppletIOException extends IOException {
    public AppletIOException (String s){
        super (s);
	// getMessage returns this raw key; only getLocalizedMessage looks it up under the
	// "appletioexception." prefix.
	key = s;
    }

    public AppletIOException (String s, Object msgobj){
	this(s);
        this.msgobj = msgobj;
    }

    private String key;
    private Object msgobj;

    /**
     * this method is overidden from the throwable class
     * it returns a message as the exception and will return the localized
     * string equivalent if there is one available
     */
    public String getLocalizedMessage() {
	// A key missing from the bundle throws MissingResourceException here.
	if (msgobj != null) {
	    return amh.getMessage(key, msgobj);
        }
	return amh.getMessage(key);
    }
    private static AppletMessageHandler amh = new
                                        AppletMessageHandler("appletioexception");
}
