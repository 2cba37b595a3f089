/*
 * Serves the web page's JavaScript calls and answers them through
 * service.activity.sendCallbackToWeb, with an AgentResult keyed by the caller's callbackId. Quick
 * queries and settings changes build their result at once and reply before returning. Longer work
 * is handed off: the JSON argument is parsed, then the request is put on appState's command or
 * preload queue, passed to a service queue method, or started on a new thread, and these methods
 * reply here only on a failure such as invalid JSON. A few calls, such as chooseNewCustomer and
 * the file pickers, send no reply at all. The state they share (activity, appState, storage,
 * connectedUrl) is reached through the single WhiteListServer given to the constructor.
 */
package webbridge;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.pearson.testnav.MainActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.agent.AgentCommand;
import app.agent.AgentResult;
import app.agent.PreloadItem;
import app.agent.PreloadBatch;
import logging.LogSettings;
import app.server.LogFileFilter;
import app.server.ProtocolFixRunnable;
import app.server.SftpLocationRunnable;
import app.server.SrfFileFilter;
import app.server.WhiteListServer;

/**
 * WebApiBridge : JavaScript interface object for the web API calls.
 */
public class WebApiBridge {

  /**
   * Logs this bridge's own messages; some methods log through WhiteListServer.LOG or
   * MainActivity.LOG instead.
   */
  public static final Logger log = LoggerFactory.getLogger(WebApiBridge.class);

  /**
   * Every reply sent from this class goes through this service's activity, and its appState holds
   * the command queue, preload queue and connection settings.
   */
  public WhiteListServer service;

  public WebApiBridge(WhiteListServer service) {
    this.service = service;
  }

