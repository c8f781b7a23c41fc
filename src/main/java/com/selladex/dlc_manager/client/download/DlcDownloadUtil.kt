/*
 * Derives a download's file name from its URL and hashes downloaded files. extractFileNameFromUrl
 * takes the last raw path segment, percent-decodes it with decodeUrlPathSegment and keeps it only
 * if sanitizeFileName accepts it, which runs stripQuery and then isLikelyFileName. The hash
 * helpers stream a file through a MessageDigest and render the digest as lowercase hex or Base64;
 * normalizeHash tidies a hash string given as text.
 */
package com.selladex.dlc_manager.client.download

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

object DlcDownloadUtil {
    @JvmStatic
    fun extractFileNameFromUrl(url: String?): String? {
        try {
            // A null url fails the `!!`, and that error, a malformed URI or a null rawPath all
            // land in the catch and give null. rawPath is still percent-encoded, which is why it
            // is decoded below.
            val rawPath = URI.create(url!!).rawPath
            val slash = rawPath.lastIndexOf('/')
            // A path ending in `/` has nothing after the slash and gives null.
            if (slash >= 0 && slash + 1 < rawPath.length) {
                val raw = rawPath.substring(slash + 1)
                return sanitizeFileName(decodeUrlPathSegment(raw))
            }
        } catch (ignored: Exception) {
        }

        return null
    }

    @JvmStatic
    fun sanitizeFileName(name: String?): String? {
        val cleaned = stripQuery(name)
        return if (isLikelyFileName(cleaned)) cleaned else null
    }

    @JvmStatic
    fun isLikelyFileName(name: String?): Boolean {
        if (name == null) {
            return false
        }

        val trimmed = name.trim()
        // Checked after decoding, so `a%2Fb.zip` decodes to `a/b.zip` and is rejected.
        if (trimmed.contains("/") || trimmed.contains("\\")) {
            return false
        }

        val dot = trimmed.lastIndexOf('.')
        // The dot must be neither first nor last: `file.zip` passes, `.zip`, `file.` and names
        // without a dot fail. The check uses the trimmed name, but sanitizeFileName returns the
        // untrimmed one.
        if (dot <= 0 || dot >= trimmed.length - 1) {
            return false
        }

        val ext = trimmed.substring(dot + 1)
        return ext.length <= 10
    }

    @JvmStatic
    fun stripQuery(name: String?): String? {
        if (name == null) {
            return null
        }

        var cleaned = name
        // Cuts at the first `?`, then at the first `#` in what remains, so `a.zip?x=1#y` becomes
        // `a.zip`.
        val query = cleaned.indexOf('?')
        if (query >= 0) {
            cleaned = cleaned.substring(0, query)
        }

        val hash = cleaned.indexOf('#')
        if (hash >= 0) {
            cleaned = cleaned.substring(0, hash)
        }

        return cleaned
    }

    @JvmStatic
    fun decodeUrlPathSegment(segment: String?): String? {
        if (segment == null || segment.isBlank()) {
            return segment
        }

        val out = ByteArrayOutputStream(segment.length)
        var i = 0
        while (i < segment.length) {
            val c = segment[i]
            // An escape needs two more characters, so index i + 2 must exist; a lone or malformed
            // `%`, as in `50%`, is copied unchanged.
            if (c == '%' && i + 2 < segment.length) {
                val hi = hexValue(segment[i + 1])
                val lo = hexValue(segment[i + 2])
                if (hi >= 0 && lo >= 0) {
                    // Escapes are collected as raw bytes and decoded together at the end, so
                    // `%C3%A9` becomes the single character é.
                    out.write((hi shl 4) + lo)
                    i += 3
                    continue
                }
            }

            // Plain characters are stored as UTF-8 so they share one byte stream with the decoded
            // escapes.
            val bytes = c.toString().toByteArray(Charsets.UTF_8)
            out.write(bytes, 0, bytes.size)
            i++
        }

        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun hexValue(c: Char): Int {
        if (c in '0'..'9') {
            return c - '0'
        }
        if (c in 'a'..'f') {
            return 10 + (c - 'a')
        }
        if (c in 'A'..'F') {
            return 10 + (c - 'A')
        }
        return -1
    }

    @JvmStatic
    @Throws(IOException::class)
    fun computeHashHex(file: Path?, algorithm: String?): String? {
        val hash = computeHashBytes(file, algorithm) ?: return null
        val out = StringBuilder(hash.size * 2)
        for (b in hash) {
            // `%02x` prints a Byte in its unsigned two-digit form, so -1 becomes `ff`.
            out.append(String.format("%02x", b))
        }
        return out.toString()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun computeMd5Base64(file: Path?): String? {
        val hash = computeHashBytes(file, "MD5") ?: return null
        return Base64.getEncoder().encodeToString(hash)
    }

    @Throws(IOException::class)
    private fun computeHashBytes(file: Path?, algorithm: String?): ByteArray? {
        // A null file, a blank algorithm or an unknown algorithm name gives null; only I/O errors
        // propagate.
        if (file == null || algorithm == null || algorithm.isBlank()) {
            return null
        }

        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance(algorithm)
        } catch (ignored: NoSuchAlgorithmException) {
            return null
        }

        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }

    @JvmStatic
    fun normalizeHash(value: String?): String? {
        if (value == null) {
            return null
        }

        // Trims surrounding whitespace and removes every double quote, so `"abc" ` becomes `abc`;
        // letter case is left as it is.
        return value.trim().replace("\"", "")
    }
}
