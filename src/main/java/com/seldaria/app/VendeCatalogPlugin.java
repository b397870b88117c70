/*
 * Connects a web layer to a remote catalog service over HTTPS. Each plugin method checks its
 * arguments against a fixed list of allowed paths and methods, reads the stored connection, and
 * calls exchange on a background executor; it resolves with the HTTP status, the parsed JSON and
 * the origin. Connecting happens in a browser: beginConnection opens the connect page with a hash
 * of a new secret, and a deep link back into the app prompts the web layer to call connection,
 * which saves the catalog id once the server confirms it. Other methods upload prepared media, run
 * on-device text recognition on a prepared page image, and share or copy catalog links.
 */
package com.seldaria.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "VendeCatalog")
public class VendeCatalogPlugin extends Plugin {
    /**
     * Every request URL and the returned results are built from this origin, and the link checks
     * in authorizeSocial and shareLink match against it.
     */
    private static final String ORIGIN = BuildConfig.CATALOG_ORIGIN;
    /**
     * Static, so every plugin instance shares it; at most three ordinary requests or recognitions
     * run at once and the rest queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);
    /**
     * beginConnection and connection both run on this single thread in submission order, so
     * preparing a new secret and checking a connection never overlap each other.
     */
    private static final ExecutorService AUTH_IO = Executors.newSingleThreadExecutor();
    /**
     * Created in load; every method reads and updates the stored connection record through it.
     */
    private CatalogCredentials credentials;

    /**
     * Passes the launching intent through the deep-link handler, so a link that starts the app is
     * handled like one that arrives while the app is running.
     */
    @Override public void load() {
        credentials = new CatalogCredentials(getContext());
        handleOnNewIntent(getActivity().getIntent());
    }

    @Override protected void handleOnResume() {
        // Sends an empty event on every resume, so the web layer can re-check its state after
        // returning from the browser.
        notifyListeners("catalogResume", new JSObject());
    }

