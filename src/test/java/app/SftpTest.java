/*
 * Tests an SFTP location as the alternate for response files, using an embedded Apache SSHD server
 * on a free local port. The server's root is a temporary folder, and it accepts one password user.
 * startSRFSetup receives an sftp URL, or an empty string to drop the alternate. The response-file
 * bridge calls then write, read and delete both the local copy under external storage and the copy
 * in the served directory. The server is started before each test and stopped after it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import transform.BodyTransform;

public class SftpTest extends AppFixture {

    static final String KEY = ResponseFileTest.KEY;
    static final String FILE = "{\"fileName\":\"a.srf\",\"base64Key\":\"" + KEY + "\"";

    SshServer sshd;
    File remote, local;

    @Before
    public void startSftp() throws Exception {
        // The served root is the sftp folder, and the dir inside it is the directory the URLs
        // name.
        remote = new File(folder.newFolder("sftp"), "dir");
        remote.mkdir();
        local = new File(Environment.getExternalStorageDirectory(), "Pearson/SRF/a.srf");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 takes any free port, which setup reads back through getPort.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // The server accepts only the user "user" with the password p@ss.
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("user") && password.equals("p@ss"));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote.getParentFile().toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
    }

    @After
    public void stopSftp() throws Exception {
        sshd.stop(true);
    }

    JSONObject setup(int callbackId, String userInfo, String dir) throws Exception {
        // A null userInfo gives an empty location, which the tests use to remove the alternate.
        String location = userInfo == null ? "" : "sftp://" + userInfo + "@127.0.0.1:" + sshd.getPort() + "/" + dir;
        return call(callbackId, "startSRFSetup", "{\"srfDeviceAlternate\":\"" + location + "\"}", callbackId);
    }

    @Test
    public void anSftpLocationBecomesTheAlternate() throws Exception {
        // The URL carries the userInfo user:p@@ss, while the server accepts the password p@ss, and
        // the setup still succeeds. altSRF reports the directory.
        JSONObject set = setup(1, "user:p@@ss", "dir");
        assertTrue(set.getBoolean("success"));
        assertEquals("dir", new JSONObject(set.getString("data")).getString("altSRF"));
        // One save writes both the local copy and the remote copy.
        assertTrue(call(2, "saveResponseFile", FILE + ",\"fileContents\":\"first\"}", 2).getBoolean("success"));
        File copy = new File(remote, "a.srf");
        assertTrue(local.exists() && copy.exists());

        // The remote copy gets other content and is made an hour newer than the local copy, so
        // load picks the alternate.
        Files.write(copy.toPath(), new BodyTransform().encode("remote".getBytes("UTF-8"), KEY));
        Files.setLastModifiedTime(copy.toPath(), FileTime.fromMillis(local.lastModified() + 3600000));
        JSONObject loaded = new JSONObject(call(3, "loadResponseFile", FILE + ",\"version\":\"2\"}", 3).getString("data"));
        assertEquals("remote", loaded.getString("contents"));
        assertEquals("alternate", loaded.getString("loadState"));
        assertTrue(loaded.getBoolean("primaryAvailable"));

        // After the alternate is dropped, load falls back to the local copy and reports the
        // alternate unavailable.
        assertTrue(setup(4, null, null).getBoolean("success"));
        loaded = new JSONObject(call(5, "loadResponseFile", FILE + ",\"version\":\"2\"}", 5).getString("data"));
        assertEquals("first", loaded.getString("contents"));
        assertFalse(loaded.getBoolean("alternateAvailable"));
    }

    @Test
    public void refusesLocationsItCannotUse() throws Exception {
        // A missing password, a wrong password and a directory that does not exist are all
        // refused.
        assertFalse(setup(1, "user", "dir").getBoolean("success"));
        assertFalse(setup(2, "user:wrong", "dir").getBoolean("success"));
        assertFalse(setup(3, "user:p@@ss", "nowhere").getBoolean("success"));
        // An empty password is not refused, but altSRF in the answer reads as null.
        assertEquals("null", new JSONObject(setup(4, "user:", "dir").getString("data")).getString("altSRF"));
    }

    @Test
    public void deletesBothCopiesAndFindsNeither() throws Exception {
        assertTrue(setup(1, "user:p@@ss", "dir").getBoolean("success"));
        call(2, "saveResponseFile", FILE + ",\"fileContents\":\"first\"}", 2);
        assertTrue(call(3, "deleteResponseFile", FILE + "}", 3).getBoolean("success"));
        assertFalse(local.exists() || new File(remote, "a.srf").exists());
        JSONObject gone = call(4, "loadResponseFile", FILE + "}", 4);
        assertFalse(gone.getBoolean("success"));
        assertEquals("Unable to load SRF file", gone.getString("data"));
    }

    @Test
    public void keepsTheLocalCopyWorkingWhenTheServerIsDown() throws Exception {
        assertTrue(setup(1, "user:p@@ss", "dir").getBoolean("success"));
        // With the server stopped after setup, save, load and delete all still succeed through the
        // local copy, which load reports as primary.
        sshd.stop(true);
        assertTrue(call(2, "saveResponseFile", FILE + ",\"fileContents\":\"local\"}", 2).getBoolean("success"));
        JSONObject loaded = new JSONObject(call(3, "loadResponseFile", FILE + ",\"version\":\"2\"}", 3).getString("data"));
        assertEquals("local", loaded.getString("contents"));
        assertEquals("primary", loaded.getString("loadState"));
        assertTrue(call(4, "deleteResponseFile", FILE + "}", 4).getBoolean("success"));
        assertFalse(local.exists());
    }
}
