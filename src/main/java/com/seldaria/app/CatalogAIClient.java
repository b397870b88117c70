/*
 * Sends one request to the catalog AI endpoint under the configured origin, authenticated with the
 * stored catalog secret, and returns the parsed JSON reply. The scope passed in must equal the
 * SHA-256 hex of the current secret, so a call made for one connection fails once the secret has
 * changed or the account is disconnected.
 */
package com.seldaria.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CatalogAIClient {
  static JSONObject call(Context context,String path,JSONObject body,String scope)throws Exception{
    JSONObject data=new CatalogCredentials(context).read();String secret=data.optString("secret");
    if(!data.optBoolean("connected")||!SecretDigest.hash(secret).equals(scope))throw new IOException("Conecta la cuenta original para continuar.");
    HttpsURLConnection c=(HttpsURLConnection)new URL(BuildConfig.CATALOG_ORIGIN+"/api/catalog-ai/"+path).openConnection();
    c.setConnectTimeout(15_000);c.setReadTimeout(120_000);c.setInstanceFollowRedirects(false);c.setRequestProperty("X-Vende-Catalog-Token",secret);c.setRequestProperty("Accept","application/json");
    // A non-null body turns the request into a POST with a fixed-length JSON payload. A null body
    // leaves the default method.
    try{if(body!=null){byte[]bytes=body.toString().getBytes(StandardCharsets.UTF_8);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");c.setFixedLengthStreamingMode(bytes.length);try(OutputStream os=c.getOutputStream()){os.write(bytes);}}
      // Any status other than 200 fails, and redirects are not followed. The reply is read in 8
      // KiB chunks and aborts as soon as the total would pass 2 MiB.
      if(c.getResponseCode()!=200)throw new IOException("No se pudo analizar esta página. Puedes reintentar.");ByteArrayOutputStream o=new ByteArrayOutputStream();try(InputStream i=c.getInputStream()){byte[]b=new byte[8192];int n;while((n=i.read(b))!=-1){if(o.size()+n>2*1024*1024)throw new IOException("Resultado demasiado grande");o.write(b,0,n);}}return new JSONObject(o.toString("UTF-8"));}
    finally{c.disconnect();}
  }
  static final class SecretDigest{static String hash(String value)throws Exception{return VendeCatalogPlugin.hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));}}
}
