/*
 * Drives the VendeCatalog plugin through the WebPage harness under Robolectric. Each test calls a
 * plugin method by name with JSON options and checks the JSON reply, the intents the page started,
 * or the error text it reported. Account state lives in CatalogCredentials and in the stub catalog
 * server, so the proxy tests connect first, either with page.connect() or by calling
 * beginConnection and then browsing the connect URL. Several tests call page.started() once
 * beforehand so that the next call's first entry is the intent under test.
 */
package com.seldaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.seldaria.stubs.CatalogServer;
import com.sun.net.httpserver.HttpContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android framework on the JVM, so contexts, intents, the clipboard and
 * activities behave as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogAccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh page.
     */
    private final WebPage page = WebPage.open();

    /**
     * Builds a JSONObject from alternating key/value arguments; for example options("path",
     * "/insights", "method", "GET") gives {"path":"/insights","method":"GET"}. An odd count fails
     * with ArrayIndexOutOfBoundsException on pairs[index + 1], and a key that is not a String
     * fails with ClassCastException.
     */
    private static JSONObject options(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) out.put((String) pairs[index], pairs[index + 1]);
        return out;
    }

    @Test public void connectsReportsAndDisconnectsTheAccount() throws Exception {
        // beginConnection replies pending at once and stores a fresh secret in CatalogCredentials,
        // which the next line reads back.
        assertTrue(page.data("VendeCatalog", "beginConnection", new JSONObject()).getBoolean("pending"));
        String secret = new CatalogCredentials(context).read().getString("secret");
        // The first intent the page started is the browser view carrying the connect URL.
        String url = page.started().get(0).getDataString();
        // The URL carries only the hex SHA-256 of the UTF-8 secret, so the secret itself never
        // appears in it.
        assertEquals("https://catalog.example/connect-android?scope=workspace&code="
            + VendeCatalogPlugin.hex(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8))), url);
        // Browsing the URL lets the stub server register that digest, which is what makes the
        // connection check below succeed.
        assertEquals(200, WebPage.browse(url));
        // connection asks the server and reports the owner bound to the secret.
        JSONObject connection = page.data("VendeCatalog", "connection", new JSONObject());
        assertTrue(connection.getBoolean("connected"));
        assertEquals("tienda-ana", connection.getString("owner"));
        // cachedConnection reports the account's email and catalog id; that id is the only path
        // the request proxy accepts in a later test.
        JSONObject cached = page.data("VendeCatalog", "cachedConnection", new JSONObject());
        assertEquals("ana@catalog.example", cached.getString("email"));
        assertEquals("catalogo-ana-01", cached.getString("id"));
        page.data("VendeCatalog", "disconnect", new JSONObject());
        // After disconnect the cached account reports not connected.
        assertFalse(page.data("VendeCatalog", "cachedConnection", new JSONObject()).getBoolean("connected"));
    }

    /**
     * Covers both ways a pending secret is dropped: the server refuses it, or it is older than the
     * local limit.
     */
    @Test public void aTokenTheServerDoesNotKnowOrAnExpiredOneIsCleared() throws Exception {
        // beginConnection without browsing leaves the server unaware of the digest.
        page.data("VendeCatalog", "beginConnection", new JSONObject());
        JSONObject refused = page.data("VendeCatalog", "connection", new JSONObject());
        assertFalse(refused.getBoolean("connected"));
        assertFalse(refused.getString("error").isEmpty());
        // optString returns "" for a missing key, so this checks that the refused secret was
        // removed from storage.
        assertEquals("", new CatalogCredentials(context).read().optString("secret"));
        // A secret pending for over 30 minutes expires without asking the server.
        page.data("VendeCatalog", "beginConnection", new JSONObject());
        CatalogCredentials credentials = new CatalogCredentials(context);
        // Backdates createdAt by 31 × 60,000 = 1,860,000 ms, one minute past the 30-minute limit.
        credentials.save(credentials.read().put("createdAt", System.currentTimeMillis() - 31 * 60_000));
        // No error key means the expiry was decided locally, without a server refusal.
        assertFalse(page.data("VendeCatalog", "connection", new JSONObject()).has("error"));
        assertEquals("", credentials.read().optString("secret"));
    }

    /**
     * Each proxy (social, request, catalogAI, upload, workspace) reaches the stub server with the
     * stored token.
     */
    @Test public void proxiesReachTheirRoutesWithTheToken() throws Exception {
        // Without an account the proxy still resolves and carries the 401 in its reply instead of
        // failing the call.
        JSONObject unconnected = page.data("VendeCatalog", "social", options("path", "/insights", "method", "GET"));
        assertEquals(401, unconnected.getInt("status"));
        page.connect();
        // The posted body is stored by the server and returned by the GET on /insights, whose
        // first item then shows 12 views.
        JSONObject posted = page.data("VendeCatalog", "social", options("path", "/insights/import", "method", "POST", "body", "{\"views\":12}"));
        assertEquals(200, posted.getInt("status"));
        JSONObject insights = page.data("VendeCatalog", "social", options("path", "/insights", "method", "GET")).getJSONObject("data");
        assertEquals(12, insights.getJSONArray("items").getJSONObject(0).getInt("views"));
        // A path outside the social routes is rejected as a call error rather than forwarded.
        assertEquals("No se pudo completar la conexión del catálogo. Inténtalo otra vez.",
            page.error("VendeCatalog", "social", options("path", "/admin", "method", "GET")));
        // The request proxy is scoped to the connected catalog id: the account's own id gets 200,
        // another id gets 401.
        assertEquals(200, page.data("VendeCatalog", "request", options("path", "/catalogo-ana-01", "method", "PUT", "body", "{\"name\":\"Ana\"}")).getInt("status"));
        assertEquals("Ana", page.data("VendeCatalog", "request", options("path", "/catalogo-ana-01", "method", "GET")).getJSONObject("data").getString("name"));
        assertEquals(401, page.data("VendeCatalog", "request", options("path", "/otro-catalogo", "method", "GET")).getInt("status"));
        // catalogAI takes a path without a leading slash.
        assertEquals(200, page.data("VendeCatalog", "catalogAI", options("path", "config")).getInt("status"));
        // upload: a finished prepared file is kept under its hash and read back through workspace.
        byte[] photo = "0123456789abcdef-photo".getBytes(StandardCharsets.UTF_8);
        String token = page.prepare(photo, "image/jpeg", 8);
        // The hash is computed from the prepared file on the device; upload sends it with the
        // token and the workspace media route uses it.
        String hash = PreparedFiles.digest(new PreparedFiles(context).temporary(token));
        assertEquals(200, page.data("VendeCatalog", "upload", options("id", "catalogo-ana-01", "hash", hash, "token", token)).getInt("status"));
        // The 22-byte photo comes back in one read from offset 0, encoded as NO_WRAP Base64.
        JSONObject media = page.data("VendeCatalog", "workspace", options("path", "/media/" + hash + "?offset=0", "method", "GET")).getJSONObject("data");
        assertEquals(android.util.Base64.encodeToString(photo, android.util.Base64.NO_WRAP), media.getString("base64"));
        // logout ends the token at the server; the next 401 clears the stored account.
        page.data("VendeCatalog", "workspace", options("path", "/logout", "method", "POST"));
        // The first 401 after logout is what clears the stored account checked on the next line.
        assertEquals(401, page.data("VendeCatalog", "workspace", options("path", "/session", "method", "GET")).getInt("status"));
        assertFalse(page.data("VendeCatalog", "cachedConnection", new JSONObject()).getBoolean("connected"));
    }

    /**
     * authorizeSocial may open only a ticket URL on the catalog host; any other URL the server
     * returns is refused.
     */
    @Test public void authorizeSocialOpensOnlyATicketUrl() throws Exception {
        page.connect();
        // Clears the intents started by connect.
        page.started();
        assertTrue(page.data("VendeCatalog", "authorizeSocial", options("provider", "meta")).getBoolean("pending"));
        List<Intent> opened = page.started();
        // Host and path are fixed, and the ticket is limited to URL-safe Base64 characters with a
        // fixed length of 43.
        assertTrue(opened.get(0).getDataString().matches("https://catalog\\.example/social/connect-android\\?ticket=[A-Za-z0-9_-]{43}"));
        // Adds a handler to the running stub server that answers the authorize route with a URL on
        // another host.
        HttpContext other = CatalogServer.start().createContext("/api/android/social/authorize", exchange -> {
            byte[] body = "{\"url\":\"https://elsewhere.example/social/connect-android?ticket=x\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The finally block removes the handler even when an assertion fails, so later tests see
        // the usual server answer.
        try {
            assertEquals("No se pudo iniciar la conexión con la red. Revisa internet e inténtalo de nuevo.",
                page.error("VendeCatalog", "authorizeSocial", options("provider", "meta")));
            // The refused URL is never opened.
            assertTrue(page.started().isEmpty());
        } finally { CatalogServer.start().removeContext(other); }
    }

    @Test public void shareLinkCopiesOrSharesOnlyCatalogLinks() throws Exception {
        String link = "https://catalog.example/c/0123456789abcdef0123456789abcdef0123";
        // With copy true, the link goes to the clipboard.
        page.data("VendeCatalog", "shareLink", options("url", link, "copy", true));
        assertEquals(link, context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // With text and no copy flag, the link is offered through a chooser.
        page.data("VendeCatalog", "shareLink", options("url", link, "text", "Mira mi catálogo"));
        Intent chooser = page.started().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped send intent's EXTRA_TEXT is the link alone; the text option is not part of
        // it.
        assertEquals(link, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // A link on any other host is refused with an error.
        assertEquals("Enlace de catálogo inválido.", page.error("VendeCatalog", "shareLink", options("url", "https://elsewhere.example/c/x")));
    }

    @Test public void deepLinksAndResumesRaiseTheirEvents() throws Exception {
        // addListener is posted, and its call id is later passed to reply to read the latest event
        // sent to that listener.
        String catalog = page.post("VendeCatalog", "addListener", options("eventName", "catalogResume"));
        String social = page.post("VendeCatalog", "addListener", options("eventName", "socialResume"));
        // newIntent delivers the deep link to the running activity, as when the app is already
        // open.
        page.activity.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("seldaria://catalog-connected")));
        assertTrue(page.reply(catalog).getJSONObject("data").getBoolean("openCatalog"));
        page.activity.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("seldaria://social-connected")));
        assertTrue(page.reply(social).getBoolean("success"));
        // A plain resume raises catalogResume again, this time without openCatalog.
        page.resume();
        assertFalse(page.reply(catalog).getJSONObject("data").has("openCatalog"));
        // A deep link that cold-starts the app keeps its event until the page listens.
        WebPage cold = WebPage.open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("seldaria://social-connected")));
        assertTrue(cold.reply(cold.post("VendeCatalog", "addListener", options("eventName", "socialResume"))).getBoolean("success"));
    }
}
