/*
 * Connects the activity to shared service state: it fills the URL whitelist in the router, deletes
 * and reads log and response files, checks connectivity, trims the memory cache and unlocks the
 * device. The load, save, post and proxy methods do no work of their own; each builds an
 * AgentCommand with a string parameter map and adds it to appState.commandQueue. State is shared
 * through the ServiceContext, StorageManager and MainActivity given to the constructor.
 * setWhiteList replaces the router's entries and starts the http server when needed, while
 * addWhiteList only appends entries.
 */
package app.server;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.pearson.testnav.MainActivity;

import fi.iki.elonen.NanoHTTPD;

import app.agent.AgentCommand;
import app.agent.AgentResult;
import app.agent.CachedResponse;
import app.agent.UrlRouter;
import app.cache.MemoryCache;
import app.cache.TwoLevelCache;
import logging.LogSettings;
import files.FileUtils;
import app.http.CachingHttpClient;
import app.http.HttpServerManager;
import app.util.CommandHelpers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.core.ServiceContext;
import app.core.WhiteListHandler;
import storage.StorageManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhiteListServer {

    public static final Logger LOG = LoggerFactory.getLogger(WhiteListServer.class);

    public static final Integer PORT = 9444;

    public MainActivity activity;
    public ClipboardManager clipboard = null;
    public StorageManager storage = null;
    public ServiceContext appState = null;

    public boolean pageReady = false;

    public String connectedUrl;
    public boolean initialized = false;

    /**
     * No argument is checked for null. Most methods dereference appState, activity or storage
     * directly, and only clearClipboard tolerates a null clipboard.
     */
    public WhiteListServer(ClipboardManager clipboard, MainActivity activity, ServiceContext appState, StorageManager storage) {
        this.clipboard = clipboard;
        this.activity = activity;
        this.appState = appState;
        this.storage = storage;
    }

    /**
     * Appends entries to the router without clearing it first. The JSON must be an array of
     * objects, each with string urlKey and remoteUrl fields; for example
     * [{"urlKey":"a","remoteUrl":"b"}] calls addEntry("a","b",""). Any exception, such as a
     * non-array root or a missing field, gives success=false with "General Error". Entries added
     * before the failing one stay in the router.
     */
    public AgentResult addWhiteList(String whiteListJson, int callbackId) {
        WhiteListHandler whiteListHandler = appState.whiteListHandler;
        AgentResult result = CommandHelpers.newResult(WhiteListHandler.LOG, "Inside addWhiteList");
        UrlRouter router = whiteListHandler.bridge.connectionSettings;
        Gson gson = new Gson();
        try {
            JsonElement root = JsonParser.parseString(whiteListJson);
            JsonArray entries = root.getAsJsonArray();
            for (int index = 0; index < entries.size(); index++) {
                // Converting the element to a JsonObject throws if the array holds a non-object,
                // and the catch below handles that.
                JsonObject entry = gson.fromJson(entries.get(index), JsonObject.class);
                String urlKey = entry.get("urlKey").getAsString();
                String remoteUrl = entry.get("remoteUrl").getAsString();
                JsonElement keyElement = entry.get("base64Key");
                String base64Key;
                // An absent or JSON-null key becomes the empty string, so addEntry never receives
                // null.
                if (keyElement == null || keyElement instanceof JsonNull) {
                    base64Key = "";
                } else {
                    base64Key = entry.get("base64Key").getAsString();
                }
                router.addEntry(urlKey, remoteUrl, base64Key);
                // Only whether a key was supplied is logged. The literal string "null" is reported
                // as "not set", yet it is still passed to the router unchanged.
                WhiteListHandler.LOG.debug("Added whitelist entry for {} with remote url {}, base64key was {}", urlKey, remoteUrl,
                        base64Key.isEmpty() || base64Key.equals("null") ? "not set" : "set");
            }
            result.success = true;
            result.data = "Successfully updated the whitelist";
        } catch (Exception ex) {
            result.success = false;
            result.data = "General Error";
            WhiteListHandler.LOG.error("General error in addWhiteList : {}", ex.getMessage());
        }
        // The callbackId is set on both the success and failure paths, so the caller can match
        // every result to its request.
        result.callbackId = callbackId;
        return result;
    }

    /**
     * Returns false only when the context's cleanup throws. The exception message is logged, not
     * rethrown.
     */
    public boolean cleanUpResources() {

        try {
            appState.cleanUpResources();
        } catch (Exception ex) {
            LOG.error("Error in cleanUpResources : {}", ex.getMessage());
            return false;
        }

        return true;
    }

    public void clearClipboard() {
        if (this.clipboard != null) {
            // create a new plain text clip
            ClipData mClip = ClipData.newPlainText("", " ");
            this.clipboard.setPrimaryClip(mClip);
            LOG.debug("Cleared the clipboard");
        }
    }

    /**
     * The fileType picks both a directory and a filename filter. The "log" and "srf" filters match
     * file extensions ignoring case, and "config.properties" matches that exact name ignoring
     * case. Any other type leaves dirPath null and returns "Unable to clear files". The method
     * reports success even when no file matched.
     */
    public String clearFiles(String fileType) {
        boolean fileDeleted = false;
        String dirPath = null;
        FilenameFilter filter = null;

        LOG.debug("Clearing files of type {}", fileType);

        switch (fileType) {
            case "log":
                dirPath = LogSettings.logDirectory;
                filter = new FilenameFilter() {
                    public boolean accept(File directory, String filename) {
                        if (filename.toLowerCase().endsWith(".log")) {
                            return true;
                        }
                        return false;
                    }
                };
                break;
            case "srf":
                dirPath = this.storage.getResponseFileDirectory().getAbsolutePath();
                filter = new FilenameFilter() {
                    public boolean accept(File directory, String filename) {
                        if (filename.toLowerCase().endsWith(".srf")) {
                            return true;
                        }
                        return false;
                    }
                };
                break;
            case "config.properties":
                dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Pearson";
                filter = new FilenameFilter() {
                    public boolean accept(File directory, String filename) {
                        if (filename.toLowerCase().equals("config.properties")) {
                            return true;
                        }
                        return false;
                    }
                };
                break;
            default:
                break;
        }
        if (dirPath != null) {
            File rootDir = new File(dirPath);

            if (rootDir != null && rootDir.exists() && rootDir.isDirectory()) {
                File[] files = rootDir.listFiles(filter);
                // Files are compared to the active log only by name. Whatever the type, a file
                // whose name equals the current log file's name is kept, so the log being written
                // survives.
                File currentProcessLogFile = new File(LogSettings.currentLogFilePath);
                for (File file : files) {
                    try {
                        if (!file.getName().equals(currentProcessLogFile.getName())) {
                            // The boolean from delete is ignored. fileDeleted becomes true as soon
                            // as a delete has been attempted, even if it did not succeed.
                            file.delete();
                            fileDeleted = true;
                        }
                    } catch (Exception e) {
                        LOG.warn("Unable to clear file {}", file.getName());
                    }
                }
            } else {
                return "Unable to clear files";
            }
        } else {
            return "Unable to clear files";
        }

        // The configuration dialog opens only when at least one config.properties file was passed
        // to delete.
        if (fileType.equals("config.properties")) {
            if (fileDeleted) {
                activity.showConfigPropertiesDialog();
            }
        }

        return "Cleared files successfully";
    }

    /**
     * Sends a HEAD request and returns true on the first 200 response; any other code uses one
     * retry and recurses. With numRetries 3 and responses 500 and then 200, two requests are made
     * and true is returned. A count of zero or less returns false without any request. A malformed
     * URL returns false at once, with no retries.
     */
    public boolean connectionCheck(String connectionTestUrl, int numRetries) {

        if (numRetries > 0) {
            LOG.debug("Performing connection check against {}, retries left : {}", connectionTestUrl, numRetries);

            URL url = null;
            try {
                url = new URL(connectionTestUrl);
            } catch (MalformedURLException ex) {
                LOG.error("Bad url passed to connectionCheck : {}, error : {}", connectionTestUrl, ex.getMessage());
                return false;
            }

            CachedResponse testResponse = null;

            // In debug mode the request goes through a client that trusts every certificate. Both
            // branches route the request through the stored system proxy.
            if (activity.mode.equals("debug")) {
                CachingHttpClient httpClient = (CachingHttpClient) appState.httpClient;
                CachingHttpClient.log.debug("Sending HEAD request with SSL errors ignored");
                testResponse = httpClient.head(httpClient.withProxy(httpClient.buildTrustAllClient(), appState.connectionSettings.systemProxy), url);
            } else {
                CachingHttpClient httpClient = (CachingHttpClient) appState.httpClient;
                testResponse = httpClient.head(httpClient.withProxy(httpClient.client, appState.connectionSettings.systemProxy), url);
            }

            // Only 200 counts as reachable, so redirects and other 2xx codes use up a retry.
            if (testResponse.responseCode == 200) {
                return true;
            } else {
                // Recursively try again
                return connectionCheck(connectionTestUrl, (numRetries - 1));
            }

        }
        return false;
    }

    /**
     * Releases cached resources and resets storage. It then sends a media-scan broadcast for each
     * regular file directly inside storage.directoryPath. Subdirectories are neither scanned nor
     * entered.
     */
    public void rescanFiles() {
        this.cleanUpResources();

        this.storage.reset();

        File currentDir = new File(this.storage.directoryPath);
        for (File file : currentDir.listFiles()) {
            if (file.isFile()) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file); //file data "file://"
                mediaScanIntent.setData(contentUri);
                this.storage.activity.sendBroadcast(mediaScanIntent);
            }
        }
    }

    /**
     * Only the "log" and "srf" types resolve to a directory. The method returns null for an
     * unknown type, a missing file, a path that resolves outside the directory, or a read error.
     */
    public byte[] readFileBytes(String fileType, String fileName) {
        String dirPath = null;

        switch (fileType) {
            case "log":
                dirPath = LogSettings.logDirectory;
                break;
            case "srf":
                dirPath = this.storage.getResponseFileDirectory().getAbsolutePath();
                break;
            default:
                break;
        }

        byte[] result = null;
        if (dirPath != null) {
            String filePath = dirPath + File.separator + fileName;
            File fileObject = new File(filePath);

            /* Exists */
            if (fileObject != null && fileObject.exists() && fileObject.isFile()) {
                try {
                    // The file is read only if its canonical path lies under the directory. For
                    // example, with directory /a/logs and fileName "../x", the canonical path /a/x
                    // does not start with "/a/logs/", so null is returned.
                    if (isInsideDirectory(new File(dirPath + File.separator), fileObject)) {
                        result = FileUtils.readBytes(fileObject);
                    }
                } catch (IOException ex) {
                    LOG.error("Unable to read file : {}", fileName);
                }
            }
        }
        return result;
    }

    /**
     * A separator is appended to the base path so that a sibling such as /a/logs2/f does not pass
     * as lying inside /a/logs.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Packs the arguments under fixed keys into a "loadResponseFile" command. Null values are
     * stored in the map as they are.
     */
    public void queueLoadResponseFile(String fileName, String base64Key, String version, Integer callbackId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("fileName", fileName);
        params.put("base64Key", base64Key);
        params.put("version", version);
        AgentCommand command = new AgentCommand("loadResponseFile", callbackId, params);
        appState.commandQueue.add(command);
    }

    /**
     * The action is given to the AgentCommand as its own argument, apart from the parameter map.
     * The command is queued before any cleanup runs.
     */
    public void queuePostToServer(String postUrl, String action, Integer callbackId, String jsonPostData) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", postUrl);
        params.put("postBody", jsonPostData);
        AgentCommand command = new AgentCommand("postToServer", action, callbackId, params);
        appState.commandQueue.add(command);
        // Leaving the test releases cached resources and stops the http server
        if (action != null && (action.equals("exitTest") || action.equals("submitTest"))) {
            appState.cleanUpResources();
            ((HttpServerManager) appState.servers).stopServers();
        }
    }

    public void queueSaveResponseFile(String fileName, String base64Key, String fileContentsBase64, Integer callbackId) {
        // The response directory is created before the save is queued, so the command has a
        // directory to write into. If the directory already exists, mkdirs does nothing.
        this.storage.getResponseFileDirectory().mkdirs();
        HashMap<String, String> params = new HashMap<>();
        params.put("fileName", fileName);
        params.put("base64Key", base64Key);
        params.put("fileContents", fileContentsBase64);
        AgentCommand command = new AgentCommand("saveResponseFile", callbackId, params);
        appState.commandQueue.add(command);
    }

    public void queueSetProxy(String testUrl, String proxyUrl, Integer callbackId) {

        // In debug mode SSL errors are ignored for the proxy test
        String proxyTestIgnoreSSLErrors = "false";
        if (this.activity.mode.equals("debug")) {
            proxyTestIgnoreSSLErrors = "true";
        }
        // The flag is stored as the string "true" or "false" because the command parameters are a
        // map of strings.
        HashMap<String, String> params = new HashMap<>();
        params.put("testUrl", testUrl);
        params.put("proxyAddress", proxyUrl);
        params.put("proxyTestIgnoreSSLErrors", proxyTestIgnoreSSLErrors);
        AgentCommand command = new AgentCommand("setProxy", callbackId, params);
        appState.commandQueue.add(command);
    }

    /**
     * The proxy is stored before logging. A direct proxy such as Proxy.NO_PROXY has a null address
     * and is logged as "NO PROXY".
     */
    public void setSystemProxy(Proxy systemProxy) {
        appState.connectionSettings.systemProxy = systemProxy;
        UrlRouter.LOG.info("System level proxy set to {}", systemProxy.address() == null ? "NO PROXY" : systemProxy.toString());
    }

    /**
     * Replaces the whole whitelist, then makes sure the http server is running. If an entry fails
     * after the clear, the router keeps only the entries added before it, and the cache stays
     * empty.
     */
    public AgentResult setWhiteList(String whiteListJson, Integer callbackId) {
        WhiteListHandler whiteListHandler = appState.whiteListHandler;
        AgentResult result = CommandHelpers.newResult(WhiteListHandler.LOG, "Inside setWhiteList");
        UrlRouter router = whiteListHandler.bridge.connectionSettings;
        Gson gson = new Gson();
        try {
            JsonElement root = JsonParser.parseString(whiteListJson);
            JsonArray entries = root.getAsJsonArray();
            // The old whitelist and cache are cleared only once the new list has parsed
            router.clear();
            whiteListHandler.bridge.cache.clearAll();
            for (int index = 0; index < entries.size(); index++) {
                JsonObject entry = gson.fromJson(entries.get(index), JsonObject.class);
                String urlKey = entry.get("urlKey").getAsString();
                // String.contains matches literally, not as a regex, so only keys that contain
                // this exact text affect useHttp. When several keys match, the last one decides.
                if (urlKey.contains("/test/)(.*)/testdef")) {
                    // The scheme check ignores case. A matching key containing "https:" turns
                    // useHttp off, and any other matching key turns it on.
                    if (urlKey.toLowerCase().contains("https:")) {
                        whiteListHandler.bridge.useHttp = false;
                    } else {
                        whiteListHandler.bridge.useHttp = true;
                    }
                }
                String remoteUrl = entry.get("remoteUrl").getAsString();
                JsonElement keyElement = entry.get("base64Key");
                String base64Key;
                if (keyElement == null || keyElement instanceof JsonNull) {
                    base64Key = "";
                } else {
                    base64Key = entry.get("base64Key").getAsString();
                }
                router.addEntry(urlKey, remoteUrl, base64Key);
                WhiteListHandler.LOG.debug("Added whitelist entry for {} with remote url {}, base64key was {}", urlKey, remoteUrl,
                        base64Key.isEmpty() || base64Key.equals("null") ? "not set" : "set");
            }
            HttpServerManager serverManager = (HttpServerManager) whiteListHandler.bridge.servers;
            NanoHTTPD server = serverManager.httpServer;
            // The server is started unless both the http and https servers exist and are alive.
            // For example, a live http server with a stopped https server still triggers
            // startHttpServer.
            if (!(server != null && serverManager.httpsServer != null && server.isAlive() && serverManager.httpsServer.isAlive())) {
                WhiteListHandler.LOG.debug("Inside setWhiteList, http server being started");
                whiteListHandler.bridge.startHttpServer();
            }
            result.success = true;
            result.data = "Successfully set the whitelist";
        } catch (Exception ex) {
            result.success = false;
            result.data = "General Error";
            WhiteListHandler.LOG.error("General error in setWhiteList : {}", ex.getMessage());
        }
        result.callbackId = callbackId;
        return result;
    }

    /**
     * Optionally empties the memory tier, then sets the LRU's maximum to 64 * 1024 * 1024 =
     * 67108864. If the cache has no memory tier, the method returns without resizing.
     */
    public void trimMemoryCache(boolean clearFirst) {

        if (clearFirst) {
            // The memory tier is cleared before the cache is cast to TwoLevelCache, so this step
            // does not depend on that type.
            appState.cache.clearMemory();
        }
        Integer maxSize = 64 * 1024 * 1024;
        TwoLevelCache twoLevelCache = (TwoLevelCache) appState.cache;
        Objects.requireNonNull(twoLevelCache);
        MemoryCache memoryCache;
        try {
            memoryCache = (MemoryCache) twoLevelCache.memoryCache;
            if (memoryCache == null) {
                return;
            }
            TwoLevelCache.logger.debug("Trimming memory cache from {} to {}", memoryCache.lru.size(), maxSize);
        } catch (Exception e) {
            TwoLevelCache.logger.error("Error while trimming memory cache", e);
            return;
        }
        try {
            // Resizing happens only when the current maximum differs. Calling this again with the
            // same limit only logs.
            if (memoryCache.lru.maxSize() != maxSize.intValue()) {
                MemoryCache.logger.debug("Reducing memory cache size from : {} to : {}", memoryCache.lru.maxSize(), maxSize);
                memoryCache.lru.resize(maxSize);
            }
        } catch (Exception e) {
            // resize failures are ignored
        }

    }

    /**
     * Each attempt disables the lock controller and drops any pending lock task. It stops lock
     * task mode unless keepLocked is set, then resets keepLocked. With numRetries 2 and keepLocked
     * true, the first attempt leaves the device locked but clears the flag, so the second attempt
     * calls stopLockTask.
     */
    public boolean unlockDevice(int numRetries) {

        if (this.activity.isInLockTaskMode() && numRetries > 0) {
            try {
                activity.lockController.disable();
                if (activity.lockTask != null) {
                    activity.lockTaskPending = false;
                    activity.lockTask = null;
                }
                if (activity.isInLockTaskMode() && !activity.keepLocked) {
                    activity.stopLockTask();
                }
                activity.keepLocked = false;
            } catch (Exception e) {
                // An unlock error is passed to the activity and logged. The retry check below
                // still runs afterwards.
                activity.handleUnlockError();
                MainActivity.LOG.error("Error unlocking device : {}", e.getMessage());
            }
        }

        // Recurse if necessary
        if (this.activity.isInLockTaskMode() && numRetries > 0) {
            unlockDevice(numRetries - 1);
        }

        // The value returned by the recursive call is ignored. The final result comes from reading
        // lock task mode again after all attempts.
        return !this.activity.isInLockTaskMode();
    }
}
