/*
 * Persists serialized CachedResponse objects through a DiskLruCache. Each entry is stored under a
 * numeric string taken from nextIndex, and lruIndexMap remembers that number for each caller key.
 * Reads and writes first take a per-key ReentrantLock from lockFor, waiting up to 50 ms on
 * tryLock. If that fails, they sleep 50 ms and recurse with one fewer retry. writeEntry wraps
 * writeToDisk, which serializes the object, copies the bytes into an Editor, commits, checks the
 * result and only then records the index; readEntry looks that index up and deserializes the
 * snapshot.
 */
package app.cache;

import app.agent.CachedResponse;

import com.jakewharton.disklrucache.DiskLruCache;

import io.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import storage.DiskCacheLayer;

public class DiskCache implements DiskCacheLayer {
    public static final Logger logger = LoggerFactory.getLogger(DiskCache.class);
    /**
     * Per-key locks created on demand by lockFor, which synchronizes on this map because HashMap
     * itself is not thread-safe.
     */
    public final HashMap<String, ReentrantLock> locks = new HashMap<>();

    /**
     * Writers of different keys update it at once, each under its own key's lock only.
     */
    public Map<String, Integer> lruIndexMap = new ConcurrentHashMap<>();
    /**
     * Counter for on-disk entry names; incrementAndGet makes the first name "1" and gives
     * concurrent writers of new keys distinct numbers.
     */
    public AtomicInteger nextIndex = new AtomicInteger(0);
    public DiskLruCache lruCache;

    /**
     * DiskLruCache.open is called with app version 1 and one value per entry, so every entry holds
     * a single stream at index 0. On IOException the error is only logged and lruCache stays null.
     */
    public DiskCache(File cacheDir, long maxSize) {
        File dir = new File(cacheDir + File.separator + "Acme" + File.separator + "cache");
        try {
            lruCache = DiskLruCache.open(dir, 1, 1, maxSize);
        } catch (IOException e) {
            logger.error("Error while initializing cache : {}", e.getMessage());
        }
    }

