/*
 * Builds an Instagram or Facebook story share intent for a prepared media URI. available and
 * prepare both require configured, which accepts META_APP_ID only as 5 to 30 digits. The ID
 * travels as an extra whose key differs between the two apps.
 */
package com.seldaria.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public final class MetaStoryProvider implements PublishProvider {
    private static final String META_APP_ID = "0000000000000000";
    private final boolean instagram;
    public MetaStoryProvider(boolean instagram) { this.instagram = instagram; }
    @Override public String id() { return instagram ? "instagram-story" : "facebook-story"; }
    public String packageName() { return instagram ? "com.instagram.android" : "com.facebook.katana"; }
    public static boolean configured() {
        return META_APP_ID.matches("[0-9]{5,30}");
    }
    private Intent base() {
        return new Intent(instagram ? "com.instagram.share.ADD_TO_STORY" : "com.facebook.stories.ADD_TO_STORY")
            .setPackage(packageName());
    }
    @Override public boolean available(Context context, String mime) {
        // Also needs an activity in the chosen package that handles the add-to-story action for
        // this MIME type.
        return configured() && base().setType(mime).resolveActivity(context.getPackageManager()) != null;
    }
    @Override public Intent prepare(Context context, JSONObject item, Uri uri) throws Exception {
        if (!configured())
            throw new IllegalStateException("El acceso directo a Historias aún no está conectado.");
        Intent intent = base().setDataAndType(uri, item.getString("mime"));
        intent.putExtra(instagram ? "source_application" :
            "com.facebook.platform.extra.APPLICATION_ID", META_APP_ID);
        // ClipData together with the read-grant flag lets the receiving app open the content URI.
        intent.setClipData(ClipData.newUri(context.getContentResolver(), "Publicación preparada", uri));
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
