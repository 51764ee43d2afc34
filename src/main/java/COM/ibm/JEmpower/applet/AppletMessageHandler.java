package COM.ibm.JEmpower.applet;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A simple localizable message handler.
 */
class AppletMessageHandler
{
    /**
     * Prefix added to every key; see getQualifiedKey.
     */
    private String baseKey;

    /**
     * A resource bundle defining all the localizable messages.
     */
    private static ResourceBundle rb;

    static {
    // Load the message resource bundle
    try {
        // Runs on first use of the class. A missing bundle prints the error and ends the VM with
        // status 1, so no handler ever exists without rb.
        rb = ResourceBundle.getBundle("COM.ibm.JEmpower.applet.resources.MsgAppletViewer");
    } catch(MissingResourceException e) {
        // We failed to load the initial resource bundle, so
        // print out error message.
        System.out.println(e.getMessage());
        System.exit(1);
    }
    }

    /**
     * Create a handler for strings having the indicated base key. All keys used
     * in this handler will be prefixed with that base key.
     *
     * @param   baseKey   The prefix to prepend to the keys used in this
     *      message handler.
     */
    AppletMessageHandler(String baseKey)
    {
        this.baseKey = baseKey;
    }

    /**
     * Get the correct message for the messageHandler's basekey and message key.
     *
     * @param   key   The key into the resource bundle.
     *
     * @return   The localized message, or "??" if there is no such key in the
     *      resource bundle.
     */
    private String getResourceString(String key)
    {
        String realKey = getQualifiedKey(key);
        try {
            // A missing key never throws. It is reported on the console and "??" is returned,
            // which callers then format like any pattern.
            return rb.getString(realKey);
        } catch(MissingResourceException ex1) {
            System.out.println("Missing resource " + realKey);
            return "??";
        }
    }

    /**
     * Get a message. All keys are implicitly prefixed with the base key.
     *
     * @param   key   The key for the message.
     *
     * @return   The localized message corresponding to the indicated key.
     */
    String getMessage(String key)
    {
        return getResourceString(key);
    }

    /**
     * Get a message with a single, insertable argument. The argument is
     * inserted into the message in place of "{0}".
     *
     * @param   key   The message key.
     * @param   obj   The object to insert into the message. If this object
     *      is null, then the original message is returned.
     *
     * @return   The localized message with the argument inserted where "{0}"
     *      appeared in the original message.
     */
    String getMessage(String key, Object obj)
    {
        String msgpat = getResourceString(key);
        // A null argument skips formatting, so the pattern comes back as stored: "bad {0}" stays
        // "bad {0}", and quote escapes are not processed.
        if(obj == null) {
            return msgpat;
        }
        MessageFormat mf = new MessageFormat(msgpat);
        Object[] args = new Object[1];
        args[0] = obj;
        return mf.format(args);
    }

    String getMessage(String key, Object obj1, Object obj2)
    {
        String msgpat = getResourceString(key);
        // Formatting is skipped only when every argument is null; a single null argument is still
        // formatted and prints as "null".
        if((obj1 == null) && (obj2 == null)) {
            return msgpat;
        }
        MessageFormat mf = new MessageFormat(msgpat);
        Object[] args = new Object[2];
        args[0] = obj1;
        args[1] = obj2;
        return mf.format(args);
    }

    String getMessage(String key, Object obj1, Object obj2, Object obj3)
    {
        String msgpat = getResourceString(key);
        if((obj1 == null) && (obj2 == null) && (obj3 == null)) {
            return msgpat;
        }
        MessageFormat mf = new MessageFormat(msgpat);
        Object[] args = new Object[3];
        args[0] = obj1;
        args[1] = obj2;
        args[2] = obj3;
        return mf.format(args);
    }

    /**
     * Get a message containing arguments, if any.
     *
     * @param   key   The message key.
     * @param   args   The arguments, which may be an array of length zero.
     *
     * @return   The message, with any arguments inserted.
     */
    String getMessage(String key, Object[] args)
    {
        String msgpat = getResourceString(key);
        // There is no null shortcut here; the pattern is always formatted. A placeholder with no
        // matching argument, such as "{1}" with one argument, is left as written.
        MessageFormat mf = new MessageFormat(msgpat);
        return mf.format(args);
    }

    /**
     * Qualify the key by prepending the base key.
     *
     * @param   key   The raw key.
     *
     * @return   The qualified key.
     */
    String getQualifiedKey(String key)
    {
        // For base key "appletloader" and key "badurl" this gives "appletloader.badurl".
        return baseKey + "." + key;
    }
}
