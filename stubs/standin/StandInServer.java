// Stand-in for the maker's servers (scores, market, stats, cloud) and the analytics collector,
// which can't be reached here. One small server on this machine answers them all: the JVM maps
// their host names here (jdk.net.hosts.file) and trusts this server's certificate, made at build
// time. Submitted scores are kept and the listings are computed from them; the rest comes from
// the data files in stubs/data. Every request is recorded, one line each, in the file named by
// the standin.log property. A test may name a path in the system property standin.emptyBody: that
// path is then answered with an empty body, as a server with nothing to say answers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 80;
    public static final int CLOUD_PORT = 2728;

    private static StandInServer running;

    private final File data;
    private final File log;
    private final List<Score> scores = new ArrayList<Score>();

    private static class Score {
        String game, mode, name, day;
        long value;
    }

    private StandInServer(File data, File log) {
        this.data = data;
        this.log = log;
    }

    /**
     * Starts the server once per JVM. Another copy of this class (another class loader of the same
     * JVM) may already hold the ports: then that one answers.
     */
    public static synchronized void start() throws Exception {
        if (running != null) return;
        StandInServer server = new StandInServer(new File(System.getProperty("standin.data", "stubs/data")),
                new File(System.getProperty("standin.log", "target/standin-requests.log")));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyStore keys = KeyStore.getInstance("JKS");
            char[] password = "standin".toCharArray();
            InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.jks"));
            keys.load(in, password);
            in.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            ssl.init(kmf.getKeyManagers(), null, null);
            List<HttpServer> servers = new ArrayList<HttpServer>();
            for (int port : new int[]{HTTPS_PORT, CLOUD_PORT}) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                servers.add(https);
            }
            servers.add(HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50));
            server.log.delete();
            for (HttpServer http : servers) server.serve(http);
        } catch (BindException alreadyServed) {
            // another class loader's copy of this server is answering
        }
        running = server;
    }

    private void serve(HttpServer server) {
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** What the server has received so far, one line a request: METHOD host path?query body. */
    public static List<String> requests() throws IOException {
        File file = new File(System.getProperty("standin.log", "target/standin-requests.log"));
        if (!file.exists()) return new ArrayList<String>();
        return java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "";
        host = host.replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        record(exchange.getRequestMethod() + " " + host + " " + path + (query == null ? "" : "?" + query) + " " + body);

        Map<String, String> params = parse(query);
        params.putAll(parse(body));
        byte[] answer;
        try {
            answer = answer(host, path, params);
        } catch (Exception ex) {
            answer = null;
        }
        if (path.equals(System.getProperty("standin.emptyBody"))) answer = new byte[0];
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
        exchange.close();
    }

    private byte[] answer(String host, String path, Map<String, String> p) throws IOException {
        if (host.equals("scores.example") && path.equals("/highscores/app_resource.php")) {
            String answer = scores(p);
            return answer == null ? null : text(answer);
        }
        if (host.equals("scores.example") && path.startsWith("/highscores/gameicons/")) {
            return file("gameicons/" + new File(path).getName());
        }
        if (host.equals("market.example") && path.equals("/app_resources/title-newsfeed.php")) {
            return file("newsfeed.txt");
        }
        if (host.equals("market.vendor.example")) {
            if (path.equals("/adpolicy.txt")) return file("adpolicy.txt");
            if (path.equals("/app_resources/tv_ad_native.php")) return file("promoted-app.json");
            if (path.equals("/app_resources/latest_version.php")) return file("latest-version.txt");
            if (path.equals("/app_resources/native_banner_display.php")) {
                return text("<html><body style=\"margin:0;background:#" + p.get("bc") + "\"><a href=\"https://market.vendor.example/download.php?plat=" + p.get("p") + "\">More apps</a></body></html>");
            }
        }
        if ((host.equals("stats.vendor.example") && (path.equals("/logstat.php") || path.equals("/logsale.php")))
                || (host.equals("www.google-analytics.com") && path.equals("/collect"))) {
            // The /collect hit gets plain text here; Google Analytics answers it with a small GIF
            // image.
            return text("ok");
        }
        if (host.equals("cloud.vendor.example")) {
            String[] parts = path.split("/");
            if (parts.length == 4) {
                byte[] listing = file("cloud-" + parts[2] + ".json");
                return listing == null ? text("[]") : listing;
            }
        }
        return null;
    }

    /** The scores service; null (not found) for a game that it doesn't know. */
    private synchronized String scores(Map<String, String> p) throws IOException {
        String f = p.get("f");
        String game = p.get("g");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if ("6".equals(f)) {
            Score score = new Score();
            score.game = game;
            score.mode = p.get("m");
            score.name = p.get("n");
            score.value = Long.parseLong(p.get("s").trim());
            score.day = today;
            scores.add(score);
            return "ok";
        }
        if ("3".equals(f)) {
            int played = 0;
            for (Score s : scores) if (s.game.equals(game)) played++;
            return Integer.toString(played);
        }
        if ("2".equals(f) || "5".equals(f)) {
            List<Score> listing = new ArrayList<Score>();
            for (Score s : scores) {
                if (s.game.equals(game) && s.mode.equals(p.get("m")) && ("5".equals(f) || s.day.equals(today))) listing.add(s);
            }
            Collections.sort(listing, new Comparator<Score>() {
                public int compare(Score a, Score b) {
                    return Long.compare(b.value, a.value);
                }
            });
            if ("2".equals(f)) return listing.isEmpty() ? "" : listing.get(0).name + "###" + listing.get(0).value;
            StringBuilder out = new StringBuilder();
            for (Score s : listing) out.append(out.length() == 0 ? "" : "&").append(s.name).append(":").append(s.value);
            return out.toString();
        }
        if ("7".equals(f) || "8".equals(f)) {
            byte[] json = file("game-" + new File(game).getName() + ("7".equals(f) ? "-trophies.json" : "-leaderboards.json"));
            return json == null ? null : new String(json, StandardCharsets.UTF_8).trim();
        }
        return "";
    }

    private synchronized void record(String line) throws IOException {
        log.getParentFile().mkdirs();
        PrintWriter out = new PrintWriter(new FileWriter(log, true));
        out.println(line.replace('\n', ' '));
        out.close();
    }

    private byte[] file(String name) throws IOException {
        File file = new File(data, name);
        if (!file.isFile()) return null;
        InputStream in = new FileInputStream(file);
        byte[] bytes = readAll(in);
        in.close();
        return bytes;
    }

    private static byte[] text(String s) {
        return (s + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
