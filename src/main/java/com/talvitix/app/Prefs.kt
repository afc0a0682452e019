/*
 * Keeps the app's settings and sync state in one private SharedPreferences file, and each property
 * reads and writes its own key. Writes use apply(), so the in-memory value changes at once while
 * the disk write happens in the background. Login status comes from the token and username, and
 * logout clears only those two plus lastSeq.
 */
package com.talvitix.app

import android.content.Context
import android.os.Build

class Prefs(context: Context) {
  private val sp = context.getSharedPreferences("talvitix_prefs", Context.MODE_PRIVATE)

  companion object {
    const val DEFAULT_SERVER = "https://talvitix.example"
  }

  var server: String
    get() = (sp.getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER).trimEnd('/')
    set(value) { sp.edit().putString("server", value.trimEnd('/')).apply() }

  var token: String
    get() = sp.getString("token", "") ?: ""
    set(value) { sp.edit().putString("token", value).apply() }

  var username: String
    get() = sp.getString("username", "") ?: ""
    set(value) { sp.edit().putString("username", value).apply() }

  var deviceId: String
    get() = sp.getString("deviceId", "") ?: ""
    set(value) { sp.edit().putString("deviceId", value).apply() }

  /**
   * Defaults to manufacturer plus model when unset, and the literal fallback applies only if a
   * null was stored.
   */
  var deviceName: String
    get() = sp.getString("deviceName", Build.MANUFACTURER + " " + Build.MODEL) ?: "Android Device"
    set(value) { sp.edit().putString("deviceName", value).apply() }

  var e2eeEnabled: Boolean
    get() = sp.getBoolean("e2eeEnabled", false)
    set(value) { sp.edit().putBoolean("e2eeEnabled", value).apply() }

  var passphrase: String
    get() = sp.getString("passphrase", "") ?: ""
    set(value) { sp.edit().putString("passphrase", value).apply() }

  var direction: String
    get() = sp.getString("direction", "both") ?: "both"
    set(value) { sp.edit().putString("direction", value).apply() }

  var paused: Boolean
    get() = sp.getBoolean("paused", false)
    set(value) { sp.edit().putBoolean("paused", value).apply() }

  var autoLogMonitor: Boolean
    get() = sp.getBoolean("autoLogMonitor", false)
    set(value) { sp.edit().putBoolean("autoLogMonitor", value).apply() }

  var lastSeq: Int
    get() = sp.getInt("lastSeq", 0)
    set(value) { sp.edit().putInt("lastSeq", value).apply() }

  var lastPushedHash: String
    get() = sp.getString("lastPushedHash", "") ?: ""
    set(value) { sp.edit().putString("lastPushedHash", value).apply() }

  var lastReceivedHash: String
    get() = sp.getString("lastReceivedHash", "") ?: ""
    set(value) { sp.edit().putString("lastReceivedHash", value).apply() }

  /**
   * Both must be non-blank, so a token alone does not count as logged in.
   */
  val isLoggedIn: Boolean get() = token.isNotBlank() && username.isNotBlank()

  /**
   * Server, device, E2EE and hash settings survive, and lastSeq reads back as 0 afterwards.
   */
  fun logout() {
    sp.edit().remove("token").remove("username").remove("lastSeq").apply()
  }
}
