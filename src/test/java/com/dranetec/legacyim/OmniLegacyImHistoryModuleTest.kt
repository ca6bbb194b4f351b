/*
 * Checks OmniLegacyImHistory, which reads an older chat store left on the device. A
 * shared-preferences file names an app key and a user id, and these lead to a SQLite database at
 * filesDir/key1/u1/storage. preferences() and legacyDatabase() build that state. The tests then
 * check listConversations and paged readMessages, including media status for file, image and voice
 * messages. Failures resolve with a status and a reason instead of rejecting.
 */
package com.dranetec.legacyim

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.util.Base64
import host.App
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Decodes images as a device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class OmniLegacyImHistoryModuleTest {
  private val app = App()
  private val host = app.host
  private val context = app.application
  /**
   * scopeKey names the owner, and release takes the same key.
   */
  private val request = mapOf("scopeKey" to "owner-1", "imUserId" to "u1")
  private val database = File(context.filesDir, "key1/u1/storage")

  /**
   * Writes the preferences XML naming appKey key1 and userId u1; these match the database path
   * built in the database field.
   */
  private fun preferences() {
    val prefs = File(context.applicationInfo.dataDir, "shared_prefs").apply { mkdirs() }
    File(prefs, "RongNavigation_v2.xml").writeText(
      "<?xml version='1.0' encoding='utf-8'?><map><string name=\"appKey\">key1</string>" +
        "<string name=\"userId\">u1</string></map>",
    )
  }

  private fun legacyDatabase() {
    database.parentFile!!.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(database, null).use { db ->
      db.execSQL(
        "CREATE TABLE RCT_MESSAGE (id INTEGER PRIMARY KEY, extra_column5 TEXT, target_id TEXT, category_id INTEGER," +
          " clazz_name TEXT, content TEXT, sender_id TEXT, message_direction INTEGER, send_time INTEGER," +
          " receive_time INTEGER, send_status INTEGER, read_status INTEGER, extra_content TEXT, channel_id TEXT," +
          " delete_time INTEGER)",
      )
      db.execSQL(
        "CREATE TABLE RCT_CONVERSATION (target_id TEXT, category_id INTEGER, channel_id TEXT," +
          " conversation_title TEXT, is_top INTEGER, last_time INTEGER)",
      )
      // One private conversation (category 1) titled Friend, pinned through is_top 1.
      db.execSQL("INSERT INTO RCT_CONVERSATION VALUES ('friend', 1, NULL, 'Friend', 1, 100)")
      // Each message comes from 'friend' with direction 1, send time 1000+id, receive time
      // 2000+id, and uid<id> in extra_column5.
      fun message(id: Int, clazz: String, content: String) = db.execSQL(
        "INSERT INTO RCT_MESSAGE VALUES (?, ?, 'friend', 1, ?, ?, 'friend', 1, ?, ?, 0, 1, '', NULL, 0)",
        arrayOf(id, "uid$id", clazz, content, 1000 + id, 2000 + id),
      )
      message(1, "RC:TxtMsg", "{\"content\":\"one\"}")
      message(2, "RC:TxtMsg", "{\"content\":\"two\"}")
      message(3, "RC:TxtMsg", "{\"content\":\"three\"}")
      // Voice payload: the AMR header bytes followed by 32 filler bytes, base64-encoded, with a
      // duration of 3.
      val amr = Base64.encodeToString("#!AMR\n".toByteArray() + ByteArray(32) { 1 }, Base64.NO_WRAP)
      message(4, "RC:VcMsg", JSONObject().put("content", amr).put("duration", 3).toString())
      // An 8×6 PNG; native graphics mode makes it a real image that can be decoded.
      val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
      }.toByteArray()
      message(5, "RC:ImgMsg", JSONObject().put("content", Base64.encodeToString(png, Base64.NO_WRAP)).toString())
      // The file message points at a local file in a folder named from MediaCache.md5Base64Url of
      // the key and user id, plus "_123".
      val local = File(context.filesDir, MediaCache.md5Base64Url("key1", "u1") + "_123/report.pdf")
      local.parentFile!!.mkdirs()
      local.writeText("pdf")
      message(6, "RC:FileMsg", JSONObject().put("localPath", local.path).put("name", "report.pdf").toString())
    }
  }

  private fun call(name: String, vararg arguments: Any?) =
    host.call("OmniLegacyImHistory.$name", listOf(*arguments)).value as Map<*, *>

  @Test
  fun listConversationsAndReadMessagesWithMedia() {
    preferences()
    legacyDatabase()
    val conversations = call("listConversations", request)
    assertEquals("available", conversations["status"])
    val conversation = (conversations["conversations"] as List<*>).single() as Map<*, *>
    assertEquals("Friend", conversation["title"])
    assertEquals(true, conversation["isTop"])
    // The latest message is the file message, id 6.
    assertEquals("6", ((conversation["latestMessage"]) as Map<*, *>)["messageId"])

    // 3.0 is the page size, passed as a double. Pages run newest first, giving 6, 5, 4. The image
    // has only its embedded thumbnail, and the file and the voice resolve to local files, the
    // voice one ending in .amr.
    val first = call("readMessages", request, "private", "friend", null, 3.0)
    val media = (first["messages"] as List<*>).map { it as Map<*, *> }
    assertEquals(listOf("6", "5", "4"), media.map { it["messageId"] })
    assertEquals(listOf("available", "thumbnail-only", "available"), media.map { it["mediaStatus"] })
    assertTrue((media[0]["local"] as String).endsWith("report.pdf"))
    assertEquals("image/png", media[1]["thumbnailMime"])
    assertTrue((media[2]["local"] as String).endsWith(".amr"))
    assertEquals(true, first["hasMore"])

    // Each cursor continues after the last message returned. The final page holds only id 1, with
    // hasMore false.
    val second = call("readMessages", request, "private", "friend", first["cursor"], 2.0)
    assertEquals(listOf("3", "2"), (second["messages"] as List<*>).map { (it as Map<*, *>)["messageId"] })
    val last = call("readMessages", request, "private", "friend", second["cursor"], 2.0)
    assertEquals(listOf("1"), (last["messages"] as List<*>).map { (it as Map<*, *>)["messageId"] })
    assertEquals(false, last["hasMore"])

    // release resolves null and leaves no legacy-im-history- folders in the cache dir.
    assertEquals("resolve null", host.call("OmniLegacyImHistory.release", listOf("owner-1")).toString())
    assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("legacy-im-history-") })
  }

  @Test
  fun failuresResolveWithTheirReason() {
    // With no preferences the owner is unverified, and a scopeKey containing a newline is refused
    // the same way.
    assertEquals("owner_unverified", call("listConversations", request)["reason"])
    preferences()
    assertEquals("owner_unverified", call("listConversations", request + ("scopeKey" to "a\nb"))["reason"])
    assertEquals("database_missing", call("listConversations", request)["reason"])
    legacyDatabase()
    // A cursor the module does not accept gives reason cursor.
    assertEquals("cursor", call("readMessages", request, "private", "friend", "bm90LWEtY3Vyc29y", 2.0)["reason"])
    // A storage_cipher.db beside the store marks it as encrypted.
    File(database.parentFile, "storage_cipher.db").writeText("x")
    assertEquals("encrypted", call("listConversations", request)["reason"])
  }

  @Test
  fun aDatabaseWithoutTheExpectedColumnsIsUnsupported() {
    preferences()
    database.parentFile!!.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(database, null).use { db ->
      db.execSQL("CREATE TABLE RCT_MESSAGE (id INTEGER PRIMARY KEY, content TEXT)")
      db.execSQL("CREATE TABLE RCT_CONVERSATION (target_id TEXT)")
    }
    // Tables without the expected columns give status unsupported with reason schema.
    val result = call("listConversations", request)
    assertEquals(listOf("unsupported", "schema"), listOf(result["status"], result["reason"]))
  }
}
