/*
 * Pushes the current clipboard, then on the main thread shows a toast saying whether anything was
 * sent and refreshes the clip list.
 */
package com.talvitix.app

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.pushClipboardTask() {
  val pushed = ClipboardHelper.pushCurrentClipboard(this, prefs, api)
  withContext(Dispatchers.Main) {
    Toast.makeText(this@pushClipboardTask, if (pushed) "Sent to PC & Web!" else "Clipboard empty or unchanged", Toast.LENGTH_SHORT).show()
    refreshClips()
  }
}
