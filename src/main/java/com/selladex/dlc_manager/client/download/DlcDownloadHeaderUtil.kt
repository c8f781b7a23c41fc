package com.selladex.dlc_manager.client.download

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.selladex.dlc_manager.core.DlcConfig
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale

object DlcDownloadHeaderUtil {

    /**
     * The server-given name from Content-Disposition; `filename*` (charset''percent-encoded)
     * wins over the plain `filename`. The name comes back as sent: callers sanitise it.
     */
    @JvmStatic
    fun extractFileNameFromHeaders(connection: HttpURLConnection?): String? {
        val disposition = connection?.getHeaderField("Content-Disposition") ?: return null
        var plain: String? = null
        for (part in disposition.split(';')) {
            // Parts with no '=', such as "attachment", are skipped.
            val eq = part.indexOf('=')
            if (eq < 0) {
                continue
            }
            val key = part.substring(0, eq).trim().lowercase(Locale.ROOT)
            val value = part.substring(eq + 1).trim().removeSurrounding("\"")
            if (key == "filename*") {
                // The part after '' goes to decodeUrlPathSegment whatever charset is named before
                // it; filename* wins whether it comes before or after filename.
                return DlcDownloadUtil.decodeUrlPathSegment(value.substringAfter("''"))
            }
            if (key == "filename") {
                // With several plain filename parts, the last one wins.
                plain = value
            }
        }
        return plain
    }

    /**
     * A GET to an API with the headers and timeouts the download service uses. A 404 gives
     * null (no such file or version); other failures, a malformed body included, are
     * IOExceptions so the resolver can record them and move on to the next source.
     */
    @Throws(IOException::class)
    internal inline fun <T> getJson(url: String, parse: (JsonElement) -> T?): T? {
        val conn = URI.create(url).toURL().openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = DlcConfig.getConnectTimeoutMs()
            conn.readTimeout = DlcConfig.getTaskTimeoutMs()
            conn.setRequestProperty("User-Agent", "DLC-Manager")
            conn.setRequestProperty("Accept", "application/json")
            // Reading the response code sends the request, so the timeouts and headers must be set
            // before it.
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null
            }
            // Every other 4xx or 5xx becomes an IOException carrying the code.
            if (code >= 400) {
                throw IOException("http $code from $url")
            }
            // The body is read as UTF-8 whatever charset the response names.
            val json = InputStreamReader(conn.inputStream, Charsets.UTF_8).use { JsonParser.parseReader(it) }
            return parse(json)
        } catch (e: RuntimeException) {
            throw IOException("unexpected response from $url", e)
        } finally {
            // Runs on every path, the 404 return included.
            conn.disconnect()
        }
    }
}
