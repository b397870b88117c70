/*
 * Builds ACTION_SEND intents that share one prepared media item, either through the system chooser
 * when no target package is set or straight to that package. The target also decides the provider
 * id and whether availability needs a resolution check.
 */
package com.seldaria.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public final class AndroidShareProvider implements PublishProvider {
  private final String target;

  public AndroidShareProvider(String target) {
    this.target = target;
  }

  @Override
  public String id() {
    return target == null ? "android-share" : "android-share:" + target;
  }

  @Override
  public boolean available(Context context, String mime) {
    if (target == null) return true;
    return new Intent(Intent.ACTION_SEND)
      .setType(mime)
      .setPackage(target)
      .resolveActivity(context.getPackageManager()) != null;
  }

  @Override
  public Intent prepare(Context context, JSONObject item, Uri uri) throws Exception {
    Intent request = new Intent(Intent.ACTION_SEND)
      .setType(item.getString("mime"))
      .putExtra(Intent.EXTRA_STREAM, uri);
    String caption = item.optString("caption", "").trim();
    if (!caption.isEmpty()) request.putExtra(Intent.EXTRA_TEXT, caption);
    // The URI goes into ClipData as well as EXTRA_STREAM, so the read grant added next covers it
    // for the receiving app. An item without a "mime" field makes getString throw before this
    // point.
    request.setClipData(ClipData.newUri(context.getContentResolver(), "Estado preparado", uri));
    request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (target != null) request.setPackage(target);
    return target == null ? Intent.createChooser(request, "Compartir Estado") : request;
  }
}
