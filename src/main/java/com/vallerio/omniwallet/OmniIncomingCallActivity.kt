/*
 * Shows a lock-screen call screen for the call that the activity's intent resolves to, and carries
 * out accept or decline. showCallScreen resolves the intent and builds the screen. It then starts
 * expiryCheck, which polls every 500 ms and finishes the activity once the intent stops resolving.
 * performAction asks the user to unlock before an accept on a locked device. API 26+ gets a
 * dismiss callback; older versions get a credential activity whose result comes back through
 * onActivityResult. completeAction then records the choice, removes the notification and opens the
 * caller's chat.
 */
package com.vallerio.omniwallet

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class OmniIncomingCallActivity : Activity() {
  /**
   * Main-looper handler shared by the expiry poll and the deferred accept; onDestroy removes
   * everything posted to it.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * True while an unlock prompt is open or completeAction is running; performAction and
   * completeAction return early while it is set, so repeated taps do nothing.
   */
  private var actionInProgress = false
  /**
   * pendingAction and pendingIntent carry the choice across startActivityForResult on versions
   * before O; onActivityResult reads and clears both.
   */
  private var pendingAction: String? = null
  private var pendingIntent: Intent? = null
  /**
   * Keeps polling while the current intent still resolves; a null result or a thrown
   * RuntimeException finishes the screen.
   */
  private val expiryCheck = object : Runnable {
    override fun run() {
      val action = try {
        IncomingCallActions.resolve(this@OmniIncomingCallActivity, intent)
      } catch (e: RuntimeException) {
        Log.w("OmniIncomingCall", "incoming_screen_expired", e)
        null
      }
      if (action == null) {
        finish()
      } else {
        handler.postDelayed(this, 500)
      }
    }
  }

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    refreshScreen()
  }

  override fun onNewIntent(value: Intent) {
    super.onNewIntent(value)
    setIntent(value)
    // Clears any unlock left from the previous intent so the new call's buttons respond.
    actionInProgress = false
    pendingAction = null
    pendingIntent = null
    refreshScreen()
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  @Deprecated("Legacy Android credential confirmation")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode != KEYGUARD_REQUEST) return
    actionInProgress = false
    val action = pendingAction
    pendingAction = null
    val authorizedIntent = pendingIntent
    pendingIntent = null
    // Only RESULT_OK with both saved values completes the action; a cancelled prompt just clears
    // the state.
    if (resultCode == Activity.RESULT_OK && action != null && authorizedIntent != null) {
      completeAction(action, authorizedIntent)
    }
  }

  private fun refreshScreen() {
    try {
      showCallScreen()
    } catch (e: RuntimeException) {
      Log.w("OmniIncomingCall", "incoming_screen_unavailable", e)
      finish()
    }
  }

  private fun showCallScreen() {
    // Removed first because onNewIntent calls this again, and a second post would run two polls at
    // once.
    handler.removeCallbacks(expiryCheck)
    val action = IncomingCallActions.resolve(this, intent)
    if (action == null) {
      finish()
      return
    }

    val requestedAction = intent.getStringExtra("callAction")
    // A decline requested in the intent is carried out at once, without building the screen or
    // starting the poll.
    if (requestedAction == "decline") {
      performAction("decline")
      return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }

    val zh = NotificationLanguage.isChinese(this)
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(32, 32, 32, 32)
      setBackgroundColor(Color.rgb(20, 24, 30))
    }
    root.addView(TextView(this).apply {
      text = action.name
      textSize = 28f
      maxLines = 3
      ellipsize = TextUtils.TruncateAt.END
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
    })
    root.addView(TextView(this).apply {
      text = IncomingCallNotifications.mediaText(zh, action.media)
      textSize = 18f
      setTextColor(Color.LTGRAY)
      gravity = Gravity.CENTER
      setPadding(0, 24, 0, 48)
    })

    for (name in listOf("accept", "decline")) {
      root.addView(Button(this).apply {
        text = IncomingCallNotifications.actionLabel(zh, name)
        // 56 dp converted to pixels, e.g. density 2.0 gives 112 px.
        minHeight = (56 * resources.displayMetrics.density).toInt()
        setOnClickListener { performAction(name) }
      }, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ))
    }
    setContentView(root)
    handler.post(expiryCheck)
    if (requestedAction == "accept") {
      // Posted to run after setContentView; it goes through performAction, so a locked device
      // still asks for an unlock first.
      handler.post { performAction("accept") }
    }
  }

  private fun performAction(value: String) {
    if (actionInProgress) return
    // Copy of the current intent; completeAction compares its actionToken with the intent that is
    // current by then.
    val authorizedIntent = Intent(intent)
    try {
      val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
      // Only an accept on a locked device needs an unlock; a decline, or any accept while
      // unlocked, completes at once.
      if (value == "accept" && keyguard.isKeyguardLocked) {
        actionInProgress = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          keyguard.requestDismissKeyguard(
            this,
            object : KeyguardManager.KeyguardDismissCallback() {
              override fun onDismissError() {
                actionInProgress = false
              }

              override fun onDismissSucceeded() {
                actionInProgress = false
                completeAction(value, authorizedIntent)
              }

              override fun onDismissCancelled() {
                actionInProgress = false
              }
            }
          )
        } else {
          @Suppress("DEPRECATION")
          val credentialIntent = keyguard.createConfirmDeviceCredentialIntent(null, null)
          if (credentialIntent == null) {
            // No credential intent to show, so the accept is dropped and the flag is cleared so
            // the button works again.
            actionInProgress = false
          } else {
            pendingAction = value
            pendingIntent = authorizedIntent
            @Suppress("DEPRECATION")
            startActivityForResult(credentialIntent, KEYGUARD_REQUEST)
          }
        }
        // The action finishes later, in the dismiss callback or in onActivityResult.
        return
      }
      completeAction(value, authorizedIntent)
    } catch (e: RuntimeException) {
      actionInProgress = false
      Log.w("OmniIncomingCall", "incoming_unlock_unavailable", e)
    }
  }

  private fun completeAction(value: String, authorizedIntent: Intent) {
    if (actionInProgress) return
    // Ignore authorizations captured from an earlier intent.
    if (intent.getStringExtra("actionToken") != authorizedIntent.getStringExtra("actionToken")) return
    // Set before any work so a second call returns at the check above.
    actionInProgress = true
    try {
      val action = IncomingCallActions.resolve(this, authorizedIntent)
      // Nothing is dismissed or opened unless the intent still resolves and record returns true.
      if (action != null && IncomingCallActions.record(this, authorizedIntent, value)) {
        IncomingCallNotifications.dismiss(this, action.id, action.recipient)
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) {
          launch.action = Intent.ACTION_VIEW
          // Uri.encode keeps the caller id to one path segment, e.g. "a/b" becomes "a%2Fb".
          launch.data = Uri.parse("omni-wallet:///im/private/${Uri.encode(action.caller)}")
          launch.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
              Intent.FLAG_ACTIVITY_SINGLE_TOP
          )
          startActivity(launch)
        }
      }
    } catch (e: Exception) {
      Log.e("OmniIncomingCall", "incoming_action_failed", e)
    } finally {
      // The screen closes in every case, including a failed or refused record.
      finish()
    }
  }

  private companion object {
    /**
     * Matched in onActivityResult to pick out the credential prompt's result.
     */
    const val KEYGUARD_REQUEST = 6202
  }
}
