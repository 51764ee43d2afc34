/*
 * Stand-in for sun.misc.Ref, a JDK class that no JDK has any more: an abstract holder of one
 * object, held softly and made again by reconstitute() when it was dropped.
 */
package sun.misc;

import java.lang.ref.SoftReference;

public abstract class Ref {

    private SoftReference thing;

    public abstract Object reconstitute();

    public synchronized Object get() {
        Object t = thing == null ? null : thing.get();
        if (t == null) {
            t = reconstitute();
            setThing(t);
        }
        return t;
    }

    public synchronized void setThing(Object t) {
        thing = t == null ? null : new SoftReference(t);
    }

    public synchronized void flush() {
        thing = null;
    }
}
