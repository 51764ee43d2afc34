package COM.ibm.JEmpower.applet;

import java.io.IOException;

/**
 * An IOException that supports localization.
 */
public class AppletIOException extends IOException
{
    /**
     * AppletIOExceptions contain a string key of the localized description
     */
    private String key;

    /**
     * An object that gets inserted into the key (string)
     */
    private Object msgobj;

    /**
     * Builds a new AppletIOException without an object that gets inserted into
     * the localized string.
     *
     * @param   key   The key into the resource bundle to get the localized
     *        exception description.
     */
    public AppletIOException(String key)
    {
        // The raw key goes to the superclass, so getMessage returns the key while
        // getLocalizedMessage returns the resolved text.
        super(key);
        this.key = key;
    }

    /**
     * Builds a new AppletIOException with an object that gets inserted into
     * the localized string.
     *
     * @param   key   The key into the resource bundle to get the localized
     *        exception description.
     * @param   msgobj   A single object that gets inserted into the key (string).
     */
    public AppletIOException(String key, Object msgobj)
    {
        this(key);
        this.msgobj = msgobj;
    }

    /**
     * Get the description of this exception.
     *
     * @return   the string description of this exception.
     */
    // Overrides Throwable
    public String getLocalizedMessage()
    {
        // Without msgobj the message is used as stored; with it, msgobj replaces "{0}".
        if(msgobj != null) {
            return amh.getMessage(key, msgobj);
        } else {
            return amh.getMessage(key);
        }
    }

    /**
     * Keys are looked up as "appletioexception.<key>".
     */
    private static AppletMessageHandler amh =
            new AppletMessageHandler("appletioexception");
}
