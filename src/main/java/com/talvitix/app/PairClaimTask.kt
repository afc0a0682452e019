/*
 * Claims a pairing code against the entered server, shows the returned message, and on success
 * starts the service and redraws the screen.
 */
package com.talvitix.app

import android.widget.EditText
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.pairClaimTask(serverInput: EditText, code: String) {
  val (ok, msg) = api.claimPairCode(serverInput.text.toString(), code)
  withContext(Dispatchers.Main) {
    Toast.makeText(this@pairClaimTask, msg, Toast.LENGTH_SHORT).show()
    if (ok) {
      ensureServiceStarted()
      renderRoot()
    }
  }
}
