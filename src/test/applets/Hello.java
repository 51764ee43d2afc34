import java.applet.Applet;
import java.util.function.Consumer;

/**
 * A test applet: counts its starts, shows a status line when inited, and runs what a test gives it
 * with its own class on the stack.
 */
public class Hello extends Applet implements Consumer<Runnable> {
    public int starts;

    public void init() {
        showStatus("hello init " + getParameter("greeting"));
    }

    public void start() {
        starts++;
    }

    public void accept(Runnable r) {
        r.run();
    }
}