  /**
   * Parsing and storing are done by service.addWhiteList, which builds the result itself; any
   * exception becomes a failed result carrying its message, so the page gets one reply either way.
   */
  @JavascriptInterface
  public void addWhiteList(String jsonList, int callbackId) {
    log.debug("addWhiteList called");

    AgentResult result;
    try {
      result = service.addWhiteList(jsonList, callbackId);
    } catch (Exception e) {
      log.error("Error in addWhiteList : {}", e.getMessage());
      result = new AgentResult(false, callbackId, "Error in addWhiteList() : " + e.getMessage(), null);
    }

    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void canLockDevice(int callbackId) {
    log.debug("canLockDevice called");
    AgentResult result;
    try {
      // Short-circuits: once the page has set lockTaskChecked through setUnlockedEventSupported,
      // the answer is true without consulting isLockTaskPermitted.
      boolean canLock = service.activity.lockTaskChecked || service.activity.isLockTaskPermitted();
      result = new AgentResult(true, callbackId, Boolean.toString(canLock), null);
    } catch (Exception e) {
      log.error("Error in canLockDevice : {}", e.getMessage());
      result = new AgentResult(false, callbackId, "Error in canLockDevice() : " + e.getMessage(), null);
    }
    service.activity.sendCallbackToWeb(result);
  }

  /**
   * Sends no callback reply; it reloads the start page through the connection check and, unlike
   * NavigationBridge.returnToHome, leaves the saved host preference in place.
   */
  @JavascriptInterface
  public void chooseNewCustomer() {
    log.debug("chooseNewCustomer called");
    MainActivity activity = service.activity;
    MainActivity.LOG.debug("User has requested to return to the app start page");
    activity.checkTestnavConnection(activity.startPageUrl, "startPage");
  }

  @JavascriptInterface
  public void clearFiles(String filter, int callbackId) {
    log.debug("clearFiles called");
    // Whatever string service.clearFiles returns becomes the data of a result marked successful;
    // an exception from it is not caught, so no reply is sent then.
    AgentResult result = new AgentResult(true, callbackId, service.clearFiles(filter), null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void clearWhiteList(int callbackId) {
    log.debug("clearWhiteList called");
    AgentResult result;
    try {
      // The whitelist lives in connectionSettings, the same object setRemoteServerUrl writes to.
      service.appState.connectionSettings.clear();
      result = new AgentResult(true, callbackId, Boolean.toString(true), null);
    } catch (Exception e) {
      log.error("Error in clearWhiteList : {}", e.getMessage());
      result = new AgentResult(false, callbackId, "Error in clearWhiteList() : " + e.getMessage(), null);
    }
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void deleteResponseFile(String json, int callbackId) {
    log.debug("deleteResponseFile called");

    try {
      JSONObject jobj = new JSONObject(json);
      String fileName = jobj.getString("fileName");

      HashMap<String, String> params = new HashMap<>();
      params.put("fileName", fileName);
      // Deletion is only queued as a command; a reply is sent here only when the JSON cannot be
      // parsed or lacks fileName.
      AgentCommand command = new AgentCommand("deleteResponseFile", callbackId, params);
      service.appState.commandQueue.add(command);
    } catch (JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      log.error("Invalid JSON provided in deleteResponseFile : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }
  }

  @JavascriptInterface
  public void exitApplication(String ignored, int callbackId) {
    log.debug("exitApplication called");
    AgentResult result;
    try {
      // The only work done is a rescan of files through the service, and the string argument is
      // not read; a true result follows if the rescan does not throw.
      service.rescanFiles();
      result = new AgentResult(true, callbackId, Boolean.toString(true), null);
    } catch (Exception e) {
      log.error("Error in exitApplication : {}", e.getMessage());
      result = new AgentResult(false, callbackId, "Error in exitApplication() : " + e.getMessage(), null);
    }
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void getAPIVersion(int callbackId) {
    log.debug("getAPIVersion called");
    // Reports a fixed version string without consulting the service.
    AgentResult result = new AgentResult(true, callbackId, "17", null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void getConnectedUrl(int callbackId) {
    log.debug("getConnectedUrl called");
    // Sends service.connectedUrl, the same value viewAppInfo reports.
    AgentResult result = new AgentResult(true, callbackId, service.connectedUrl, null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void getDeviceInfo(int callbackId) {
    log.debug("getDeviceInfo called");

    JSONObject info = new JSONObject();
    String infoJson;
    boolean resultStatus;
    try {
      // screenSize is a boxed Double, so a null value makes JSONObject.put drop the "screenSize"
      // key instead of failing.
      Double screenSize = service.activity.screenSizeInches;
      String model = service.activity.deviceModel;

      info.put("screenSize", screenSize);
      info.put("deviceModel", model);
      infoJson = info.toString();
      resultStatus = true;
    } catch (Exception e) {
      log.error("Error in getDeviceInfo : {}", e.getMessage());

      // Building the error payload with JSONObject escapes the exception message; the hand-built
      // string in the catch below is used only if that fails.
      try {
        JSONObject errorInfo = new JSONObject();
        errorInfo.put("errorMessage", "Error while getting device info : " + e.getMessage());
        infoJson = errorInfo.toString();
      } catch (JSONException ignored) {
        infoJson = "{\"errorMessage\":\"" +
          "Error while getting device info : " + e.getMessage() + "\"}";
      }
      resultStatus = false;
    }

    // Both outcomes carry a JSON object string as data, so the page can parse the reply the same
    // way and check errorMessage on failure.
    AgentResult result = new AgentResult(resultStatus, callbackId, infoJson, null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void getFileList(String fileType, int callbackId) {
    log.debug("getFileList called");

    List<String> results = new ArrayList<>();
    String dirPath;
    FilenameFilter filter;
    // Only "log" and "srf" map to a directory; any other type yields an empty array "[]" with a
    // successful status, not an error.
    if (fileType.equals("log")) {
      dirPath = LogSettings.logDirectory;
      filter = new LogFileFilter(service);
    } else if (fileType.equals("srf")) {
      dirPath = service.storage.getResponseFileDirectory().getAbsolutePath();
      filter = new SrfFileFilter(service);
    } else {
      dirPath = null;
      filter = null;
    }

    if (dirPath != null) {
      File dir = new File(dirPath);
      // A missing path, or one that is not a directory, also yields "[]".
      if (dir.exists() && dir.isDirectory()) {
        File[] files = dir.listFiles(filter);
        for (File file : files) {
          results.add(file.getName());
        }
      }
    }

    // Holds bare file names, not paths: two matching logs give a result such as ["a.log","b.log"].
    JSONArray jarray = new JSONArray(results);
    AgentResult result = new AgentResult(true, callbackId, jarray.toString(), null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void getFromServer(String json, String action, int callbackId) {
    log.debug("getFromServer called");

    try {
      JSONObject jobj = new JSONObject(json);
      // The json's "url" field becomes the "url" parameter, and the action argument goes to the
      // AgentCommand itself.
      String url = jobj.getString("url");

      HashMap<String, String> params = new HashMap<>();
      params.put("url", url);
      AgentCommand command = new AgentCommand("getFromServer", action, callbackId, params);
      // Once the command is queued this method returns without replying.
      service.appState.commandQueue.add(command);
    } catch (JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      log.error("Invalid JSON provided in getFromServer : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }
  }

  @JavascriptInterface
  public void getLocalUrls(int callbackId) {
    log.debug("getLocalUrls called");
    JSONObject urls = new JSONObject();
    // A JSON failure here is only logged; the reply is still marked successful and carries
    // whatever keys were put before it, possibly just "{}".
    try {
      urls.put("localUrl", service.appState.getHttpBaseUrl());
      urls.put("secureLocalUrl", service.appState.getHttpsBaseUrl());
    } catch (JSONException e) {
      WhiteListServer.LOG.error("Error finding http server local paths : {}", e.getMessage());
    }
    AgentResult result = new AgentResult(true, callbackId, urls.toString(), null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void getLogFile(String filename, int callbackId) {
    log.debug("getLogFile called");
    String fileBytes = null;
    // The file is read through the service under type "log" and decoded as UTF-8; a null read is
    // reported as a failed result with data "File not found".
    if (service.readFileBytes("log", filename) != null) {
      fileBytes = new String(service.readFileBytes("log", filename), Charset.forName("UTF-8"));
    }
    boolean success = true;
    String returnVal = fileBytes;
    if(returnVal == null) {
      success = false;
      returnVal = "File not found";
    }
    AgentResult result = new AgentResult(success, callbackId, returnVal, null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void isDesktopLocked(int callbackId) {
    AgentResult result;
    try {
      // Reports whether lock task mode is active right now, whereas canLockDevice reports whether
      // locking is possible.
      boolean lockState = service.activity.isInLockTaskMode();
      log.debug("isDesktopLocked called, result : {}", lockState);
      result = new AgentResult(true, callbackId, Boolean.toString(lockState), null);
    } catch (Exception e) {
      log.debug("Error in isDesktopLocked : {}", e.getMessage());
      result = new AgentResult(false, callbackId, "Error in isDesktopLocked() : " + e.getMessage(), null);
    }
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void loadResponseFile(String json, int callbackId) {
    log.debug("loadResponseFile called");

    try {
      JSONObject jobj = new JSONObject(json);
      String fileName = jobj.getString("fileName");
      String base64Key = jobj.getString("base64Key");
      // A missing version defaults to "1"; fileName and base64Key are required, and getString
      // treats their absence the same as malformed JSON.
      String version = (jobj.has("version")) ? jobj.getString("version") : "1";

      // No reply is sent here once the load is handed to the service.
      service.queueLoadResponseFile(fileName, base64Key, version, callbackId);
    } catch (JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      log.error("Invalid JSON provided in loadResponseFile : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }

  }

  @JavascriptInterface
  public void lockDevice(int callbackId) {
    log.debug("lockDevice called");
    MainActivity activity = service.activity;
    boolean success = true;
    try {
      // Lock task is started only when not already active; otherwise lockTaskWasActive records
      // that it was on before this call.
      if (!activity.isInLockTaskMode()) {
        activity.startLockTask();
      } else {
        activity.lockTaskWasActive = true;
      }
      // The lock controller is engaged in both branches, before the permission check.
      activity.lockController.lock();
      // Without lock task permission, fall back to the app's own lock handling
      if (!activity.isLockTaskPermitted()) {
        activity.fallbackLockActive = true;
        activity.startFallbackLock();
      }
      // Runs last so the UI reflects the final lock and fallback flags.
      activity.updateLockUi();
    } catch (Exception e) {
      // A failing step sets success to false, but steps already taken, such as a started lock
      // task, are not undone.
      success = false;
      MainActivity.LOG.error("Error locking device : {}", e.getMessage());
    }

    AgentResult result = new AgentResult(success, callbackId, Boolean.toString(success), null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void postToServer(String json, String action, int callbackId) {
    log.debug("postToServer called");

    try {
      JSONObject jobj = new JSONObject(json);
      String url = jobj.getString("url");

      // optString gives "" when postBody is absent, so a post without a body is still queued.
      String postBody = jobj.optString("postBody");

      service.queuePostToServer(url, action, callbackId, postBody);
    } catch (JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      log.error("Invalid JSON provided in postToServer : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }
  }

  @JavascriptInterface
  public void practiceTestEnd(String json, int callbackId) {
    log.debug("practiceTestEnd called");
    AgentResult result;
    try {
      // Resources are cleaned before storage is cleared; if cleanup throws, storage is left
      // untouched and a failed result is sent. The json argument is not read.
      service.cleanUpResources();
      service.storage.clear();

      result = new AgentResult(true, callbackId, Boolean.toString(true), null);
    } catch (Exception e) {
      log.error("Error in practiceTestEnd : {}", e.getMessage());
      result = new AgentResult(false, callbackId, "Error in practiceTestEnd() : " + e.getMessage(), null);
    }
    service.activity.sendCallbackToWeb(result);
  }

  /**
   * Queues one PreloadItem per URL, all tied to a single PreloadBatch that carries this callbackId.
   */
  @JavascriptInterface
  public void preloadResources(String json, int callbackId) {
    log.debug("preloadResources called");

    try {
      // Created before parsing so every item shares it and its callbackId; on a parse error it is
      // dropped without anything being queued.
      PreloadBatch batch = new PreloadBatch(service.appState, callbackId);

      JSONObject jobj = new JSONObject(json);
      JSONArray urlList = jobj.getJSONArray("urlList");

      StringBuilder urlMessage = new StringBuilder();
      urlMessage.append("Preload request received for the following URLs : ");
      // No separator follows the last URL: ["a","b"] logs "a, b". An empty list queues nothing and
      // sends no reply.
      int lastIndex = urlList.length() - 1;
      for(int x = 0; x < urlList.length(); ++x) {
        PreloadItem item = new PreloadItem(batch, urlList.getString(x));
        batch.items.add(item);

        urlMessage.append(urlList.getString(x));

        if(x != lastIndex) {
          urlMessage.append(", ");
        }
      }

      WhiteListServer.LOG.debug(urlMessage.toString());

      BlockingQueue<PreloadItem> queue = service.appState.preloadQueue;
      // Items are enqueued only after the whole list has been read and logged, so an exception
      // while reading it queues none of them.
      for(PreloadItem item : batch.items) {
        queue.add(item);
      }
    } catch (JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      WhiteListServer.LOG.error("Invalid JSON provided in preload : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    } catch (Exception e) {
      AgentResult result = new AgentResult(false, callbackId, "General error", null);

      WhiteListServer.LOG.error("General error in preload : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }
  }

  @JavascriptInterface
  public void promptUserToLoadFile(String fileName, int callbackId) {
    log.debug("promptUserToLoadFile called");

    // The activity's picker receives the name and callbackId; nothing is replied from here.
    service.activity.openFilePicker(fileName, callbackId);
  }

  @JavascriptInterface
  public void promptUserToSaveFile(String fileContent, String fileName, int callbackId) {
    log.debug("promptUserToSaveFile called");

    // The folder picker returns asynchronously, so the content and name wait on the activity for
    // the result with request code SAVE_FILE_REQUEST. A second call before then overwrites them.
    service.activity.pendingFileContent = fileContent;
    service.activity.pendingFileName = fileName;
    // Asks the user to choose a folder, not a file, through the system document-tree picker.
    service.activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), MainActivity.SAVE_FILE_REQUEST);
  }

  @JavascriptInterface
  public void saveResponseFile(String json, int callbackId) {
    log.debug("saveResponseFile called");

    try {
      JSONObject jobj = new JSONObject(json);
      String fileName = jobj.getString("fileName");
      String base64Key = jobj.getString("base64Key");
      // The JSON key is "fileContents"; all three keys are required, and any missing one yields
      // the invalid-JSON reply.
      String fileContent = jobj.getString("fileContents");

      service.queueSaveResponseFile(fileName, base64Key, fileContent, callbackId);
    } catch (JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      log.error("Invalid JSON provided in saveResponseFile : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }
  }

  @JavascriptInterface
  public void setProxy(String json, int callbackId) {
    log.debug("setProxy called");

    try {
      JSONObject jobj = new JSONObject(json);
      String testUrl = jobj.getString("testUrl");
      String proxyAddress = jobj.getString("proxyAddress");

      // Both testUrl and proxyAddress are required; the service queues the change and no reply is
      // sent here on success.
      service.queueSetProxy(testUrl, proxyAddress, callbackId);
    } catch (JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      log.error("Invalid JSON provided in setProxy : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }
  }

  @JavascriptInterface
  public void setRemoteServerUrl(String url, int callbackId) {
    log.debug("setRemoteServerUrl called");

    // The URL is stored as given and success is replied unconditionally; an exception from the
    // setter is not caught here.
    service.appState.connectionSettings.setRemoteServerUrl(url);

    AgentResult result = new AgentResult(true, callbackId, "Updated remote server url", null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void setUnlockedEventSupported(String json, int callbackId) {
    log.debug("setUnlockedEventSupported called");

    try {
      JSONObject jobj = new JSONObject(json);
      // A missing key gives false, which clears lockTaskChecked so that canLockDevice falls back
      // to isLockTaskPermitted alone.
      boolean unlockEventSupported = jobj.optBoolean("unlockEventSupported", false);
      service.activity.lockTaskChecked = unlockEventSupported;

      AgentResult result = new AgentResult(true, callbackId, "unlockEventSupported set", null);
      service.activity.sendCallbackToWeb(result);
    } catch (JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      log.error("Invalid JSON provided in setUnlockedEventSupported : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }
  }

  @JavascriptInterface
  public void setWhiteList(String jsonList, int callbackId) {
    log.debug("setWhiteList called");

    AgentResult result;
    try {
      result = service.setWhiteList(jsonList, callbackId);

      // The protocol fix thread starts only after service.setWhiteList returns; the reply goes out
      // without waiting for it, and if the thread cannot start, the service's result is replaced
      // by a failure.
      ProtocolFixRunnable runnable = new ProtocolFixRunnable(service);
      new Thread(runnable).start();
    } catch (Exception e) {
      log.error("Error in setWhiteList : {}", e.getMessage());
      result = new AgentResult(false, callbackId, "Error in setWhiteList() : " + e.getMessage(), null);
    }

    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void startSRFSetup(String json, int callbackId) {
    log.debug("startSRFSetup called");

    try {
      JSONObject jobj = new JSONObject(json);
      // srfDeviceAlternate is required; the location work runs on its own thread with the
      // callbackId, and no reply is sent here unless the JSON is invalid.
      String device = jobj.getString("srfDeviceAlternate");

      SftpLocationRunnable runnable = new SftpLocationRunnable(service, callbackId, device);
      new Thread(runnable).start();
    } catch (JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      log.error("Invalid JSON provided in startSRFSetup : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }

  }

  @JavascriptInterface
  public void switchLogs(String json, int callbackId) {
    log.debug("switchLogs called");

    AgentResult result;
    try {
      // LogSettings parses the JSON itself; the returned id is sent as a decimal string, so 2
      // becomes "2".
      int logId = LogSettings.switchLogs(json);
      result = new AgentResult(true, callbackId, Integer.toString(logId), null);
    } catch (Exception e) {
      log.error("Error in switchLogs : {}", e.getMessage());
      result = new AgentResult(false, callbackId, "Error in switchLogs() : " + e.getMessage(), null);
    }

    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void unlockDevice(int callbackId) {
    log.debug("unlockDevice called");
    // Passes 3 to service.unlockDevice and reports its boolean as both the status and the data.
    boolean success = service.unlockDevice(3);

    AgentResult result = new AgentResult(success, callbackId, Boolean.toString(success), null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void viewAppInfo(int callbackId) {
    log.debug("viewAppInfo called");

    JSONObject info = new JSONObject();
    String infoJson;
    boolean resultStatus;
    try {
      String version = service.activity.appVersionName;
      // connectedUrl comes from service.connectedUrl, as in getConnectedUrl. A null version or URL
      // leaves that key out.
      String url = service.connectedUrl;

      // A successful reply looks like {"appVersion":…,"connectedUrl":…}; the error path builds its
      // payload as in getDeviceInfo.
      info.put("appVersion", version);
      info.put("connectedUrl", url);
      infoJson = info.toString();
      resultStatus = true;
    } catch (Exception e) {
      log.error("Error in viewAppInfo : {}", e.getMessage());

      try {
        JSONObject errorInfo = new JSONObject();
        errorInfo.put("errorMessage", "Error while getting app info : " + e.getMessage());
        infoJson = errorInfo.toString();
      } catch (JSONException ignored) {
        infoJson = "{\"errorMessage\":\"" +
          "Error while getting app info : " + e.getMessage() + "\"}";
      }
      resultStatus = false;
    }

    AgentResult result = new AgentResult(resultStatus, callbackId, infoJson, null);
    service.activity.sendCallbackToWeb(result);
  }

  @JavascriptInterface
  public void writeLog(String json, int callbackId) {
    try {
      JSONObject jobj = new JSONObject(json);
      // optString gives "" for a missing logMessage, which is then skipped; a call with valid JSON
      // sends no reply, and only a JSON error does.
      String message = jobj.optString("logMessage");

      if (!message.isEmpty()) {
        log.debug(message);
      }
    } catch(JSONException e) {
      AgentResult result = new AgentResult(false, callbackId, "Invalid JSON provided", null);

      log.error("Invalid JSON provided in writeLog : {}", e.getMessage());
      service.activity.sendCallbackToWeb(result);
    }
  }
}
