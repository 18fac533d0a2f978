/*
 * Stand-in, not part of the app: a small HTTP server on 127.0.0.1 for runs and tests on this
 * machine, in place of the outside servers that the app reaches (the speed-test host and the sites
 * that downloads come from). GET /__down?bytes=N streams N bytes; any other path serves the file
 * of that name from the folder it is given, with Content-Length, Content-Type and
 * Content-Disposition, and answers "Range: bytes=K-" with 206 and the rest, or 416 when K is past
 * the end. Start it with: java stubs/StubServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;

public class StubServer {
    final HttpServer http;
    final File dir;

    public StubServer(int port, File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

    public void stop() { http.stop(0); }

    void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            if (path.equals("/__down")) {
                String q = x.getRequestURI().getQuery();
                long n = Long.parseLong(q == null ? "0" : q.replaceAll(".*bytes=(\\d+).*", "$1"));
                x.sendResponseHeaders(200, n == 0 ? -1 : n);
                byte[] buf = new byte[65536];
                OutputStream o = x.getResponseBody();
                for (long left = n; left > 0; left -= buf.length) o.write(buf, 0, (int) Math.min(left, buf.length));
                return;
            }
            File f = new File(dir, path.substring(1));
            if (!f.isFile()) { x.sendResponseHeaders(404, -1); return; }
            long len = f.length(), from = 0;
            String type = URLConnection.guessContentTypeFromName(f.getName());
            x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
            String range = x.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-")) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
                if (from >= len) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
                x.sendResponseHeaders(206, len - from);
            } else x.sendResponseHeaders(200, len == 0 ? -1 : len);
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                in.seek(from);
                byte[] buf = new byte[65536];
                int r;
                while ((r = in.read(buf)) > 0) x.getResponseBody().write(buf, 0, r);
            }
        }
    }

    public static void main(String[] a) throws IOException {
        StubServer s = new StubServer(Integer.parseInt(a[0]), new File(a.length > 1 ? a[1] : "."));
        System.out.println("stub server at " + s.url("/"));
    }
}
