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

    private fun makePack(id: String, shared: String): Path {
        val zip = DlcPaths.dlcRoot().resolve("pack/$id.zip")
        Files.createDirectories(zip.parent)
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            out.putNextEntry(ZipEntry("pack.dc"))
            out.write("[basic]\nidentifier = \"$id\"\nversion = \"1.0.0\"\n".toByteArray())
            out.putNextEntry(ZipEntry("overrides/config/shared.txt"))
            out.write(shared.toByteArray())
        }
        return zip
    }

    private fun texts(): List<GuiGraphics.DrawnText> = GuiGraphics().also { mc.f_91080_.m_88315_(it, -1, -1, 0f) }.texts()

    private fun click(text: GuiGraphics.DrawnText) {
        mc.f_91080_.m_6375_(text.x() + mc.f_91062_.m_92895_(text.text()) / 2.0, text.y() + 1.0, 0)
    }

    @Test
    fun packInstalledBelowAnInstalledOneLeavesItTheSharedFile() {
        System.setProperty("dlc.gameDir", tmp.toString())
        FMLEnvironment.dist = Dist.CLIENT
        ForgePlatformServices.init()
        DlcConfig.values().apply { dlcRoots = listOf("dlc"); packFunc = true }
        val top = makePack("top", "from top")
        makePack("low", "from low")
        DlcPackOrder.save(CrossPlatformRuntime.configDir().resolve("dlc_manager/order.dc"), listOf("top.zip#top@1.0.0", "low.zip#low@1.0.0"))
        val staging = DlcPackArchive.extractToStaging(top, DlcPaths.dlcRoot()).stagingDir
        DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot()).install(DlcPackPackage.inspect(staging).pack!!, false, DlcPackInstaller.InstallOptions.strict())
        DlcPackArchive.deleteRecursive(staging)

        mc.m_91152_(DlcPackManagerScreen(null))
        // Only "low" is not installed, so the one Install label is its row's.
        click(texts().first { it.text() == Component.m_237115_("dlc_manager.pack.install").string })
        click(texts().first { it.text() == Component.m_237115_("dlc_manager.pack.apply").string })
        val deadline = System.currentTimeMillis() + 10_000
        while (mc.f_91080_ !is ConfirmScreen && System.currentTimeMillis() < deadline) {
            mc.runTasks()
            Thread.sleep(20)
        }
        assertEquals("from top", Files.readString(DlcPaths.gameDir().resolve("config/shared.txt")))
    }
}
