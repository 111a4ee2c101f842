/*
 * Stand-in for the servers the app talks to, which can't be had here: the analytics collection
 * service (v1 and v2 event posts), its remote config service, the Optimize server and the push
 * service. Runs on a loopback port, prints every event it receives and serves remote config,
 * Optimize tests, factor images, push replies and rich media from the files in a data folder.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.StandInServer -Dexec.classpathScope=compile -Dexec.args="8080 stubs/data"
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    private final HttpServer server;
    private final File dataDir;
    private final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    private final List<String> eventPaths = new CopyOnWriteArrayList<>();
    private final List<JSONObject> optimizePolls = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<String, JSONObject>> pushCalls = new CopyOnWriteArrayList<>();
    private final Set<String> pushUserIds = ConcurrentHashMap.newKeySet();
    private volatile int eventStatus = 200;

    public StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        standIn.start();
        System.out.println("Stand-in listening on " + standIn.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's address, ending in a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every event received so far, static parameters merged in, in order. */
    public List<Map<String, String>> getEvents() {
        return events;
    }

    /** The path of every event post, in order, whatever it was answered with. */
    public List<String> getEventPaths() {
        return eventPaths;
    }

    /** The payload of every Optimize poll, in order. */
    public List<JSONObject> getOptimizePolls() {
        return optimizePolls;
    }

    /** Every call of the push service: its method and request, in order. */
    public List<Map.Entry<String, JSONObject>> getPushCalls() {
        return pushCalls;
    }

    /** The status that event posts are answered with (200 unless set). */
    public void setEventStatus(int status) {
        eventStatus = status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("POST") && path.startsWith("/v1/")) {
                receiveEvents(exchange, false);
            } else if (exchange.getRequestMethod().equals("POST") && path.startsWith("/v2/")) {
                receiveEvents(exchange, true);
            } else if (exchange.getRequestMethod().equals("POST") && path.startsWith("/optimize/control/")) {
                answerOptimizePoll(exchange);
            } else if (exchange.getRequestMethod().equals("POST") && path.startsWith("/push/")) {
                answerPushCall(exchange, path.substring("/push/".length()));
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/richmedia/")) {
                serveZip(exchange, path.substring("/richmedia/".length()));
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/optimize/")) {
                serveFile(exchange, path.substring("/optimize/".length()));
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/rcs/")) {
                // /rcs/{transmission id}/{resource}: the resource is a file in the data folder.
                String[] parts = path.split("/", 4);
                serveFile(exchange, parts.length == 4 ? parts[3] : "");
            } else {
                respond(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            respond(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void receiveEvents(HttpExchange exchange, boolean v2) throws Exception {
        byte[] body = read(exchange.getRequestBody());
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = read(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        String text = new String(body, StandardCharsets.UTF_8);
        List<Map<String, String>> received = new ArrayList<>();
        if (v2) {
            // {"static": {...}, "events": [{...}, ...]}: each event gets the static parameters.
            JSONObject payload = new JSONObject(text);
            Map<String, String> common = toMap(payload.getJSONObject("static"));
            JSONArray array = payload.getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                Map<String, String> event = new TreeMap<>(common);
                event.putAll(toMap(array.getJSONObject(i)));
                received.add(event);
            }
        } else {
            Map<String, String> event = new TreeMap<>();
            for (String pair : text.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    event.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                }
            }
            received.add(event);
        }
        int status = eventStatus;
        eventPaths.add(exchange.getRequestURI().getPath());
        if (status / 100 == 2) {
            for (Map<String, String> event : received) {
                System.out.println("event " + exchange.getRequestURI().getPath() + " " + event);
                events.add(event);
            }
        }
        respond(exchange, status, "text/plain", status / 100 == 2 ? "ok" : "refused");
    }

    /**
     * Answers with the reply that optimize.json in the data folder holds for the posted location,
     * "{base}" standing for this server's Optimize URL, or with error code 404 in the reply's
     * message when it holds none.
     */
    private void answerOptimizePoll(HttpExchange exchange) throws Exception {
        JSONObject payload = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        optimizePolls.add(payload);
        String location = payload.optString("url");
        System.out.println("optimize poll " + exchange.getRequestURI().getPath() + " " + payload);
        String tests = new String(Files.readAllBytes(new File(dataDir, "optimize.json").toPath()), StandardCharsets.UTF_8)
                .replace("{base}", baseUrl() + "optimize/");
        Object reply = new JSONObject(tests).opt(location);
        if (reply == null) {
            reply = new JSONObject().put("body", new JSONObject().put("message",
                    new JSONObject().put("errorCode", 404).put("errorMessage", "No tests for " + location)));
        }
        respond(exchange, 200, "application/json", reply.toString());
    }

    /**
     * Answers {"status_code", "status_message", "response"}. setUserId keeps the user id, and
     * mergeUser fails for an old user id that was never set; postEvent names the rich media that
     * push.json gives the event, if any; getInApps lists the in-apps of push.json; getGeozones
     * lists the geozones near the posted point.
     */
    private void answerPushCall(HttpExchange exchange, String method) throws Exception {
        JSONObject request = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8))
                .getJSONObject("request");
        pushCalls.add(new java.util.AbstractMap.SimpleEntry<>(method, request));
        System.out.println("push " + method + " " + request);
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "push.json").toPath()),
                StandardCharsets.UTF_8));
        JSONObject response = new JSONObject();
        int status = 200;
        String message = "OK";
        if (method.equals("setUserId")) {
            pushUserIds.add(request.getString("userId"));
        } else if (method.equals("mergeUser") && !pushUserIds.contains(request.getString("oldUserId"))) {
            status = 210;
            message = "Unknown user " + request.getString("oldUserId");
        } else if (method.equals("postEvent")) {
            String richMedia = config.getJSONObject("events").optString(request.getString("event"), null);
            if (richMedia != null) {
                response.put("richmedia", baseUrl() + "richmedia/" + richMedia + ".zip");
            }
        } else if (method.equals("getInApps")) {
            JSONArray inApps = config.getJSONArray("inApps");
            for (int i = 0; i < inApps.length(); i++) {
                JSONObject inApp = inApps.getJSONObject(i);
                inApp.put("url", baseUrl() + "richmedia/" + inApp.getString("code").substring(2) + ".zip");
            }
            response.put("inApps", inApps);
        } else if (method.equals("getGeozones")) {
            response.put("geozones", geozonesNear(request.getDouble("lat"), request.getDouble("lng")));
        }
        JSONObject reply = new JSONObject().put("status_code", status).put("status_message", message).put("response", response);
        respond(exchange, 200, "application/json", reply.toString());
    }

    /** The geozones of geozones.json within 50 km of the point, nearest first. */
    private JSONArray geozonesNear(double lat, double lng) throws Exception {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "geozones.json").toPath()),
                StandardCharsets.UTF_8));
        List<JSONObject> near = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject zone = all.getJSONObject(i);
            zone.put("distance", distanceMeters(lat, lng, zone.getDouble("lat"), zone.getDouble("lng")));
            if (zone.getDouble("distance") <= 50000) {
                near.add(zone);
            }
        }
        near.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return new JSONArray(near);
    }

    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Zips the folder richmedia/{name} of the data folder. */
    private void serveZip(HttpExchange exchange, String file) throws IOException {
        File folder = new File(new File(dataDir, "richmedia"), file.replaceFirst("\\.zip$", ""));
        if (file.contains("..") || !folder.isDirectory()) {
            respond(exchange, 404, "text/plain", "not found");
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (File entry : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(Files.readAllBytes(entry.toPath()));
                zip.closeEntry();
            }
        }
        respond(exchange, 200, "application/zip", zipped.toByteArray());
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(dataDir, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            respond(exchange, 404, "text/plain", "not found");
            return;
        }
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        respond(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static Map<String, String> toMap(JSONObject json) throws Exception {
        Map<String, String> map = new TreeMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        respond(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
