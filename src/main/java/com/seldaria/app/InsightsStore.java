/*
 * Keeps per-account results and one snapshot per account in a local SQLite database. owner reads
 * the signed-in account from CatalogCredentials and throws when none is connected; read, save and
 * cache take that owner and are synchronized on the store. Results are keyed by owner and id, so
 * saving an id again replaces the earlier row, and the single snapshot row per owner is replaced
 * on each cache call.
 */
package com.seldaria.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

final class InsightsStore extends SQLiteOpenHelper {
    InsightsStore(Context context) {
        super(context, "vende_insights.db", null, 1);
        // Write-ahead logging lets reads proceed while a write is in progress.
        setWriteAheadLoggingEnabled(true);
    }
    @Override public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE results(owner TEXT NOT NULL,id TEXT NOT NULL,data TEXT NOT NULL,PRIMARY KEY(owner,id))");
        database.execSQL("CREATE TABLE snapshots(owner TEXT PRIMARY KEY,data TEXT NOT NULL)");
    }
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    static String owner(Context context) throws Exception {
        JSONObject value = new CatalogCredentials(context).read();
        String owner = value.optString("owner");
        if (!value.optBoolean("connected") || owner.isEmpty())
            throw new IllegalStateException("Entra a tu cuenta para guardar los resultados.");
        return owner;
    }

    synchronized JSONObject read(String owner) throws Exception {
        JSONArray results = new JSONArray();
        // No ORDER BY is given, so results come back in SQLite's own order; any stored string that
        // does not parse as JSON makes read throw.
        try (Cursor cursor = getReadableDatabase().query("results", new String[] {"data"},
            "owner=?", new String[] {owner}, null, null, null)) {
            while (cursor.moveToNext()) results.put(new JSONObject(cursor.getString(0)));
        }
        JSONObject snapshot = new JSONObject();
        // An owner without a snapshot row gets an empty object, not null.
        try (Cursor cursor = getReadableDatabase().query("snapshots", new String[] {"data"},
            "owner=?", new String[] {owner}, null, null, null)) {
            if (cursor.moveToFirst()) snapshot = new JSONObject(cursor.getString(0));
        }
        return new JSONObject().put("owner", owner).put("results", results).put("snapshot", snapshot);
    }

    synchronized void save(String owner, JSONObject value) throws Exception {
        String id = value.optString("id");
        // The id must be 1 to 240 letters, digits, colons, underscores or hyphens, so an id such
        // as a/b is rejected; the serialized result may be at most 20000 characters.
        if (!id.matches("[A-Za-z0-9:_-]{1,240}") || value.toString().length() > 20000)
            throw new IllegalArgumentException("Revisa el resultado.");
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("id", id);
        values.put("data", value.toString());
        // insertWithOnConflict returns -1 on failure, which becomes an exception; CONFLICT_REPLACE
        // overwrites the row with the same owner and id.
        if (getWritableDatabase().insertWithOnConflict("results", null, values,
            SQLiteDatabase.CONFLICT_REPLACE) < 0)
            throw new IllegalStateException("No se guardó el resultado. Inténtalo otra vez.");
    }

    synchronized void cache(String owner, JSONObject value) throws Exception {
        // The snapshot must carry the same owner it is stored under, and its serialized form may
        // be at most 12 * 1024 * 1024 = 12582912 characters.
        if (!owner.equals(value.optString("owner")) || value.toString().length() > 12 * 1024 * 1024)
            throw new IllegalArgumentException("La cuenta cambió. Vuelve a entrar.");
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("data", value.toString());
        if (getWritableDatabase().insertWithOnConflict("snapshots", null, values,
            SQLiteDatabase.CONFLICT_REPLACE) < 0)
            throw new IllegalStateException("No se guardaron los resultados en este teléfono.");
    }

}
