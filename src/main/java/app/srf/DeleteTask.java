package app.srf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Deletes the named file from the file's directory. Returns Boolean.TRUE when it is gone, a missing
 * file included, and Boolean.FALSE when the delete fails.
 */
public class DeleteTask implements Callable {
    
    public final SrfFile file;
    public final String name;

    public DeleteTask( SrfFile file, String name ) {
        this.file = file;
        this.name = name;
    }

    @Override
    public Object call() {
        try {
            Files.deleteIfExists(Paths.get(new File(file.directory, name).getPath()));
        } catch (FileNotFoundException e) {
            SrfFile.LOG.error("Invalid SRF path {} provided in deleteContentInterruptible : {}", name, e.getMessage());
        } catch (IOException e) {
            SrfFile.LOG.error("SRF delete failed : {}", e.getMessage());
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
