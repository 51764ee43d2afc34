/*
 * Tests Beanery against real AWT classes with the jempower native library loaded. It covers
 * embedding a bean in a Windows embedded frame, saving and loading the bean, and disposing it. It
 * also covers instantiating a bean from a serialized file on the class path, and attaching a
 * generated adapter that forwards listener methods to a host callback number.
 */
package COM.ibm.jempower.beans;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.awt.windows.WEmbeddedFrame;

public class BeaneryTest {

    @BeforeClass
    public static void natives() {
        System.loadLibrary("jempower");
    }

    @Test
    public void aBeanIsEmbeddedSavedLoadedAndDisposed() throws Exception {
        Button bean = (Button) Beanery.instantiate("java.awt.Button");
        bean.setLabel("saved");
        Frame frame = Beanery.embedBean(bean);
        assertTrue(frame instanceof WEmbeddedFrame);
        assertSame(frame, bean.getParent());
        assertSame(frame, Beanery.embeddingFrame(bean));

        File file = File.createTempFile("bean", ".ser");
        // A round trip through a temporary file; the label shows that the bean's state was kept.
        Beanery.serializeBean(bean, file.getPath());
        assertEquals("saved", ((Button) Beanery.deserializeBean(file.getPath())).getLabel());

        // addNotify makes the frame displayable, so the check after disposeBean shows that
        // disposing undid it.
        frame.addNotify();
        Beanery.disposeBean(bean);
        assertFalse(frame.isDisplayable());

        // A bean that is a frame is its own embedding frame.
        Frame own = new Frame();
        assertSame(own, Beanery.embedBean(own));
        assertSame(own, Beanery.embeddingFrame(own));
        own.dispose();
        // An object that is not a component gives null rather than a frame.
        assertNull(Beanery.embedBean("not a component"));
    }

    @Test
    public void aSerializedBeanIsInstantiated() throws Exception {
        File dir = new File("target/test-classes/beanery");
        dir.mkdirs();
        Button bean = new Button("from the file");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "saved.ser")))) {
            out.writeObject(bean);
        }
        // The name beanery.saved is looked up as beanery/saved.ser in target/test-classes, where
        // the Button was just written.
        assertEquals("from the file", ((Button) Beanery.instantiate("beanery.saved")).getLabel());
    }

    @Test
    public void theHostsCallbackIsAttachedToAllTheBeansEvents() throws Exception {
        Button bean = new Button();
        Beanery.attachBeanListener(bean, 42);
        ActionListener[] listeners = bean.getActionListeners();
        assertEquals(1, listeners.length);
        CallbackAdapter adapter = (CallbackAdapter) listeners[0];
        assertEquals(42, adapter.callback);
        // One adapter object is both the action listener and the mouse listener of the bean.
        assertSame(adapter, bean.getMouseListeners()[0]);
        // The adapter class is named after the bean's class with dots turned into underscores, in
        // the adapters package.
        assertEquals("COM.ibm.jempower.beans.adapters.java_awt_ButtonAdapter", adapter.getClass().getName());
        // Each listener method calls the host's callback; the host prints it.
        ((HierarchyListener) adapter).hierarchyChanged(new java.awt.event.HierarchyEvent(bean, 0, bean, null));
        ((MouseListener) adapter).mouseClicked(new java.awt.event.MouseEvent(bean, 0, 0, 0, 1, 1, 1, false));

        // A second bean of the class reuses the adapter class.
        Button other = new Button();
        Beanery.attachBeanListener(other, 7);
        assertSame(adapter.getClass(), other.getActionListeners()[0].getClass());
        assertEquals(7, ((CallbackAdapter) other.getActionListeners()[0]).callback);
    }
}
