/*
 * Reads, writes and deletes response files on an SFTP server through JSch. Each operation gets a
 * channel from open() and passes it to close() when done, so no connection is kept between calls.
 * Failures surface as TestNavException codes. open() throws 1005, which connect and delete pass
 * on, read rewraps as 1006 and write rewraps as 1001. A missing file on read gives 1021. read also
 * records the file's modification time in lastModified, or -1 when it fails.
 */
package srf;

import app.srf.SrfFile;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import com.pearson.testnav.shared.exception.TestNavException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A response-file location on an SFTP server. Every operation opens its own session, works in
 * homeDirectory (the login folder when it is empty) and closes the session again.
 */
public class SftpLocation extends SrfFile {
    /**
     * Milliseconds, used for the session's socket timeout and for connecting both the session and
     * the sftp channel.
     */
    public static final int TIMEOUT = 30000;

    public String location;
    public String user;
    public String password;
    public String host;
    /**
     * The standard SSH port, kept unless another is assigned before open().
     */
    public int port = 22;
    public String homeDirectory;

    /**
     * Sets only location; host, user, password and homeDirectory stay null until assigned, and
     * open() needs them set first.
     */
    public SftpLocation(String location) {
        super(null, false);
        this.location = location;
    }

    @Override
    public String getDirectory() {
        return homeDirectory;
    }

    /**
     * Checks that a session and an sftp channel can be opened with the settings and that
     * homeDirectory can be entered, then closes them again. Throws TestNavException 1005 when that
     * fails.
     */
    public void connect() throws TestNavException {
        // open() throws 1005 on any failure, so reaching close means the settings and
        // homeDirectory work.
        close(open());
    }

    /**
     * Opens a session and an sftp channel in homeDirectory. Throws TestNavException 1005 when that
     * fails.
     */
    public ChannelSftp open() throws TestNavException {
        // Declared before the try so the catch can disconnect a session that connected before the
        // channel or the cd failed.
        Session session = null;
        try {
            session = new JSch().getSession(user, host, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setTimeout(TIMEOUT);
            session.connect(TIMEOUT);
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT);
            // A null or empty homeDirectory leaves the channel in the login folder.
            if (homeDirectory != null && !homeDirectory.isEmpty()) {
                channel.cd(homeDirectory);
            }
            return channel;
        } catch (JSchException | SftpException e) {
            if (session != null) {
                session.disconnect();
            }
            LOG.error("Unable to connect to SFTP location {}:{} : {}", host, port, e.getMessage());
            throw new TestNavException("1005", "SFTP connection failed : " + e.getMessage());
        }
    }

    public void close(ChannelSftp channel) {
        try {
            // The session is fetched before the channel disconnects; if getSession throws, only
            // the channel is disconnected and the session is left as it is.
            Session session = channel.getSession();
            channel.disconnect();
            session.disconnect();
        } catch (JSchException e) {
            channel.disconnect();
        }
    }

    @Override
    public byte[] read(String name) throws TestNavException {
        ChannelSftp channel = null;
        try {
            channel = open();
            // stat runs before the download, so a missing file fails here with SSH_FX_NO_SUCH_FILE
            // and the mtime is known before any bytes are fetched.
            SftpATTRS attrs = channel.stat(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            channel.get(name, out);
            // getMTime gives seconds as an int, and the long factor avoids int overflow: 3000000 s
            // becomes 3000000000 ms, above Integer.MAX_VALUE.
            lastModified = attrs.getMTime() * 1000L;
            return out.toByteArray();
        } catch (SftpException e) {
            lastModified = -1;
            // The 1021 thrown here leaves the try statement and is not caught by the
            // TestNavException clause below, so it reaches the caller unchanged.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                throw new TestNavException("1021", "SRF Not Found");
            }
            throw new TestNavException("1006", e.getMessage());
        } catch (TestNavException e) {
            lastModified = -1;
            throw new TestNavException("1006", e.getMessage());
        } finally {
            if (channel != null) {
                close(channel);
            }
        }
    }

    @Override
    public void write(byte[] content, String name) throws TestNavException {
        ChannelSftp channel = null;
        try {
            channel = open();
            // OVERWRITE replaces any existing file of that name in the current folder.
            channel.put(new ByteArrayInputStream(content), name, ChannelSftp.OVERWRITE);
        } catch (SftpException | TestNavException e) {
            LOG.error("SRF save to SFTP failed : {}", e.getMessage());
            throw new TestNavException("1001", e.getMessage());
        } finally {
            if (channel != null) {
                close(channel);
            }
        }
    }

    /**
     * A file that is not there counts as deleted; any other failure throws TestNavException.
     */
    @Override
    public boolean delete(String name) {
        // open() sits outside the try, so its 1005 reaches the caller directly and the finally
        // block never runs with no channel.
        ChannelSftp channel = open();
        try {
            channel.rm(name);
        } catch (SftpException e) {
            if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                LOG.error("Unable to delete SRF file {} over SFTP : {}", name, e.getMessage());
                throw new TestNavException("1006", e.getMessage());
            }
        } finally {
            close(channel);
        }
        // True both when the file was removed and when it was already absent.
        return true;
    }
}
