/*
 * Exercises the WebApiBridge file and log calls against the Pearson folder on external storage. It
 * covers listing files by type, reading log files, clearing files by type, and switching the log
 * file that writeLog appends to. The helpers write and read files under that folder, and current()
 * names the log file LogSettings is writing at that moment.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import com.pearson.testnav.R;

import java.io.File;
import java.nio.file.Files;

import logging.LogSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FilesAndLogsTest extends AppFixture {

    File pearson() {
        return new File(Environment.getExternalStorageDirectory(), "Pearson");
    }

    /**
     * Writes text as UTF-8 below the Pearson folder; Files.write creates no folders, so the parent
     * must already exist.
     */
    File write(String path, String text) throws Exception {
        File file = new File(pearson(), path);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    String current() {
        return new File(LogSettings.currentLogFilePath).getName();
    }

    /**
     * srf must list only the .srf file, log only the current log, and config an empty array.
     */
    @Test
    public void listsFilesByType() throws Exception {
        write("SRF/a.srf", "x");
        write("SRF/b.txt", "x");
        assertEquals("[\"a.srf\"]", call(1, "getFileList", "srf", 1).getString("data"));
        assertEquals("[\"" + current() + "\"]", call(2, "getFileList", "log", 2).getString("data"));
        assertEquals("[]", call(3, "getFileList", "config", 3).getString("data"));
    }

    /**
     * Reads must stay inside the logs folder: a missing name and a path climbing up to
     * config.properties both answer File not found.
     */
    @Test
    public void readsOnlyLogFilesInTheLogFolder() throws Exception {
        write("logs/old.log", "old entry");
        assertEquals("old entry", call(1, "getLogFile", "old.log", 1).getString("data"));
        JSONObject missing = call(2, "getLogFile", "none.log", 2);
        assertFalse(missing.getBoolean("success"));
        assertEquals("File not found", missing.getString("data"));
        assertEquals("File not found", call(3, "getLogFile", "../config.properties", 3).getString("data"));
    }

    /**
     * Clearing log must keep the current log, and clearing srf must remove only .srf files. An
     * unknown type answers Unable to clear files. Clearing config.properties must delete it and
     * show the config_removed dialog where none was shown before.
     */
    @Test
    public void clearsFilesButKeepsTheCurrentLog() throws Exception {
        File old = write("logs/old.log", "x"), srf = write("SRF/a.srf", "x"), other = write("SRF/b.txt", "x");
        assertEquals("Cleared files successfully", call(1, "clearFiles", "log", 1).getString("data"));
        assertFalse(old.exists());
        assertTrue(new File(LogSettings.currentLogFilePath).exists());
        call(2, "clearFiles", "srf", 2);
        assertFalse(srf.exists());
        assertTrue(other.exists());
        assertEquals("Unable to clear files", call(3, "clearFiles", "other", 3).getString("data"));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        call(4, "clearFiles", "config.properties", 4);
        assertFalse(new File(pearson(), "config.properties").exists());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.activity.getString(R.string.config_removed), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Log 42 is chosen explicitly, then an empty object moves to 42 + 1 = 43, and each marker must
     * land only in the log that was current when it was written. Asking for 43 again keeps writing
     * to 43.log, and malformed JSON sent to writeLog answers Invalid JSON provided.
     */
    @Test
    public void switchesLogsAndWritesToTheCurrentOne() throws Exception {
        assertEquals("42", call(1, "switchLogs", "{\"logId\":42}", 1).getString("data"));
        page.call("WebApiBridge", "writeLog", "{\"logMessage\":\"first marker\"}", 2);
        assertEquals("43", call(3, "switchLogs", "{}", 3).getString("data"));
        page.call("WebApiBridge", "writeLog", "{\"logMessage\":\"second marker\"}", 4);
        File logs = new File(pearson(), "logs");
        assertTrue(read(new File(logs, "42.log")).contains("first marker"));
        assertFalse(read(new File(logs, "42.log")).contains("second marker"));
        assertTrue(read(new File(logs, "43.log")).contains("second marker"));
        assertEquals("43", call(5, "switchLogs", "{\"logId\":43}", 5).getString("data"));
        page.call("WebApiBridge", "writeLog", "{\"logMessage\":\"third marker\"}", 6);
        assertTrue(read(new File(logs, "43.log")).contains("third marker"));

        JSONObject bad = call(7, "writeLog", "{bad", 7);
        assertFalse(bad.getBoolean("success"));
        assertEquals("Invalid JSON provided", bad.getString("data"));
    }
}
