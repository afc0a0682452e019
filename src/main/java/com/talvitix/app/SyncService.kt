package com.talvitix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Foreground service: polls the server for clips from other devices and sends clipboard changes.
class SyncService : Service() {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private lateinit var prefs: Prefs
  private lateinit var api: ApiClient
  private var logcat: Process? = null
  private val clipboard by lazy { getSystemService(ClipboardManager::class.java)!! }

  private val sending get() = prefs.isLoggedIn && !prefs.paused && prefs.direction != "receive"

  private val clipChanged = ClipboardManager.OnPrimaryClipChangedListener {
    if (sending) scope.launch { ClipboardHelper.pushCurrentClipboard(this@SyncService, prefs, api) }
  }

  override fun onBind(intent: Intent?) = null

  override fun onCreate() {
    super.onCreate()
    prefs = Prefs(this)
    api = ApiClient(prefs)
    getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
      NotificationChannel("sync", "Clipboard sync", NotificationManager.IMPORTANCE_LOW))
    startForeground(1, Notification.Builder(this, "sync").setSmallIcon(R.drawable.ic_talvitix_tile)
      .setContentTitle("TalviTix").setContentText("Keeping the clipboard in sync").build())
    clipboard.addPrimaryClipChangedListener(clipChanged)
    scope.launch {
      while (isActive) {
        poll()
        delay(3000)
      }
    }
  }

  // Each start (such as Save) takes up the auto log monitor setting.
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (!prefs.autoLogMonitor) logcat?.destroy()
    else if (logcat?.isAlive != true) watchLog()
    return START_STICKY
  }

  override fun onDestroy() {
    clipboard.removePrimaryClipChangedListener(clipChanged)
    logcat?.destroy()
    scope.cancel()
    super.onDestroy()
  }

  private fun poll() {
    if (!prefs.isLoggedIn) return stopSelf()
    if (prefs.paused) return
    val result = api.fetchClips(prefs.lastSeq) ?: return
    if (prefs.direction != "send") {
      // Clips come newest first.
      result.clips.firstOrNull { it.deviceId != prefs.deviceId }
        ?.let { ClipboardHelper.applyIncomingClip(this, prefs, api, it) }
    }
    prefs.lastSeq = maxOf(prefs.lastSeq, result.seq)
  }

  // A background read of the clipboard is denied and logged; the focused activity then sends it.
  private fun watchLog() {
    val lines = try {
      ProcessBuilder("logcat", "-T", "1", "ClipboardService:E", "*:S").start().also { logcat = it }.inputStream
    } catch (e: IOException) { return }
    scope.launch {
      lines.bufferedReader().forEachLine { line ->
        if (sending && line.contains("Denying clipboard access to $packageName")) {
          startActivity(Intent(this@SyncService, SendClipboardActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
      }
    }
  }
}
