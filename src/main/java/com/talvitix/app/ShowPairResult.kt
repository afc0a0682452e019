/*
 * Toasts a pairing message and, on success, starts the service and redraws; it runs on the
 * caller's thread.
 */
package com.talvitix.app

import android.widget.Toast

internal suspend fun showPairResult(activity: MainActivity, msg: String, success: Boolean) {
    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    if (success) {
        activity.ensureServiceStarted()
        activity.renderRoot()
    }
}
