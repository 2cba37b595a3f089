/*
 * Executes one AgentCommand by matching its command string, filling an AgentResult and sending it
 * back through service.callback. Server commands move the requested URL onto the base of the
 * matching UrlRule and go through the handler's HTTP clients, encrypting and decrypting bodies
 * when the rule carries a key. Response-file commands store, load or delete files through the
 * bridge's SrfService. setProxy tests a proxy and then sets or clears the one used by later
 * requests. Most errors are logged and reflected in the result rather than thrown.
 */
package app.command;

import app.agent.AgentCommand;
import app.agent.AgentResult;
import app.agent.CachedResponse;
import app.agent.Endpoint;
import app.srf.SrfFile;
import app.agent.UrlRule;
import app.core.CommandHandler;
import app.core.ServiceContext;
import app.core.TestNavBridge;
import app.http.CacheServer;
import app.http.CachingHttpClient;
import app.http.HttpServerManager;
import app.srf.SrfService;
import app.util.CommandHelpers;
import app.util.ProxyParser;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.pearson.testnav.shared.exception.TestNavException;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class CommandRequestTask implements Runnable {

    public AgentCommand request;
    public ServiceContext service;


    public CommandRequestTask(AgentCommand request, ServiceContext service) {
        this.request = request;
        this.service = service;
    }


    /**
     * Two tasks are equal when their requests are equal or both null. The service is not compared,
     * so tasks for equal requests on different contexts compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {

            CommandRequestTask that = (CommandRequestTask) obj;

            if (this.request == null) {
                if (that.request != null) {
                    return false;
                }
            } else if (!this.request.equals(that.request)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // The hash depends only on request, matching equals; a null request gives 31 * 1 + 0 = 31.
        result = prime * result + (this.request == null ? 0 : this.request.hashCode());
        return result;
    }


    @Override
    public void run() {

        // Renames threads not already named COMMAND, using id parity to pick 1 or 2, so a thread
        // with id 17 becomes COMMAND-2. Threads from CommandThreadFactory keep their names.
        if (!Thread.currentThread().getName().startsWith("COMMAND")) {
            long    threadCount = (Thread.currentThread().getId() % 2) + 1;
            Thread.currentThread().setName("COMMAND-" + threadCount);
        }

        AgentResult  result = null;
        String serialized = null;

        if (this.request.command.equals("getFromServer")) {
            CommandHandler handler = this.service.handler;
            result = CommandHelpers.newResult(CommandHandler.LOGGER, "Inside getFromServer");
            String url = this.request.params.get("url");
            try {
                result.callbackId = this.request.callbackId;
                // The rule is looked up by the caller's URL. Its baseUrl replaces the scheme, host
                // and port, while getFile keeps the path and query, so a request for /items/a?x=1
                // goes to the rule's base followed by /items/a?x=1.
                UrlRule rule = handler.bridge.connectionSettings.getRule(url);
                URL requestUrl = new URL(url);
                CachedResponse response = handler.sendGet(new URL(rule.baseUrl + requestUrl.getFile()).toString(), rule, 2);
                byte[] body = response.body;
                // A missing body is treated as empty text, so the branch still returns a result.
                String content = new String(body == null ? "".getBytes() : body, "UTF-8");
                String action = this.request.action;
                if (action != null && action.equals("getItemFlavor")) {
                    // Replace the default localhost address with the active server's address
                    TestNavBridge bridge = handler.bridge;
                    // Only the server for the active protocol is checked, and the rewrite happens
                    // only while that server is alive; otherwise the content is returned
                    // unchanged.
                    if (bridge.useHttp) {
                        CacheServer httpServer = ((HttpServerManager) bridge.servers).httpServer;
                        if (httpServer != null && httpServer.isAlive()) {
                            content = content.replaceAll("http://localhost:9004", httpServer.baseUrl);
                        }
                    } else {
                        CacheServer httpsServer = ((HttpServerManager) bridge.servers).httpsServer;
                        if (httpsServer != null && httpsServer.isAlive()) {
                            content = content.replaceAll("https://localhost:9444", httpsServer.baseUrl);
                        }
                    }
                }
                result.data = content;
                Map<String, String> headers = response.headers;
                if (result.headers == null) {
                    result.headers = new HashMap<>();
                }
                // Headers are keyed by the URL the caller asked for, not by the rewritten target.
                result.headers.put(url, headers);
                // Non-200 responses still carry their body and headers back; only the success flag
                // is left as newResult set it.
                if (response.responseCode == 200) {
                    result.success = true;
                }
            } catch (Exception e) {
                // Any failure, including a malformed URL, is only logged. The partly filled result
                // is still sent when a callbackId exists.
                CommandHandler.LOGGER.error("Error in getFromServer", e);
            }
        } else if (this.request.command.equals("postToServer")) {
            CommandHandler handler = this.service.handler;
            result = CommandHelpers.newResult(CommandHandler.LOGGER, "Inside postToServer");
            String url = this.request.params.get("url");
            String postBody = this.request.params.get("postBody");
            try {
                result.callbackId = this.request.callbackId;
                // A null postBody throws here and ends in the catch below, with success unset.
                byte[] bytes = postBody.getBytes("UTF-8");
                UrlRule rule = handler.bridge.connectionSettings.getRule(url);
                // The body is encoded only when the rule's key is not empty, and the response is
                // decoded under the same condition.
                if (!rule.encryptionKey.equals("")) {
                    bytes = handler.bridge.transform.encode(bytes, rule.encryptionKey);
                }
                URL requestUrl = new URL(url);
                // The same rewrite as getFromServer: the rule's base followed by the path and
                // query of the caller's URL.
                URL targetUrl = new URL(rule.baseUrl + requestUrl.getFile());
                TestNavBridge bridge = handler.bridge;
                CachingHttpClient client = (CachingHttpClient) bridge.httpClient;
                Proxy proxy = bridge.connectionSettings.proxy;
                CachedResponse response;
                // ignoreSslErrors swaps the default client for the one from buildTrustAllClient.
                // Both clients use the active proxy.
                if (bridge.ignoreSslErrors) {
                    CachingHttpClient.log.debug("Sending POST request with SSL errors ignored");
                    response = client.post(client.withProxy(client.buildTrustAllClient(), proxy), targetUrl, bytes);
                } else {
                    response = client.post(client.withProxy(client.client, proxy), targetUrl, bytes);
                }
                Map<String, String> headers = response.headers;
                if (result.headers == null) {
                    result.headers = new HashMap<>();
                }
                result.headers.put(url, headers);
                // Decoding needs both a key and a 200 status, so error bodies are returned as
                // received. The flags record that the response body now holds decoded bytes.
                if (!rule.encryptionKey.equals("") && response.responseCode == 200) {
                    byte[] encrypted = response.body;
                    response.setBody(handler.bridge.transform.decode(encrypted, rule.encryptionKey));
                    response.decrypted = true;
                    response.encrypted = false;
                }
                result.data = new String(response.body, "UTF-8");
                if (response.responseCode == 200) {
                    result.success = true;
                    String action = this.request.action;
                    // bridge.cleanUpResources runs only after a successful exitTest or submitTest,
                    // once the response data has been captured.
                    if (action != null && (action.equals("exitTest") || action.equals("submitTest"))) {
                        handler.bridge.cleanUpResources();
                    }
                }
            } catch (Exception e) {
                // Failures during encoding, sending or decoding are only logged. Any callbackId
                // result is sent with success unset.
                CommandHandler.LOGGER.error("Error in postToServer", e);
            }
        } else if (this.request.command.equals("saveResponseFile")) {
            CommandHandler handler = this.service.handler;
            result = CommandHelpers.newResult(CommandHandler.LOGGER, "Inside saveSRFFile");
            String fileName = this.request.params.get("fileName");
            String base64Key = this.request.params.get("base64Key");
            String fileContents = this.request.params.get("fileContents");
            // saved drives both success and the message. Only TestNavException is caught, so any
            // other exception leaves run before a result is sent.
            boolean saved;
            try {
                TestNavBridge bridge = handler.bridge;
                ((SrfService) bridge.srfStore).store(fileName, base64Key, fileContents, bridge.transform);
                saved = true;
            } catch (TestNavException e) {
                CommandHandler.LOGGER.error("Unable to save SRF file. Code : {}", e.code);
                saved = false;
            }
            if (saved) {
                result.success = true;
                result.data = "Successfully saved response file";
            } else {
                result.success = false;
                result.data = "Failed to save response file";
            }
        } else if (this.request.command.equals("loadResponseFile")) {
            CommandHandler handler = this.service.handler;
            result = CommandHelpers.newResult(CommandHandler.LOGGER, "Inside loadSRFFile");
            String fileName = this.request.params.get("fileName");
            String base64Key = this.request.params.get("base64Key");
            String version = this.request.params.get("version");
            // Requests without a version are treated as version 1.
            if (version == null) {
                version = "1";
            }
            Endpoint srfFile = null;
            try {
                TestNavBridge bridge = handler.bridge;
                // serialized stays null when nothing is found or load throws, and that null
                // selects the failure reply below.
                srfFile = ((SrfService) bridge.srfStore).load(fileName, base64Key, bridge.transform);
                if (srfFile != null) {
                    Gson gson = new Gson();
                    StringWriter writer = new StringWriter();
                    try {
                        gson.toJson(srfFile, Endpoint.class, gson.newJsonWriter(writer));
                    } catch (IOException e) {
                        // Wrapped as an unchecked exception, which the TestNavException handler
                        // does not catch, so it leaves run without a reply.
                        throw new JsonIOException(e);
                    }
                    serialized = writer.toString();
                }
            } catch (TestNavException e) {
                CommandHandler.LOGGER.error("Unable to load SRF file. Code : {}", e.code);
            }
            if (serialized != null) {
                result.success = true;
                // Version 1 returns only the file contents, later versions the whole file as JSON
                if (version.equals("1")) {
                    result.data = srfFile.contents;
                } else {
                    result.data = serialized;
                }
            } else {
                result.success = false;
                result.data = "Unable to load SRF file";
            }
        } else if (this.request.command.equals("deleteResponseFile")) {
            CommandHandler handler = this.service.handler;
            result = CommandHelpers.newResult(CommandHandler.LOGGER, "Inside deleteSRFFile");
            String fileName = this.request.params.get("fileName");
            // Each location is tried independently, alternate first, so a failure or a missing
            // store in one does not stop the other.
            SrfService srfService = (SrfService) handler.bridge.srfStore;
            StringBuffer buffer = new StringBuffer();
            buffer.append("Results from deleting SRF - alternate : ");
            try {
                SrfFile alternate = srfService.alternate;
                if (alternate != null) {
                    alternate.delete(fileName);
                    buffer.append("deleted");
                } else {
                    buffer.append("not set");
                }
            } catch (TestNavException e) {
                buffer.append("failed to delete");
                SrfService.log.error("Error deleting from alternate SRF location : {}", e.getMessage());
            }
            buffer.append(", primary : ");
            try {
                SrfFile primary = srfService.primary;
                if (primary != null) {
                    primary.delete(fileName);
                    buffer.append("deleted");
                } else {
                    buffer.append("not set");
                }
            } catch (TestNavException e) {
                buffer.append("failed to delete");
                SrfService.log.error("Error deleting from primary SRF location : {}", e.getMessage());
            }
            SrfService.log.debug(buffer.toString());
            // Success is reported whatever happened in either location. The per-location outcome
            // appears only in the debug log, for example "alternate : not set, primary : deleted".
            result.success = true;
            result.data = "Successfully deleted response file";
        } else if (this.request.command.equals("writeLog")) {
            // Builds no result, so nothing is sent back even with a callbackId.
            String logMessage = this.request.params.get("logMessage");
            CommandHandler.LOGGER.debug(logMessage);
        } else if (this.request.command.equals("setProxy")) {
            CommandHandler handler = this.service.handler;
            Logger logger = CommandHandler.LOGGER;
            result = CommandHelpers.newResult(logger, "Inside setProxy");
            String testUrl = this.request.params.get("testUrl");
            String proxyAddress = this.request.params.get("proxyAddress");
            String ignoreSslErrors = this.request.params.get("proxyTestIgnoreSSLErrors");
            try {
                // Both parameters empty means clear the proxy. A null parameter throws and is
                // answered by the general-error branch.
                if (testUrl.equals("") && proxyAddress.equals("")) {
                    handler.bridge.connectionSettings.proxy = null;
                    result.success = true;
                    result.data = "Cleared proxy address";
                    logger.info("Cleared proxy address");
                } else {
                    URL url = new URL(testUrl);
                    Proxy proxy = ProxyParser.parse(proxyAddress);
                    // A parsed NO_PROXY counts as failure without any test. Any failure also
                    // clears the previous proxy, so later requests go direct.
                    if (!proxy.equals(Proxy.NO_PROXY) && handler.testProxy(url, proxy, ignoreSslErrors)) {
                        handler.bridge.connectionSettings.proxy = proxy;
                        result.success = true;
                        result.data = "Successfully set proxy";
                        logger.info("Successfully set proxy address to {}", proxyAddress);
                    } else {
                        result.success = false;
                        handler.bridge.connectionSettings.proxy = null;
                        result.data = "Failed to set proxy, defaulting to no proxy";
                        logger.error("Failed to set proxy");
                    }
                }
            } catch (MalformedURLException e) {
                result.success = false;
                result.data = "Invalid test URL provided : " + testUrl;
                CommandHandler.LOGGER.error("Invalid test URL provided in setProxy : {}, message : {}", testUrl, e.getMessage());
            } catch (Exception e) {
                result.success = false;
                result.data = "General error";
                CommandHandler.LOGGER.error("General error in setProxy : {}", e.getMessage());
            }
        } else if (this.request.command.equals("cleanUp")) {
            // Like writeLog, this builds no result, so no reply is sent.
            this.service.cleanUpResources();
        }

        // The result is sent only when the request carries a callbackId and the command built one
        // (writeLog, cleanUp and unknown commands build none). The id is copied again because some
        // branches never set it.
        Integer callbackId = this.request.callbackId;
        if (callbackId != null && result != null) {
            result.callbackId = callbackId;
            this.service.callback.sendResult(result);
        }

    }


}
