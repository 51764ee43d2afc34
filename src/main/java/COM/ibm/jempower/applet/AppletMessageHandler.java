package COM.ibm.jempower.applet;

import java.text.Format;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides a convenience for getting localized strings.
 *
 * The methods in this class return properly formatted strings from the
 * MsgAppletViewer resource bundle.
 * For this method to work properly, a property must exist in MsgAppletViewer
 * in the form " package.module.string = localized string"
 */
class AppletMessageHandler {
    private static ResourceBundle rb;
    static {
	// Runs on first use of the class; a missing bundle ends the whole JVM with status 1.
	try {
            rb = ResourceBundle.getBundle("COM.ibm.jempower.applet.resources.MsgAppletViewer");
	}
        catch (MissingResourceException mre) {
            System.out.println(mre.getMessage());
            System.exit (1);
        }
    }
    private String baseKey;
    /**
     * Creates a new AppletMessageHandler with a default package.module prefix
     * when looking up the message properties.
     * To be effective the property in question must be of the form,
     *  "package.module.property = message string".
     * @param baseKey what base key on which to build the overall key prefix
     */
    AppletMessageHandler(String baseKey)
    {
        this.baseKey = baseKey;
    }
    /**
     * Retrieves and formats a message without any arguments
     * @param key String name of the localized string
     */
    String getMessage(String key)
    {
        // A key absent from the bundle throws MissingResourceException.
        return rb.getString(getQualifiedKey(key));
    }
    /**
     * Retrieves and formats a message with one arguments
     * @param key String name of the localized string
     * @param arg Object The replaceable to use in the message
     */
    String getMessage(String key, Object arg)
    {
	String message = rb.getString(getQualifiedKey(key));
	Format formatter = new MessageFormat(message);
        Object args[] = new Object[1];
	// With a null arg the text is returned unformatted, so placeholders such as {0} stay literal.
	if (arg != null) {
         args[0] = arg;
	 return(formatter.format(args));
	} else
	 return getMessage(key);
    }
    /**
     * Retrieves and formats a message with two arguments
     * @param key String name of the localized string
     * @param arg Object The replaceable to use in the message
     */

    String getMessage(String key, Object arg1, Object arg2)
    {
	String message = rb.getString(getQualifiedKey(key));
	Format formatter = new MessageFormat(message);
        Object args[] = new Object[2];
	// If either argument is null this falls back to the one-argument form with arg1 alone,
	// dropping arg2.
	if (arg1 != null && arg2 != null) {
            args[0] = arg1;
            args[1] = arg2;
	    return(formatter.format(args));
	} else 
	      return getMessage(key, arg1);
    }
    /**
     * Retrieves and formats a message with three arguments
     * @param key String name of the localized string
     * @param arg Object The replaceable to use in the message
     */

    String getMessage(String key, Object arg1, Object arg2, Object arg3)
    {
	String message = rb.getString(getQualifiedKey(key));
	Format formatter = new MessageFormat(message);
        Object args[] = new Object[3];
	// Any null argument falls back to the two-argument form, which may fall back again.
	if (arg1 != null &&  arg2 != null && arg3 != null) { 
            args[0] = arg1;
            args[1] = arg2;
            args[2] = arg3;
	    return(formatter.format(args));
	} else {
 	  return getMessage(key, arg1, arg2);
	}
    }
    /**
     * Retrieves and formats a message with multiple arguments
     * This let's you pass an arbitrary number of objects to MessageFormat
     * @param key String name of the localized string
     * @param args The replaceables to use in the message
     */
     String getMessage(String key, Object args[])
    {
	String message = rb.getString(getQualifiedKey(key));
	Format formatter = new MessageFormat(message);
        // Unlike the fixed-arity forms, null elements go to MessageFormat with no fallback.
        return formatter.format(args);
    }
    /**
     * Append a base prefix to the key and return the resulting string
     * @param key String which denotes submessage string in Properties file
     */
    String getQualifiedKey(String key)
    {
        // String.valueOf turns a null baseKey into "null". Example: base "appletloader" and key
        // "badurl" give "appletloader.badurl".
        StringBuffer sb = new StringBuffer(String.valueOf(baseKey));
        sb.append(".");
        sb.append(key);
        return(sb.toString());
    }
}
