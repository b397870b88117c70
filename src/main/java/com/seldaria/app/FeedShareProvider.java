/*
 * Routes a feed post to a share activity inside one social app's package, which is derived from
 * the target string. candidates asks the package manager for ACTION_SEND activities of that
 * package and MIME type and drops those this app cannot launch; available, automatic, diagnostics
 * and prepare all build on that list. confirm stores a chosen component per target and MIME type
 * in the feed_receivers preferences, forget removes it, and automatic reads it back. prepare
 * requires a fixed component that still resolves before it hands the intent build to
 * AndroidShareProvider.
 */
package com.seldaria.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedShareProvider implements PublishProvider {
    private static final String PREFERENCES = "feed_receivers";

    private final String target;
    private final String pkg;
    private final ComponentName component;

    /**
     * A non-null component must belong to the package derived from target, so prepare never sends
     * to another app. A null component is allowed: available then only asks whether any candidate
     * exists, prepare throws and confirm does nothing.
     */
    public FeedShareProvider(String target, ComponentName component) {
        this.target = target;
        this.pkg = FeedRouteRules.packageName(target);
        if (component != null && !pkg.equals(component.getPackageName()))
            throw new IllegalArgumentException("La opción elegida pertenece a otra red social.");
        this.component = component;
    }

    @Override public String id() {
        return "android-feed:" + target;
    }

    /**
     * The intent names a package but no component, so resolution returns the matching activities
     * of that app; it also serves as the inner intent of the picker.
     */
    Intent query(String mime) {
        FeedRouteRules.key(target, mime);
        return new Intent(Intent.ACTION_SEND)
            .setType(mime)
            .setPackage(pkg);
    }

    List<ComponentName> candidates(Context context, String mime) {
        List<ComponentName> result = new ArrayList<>();
        List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(
            query(mime),
            PackageManager.MATCH_DEFAULT_ONLY
        );
        // Skips activities that are not exported, are disabled, sit in a disabled app or another
        // package, or need a permission this app has not been granted; a component that resolves
        // twice is added once.
        for (ResolveInfo resolve : resolved) {
            ActivityInfo info = resolve.activityInfo;
            if (info == null || !info.exported || !info.enabled || !pkg.equals(info.packageName) ||
                info.applicationInfo == null || !info.applicationInfo.enabled)
                continue;
            if (info.permission != null && !info.permission.isEmpty() &&
                context.checkSelfPermission(info.permission) != PackageManager.PERMISSION_GRANTED)
                continue;
            ComponentName value = new ComponentName(info.packageName, info.name);
            if (!result.contains(value)) result.add(value);
        }
        return result;
    }

    @Override public boolean available(Context context, String mime) {
        List<ComponentName> current = candidates(context, mime);
        // With no fixed component, any candidate makes the provider available; with one, that
        // exact component must still be among the candidates.
        return component == null ? !current.isEmpty() : current.contains(component);
    }

    ComponentName automatic(Context context, String mime) {
        List<String> values = new ArrayList<>();
        for (ComponentName current : candidates(context, mime)) values.add(current.flattenToString());
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String remembered = preferences.getString(FeedRouteRules.key(target, mime), null);
        // A remembered component that is no longer a candidate is removed from preferences, while
        // the remembered string and the current list are still passed to FeedRouteRules.automatic.
        if (remembered != null && !values.contains(remembered)) forget(context, mime);
        String value = FeedRouteRules.automatic(values, remembered);
        // A null choice from FeedRouteRules.automatic yields null; otherwise the flattened name is
        // turned back into a component.
        return value == null ? null : ComponentName.unflattenFromString(value);
    }

    Intent picker(String mime) {
        // Any target starting with instagram gets the Instagram title; every other target gets the
        // Facebook title.
        String network = target.startsWith("instagram") ? "Instagram" : "Facebook";
        return new Intent(Intent.ACTION_PICK_ACTIVITY)
            .putExtra(Intent.EXTRA_INTENT, query(mime))
            .putExtra(Intent.EXTRA_TITLE, "Elige Publicación / Feed en " + network);
    }

    @Override public Intent prepare(Context context, JSONObject draft, Uri media) throws Exception {
        // Resolution is checked again at publish time, using the draft's mime field, because the
        // app may have been updated or disabled since the component was chosen.
        if (component == null || !available(context, draft.getString("mime")))
            throw new IllegalStateException("El acceso de la red social cambió. Vuelve a elegir Publicación.");
        return new AndroidShareProvider(pkg).prepare(context, draft, media).setComponent(component);
    }

    void confirm(Context context, String mime) {
        // Only a fixed component that still resolves is stored, keyed by target and MIME type, and
        // it replaces any earlier choice.
        if (component == null || !available(context, mime)) return;
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(FeedRouteRules.key(target, mime), component.flattenToString())
            .apply();
    }

    void forget(Context context, String mime) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(FeedRouteRules.key(target, mime))
            .apply();
    }

    JSONObject diagnostics(Context context) throws Exception {
        JSONObject result = new JSONObject();
        // For each of three fixed MIME types, reports the receivers that resolve now and the
        // stored confirmed receiver, or an empty string when none is stored.
        for (String mime : new String[] {"image/jpeg", "image/png", "video/mp4"}) {
            JSONArray receivers = new JSONArray();
            for (ComponentName candidate : candidates(context, mime))
                receivers.put(candidate.flattenToString());
            result.put(mime, new JSONObject()
                .put("receivers", receivers)
                .put("confirmedReceiver", context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(FeedRouteRules.key(target, mime), "")));
        }
        // getPackageInfo throws NameNotFoundException when the package is not installed, and that
        // exception propagates out of diagnostics.
        result.put("packageVersion", context.getPackageManager().getPackageInfo(pkg, 0).versionName);
        return result;
    }
}
