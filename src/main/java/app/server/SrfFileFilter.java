/*
 * Accepts any file whose name ends in .srf in any letter case, such as DATA.SRF; the directory is
 * ignored.
 */
package app.server;

import java.io.File;
import java.io.FilenameFilter;

public class SrfFileFilter implements FilenameFilter {
    public SrfFileFilter(WhiteListServer owner) {
    }

    @Override
    public boolean accept(File dir, String filename) {
        if (filename.toLowerCase().endsWith(".srf")) {
            return true;
        }
        return false;
    }

}
