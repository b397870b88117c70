/*
 * Stand-in for the app's backend at https://catalog.example, which this machine cannot reach: a
 * small HTTPS server on 127.0.0.1:443. The app reaches it by settings only (a hosts file and a trust
 * store, given to the JVM by the pom), never by a changed origin. It does the server's real work for
 * one stand-in account: confirming connection codes, checking tokens, keeping what is posted, media
 * by hash, social tickets, and a plain stand-in for the AI page reader.
 */
package com.seldaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes every request through one handler, run on a pool of four threads, against state held by a
 * single CatalogServer made at the first start; later calls to start return the same server, so
 * codes, kept bodies, posts and media last for the whole process. The sign-in GET records the
 * 64-hex code from its query, and each /api/ call must then send a token whose SHA-256 hex is
 * among those codes, or it gets 401; logout drops that code again. Media uploads are checked
 * against their hash and size, and downloads come back as base64 in slices of at most 192 KiB,
 * with next giving the offset of the following slice. Any other PUT stores its JSON by path and a
 * POST appends it with an id; a GET returns what was put at that path, or else lists what was
 * posted at that path or below it. An exception in the handler becomes a 500 reply with an error
 * message.
 */
public final class CatalogServer {
    public static final String ORIGIN = "https://catalog.example";
    /** The one stand-in account that signs in at /connect-android. */
    static final String OWNER = "tienda-ana", EMAIL = "ana@catalog.example", CATALOG = "catalogo-ana-01";
    private static final Pattern PRICE = Pattern.compile("\\$\\s*([0-9]{1,3}(?:[.,][0-9]{3})+|[0-9]+)");

    private static HttpsServer server;
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> kept = new ConcurrentHashMap<>();
    private final List<String[]> posted = new ArrayList<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();

