import java.applet.Applet;

/** A test applet: counts its starts and shows its life on the status line. */
public class Hello extends Applet {
    public int starts;

    public void init() {
        showStatus("hello init " + getParameter("greeting"));
    }

    public void start() {
        starts++;
    }
}
