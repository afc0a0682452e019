package com.talvitix.app

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// MainActivity against a MockWebServer that answers each "METHOD /path" as reply() sets, else "{}".
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val server = MockWebServer()
  private val replies = HashMap<String, MockResponse>()
  private val log = CopyOnWriteArrayList<Pair<String, String>>() // "METHOD /path?query" to body
  val app get() = RuntimeEnvironment.getApplication()
  val prefs by lazy { Prefs(app) }
  val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!
  lateinit var activity: MainActivity

  @Before fun startServer() {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        log += "${request.method} ${request.path}" to request.body.readUtf8()
        return replies[log.last().first.substringBefore('?')] ?: MockResponse().setBody("{}")
      }
    }
    server.start()
  }

  @After fun stopServer() = server.shutdown()

  fun reply(route: String, body: String, code: Int = 200) {
    replies[route] = MockResponse().setResponseCode(code).setBody(body)
  }

  fun clips(vararg clips: String) = reply("GET /api/clips", """{"seq":7,"clips":[${clips.joinToString(",")}]}""")

  fun sent(route: String) = log.filter { it.first.startsWith(route) }.map { it.second }

  fun signIn() = prefs.apply { server = "${this@AppTest.server.url("/")}"; token = "tok"; username = "ann"; deviceId = "phone" }

  fun serviceStarted() = shadowOf(app).nextStartedService.component!!.className == SyncService::class.java.name

  fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

  fun views(view: View = activity.window.decorView): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  fun view(label: String, root: View? = null) = views(root ?: activity.window.decorView).filterIsInstance<TextView>()
    .first { it.text.toString() == label || it.hint?.toString() == label }

  fun type(hint: String, text: String) = view(hint).setText(text)

  fun click(label: String, root: View? = null) = view(label, root).performClick()

  // The clip list's rows, as its adapter makes them.
  fun rows() = views().filterIsInstance<ListView>().single().let { list ->
    (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
  }

  fun rowTexts() = rows().map { (views(it)[1] as TextView).text.toString() }

  // Runs the main looper until the work on Dispatchers.IO has made cond true.
  fun waitFor(cond: () -> Boolean) {
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      if (cond()) return
      Thread.sleep(10)
    }
    error("timed out")
  }

  fun toast(): String? = ShadowToast.getTextOfLatestToast()

  // Clicks and waits for the task's toast.
  fun tap(label: String, toastText: String, root: View? = null) {
    ShadowToast.reset()
    click(label, root)
    waitFor { toast() == toastText }
  }
}

// The start (mvn test -Dtest=Launch): opens MainActivity as the launcher does and prints its screen.
class Launch : AppTest() {
  @Test fun start() {
    launch()
    views().filterIsInstance<TextView>().forEach { println(it.text.ifEmpty { it.hint }) }
  }
}
