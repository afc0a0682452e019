package com.talvitix.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
  lateinit var prefs: Prefs
  lateinit var api: ApiClient
  // The task functions block on the network; they run off the main thread here.
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // Each clip with its display text.
  private var clips: List<Pair<ClipItem, String>> = emptyList()

  private val adapter = object : BaseAdapter() {
    override fun getCount() = clips.size
    override fun getItem(position: Int) = clips[position]
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
      val (clip, text) = clips[position]
      val row = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
      row.addView(TextView(this@MainActivity).apply {
        this.text = (if (clip.pinned) "📌 " else "") + text + "\n— " + clip.deviceName
      })
      val buttons = LinearLayout(this@MainActivity).also { row.addView(it) }
      button(buttons, "Copy") { scope.launch { copyClip(this@MainActivity, clip) } }
      button(buttons, if (clip.pinned) "Unpin" else "Pin") { scope.launch { togglePinClip(this@MainActivity, clip) } }
      button(buttons, "Delete") { scope.launch { removeClip(this@MainActivity, clip) } }
      return row
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    prefs = Prefs(this)
    api = ApiClient(prefs)
    renderRoot()
    if (prefs.isLoggedIn) ensureServiceStarted()
  }

  override fun onResume() {
    super.onResume()
    scope.launch { refreshOnResume(this@MainActivity) }
  }

  override fun onDestroy() {
    scope.cancel()
    super.onDestroy()
  }

  fun ensureServiceStarted() {
    startForegroundService(Intent(this, SyncService::class.java))
  }

  fun renderRoot() {
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
    if (prefs.isLoggedIn) renderMain(root) else renderSignIn(root)
    setContentView(root)
  }

  private fun renderSignIn(root: LinearLayout) {
    val server = field(root, "Server").apply { setText(prefs.server) }
    val username = field(root, "Username")
    val password = field(root, "Password").apply { inputType = passwordType }
    val code = field(root, "Pair code")
    fun auth(register: Boolean) {
      val (typedServer, typedUsername, typedPassword) = listOf(server, username, password).map { it.text.toString() }
      scope.launch { doAuth(this@MainActivity, register, typedServer, typedUsername, typedPassword) }
    }
    button(root, "Log in") { auth(register = false) }
    button(root, "Register") { auth(register = true) }
    button(root, "Pair") { scope.launch { pairClaimTask(server, code.text.toString()) } }
  }

  private fun renderMain(root: LinearLayout) {
    val top = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(ScrollView(this).apply { addView(top) }, LinearLayout.LayoutParams(-1, 0, 1f))
    top.addView(TextView(this).apply { text = "@${prefs.username} on ${prefs.server}" })
    button(top, "Send clipboard") { scope.launch { pushClipboardTask() } }
    val deviceName = field(top, "Device name").apply { setText(prefs.deviceName) }
    val e2ee = check(top, "End-to-end encryption", prefs.e2eeEnabled)
    val passphrase = field(top, "Passphrase").apply { setText(prefs.passphrase); inputType = passwordType }
    val directions = listOf("both", "send", "receive")
    val direction = RadioGroup(this).also { top.addView(it) }
    listOf("Both", "Send only", "Receive only").forEachIndexed { i, label ->
      direction.addView(RadioButton(this).apply { text = label; id = i + 1 })
    }
    direction.check(directions.indexOf(prefs.direction) + 1)
    val paused = check(top, "Pause sync", prefs.paused)
    val autoLogMonitor = check(top, "Auto log monitor", prefs.autoLogMonitor)
    button(top, "Save") {
      prefs.deviceName = deviceName.text.toString()
      prefs.e2eeEnabled = e2ee.isChecked
      prefs.passphrase = passphrase.text.toString()
      prefs.direction = directions[direction.checkedRadioButtonId - 1]
      prefs.paused = paused.isChecked
      prefs.autoLogMonitor = autoLogMonitor.isChecked
      ensureServiceStarted()
      refreshClips()
    }
    button(top, "Log out") {
      stopService(Intent(this, SyncService::class.java))
      prefs.logout()
      renderRoot()
    }
    root.addView(ListView(this).apply { adapter = this@MainActivity.adapter }, LinearLayout.LayoutParams(-1, 0, 1f))
    refreshClips()
  }

  fun refreshClips() {
    scope.launch {
      val result = api.fetchClips() ?: return@launch
      val decoded = result.clips.map { it to api.decodeDisplayText(it).first }
      withContext(Dispatchers.Main) {
        clips = decoded
        refreshClipsUpdate()
      }
    }
  }

  fun updateAdapter() = adapter.notifyDataSetChanged()

  private val passwordType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

  private fun field(parent: ViewGroup, hint: String) =
    EditText(this).apply { this.hint = hint; parent.addView(this) }

  private fun check(parent: ViewGroup, label: String, checked: Boolean) =
    CheckBox(this).apply { text = label; isChecked = checked; parent.addView(this) }

  private fun button(parent: ViewGroup, label: String, onClick: () -> Unit) =
    Button(this).apply { text = label; setOnClickListener { onClick() }; parent.addView(this) }
}
