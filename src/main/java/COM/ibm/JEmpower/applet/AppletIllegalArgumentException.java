package COM.ibm.JEmpower.applet;

/**
 * An IllegalArgumentException that supports localization.
 */
public class AppletIllegalArgumentException extends IllegalArgumentException
{
    /**
     * The key into the resource bundle of the localized description
     */
    private String key;

    public AppletIllegalArgumentException(String key)
    {
        super(key);
        this.key = key;
    }

    public String getLocalizedMessage()
    {
        return amh.getMessage(key);
    }

    /**
     * Keys are looked up as "appletillegalargumentexception.<key>".
     */
    private static AppletMessageHandler amh =
            new AppletMessageHandler("appletillegalargumentexception");
}
