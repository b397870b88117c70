/*
 * Chooses how a scheduled piece is handed to a social app. Destinations map to Android package
 * names by prefix, and provider chooses a PublishProvider implementation in a fixed order. It also
 * reports which apps are installed and runs feed diagnostics. TikTok resolves to one of two
 * packages, preferring com.zhiliaoapp.musically when it is installed.
 */
package com.seldaria.app;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.json.JSONObject;

public final class SocialPublishProviders {
    /**
     * Matching is by prefix, so instagram-post and instagram-story share one package. Any
     * destination that matches none of the prefixes throws. The second TikTok package is returned
     * without checking that it is installed.
     */
    public static String packageFor(Context context, String destination) {
        if (destination.startsWith("instagram")) return "com.instagram.android";
        if (destination.startsWith("facebook")) return "com.facebook.katana";
        if (destination.startsWith("tiktok")) return WhatsAppCapabilities.installed(context, "com.zhiliaoapp.musically") ? "com.zhiliaoapp.musically" : "com.ss.android.ugc.trill";
        throw new IllegalArgumentException("Destino inválido.");
    }

    /**
     * Order matters: a fallback launch always gets the plain Android share sheet. Stories use
     * the Meta provider only when the media is short enough.
     */
    public static PublishProvider provider(Context context, String destination, String packageName, JSONObject job, Uri uri, boolean fallback) {
        if (!fallback && destination.equals("whatsapp-status")) return packageName.equals(WhatsAppBusinessProvider.BUSINESS) ? new WhatsAppBusinessProvider() : new WhatsAppStatusProvider();
        // Stories go to MetaStoryProvider only when shortStory accepts the media; longer videos
        // fall through to the feed check and then to the share sheet.
        if (!fallback && (destination.equals("instagram-story") || destination.equals("facebook-story")) && shortStory(context, job, uri)) return new MetaStoryProvider(destination.startsWith("instagram"));
        if (!fallback && FeedRouteRules.supports(destination)) return new FeedShareProvider(destination, null);
        return new AndroidShareProvider(packageName);
    }

    /**
     * Non-video media always counts as short, and videos must last at most 20,000 ms. Any failure
     * counts as not short, including a missing duration, where parseLong fails on null.
     */
    private static boolean shortStory(Context context, JSONObject job, Uri uri) {
        if (!job.optString("mime").startsWith("video/")) return true;
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try { metadata.setDataSource(context, uri); long durationMs = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); return durationMs <= 20_000L; }
        catch (Exception ignored) { return false; }
        finally { try { metadata.release(); } catch (Exception ignored) {} }
    }

    /**
     * tiktok is true when either package is installed, and tiktokDirectStory is always false.
     */
    public static JSONObject capabilities(Context context) throws Exception {
        return new JSONObject()
                .put("instagram", WhatsAppCapabilities.installed(context, "com.instagram.android"))
                .put("facebook", WhatsAppCapabilities.installed(context, "com.facebook.katana"))
                .put("tiktok", WhatsAppCapabilities.installed(context, "com.zhiliaoapp.musically") || WhatsAppCapabilities.installed(context, "com.ss.android.ugc.trill"))
                .put("metaStoriesConfigured", MetaStoryProvider.configured())
                .put("tiktokDirectStory", false);
    }

    public static JSONObject feedDiagnostics(Context context) throws Exception {
        JSONObject result = new JSONObject();
        String[] destinations = {"instagram-post", "facebook-post"};
        // Destinations whose app is not installed are left out of the result rather than reported
        // as false.
        for (String destination : destinations) if (WhatsAppCapabilities.installed(context, FeedRouteRules.packageName(destination))) result.put(destination, new FeedShareProvider(destination, null).diagnostics(context));
        return result;
    }
}
