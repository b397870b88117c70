/*
 * Reports which WhatsApp packages are installed and enabled, stores the user's preferred variant,
 * and builds a JSON capability snapshot. installed feeds both packageInfo and the preference
 * fallback. packageInfo picks the business or status provider by package name to test whether its
 * share intent resolves. all combines the scheduler's notification and exact-alarm flags, the
 * stored preference and both package reports. The preference lives in the "schedule_preferences"
 * store under the key "whatsapp".
 */
package com.seldaria.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

public final class WhatsAppCapabilities {
    public static boolean installed(Context context, String packageName) {
        try {
            // An absent package throws NameNotFoundException, which becomes false; an installed
            // but disabled app also counts as not installed.
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }

    public static JSONObject packageInfo(Context context, String packageName) throws Exception {
        boolean installed = installed(context, packageName);
        JSONObject result = new JSONObject().put("installed", installed).put("package", packageName);
        if (installed) {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            result.put("versionName", info.versionName);
            // getLongVersionCode exists only from API 28, so older devices report the int
            // versionCode.
            result.put("versionCode", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
        }
        PublishProvider provider = packageName.equals(WhatsAppBusinessProvider.BUSINESS) ? new WhatsAppBusinessProvider() : new WhatsAppStatusProvider();
        // Resolution is tested only when the package is installed; any package other than the
        // business one is checked with the consumer status provider.
        result.put("statusIntentResolves", installed && provider.available(context, "image/jpeg"));
        result.put("contractDocumented", packageName.equals(WhatsAppStatusProvider.CONSUMER));
        result.put("realDeviceVerified", false);
        return result;
    }

    public static String preference(Context context) {
        // With no stored value, business wins: both installed gives "business", only consumer
        // gives "consumer", neither gives "ask".
        String fallback = installed(context, WhatsAppBusinessProvider.BUSINESS) ? "business" : installed(context, WhatsAppStatusProvider.CONSUMER) ? "consumer" : "ask";
        return context.getSharedPreferences("schedule_preferences", Context.MODE_PRIVATE).getString("whatsapp", fallback);
    }

    public static String preferredPackage(String preference, boolean business, boolean consumer) {
        if ("business".equals(preference)) return WhatsAppBusinessProvider.BUSINESS;
        if ("consumer".equals(preference)) return WhatsAppStatusProvider.CONSUMER;
        // Null tells the caller to ask the user: with "ask" or any other preference, two installed
        // apps are ambiguous and none leaves no target.
        if (business && consumer) return null;
        if (business) return WhatsAppBusinessProvider.BUSINESS;
        if (consumer) return WhatsAppStatusProvider.CONSUMER;
        return null;
    }

    public static void preference(Context context, String value) {
        // Only the three values that preference(Context) and preferredPackage understand are
        // written; anything else throws before the store is touched.
        if (!value.equals("business") && !value.equals("consumer") && !value.equals("ask")) throw new IllegalArgumentException("Elige tu WhatsApp preferido.");
        context.getSharedPreferences("schedule_preferences", Context.MODE_PRIVATE).edit().putString("whatsapp", value).apply();
    }

    public static JSONObject all(Context context) throws Exception {
        ScheduleEngine scheduler = new ScheduleEngine(context);
        return new JSONObject()
            .put("notifications", scheduler.notifications())
            .put("exactAlarms", scheduler.exact())
            .put("preference", preference(context))
            .put("androidApi", Build.VERSION.SDK_INT)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("whatsapp", packageInfo(context, WhatsAppStatusProvider.CONSUMER))
            .put("business", packageInfo(context, WhatsAppBusinessProvider.BUSINESS));
    }
}
