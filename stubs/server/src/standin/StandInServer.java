// Stand-in for the app's remote services (the "vos droits" documents and search, the news and
// simulators feeds, the town halls GraphQL API and the travel certificate generator), because
// those hosts can't be reached from here. It answers on 127.0.0.1 only, keeping the app's real
// paths and queries, and computes every answer from its data files and the request.
//
// Data: the directory named by the System property "standin.data", by default
// stubs/server/data (relative to the project root).
// Start, from the project root: stubs/server/run [port]   (default port 8089), or from code:
// StandInServer.start(0) for a free port, then url().
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class StandInServer {
    private static final Pattern XML_PATH = Pattern.compile("/vosdroits/latest/([A-Za-z0-9_-]+)\\.xml");
    private static final String FICHE_URL = "https://www.service-public.fr/particuliers/vosdroits/";
    private static final double RADIUS_KM = 20;
    // serializeNulls keeps the town halls' null phone fields: the app needs every key present
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    /** Binds 127.0.0.1:port (0 = a free port) and starts answering. */
    public static StandInServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        return new StandInServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server at " + s.url() + " (data: " + dataDir().toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    static Path dataDir() {
        return Paths.get(System.getProperty("standin.data", "stubs/server/data"));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Matcher xml = XML_PATH.matcher(path);
            if (method.equals("GET") && xml.matches()) {
                Path file = dataDir().resolve("vosdroits").resolve(xml.group(1) + ".xml");
                if (Files.isRegularFile(file)) {
                    send(ex, 200, "application/xml; charset=utf-8", Files.readAllBytes(file));
                } else {
                    sendText(ex, 404, "unknown document");
                }
            } else if (method.equals("GET") && path.equals("/particuliers/suggestion")) {
                String term = query(ex).getOrDefault("term", "");
                sendJson(ex, 200, suggestions(term));
            } else if (method.equals("GET") && path.equals("/news")) {
                send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(dataDir().resolve("news.json")));
            } else if (method.equals("GET") && path.equals("/galdaro/simulateurs")) {
                sendJson(ex, 200, simulators());
            } else if (method.equals("POST") && path.equals("/api/v1/")) {
                // Only "variables" is read from the posted body, so the GraphQL query text is
                // ignored and each matching town hall comes back with every stored field, unlike a
                // GraphQL server, which returns only the fields the query selects.
                JsonObject vars = JsonParser.parseString(body(ex)).getAsJsonObject().getAsJsonObject("variables");
                if (vars == null || !vars.has("latitude") || !vars.has("longitude")) {
                    // A request without coordinates gets a plain-text 400 here, whereas a GraphQL
                    // response reports errors in an "errors" list inside a JSON body.
                    sendText(ex, 400, "variables.latitude and variables.longitude are required");
                    return;
                }
                JsonObject data = new JsonObject();
                data.add("citySearchByCoordinates", townHalls(vars.get("latitude").getAsDouble(), vars.get("longitude").getAsDouble()));
                JsonObject answer = new JsonObject();
                answer.add("data", data);
                sendJson(ex, 200, answer);
            } else if (method.equals("POST") && path.equals("/attestation-covid/")) {
                Map<String, String> form = parseForm(body(ex));
                String error = Attestation.check(form);
                if (error != null) {
                    sendText(ex, 400, error);
                } else {
                    send(ex, 200, "application/pdf", Attestation.pdf(form));
                }
            } else {
                sendText(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            // a malformed request body (bad JSON, wrong types)
            sendText(ex, 400, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The fiches (ids starting with F) whose dc:title contains term, ignoring case, by id. */
    private static JsonObject suggestions(String term) throws IOException {
        String needle = term.toLowerCase(Locale.ROOT);
        JsonArray fiches = new JsonArray();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(dataDir().resolve("vosdroits"), "F*.xml")) {
            dir.forEach(files::add);
        }
        files.sort(null);
        for (Path file : files) {
            String title = title(file);
            if (title != null && title.toLowerCase(Locale.ROOT).contains(needle)) {
                String name = file.getFileName().toString();
                JsonObject fiche = new JsonObject();
                fiche.addProperty("title", title);
                fiche.addProperty("url", FICHE_URL + name.substring(0, name.length() - 4));
                fiches.add(fiche);
            }
        }
        JsonObject direct = new JsonObject();
        direct.add("fiches_pratiques", fiches);
        JsonObject answer = new JsonObject();
        answer.add("acces_direct", direct);
        return answer;
    }

    private static String title(Path file) throws IOException {
        try {
            // namespaces off, as in the app: the element is named "dc:title" literally
            NodeList titles = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file.toFile()).getElementsByTagName("dc:title");
            return titles.getLength() == 0 ? null : titles.item(0).getTextContent().trim();
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /** The simulators array with each category's entries together, categories in order of first appearance. */
    private static JsonArray simulators() throws IOException {
        JsonArray all = JsonParser.parseString(Files.readString(dataDir().resolve("simulateurs.json"))).getAsJsonArray();
        Map<String, List<JsonElement>> groups = new LinkedHashMap<>();
        for (JsonElement e : all) {
            String category = e.getAsJsonObject().getAsJsonObject("category").get("name").getAsString();
            groups.computeIfAbsent(category, k -> new ArrayList<>()).add(e);
        }
        JsonArray grouped = new JsonArray();
        groups.values().forEach(list -> list.forEach(grouped::add));
        return grouped;
    }

    /** The town halls of mairies.json within RADIUS_KM of the point, as stored (null fields kept). */
    private static JsonArray townHalls(double lat, double lng) throws IOException {
        JsonArray all = JsonParser.parseString(Files.readString(dataDir().resolve("mairies.json"))).getAsJsonArray();
        JsonArray near = new JsonArray();
        for (JsonElement e : all) {
            JsonObject hall = e.getAsJsonObject();
            if (distanceKm(lat, lng, hall.get("latitude").getAsDouble(), hall.get("longitude").getAsDouble()) <= RADIUS_KM) {
                near.add(hall);
            }
        }
        return near;
    }

    /** Haversine distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(HttpExchange ex) {
        String raw = ex.getRequestURI().getRawQuery();
        return parseForm(raw == null ? "" : raw);
    }

    /** application/x-www-form-urlencoded, UTF-8; the first value of a repeated name wins. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.putIfAbsent(name, value);
        }
        return fields;
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