    /**
     * Deletes everything inside the directory but not the directory itself, depth first so
     * subdirectories are emptied before their own delete. listFiles returns null for a
     * non-directory or unreadable path, which is reported as an IOException, and the first file
     * that fails to delete stops the walk with an exception.
     */
    public static void deleteRecursively(File file) throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + file);
        }
        for (File child : files) {
            if (child.isDirectory()) {
                deleteRecursively(child);
            }
            if (!child.delete()) {
                throw new IOException("failed to delete file: " + child);
            }
        }
    }

    /**
     * Returns null when the key has no index, the disk entry is gone, the lock cannot be had after
     * all retries, or anything throws. Example: retries 3 allows four tryLock attempts, each up to
     * 50 ms plus a 50 ms sleep, so about 400 ms before giving up.
     */
    public final CachedResponse readEntry(String key, int retries) {
        CachedResponse response = null;

        ReentrantLock lock = lockFor(key);
        boolean locked = false;
        BufferedInputStream in = null;
        ByteArrayInputStream bin = null;
        ByteArrayOutputStream out = null;
        ObjectInputStream oin = null;

        try {
            if(lock.tryLock(50, TimeUnit.MILLISECONDS)) {
                locked = true;
                Integer idx = lruIndexMap.get(key);
                if (idx == null) {
                    return null;
                }
                DiskLruCache.Snapshot snapshot = lruCache.get(idx.toString());
                if (snapshot == null) {
                    return null;
                }
                in = new BufferedInputStream(snapshot.getInputStream(0));

                // The whole stream is buffered into a byte array first, so deserialization reads
                // from memory rather than the disk stream.
                out = new ByteArrayOutputStream();
                IoUtils.copy(in, out);
                bin = new ByteArrayInputStream(out.toByteArray());

                oin = new ObjectInputStream(bin);
                response = (CachedResponse)oin.readObject();
                // Set on every object handed back from storage; get in TwoLevelCache sets it the
                // same way for memory hits.
                response.extracted = true;
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }

                if(retries > 0) {
                    response = readEntry(key, retries - 1);
                } else {
                    logger.error("Unable to get lock to read {} from cache, ran out of retries", key);
                }
            }
        } catch (Exception e) {
            logger.error("Error getting {} from the cache", key);
        } finally {
            if(bin != null) {
                try {
                    bin.close();
                } catch (Exception e) {}
            }
            if(in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }

            if(out != null) {
                try {
                    out.close();
                } catch (Exception e) {}
            }

            if(oin != null) {
                try {
                    oin.close();
                } catch (Exception e) {}
            }
            // Unlock only when tryLock succeeded here; on the retry path each recursive call
            // releases its own lock.
            if(locked) {
                lock.unlock();
            }
        }

        return response;
    }

    /**
     * Returns true once writeToDisk succeeds, and a failed first write is retried once after 100
     * ms while the lock is still held. Lock contention follows the same sleep-and-recurse scheme
     * as readEntry, so retries 3 gives four lock attempts.
     */
    public final boolean writeEntry(String key, CachedResponse response, int retries) {
        ReentrantLock lock = lockFor(key);

        boolean res = false;
        try {
            if (lock.tryLock(50, TimeUnit.MILLISECONDS)) {
                try {
                    res = writeToDisk(key, response);
                    if(!res) {
                        Thread.sleep(100);
                        res = writeToDisk(key, response);
                    }
                } catch (Exception e) {
                    logger.error("Unable to write {} to cache", key);
                } finally {
                    lock.unlock();
                }
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }

                if(retries > 0) {
                    res = writeEntry(key, response, retries - 1);
                } else {
                    logger.error("Unable to write {} to cache, ran out of retries", key);
                }
            }
        } catch (Exception e) {
            logger.error("Error while trying to write to cache with key : {}, message is : {}", key, e.getMessage());
        }

        return res;
    }

    /**
     * Reuses the key's existing index so a rewrite replaces the same disk entry; a new key takes
     * the next counter value, so with a fresh counter the first new key is stored as "1". edit
     * returns null while another editor is open on that name, and the method then returns false.
     * The key is mapped only after the entry is confirmed readable, and on failure the mapping is
     * removed so readEntry finds no index.
     */
    public final boolean writeToDisk(String key, CachedResponse response) {
        boolean success = false;

        DiskLruCache.Editor editor = null;
        BufferedInputStream bin = null;
        BufferedOutputStream dos = null;
        try (
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream outStream = new ObjectOutputStream(bout)
        ) {
            Integer lastIndex = lruIndexMap.get(key);
            if (lastIndex == null) {
                lastIndex = nextIndex.incrementAndGet();
            }
            editor = lruCache.edit(lastIndex.toString());
            if (editor == null)
                return false;

            outStream.writeObject(response);
            dos = new BufferedOutputStream(editor.newOutputStream(0));
            bin = new BufferedInputStream(new ByteArrayInputStream(bout.toByteArray()));

            int c;
            byte[] buffer = new byte[1024];
            while((c = bin.read(buffer)) != -1) {
                dos.write(buffer, 0, c);
            }

            dos.flush();
            editor.commit();
            // commit aborts and removes the entry when the stream reported a write error
            DiskLruCache.Snapshot written = lruCache.get(lastIndex.toString());
            if (written == null) {
                throw new IOException("the entry was not written");
            }
            written.close();

            lruIndexMap.put(key, lastIndex);
            success = true;
        } catch (Exception e) {
            if(editor != null) {
                // abortUnlessCommitted does nothing once commit has run, and otherwise releases
                // the name for later edit calls.
                editor.abortUnlessCommitted();
            }
            lruIndexMap.remove(key);
            logger.error("Error while writing {} to cache location {}", key, lruCache.getDirectory().getAbsolutePath());
        } finally {
            if(bin != null) {
                try {
                    bin.close();
                } catch (Exception e) {}
            }
            if(dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {}
            }
        }
        return success;
    }

    /**
     * Returns the same lock object for every call with an equal key, so all readers and writers of
     * one key serialize on it.
     */
    public final ReentrantLock lockFor(String key) {
        synchronized (locks) {
            ReentrantLock lock = locks.get(key);
            if (lock == null) {
                lock = new ReentrantLock();
                locks.put(key, lock);
            }
            return lock;
        }
    }
}
