/*
 * Talks to the sync server over blocking HTTP and keeps session state (server, token, username,
 * device id, sequence cursor, last hashes) in Prefs. The three auth entry points store the server,
 * then share authCall, which posts credentials without a token and saves the returned session.
 * Every later call builds its request through authReq so the stored bearer token is attached.
 * Pushes skip content whose hash matches the last pushed or received hash, optionally encrypt it,
 * and move lastSeq forward. Binary pushes upload a blob first and then create a clip that points
 * to the returned blobId.
 */
package com.talvitix.app

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// HTTP client. All calls are blocking and MUST be invoked off the main thread.
class ApiClient(private val prefs: Prefs) {

    /**
     * jsonType is used for every metadata body; binType is used only for the raw blob upload.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val binType = "application/octet-stream".toMediaType()

    /**
     * One client is shared by every call, so all requests get these timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(35, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the builder so each caller picks the method. The Authorization header is added only
     * when a token is stored, so a request sent before login goes out without it.
     */
    private fun authReq(url: String): Request.Builder {
        val b = Request.Builder().url(url).header("User-Agent", "TalviTix-Android/1.0")
        if (prefs.token.isNotBlank()) b.header("Authorization", "Bearer ${prefs.token}")
        return b
    }

    // ── Auth ──────────────────────────────────────────────────────────────
    fun login(server: String, username: String, password: String): Pair<Boolean, String> {
        // The server is saved before the request, so it stays set even when login fails, and the
        // URL below is read back from prefs rather than taken from the argument.
        prefs.server = server
        val body = JSONObject().apply {
            put("username", username); put("password", password)
            put("deviceName", prefs.deviceName); put("platform", "android")
            // A stored deviceId is sent only here; register and claimPairCode never include one.
            if (prefs.deviceId.isNotBlank()) put("deviceId", prefs.deviceId)
        }
        return authCall("${prefs.server}/api/auth/login", body)
    }

    fun register(server: String, username: String, password: String): Pair<Boolean, String> {
        prefs.server = server
        val body = JSONObject().apply {
            put("username", username); put("password", password)
            put("deviceName", prefs.deviceName); put("platform", "android")
        }
        return authCall("${prefs.server}/api/auth/register", body)
    }

    fun claimPairCode(server: String, code: String): Pair<Boolean, String> {
        prefs.server = server
        val body = JSONObject().apply {
            // Normalises the code, so " ab12 " is sent as "AB12".
            put("code", code.trim().uppercase())
            put("deviceName", prefs.deviceName); put("platform", "android")
        }
        return authCall("${prefs.server}/api/auth/pair/claim", body)
    }

    /**
     * Uses a plain builder rather than authReq, so no old token is sent. A body that is not JSON,
     * or a success reply that lacks token or user.username, throws and ends as "Connection error".
     */
    private fun authCall(url: String, body: JSONObject): Pair<Boolean, String> {
        return try {
            val req = Request.Builder().url(url)
                .post(body.toString().toRequestBody(jsonType)).build()
            client.newCall(req).execute().use { resp ->
                val data = JSONObject(resp.body?.string() ?: "{}")
                if (!resp.isSuccessful) {
                    // A 401 reply with no "error" field gives "Authentication failed (401)".
                    return false to data.optString("error", "Authentication failed (${resp.code})")
                }
                prefs.token = data.getString("token")
                prefs.username = data.getJSONObject("user").getString("username")
                // Keeps the current deviceId when the reply has none.
                prefs.deviceId = data.optString("deviceId", prefs.deviceId)
                // Resets the cursor so the next fetch starts from sequence 0 for the new session.
                prefs.lastSeq = 0
                true to "Connected as @${prefs.username}"
            }
        } catch (e: Exception) {
            false to "Connection error: ${e.message}"
        }
    }

