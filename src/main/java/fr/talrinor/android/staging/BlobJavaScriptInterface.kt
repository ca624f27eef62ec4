/*
 * Receives a JSON message from the web page carrying a base64 payload, a filename and a content
 * type. It writes the decoded bytes to a temporary file in the cache directory and hands that file
 * to another app to view. The file is shared through a FileProvider URI with read permission, so
 * the viewer never needs direct file access.
 */
package fr.talrinor.android.staging

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONObject

class BlobJavaScriptInterface(val context: Context) {
    @OptIn(ExperimentalEncodingApi::class)
    @JavascriptInterface
    fun receiveMessage(message: String?) {
        Log.d("WebView", "Blob : $message")
        // A missing key makes getString throw JSONException, which ends the call before any file
        // is written.
        val jsonObject = if (message != null) JSONObject(message) else null
        val base64 = jsonObject?.getString("base64")

        // decode base64 payload
        val bytes = Base64.decode(base64!!)

        // get filename and content type
        val filename = File(jsonObject?.getString("filename").toString()).name
        val contentType = jsonObject?.getString("contentType").toString()

        // save bytes to file
        val file = File.createTempFile(filename, null, context.cacheDir)
        // createTempFile needs a prefix of at least three characters, and a null suffix adds a
        // random number and ".tmp", so "report.pdf" becomes something like "report.pdf123.tmp";
        // the prefix has already lost any directory part.
        try {
            BufferedOutputStream(FileOutputStream(file)).use { stream ->
                stream.write(bytes)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // A failed write returns before any URI or intent is built.
            return
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }

        // get uri from file
        val uri: Uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".provider",
            file
        )
        // open file
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, contentType)
        // Plain assignment makes this the only flag, and it lets the receiving app read the
        // content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // With no app for the content type the file stays in the cache and nothing opens.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

    }
}
