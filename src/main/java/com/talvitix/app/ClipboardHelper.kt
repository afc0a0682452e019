package com.talvitix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.File

object ClipboardHelper {
  // Sends the primary clip: text as a text clip, a URI's content as an image or file clip.
  fun pushCurrentClipboard(context: Context, prefs: Prefs, api: ApiClient): Boolean {
    val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip
    val item = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0) ?: return false
    val uri = item.uri ?: return api.pushText(item.text?.toString() ?: "")
    return try {
      val resolver = context.contentResolver
      val mimeType = resolver.getType(uri) ?: clip.description.getMimeType(0)
      val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
      val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return false
      api.pushBinary(bytes, if (mimeType.startsWith("image/")) "image" else "file", fileName, mimeType)
    } catch (e: Exception) { false }
  }

  // lastReceivedHash gets the hash that pushText or pushBinary computes, so the clip isn't sent back.
  fun applyIncomingClip(context: Context, prefs: Prefs, api: ApiClient, clip: ClipItem): Boolean {
    val clipboard = context.getSystemService(ClipboardManager::class.java)!!
    if (clip.type == "text") {
      val (text, locked) = api.decodeDisplayText(clip)
      if (locked) return false
      prefs.lastReceivedHash = CryptoUtil.sha256Hex("text:$text")
      clipboard.setPrimaryClip(ClipData.newPlainText("TalviTix", text))
      return true
    }
    return try {
      val data = api.downloadBlob(clip.blobId) ?: return false
      val bytes = if (clip.encrypted) CryptoUtil.decryptBytes(data, prefs.username, prefs.passphrase) else data
      val file = File(File(context.cacheDir, "clips").apply { mkdirs() }, File(clip.fileName.ifBlank { clip.id }).name)
      file.writeBytes(bytes)
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
      prefs.lastReceivedHash = CryptoUtil.sha256Hex(bytes)
      val mimeType = clip.mimeType.ifBlank { "application/octet-stream" }
      clipboard.setPrimaryClip(ClipData(file.name, arrayOf(mimeType), ClipData.Item(uri)))
      true
    } catch (e: Exception) { false }
  }
}
