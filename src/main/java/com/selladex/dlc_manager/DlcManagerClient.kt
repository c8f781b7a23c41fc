/*
 * Client-side wiring for the mod, with two parts. The companion is attached to the mod event bus
 * by init and, at client setup, prepares the update folder and registers the config screen.
 * ClientEvents reacts to game events: it adds buttons to the title and pause screens, passes
 * title-screen mouse input and rendering to the notice panel in DlcClientRuntime, and registers
 * the /dlcmanager client commands. It also runs a resource pack sync once, on the first tick where
 * f_91074_ is set. Every placement starts from a computed default that is handed to a DlcConfig
 * compute method, which returns the final [x, y].
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.DlcClientRuntime
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.screen.DlcConfigScreen
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.ConfigScreenHandler
import net.minecraftforge.client.event.RegisterClientCommandsEvent
import net.minecraftforge.client.event.ScreenEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.IEventBus
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.ModLoadingContext
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent

@Mod.EventBusSubscriber(modid = DlcManager.MOD_ID, value = [Dist.CLIENT], bus = Mod.EventBusSubscriber.Bus.MOD)
class DlcManagerClient {
    companion object {
        @JvmStatic
        fun init(modBus: IEventBus) {
            // The setup listener is added by hand rather than through @SubscribeEvent, and init is
            // only reached from DlcManager under Dist.CLIENT.
            modBus.addListener(Companion::onClientSetup)
        }

        /**
         * Makes sure the update folder exists, then registers a factory so the config entry for
         * this mod opens a DlcConfigScreen whose parent is whichever screen was showing.
         */
        private fun onClientSetup(@Suppress("UNUSED_PARAMETER") event: FMLClientSetupEvent) {
            DlcUpdateService.ensureUpdateDir()
            ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory::class.java,
                java.util.function.Supplier {
                    ConfigScreenHandler.ConfigScreenFactory { _, parent -> DlcConfigScreen(parent) }
                }
            )
        }
    }

    /**
     * No bus is named here, so these handlers sit on Forge's default game event bus rather than
     * the mod bus.
     */
    @Mod.EventBusSubscriber(modid = DlcManager.MOD_ID, value = [Dist.CLIENT])
    object ClientEvents {
        @SubscribeEvent
        @JvmStatic
        fun onTitleScreenInit(event: ScreenEvent.Init.Post) {
            if (event.screen !is TitleScreen) {
                return
            }

            val titleScreen = event.screen as TitleScreen

            // Default geometry for the main button, used unless a widget with the "menu.online"
            // translation key is found below.
            var x = titleScreen.f_96543_ / 2 - 100
            var y = titleScreen.f_96544_ / 4 + 48
            var width = 200
            var height = 20
            // On click, DlcRemoteManager gets the first chance to show the manager screen; the
            // screen is set directly only when that call returns false.
            val button = Button.m_253074_(Component.m_237115_("dlc_manager.title")) {
                val managerScreen = DlcMaLiLibScreen(titleScreen)
                if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
                    return@m_253074_
                }
                Minecraft.m_91087_().m_91152_(managerScreen)
            }.m_252987_(x, y, width, height).m_253136_()

            var replacedRealms = false
            // Scans the screen's children for the first AbstractWidget whose message is a
            // TranslatableContents with key "menu.online", clears its f_93624_ and f_93623_ flags,
            // and takes over its position and size.
            for (child in event.screen.m_6702_()) {
                if (child !is AbstractWidget) {
                    continue
                }
                val message = child.m_6035_()
                val isRealmsButton = message.m_214077_() is TranslatableContents && (message.m_214077_() as TranslatableContents).m_237508_() == "menu.online"
                if (!isRealmsButton) {
                    continue
                }

                child.f_93624_ = false
                child.f_93623_ = false
                x = child.m_252754_()
                y = child.m_252907_()
                width = child.m_5711_()
                height = child.m_93694_()
                replacedRealms = true
                break
            }

            if (replacedRealms) {
                // Take over the hidden Realms button's size.
                button.m_93674_(width)
                button.setHeight(height)
            }
            // DlcConfig receives the defaults and may replace them; element 0 is x and element 1
            // is y.
            val pos = DlcConfig.computeTitleButtonPosition(titleScreen.f_96543_, titleScreen.f_96544_, width, height, x, y)
            x = pos[0]
            y = pos[1]
            button.m_252865_(x)
            button.m_253211_(y)

            event.addListener(button)

            // Square icon buttons are capped at 20 but take the row height; a 20-high row gives
            // 20, and a 16-high row gives 16.
            val titleButtonSize = kotlin.math.min(20, height)
            // With the main button at x 100 and width 200, the update icon goes to 304 on the
            // right; on the left, with size 20, it goes to 100 - 20 - 4 = 76.
            var uButtonX = x + width + 4
            if (DlcConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
                uButtonX = x - titleButtonSize - 4
            }
            val uPos = DlcConfig.computeTitleUpdateButtonPosition(titleScreen.f_96543_, titleScreen.f_96544_, titleButtonSize, height, uButtonX, y)
            val importButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import_icon")) {
                DlcUpdateClient.openUpdateManager(titleScreen)
            }.m_252987_(uPos[0], uPos[1], titleButtonSize, height).m_253136_()
            // The pack icon sits on the far side of the update icon, so left of the title it does
            // not cover the main button.
            val packStep = if (DlcConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) -(titleButtonSize + 4) else titleButtonSize + 4
            val packButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack.quick_icon")) {
                DlcClientRuntime.openPackManagerFromTitle(titleScreen)
            }.m_252987_(uPos[0] + packStep, uPos[1], titleButtonSize, height).m_253136_()
            // Main-menu notice button, placed in the bottom-right corner by default.
            val noticeTextWidth = kotlin.math.max(48, Minecraft.m_91087_().f_91062_
                .m_92852_(Component.m_237115_("dlc_manager.notice")) + 8)
            val noticeButtonHeight = 20
            // By default the button sits 8 in from the far edges, so with width 68 x is
            // titleScreen.f_96543_ - 76.
            val noticeButtonDefaultX = titleScreen.f_96543_ - noticeTextWidth - 8
            val noticeButtonDefaultY = titleScreen.f_96544_ - noticeButtonHeight - 8
            val noticePos = DlcConfig.computeNoticeButtonPosition(
                titleScreen.f_96543_, titleScreen.f_96544_,
                noticeTextWidth, noticeButtonHeight,
                noticeButtonDefaultX, noticeButtonDefaultY
            )
            val noticeButton = Button.m_253074_(Component.m_237115_("dlc_manager.notice")) {
                DlcClientRuntime.openNoticeFromTitle(titleScreen)
            }.m_252987_(noticePos[0], noticePos[1], noticeTextWidth, noticeButtonHeight).m_253136_()

            // All three extra buttons are always built, but each is added only when both its
            // visibility setting and its feature switch are on.
            if (DlcConfig.isUButtonShown() && DlcConfig.isUpdateManagerOn()) {
                event.addListener(importButton)
            }
            if (DlcConfig.isPButtonShown() && DlcConfig.isPackFuncOn()) {
                event.addListener(packButton)
            }
            // Skip if a notice button is already on the screen.
            if (DlcClientRuntime.shouldShowMainMenuNoticeButton() && findButtonByKey(titleScreen, "dlc_manager.notice") == null) {
                event.addListener(noticeButton)
            }

            // Both calls come after the buttons are added and run on every init of the title
            // screen.
            DlcClientRuntime.maybeOpenManagerOnFirstRun(titleScreen)
            DlcClientRuntime.runStartupChecksAsync(titleScreen)
        }

        @SubscribeEvent
        @JvmStatic
        fun onTitleScreenRender(event: ScreenEvent.Render.Post) {
            if (event.screen !is TitleScreen) {
                return
            }

            val titleScreen = event.screen as TitleScreen
            DlcClientRuntime.renderTitleNoticePanel(titleScreen, event.guiGraphics)
        }

        @SubscribeEvent
        @JvmStatic
        fun onTitleScreenMousePressed(event: ScreenEvent.MouseButtonPressed.Pre) {
            if (event.screen !is TitleScreen) {
                return
            }

            val titleScreen = event.screen as TitleScreen
            if (DlcClientRuntime.handleTitleNoticePanelClick(titleScreen, event.mouseX, event.mouseY, event.button)) {
                event.isCanceled = true
            }
        }

        @SubscribeEvent
        @JvmStatic
        fun onTitleScreenMouseReleased(event: ScreenEvent.MouseButtonReleased.Pre) {
            if (event.screen !is TitleScreen) {
                return
            }

            val titleScreen = event.screen as TitleScreen
            if (DlcClientRuntime.handleTitleNoticePanelRelease(titleScreen, event.mouseX, event.mouseY, event.button)) {
                event.isCanceled = true
            }
        }

        @SubscribeEvent
        @JvmStatic
        fun onTitleScreenMouseDragged(event: ScreenEvent.MouseDragged.Pre) {
            if (event.screen !is TitleScreen) {
                return
            }

            val titleScreen = event.screen as TitleScreen
            if (DlcClientRuntime.handleTitleNoticePanelDrag(
                    titleScreen,
                    event.mouseX,
                    event.mouseY,
                    event.mouseButton,
                    event.dragX,
                    event.dragY
                )
            ) {
                event.isCanceled = true
            }
        }

        @SubscribeEvent
        @JvmStatic
        fun onTitleScreenMouseScrolled(event: ScreenEvent.MouseScrolled.Pre) {
            if (event.screen !is TitleScreen) {
                return
            }

            val titleScreen = event.screen as TitleScreen
            // Only the vertical scrollDelta is passed; the horizontal amount is always 0.0.
            if (DlcClientRuntime.handleTitleNoticePanelScroll(titleScreen, event.mouseX, event.mouseY, 0.0, event.scrollDelta)) {
                event.isCanceled = true
            }
        }

        @SubscribeEvent
        @JvmStatic
        fun onRegisterClientCommands(event: RegisterClientCommandsEvent) {
            // Registers /dlcmanager with the subcommands selfupdate, updatemanager, update and
            // server; each opens its screen through DlcClientRuntime and returns 1 as the success
            // count.
            event.dispatcher.register(
                Commands.m_82127_("dlcmanager")
                    .executes {
                        DlcClientRuntime.openManagerFromCommand()
                        1
                    }
                    .then(
                        Commands.m_82127_("selfupdate")
                            .executes {
                                DlcClientRuntime.openSelfUpdateFromCommand()
                                1
                            }
                    )
                    .then(
                        Commands.m_82127_("updatemanager")
                            .executes {
                                DlcClientRuntime.openUpdateManagerFromCommand()
                                1
                            }
                    )
                    .then(
                        Commands.m_82127_("update")
                            .executes {
                                DlcClientRuntime.openUpdatePromptFromCommand()
                                1
                            }
                    )
                    .then(
                        Commands.m_82127_("server")
                            .executes {
                                DlcClientRuntime.openServerManagerFromCommand()
                                1
                            }
                    )
            )
        }

        @SubscribeEvent
        @JvmStatic
        fun onIngameMenuInit(event: ScreenEvent.Init.Post) {
            if (event.screen !is PauseScreen) {
                return
            }

            val pauseScreen = event.screen as PauseScreen
            if (!DlcClientRuntime.canOpenServerManager()) {
                return
            }

            // Init.Post fires again when the screen is rebuilt, so an existing button with this
            // key stops a second one being added.
            if (DlcClientRuntime.findButtonByKey(pauseScreen, "dlc_manager.server.manage") != null) {
                return
            }

            // Anchor lookup order is "menu.sendFeedback", then "menu.feedback", then "menu.mods",
            // then "menu.options".
            var anchor = DlcClientRuntime.findButtonByKey(pauseScreen, "menu.sendFeedback")
            if (anchor == null) {
                anchor = DlcClientRuntime.findButtonByKey(pauseScreen, "menu.feedback")
            }
            // Only a feedback button can be the anchor at this point, so only that button has its
            // flags cleared before the fallbacks are tried.
            if (anchor != null) {
                anchor.f_93624_ = false
                anchor.f_93623_ = false
            }
            if (anchor == null) {
                anchor = DlcClientRuntime.findButtonByKey(pauseScreen, "menu.mods")
            }
            if (anchor == null) {
                anchor = DlcClientRuntime.findButtonByKey(pauseScreen, "menu.options")
            }

            // If no anchor is found, these defaults are used unchanged.
            var x = pauseScreen.f_96543_ / 2 - 100
            var y = pauseScreen.f_96544_ / 4 + 120
            var width = 200
            var height = 20
            if (anchor != null) {
                // There are three placements: take over the feedback button's slot exactly, split
                // the mods button and take its right half, or sit 4 below the options button at
                // the same width.
                if (DlcClientRuntime.findButtonByKey(pauseScreen, "menu.sendFeedback") != null || DlcClientRuntime.findButtonByKey(pauseScreen, "menu.feedback") != null) {
                    x = anchor.m_252754_()
                    y = anchor.m_252907_()
                    width = anchor.m_5711_()
                    height = anchor.m_93694_()
                } else if (anchor == DlcClientRuntime.findButtonByKey(pauseScreen, "menu.mods")) {
                    // With a mods button 200 wide, half = max(20, 98) = 98, so the mods button
                    // shrinks to 98 and the new button starts 102 to its right and is max(20, 98)
                    // = 98 wide.
                    val gap = 4
                    val full = anchor.m_5711_()
                    val half = kotlin.math.max(20, (full - gap) / 2)
                    anchor.m_93674_(half)
                    x = anchor.m_252754_() + half + gap
                    y = anchor.m_252907_()
                    width = kotlin.math.max(20, full - half - gap)
                    height = anchor.m_93694_()
                } else {
                    x = anchor.m_252754_()
                    y = anchor.m_252907_() + anchor.m_93694_() + 4
                    width = anchor.m_5711_()
                    height = anchor.m_93694_()
                }
            }

            val manageButton = net.minecraft.client.gui.components.Button.m_253074_(
                net.minecraft.network.chat.Component.m_237115_("dlc_manager.server.manage")
            ) {
                DlcClientRuntime.openServerManagerFromIngame(pauseScreen)
            }.m_252987_(x, y, width, height).m_253136_()
            event.addListener(manageButton)
        }

        @SubscribeEvent
        @JvmStatic
        fun onClientTick(event: TickEvent.ClientTickEvent) {
            // Only the END phase counts, so the check runs once per tick rather than twice.
            if (event.phase != TickEvent.Phase.END) {
                return
            }
            if (resourcePackSynced) {
                return
            }

            val mc = Minecraft.m_91087_()
            // The sync waits until f_91074_ is non-null, and every tick before that returns here.
            if (mc.f_91074_ == null) {
                return
            }

            // The flag is set before the work is queued, so later ticks cannot queue a second sync
            // while the first is pending.
            resourcePackSynced = true
            mc.execute { syncEnabledResourcePacks() }
        }

        /**
         * Private and only ever set to true in this object, so the sync runs at most once for the
         * life of the process.
         */
        private var resourcePackSynced = false

        /**
         * The work runs inside the task passed to mc.execute, not directly inside the tick
         * handler.
         */
        private fun syncEnabledResourcePacks() {
            DlcClientRuntime.syncEnabledResourcePacks()
        }

        private fun findButtonByKey(screen: net.minecraft.client.gui.screens.Screen, key: String): net.minecraft.client.gui.components.AbstractWidget? {
            return DlcClientRuntime.findButtonByKey(screen, key)
        }
    }
}
