import java.util.function.Consumer;

/** Runs what it is given with its own class, loaded by an applet class loader, on the stack. */
public class Caller implements Consumer<Runnable> {
    public void accept(Runnable r) {
        r.run();
    }
}
