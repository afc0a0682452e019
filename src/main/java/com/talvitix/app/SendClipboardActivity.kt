package com.talvitix.app

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Opened by the log monitor: with window focus the app may read the clipboard; sends it, finishes.
class SendClipboardActivity : Activity() {
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (!hasFocus) return
    val prefs = Prefs(this)
    CoroutineScope(Dispatchers.IO).launch {
      ClipboardHelper.pushCurrentClipboard(this@SendClipboardActivity, prefs, ApiClient(prefs))
      runOnUiThread { finish() }
    }
  }
}
