/*
 * Keeps the catalog connection record, a JSON object with the secret and account fields, in
 * private shared preferences, encrypted with an AES-GCM key held in the Android keystore. Every
 * read and write takes one static lock shared by all instances. Because the lock is reentrant, the
 * compare-then-write helpers can call read and save inside it. prepareConnection issues a pending
 * secret, and publicConnection reports account details without the secret.
 */
package com.seldaria.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CatalogCredentials {
  private static final String STORE="catalog_device",ALIAS="vende-catalog-device-v1",ENTRY="workspace-v2:"+BuildConfig.CATALOG_ORIGIN;
  private static final Object LOCK=new Object();
  private final Context context;
  CatalogCredentials(Context context){this.context=context;}
  /**
   * Creates the 256-bit GCM key under ALIAS on first use; later calls load that same key.
   */
  private SecretKey key()throws Exception{
    KeyStore ks=KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if(ks.containsAlias(ALIAS))return (SecretKey)ks.getKey(ALIAS,null);
    KeyGenerator g=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
    g.init(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return g.generateKey();
  }
  JSONObject read()throws Exception{
    synchronized(LOCK){
      String raw=context.getSharedPreferences(STORE,Context.MODE_PRIVATE).getString(ENTRY,null);
      // With nothing stored the result is an empty object, so optString("secret") reads as empty.
      if(raw==null)return new JSONObject();
      JSONObject envelope=new JSONObject(raw);
      Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
      // The IV and the 128-bit tag length must match what save used, and an altered envelope makes
      // doFinal throw.
      cipher.init(Cipher.DECRYPT_MODE,key(),new GCMParameterSpec(128,Base64.decode(envelope.getString("iv"),Base64.NO_WRAP)));
      return new JSONObject(new String(cipher.doFinal(Base64.decode(envelope.getString("data"),Base64.NO_WRAP)),StandardCharsets.UTF_8));
    }
  }
  void save(JSONObject value)throws Exception{
    synchronized(LOCK){
      Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied here, so the cipher picks a fresh one, which is stored beside the
      // ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE,key());
      JSONObject envelope=new JSONObject().put("iv",Base64.encodeToString(cipher.getIV(),Base64.NO_WRAP)).put("data",Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)),Base64.NO_WRAP));
      // commit writes synchronously, and a failed write is raised rather than ignored.
      if(!context.getSharedPreferences(STORE,Context.MODE_PRIVATE).edit().putString(ENTRY,envelope.toString()).commit())throw new IOException("No se pudo guardar la conexión del catálogo.");
    }
  }
  boolean isCurrent(String secret)throws Exception{
    synchronized(LOCK){return read().optString("secret").equals(secret);}
  }
  /** Saves only while the stored secret still matches the expected one. */
  boolean saveIfCurrent(JSONObject value,String expectedSecret)throws Exception{
    synchronized(LOCK){if(!isCurrent(expectedSecret))return false;save(value);return true;}
  }
  /** Clears only while the stored secret still matches the expected one. */
  void clearIfCurrent(String expectedSecret)throws Exception{
    synchronized(LOCK){if(isCurrent(expectedSecret))clear();}
  }
  void clear(){synchronized(LOCK){context.getSharedPreferences(STORE,Context.MODE_PRIVATE).edit().remove(ENTRY).commit();}}
  /**
   * A record is stale when it has no secret, or when it was never connected and is older than 30
   * minutes. For example, a record created 31 minutes ago without connected gets a new 32-byte
   * random secret of 64 hex characters, and all its other fields are dropped.
   */
  JSONObject prepareConnection()throws Exception{synchronized(LOCK){JSONObject current=read();boolean stale=current.optString("secret").isEmpty()||!current.optBoolean("connected")&&System.currentTimeMillis()-current.optLong("createdAt")>30*60_000;if(stale){byte[]bytes=new byte[32];new SecureRandom().nextBytes(bytes);current=new JSONObject().put("secret",VendeCatalogPlugin.hex(bytes)).put("createdAt",System.currentTimeMillis());save(current);}return current;}}
  /**
   * Connected requires the flag, a secret and an owner. The secret itself is never copied into the
   * result.
   */
  JSONObject publicConnection()throws Exception{synchronized(LOCK){JSONObject data=read();boolean connected=data.optBoolean("connected")&&!data.optString("secret").isEmpty()&&!data.optString("owner").isEmpty();JSONObject out=new JSONObject().put("connected",connected);if(connected)out.put("owner",data.getString("owner")).put("email",data.optString("email")).put("id",data.optString("catalogId"));return out;}}
}
