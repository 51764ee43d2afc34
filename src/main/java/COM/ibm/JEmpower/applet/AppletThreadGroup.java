package COM.ibm.JEmpower.applet;

/**
 * The thread group of an applet class loader; the applet's threads run in it.
 */
public class AppletThreadGroup extends ThreadGroup {

    public AppletThreadGroup(String name) {
        super(name);
    }
}
