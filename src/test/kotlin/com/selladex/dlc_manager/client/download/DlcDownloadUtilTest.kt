/*
 * Checks the DlcDownloadUtil helpers. A file name is taken from the last path segment of a URL
 * after percent-decoding, without its query. The result is null for an empty segment, for a null
 * URL, or when the decoded name has a separator in it. isLikelyFileName refuses names with a
 * leading dot, a trailing dot, no extension, a very long extension or a backslash. Hashes of a
 * small file come back as lowercase hex or as Base64, and an unknown or blank algorithm name gives
 * null.
 */
package com.selladex.dlc_manager.client.download

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class DlcDownloadUtilTest {

    @Test
    fun fileNamesComeFromTheLastDecodedPathSegment() {
        assertEquals("b c.zip", DlcDownloadUtil.extractFileNameFromUrl("http://127.0.0.1/a/b%20c.zip?x=1"))
        assertEquals("é.jar", DlcDownloadUtil.extractFileNameFromUrl("http://127.0.0.1/%C3%A9.jar"))
        assertNull(DlcDownloadUtil.extractFileNameFromUrl("http://127.0.0.1/dir/"))
        // %2F decodes to a slash inside the one segment, and such a name is refused instead of
        // being split.
        assertNull(DlcDownloadUtil.extractFileNameFromUrl("http://127.0.0.1/a%2Fb.zip"))
        assertNull(DlcDownloadUtil.extractFileNameFromUrl(null))
        assertEquals("a.zip", DlcDownloadUtil.sanitizeFileName("a.zip?x=1#y"))
        for (bad in listOf(".hidden", "name.", "noext", "a.verylongextension", "a\\b.zip")) {
            assertFalse(DlcDownloadUtil.isLikelyFileName(bad), bad)
        }
        // A malformed escape such as %zz is left as written instead of making the decode fail.
        assertEquals("100%zz.zip", DlcDownloadUtil.decodeUrlPathSegment("100%zz.zip"))
    }

    @Test
    fun hashesAreLowercaseHexOrBase64AndUnknownAlgorithmsGiveNull(@TempDir dir: Path) {
        val file = Files.write(dir.resolve("a.txt"), "abc".toByteArray())
        // The expected strings are the SHA-1 digest in lowercase hex and the MD5 digest in Base64
        // of the three bytes written above.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DlcDownloadUtil.computeHashHex(file, "SHA-1"))
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", DlcDownloadUtil.computeMd5Base64(file))
        assertNull(DlcDownloadUtil.computeHashHex(file, "NOPE-1"))
        assertNull(DlcDownloadUtil.computeHashHex(file, " "))
        // Surrounding spaces and double quotes are both stripped from the value.
        assertEquals("abc", DlcDownloadUtil.normalizeHash(" \"abc\" "))
    }
}
