package com.vallerio.omniwallet

import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the calls that were presented and the actions taken on them until JavaScript acknowledges
 * them. Both live in shared preferences, so an action taken while the app is closed is kept.
 */
object IncomingCallActions {
  private const val preferencesName = "omni-incoming-call-actions-v1"
  private const val callsKey = "calls"
  private const val actionsKey = "actions"
  private var module: ReactApplicationContext? = null

  private fun preferences(context: Context) =
    context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

  private fun read(context: Context, key: String, default: String) =
    preferences(context).getString(key, default) ?: default

  private fun write(context: Context, key: String, value: String) {
    check(preferences(context).edit().putString(key, value).commit()) { "Could not persist $key" }
  }

  @Synchronized
  fun attach(context: ReactApplicationContext) {
    module = context
  }

  @Synchronized
  fun detach(context: ReactApplicationContext) {
    if (module === context) module = null
  }

  /** Keeps a presented call, so that intents carrying its token resolve until it expires. */
  @Synchronized
  internal fun remember(context: Context, call: NativeIncomingCall) {
    val calls = JSONObject(read(context, callsKey, "{}"))
    calls.put(
      call.id,
      JSONObject()
        .put("recipient", call.recipient)
        .put("caller", call.caller)
        .put("name", call.name)
        .put("media", call.media)
        .put("expiry", call.expiry)
        .put("token", call.token),
    )
    write(context, callsKey, calls.toString())
  }

  @Synchronized
  internal fun forget(context: Context, id: String) {
    val calls = JSONObject(read(context, callsKey, "{}"))
    if (calls.remove(id) != null) write(context, callsKey, calls.toString())
  }

  /** The known calls that have not expired. */
  @Synchronized
  internal fun calls(context: Context): List<NativeIncomingCall> {
    val calls = JSONObject(read(context, callsKey, "{}"))
    return calls.keys().asSequence().mapNotNull { id ->
      val call = calls.getJSONObject(id)
      NativeIncomingCall(
        id,
        call.getString("recipient"),
        call.getString("caller"),
        call.getString("name"),
        call.getString("media"),
        call.getLong("expiry"),
        call.getString("token"),
      ).takeIf { it.expiry > System.currentTimeMillis() }
    }.toList()
  }

  fun resolve(context: Context, intent: Intent?): NativeIncomingCall? {
    val id = intent?.getStringExtra("reservationId") ?: return null
    val token = intent.getStringExtra("actionToken") ?: return null
    return calls(context).firstOrNull { it.id == id && it.token == token }
  }

  /**
   * Keeps the action once per call and tells JavaScript when a module is attached; false when the
   * intent no longer stands for a call or the call already has an action.
   */
  @Synchronized
  fun record(context: Context, intent: Intent, action: String): Boolean {
    val call = resolve(context, intent) ?: return false
    val actions = JSONArray(read(context, actionsKey, "[]"))
    for (index in 0 until actions.length()) {
      if (actions.getJSONObject(index).getString("reservationId") == call.id) return false
    }
    val entry = JSONObject()
      .put("actionId", UUID.randomUUID().toString())
      .put("action", action)
      .put("reservationId", call.id)
      .put("recipientUserId", call.recipient)
      .put("callerUserId", call.caller)
      .put("expiresAt", call.expiry)
    actions.put(entry)
    write(context, actionsKey, actions.toString())
    module?.takeIf { it.hasActiveReactInstance() }?.let { react ->
      runCatching {
        react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("OmniIncomingCallAction", Arguments.createMap().apply {
            putString("actionId", entry.getString("actionId"))
            putString("action", action)
            putString("reservationId", call.id)
            putString("recipientUserId", call.recipient)
            putString("callerUserId", call.caller)
            putDouble("expiresAt", call.expiry.toDouble())
          })
      }
    }
    return true
  }

  @Synchronized
  fun pending(context: Context, userId: String): List<JSONObject> {
    val actions = JSONArray(read(context, actionsKey, "[]"))
    return (0 until actions.length()).map(actions::getJSONObject)
      .filter { it.getString("recipientUserId") == userId }
  }

  @Synchronized
  fun acknowledge(context: Context, userId: String, actionId: String) {
    val actions = JSONArray(read(context, actionsKey, "[]"))
    val kept = JSONArray()
    for (index in 0 until actions.length()) {
      val action = actions.getJSONObject(index)
      if (action.getString("actionId") != actionId || action.getString("recipientUserId") != userId) {
        kept.put(action)
      }
    }
    write(context, actionsKey, kept.toString())
  }
}
