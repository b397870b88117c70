/*
 * Builds intents that hand a file to WhatsApp's status composer through a wa.me/status view intent
 * bound to one package. Subclasses target another package through the protected constructor.
 * available checks that the base intent resolves on the device, and prepare extends that same
 * intent with the caller's package, the stream URI and a read grant.
 */
package com.seldaria.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class WhatsAppStatusProvider implements PublishProvider {
    public static final String CONSUMER = "com.whatsapp";
    protected final String packageName;

    public WhatsAppStatusProvider() {
        this(CONSUMER);
    }

    protected WhatsAppStatusProvider(String packageName) {
        this.packageName = packageName;
    }

    @Override public String id() { return "whatsapp-status"; }

    /**
     * available and prepare share this intent, so the resolvability check matches the intent
     * actually launched.
     */
    protected Intent base() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/status"))
            .setPackage(packageName)
            .putExtra("share_type", "SHARE_TO_STATUS");
    }

    @Override public boolean available(Context context, String mime) {
        return base().resolveActivity(context.getPackageManager()) != null;
    }

    @Override public Intent prepare(Context context, JSONObject schedule, Uri uri) throws Exception {
        Intent intent = base()
            .putExtra("source_app_package_name", context.getPackageName())
            .putExtra(Intent.EXTRA_STREAM, uri);
        // The URI is also put in ClipData so the read grant covers it. A schedule without "mime"
        // throws JSONException.
        intent.setClipData(new ClipData("Estado preparado", new String[] { schedule.getString("mime") }, new ClipData.Item(uri)));
        // Without this flag the receiving app cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
