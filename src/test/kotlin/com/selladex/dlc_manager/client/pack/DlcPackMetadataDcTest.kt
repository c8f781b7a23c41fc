/*
 * Reads one hand-written pack.dc through DlcPackMetadata.read and checks each field it yields. The
 * file covers many forms the format accepts: quoted or mixed-case section names, bare words,
 * single and double quotes, multi-line arrays with a trailing comma, triple-quoted text, inline #
 * comments and dotted subsections. A second test checks that a quoted any stays a plain name and
 * that a missing file reads as invalid.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** A pack.dc read through DlcDcConfigIO, as the pack manager reads it. */
class DlcPackMetadataDcTest {
    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun setUp() {
        // Each test points dlc.gameDir at its own temp dir before the platform services are set
        // up.
        System.setProperty("dlc.gameDir", dir.toString())
        ForgePlatformServices.init()
    }

    @Test
    fun packDcWithSectionsArraysBareWordsAndComments() {
        val file = dir.resolve("pack.dc")
        Files.writeString(
            file,
            """
            # castle pack
            [basic]
            identifier = "castle-pack"   # trailing comment
            version = 1.2.0
            gameVersion = '1.20.x'
            modLoader = forge
            author = ["Ann", 'Bob # not a comment']

            [ "Modpack" ]
            modpack = [
              any,        # a bare any is the wildcard
              "My Pack",
            ]
            base = "1.0~2.0"

            [DisplayName]
            en_us = "Castle \"Deluxe\""
            ZH-cn = 城堡

            [description]
            en_us = ""${'"'}
            # Title
            Line two""${'"'}

            [links]
            homepage = "https://example.invalid/home"
            [links.en_us]
            issue = "https://example.invalid/issues"

            [dependencies]
            base = "core-pack"
            [conflicts.old]
            identifier = old-castle
            """.trimIndent()
        )

        val result = DlcPackMetadata.read(file)

        assertTrue(result.valid, result.error)
        val meta = result.metadata!!
        assertEquals("castle-pack", meta.identifier)
        assertEquals("1.2.0", meta.version)
        assertEquals("1.20.x", meta.gameVersion)
        assertEquals("forge", meta.modLoader)
        // A # inside quotes stays part of the value, while one after a closing quote starts a
        // comment.
        assertEquals(listOf("Ann", "Bob # not a comment"), meta.authors)
        // The bare any stays in the list and also sets modpackAnyWildcard. With no DLC version
        // given, dlcVersions comes back as any.
        assertEquals(listOf("any", "My Pack"), meta.modpacks)
        assertTrue(meta.modpackAnyWildcard)
        assertEquals(listOf("1.0~2.0"), meta.baseVersions)
        assertEquals(listOf("any"), meta.dlcVersions)
        // Language keys are lowercased and hyphens become underscores, so ZH-cn turns into zh_cn,
        // and escaped quotes are unescaped.
        assertEquals(mapOf("en_us" to "Castle \"Deluxe\"", "zh_cn" to "城堡"), meta.displayNames)
        // Inside the triple-quoted block, # Title is text and not a comment.
        assertEquals("# Title\nLine two", meta.descriptions["en_us"])
        // Keys from [links] and from [links.en_us] are merged into one map.
        assertEquals(mapOf("homepage" to "https://example.invalid/home", "issue" to "https://example.invalid/issues"), meta.links)
        assertEquals(listOf("core-pack"), meta.dependencies)
        // The identifier under [conflicts.old] becomes an entry in the conflict list.
        assertEquals(listOf("old-castle"), meta.conflicts)
    }

    @Test
    fun aQuotedAnyIsANameAndAMissingFileIsInvalid() {
        val file = dir.resolve("pack.dc")
        Files.writeString(file, "[basic]\nidentifier = x\nversion = 1\n[modpack]\nmodpack = \"any\"\n")
        // A quoted "any" is a pack name, so the wildcard stays off.
        assertFalse(DlcPackMetadata.read(file).metadata!!.modpackAnyWildcard)
        // A file that does not exist gives a result marked invalid instead of throwing.
        assertFalse(DlcPackMetadata.read(dir.resolve("absent.dc")).valid)
    }
}
