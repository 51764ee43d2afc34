/*
 * Opens attachment streams directly on a NotesDatabaseThread for a temporary note folder. It
 * checks that closing one stream a second time, after another stream has opened, leaves the later
 * streams reading their own attachments.
 */
package COM.ibm.JEmpower.applet.notes;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import COM.ibm.JEmpower.applet.TestApplets;

/** Attachment streams over a note's database thread. */
public class NotesAttachmentInputStreamTest {

    @Test
    public void aStreamClosedTwiceLeavesTheSharedBufferToTheStreamThatTookIt() throws Exception {
        File note = new File(TestApplets.runtime(), "srv/t.nsf/E");
        note.mkdirs();
        for (String name : new String[] {"a", "b", "c"}) {
            Files.write(new File(note, name + ".txt").toPath(), name.repeat(4).getBytes());
        }
        NotesDatabaseThread thread = new NotesDatabaseThread(Thread.currentThread().getThreadGroup(), "srv", "t.nsf", "E");
        thread.start();
        try {
            InputStream a = new NotesAttachmentInputStream("a.txt", thread.getInterface());
            a.close();
            InputStream b = new NotesAttachmentInputStream("b.txt", thread.getInterface());
            // This second close comes after b has taken the shared buffer; b and c must still read
            // their own four letters.
            a.close(); // again, as finalize does
            InputStream c = new NotesAttachmentInputStream("c.txt", thread.getInterface());
            assertEquals("bbbb", new String(b.readAllBytes()));
            assertEquals("cccc", new String(c.readAllBytes()));
            b.close();
            c.close();
        } finally {
            thread.interrupt();
        }
    }
}
