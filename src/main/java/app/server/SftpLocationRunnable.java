/*
 * Validates an SFTP location string, connects to it, and on success stores it as the alternate
 * destination on the SRF service; an empty string clears that alternate instead. The outcome goes
 * back to the web page as a callback result tagged with callbackId. The reply data holds the
 * directory of whichever alternate is current afterwards, so after a failed attempt it is the
 * earlier one; this attempt's outcome is in the result's success flag.
 */
package app.server;

import app.agent.AgentResult;
import srf.SftpLocation;
import app.srf.SrfFile;
import app.srf.SrfService;
import app.util.CommandHelpers;

import com.pearson.testnav.shared.exception.TestNavException;

import java.net.URI;
import java.net.URISyntaxException;

public class SftpLocationRunnable implements Runnable {
    /**
     * Identifies the web-side request that this result answers.
     */
    public final int callbackId;
    public final String location;
    public final WhiteListServer owner;

    public SftpLocationRunnable(WhiteListServer owner, final int callbackId, final String location) {
        this.owner = owner;
        this.callbackId = callbackId;
        this.location = location;
    }

    @Override
    public void run() {
        AgentResult ar = new AgentResult();
        ar.callbackId = callbackId;
        boolean success = false;

        if (location.isEmpty()) {
            success = true;
            ((SrfService) owner.appState.srfStore).alternate = null;
            WhiteListServer.LOG.info("Cleared SFTP location");
        } else {
            SftpLocation sftp = new SftpLocation(location);
            success = true;
            boolean connected = false;
            String user;
            String host = null;
            String homeDirectory = "/";
            int port = 22;

            try {
                if (sftp.location == null || sftp.location.isEmpty() || !sftp.location.toLowerCase().startsWith("sftp://")) {
                    WhiteListServer.LOG.error("Invalid location set");
                    success = false;
                } else {
                    String encodedLocation = sftp.location.replaceAll("@@", "%40");
                    URI uri = new URI(encodedLocation);
                    // getRawUserInfo returns null when the location has no user part; the
                    // exception this causes is caught by the generic handler below and marks the
                    // attempt failed.
                    String userInfo = uri.getRawUserInfo().replaceAll("%40", "@");  // use rawUserInfo to avoid unwanted decoding of percent sequences
                    int separatorIndex = userInfo.indexOf(":");
                    // A missing colon, or nothing after it, fails the attempt; an empty user name
                    // before the colon is accepted.
                    if (separatorIndex == -1 || separatorIndex + 1 == userInfo.length()) {
                        WhiteListServer.LOG.error("SFTP password not provided");
                        success = false;
                    } else {
                        user = userInfo.substring(0, separatorIndex);
                        String password = userInfo.substring(separatorIndex + 1);
                        host = uri.getHost();
                        // getPort returns -1 when the URI gives no port, so the default of 22
                        // stays.
                        if (uri.getPort() != -1) {
                            port = uri.getPort();
                        }
                        homeDirectory = uri.getPath();
                        // A single leading slash is removed, so /dir becomes dir, while a doubled
                        // one is cut to one, so //abs/dir becomes /abs/dir.
                        if (homeDirectory.startsWith("/")) {
                            homeDirectory = homeDirectory.startsWith("//") ? homeDirectory.replaceFirst("//", "/") : homeDirectory.replaceFirst("/", "");
                        }
                        sftp.user = user;
                        sftp.password = password;
                        sftp.host = host;
                        sftp.port = port;
                        sftp.homeDirectory = homeDirectory;
                    }
                }

                if (success) {
                    WhiteListServer.LOG.debug("Parsed SFTP location - host : " + host + ", port : " + port + ", homeDirectory : " + homeDirectory);
                }

            } catch (URISyntaxException e) {
                WhiteListServer.LOG.error("Syntax exception when parsing SFTP address", e);
                success = false;
            } catch (Exception e) {
                WhiteListServer.LOG.error("Exception when parsing SFTP address", e);
                success = false;
            }

            // A connection is tried only after a full parse. A connection exception leaves
            // connected false, so the alternate set earlier is left unchanged.
            if (success) {
                try {
                    sftp.connect();
                    connected = true;
                } catch (TestNavException e) {
                    WhiteListServer.LOG.error("Failed to connect to SFTP ");
                    connected = false;
                }
            } else {
                WhiteListServer.LOG.error("Unable to validate SFTP location");
            }

            if (connected) {
                ((SrfService) owner.appState.srfStore).alternate = sftp;
                success = true;
                WhiteListServer.LOG.info("User : {}, directory : {}, host : {}, port : {}",
                        sftp.user, sftp.homeDirectory, sftp.host, sftp.port);
            } else {
                success = false;
            }
        }

        // The alternate is read after any update. A successful connect reports the new directory,
        // a cleared location reports none, and a failure reports whatever was set before.
        SrfFile file = ((SrfService) owner.appState.srfStore).alternate;
        ar.success = success;
        // Backslashes are doubled so they stay literal inside the JSON string; for example, C:\srf
        // becomes C:\\srf.
        ar.data = CommandHelpers.concat("{\"success\":\"yes\",\"altSRF\":\"",
                file == null || file.getDirectory() == null ? null : ((SrfService) owner.appState.srfStore).alternate.getDirectory().replaceAll("\\\\", "\\\\\\\\"),
                "\"}");
        owner.activity.sendCallbackToWeb(ar);

    }
}
