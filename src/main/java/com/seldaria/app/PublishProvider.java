/*
 * Each sharing route reports its id, whether it accepts a mime type, and builds its share intent.
 */
package com.seldaria.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public interface PublishProvider {
  String id();
  boolean available(Context context, String mime);
  Intent prepare(Context context, JSONObject schedule, Uri uri) throws Exception;
}
