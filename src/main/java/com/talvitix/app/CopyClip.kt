/*
 * Applies a clip to the clipboard via ClipboardHelper and toasts whether it worked.
 */
package com.talvitix.app

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun copyClip(activity: MainActivity, clip: ClipItem) {
    val applied = ClipboardHelper.applyIncomingClip(activity, activity.prefs, activity.api, clip)
    // Toasts are shown on the main thread, whichever dispatcher ran the call.
    withContext(Dispatchers.Main) {
        Toast.makeText(
            activity,
            if (applied) "Copied to Android clipboard!" else "Failed to copy/decrypt",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
