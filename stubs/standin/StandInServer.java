package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's servers, which can't be had: one HTTP server on 127.0.0.1 that serves
 * the files of a folder (its data, assembled by the build into target/server). As the resource
 * server it gives a plain GET with Content-Length and answers "Range: bytes=a-b" (inclusive) or
 * "bytes=a-" with 206; as the catalogue-update server it serves the version file and the zipped
 * catalogue from the same folder; as the app store's update server it answers
 * "/appstore/check?mode=AutoUpdateAPK&amp;package=P" from the APKs it holds in appstore/apk/P/
 * (the newest version code; a file "NAME.apk.force" beside one makes it a forced update).
 */
public class StandInServer {
    /** The port the shipped catalogue's ResServer and DBUpdateServer name. */
    public static final int PORT = 18321;
    /** The app store's update check, relative to the server. */
    public static final String UPDATE_CHECK = "/appstore/check";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern VERSION_CODE = Pattern.compile("versionCode='(\\d+)'");

    private final File root;
    private HttpServer server;
    private volatile long bytesPerSecond;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    public StandInServer(File root) {
        this.root = root;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (exchange.getRequestURI().getPath().equals(UPDATE_CHECK)) {
                        answerUpdateCheck(exchange);
                    } else {
                        serveFile(exchange);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The requests served so far, as "METHOD path" and, when one was asked for, " Range: bytes=a-b".
     */
    public List<String> requests() {
        return requests;
    }

    /**
     * Slows every transfer to this many bytes a second, as a slow network does; 0 is full speed.
     */
    public void setBytesPerSecond(long rate) {
        bytesPerSecond = rate;
    }

    /**
     * JSON naming the newest APK held for the package, relative to the check's folder; "{}" when
     * there is none.
     */
    private void answerUpdateCheck(HttpExchange exchange) throws IOException {
        requests.add("GET " + exchange.getRequestURI());
        String pkg = null;
        for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            if (param.startsWith("package=")) {
                pkg = param.substring("package=".length());
            }
        }
        File[] apks = pkg == null ? null : new File(root, "appstore/apk/" + pkg).listFiles();
        File newest = null;
        int newestCode = -1;
        for (int i = 0; apks != null && i < apks.length; i++) {
            int code = apks[i].getName().endsWith(".apk") ? versionCode(apks[i]) : -1;
            if (code > newestCode) {
                newest = apks[i];
                newestCode = code;
            }
        }
        String json = "{}";
        if (newest != null) {
            json = "{\"apkname\":\"" + newest.getName() + "\",\"url\":\""
                    + URLEncoder.encode("apk/" + pkg + "/" + newest.getName(), "UTF-8")
                    + "\",\"versioncode\":\"" + newestCode + "\",\"force_update\":\""
                    + (new File(newest.getPath() + ".force").exists() ? 1 : 0) + "\"}";
        }
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The APK's version code, as Debian's aapt reads it from its manifest; -1 when unreadable.
     */
    private static int versionCode(File apk) {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
            Scanner out = new Scanner(aapt.getInputStream(), "UTF-8");
            String badging = out.useDelimiter("\\A").hasNext() ? out.next() : "";
            aapt.waitFor();
            Matcher m = VERSION_CODE.matcher(badging);
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + (range == null ? "" : " Range: " + range));
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches()) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(Long.parseLong(m.group(2)), length - 1);
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        OutputStream out = exchange.getResponseBody();
        try {
            in.seek(start);
            // A slowed transfer goes out in pieces of a tenth of a second.
            byte[] buffer = new byte[bytesPerSecond > 0 ? (int) Math.max(1, Math.min(16384, bytesPerSecond / 10)) : 16384];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                out.flush();
                count -= n;
                long rate = bytesPerSecond;
                if (rate > 0) {
                    Thread.sleep(n * 1000L / rate);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a paused or cancelled download).
        } finally {
            in.close();
        }
    }
}
