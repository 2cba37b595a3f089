/*
 * Accepts any file whose name ends in .log in any letter case, such as APP.LOG; the directory is
 * ignored.
 */
package app.server;

import java.io.File;
import java.io.FilenameFilter;

public class LogFileFilter implements FilenameFilter {
    public LogFileFilter(WhiteListServer owner) {
    }

    @Override
    public boolean accept(File dir, String filename) {
        if (filename.toLowerCase().endsWith(".log")) {
            return true;
        }
        return false;
    }

}
