package com.dranetec.legacyim;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Xml;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public final class OmniLegacyImHistoryModule extends ReactContextBaseJavaModule {
  private static final String MESSAGE_COLUMNS = "id,extra_column5,target_id,category_id,clazz_name,content,sender_id,message_direction,send_time,receive_time,send_status,read_status,extra_content";
  private static final String VISIBLE = "category_id IN (1,3) AND (channel_id IS NULL OR channel_id='') AND (delete_time IS NULL OR delete_time<=0)";
  private final ExecutorService queue = Executors.newSingleThreadExecutor();
  private Snapshot snapshot;

  public OmniLegacyImHistoryModule(ReactApplicationContext context) { super(context); }
  @Override public String getName() { return "OmniLegacyImHistory"; }
  @Override public void invalidate() {
    queue.execute(this::closeSnapshot);
    queue.shutdown();
    super.invalidate();
  }

  @ReactMethod public void listConversations(ReadableMap request, Promise promise) {
    run(request, promise, database -> {
      WritableArray result = Arguments.createArray();
      try (Cursor cursor = database.rawQuery(
          "SELECT target_id,category_id FROM RCT_CONVERSATION WHERE category_id IN (1,3) AND (channel_id IS NULL OR channel_id='')"
              + " UNION SELECT target_id,category_id FROM RCT_MESSAGE WHERE " + VISIBLE, null)) {
        while (cursor.moveToNext()) {
          String targetId = cursor.getString(0);
          int category = cursor.getInt(1);
          if (targetId == null || targetId.isEmpty()) throw new HistoryException("unsupported", "schema");
          WritableMap row = Arguments.createMap();
          row.putString("targetId", targetId);
          row.putInt("conversationType", category);
          row.putString("title", "");
          row.putBoolean("isTop", false);
          row.putDouble("lastTime", 0);
          try (Cursor metadata = database.rawQuery(
              "SELECT conversation_title,is_top,last_time FROM RCT_CONVERSATION WHERE target_id=? AND category_id=? AND (channel_id IS NULL OR channel_id='') LIMIT 1",
              new String[]{targetId, Integer.toString(category)})) {
            if (metadata.moveToFirst()) {
              row.putString("title", string(metadata, 0));
              row.putBoolean("isTop", metadata.getInt(1) == 1);
              row.putDouble("lastTime", metadata.getLong(2));
            }
          }
          try (Cursor message = database.rawQuery(
              "SELECT " + MESSAGE_COLUMNS + " FROM RCT_MESSAGE WHERE " + VISIBLE
                  + " AND target_id=? AND category_id=? ORDER BY send_time DESC,id DESC LIMIT 1",
              new String[]{targetId, Integer.toString(category)})) {
            if (message.moveToFirst()) {
              row.putMap("latestMessage", message(message, false));
              row.putDouble("lastTime", message.getLong(8));
            }
          }
          result.pushMap(row);
        }
      }
      WritableMap body = available();
      body.putArray("conversations", result);
      return body;
    });
  }

  @ReactMethod public void readMessages(ReadableMap request, String type, String target, String cursor, double limit, Promise promise) {
    run(request, promise, database -> readMessagesPage(type, target, limit, cursor, database));
  }

  @ReactMethod public void release(String scopeKey, Promise promise) {
    queue.execute(() -> {
      if (snapshot != null && snapshot.ownerId.equals(scopeKey)) closeSnapshot();
      promise.resolve(null);
    });
  }

  private interface DatabaseQuery { WritableMap query(SQLiteDatabase database) throws Exception; }

  private void run(ReadableMap request, Promise promise, DatabaseQuery query) {
    final String ownerId;
    final String imUserId;
    final String requestedAppKey;
    try {
      ownerId = request.getString("scopeKey");
      imUserId = LegacyDatabaseFiles.validateComponent(request.getString("imUserId"));
      requestedAppKey = request.hasKey("legacyAppKey") && !request.isNull("legacyAppKey")
          ? LegacyDatabaseFiles.validateComponent(request.getString("legacyAppKey")) : null;
      if (ownerId == null || ownerId.isEmpty() || ownerId.length() > 2048 || ownerId.indexOf('\n') >= 0
          || ownerId.indexOf('\r') >= 0 || ownerId.indexOf('\u0000') >= 0) throw new IllegalArgumentException();
    } catch (RuntimeException failure) {
      promise.resolve(failed("unavailable", "owner_unverified"));
      return;
    }
    queue.execute(() -> {
      try {
        String appKey = verifiedAppKey(imUserId, requestedAppKey);
        File source = findSource(appKey, imUserId);
        String sourceFingerprint = LegacyDatabaseFiles.fileStamp(source);
        String cacheKey = ownerId + "\n" + appKey + "\n" + imUserId;
        if (snapshot == null || !snapshot.cacheKey.equals(cacheKey)
            || !snapshot.databaseFile.equals(source) || !snapshot.sourceFingerprint.equals(sourceFingerprint)) {
          closeSnapshot();
          snapshot = openSnapshot(source, ownerId, cacheKey, sourceFingerprint, appKey, imUserId);
        }
        WritableMap result = query.query(snapshot.database);
        if (!sourceFingerprint.equals(LegacyDatabaseFiles.fileStamp(source))) throw new HistoryException("unavailable", "source_changed");
        promise.resolve(result);
      } catch (HistoryException failure) {
        closeSnapshot();
        promise.resolve(failed(failure.code, failure.reason));
      } catch (Exception failure) {
        closeSnapshot();
        promise.resolve(failed("unavailable", "io"));
      }
    });
  }

  private String verifiedAppKey(String imUserId, String requestedAppKey) throws Exception {
    File sharedPreferences = new File(getReactApplicationContext().getApplicationInfo().dataDir, "shared_prefs").getCanonicalFile();
    Set<String> candidates = new LinkedHashSet<>();
    candidates.add("RongNavigation_v2");
    File navigation = safePreference(sharedPreferences, "LruCacheNavi");
    if (navigation.isFile()) {
      try (FileInputStream input = new FileInputStream(navigation)) {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, "UTF-8");
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
          if (event == XmlPullParser.START_TAG && "long".equals(parser.getName())) {
            String preference = parser.getAttributeValue(null, "name");
            if (preference == null || preference.length() > 2048 || preference.indexOf('/') >= 0
                || preference.indexOf('\\') >= 0 || preference.indexOf('\u0000') >= 0) continue;
            if (candidates.size() >= 100) throw new HistoryException("unavailable", "owner_unverified");
            candidates.add(preference);
          }
        }
      }
    }
    Set<String> matches = new HashSet<>();
    for (String preferenceName : candidates) {
      File preference = safePreference(sharedPreferences, preferenceName);
      if (!preference.isFile()) continue;
      // Reads the userId and appKey string entries of the navigation preference.
      String userId = null;
      String appKey = null;
      try (FileInputStream input = new FileInputStream(preference)) {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, "UTF-8");
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
          if (event != XmlPullParser.START_TAG || !"string".equals(parser.getName())) continue;
          String key = parser.getAttributeValue(null, "name");
          if ("appKey".equals(key)) appKey = parser.nextText();
          else if ("userId".equals(key)) userId = parser.nextText();
        }
      }
      if (imUserId.equals(userId) && appKey != null && (requestedAppKey == null || requestedAppKey.equals(appKey))) {
        matches.add(LegacyDatabaseFiles.validateComponent(appKey));
      }
    }
    if (matches.size() != 1) throw new HistoryException("unavailable", "owner_unverified");
    return matches.iterator().next();
  }

  private static File safePreference(File root, String name) throws IOException {
    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\u0000') >= 0) {
      throw new IOException("Unsupported navigation name");
    }
    File result = new File(root, name + ".xml");
    // The canonical path differs from the absolute one when the name escapes the directory or passes a symlink.
    if (!result.getCanonicalFile().equals(result.getAbsoluteFile())) {
      throw new IOException("Unsupported preference path");
    }
    return result;
  }

  private File findSource(String appKey, String imUserId) throws Exception {
    List<File> roots = Arrays.asList(getReactApplicationContext().getFilesDir(),
        new File(getReactApplicationContext().getApplicationInfo().dataDir, "app_rcdb"));
    File selected = null;
    for (File root : roots) {
      File candidate = LegacyDatabaseFiles.resolveStorageDir(root, appKey, imUserId);
      File encrypted = new File(candidate.getParentFile(), "storage_cipher.db");
      if (encrypted.exists()) throw new HistoryException("unsupported", "encrypted");
      if (!candidate.isFile()) continue;
      if (!LegacyDatabaseFiles.isSqliteFile(candidate)) throw new HistoryException("unsupported", "encrypted");
      if (selected != null) throw new HistoryException("unavailable", "owner_unverified");
      selected = candidate;
    }
    if (selected == null) throw new HistoryException("missing", "database_missing");
    return selected;
  }

  private Snapshot openSnapshot(File source, String ownerId, String cacheKey, String sourceFingerprint, String appKey, String imUserId)
      throws Exception {
    File owned = new File(getReactApplicationContext().getCacheDir(), "legacy-im-history-" + UUID.randomUUID());
    if (!owned.mkdir()) throw new IOException("Snapshot unavailable");
    SQLiteDatabase database = null;
    try {
      File sourceCopy = new File(owned, "storage");
      LegacyDatabaseFiles.copyDatabaseWithWal(source, sourceCopy, sourceFingerprint);
      database = SQLiteDatabase.openDatabase(sourceCopy.getPath(), null,
          SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, error -> {});
      requireColumns(database, "RCT_MESSAGE", new HashSet<>(Arrays.asList((MESSAGE_COLUMNS + ",channel_id,delete_time").split(","))));
      requireColumns(database, "RCT_CONVERSATION", new HashSet<>(Arrays.asList(
          "target_id", "category_id", "channel_id", "conversation_title", "is_top", "last_time")));
      MediaCache media = new MediaCache(getReactApplicationContext().getFilesDir(), new File(owned, "media"), appKey, imUserId, cacheKey);
      return new Snapshot(source, owned, ownerId, cacheKey, sourceFingerprint, database, media);
    } catch (Exception failure) {
      if (database != null) database.close();
      LegacyDatabaseFiles.deleteRecursively(owned);
      throw failure;
    }
  }

  private static void requireColumns(SQLiteDatabase database, String table, Set<String> required) throws HistoryException {
    try (Cursor pragma = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
      while (pragma.moveToNext()) required.remove(pragma.getString(1));
    }
    if (!required.isEmpty()) throw new HistoryException("unsupported", "schema");
  }

  private WritableMap readMessagesPage(String type, String target, double limit, String cursor, SQLiteDatabase database)
      throws Exception {
    if ((!"private".equals(type) && !"group".equals(type)) || target == null || target.isEmpty()
        || target.length() > 512 || !Double.isFinite(limit)) throw new HistoryException("unsupported", "arguments");
    int category = "private".equals(type) ? 1 : 3;
    int page = Math.max(1, Math.min(100, (int) limit));
    // Page cursors carry a digest of the snapshot and conversation, so they only resume the same listing.
    String binding = digest(snapshot.cacheKey + "\n" + snapshot.sourceFingerprint + "\n" + type + "\n" + target);
    List<String> values = new ArrayList<>(Arrays.asList(target, Integer.toString(category)));
    String where = "";
    if (cursor != null && !cursor.isEmpty()) {
      try {
        String[] parts = new String(Base64.decode(cursor, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8).split(":", -1);
        if (parts.length != 3 || !parts[0].equals(binding)) throw new IllegalArgumentException();
        long time = Long.parseLong(parts[1]);
        long id = Long.parseLong(parts[2]);
        if (time < 0 || id < 0) throw new IllegalArgumentException();
        where = " AND (send_time<? OR (send_time=? AND id<?))";
        values.add(Long.toString(time));
        values.add(Long.toString(time));
        values.add(Long.toString(id));
      } catch (IllegalArgumentException failure) {
        throw new HistoryException("unavailable", "cursor");
      }
    }
    WritableArray messages = Arguments.createArray();
    String nextCursor = null;
    int count = 0;
    try (Cursor rows = database.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM RCT_MESSAGE WHERE " + VISIBLE
        + " AND target_id=? AND category_id=?" + where + " ORDER BY send_time DESC,id DESC LIMIT "
        + (page + 1), values.toArray(new String[0]))) {
      while (rows.moveToNext()) {
        if (count++ == page) return available(messages, nextCursor);
        messages.pushMap(message(rows, true));
        nextCursor = Base64.encodeToString((binding + ":" + rows.getLong(8) + ":" + rows.getLong(0)).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
      }
    }
    return available(messages, null);
  }

  private WritableMap message(Cursor cursor, boolean loadMedia) throws HistoryException {
    int direction = cursor.getInt(7);
    if (cursor.isNull(7) || cursor.getLong(0) < 0 || cursor.getLong(8) < 0) {
      throw new HistoryException("unsupported", "schema");
    }
    WritableMap value = Arguments.createMap();
    value.putString("messageId", Long.toString(cursor.getLong(0)));
    value.putString("messageUId", string(cursor, 1));
    value.putString("targetId", string(cursor, 2));
    value.putInt("conversationType", cursor.getInt(3));
    value.putString("objectName", string(cursor, 4));
    value.putString("content", string(cursor, 5));
    value.putString("senderUserId", string(cursor, 6));
    value.putInt("messageDirection", direction);
    value.putDouble("sentTime", cursor.getLong(8));
    value.putDouble("receivedTime", cursor.getLong(9));
    value.putInt("sentStatus", cursor.getInt(10));
    value.putInt("receivedStatus", cursor.getInt(11));
    value.putString("extra", string(cursor, 12));
    projectMedia(value, string(cursor, 4), string(cursor, 5),
        string(cursor, 2) + "\n" + cursor.getInt(3) + "\n"
            + (string(cursor, 1).isEmpty() ? cursor.getLong(0) : string(cursor, 1)),
        loadMedia);
    return value;
  }

  private void projectMedia(WritableMap message, String objectName, String content, String cacheKey, boolean mayCache) {
    boolean voice = "RC:VcMsg".equals(objectName);
    boolean image = "RC:ImgMsg".equals(objectName);
    boolean sight = "RC:SightMsg".equals(objectName);
    if (!voice && !image && !sight && !"RC:HQVCMsg".equals(objectName)
        && !"RC:FileMsg".equals(objectName) && !"RC:GIFMsg".equals(objectName)) return;
    String local = null;
    String thumbnail = null;
    String reason = mayCache ? "local_missing" : "not_loaded";
    try {
      if (content.length() > 4194304) throw new MediaCache.CacheException("size");
      JSONObject object = new JSONObject(content);
      String localPath = object.opt("localPath") instanceof String ? (String) object.opt("localPath") : null;
      String mediaContent = object.opt("content") instanceof String ? (String) object.opt("content") : null;
      // The local path, and inline media data for voice, image and sight messages, are stripped
      // before the content reaches JavaScript.
      object.remove("localPath");
      if (voice || image || sight) object.remove("content");
      message.putString("content", object.toString());
      if (mayCache) {
        if (localPath != null && !localPath.isEmpty()) {
          try {
            if (localPath.length() > 4096) throw new MediaCache.CacheException("local_not_authorized");
            local = snapshot.media.getCachedUrl(localPath);
          } catch (MediaCache.CacheException failure) { reason = failure.code; }
        }
        if (voice && local == null && mediaContent != null && !mediaContent.isEmpty()) {
          try {
            byte[] bytes = MediaCache.decodeBase64(mediaContent, 2097152);
            if (!MediaCache.isAmrAudio(bytes)) throw new MediaCache.CacheException("amr_format");
            local = snapshot.media.cacheBytes(cacheKey + "\nvoice", bytes, "amr");
          } catch (MediaCache.CacheException failure) { reason = failure.code; }
        }
        if ((image || sight) && mediaContent != null && !mediaContent.isEmpty()) try {
          byte[] bytes = MediaCache.decodeBase64(mediaContent, 1048576);
          String format = MediaCache.detectImageFormat(bytes);
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
          String mime = "jpg".equals(format) ? "image/jpeg" : "image/png";
          if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 4096
              || options.outHeight > 4096 || (long) options.outWidth * options.outHeight > 16_000_000L
              || !mime.equals(options.outMimeType)) throw new MediaCache.CacheException("image_format");
          thumbnail = snapshot.media.cacheBytes(cacheKey + "\nthumbnail", bytes, format);
          message.putString("thumbnailMime", mime);
        } catch (MediaCache.CacheException failure) { if (local == null) reason = failure.code; }
      }
    } catch (MediaCache.CacheException failure) {
      message.putString("content", "{}");
      reason = failure.code;
    } catch (Exception failure) {
      message.putString("content", "{}");
      reason = "media_io";
    }
    if (local != null) message.putString("local", local);
    if (thumbnail != null) message.putString("thumbnail", thumbnail);
    message.putString("mediaStatus", local != null ? "available" : thumbnail != null ? "thumbnail-only" : "unavailable");
    if (local == null) message.putString("mediaReason", thumbnail != null ? "thumbnail_only" : reason);
  }

  private void closeSnapshot() {
    if (snapshot == null) return;
    try { snapshot.database.close(); } finally { LegacyDatabaseFiles.deleteRecursively(snapshot.snapshotDir); snapshot = null; }
  }
  private static String string(Cursor cursor, int index) { return cursor.isNull(index) ? "" : cursor.getString(index); }
  private static String digest(String value) throws Exception {
    byte[] result = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte item : result) hex.append(String.format(Locale.ROOT, "%02x", item & 255));
    return hex.toString();
  }
  private static WritableMap available() { WritableMap result = Arguments.createMap(); result.putString("status", "available"); return result; }
  private static WritableMap available(WritableArray messages, String cursor) { WritableMap result = available(); result.putArray("messages", messages); result.putBoolean("hasMore", cursor != null); result.putString("cursor", cursor); return result; }
  private static WritableMap failed(String status, String reason) { WritableMap result = Arguments.createMap(); result.putString("status", status); result.putString("reason", reason); result.putArray("conversations", Arguments.createArray()); result.putArray("messages", Arguments.createArray()); result.putBoolean("hasMore", false); result.putNull("cursor"); return result; }
  private static final class HistoryException extends Exception { final String code; final String reason; HistoryException(String code, String reason) { this.code = code; this.reason = reason; } }
  private static final class Snapshot { final File databaseFile; final File snapshotDir; final String ownerId; final String cacheKey; final String sourceFingerprint; final SQLiteDatabase database; final MediaCache media; Snapshot(File databaseFile, File snapshotDir, String ownerId, String cacheKey, String sourceFingerprint, SQLiteDatabase database, MediaCache media) { this.databaseFile = databaseFile; this.snapshotDir = snapshotDir; this.ownerId = ownerId; this.cacheKey = cacheKey; this.sourceFingerprint = sourceFingerprint; this.database = database; this.media = media; } }
}
