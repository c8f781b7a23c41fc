/*
 * Exercises the pack manager's Install-then-Apply flow when a lower pack writes the same file as a
 * higher one that is already installed. Each test builds two zip packs under the DLC root and
 * saves an order that places top above low. It then installs top directly through
 * DlcPackInstaller, opens the screen, and clicks Install on low and then Apply. Applying finishes
 * asynchronously, so the tests pump the client queue until a ConfirmScreen appears, then check
 * that config/shared.txt still holds top's content. The second test adds 300 extra files per pack
 * so the run lasts long enough to be paused and resumed.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackOrder
import com.selladex.dlc_manager.client.pack.DlcPackPackage
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.network.chat.Component
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.loading.FMLEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcPackManagerScreenTest {
    @TempDir
    lateinit var tmp: Path
    private val mc = Minecraft.m_91087_()

    /**
     * Each zip holds a pack.dc with the identifier and version 1.0.0, the shared config file, and
     * extraFiles numbered files under overrides/config/<id>. For example, extraFiles = 2 adds
     * 0.txt and 1.txt, each containing the id.
     */
    private fun makePack(id: String, shared: String, extraFiles: Int = 0): Path {
        // dlcRoot() depends on the game-directory property, so this may only run after the helper
        // below has set it.
        val zip = DlcPaths.dlcRoot().resolve("pack/$id.zip")
        Files.createDirectories(zip.parent)
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            out.putNextEntry(ZipEntry("pack.dc"))
            out.write("[basic]\nidentifier = \"$id\"\nversion = \"1.0.0\"\n".toByteArray())
            out.putNextEntry(ZipEntry("overrides/config/shared.txt"))
            out.write(shared.toByteArray())
            for (i in 0 until extraFiles) {
                out.putNextEntry(ZipEntry("overrides/config/$id/$i.txt"))
                out.write(id.toByteArray())
            }
        }
        return zip
    }

    private fun texts(): List<GuiGraphics.DrawnText> = GuiGraphics().also { mc.f_91080_.m_88315_(it, -1, -1, 0f) }.texts()

    private fun click(text: GuiGraphics.DrawnText) {
        mc.f_91080_.m_6375_(text.x() + mc.f_91062_.m_92895_(text.text()) / 2.0, text.y() + 1.0, 0)
    }

    /** "top" installed above a not yet installed "low" that writes the same file; Install on "low", then Apply. */
    private fun applyLowBelowInstalledTop(extraFiles: Int = 0) {
        // Setup lives here instead of in a @BeforeEach, so the property and config are ready
        // before either pack is built.
        System.setProperty("dlc.gameDir", tmp.toString())
        FMLEnvironment.dist = Dist.CLIENT
        ForgePlatformServices.init()
        DlcConfig.values().apply { dlcRoots = listOf("dlc"); packFunc = true }
        val top = makePack("top", "from top", extraFiles)
        makePack("low", "from low", extraFiles)
        // Entries have the form file#id@version. Listing top first places it above low.
        DlcPackOrder.save(CrossPlatformRuntime.configDir().resolve("dlc_manager/order.dc"), listOf("top.zip#top@1.0.0", "low.zip#low@1.0.0"))
        // top is unpacked into a staging folder, installed in strict mode, and the staging copy is
        // then deleted.
        val staging = DlcPackArchive.extractToStaging(top, DlcPaths.dlcRoot()).stagingDir
        DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot()).install(DlcPackPackage.inspect(staging).pack!!, false, DlcPackInstaller.InstallOptions.strict())
        DlcPackArchive.deleteRecursive(staging)

        mc.m_91152_(DlcPackManagerScreen(null))
        // Only "low" is not installed, so the one Install label is its row's.
        click(texts().first { it.text() == Component.m_237115_("dlc_manager.pack.install").string })
        click(texts().first { it.text() == Component.m_237115_("dlc_manager.pack.apply").string })
    }

    /**
     * Polls every 20 ms while running queued client tasks, and gives up silently after 10 seconds.
     * A timeout therefore shows up as a failed assertion afterwards.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            mc.runTasks()
            Thread.sleep(20)
        }
    }

    @Test
    fun packInstalledBelowAnInstalledOneLeavesItTheSharedFile() {
        applyLowBelowInstalledTop()
        // Once the confirmation appears the apply has finished, and the lower pack must not have
        // overwritten top's copy of the shared file.
        waitFor { mc.f_91080_ is ConfirmScreen }
        assertEquals("from top", Files.readString(DlcPaths.gameDir().resolve("config/shared.txt")))
    }

    @Test
    fun applyPausedAfterTheReinstallUninstallStillReinstallsOnContinue() {
        // 300 extra files per pack slow the apply down enough for the pause click to land mid-run.
        applyLowBelowInstalledTop(extraFiles = 300)
        // The per-pack status shows once the run has passed its first pause check, just before it
        // uninstalls "top" for its reinstall; the pause then stops it at a later step.
        val applying = Component.m_237115_("dlc_manager.pack.operation_applying").string
        val deadline = System.currentTimeMillis() + 10_000
        // Only yields instead of running tasks, waiting until a rendered text starts with the
        // applying status, for up to 10 seconds.
        while (texts().none { it.text().startsWith(applying) } && System.currentTimeMillis() < deadline) Thread.yield()
        click(texts().first { it.text() == Component.m_237115_("dlc_manager.pack.pause_install").string })
        val resume = Component.m_237115_("dlc_manager.pack.continue_install").string
        // The continue label appears only after the run has actually stopped at its pause.
        waitFor { texts().any { it.text() == resume } }
        click(texts().first { it.text() == resume })
        waitFor { mc.f_91080_ is ConfirmScreen }
        assertEquals("from top", Files.readString(DlcPaths.gameDir().resolve("config/shared.txt")))
        // top's first extra file existing again proves that top was reinstalled after the resume.
        assertEquals("top", Files.readString(DlcPaths.gameDir().resolve("config/top/0.txt")))
    }
}