    /**
     * Reacts only to the two deep-link hosts. The third argument to notifyListeners keeps each
     * event until a listener is registered, so a link handled during load is not lost before the
     * web layer subscribes.
     */
    @Override protected void handleOnNewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null && "seldaria".equals(uri.getScheme()) && "catalog-connected".equals(uri.getHost())) {
            notifyListeners("catalogResume", new JSObject().put("openCatalog", true), true);
        }
        if (uri != null && "seldaria".equals(uri.getScheme()) && "social-connected".equals(uri.getHost())) notifyListeners("socialResume", new JSObject(), true);
    }

    /**
     * Body of a request run by io; the JSON it returns becomes the call's result.
     */
    private interface Operation { JSONObject run() throws Exception; }

    private void io(PluginCall call, Operation operation) { io(IO, call, operation); }
    /**
     * A returned result always gets the origin added. Any exception is logged and turns into a
     * rejection: IOException, which covers network errors, redirects, oversized or non-JSON
     * responses and error statuses such as the 401 in connection, gets the connectivity message;
     * every other exception, including IllegalArgumentException from the argument checks, gets the
     * generic one. HTTP error statuses do not throw here, so most resolve with their status.
     */
    private void io(ExecutorService executor, PluginCall call, Operation operation) {
        executor.execute(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(operation.run().put("origin", ORIGIN)));
            } catch(Exception error) {
                // Only the exception's class name is recorded, not its message.
                ScheduleStore.get(getContext()).log(null, "catalog_request_failed", error.getClass().getSimpleName());
                call.reject(error instanceof IOException ? "No se pudo conectar con el catálogo. Revisa internet e inténtalo de nuevo." : "No se pudo completar la conexión del catálogo. Inténtalo otra vez.");
            }
        });
    }

    /**
     * Writes two lowercase hex digits per byte. The mask turns a negative byte into 0–255, so -1
     * becomes "ff". A 32-byte SHA-256 digest gives 64 characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for(byte value : bytes) out.append(String.format("%02x", value & 255));
        return out.toString();
    }

    /**
     * Only this hash goes into the browser URL. The raw secret stays on the device and is later
     * sent as the request token.
     */
    private String challenge(String secret) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Any read failure propagates: connection catches it and clears storage, and the other methods
     * reject through io.
     */
    private JSONObject local() throws Exception {
        return credentials.read();
    }

    /**
     * Sends one request with the stored secret as the token header and returns {status, data},
     * where data is the response body parsed as a JSON object. If upload is given it is streamed
     * from the file; otherwise body is written if present.
     */
    private JSONObject exchange(String path, String method, String token, String contentType, byte[] body, File upload) throws Exception {
        URL url = new URL(ORIGIN + path);
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        // Lightweight endpoints get shorter timeouts
        boolean quickAction = path.matches("/api/catalog-ai/(config|campaign|campaigns|retire)") || path.equals("/api/workspace/connection") || path.equals("/api/workspace/session");
        // Redirects are not followed automatically, so the token header is never sent on to
        // another location. Any 3xx status is rejected below.
        connection.setInstanceFollowRedirects(false);
        // Quick paths get 4 s to connect and 6 s to read; everything else gets 15 s and 60 s.
        connection.setConnectTimeout(quickAction ? 4000 : 15000);
        connection.setReadTimeout(quickAction ? 6000 : 60000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Vende-Catalog-Token", token);
        try {
            if (body != null || upload != null) {
                // When both are given, the file wins and its length is used. In fixed-length
                // streaming mode the declared size must match the bytes written, so a file that
                // changes size while being copied makes the request fail.
                long size = upload != null ? upload.length() : body.length;
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                if (upload != null) connection.setRequestProperty("X-File-Size", String.valueOf(size));
                connection.setFixedLengthStreamingMode(size);
                try(OutputStream output = connection.getOutputStream()) {
                    if (upload != null) try(InputStream input = new java.io.FileInputStream(upload)) { PreparedFiles.copy(input, output); }
                    else output.write(body);
                }
            }
            // Statuses of 400 and above are read from the error stream, which may be null. An
            // empty body then fails JSON parsing and becomes an IOException instead of a result
            // with that status.
            int status = connection.getResponseCode();
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (status >= 300 && status < 400) throw new IOException("Unexpected redirect");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (input != null) try {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write, so a response fails as soon as a chunk would take
                    // it past 16 MiB.
                    if (data.size() + read > 16 * 1024 * 1024) throw new IOException("Response too large");
                    data.write(buffer, 0, read);
                }
            } finally { if (input != null) input.close(); }
            JSONObject payload;
            // The body must be a JSON object; an array, plain text or empty body is reported as an
            // invalid response.
            try { payload = new JSONObject(data.toString("UTF-8")); }
            catch(Exception parse) { throw new IOException("Invalid response"); }
            return new JSONObject().put("status", status).put("data", payload);
        } finally {
            // Runs on every path, including failed reads and writes.
            connection.disconnect();
        }
    }

    /**
     * Runs on the auth thread so it cannot overlap a running connection check. The call resolves
     * as pending once the browser opens; the actual result arrives later through the deep link.
     * Unlike io, neither outcome adds the origin or writes to the log.
     */
    @PluginMethod public void beginConnection(PluginCall call) {
        AUTH_IO.execute(() -> {
            try {
                String challenge = challenge(credentials.prepareConnection().getString("secret"));
                String destination = ORIGIN + "/connect-android?scope=workspace&code=" + challenge;
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination)));
                        call.resolve(new JSObject().put("pending", true));
                    } catch(Exception error) { call.reject("No se pudo abrir el navegador para conectar el catálogo."); }
                });
            } catch(Exception error) { call.reject("No se pudo preparar la conexión. Inténtalo de nuevo."); }
        });
    }

    /**
     * Runs on the calling thread without any network access. A read failure resolves as not
     * connected instead of rejecting.
     */
    @PluginMethod public void cachedConnection(PluginCall call) {
        try { call.resolve(JSObject.fromJSONObject(credentials.publicConnection().put("origin", ORIGIN))); }
        catch(Exception error) { call.resolve(new JSObject().put("connected", false)); }
    }

    /**
     * Checks the stored record against the server. Unreadable storage or an empty secret resolves
     * as not connected. A pending record older than 30 minutes (1,800,000 ms) is dropped. A
     * missing createdAt reads as 0, so it always counts as expired.
     */
    @PluginMethod public void connection(PluginCall call) {
        io(AUTH_IO, call, () -> {
            JSONObject stored;
            try { stored = local(); }
            catch(Exception error) { credentials.clear(); return new JSONObject().put("connected", false); }
            if (stored.optString("secret").isEmpty()) return new JSONObject().put("connected", false);
            if (!stored.optBoolean("connected") && System.currentTimeMillis() - stored.optLong("createdAt") > 30 * 60 * 1000) {
                // clearIfCurrent only removes the record if it still holds this secret, so a newer
                // secret from beginConnection is not wiped.
                credentials.clearIfCurrent(stored.getString("secret"));
                return new JSONObject().put("connected", false);
            }
            JSONObject response = exchange("/api/workspace/connection", "GET", stored.getString("secret"), null, null, null);
            JSONObject payload = response.getJSONObject("data");
            // A 401 means the server rejected the secret, so the record is dropped and the
            // server's error text is returned.
            if (response.getInt("status") == 401) {
                credentials.clearIfCurrent(stored.getString("secret"));
                return new JSONObject().put("connected", false).put("error", payload.optString("error"));
            }
            // Any other error status throws, so the call rejects with the connectivity message.
            if (response.getInt("status") >= 400) throw new IOException("Connection unavailable");
            if (payload.optBoolean("connected")) {
                stored.put("connected", true).put("catalogId", payload.getString("id"))
                        .put("owner", payload.optString("owner")).put("email", payload.optString("email"));
                // If the secret was replaced during the request, the confirmation is not saved and
                // the call reports pending instead of the server's payload.
                if (!credentials.saveIfCurrent(stored, stored.getString("secret"))) return new JSONObject().put("connected", false).put("pending", true);
            }
            return payload;
        });
    }

    /**
     * Requires a valid stored catalog id even for the status check. Allows GET /status, POST on
     * the empty path, GET or PUT on the stored id, and POST on its pause path. Any other id is
     * refused.
     */
    private boolean permitted(String path, String method, JSONObject stored) {
        String catalogId = stored.optString("catalogId");
        if (!ScheduleRules.validId(catalogId)) return false;
        return ("/status".equals(path) && "GET".equals(method)) ||
            (path.isEmpty() && "POST".equals(method)) ||
            (path.equals("/" + catalogId) && ("GET".equals(method) || "PUT".equals(method))) ||
            (path.equals("/" + catalogId + "/pause") && "POST".equals(method));
    }

    @PluginMethod public void disconnect(PluginCall call) {
        // Clears only the local record and sends nothing to the server. It runs on the shared
        // pool, not the auth thread.
        io(call, () -> { credentials.clear(); return new JSONObject().put("connected", false); });
    }

    /**
     * An invalid route throws and rejects. A valid route without a connection resolves with a
     * synthetic 401 instead.
     */
    @PluginMethod public void social(PluginCall call) {
        io(call, () -> {
            JSONObject stored = local();
            String path = call.getString("path", "");
            String method = call.getString("method", "GET");
            if (!SocialRoutes.allows(path, method)) throw new IllegalArgumentException("Invalid social route");
            if (!stored.optBoolean("connected")) {
                return new JSONObject().put("status", 401)
                    .put("data", new JSONObject().put("error", "Conecta tu cuenta para consultar las métricas."));
            }
            // GET sends no body even when one is given. Limits count UTF-8 bytes: 120,000 for the
            // schedule path and 20,000 for any other path.
            byte[] body = "GET".equals(method) ? null : call.getString("body", "{}").getBytes(StandardCharsets.UTF_8);
            if (body != null && body.length > ("/publishing/schedule".equals(path) ? 120000 : 20000)) throw new IllegalArgumentException("Social request too large");
            return exchange("/api/android/social" + path, method, stored.getString("secret"), "application/json", body, null);
        });
    }

    /**
     * Runs directly on the pool instead of through io, so results carry no origin, failures are
     * not logged, and its own messages are used. Any status other than 200 rejects.
     */
    @PluginMethod public void authorizeSocial(PluginCall call) {
        IO.execute(() -> {
            try {
                JSONObject stored = local();
                String provider = call.getString("provider", "");
                if (!stored.optBoolean("connected") || !SocialRoutes.provider(provider)) {
                    call.reject("Conecta tu cuenta y elige una red válida.");
                    return;
                }
                byte[] body = new JSONObject().put("provider", provider).toString().getBytes(StandardCharsets.UTF_8);
                JSONObject response = exchange("/api/android/social/authorize", "POST",
                    stored.getString("secret"), "application/json", body, null);
                if (response.getInt("status") != 200) {
                    call.reject("No se pudo iniciar la conexión. Revisa la activación de la red y vuelve a entrar en tu cuenta.");
                    return;
                }
                String destination = response.getJSONObject("data").optString("url", "");
                // Pattern.quote makes the origin match literally, and matches needs the whole
                // string, so only this exact page with a 43-character ticket of letters, digits,
                // "_" or "-" is opened.
                String publicTicket = Pattern.quote(ORIGIN + "/social/connect-android?ticket=") + "[A-Za-z0-9_-]{43}";
                if (!destination.matches(publicTicket)) throw new IOException("Invalid authorization destination");
                // The tab is launched on the UI thread. If launching it throws, a plain view
                // intent is tried before rejecting.
                getActivity().runOnUiThread(() -> {
                    try {
                        new CustomTabsIntent.Builder()
                            .setEphemeralBrowsingEnabled(false)
                            .setShowTitle(true)
                            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                            .build()
                            .launchUrl(getActivity(), Uri.parse(destination));
                        call.resolve(new JSObject().put("pending", true));
                    } catch (Exception error) {
                        try {
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination)));
                            call.resolve(new JSObject().put("pending", true));
                        } catch (Exception fallbackError) {
                            call.reject("No se pudo abrir el navegador para autorizar la red.");
                        }
                    }
                });
            } catch (Exception error) {
                call.reject("No se pudo iniciar la conexión con la red. Revisa internet e inténtalo de nuevo.");
            }
        });
    }

    /**
     * Only the eight listed sub-paths are accepted. config and campaigns are sent as GET without a
     * body; the rest are POST with at most 5 MiB of body. Both an unknown path and a missing
     * connection throw and reject.
     */
    @PluginMethod public void catalogAI(PluginCall call) {
        io(call, () -> {
            JSONObject stored = local();
            String path = call.getString("path", "");
            java.util.List<String> allowed = java.util.Arrays.asList("config", "page", "campaign", "campaigns", "retire", "search", "copy", "check");
            if (!stored.optBoolean("connected") || !allowed.contains(path)) throw new IllegalArgumentException("Invalid catalog analysis request");
            byte[] body = path.equals("config") || path.equals("campaigns") ? null : call.getString("body", "{}").getBytes(StandardCharsets.UTF_8);
            if (body != null && body.length > 5 * 1024 * 1024) throw new IllegalArgumentException("Page too large");
            return exchange("/api/catalog-ai/" + path, path.equals("config") || path.equals("campaigns") ? "GET" : "POST", stored.getString("secret"), "application/json", body, null);
        });
    }

    /**
     * Only the listed routes are allowed. The media route needs a 64-hex-digit hash and a numeric
     * offset, such as /media/<hash>?offset=0. A disallowed route resolves with the same synthetic
     * 401 as a missing connection.
     */
    @PluginMethod public void workspace(PluginCall call) {
        io(call, () -> {
            JSONObject stored = local();
            String path = call.getString("path", "");
            String method = call.getString("method", "GET");
            boolean allowed = (path.isEmpty() && ("GET".equals(method) || "POST".equals(method))) ||
                ("/session".equals(path) && "GET".equals(method)) ||
                (("/catalog".equals(path) || "/logout".equals(path)) && "POST".equals(method)) ||
                (path.matches("/media/[a-f0-9]{64}\\?offset=[0-9]+") && "GET".equals(method));
            if (!allowed || !stored.optBoolean("connected")) {
                return new JSONObject().put("status", 401)
                    .put("data", new JSONObject().put("error", "Conecta tu cuenta para recuperar los productos."));
            }
            byte[] body = "GET".equals(method) ? null : call.getString("body", "{}").getBytes(StandardCharsets.UTF_8);
            if (body != null && body.length > 8 * 1024 * 1024) throw new IllegalArgumentException("Workspace record too large");
            JSONObject response = exchange("/api/workspace" + path, method, stored.getString("secret"), "application/json", body, null);
            // The stored connection may have been replaced while the request was running
            if (!credentials.isCurrent(stored.getString("secret"))) {
                return new JSONObject().put("status", 409)
                    .put("data", new JSONObject().put("error", "La conexión cambió. Vuelve a intentar la sincronización."));
            }
            // Clears only a record that still holds this secret.
            if (response.getInt("status") == 401) credentials.clearIfCurrent(stored.getString("secret"));
            return response;
        });
    }

    /**
     * Route and method are checked by permitted. A refused route resolves with a synthetic 401,
     * and a body over 8 MiB rejects.
     */
    @PluginMethod public void request(PluginCall call) {
        io(call, () -> {
            JSONObject stored = local();
            String path = call.getString("path", "");
            String method = call.getString("method", "GET");
            if (!permitted(path, method, stored)) {
                return new JSONObject().put("status", 401)
                    .put("data", new JSONObject().put("error", "Conecta el catálogo para actualizarlo desde Android."));
            }
            byte[] body = "GET".equals(method) ? null : call.getString("body", "{}").getBytes(StandardCharsets.UTF_8);
            if (body != null && body.length > 8 * 1024 * 1024) throw new IllegalArgumentException("Catalog too large");
            return exchange("/api/android/catalogs" + path, method, stored.getString("secret"), "application/json", body, null);
        });
    }

    /**
     * The id must equal the stored catalog id and the hash must be 64 lowercase hex digits. The
     * file must be 12 bytes to 100 MiB and exactly the size recorded in its metadata. It is sent
     * with the metadata's MIME type and an X-File-Size header.
     */
    @PluginMethod public void upload(PluginCall call) {
        io(call, () -> {
            JSONObject stored = local();
            String catalogId = call.getString("id", "");
            String hash = call.getString("hash", "");
            if (!catalogId.equals(stored.optString("catalogId")) || !ScheduleRules.validId(catalogId) || !hash.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid catalog upload");
            }
            PreparedFiles preparedFiles = new PreparedFiles(getContext());
            String token = call.getString("token");
            File file = preparedFiles.temporary(token);
            JSONObject metadata = preparedFiles.metadata(token);
            if (file.length() < 12 || file.length() > 100 * 1024 * 1024 || file.length() != metadata.getLong("bytes")) {
                throw new IllegalArgumentException("Invalid media size");
            }
            return exchange("/api/android/catalogs/" + catalogId + "/media/" + hash, "PUT", stored.getString("secret"), metadata.getString("mime"), null, file);
        });
    }

    /**
     * Text recognition runs asynchronously. Each listener recycles the bitmap and closes the
     * recognizer after it finishes. The return after process keeps the outer catch for failures
     * that happen before recognition starts.
     */
    @PluginMethod public void recognizeCatalogPage(PluginCall call) {
        IO.execute(() -> {
            Bitmap bitmap = null;
            TextRecognizer recognizer = null;
            try {
                String token = call.getString("token", "");
                PreparedFiles preparedFiles = new PreparedFiles(getContext());
                JSONObject metadata = preparedFiles.metadata(token);
                // Only a finished prepared file with an image MIME type and at most 16 MiB on disk
                // is decoded. A page smaller than 2×2 pixels is rejected.
                if (!metadata.optBoolean("finished") || !metadata.optString("mime").startsWith("image/")) {
                    throw new IOException("Página inválida");
                }
                File file = preparedFiles.temporary(token);
                if (file.length() > 16 * 1024 * 1024) throw new IOException("Página demasiado grande");
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) throw new IOException("No se pudo abrir la página");
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                final Bitmap ownedBitmap = bitmap;
                final TextRecognizer ownedRecognizer = recognizer;
                recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(result -> {
                        try {
                            com.getcapacitor.JSArray blocks = new com.getcapacitor.JSArray();
                            int index = 0;
                            // Lines with no bounding box or only whitespace are skipped without
                            // using an index, so ids stay consecutive. Each box is clamped to the
                            // page and divided by its size. On a page 1000 px wide, left -5 and
                            // right 200 give x 0 and width 0.2. Confidence is always 1.
                            for (Text.TextBlock block : result.getTextBlocks()) {
                                for (Text.Line line : block.getLines()) {
                                    Rect box = line.getBoundingBox();
                                    String text = line.getText();
                                    if (box == null || text.trim().isEmpty()) continue;
                                    // Coordinates are normalized to the page size
                                    blocks.put(new JSObject()
                                        .put("id", "native-" + index++)
                                        .put("text", text)
                                        .put("x", Math.max(0, box.left) / (double) width)
                                        .put("y", Math.max(0, box.top) / (double) height)
                                        .put("width", (Math.min(width, box.right) - Math.max(0, box.left)) / (double) width)
                                        .put("height", (Math.min(height, box.bottom) - Math.max(0, box.top)) / (double) height)
                                        .put("confidence", 1)
                                        .put("source", "ocr"));
                                }
                            }
                            call.resolve(new JSObject().put("blocks", blocks));
                        } catch(Exception error) {
                            call.reject("No se pudo interpretar el texto de esta página.");
                        } finally {
                            ownedBitmap.recycle();
                            ownedRecognizer.close();
                        }
                    })
                    .addOnFailureListener(error -> {
                        ownedBitmap.recycle();
                        ownedRecognizer.close();
                        call.reject("No se pudo reconocer el texto de esta página.");
                    });
                return;
            } catch(Exception error) {
                if (recognizer != null) recognizer.close();
                call.reject("No se pudo reconocer el texto de esta página.");
            }
        });
    }

    /**
     * The URL must be the origin, then /c/, then a 36-character id of hex digits and dashes, with
     * an optional catalog parameter of 1 to 100 characters. It is checked on the calling thread
     * before any UI work.
     */
    @PluginMethod public void shareLink(PluginCall call) {
        String url = call.getString("url", "");
        if (!url.matches(Pattern.quote(ORIGIN) + "/c/[a-f0-9-]{36}(\\?catalog=[A-Za-z0-9-]{1,100})?")) {
            call.reject("Enlace de catálogo inválido.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                if (call.getBoolean("copy", false)) {
                    getContext().getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("Enlace del catálogo", url));
                } else {
                    String text = call.getString("text", url);
                    // Share text that does not contain the checked URL is replaced by the bare
                    // URL.
                    if (!text.contains(url)) text = url;
                    getActivity().startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text)
                        .putExtra(Intent.EXTRA_TITLE, call.getString("title", "Mi catálogo")), "Compartir catálogo"));
                }
                call.resolve();
            } catch(Exception error) {
                call.reject("No se pudo compartir. Prueba con Copiar enlace.");
            }
        });
    }
}
