package storage;

import android.app.Activity;

import java.io.File;

/**
 * Owns the folder the response files are saved in.
 */
public class StorageManager {
    public Activity activity;
    public String directoryPath;

    public StorageManager(Activity activity, String directoryPath) {
        this.activity = activity;
        this.directoryPath = directoryPath;
    }

    public File getResponseFileDirectory() {
        return new File(directoryPath);
    }

    /**
     * Deletes the files in the response-file folder; sub folders are left alone.
     */
    public void clear() {
        File[] files = getResponseFileDirectory().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Makes sure the response-file folder exists.
     */
    public void reset() {
        getResponseFileDirectory().mkdirs();
    }
}
