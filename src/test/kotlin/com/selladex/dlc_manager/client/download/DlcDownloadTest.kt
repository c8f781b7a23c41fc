/*
 * Runs the download code against an in-process HTTP server on a free loopback port, which answers
 * for direct hosts, the Modrinth and CurseForge APIs and ranged file fetches. Each test puts a
 * Route under a path in the shared routes map, builds candidates with
 * DlcDownloadCandidate.resolver from an Ids source, then fetches with DlcDownloadService and
 * checks names, hashes and bytes. The companion starts the server once, points both API base
 * properties at it and tunes DlcConfig so that files above one 16 KiB segment are split and
 * failures end quickly. ranges records every Range header the server honours.
 */
package com.selladex.dlc_manager.client.download

import com.selladex.dlc_manager.core.DlcConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class DlcDownloadTest {

    /**
     * A canned response of body, status and extra headers; status defaults to 200.
     */
    private class Route(val body: ByteArray, val status: Int = 200, val headers: Map<String, String> = emptyMap())

    /**
     * Only the identifiers a test passes are set; the rest stay null and the URL list stays empty.
     */
    private class Ids(
        val cfProject: String? = null,
        val cfFile: String? = null,
        val mrProject: String? = null,
        val mrVersion: String? = null,
        val urls: List<String> = emptyList()
    ) : DlcDownloadCandidate.Source {
        override fun getCurseforgeProjectId() = cfProject
        override fun getCurseforgeFileId() = cfFile
        override fun getModrinthProjectId() = mrProject
        override fun getModrinthVersionId() = mrVersion
        override fun getDirectUrls() = urls
    }

    companion object {
        /**
         * 16 KiB, used both as the configured minimum segment size and to size the test files
         * around it.
         */
        private const val SEGMENT = 16 * 1024
        private lateinit var server: HttpServer
        private lateinit var base: String
        /**
         * Concurrent collections, because the server handles requests on a cached thread pool and
         * parts of one file can be fetched at the same time.
         */
        private val routes = ConcurrentHashMap<String, Route>()
        private val ranges = CopyOnWriteArrayList<String>()

        @BeforeAll
        @JvmStatic
        fun start() {
            // Port 0 lets the system choose a free port; base is built from the port actually
            // bound.
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { serve(it) }
            server.executor = Executors.newCachedThreadPool()
            server.start()
            base = "http://127.0.0.1:${server.address.port}"
            // These properties send Modrinth and CurseForge lookups to this server.
            System.setProperty("dlc.modrinth.api", base)
            System.setProperty("dlc.curseforge.api", base)
            // Loopback URLs never get a mirror plan; official_only keeps it that way should one appear.
            DlcConfig.values().apply {
                downloadMirrorMode = "official_only"
                // Segments of at least 16 KiB, at most 4 per file, 2 retries and 5 s timeouts keep
                // the failing cases short.
                minSegmentBytes = SEGMENT.toLong()
                maxSegmentsPerFile = 4
                maxRetryCount = 2
                connectTimeoutMs = 5000
                taskTimeoutMs = 5000
            }
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            server.stop(0)
        }

        // Files answer ranged requests with 206 and Content-Range, as the CDNs do.
        private fun serve(exchange: HttpExchange) {
            try {
                // Unknown paths answer 404 with an empty body.
                val route = routes[exchange.requestURI.path] ?: Route(ByteArray(0), 404)
                route.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
                exchange.responseHeaders.add("Accept-Ranges", "bytes")
                var body = route.body
                var status = route.status
                val range = exchange.requestHeaders.getFirst("Range")
                // Ranges are honoured only on 200 routes, so error routes answer in full whatever
                // the client asks for.
                if (range != null && status == 200) {
                    ranges.add(range)
                    // Parses bytes=from-to, and an open end runs to the last byte; for example
                    // bytes=0-16383 on a 50000 byte body sends 16384 bytes with Content-Range
                    // bytes 0-16383/50000.
                    val (from, to) = range.removePrefix("bytes=").split("-")
                    val end = if (to.isEmpty()) body.size - 1 else to.toInt()
                    exchange.responseHeaders.add("Content-Range", "bytes $from-$end/${body.size}")
                    body = body.copyOfRange(from.toInt(), end + 1)
                    status = 206
                }
                val head = exchange.requestMethod == "HEAD"
                // A length of -1 tells HttpExchange there is no body, as HEAD and empty responses
                // need; otherwise the exact length is sent.
                exchange.sendResponseHeaders(status, if (head || body.isEmpty()) -1 else body.size.toLong())
                if (!head) {
                    exchange.responseBody.write(body)
                }
            } catch (ignored: IOException) {
                // the client hung up, as a cancelled download does
            } finally {
                exchange.close()
            }
        }

        /**
         * Seeded, so a test's data is the same on every run.
         */
        private fun bytes(size: Int, seed: Long) = ByteArray(size).also { Random(seed).nextBytes(it) }

        /**
         * Lower-case hex, the form the Modrinth JSON below carries in hashes.
         */
        private fun hex(algorithm: String, data: ByteArray) =
            MessageDigest.getInstance(algorithm).digest(data).joinToString("") { "%02x".format(it) }
    }

    @Test
    fun directUrlDownloadTakesTheServerNameAndPassesItsMd5(@TempDir dir: Path) {
        val data = bytes(5000, 1)
        // Content-MD5 carries the Base64 of the raw digest, not hex, and the test compares it with
        // computeMd5Base64 of the saved file.
        val md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data))
        routes["/d/get"] = Route(
            data, headers = mapOf("Content-Disposition" to "attachment; filename*=UTF-8''pack%20one.zip", "Content-MD5" to md5)
        )
        // The URL has spaces around it, so the resolver has to trim it; one direct URL gives one
        // group holding exactly one candidate.
        val candidate = DlcDownloadCandidate.resolver(Ids(urls = listOf(" $base/d/get "))).next().single()
        assertTrue(candidate.direct)

        val file = DlcDownloadService.download(candidate.url, dir, null, null, null)

        assertEquals("pack one.zip", file.fileName.toString())
        assertEquals(md5, DlcDownloadUtil.computeMd5Base64(file))
    }

    @Test
    fun modrinthVersionResolvesToItsPrimaryFileAndDownloads(@TempDir dir: Path) {
        val data = bytes(3000, 2)
        routes["/mr/mod.jar"] = Route(data)
        // Of the two files, only the one marked primary should be chosen, together with its
        // filename, size and sha1.
        routes["/v2/version/abc"] = Route(
            """{"id":"abc","files":[
                {"url":"$base/mr/other.jar","filename":"other.jar","primary":false,"size":1,"hashes":{}},
                {"url":"$base/mr/mod.jar","filename":"mod-1.0.jar","primary":true,"size":${data.size},
                 "hashes":{"sha1":"${hex("SHA-1", data)}"}}]}""".toByteArray()
        )
        val candidate = DlcDownloadCandidate.resolver(Ids(mrVersion = "abc")).next().single()
        assertFalse(candidate.direct)
        assertEquals("mod-1.0.jar", candidate.fileNameOverride)

        // downloadKnown takes the name and size from the candidate, so the file is named after the
        // API's filename rather than the URL path.
        val file = DlcDownloadService.downloadKnown(candidate.url, dir, candidate.fileNameOverride, candidate.expectedSize, null, null)

        assertEquals(dir.resolve("mod-1.0.jar"), file)
        assertEquals("sha1", candidate.hashType)
        assertEquals(candidate.hashValue, DlcDownloadUtil.computeHashHex(file, "SHA-1"))
    }

    @Test
    fun curseForgeFileResolvesToItsDownloadUrl() {
        // The JSON lists md5value under algo 2 and sha1value under algo 1, and the candidate is
        // expected to keep the sha1 pair.
        routes["/v1/mods/11/files/22"] = Route(
            """{"data":{"id":22,"fileName":"cf.jar","downloadUrl":"$base/cf/cf.jar","fileLength":42,
                "hashes":[{"value":"md5value","algo":2},{"value":"sha1value","algo":1}]}}""".toByteArray()
        )
        // Only resolution is exercised; nothing is served at cf/cf.jar.
        val candidate = DlcDownloadCandidate.resolver(Ids(cfProject = "11", cfFile = "22")).next().single()

        assertEquals("$base/cf/cf.jar", candidate.url)
        assertEquals("cf.jar", candidate.fileNameOverride)
        assertEquals(42L, candidate.expectedSize)
        assertEquals("sha1" to "sha1value", candidate.hashType to candidate.hashValue)
    }

    @Test
    fun failingSourcesFallOverToTheNextCandidate(@TempDir dir: Path) {
        // The CurseForge lookup fails with 500, the first direct URL gets a 404, and only the
        // second direct URL exists.
        routes["/v1/mods/99/files/1"] = Route("{}".toByteArray(), 500)
        routes["/ok/ok.zip"] = Route(bytes(700, 3))
        val resolver = DlcDownloadCandidate.resolver(
            Ids(cfProject = "99", cfFile = "1", urls = listOf("$base/gone/missing.zip", "$base/ok/ok.zip"))
        )
        // The screens' loop: every candidate of a group in turn, then the next group.
        var file: Path? = null
        while (file == null) {
            val group = resolver.next()
            assertTrue(group.isNotEmpty(), "ran out of candidates")
            for (candidate in group) {
                // A failed download moves on to the next candidate in the group; when the group is
                // used up, the while loop asks the resolver for the next one.
                file = try {
                    DlcDownloadService.download(candidate.url, dir, null, null, null)
                } catch (e: IOException) {
                    continue
                }
                break
            }
        }

        assertEquals(dir.resolve("ok.zip"), file)
        // The resolver keeps the lookup failure with its 500 status, and no candidates remain
        // after the group that was used.
        assertTrue(resolver.lastError()!!.message!!.contains("500"))
        assertTrue(resolver.next().isEmpty())
    }

    @Test
    fun segmentedDownloadIsReassembledByteForByte(@TempDir dir: Path) {
        // Three full segments plus 123 bytes, so the last part is short and the file is well above
        // the 16 KiB minimum.
        val data = bytes(SEGMENT * 3 + 123, 4)
        routes["/seg/big.bin"] = Route(data)
        ranges.clear()

        val file = DlcDownloadService.downloadKnown("$base/seg/big.bin", dir, null, data.size.toLong(), null, null)

        assertArrayEquals(data, Files.readAllBytes(file))
        // Requests for bytes=0-0 are left out of the count, so at least two other closed ranges
        // are needed to pass.
        assertTrue(ranges.count { Regex("bytes=\\d+-\\d+").matches(it) && it != "bytes=0-0" } > 1, ranges.toString())
    }

    @Test
    fun cancelStopsTheDownloadAndLeavesNoFile(@TempDir dir: Path) {
        // Four segments in size, so the file is fetched in several parts.
        routes["/c/stop.bin"] = Route(bytes(SEGMENT * 4, 5))
        val started = AtomicBoolean()

        assertThrows<DlcDownloadService.DownloadCanceledException> {
            // The progress callback flags the first byte received and the cancel check then
            // returns true, so the cancel lands mid-transfer.
            DlcDownloadService.download("$base/c/stop.bin", dir, null, { done, _ -> if (done > 0) started.set(true) }) { started.get() }
        }
        // No file is left under the target name after the cancel.
        assertFalse(Files.exists(dir.resolve("stop.bin")))
    }
}
