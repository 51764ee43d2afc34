/*
 * Exercises notes: URLs against the runtime's temporary notes folder, where server, database path,
 * note and attachment map to nested folders and files. It writes and reads back an attachment in
 * chunks, reads two overlapping streams, and closes a stream twice. It also follows a note's
 * redirect file and checks errors for missing notes, missing attachments and paths without an
 * attachment. All the tests share the one runtime that TestApplets.runtime starts.
 */
package COM.ibm.JEmpower.applet.notes;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import COM.ibm.JEmpower.applet.TestApplets;

/** notes: URLs over the database folder that stands for the server. */
public class NotesURLTest {

    static File notes;

    @BeforeClass
    public static void start() throws Exception {
        notes = TestApplets.runtime();
    }

    static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anAttachmentIsWrittenAndReadBackInChunks() throws Exception {
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        // Server srv@org and the backslash in dir\x.nsf both become folders, so the file lands at
        // srv/org/dir/x.nsf/U1/big.bin.
        try (OutputStream out = new URL("notes://srv@org/dir\\x.nsf/U1/$FILE/big.bin").openConnection().getOutputStream()) {
            out.write(data);
            // One single byte after the 20000 makes the expected length 20001.
            out.write(7);
        }
        File file = new File(notes, "srv/org/dir/x.nsf/U1/big.bin");
        assertEquals(20001, file.length());

        URLConnection first = new URL("notes://srv@org/dir/x.nsf/U1/$FILE/big.bin").openConnection();
        InputStream in = first.getInputStream();
        // A second stream at the same time reads through a buffer of its own.
        assertArrayEquals(Files.readAllBytes(file.toPath()), read("notes://srv@org/dir/x.nsf/U1/$FILE/big.bin"));
        // The first connection's length and data are checked only after the second stream has been
        // read to the end.
        assertEquals(20001, first.getContentLength());
        assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        in.close();
    }

    @Test
    public void aStreamClosedTwiceLeavesTheSharedBufferToTheStreamThatTookIt() throws Exception {
        File note = new File(notes, "srv/s.nsf/D");
        note.mkdirs();
        for (String name : new String[] {"a", "b", "c"}) {
            Files.write(new File(note, name + ".txt").toPath(), name.repeat(4).getBytes());
        }
        InputStream a = new URL("notes://srv/s.nsf/D/$FILE/a.txt").openStream();
        a.close();
        InputStream b = new URL("notes://srv/s.nsf/D/$FILE/b.txt").openStream();
        a.close(); // again, as finalize does
        InputStream c = new URL("notes://srv/s.nsf/D/$FILE/c.txt").openStream();
        assertEquals("bbbb", new String(b.readAllBytes()));
        assertEquals("cccc", new String(c.readAllBytes()));
        b.close();
        c.close();
    }

    @Test
    public void aNoteThatRedirectsIsFollowed() throws Exception {
        File target = new File(notes, "srv/r.nsf/TARGET");
        target.mkdirs();
        Files.write(new File(target, "a.txt").toPath(), "in the target".getBytes());
        File redirecting = new File(notes, "srv/r.nsf/OLD");
        redirecting.mkdirs();
        // The .redirect file in OLD names TARGET. An attachment missing from OLD is read from
        // TARGET, one that OLD has is read from OLD, and one in neither fails.
        Files.write(new File(redirecting, ".redirect").toPath(), "TARGET\n".getBytes());
        Files.write(new File(redirecting, "own.txt").toPath(), "own".getBytes());

        assertEquals("in the target", new String(read("notes://srv/r.nsf/OLD/$FILE/a.txt")));
        assertEquals("own", new String(read("notes://srv/r.nsf/OLD/$FILE/own.txt")));
        assertThrows(IOException.class, () -> read("notes://srv/r.nsf/OLD/$FILE/none.txt"));
    }

    @Test(timeout = 20000)
    public void missingNotesAndAttachmentsAreErrors() throws Exception {
        new File(notes, "srv/m.nsf/THERE").mkdirs();
        assertThrows(IOException.class, () -> read("notes://srv/m.nsf/THERE/$FILE/none.txt"));
        assertThrows(IOException.class, () -> read("notes://srv/m.nsf/GONE/$FILE/a.txt"));
        // A path without $FILE names no attachment, and reading it fails as well.
        assertThrows(IOException.class, () -> read("notes://srv/m.nsf/THERE/nofile"));
        // FILE is a plain file rather than a note folder, so opening an output stream under it
        // fails with FileNotFoundException.
        Files.write(new File(notes, "srv/m.nsf/FILE").toPath(), new byte[0]);
        assertThrows(FileNotFoundException.class,
                () -> new URL("notes://srv/m.nsf/FILE/$FILE/a.txt").openConnection().getOutputStream());
    }
}
