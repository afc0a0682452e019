// Stand-in for androidx.core's FileProvider (no androidx AAR in this build): serves <cache-path> roots.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

class FileProvider : ContentProvider() {
  companion object {
    private fun roots(context: Context, authority: String): Map<String, File> {
      val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!
      val xml = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
      val roots = HashMap<String, File>()
      while (xml.next() != XmlPullParser.END_DOCUMENT) {
        if (xml.eventType == XmlPullParser.START_TAG && xml.name == "cache-path") {
          roots[xml.getAttributeValue(null, "name")] = File(context.cacheDir, xml.getAttributeValue(null, "path"))
        }
      }
      return roots
    }

    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
      val (name, root) = roots(context, authority).entries.first { file.startsWith(it.value) }
      return Uri.Builder().scheme("content").authority(authority).appendPath(name)
        .appendPath(file.relativeTo(root).path).build()
    }
  }

  private fun fileOf(uri: Uri) = File(roots(context!!, uri.authority!!).getValue(uri.pathSegments[0]), uri.pathSegments[1])

  override fun onCreate() = true

  override fun getType(uri: Uri) =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(uri).extension) ?: "application/octet-stream"

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      fileOf(uri).let { addRow(arrayOf(it.name, it.length())) }
    }

  override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
  override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = throw UnsupportedOperationException()
  override fun delete(uri: Uri, where: String?, args: Array<String>?) = throw UnsupportedOperationException()
}
