package logging;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the app's log goes. slf4j-jdk14 hands every record to java.util.logging, so the current
 * log file is a FileHandler on the root logger.
 */
public class LogSettings {
    public static String logDirectory;
    public static String currentLogFilePath;

    public static int currentLogId = 0;
    public static Handler currentHandler;

    /**
     * Moves the log output to <logDirectory>/<logId>.log, with logId taken from the JSON object,
     * or the current id + 1 when it has none, and returns that id.
     */
    public static synchronized int switchLogs(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        int logId = obj.has("logId") ? obj.getInt("logId") : currentLogId + 1;

        File dir = new File(logDirectory);
        dir.mkdirs();
        String path = new File(dir, logId + ".log").getAbsolutePath();
        if (path.equals(currentLogFilePath)) {
            return logId;
        }

        FileHandler handler;
        try {
            handler = new FileHandler(path, true);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to open log file " + path, e);
        }
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(Level.ALL);

        Logger root = Logger.getLogger("");
        if (currentHandler != null) {
            root.removeHandler(currentHandler);
            currentHandler.close();
        }
        root.addHandler(handler);
        root.setLevel(Level.ALL);

        currentHandler = handler;
        currentLogId = logId;
        currentLogFilePath = path;
        return logId;
    }
}
