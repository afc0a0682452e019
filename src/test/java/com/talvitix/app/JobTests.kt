package com.talvitix.app

import android.content.ClipData
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class SignInTest : AppTest() {
  // The server is typed with a trailing "/" (the MockWebServer's URL), so "//api" would miss the route.
  private fun signInWith(button: String, route: String): JSONObject {
    reply(route, """{"token":"tok","user":{"username":"ann"},"deviceId":"phone"}""")
    launch()
    type("Server", "${server.url("/")}")
    type("Username", "ann")
    type("Password", "pw")
    type("Pair code", " ab12 ")
    click(button)
    waitFor { toast() == "Connected as @ann" }
    view("Log out")
    assertTrue(serviceStarted())
    return JSONObject(sent(route).single())
  }

  @Test fun logIn() = assertEquals("pw", signInWith("Log in", "POST /api/auth/login").getString("password"))

  @Test fun register() = assertEquals("ann", signInWith("Register", "POST /api/auth/register").getString("username"))

  @Test fun pair() = assertEquals("AB12", signInWith("Pair", "POST /api/auth/pair/claim").getString("code"))

  @Test fun refusedLogInStaysOnSignIn() {
    reply("POST /api/auth/login", """{"error":"Wrong username or password"}""", 401)
    launch()
    type("Server", "${server.url("/")}")
    click("Log in")
    waitFor { toast() == "Wrong username or password" }
    view("Log in")
    assertFalse(prefs.isLoggedIn)
  }

  @Test fun logOut() {
    signIn()
    launch()
    assertTrue(serviceStarted())
    click("Log out")
    view("Log in")
    assertFalse(prefs.isLoggedIn)
    assertEquals(SyncService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }
}

class ClipsTest : AppTest() {
  private val hidden = CryptoUtil.encryptText("hidden", "ann", "secret")
  private val image = """{"id":"3","type":"image","blobId":"b1","fileName":"cat.png","mimeType":"image/png","pinned":true}"""

  private fun text(content: String, encrypted: Boolean = false) =
    """{"id":"1","content":"$content","encrypted":$encrypted,"deviceName":"pc"}"""

  @Test fun listShowsTextEncryptedAndImageClips() {
    signIn().passphrase = "secret"
    clips(text("hi"), text(hidden, true), image)
    launch()
    waitFor { rowTexts() == listOf("hi\n— pc", "hidden\n— pc", "📌 cat.png\n— ") }
  }

  @Test fun encryptionOnSendsCiphertext() {
    signIn().apply { e2eeEnabled = true; passphrase = "secret" }
    launch()
    clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"))
    tap("Send clipboard", "Sent to PC & Web!")
    val content = JSONObject(sent("POST /api/clips").single()).getString("content")
    assertEquals("hello", CryptoUtil.decryptText(content, "ann", "secret"))
  }

  @Test fun copyEncryptedNeedsTheRightPassphrase() {
    signIn()
    clips(text(hidden, true))
    launch()
    waitFor { rows().size == 1 }
    for (passphrase in listOf("wrong", "", "secret")) {
      prefs.passphrase = passphrase
      tap("Copy", if (passphrase == "secret") "Copied to Android clipboard!" else "Failed to copy/decrypt", rows()[0])
    }
    assertEquals("hidden", clipboard.primaryClip!!.getItemAt(0).text)
  }

  // Copied as a content URI, not sent back while it is the received clip, then sent as an image.
  @Test fun imageClipRoundTrip() {
    signIn()
    clips(image)
    reply("GET /api/clips/blob", "png-bytes")
    reply("POST /api/clips/blob", """{"blobId":"b2"}""")
    launch()
    waitFor { rows().size == 1 }
    tap("Copy", "Copied to Android clipboard!", rows()[0])
    val uri = clipboard.primaryClip!!.getItemAt(0).uri
    assertEquals("png-bytes", app.contentResolver.openInputStream(uri)!!.reader().use { it.readText() })
    tap("Send clipboard", "Sent to PC & Web!")
    assertEquals(listOf<String>(), sent("POST"))
    prefs.lastReceivedHash = ""
    tap("Send clipboard", "Sent to PC & Web!")
    val clip = JSONObject(sent("POST /api/clips").last())
    assertEquals("png-bytes image cat.png image/png",
      "${sent("POST /api/clips/blob")[0]} ${clip["type"]} ${clip["fileName"]} ${clip["mimeType"]}")
  }

  @Test fun pinAndDeleteChangeServerAndList() {
    signIn()
    clips(text("hi"))
    launch()
    waitFor { rows().size == 1 }
    clips(text("hi").replace("}", ""","pinned":true}"""))
    click("Pin", rows()[0])
    waitFor { rowTexts() == listOf("📌 hi\n— pc") && sent("PATCH /api/clips/1") == listOf("""{"pinned":true}""") }
    clips()
    click("Delete", rows()[0])
    waitFor { rows().isEmpty() && sent("DELETE /api/clips/1").size == 1 }
  }
}

class SyncTest : AppTest() {
  private var service: ServiceController<SyncService>? = null

  private fun startService() {
    service?.destroy()
    launch()
    service = Robolectric.buildService(SyncService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
  }

  @After fun stopService() { service?.destroy() }

  private fun clipFrom(deviceId: String) = clips("""{"id":"1","seq":7,"content":"from $deviceId","deviceId":"$deviceId"}""")

  private fun sentTexts() = sent("POST /api/clips").map { JSONObject(it).getString("content") }

  // The cursor moves on even where the clip is kept out.
  @Test fun receivesClipFromAnotherDeviceUnlessSendOnlyOrPaused() {
    signIn()
    for ((direction, from) in listOf("both" to "phone", "send" to "laptop", "both" to "laptop")) {
      clipFrom(from)
      prefs.apply { lastSeq = 0; this.direction = direction }
      startService()
      waitFor { prefs.lastSeq == 7 }
      assertEquals(from == "laptop" && direction == "both", clipboard.hasPrimaryClip())
    }
    prefs.apply { lastSeq = 0; direction = "both"; paused = true }
    startService()
    Thread.sleep(300)
    assertEquals(0, prefs.lastSeq)
  }

  @Test fun sendsClipboardChangesUnlessReceiveOnly() {
    signIn()
    startService()
    clipboard.setPrimaryClip(ClipData.newPlainText("", "typed"))
    waitFor { sentTexts() == listOf("typed") }
    prefs.direction = "receive"
    clipboard.setPrimaryClip(ClipData.newPlainText("", "typed again"))
    Thread.sleep(300)
    assertEquals(listOf("typed"), sentTexts())
  }

  @Test fun saveWritesSettingsAndRestartsService() {
    signIn()
    launch()
    shadowOf(app).clearStartedServices()
    type("Device name", "Pixel")
    type("Passphrase", "secret")
    for (label in listOf("End-to-end encryption", "Receive only", "Pause sync", "Auto log monitor", "Save")) click(label)
    assertEquals("Pixel true secret receive true true",
      prefs.run { "$deviceName $e2eeEnabled $passphrase $direction $paused $autoLogMonitor" })
    assertTrue(serviceStarted())
  }

  // src/test/bin/logcat prints the system's denial line.
  @Test fun logMonitorOpensSenderThatSendsClipboard() {
    signIn().autoLogMonitor = true
    clipboard.setPrimaryClip(ClipData.newPlainText("", "copied elsewhere"))
    startService()
    waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == SendClipboardActivity::class.java.name }
    val sender = Robolectric.buildActivity(SendClipboardActivity::class.java, shadowOf(app).nextStartedActivity)
      .setup().windowFocusChanged(true).get()
    waitFor { sender.isFinishing && sentTexts() == listOf("copied elsewhere") }
  }
}
