/*
 * Tests saving, loading and deleting encoded response files, first through the bridge calls and
 * then directly on SrfService and SrfFile. SrfService holds a primary and an optional alternate
 * SrfFile. store writes the encoded contents to each location. load decodes each copy with
 * BodyTransform and the key, picks the newer copy that decodes, and reports the choice through
 * loadState and the primaryAvailable and alternateAvailable flags. SrfFile may run its work on an
 * executor, and the tests check its task count and the error codes each mode throws.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import app.agent.Endpoint;
import app.srf.SrfFile;
import app.srf.SrfService;

import com.pearson.testnav.shared.exception.TestNavException;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import transform.BodyTransform;

public class ResponseFileTest extends AppFixture {

    /**
     * A Base64 key shared by every test here and by SftpTest.
     */
    static final String KEY = "MDEyMzQ1Njc4OWFiY2RlZg==";
    final BodyTransform transform = new BodyTransform();

    @Test
    public void savesLoadsAndDeletesAResponseFile() throws Exception {
        String file = "{\"fileName\":\"a.srf\",\"base64Key\":\"" + KEY + "\"";
        File saved = new File(Environment.getExternalStorageDirectory(), "Pearson/SRF/a.srf");
        assertEquals("Successfully saved response file", call(1, "saveResponseFile", file + ",\"fileContents\":\"answers\"}", 1).getString("data"));
        // The saved file holds the encoded bytes, and decoding them with the same key gives the
        // text back.
        assertEquals("answers", new String(transform.decode(Files.readAllBytes(saved.toPath()), KEY), "UTF-8"));
        // Without a version the data is the plain contents. With version 2 it is a JSON object
        // saying which copy was loaded.
        assertEquals("answers", call(2, "loadResponseFile", file + "}", 2).getString("data"));
        JSONObject whole = new JSONObject(call(3, "loadResponseFile", file + ",\"version\":\"2\"}", 3).getString("data"));
        assertEquals("answers", whole.getString("contents"));
        assertEquals("primary", whole.getString("loadState"));
        assertTrue(whole.getBoolean("primaryAvailable"));
        // No alternate copy exists here, so only the primary is available.
        assertFalse(whole.getBoolean("alternateAvailable"));
        assertEquals("Successfully deleted response file", call(4, "deleteResponseFile", file + "}", 4).getString("data"));
        assertFalse(saved.exists());
        // Loading after a delete fails through the answer's message rather than with an exception.
        JSONObject gone = call(5, "loadResponseFile", file + "}", 5);
        assertFalse(gone.getBoolean("success"));
        assertEquals("Unable to load SRF file", gone.getString("data"));
    }

    SrfService service(boolean async) throws Exception {
        SrfService service = new SrfService();
        // Each location gets a fresh temporary folder, and only the alternate can run
        // asynchronously.
        service.primary = new SrfFile(folder.newFolder().getPath(), false);
        service.alternate = new SrfFile(folder.newFolder().getPath(), async);
        return service;
    }

    /**
     * Pushes the file's modification time back by millis, so a test can make one copy older
     * without sleeping.
     */
    void age(SrfFile location, long millis) {
        File file = new File(location.directory, "x.srf");
        file.setLastModified(file.lastModified() - millis);
    }

    @Test
    public void loadTakesTheNewerReadableCopy() throws Exception {
        SrfService service = service(true);
        // Both copies hold "both". With the primary a minute older, the alternate is chosen.
        service.store("x.srf", KEY, "both", transform);
        age(service.primary, 60000);
        Endpoint loaded = service.load("x.srf", KEY, transform);
        assertEquals("alternate", loaded.loadState);
        assertTrue(loaded.primaryAvailable && loaded.alternateAvailable);
        // A fresh primary write, with the alternate pushed two minutes back, makes the primary
        // win.
        service.primary.write(transform.encode("newer".getBytes("UTF-8"), KEY), "x.srf");
        age(service.alternate, 120000);
        loaded = service.load("x.srf", KEY, transform);
        assertEquals("newer", loaded.contents);
        assertEquals("primary", loaded.loadState);

        // a copy that does not decode loses to the other one, whatever its age
        service.primary.write("corrupt and long enough".getBytes("UTF-8"), "x.srf");
        loaded = service.load("x.srf", KEY, transform);
        // The corrupt primary is reported unavailable, even though it is newer.
        assertEquals("both", loaded.contents);
        assertFalse(loaded.primaryAvailable);
        assertEquals("alternate", loaded.loadState);
        // With no alternate and only a corrupt primary, load returns "SRF corrupted" as contents
        // instead of throwing.
        service.alternate = null;
        assertEquals("SRF corrupted", service.load("x.srf", KEY, transform).contents);
    }

    @Test
    public void bothCopiesMissingIsNotFound() throws Exception {
        try {
            // Neither location has the file, so load throws with code 1021.
            service(false).load("x.srf", KEY, transform);
            fail();
        } catch (TestNavException e) {
            assertEquals("1021", e.getCode());
        }
    }

    @Test
    public void storeSucceedsWhenOneLocationWrites() throws Exception {
        SrfService service = service(false);
        // The primary names a folder that does not exist. The alternate's write alone is enough
        // for store to return true.
        service.primary = new SrfFile(new File(folder.getRoot(), "missing").getPath(), false);
        assertTrue(service.store("x.srf", KEY, "kept", transform));
        assertEquals("kept", service.load("x.srf", KEY, transform).contents);
        try {
            // An invalid key makes store throw code 1001 rather than return false.
            service.store("x.srf", "not a key", "lost", transform);
            fail();
        } catch (TestNavException e) {
            assertEquals("1001", e.getCode());
        }
    }

    @Test
    public void srfFileReadsWritesAndDeletesInBothModes() throws Exception {
        for (boolean async : new boolean[] {false, true}) {
            SrfFile location = new SrfFile(folder.newFolder().getPath(), async);
            File file = new File(location.directory, "f.srf");
            // Writing shorter content after longer content must replace the file, so the read
            // returns exactly "abc" with no leftover tail.
            location.write("longer content".getBytes(), "f.srf");
            location.write("abc".getBytes(), "f.srf");
            assertArrayEquals("abc".getBytes(), location.read("f.srf"));
            assertEquals(file.lastModified(), location.getLastModified());
            assertTrue(location.delete("f.srf"));
            assertFalse(file.exists());
            // Deleting a file that is already gone still returns true.
            assertTrue(location.delete("f.srf"));
            // The asynchronous mode ran five tasks, matching the two writes, the read and the two
            // deletes, so getLastModified added none.
            assertEquals(async ? 5 : 0, location.executor.getTaskCount());
            try {
                location.read("f.srf");
                fail();
            } catch (TestNavException e) {
                assertEquals("1021", e.getCode());
                // Once the file is gone, getLastModified gives -1.
                assertEquals(-1, location.getLastModified());
            }
            try {
                // The directory here is the deleted file's path, which does not exist, so the
                // write fails. Each mode reports that failure with its own code.
                new SrfFile(file.getPath(), async).write("abc".getBytes(), "f.srf");
                fail();
            } catch (TestNavException e) {
                assertEquals(async ? "SAVING_FILE_FAILED" : "1005", e.getCode());
            }
        }
    }
}
