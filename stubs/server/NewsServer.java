package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Local stand-in for the app's own server (R.string.app_url = http://127.0.0.1:8787/), which
 * cannot be had. It answers every request the app makes, from the files in data/:
 * <ul>
 * <li>POST/GET adhtml_oldmanphone.php, 0-action = getnewslist (0-vid, 0-sid, 0-gettype new|old),
 * getnewssort, getversion;</li>
 * <li>POST inquiry_save.php: appends the inquiry to the inquiry file;</li>
 * <li>GET APP/apphtml.php?action=showhtml&amp;vid=N&amp;fontsize=F: data/articles/N.html;</li>
 * <li>GET uploadfile/...: thumbnails (uploadfile/s/) and the apk (uploadfile/app/).</li>
 * </ul>
 * Replies to the .php scripts are UTF-8 text, one row a line, fields separated by tabs; row 0 is
 * the status ("Y" and a note, or "N" and the message to show). Pure JDK, no Android classes.
 * Run: {@code java stubs/server/NewsServer.java [port] [dataDir] [inquiryFile] [minutes]}.
 */
public class NewsServer {
    public static final int PORT = 8787;

    public final File dataDir;
    public final File inquiryFile;
    /** News rows per page. */
    public int pageSize = 5;
    private final HttpServer http;
    /** Requests are served side by side: the app's download leaves one reply unread while it asks again. */
    private final ExecutorService workers = Executors.newCachedThreadPool();

    public NewsServer(int port, File dataDir, File inquiryFile) throws IOException {
        this.dataDir = dataDir;
        this.inquiryFile = inquiryFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(workers);
    }

    public static NewsServer start(int port, File dataDir, File inquiryFile) throws IOException {
        NewsServer server = new NewsServer(port, dataDir, inquiryFile);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File inquiries = new File(args.length > 2 ? args[2] : "target/inquiries.txt");
        long minutes = args.length > 3 ? Long.parseLong(args[3]) : 60;
        NewsServer server = start(port, data, inquiries);
        System.out.println("News server on http://127.0.0.1:" + port + "/ serving " + data.getPath()
                + ", inquiries saved to " + inquiries.getPath());
        System.out.println("Press Enter to stop (stops by itself after " + minutes + " minutes).");
        CountDownLatch done = new CountDownLatch(1);
        Thread keys = new Thread(() -> {
            try {
                if (System.in.read() >= 0) done.countDown();
            } catch (IOException e) {
            }
        });
        keys.setDaemon(true);
        keys.start();
        done.await(minutes, TimeUnit.MINUTES);
        server.stop();
        System.out.println("News server stopped.");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (path.equals("/adhtml_oldmanphone.php")) {
                String action = p.getOrDefault("0-action", "");
                if (action.equals("getnewslist")) {
                    reply(ex, 200, "text/plain", newsList(p));
                } else if (action.equals("getnewssort")) {
                    reply(ex, 200, "text/plain", sorts());
                } else if (action.equals("getversion")) {
                    reply(ex, 200, "text/plain", "Y\t\n" + String.join("\t", readRows("version.txt").get(0)) + "\n");
                } else {
                    reply(ex, 200, "text/plain", "N\t未知的请求：" + action + "\n");
                }
            } else if (path.equals("/inquiry_save.php")) {
                reply(ex, 200, "text/plain", saveInquiry(p));
            } else if (path.equals("/APP/apphtml.php") && "showhtml".equals(p.get("action"))) {
                File page = new File(dataDir, "articles/" + Integer.parseInt(p.getOrDefault("vid", "0")) + ".html");
                if (!page.isFile()) {
                    reply(ex, 404, "text/plain", "not found\n");
                } else {
                    String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
                    String size = p.getOrDefault("fontsize", "20").replaceAll("[^0-9]", "");
                    reply(ex, 200, "text/html", html.replace("%fontsize%", size.isEmpty() ? "20" : size));
                }
            } else if (path.startsWith("/uploadfile/") && !path.contains("..")
                    && new File(dataDir, path.substring(1)).isFile()) {
                byte[] bytes = Files.readAllBytes(new File(dataDir, path.substring(1)).toPath());
                String type = path.endsWith(".png") ? "image/png"
                        : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } else {
                reply(ex, 404, "text/plain", "not found\n");
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", "error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    /** A page of news, newest first: new = ids above vid, old = ids below vid; sid 0 = all. */
    private String newsList(Map<String, String> p) throws IOException {
        int vid = Integer.parseInt(p.getOrDefault("0-vid", "0"));
        String sid = p.getOrDefault("0-sid", "0");
        boolean old = "old".equals(p.get("0-gettype"));
        List<String[]> inSort = new ArrayList<>();
        for (String[] row : readRows("news.txt")) {
            if (sid.equals("0") || row[1].equals(sid)) inSort.add(row);
        }
        inSort.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
        List<String[]> page = new ArrayList<>();
        for (String[] row : inSort) {
            int id = Integer.parseInt(row[0]);
            if ((old ? id < vid : id > vid) && page.size() < pageSize) page.add(row);
        }
        boolean more = false;
        if (!page.isEmpty()) {
            int min = Integer.parseInt(page.get(page.size() - 1)[0]);
            for (String[] row : inSort) {
                if (Integer.parseInt(row[0]) < min) more = true;
            }
        }
        // Rows go out in ascending id order: the app walks them backwards and appends.
        StringBuilder out = new StringBuilder("Y\t" + (more ? "ok" : "end") + "\n");
        for (int i = page.size() - 1; i >= 0; i--) {
            String[] n = page.get(i);
            // id, title, category, date, thumbnail, summary, link
            out.append(String.join("\t", n[0], n[2], n[1], n[3], n[4], n[5], n.length > 6 ? n[6] : "")).append('\n');
        }
        return out.toString();
    }

    private String sorts() throws IOException {
        StringBuilder out = new StringBuilder("Y\t\n");
        for (String[] row : readRows("sorts.txt")) {
            out.append(row[0]).append('\t').append(row[1]).append('\n');
        }
        return out.toString();
    }

    /** Appends one line: time, then key=value for each field as sent (tabs and line breaks escaped). */
    private synchronized String saveInquiry(Map<String, String> p) throws IOException {
        if (p.getOrDefault("0-Content", "").trim().isEmpty()) {
            return "N\t咨询内容不能为空\n";
        }
        StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        for (Map.Entry<String, String> e : p.entrySet()) {
            line.append('\t').append(e.getKey()).append('=')
                    .append(e.getValue().replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "").replace("\n", "\\n"));
        }
        if (inquiryFile.getAbsoluteFile().getParentFile() != null) inquiryFile.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(inquiryFile, true), StandardCharsets.UTF_8)) {
            w.write(line.append('\n').toString());
        }
        return "Y\t感谢您的反馈，我们会尽快答复您！\n";
    }

    /** Rows of a tab-separated data file; lines starting with # and empty lines are skipped. */
    private List<String[]> readRows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Files.newInputStream(new File(dataDir, name).toPath()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int count;
        while ((count = in.read(buf)) > 0) {
            out.write(buf, 0, count);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }
}