    /** Starts the server once per process; returns it so a caller can add contexts. */
    public static synchronized HttpsServer start() throws Exception {
        if (server != null) return server;
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        // Under Robolectric, SunJSSE's server fails on Conscrypt's EC parameters; Conscrypt serves.
        SSLContext context = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer created;
        try { created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); }
        catch (BindException taken) { throw new IllegalStateException("127.0.0.1:443 is taken: is another start running?", taken); }
        created.setHttpsConfigurator(new HttpsConfigurator(context));
        created.setExecutor(Executors.newFixedThreadPool(4));
        CatalogServer state = new CatalogServer();
        created.createContext("/", exchange -> {
            try { state.handle(exchange); }
            catch (Exception error) { reply(exchange, 500, error("Error del servidor: " + error)); }
            finally { exchange.close(); }
        });
        created.start();
        return server = created;
    }

    static String sha256(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private void handle(HttpExchange exchange) throws Exception {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath(), method = exchange.getRequestMethod(), query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) { input.transferTo(read); }
        byte[] body = read.toByteArray();
        if (path.equals("/connect-android") && method.equals("GET")) {
            // The sign-in page: the person signs in, and the code the app sent is confirmed.
            Matcher code = Pattern.compile("(?:^|&)code=([a-f0-9]{64})(?:&|$)").matcher(query);
            if (!query.contains("scope=workspace") || !code.find()) { reply(exchange, 400, error("Enlace de conexión inválido.")); return; }
            confirmed.add(code.group(1));
            reply(exchange, 200, new JSONObject().put("confirmed", true).put("owner", OWNER));
            return;
        }
        if (!path.startsWith("/api/")) { reply(exchange, 404, error("No encontrado.")); return; }
        String token = exchange.getRequestHeaders().getFirst("X-Vende-Catalog-Token");
        String code = token == null ? "" : sha256(token.getBytes(StandardCharsets.UTF_8));
        if (!confirmed.contains(code)) { reply(exchange, 401, error("Tu sesión no es válida. Vuelve a conectar tu cuenta.")); return; }
        JSONObject json = body.length == 0 || method.equals("PUT") && path.contains("/media/") ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        Matcher upload = Pattern.compile("/api/android/catalogs/([^/]+)/media/([a-f0-9]{64})").matcher(path);
        Matcher download = Pattern.compile("/api/workspace/media/([a-f0-9]{64})").matcher(path);
        if (path.equals("/api/workspace/connection") && method.equals("GET")) {
            reply(exchange, 200, new JSONObject().put("connected", true).put("id", CATALOG).put("owner", OWNER).put("email", EMAIL));
        } else if (path.equals("/api/workspace/logout") && method.equals("POST")) {
            confirmed.remove(code);
            reply(exchange, 200, new JSONObject().put("loggedOut", true));
        } else if (path.equals("/api/android/social/authorize") && method.equals("POST")) {
            byte[] ticket = new byte[32];
            new SecureRandom().nextBytes(ticket);
            reply(exchange, 200, new JSONObject().put("provider", json.optString("provider"))
                .put("url", ORIGIN + "/social/connect-android?ticket=" + Base64.getUrlEncoder().withoutPadding().encodeToString(ticket)));
        } else if (upload.matches() && method.equals("PUT")) {
            String size = exchange.getRequestHeaders().getFirst("X-File-Size");
            if (!upload.group(1).equals(CATALOG)) reply(exchange, 403, error("Catálogo ajeno."));
            else if (!sha256(body).equals(upload.group(2)) || !String.valueOf(body.length).equals(size)) reply(exchange, 400, error("El archivo no coincide con su huella."));
            else { media.put(upload.group(2), body); reply(exchange, 200, new JSONObject().put("hash", upload.group(2)).put("bytes", body.length)); }
        } else if (download.matches() && method.equals("GET")) {
            byte[] stored = media.get(download.group(1));
            Matcher offset = Pattern.compile("(?:^|&)offset=([0-9]+)").matcher(query);
            int from = offset.find() ? Integer.parseInt(offset.group(1)) : 0;
            if (stored == null || from > stored.length) { reply(exchange, 404, error("Archivo no disponible.")); return; }
            int to = Math.min(stored.length, from + 192 * 1024);
            reply(exchange, 200, new JSONObject().put("base64", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(stored, from, to)))
                .put("next", to).put("bytes", stored.length));
        } else if (path.equals("/api/catalog-ai/page") && method.equals("POST")) {
            reply(exchange, 200, new JSONObject().put("products", products(json.optJSONArray("blocks"))));
        } else if (method.equals("PUT")) {
            kept.put(path, json);
            reply(exchange, 200, json);
        } else if (method.equals("POST")) {
            if (!json.has("id")) json.put("id", UUID.randomUUID().toString());
            synchronized (posted) { posted.add(new String[] { path, json.toString() }); }
            reply(exchange, 200, json);
        } else if (kept.containsKey(path)) {
            reply(exchange, 200, kept.get(path));
        } else {
            // A collection: everything posted at this route or below it.
            JSONArray items = new JSONArray();
            synchronized (posted) { for (String[] item : posted) if (item[0].equals(path) || item[0].startsWith(path + "/")) items.put(new JSONObject(item[1])); }
            reply(exchange, 200, new JSONObject().put("items", items));
        }
    }

    /** The AI reader's stand-in: one product per block that holds a price (its last), at that block. */
    private static JSONArray products(JSONArray blocks) throws Exception {
        JSONArray out = new JSONArray();
        for (int index = 0; blocks != null && index < blocks.length(); index++) {
            JSONObject block = blocks.getJSONObject(index);
            Matcher price = PRICE.matcher(block.optString("text"));
            if (!price.find()) continue;
            String name = block.optString("text").substring(0, price.start()).trim(), amount = price.group(1);
            while (price.find()) amount = price.group(1);
            out.put(new JSONObject().put("name", name.isEmpty() ? block.optString("text") : name)
                .put("price", Long.parseLong(amount.replaceAll("[.,]", "")))
                .put("imageRegion", new JSONObject().put("x", block.optDouble("x")).put("y", block.optDouble("y"))
                    .put("width", block.optDouble("width")).put("height", block.optDouble("height")))
                .put("analyzerId", "catalog-ai-stand-in"));
        }
        return out;
    }
}
