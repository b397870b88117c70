/*
 * Persists catalog analysis jobs and their per-page results in SQLite and owns each job's file
 * directory in app storage. Callers derive the job id with key, insert it with save, then store
 * and read page results with checkpoint and page. Expiring a job marks it, drops its pages,
 * cancels and removes scheduled items of the same campaign, and empties its directory.
 */
package com.seldaria.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CampaignJobStore extends SQLiteOpenHelper {
  private static CampaignJobStore instance;
  private final Context context;
  /**
   * A single instance is kept on the application context rather than the caller's. The method is
   * synchronized so that two callers cannot create two helpers.
   */
  public static synchronized CampaignJobStore get(Context c){if(instance==null)instance=new CampaignJobStore(c.getApplicationContext());return instance;}
  private CampaignJobStore(Context c){super(c,"catalog-jobs.db",null,1);context=c;}
  @Override public void onCreate(SQLiteDatabase d){d.execSQL("CREATE TABLE jobs(id TEXT PRIMARY KEY,scope TEXT NOT NULL,data TEXT NOT NULL)");d.execSQL("CREATE TABLE pages(job TEXT NOT NULL,page INTEGER NOT NULL,data TEXT NOT NULL,PRIMARY KEY(job,page))");}
  @Override public void onUpgrade(SQLiteDatabase d,int a,int b){}
  /**
   * Rejects a null scope or one over 200 characters, and any id that is not 1 to 100 letters,
   * digits, underscores or hyphens. It then returns the hex SHA-256 of "scope:id", so scope "s"
   * with id "a-1" hashes "s:a-1".
   */
  public static String key(String scope,String id)throws Exception{if(scope==null||scope.length()>200||id==null||!id.matches("[a-zA-Z0-9_-]{1,100}"))throw new IOException("Catálogo inválido");return VendeCatalogPlugin.hex(MessageDigest.getInstance("SHA-256").digest((scope+":"+id).getBytes(StandardCharsets.UTF_8)));}
  public synchronized JSONObject job(String id)throws Exception{try(Cursor c=getReadableDatabase().rawQuery("SELECT data FROM jobs WHERE id=?",new String[]{id})){return c.moveToFirst()?new JSONObject(c.getString(0)):null;}}
  /**
   * insertOrThrow makes a second save with the same jobId fail on the primary key instead of
   * overwriting it. update, by contrast, changes nothing when the id is absent.
   */
  public synchronized void save(JSONObject j)throws Exception{ContentValues v=new ContentValues();v.put("id",j.getString("jobId"));v.put("scope",j.getString("scope"));v.put("data",j.toString());getWritableDatabase().insertOrThrow("jobs",null,v);}
  public synchronized void update(JSONObject j)throws Exception{ContentValues v=new ContentValues();v.put("data",j.toString());getWritableDatabase().update("jobs",v,"id=?",new String[]{j.getString("jobId")});}
  public synchronized JSONObject page(String id,int p)throws Exception{try(Cursor c=getReadableDatabase().rawQuery("SELECT data FROM pages WHERE job=? AND page=?",new String[]{id,String.valueOf(p)})){return c.moveToFirst()?new JSONObject(c.getString(0)):null;}}
  /**
   * Writes nothing once the job is gone or EXPIRED, so pages removed by expire cannot come back
   * through a late checkpoint. A repeated page number replaces the earlier row.
   */
  public synchronized void checkpoint(String id,int p,JSONObject value)throws Exception{JSONObject current=job(id);if(current==null||current.optString("status").equals("EXPIRED"))return;ContentValues v=new ContentValues();v.put("job",id);v.put("page",p);v.put("data",value.toString());getWritableDatabase().insertWithOnConflict("pages",null,v,SQLiteDatabase.CONFLICT_REPLACE);}
  public synchronized JSONArray jobs(String scope)throws Exception{JSONArray out=new JSONArray();try(Cursor c=getReadableDatabase().rawQuery("SELECT data FROM jobs WHERE scope=?",new String[]{scope})){while(c.moveToNext())out.put(new JSONObject(c.getString(0)));}return out;}
  /** Checks the first job of the campaign: expired when marked so or past its expiry time. */
  public boolean expiredCampaign(String campaignId)throws Exception{if(campaignId==null||campaignId.isEmpty())return false;try(Cursor c=getReadableDatabase().rawQuery("SELECT data FROM jobs",null)){while(c.moveToNext()){JSONObject value=new JSONObject(c.getString(0));if(!campaignId.equals(value.optString("campaignId")))continue;return value.optString("status").equals("EXPIRED")||(value.optLong("expiresAt",0)>0&&value.optLong("expiresAt")<=System.currentTimeMillis());}}return false;}
  /**
   * Accepts only 64 lowercase hex characters, the length of a hex SHA-256 digest, so the id cannot
   * name a path outside campaigns/. The directory is created on demand.
   */
  public File dir(String id)throws IOException{if(!id.matches("[a-f0-9]{64}"))throw new IOException("Archivo inválido");File d=new File(context.getFilesDir(),"campaigns/"+id);d.mkdirs();return d;}
  /**
   * Names are limited to a fixed set, such as source.bin, page-3.jpg or crop-2-5.bin.
   */
  public File file(String id,String name)throws IOException{if(!name.matches("(?:source|page-[0-9]+|view-[0-9]+|crop-[0-9]+-[0-9]+)\\.(?:bin|jpg)"))throw new IOException("Archivo inválido");return new File(dir(id),name);}
  /**
   * Status becomes EXPIRED before the pages are deleted, so checkpoint refuses any further writes.
   * Scheduled items are handled while the schedule store's lock is held, and a failed media
   * deletion does not stop the item's row from being removed.
   */
  public synchronized void expire(String id)throws Exception{JSONObject j=job(id);if(j==null)return;j.put("status","EXPIRED");update(j);getWritableDatabase().delete("pages","job=?",new String[]{id});String campaign=j.optString("campaignId","");if(!campaign.isEmpty()){
    ScheduleStore scheduleStore=ScheduleStore.get(context);
    synchronized(scheduleStore){
      JSONArray scheduledItems=scheduleStore.all();
      for(int i=0;i<scheduledItems.length();i++){
        JSONObject scheduled=scheduledItems.getJSONObject(i);
        if(!campaign.equals(scheduled.optString("campaignId")))continue;
        new ScheduleEngine(context).cancel(scheduled);
        try{new PreparedFiles(context).media(scheduled).delete();}catch(Exception ignored){}
        scheduleStore.getWritableDatabase().delete("jobs","id=?",new String[]{scheduled.getString("id")});
      }
    }
  }File[] files=dir(id).listFiles();if(files!=null)for(File f:files)f.delete();}
}