    // ── Clips ─────────────────────────────────────────────────────────────
    fun fetchClips(sinceSeq: Int = 0): PollResult? {
        // Not logged in, a non-2xx reply and any exception all give null, so callers cannot tell
        // these cases apart.
        if (!prefs.isLoggedIn) return null
        return try {
            val req = authReq("${prefs.server}/api/clips?sinceSeq=$sinceSeq").get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val data = JSONObject(resp.body?.string() ?: "{}")
                // With no "seq" in the reply, the cursor stays at sinceSeq.
                val seq = data.optInt("seq", sinceSeq)
                val unchanged = data.optBoolean("unchanged", false)
                val arr = data.optJSONArray("clips") ?: JSONArray()
                val clips = ArrayList<ClipItem>()
                for (i in 0 until arr.length()) {
                    // A non-object element throws, and the whole fetch then returns null.
                    val o = arr.getJSONObject(i)
                    clips.add(
                        ClipItem(
                            id = o.optString("id"), seq = o.optInt("seq"),
                            type = o.optString("type", "text"),
                            encrypted = o.optBoolean("encrypted", false),
                            content = o.optString("content", ""),
                            blobId = o.optString("blobId", ""),
                            fileName = o.optString("fileName", ""),
                            mimeType = o.optString("mimeType", ""),
                            size = o.optLong("size", 0L),
                            contentHash = o.optString("contentHash", ""),
                            pinned = o.optBoolean("pinned", false),
                            deviceId = o.optString("deviceId", ""),
                            deviceName = o.optString("deviceName", ""),
                            platform = o.optString("platform", "other"),
                            createdAt = o.optLong("createdAt", 0L)
                        )
                    )
                }
                PollResult(seq, unchanged, clips)
            }
        } catch (e: Exception) { null }
    }

    fun pushText(plainText: String): Boolean {
        if (!prefs.isLoggedIn || plainText.isBlank()) return false
        // The "text:" prefix keeps text hashes apart from pushBinary's hashes of raw bytes.
        val hash = CryptoUtil.sha256Hex("text:$plainText")
        // Reports success without any network call when the text equals the last pushed or last
        // received clip.
        if (hash == prefs.lastPushedHash || hash == prefs.lastReceivedHash) return true
        // Content is encrypted only when E2EE is on and a passphrase is set; otherwise plaintext
        // goes out with encrypted=false.
        val encrypted = prefs.e2eeEnabled && prefs.passphrase.isNotBlank()
        val content = if (encrypted)
            CryptoUtil.encryptText(plainText, prefs.username, prefs.passphrase) else plainText
        val body = JSONObject().apply {
            put("type", "text"); put("encrypted", encrypted); put("content", content)
            // Size counts plaintext UTF-8 bytes, not ciphertext, so "é" counts as 2.
            put("size", plainText.toByteArray(Charsets.UTF_8).size)
            put("contentHash", hash); put("deviceName", prefs.deviceName); put("platform", "android")
        }
        return try {
            val req = authReq("${prefs.server}/api/clips")
                .post(body.toString().toRequestBody(jsonType)).build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val data = JSONObject(resp.body?.string() ?: "{}")
                // lastPushedHash is updated only after a 2xx reply.
                prefs.lastPushedHash = hash
                // The cursor never moves back: lastSeq 12 with a reply seq of 10 stays 12.
                prefs.lastSeq = maxOf(prefs.lastSeq, data.optInt("seq", prefs.lastSeq))
                true
            }
        } catch (e: Exception) { false }
    }

    fun pushBinary(bytes: ByteArray, clipType: String, fileName: String, mimeType: String): Boolean {
        // The limit is 10,485,760 bytes, checked on the plaintext before encryption.
        if (!prefs.isLoggedIn || bytes.isEmpty() || bytes.size > 10 * 1024 * 1024) return false
        val hash = CryptoUtil.sha256Hex(bytes)
        if (hash == prefs.lastPushedHash || hash == prefs.lastReceivedHash) return true
        val encrypted = prefs.e2eeEnabled && prefs.passphrase.isNotBlank()
        val payload = if (encrypted)
            CryptoUtil.encryptBytes(bytes, prefs.username, prefs.passphrase) else bytes
        // First step uploads the possibly encrypted bytes; a missing "blobId" throws and the
        // method returns false.
        val blobId = try {
            val upReq = authReq("${prefs.server}/api/clips/blob")
                .post(payload.toRequestBody(binType)).build()
            client.newCall(upReq).execute().use { r ->
                if (!r.isSuccessful) return false
                JSONObject(r.body?.string() ?: "{}").getString("blobId")
            }
        } catch (e: Exception) { return false }
        return try {
            val body = JSONObject().apply {
                put("type", clipType); put("encrypted", encrypted); put("blobId", blobId)
                put("fileName", fileName); put("mimeType", mimeType)
                // Size is the plaintext length, as in pushText.
                put("size", bytes.size); put("contentHash", hash)
                put("deviceName", prefs.deviceName); put("platform", "android")
            }
            val clipReq = authReq("${prefs.server}/api/clips")
                .post(body.toString().toRequestBody(jsonType)).build()
            client.newCall(clipReq).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val data = JSONObject(resp.body?.string() ?: "{}")
                prefs.lastPushedHash = hash
                prefs.lastSeq = maxOf(prefs.lastSeq, data.optInt("seq", prefs.lastSeq))
                true
            }
        } catch (e: Exception) { false }
    }

    /**
     * There is no login check, and the bytes are returned as stored, so an encrypted blob comes
     * back undecrypted.
     */
    fun downloadBlob(blobId: String): ByteArray? {
        return try {
            val req = authReq("${prefs.server}/api/clips/blob?id=$blobId").get().build()
            client.newCall(req).execute().use { r -> if (r.isSuccessful) r.body?.bytes() else null }
        } catch (e: Exception) { null }
    }

    /**
     * True only on a 2xx reply; a network error gives false.
     */
    fun togglePin(clipId: String, pinned: Boolean): Boolean = try {
        val body = JSONObject().apply { put("pinned", pinned) }
        val req = authReq("${prefs.server}/api/clips/$clipId")
            .patch(body.toString().toRequestBody(jsonType)).build()
        client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { false }

    /**
     * Same result rules as togglePin.
     */
    fun deleteClip(clipId: String): Boolean = try {
        val req = authReq("${prefs.server}/api/clips/$clipId").delete().build()
        client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { false }

    // Resolve what a clip should display as.
    fun decodeDisplayText(clip: ClipItem): Pair<String, Boolean> {
        // Non-text clips show their fileName, or else their type, so a nameless "image" clip shows
        // "image".
        if (clip.type != "text") {
            return (clip.fileName.ifBlank { clip.type }) to false
        }
        if (!clip.encrypted) return clip.content to false
        // The Boolean is true only when a lock placeholder is returned instead of the clip text.
        if (prefs.passphrase.isBlank()) return "🔒 Encrypted (set E2EE passphrase)" to true
        return try {
            // Any decryption failure is reported as a wrong passphrase.
            CryptoUtil.decryptText(clip.content, prefs.username, prefs.passphrase) to false
        } catch (e: Exception) {
            "🔒 Wrong E2EE passphrase" to true
        }
    }
}
