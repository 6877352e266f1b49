/*
 * Stand-in for the association's servers (the shop, publisher, portal, podcasts and school hosts of
 * the app's URLs), which can't be had here. One HTTPS server on 127.0.0.1:443 answers for all of
 * them with the certificate in server.p12; the JVM reaches it through the hosts file and trusts it
 * through trust.p12. It does the real work on its own data in server-data.json: it checks passwords,
 * Bearer tokens, session cookies and each account's rights, and writes the PDFs, images and media
 * it serves. Nothing is paid unless a test's own call says so (playPurchase, markPaid). start()
 * starts it once per JVM and resets its state; main() runs it on its own.
 */
package org.belrivo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssociationServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static HttpsServer server;
    private static JSONObject data;
    /** Bearer token or session cookie to the account's email. */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Per email, the items the account owns, such as "magazine:{id}" or "podcast-video:{id}". */
    private static final Map<String, Set<String>> bought = new ConcurrentHashMap<>();
    /** Per email, the payments a test marked as paid, in the same item form. */
    private static final Map<String, Set<String>> paid = new ConcurrentHashMap<>();
    private static final Set<String> playTokens = ConcurrentHashMap.newKeySet();
    /** Signed video URLs: signature to video id. */
    private static final Map<String, String> signatures = new ConcurrentHashMap<>();

    private AssociationServer() {}

    /** Starts the server once per JVM and brings its data back to the file's state. */
    public static synchronized void start() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), StandardCharsets.UTF_8));
        sessions.clear(); bought.clear(); paid.clear(); playTokens.clear(); signatures.clear();
        for (JSONObject account : each(data.getJSONArray("accounts"))) {
            Set<String> items = ConcurrentHashMap.newKeySet();
            for (int i = 0; i < account.getJSONArray("bought").length(); i++) items.add(account.getJSONArray("bought").getString(i));
            bought.put(account.getString("email"), items);
            paid.put(account.getString("email"), ConcurrentHashMap.newKeySet());
        }
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/server.p12")) { keys.load(input, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", AssociationServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task); thread.setDaemon(true); return thread; }));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on https://127.0.0.1:443 for " + new String(Files.readAllBytes(Paths.get("stubs/hosts"))).trim());
        Thread.currentThread().join();
    }

    /** A Google Play purchase token that Play reports as paid. */
    public static void playPurchase(String token) { playTokens.add(token); }

    /** A card payment of the account, such as "membership:{id}" or "magazine:{issue id}", confirmed as paid. */
    public static void markPaid(String email, String item) { paid.get(email).add(item); }

    /** The account id that PlayBilling attaches to purchases. */
    public static String playAccount(String uid) throws Exception {
        StringBuilder value = new StringBuilder();
        for (byte next : MessageDigest.getInstance("SHA-256").digest(("org.belrivo.app:" + uid).getBytes(StandardCharsets.UTF_8))) value.append(String.format("%02x", next & 255));
        return value.toString();
    }

    private static void handle(HttpExchange exchange) {
        try {
            route(exchange);
        } catch (Exception exception) {
            try { reply(exchange, 500, new JSONObject().put("message", "Erreur du serveur.")); } catch (Exception ignored) {}
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher match;
        if (path.equals("/api/mobile/login")) {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject account = account(body.optString("email"));
            if (account == null || !account.getString("password").equals(body.optString("password"))) {
                reply(exchange, 401, new JSONObject().put("message", "Adresse e-mail ou mot de passe incorrect."));
                return;
            }
            String token = UUID.randomUUID().toString(), cookie = "belrivo_session=" + UUID.randomUUID();
            sessions.put(token, account.getString("email"));
            sessions.put(cookie, account.getString("email"));
            reply(exchange, 200, new JSONObject().put("token", token).put("uid", account.getString("uid"))
                .put("email", account.getString("email")).put("cookie", cookie));
        } else if ((match = Pattern.compile("/api/covers/(\\d+)").matcher(path)).matches()) {
            JSONArray colour = data.getJSONObject("covers").optJSONArray(match.group(1));
            if (colour == null) reply(exchange, 404, new JSONObject().put("message", "Pas de couverture."));
            else send(exchange, 200, "image/png", png(new Color(colour.getInt(0), colour.getInt(1), colour.getInt(2))), null);
        } else if ((match = Pattern.compile("/api/podcast-videos/([a-z0-9-]+)/file").matcher(path)).matches()) {
            // Signed URLs need no token, as a download manager or a player fetches them.
            if (!match.group(1).equals(signatures.get(query.getOrDefault("signature", "")))) reply(exchange, 403, new JSONObject().put("message", "Lien expiré."));
            else send(exchange, 200, "video/mp4", new byte[find("videos", match.group(1)).getInt("size")], null);
        } else if (path.startsWith("/documents/") || path.equals("/api/mobile/work")) {
            JSONObject account = account(sessions.get(cookie(exchange)));
            JSONObject document = path.equals("/api/mobile/work") ? find("works", query.getOrDefault("id", "")) : null;
            for (JSONObject item : each(data.getJSONArray("courseDocuments"))) if (item.getString("path").equals(path)) document = item;
            if (account == null) reply(exchange, 403, new JSONObject().put("message", "Session expirée."));
            else if (document == null) reply(exchange, 404, new JSONObject().put("message", "Document introuvable."));
            else send(exchange, 200, document.getString("type"), content(document.getString("type"), path), document.optString("disposition", null));
        } else {
            JSONObject account = account(sessions.get(bearer(exchange)));
            if (account == null) reply(exchange, 401, new JSONObject().put("message", "Session expirée. Reconnecte-toi."));
            else authorized(exchange, account, method, path, query);
        }
    }

    private static void authorized(HttpExchange exchange, JSONObject account, String method, String path, Map<String, String> query) throws Exception {
        String email = account.getString("email");
        Set<String> owned = bought.get(email);
        Matcher match;
        if (path.equals("/api/magazines")) {
            JSONArray issues = new JSONArray(), purchased = new JSONArray();
            if (account.getBoolean("reader")) for (JSONObject issue : each(data.getJSONArray("issues"))) {
                issues.put(new JSONObject().put("id", issue.getString("id")).put("title", issue.getString("title")).put("issue_number", issue.getString("issue_number")));
                if (owned.contains("magazine:" + issue.getString("id"))) purchased.put(issue.getString("id"));
            }
            reply(exchange, 200, new JSONObject().put("issues", issues).put("purchased", purchased).put("downloadIncluded", account.getBoolean("downloadIncluded")));
        } else if ((match = Pattern.compile("/api/magazines/([a-f0-9-]{36})/file").matcher(path)).matches()) {
            JSONObject issue = find("issues", match.group(1));
            if (issue == null) reply(exchange, 404, new JSONObject().put("message", "Numéro introuvable."));
            else if (!account.getBoolean("reader") || ("1".equals(query.get("download")) && !entitled(account, "magazine:" + issue.getString("id")))) reply(exchange, 403, new JSONObject().put("message", "Accès refusé."));
            else send(exchange, 200, "application/pdf", pdf(issue.getString("title"), issue.getInt("pages")), null);
        } else if (path.equals("/api/google-play/prepare")) {
            String kind = query.getOrDefault("kind", ""), id = query.getOrDefault("id", "");
            String item = (kind.equals("podcast") ? "podcast-video:" : "magazine:") + id;
            boolean included = kind.equals("podcast") ? find("videos", id) != null && find("videos", id).getBoolean("downloadIncluded") : account.getBoolean("downloadIncluded");
            reply(exchange, 200, new JSONObject().put("status", included || owned.contains(item) ? "paid" : "unpaid")
                .put("productId", product(kind, id)).put("accountId", playAccount(account.getString("uid"))).put("available", data.getBoolean("playAvailable")));
        } else if (path.equals("/api/google-play/verify")) {
            JSONObject body = body(exchange);
            String item = null;
            for (JSONObject issue : each(data.getJSONArray("issues"))) if (product("magazine", issue.getString("id")).equals(body.optString("productId"))) item = "magazine:" + issue.getString("id");
            for (JSONObject video : each(data.getJSONArray("videos"))) if (product("podcast", video.getString("id")).equals(body.optString("productId"))) item = "podcast-video:" + video.getString("id");
            boolean confirmed = item != null && playTokens.contains(body.optString("purchaseToken"));
            if (confirmed) owned.add(item);
            reply(exchange, 200, new JSONObject().put("status", confirmed ? "paid" : "pending"));
        } else if (path.equals("/api/podcast-videos")) {
            JSONArray videos = new JSONArray();
            for (JSONObject video : each(data.getJSONArray("videos"))) videos.put(new JSONObject(video.toString()).put("purchased", owned.contains("podcast-video:" + video.getString("id"))));
            reply(exchange, 200, new JSONObject().put("hasAccess", account.getBoolean("reader")).put("videos", account.getBoolean("reader") ? videos : new JSONArray()));
        } else if (path.equals("/api/podcasts")) {
            reply(exchange, 200, new JSONObject().put("hasAccess", account.getBoolean("reader")).put("episodes", account.getBoolean("reader") ? data.getJSONArray("episodes") : new JSONArray()));
        } else if ((match = Pattern.compile("/api/podcast-videos/([a-z0-9-]+)/session").matcher(path)).matches() && method.equals("POST")) {
            JSONObject video = find("videos", match.group(1));
            if (video == null || !account.getBoolean("reader") || ("1".equals(query.get("download")) && !video.getBoolean("downloadIncluded") && !owned.contains("podcast-video:" + video.getString("id")))) {
                reply(exchange, 403, new JSONObject().put("message", "Téléchargement non acheté pour ce compte."));
                return;
            }
            String signature = UUID.randomUUID().toString();
            signatures.put(signature, video.getString("id"));
            reply(exchange, 200, new JSONObject().put("url", "https://podcasts.example/api/podcast-videos/" + video.getString("id") + "/file?signature=" + signature));
        } else if ((match = Pattern.compile("/api/podcasts/([a-f0-9-]{36})/file").matcher(path)).matches() && find("episodes", match.group(1)) != null && account.getBoolean("reader")) {
            send(exchange, 200, "audio/mpeg", new byte[1024], null);
        } else if (path.equals("/api/events-gallery/session") && method.equals("POST")) {
            if (!account.getBoolean("gallery")) { reply(exchange, 403, new JSONObject().put("message", "Galerie réservée.")); return; }
            exchange.getResponseHeaders().add("Set-Cookie", "ignis_events_gallery=" + UUID.randomUUID() + "; Path=/; Secure; HttpOnly");
            reply(exchange, 200, new JSONObject().put("status", "ok"));
        } else if (path.equals("/api/events-gallery/catalog") && account.getBoolean("gallery")) {
            reply(exchange, 200, data.getJSONObject("gallery"));
        } else if ((match = Pattern.compile("/api/(magazines|podcast-videos)/([a-z0-9-]+)/purchase|/api/magazines/(subscription)|/api/(tickets|membership)/confirm").matcher(path)).matches()) {
            JSONObject body = body(exchange);
            String item = match.group(1) != null ? (match.group(1).equals("magazines") ? "magazine:" : "podcast-video:") + match.group(2)
                : match.group(3) != null ? "subscription:" + body.optString("subscriptionId")
                : match.group(4).equals("tickets") ? "ticket:" + body.optString("ticketCode") : "membership:" + body.optString("membershipId");
            boolean confirmed = paid.get(email).contains(item);
            if (confirmed) owned.add(item);
            reply(exchange, 200, new JSONObject().put("status", confirmed ? "paid" : "pending"));
        } else {
            reply(exchange, 404, new JSONObject().put("message", "Introuvable."));
        }
    }

    private static boolean entitled(JSONObject account, String item) throws Exception {
        return account.getBoolean("downloadIncluded") || bought.get(account.getString("email")).contains(item);
    }

    private static String product(String kind, String id) {
        return (kind.equals("podcast") ? "podcast_offline_" : "magazine_offline_") + id.replace('-', '_');
    }

    private static JSONObject account(String email) throws Exception {
        for (JSONObject account : each(data.getJSONArray("accounts"))) if (account.getString("email").equalsIgnoreCase(email == null ? "" : email)) return account;
        return null;
    }

    private static JSONObject find(String list, String id) throws Exception {
        for (JSONObject item : each(data.getJSONArray(list))) if (item.getString("id").equals(id)) return item;
        return null;
    }

    private static Iterable<JSONObject> each(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.optJSONObject(i));
        return items;
    }

    private static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    private static String cookie(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Cookie");
        return value == null ? "" : value.trim();
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws Exception {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String disposition) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (disposition != null) exchange.getResponseHeaders().set("Content-Disposition", disposition);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static byte[] content(String type, String name) throws Exception {
        if (type.equals("application/pdf")) return pdf(name, 1);
        if (type.startsWith("image/")) return png(new Color(30, 120, 90));
        return ("Document " + name).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(Color colour) throws Exception {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) for (int y = 0; y < 80; y++) image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    /** A real PDF of plain A4 pages, each naming its title and number. */
    static byte[] pdf(String title, int pages) {
        StringBuilder kids = new StringBuilder();
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", "",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        for (int page = 1; page <= pages; page++) {
            String text = "BT /F1 18 Tf 72 760 Td (" + title.replaceAll("[^A-Za-z0-9 ]", " ") + " - page " + page + ") Tj ET";
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + objects.size() + " 0 R >>");
            kids.append(objects.size()).append(" 0 R ");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
