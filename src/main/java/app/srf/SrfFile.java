/*
 * Gives access to named files under one directory for reading, writing and deleting, either
 * directly on the calling thread or, when async is true, by handing a ReadTask, WriteTask or
 * DeleteTask to this instance's thread pool and waiting at most 30 seconds for it. Each read
 * records the file's modification time in lastModified, which SrfService compares between its
 * primary and alternate instances to pick the newer copy. Read and write failures surface as
 * TestNavException codes, while delete reports only a boolean.
 */
package app.srf;

import com.pearson.testnav.shared.exception.TestNavException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for the srf store that reads, writes and deletes files within a directory given when
 * instantiated. When async is set, the operations run on a separate thread pool with a timeout.
 */
public class SrfFile {

    /**
     * Shared with the task classes, which log their own failures through it.
     */
    public final static Logger LOG = LoggerFactory.getLogger(SrfFile.class);

    /**
     * Milliseconds since the epoch as given by File.lastModified, set by read and reset to -1 on
     * any read failure; write and delete leave it unchanged.
     */
    public long lastModified;
    
    public boolean async = false;

    /**
     * A cached pool creates threads on demand and reuses idle ones; each SrfFile owns its own
     * pool, and each blocking call submits one task to it.
     */
    public ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    public String directory;

    /**
     * The path is the parent of every File built from a name, so a relative path resolves against
     * the process working directory.
     */
    public SrfFile(String path, boolean async) {
        directory = path;
        this.async = async;
    }

    /**
     * this deletes the file with the passed name from the directory given when instantiated.
     */
    public boolean delete(String name) {
        boolean status = true;

        if (async) {
            // The async result is what DeleteTask reports, or false when the task times out or
            // throws.
            status = false;

            try {
                List<Callable<Object>> tasks = Arrays.<Callable<Object>>asList(new DeleteTask(this, name));
                // invokeAll blocks until the task finishes or 30000 ms pass; on timeout it cancels
                // the task, and the get below then throws CancellationException, which lands in
                // the generic catch and leaves status false.
                List<Future<Object>> outcome = executor.invokeAll(tasks, 30000, TimeUnit.MILLISECONDS);
                if (outcome.size() == 1) {
                    status = (Boolean) outcome.get(0).get();
                }
            } catch (InterruptedException e) {
                // Reached when the calling thread is interrupted while waiting, not by the
                // 30-second limit itself.
                LOG.error("Delete timeout when deleting SRF file : {}", e.getMessage());
            } catch (ExecutionException e) {
                LOG.error("Error during delete processing when delting SRF file : {}", e.getMessage());
            } catch (Exception e) {
                LOG.error("Error when deleting SRF file : {}", e.getMessage());
            }
        } else {
            // A missing file counts as deleted, so status stays true; only a failed File.delete
            // gives false.
            File d = new File(directory, name);
            if (d.exists()) {
                status = d.delete();
            }
        }

        return status;
    }

    /**
     * this returns the last modified time recorded by the last read, or -1 if that read failed
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * this gets the full directory name as specifed by the caller when instantiated
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * this reads the file name passed and returns the byte array of its contents
     */
    public byte[] read(String name) throws TestNavException {
        byte[] content = null;
        if (async) {
            File d = new File(directory, name);
            
            // Checking existence before submitting lets a missing file report code 1021 rather
            // than the general read failure 1006.
            if (d.exists() == false) {
                lastModified = -1;
                throw new TestNavException("1021", "SRF Not Found");
            }
        
            // Recorded before the task runs; every failure path below overwrites it with -1.
            lastModified = d.lastModified();

            try {
                List<Callable<byte[]>> tasks = Arrays.asList(new ReadTask(this, name));
                List<Future<byte[]>> outcome = executor.invokeAll(tasks, 30000, TimeUnit.MILLISECONDS);
                if (outcome.size() == 1) {
                    content = outcome.get(0).get();
                }
            } catch (InterruptedException e) {
                lastModified = -1;
                LOG.error("Read timeout when reading SRF file : {}", e.getMessage());
            } catch (ExecutionException e) {
                lastModified = -1;
                LOG.error("Error during read processing when reading SRF file : {}", e.getMessage());
            } catch (Exception e) {
                lastModified = -1;
                LOG.error("Error when reading SRF file : {}", e.getMessage());
            }

            // This covers timeout, interruption and task errors, and a read error in ReadTask,
            // which gives null.
            if (content == null) {
                lastModified = -1;
                throw new TestNavException("1006", "SRF read failed");
            }
        } else {
            File d = new File(directory, name);
            try (FileInputStream in = new FileInputStream(d.getPath())) {
                // Copies in 1024-byte chunks until read returns -1; for example a 2500-byte file
                // takes reads of 1024, 1024 and 452 bytes, and an empty file gives a zero-length
                // array rather than null.
                byte[] buffer = new byte[1024];
                int bytes_read = 0;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                lastModified = d.lastModified();
                while ((bytes_read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytes_read);
                }
                content = out.toByteArray();
                out.close();
            } catch (FileNotFoundException e) {
                // FileInputStream throws this when the file is absent or cannot be opened, so both
                // cases map to 1021.
                lastModified = -1;
                throw new TestNavException("1021", "SRF Not Found");
            } catch (IOException e) {
                lastModified = -1;
                throw new TestNavException("1006", e.getMessage());
            } catch (Throwable e) {
                // Catches anything else, errors such as OutOfMemoryError included, and reports it
                // as 1006 with its message.
                lastModified = -1;
                throw new TestNavException("1006", e.getMessage());

            }
        }

        return content;
    }

    /**
     * this writes the content to the file name passed.
     */
    public void write(byte[] content, String name) throws TestNavException {

        if (async) {
            // Stays false unless the task returns TRUE, so a timeout, an interruption or
            // WriteTask's own I/O failure all end in the SAVING_FILE_FAILED exception below.
            boolean status = false;

            try {
                List<Callable<Object>> tasks = Arrays.<Callable<Object>>asList(new WriteTask(this, content, name));
                List<Future<Object>> outcome = executor.invokeAll(tasks, 30000, TimeUnit.MILLISECONDS);
                if (outcome.size() == 1) {
                    status = (Boolean) outcome.get(0).get();
                }
            } catch (InterruptedException e) {
                LOG.error("Write timeout when saving SRF file : {}", e.getMessage());
            } catch (ExecutionException e) {
                LOG.error("Error during save processing when saving SRF file : {}", e.getMessage());
            } catch (Exception e) {
                LOG.error("Error when saving SRF file : {}", e.getMessage());
            }

            if (status == false) {
                throw new TestNavException("SAVING_FILE_FAILED", "SRF save failed");
            }
        } else {
            FileOutputStream out = null;
            try {
                File d = new File(directory, name);
                // FileOutputStream creates the file or truncates an existing one, so a failed
                // write can leave the file empty or partly written.
                out = new FileOutputStream(d);
                out.write(content);
                out.flush();
            } catch (FileNotFoundException e) {
                LOG.error("Invalid SRF path {} provided in writeContent : {}", name, e.getMessage());
                // Codes differ by cause: 1005 when the file cannot be opened, 1001 when writing or
                // flushing fails.
                throw new TestNavException("1005", e.getMessage());
            } catch (IOException ex) {
                LOG.error("SRF save failed : {}", ex.getMessage());
                throw new TestNavException("1001", ex.getMessage());
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    // close failures are ignored
                }
            }
        }
    }
}
