// Stand-in for the app's own server (weather-origin.example, weather.example), which can't be had
// here. It answers the app's real HTTPS requests on port 443 of this machine: place search and
// reverse lookup from stubs/places.tsv, weather computed from the coordinates, the model and the
// current time, the warnings of the nearest listed place, and the update manifest with the file it
// names. Start: java stubs/WetterStub.java (from the project root, after the build made
// target/stub/server.p12 with stubs/keys.sh). Settings: -Dstub.port, -Dstub.keys, -Dstub.apk.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WetterStub {
    static final String APK_NAME = "meldanor-wetter-1.2.0.apk";

    record Place(String name, String country, String state, double lat, double lon, ZoneId zone,
                 String level, String title, String text, boolean official) {}

    static final List<Place> PLACES = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/places.tsv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            PLACES.add(new Place(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]),
                ZoneId.of(f[5]), f[6], f[7], f[8], Boolean.parseBoolean(f[9])));
        }
        char[] pass = "wetter-stub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keys", "target/stub/server.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = Integer.getInteger("stub.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WetterStub::handle);
        server.start();
        System.out.println("WetterStub: https on port " + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/api/geocode.php" -> send(ex, 200, q.containsKey("q") ? search(q.get("q")) : reverse(q));
                case "/api/weather.php" -> weather(ex, q);
                case "/api/warnings.php" -> send(ex, 200, warnings(q));
                case "/download/android.json" -> send(ex, 200, manifest());
                case "/download/" + APK_NAME -> {
                    byte[] apk = apk();
                    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    ex.sendResponseHeaders(200, apk.length);
                    try (OutputStream out = ex.getResponseBody()) { out.write(apk); }
                }
                default -> send(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":" + str(String.valueOf(e.getMessage())) + "}");
        } finally {
            ex.close();
        }
    }

    // Ortssuche: alle Orte, deren Name die Anfrage enthält.
    static String search(String text) {
        String needle = text.trim().toLowerCase(Locale.GERMAN);
        List<String> hits = new ArrayList<>();
        for (Place p : PLACES) {
            if (!p.name.toLowerCase(Locale.GERMAN).contains(needle)) continue;
            hits.add(String.format(Locale.US, "{\"name\":%s,\"country\":%s,\"state\":%s,\"lat\":%.4f,\"lon\":%.4f}",
                str(p.name), str(p.country), str(p.state), p.lat, p.lon));
        }
        return "{\"results\":[" + String.join(",", hits) + "]}";
    }

    static String reverse(Map<String, String> q) {
        Place p = nearest(num(q, "lat"), num(q, "lon"), 5);
        if (p == null) return "{\"place\":null}";
        return "{\"place\":{\"name\":" + str(p.name) + ",\"country\":" + str(p.country) + ",\"state\":" + str(p.state) + "}}";
    }

    // Kein echtes Wetter: Werte aus Breite, Länge, Modell und Uhrzeit berechnet.
    static void weather(HttpExchange ex, Map<String, String> q) throws IOException {
        double lat = num(q, "lat"), lon = num(q, "lon");
        if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) {
            send(ex, 400, "{\"error\":\"coordinates out of range\"}");
            return;
        }
        String model = q.getOrDefault("model", "");
        Place near = nearest(lat, lon, 30);
        ZoneId zone = near != null ? near.zone : ZoneOffset.ofHours((int) Math.round(lon / 15));
        long now = Instant.now().getEpochSecond();
        int offset = zone.getRules().getOffset(Instant.ofEpochSecond(now)).getTotalSeconds();
        double wind = 1.5 + Math.abs(lon * 7 + lat) % 9;
        int id = condition(lat, lon, model, now);
        double temp = temp(lat, model, now, offset);
        StringBuilder json = new StringBuilder();
        json.append("{\"location\":{\"name\":").append(str(near != null ? near.name : ""))
            .append(",\"timezone\":").append(offset).append("},");
        json.append(String.format(Locale.US,
            "\"current\":{\"observedAt\":%d,\"temp\":%.1f,\"feelsLike\":%.1f,\"windSpeed\":%.1f,\"weatherId\":%d,\"condition\":%s,\"description\":%s},",
            now - now % 600, temp, temp - wind * 0.4, wind, id, str(cond(id, now, offset)), str(describe(id))));
        json.append("\"slots\":[");
        long hour = now - now % 3600;
        for (int i = 0; i < 24; i++) {
            long t = hour + i * 3600L;
            int sid = condition(lat, lon, model, t);
            double rain = sid >= 200 && sid < 600 ? 0.4 + (sid % 10) * 0.5 : 0;
            double snow = sid >= 600 && sid < 700 ? 0.6 : 0;
            json.append(i == 0 ? "" : ",").append(String.format(Locale.US,
                "{\"time\":%d,\"temp\":%.1f,\"pop\":%.2f,\"rain3h\":%.1f,\"snow3h\":%.1f,\"weatherId\":%d,\"condition\":%s}",
                t, temp(lat, model, t, offset), rain + snow > 0 ? 0.8 : 0.1, rain, snow, sid, str(cond(sid, t, offset))));
        }
        json.append("],\"days\":[");
        LocalDate today = Instant.ofEpochSecond(now + offset).atZone(ZoneOffset.UTC).toLocalDate();
        for (int d = 0; d < 5; d++) {
            long start = today.plusDays(d).toEpochSecond(java.time.LocalTime.MIDNIGHT, ZoneOffset.UTC) - offset;
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int h = 0; h < 24; h++) {
                double v = temp(lat, model, start + h * 3600L, offset);
                min = Math.min(min, v); max = Math.max(max, v);
            }
            json.append(d == 0 ? "" : ",").append(String.format(Locale.US,
                "{\"date\":\"%s\",\"tempMin\":%.1f,\"tempMax\":%.1f}", today.plusDays(d), min, max));
        }
        send(ex, 200, json.append("]}").toString());
    }

    // Kälter mit der Breite, am Nachmittag am wärmsten; jedes Modell weicht etwas ab.
    static double temp(double lat, String model, long t, int offset) {
        double hour = Math.floorMod(t + offset, 86400L) / 3600.0;
        return 24 - 0.45 * Math.abs(lat) + 5 * Math.sin((hour - 9) / 24 * 2 * Math.PI) + (Math.floorMod(model.hashCode(), 5) - 2) * 0.5;
    }

    static final int[] CONDITIONS = {800, 801, 803, 804, 500, 501, 300, 600, 701, 211};

    static int condition(double lat, double lon, String model, long t) {
        long slot = t / 10800 + Math.round(lat * 10) + Math.round(lon * 10) + model.length();
        return CONDITIONS[(int) Math.floorMod(slot, (long) CONDITIONS.length)];
    }

    static String cond(int id, long t, int offset) {
        long hour = Math.floorMod(t + offset, 86400L) / 3600;
        String kind = id >= 800 ? (id == 800 ? "clear" : "clouds") : id >= 700 ? "fog" : id >= 600 ? "snow" : id >= 300 ? "rain" : "thunder";
        return kind + (hour < 6 || hour >= 21 ? "-night" : "-day");
    }

    static String describe(int id) {
        return switch (id) {
            case 800 -> "Klar";
            case 801 -> "Leicht bewölkt";
            case 803 -> "Stark bewölkt";
            case 804 -> "Bedeckt";
            case 500 -> "Leichter Regen";
            case 501 -> "Regen";
            case 300 -> "Nieselregen";
            case 600 -> "Leichter Schneefall";
            case 701 -> "Dunst";
            default -> "Gewitter";
        };
    }

    // Die Warnung des nächsten bekannten Orts, amtlich oder als Hinweis.
    static String warnings(Map<String, String> q) {
        Place p = nearest(num(q, "lat"), num(q, "lon"), 30);
        String entry = p == null || p.level.isEmpty() ? "" : "{\"title\":" + str(p.title) + ",\"text\":" + str(p.text)
            + ",\"level\":" + str(p.level) + ",\"official\":" + p.official + "}";
        boolean official = p != null && p.official;
        return "{\"official\":[" + (official ? entry : "") + "],\"hints\":[" + (official ? "" : entry) + "]}";
    }

    static String manifest() throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk()));
        return "{\"versionCode\":12,\"versionName\":\"1.2.0\",\"url\":\"https://weather.example/download/"
            + APK_NAME + "\",\"sha256\":\"" + sha + "\"}";
    }

    // Die ausgelieferte Datei: das Ressourcenpaket des Builds, sofern nicht anders gesetzt.
    static byte[] apk() throws IOException {
        return Files.readAllBytes(Path.of(System.getProperty("stub.apk", "target/resources.ap_")));
    }

    static Place nearest(double lat, double lon, double maxKm) {
        Place best = null;
        double bestKm = maxKm;
        for (Place p : PLACES) {
            double dLat = Math.toRadians(p.lat - lat), dLon = Math.toRadians(p.lon - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            double km = 2 * 6371 * Math.asin(Math.sqrt(a));
            if (km <= bestKm) { best = p; bestKm = km; }
        }
        return best;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static double num(Map<String, String> q, String key) {
        try { return Double.parseDouble(q.getOrDefault(key, "")); } catch (NumberFormatException e) { return Double.NaN; }
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
