/*
 * Registers or logs in, toasts the returned message on the main thread, and on success starts the
 * service and redraws.
 */
package com.talvitix.app

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun doAuth(
    activity: MainActivity,
    register: Boolean,
    server: String,
    username: String,
    password: String,
) {
    // The pair's first value marks success; its second is the text shown.
    val result = if (register) {
        activity.api.register(server, username, password)
    } else {
        activity.api.login(server, username, password)
    }
    withContext(Dispatchers.Main) {
        Toast.makeText(activity, result.second, Toast.LENGTH_SHORT).show()
        if (result.first) {
            activity.ensureServiceStarted()
            activity.renderRoot()
        }
    }
}
