/*
 * Writes a byte array to a named file in an SrfFile's directory for SrfFile.write in async mode,
 * returning TRUE once the write call completes and FALSE after a logged I/O failure.
 */
package app.srf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

public class WriteTask implements Callable {
    
    public final SrfFile file;
    public final byte[] content;
    public final String name;

    public WriteTask( SrfFile file, byte[] content, String name ) {
        this.file = file;
        this.content = content;
        this.name = name;
    }

    @Override
    public Object call() {
        // Starting at FALSE means any caught failure returns FALSE, which SrfFile.write turns into
        // SAVING_FILE_FAILED.
        Boolean status = Boolean.FALSE;
        // The channel opens with CREATE and TRUNCATE_EXISTING, so a new file is made or an old one
        // emptied before writing.
        Path path = Paths.get(new File(file.directory, name).getPath());
        // SYNC makes each write reach the storage device before returning
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC)) {
            channel.write(ByteBuffer.wrap(content));
            status = Boolean.TRUE;
        } catch (FileNotFoundException e) {
            SrfFile.LOG.error("Invalid SRF path {} provided in writeContentInterruptible : {}", name, e.getMessage());
        } catch (IOException e) {
            SrfFile.LOG.error("SRF save failed : {}", e.getMessage());
        }
        return status;
    }
}
