package app.srf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Reads the whole named file from the file's directory. On an I/O failure it logs and returns
 * null, so an empty result means an empty file.
 */
public class ReadTask implements Callable<byte[]> {
    
    public final SrfFile file;
    public final String name;

    public ReadTask( SrfFile file, String name ) {
        this.file = file;
        this.name = name;
    }

    @Override
    public byte[] call() {
        byte[] content = null;
        try {
            content = Files.readAllBytes(Paths.get(new File(file.directory, name).getPath()));
        } catch (FileNotFoundException e) {
            SrfFile.LOG.error("Invalid SRF path {} provided in writeContentInterruptible : {}", name, e.getMessage());
        } catch (IOException e) {
            SrfFile.LOG.error("SRF save failed : {}", e.getMessage());
        }
        return content;
    }
}
