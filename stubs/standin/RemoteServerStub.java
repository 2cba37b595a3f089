package standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the remote test server, which can't be had here. Serves the files of one folder for
 * GET and HEAD with their content type and length (404 for a missing file), and answers a POST with
 * the body it got. A request in a proxy's absolute form (GET http://host/path) is served the same
 * way, so the stand-in can also act as an HTTP proxy to itself; every request line is recorded.
 */
public class RemoteServerStub extends NanoHTTPD {

    public final File root;
    public final List<String> requests = new ArrayList<>();

    public RemoteServerStub(File root, int port) throws IOException {
        super("127.0.0.1", port);
        this.root = root;
        start(5000, false);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    @Override
    protected boolean useGzipWhenAccepted(Response response) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri().replaceFirst("^https?://[^/]+", "");
        synchronized (requests) {
            requests.add(session.getMethod() + " " + session.getUri());
        }
        try {
            if (session.getMethod() == Method.POST) {
                int length = Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"));
                byte[] body = new byte[length];
                InputStream in = session.getInputStream();
                for (int read = 0; read < length; ) {
                    int count = in.read(body, read, length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
                String type = session.getHeaders().getOrDefault("content-type", "application/octet-stream");
                return newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(body), length);
            }
            File file = new File(root, uri).getCanonicalFile();
            if (session.getMethod() != Method.GET && session.getMethod() != Method.HEAD) {
                return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "");
            }
            if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found : " + uri);
            }
            if (session.getMethod() == Method.HEAD) {
                // NanoHTTPD would send a body for HEAD too: send none, with the file's length
                Response head = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new ByteArrayInputStream(new byte[0]), 0);
                head.addHeader("Content-Length", Long.toString(file.length()));
                return head;
            }
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
        }
    }
}
