/*
 * Drives the mod from standard input as a Forge client or dedicated server would host it. main
 * picks the side from the first argument, and both sides first build the loaded-mod list from the
 * jars in the game folder and then construct the mod. ClientHost registers the mod's client events
 * and commands, then reads one command a line. After each command it runs queued tasks and prints
 * the screen's widgets, drawn strings, new toasts, clipboard changes and opened URIs, so later
 * clicks can target what was printed. runServer optionally writes RCON settings, starts the server
 * and a console reader thread, and runs tasks until a stop arrives.
 */
package example

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.selladex.dlc_manager.DlcManager
import com.selladex.dlc_manager.DlcManagerClient
import dev.architectury.event.events.common.CommandRegistrationEvent
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.system.exitProcess
import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.player.LocalPlayer
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.server.MinecraftServer
import net.minecraft.server.rcon.RconListener
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.ConfigScreenHandler
import net.minecraftforge.client.event.RegisterClientCommandsEvent
import net.minecraftforge.client.event.ScreenEvent
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.TickEvent
import net.minecraftforge.fml.ModList
import net.minecraftforge.fml.ModLoadingContext
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext
import net.minecraftforge.fml.loading.FMLEnvironment

/**
 * Plays the host's part for the mod on the stand-ins: loads it as Forge would, then takes one
 * command a line from standard input.
 *
 *     client <gameDir>
 *     server <gameDir> [rconPort rconPassword] [player names]
 */
fun main(args: Array<String>) {
    // Both a mode and a game directory are required; anything else prints the usage and exits with
    // status 2 before any folder is created.
    if (args.size < 2 || args[0] !in setOf("client", "server")) {
        System.err.println("usage: client <gameDir> | server <gameDir> [rconPort rconPassword] [player names]")
        exitProcess(2)
    }
    val gameDir = Paths.get(args[1]).toAbsolutePath().normalize()
    // Created up front so loadMods and the mod's own files have a folder; an existing folder is
    // left as it is.
    Files.createDirectories(gameDir)
    // Everything after the directory goes to the server as its RCON and player arguments; the
    // client takes none.
    if (args[0] == "client") ClientHost(gameDir).run() else runServer(gameDir, args.drop(2))
    // Exits explicitly with status 0 once the loop ends, even if threads the mod started are still
    // running.
    exitProcess(0)
}

/** The mod ids in the game's mods folder, read from each jar's mods.toml as Forge does. */
private fun loadMods(gameDir: Path) {
    // Seeded with minecraft, forge and the mod's own id, so these count as loaded even with an
    // empty or missing mods folder.
    val ids = mutableSetOf("minecraft", "forge", DlcManager.MOD_ID)
    // listFiles gives null when the mods folder does not exist; orEmpty turns that into no jars.
    val jars = gameDir.resolve("mods").toFile().listFiles { f -> f.name.endsWith(".jar") }.orEmpty()
    for (jar in jars) {
        // A jar that cannot be opened or read is skipped silently, keeping the ids found so far.
        runCatching {
            ZipFile(jar).use { zip ->
                val toml = zip.getEntry("META-INF/mods.toml") ?: return@use
                val text = zip.getInputStream(toml).reader().readText()
                // Every modId = "..." assignment counts, so a mods.toml declaring several mods
                // adds all of them; e.g. modId = "examplemod" adds examplemod.
                Regex("""modId\s*=\s*"([^"]+)"""").findAll(text).forEach { ids.add(it.groupValues[1]) }
            }
        }
    }
    ModList.get().setLoadedMods(ids)
}

/** The client host; tests start the mod through it and click and run commands as a user would. */
class ClientHost(gameDir: Path) {
    private val mc: Minecraft
    /**
     * Client command tree the mod fills through RegisterClientCommandsEvent; runCommand executes
     * against it.
     */
    private val commands = CommandDispatcher<CommandSourceStack>()
    /**
     * Strings drawn by the last show; click searches only these, so it sees just what the most
     * recent render produced.
     */
    private var texts: List<GuiGraphics.DrawnText> = emptyList()
    /**
     * Compared by identity, so a new toast object is printed even with the same title, while the
     * same one is not printed twice.
     */
    private var lastToast: Any? = null
    /**
     * Starts empty, so an empty clipboard is never printed.
     */
    private var lastClipboard = ""
    /**
     * How many entries of Util.OS.openedUris() were already printed.
     */
    private var openedCount = 0

    /**
     * Order matters: dist and game directory are set before the mod is constructed, its client
     * setup event is posted before its client event class is registered, and commands are
     * registered before any run.
     */
    init {
        FMLEnvironment.dist = Dist.CLIENT
        Minecraft.setGameDirectory(gameDir)
        loadMods(gameDir)
        DlcManager()
        FMLJavaModLoadingContext.get().modEventBus.post(FMLClientSetupEvent())
        MinecraftForge.EVENT_BUS.register(DlcManagerClient.ClientEvents::class.java)
        MinecraftForge.EVENT_BUS.post(RegisterClientCommandsEvent(commands))
        mc = Minecraft.m_91087_()
        // Starts on TitleScreen so the first show has something to render.
        mc.m_91152_(TitleScreen())
    }

    /**
     * Runs tasks and prints state once before reading input, then after every command; end of
     * input or mc.isRunning turning false ends the loop.
     */
    fun run() {
        mc.runTasks()
        show()
        while (mc.isRunning) {
            val line = readlnOrNull()?.trim() ?: break
            if (line.isEmpty()) continue
            // Each command is echoed with a '> ' prefix so output can be matched to the line that
            // caused it.
            println("> $line")
            // Splits at the first space: 'click Save all' gives command click and rest 'Save all';
            // a lone word gives an empty rest.
            val (command, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            // screen does nothing itself and only triggers the task run and print below.
            // Unparseable numbers fall back: tick to 1, wait to 1000 ms, scroll to 0; clickat
            // needs exactly two numbers or does nothing.
            when (command) {
                "screen" -> {}
                "click" -> click(rest)
                "clickat" -> rest.split(' ').mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 }?.let { clickAt(it[0], it[1]) }
                "type" -> rest.forEach { mc.f_91080_?.m_5534_(it, 0) }
                "key" -> key(rest)
                "scroll" -> scroll(rest.toDoubleOrNull() ?: 0.0)
                "cmd" -> runCommand(rest)
                "tick" -> repeat(rest.toIntOrNull() ?: 1) { tick() }
                "wait" -> waitFor(rest.toLongOrNull() ?: 1000)
                "join" -> join(rest)
                "pause" -> mc.m_91152_(PauseScreen(true))
                "config" -> openConfig()
                "quit" -> mc.m_91395_()
                else -> println("unknown command: $command")
            }
            // Results that background work handed to the client thread are applied here, so they
            // show in the print that follows.
            mc.runTasks()
            show()
        }
    }

    /** Renders the current screen once and prints its widgets and every string it drew. */
    private fun show() {
        // A toast is printed once, when a new one shows.
        val toast = mc.m_91300_().getLastTitle()
        if (toast != null && toast !== lastToast) {
            lastToast = toast
            // trim drops the trailing space when there is no message.
            println("toast: ${toast.string} ${mc.m_91300_().getLastMessage()?.string.orEmpty()}".trim())
        }
        // What the game would put on the clipboard or open in the browser, printed once.
        val clipboard = mc.f_91068_.m_90876_()
        if (clipboard != lastClipboard) {
            lastClipboard = clipboard
            println("clipboard: $clipboard")
        }
        // Prints only URIs added since the last call; openedCount then records the new total.
        Util.OS.openedUris().drop(openedCount).forEach { println("browser: $it") }
        openedCount = Util.OS.openedUris().size
        val screen = mc.f_91080_
        if (screen == null) {
            // Cleared so a click cannot hit strings of a screen that has closed.
            texts = emptyList()
            println("screen: none (in game)")
            return
        }
        val graphics = GuiGraphics()
        // Rendered with mouse position -1,-1, outside the screen's 0-based area, and partial tick
        // 0.
        screen.m_88315_(graphics, -1, -1, 0f)
        // The post-render event is posted by hand, so anything the mod draws from
        // ScreenEvent.Render.Post lands in the same graphics and its strings are captured too.
        MinecraftForge.EVENT_BUS.post(ScreenEvent.Render.Post(screen, graphics, -1, -1, 0f))
        texts = graphics.texts()
        println("screen: ${screen.javaClass.name}")
        // Children are numbered by their index in m_6702_(), the same index click accepts as #i.
        screen.m_6702_().forEachIndexed { i, child ->
            if (child is AbstractWidget) {
                // f_93624_ false reads as hidden and wins; otherwise f_93623_ decides between
                // active and inactive.
                val state = if (!child.f_93624_) "hidden" else if (child.f_93623_) "active" else "inactive"
                println("  #$i [$state] ${child.m_6035_().string}")
            } else {
                println("  #$i ${child.javaClass.simpleName}")
            }
        }
        for (text in texts) {
            if (!text.clipped && text.text.isNotBlank()) println("  text ${text.x},${text.y}: ${text.text}")
        }
    }

    /** A Screen child by #index or label, else a drawn string (MaLiLib buttons and list rows). */
    fun click(target: String) {
        // Tries in order: a #index child, a visible widget whose label equals target, a drawn
        // string equal after trimming or containing target ignoring case, then a visible widget
        // whose label contains target ignoring case.
        val screen = mc.f_91080_ ?: return println("no screen")
        // Only widgets with f_93624_ set are matched by label; a #index lookup uses all children,
        // hidden ones included.
        val widgets = screen.m_6702_().filterIsInstance<AbstractWidget>().filter { it.f_93624_ }
        val index = target.removePrefix("#").toIntOrNull()
        // A '#' followed by a non-number, such as '#x', is treated as a label.
        val widget = if (target.startsWith("#") && index != null) {
            screen.m_6702_().getOrNull(index) as? AbstractWidget
        } else {
            widgets.firstOrNull { it.m_6035_().string == target }
        }
        val visible = texts.filter { !it.clipped }
        val text = visible.firstOrNull { it.text.trim() == target } ?: visible.firstOrNull { it.text.contains(target, true) }
        val point = when {
            widget != null -> (widget.getX() + widget.m_5711_() / 2.0) to (widget.getY() + widget.getHeight() / 2.0)
            // A #index that is out of range or no AbstractWidget clicks nothing rather than
            // falling back to text.
            target.startsWith("#") -> null
            // Centre of the string, scaled as drawn: x 10, width 40 and scale 2 give (10 + 20) * 2
            // = 60; y 5 gives (5 + 4) * 2 = 18.
            text != null -> (text.x + mc.f_91062_.m_92895_(text.text) / 2.0) * text.scale to (text.y + 4.0) * text.scale
            else -> widgets.firstOrNull { it.m_6035_().string.contains(target, true) }
                ?.let { (it.getX() + it.m_5711_() / 2.0) to (it.getY() + it.getHeight() / 2.0) }
        } ?: return println("nothing to click: $target")
        // Goes through clickAt so the Forge mouse events are posted just as for clickat.
        clickAt(point.first, point.second)
    }

    /** A left click at a screen position (for what is drawn but is no widget, e.g. checkboxes). */
    private fun clickAt(x: Double, y: Double) {
        val screen = mc.f_91080_ ?: return println("no screen")
        // A Pre event whose post returns true is cancelled and the screen gets no press; button 0
        // is the left button.
        if (!MinecraftForge.EVENT_BUS.post(ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 0))) screen.m_6375_(x, y, 0)
        // The release goes to whatever screen is open after the press, possibly one the press
        // opened; if the press left no screen, no release is sent.
        val after = mc.f_91080_ ?: return
        if (!MinecraftForge.EVENT_BUS.post(ScreenEvent.MouseButtonReleased.Pre(after, x, y, 0))) after.m_6348_(x, y, 0)
    }

    private fun key(name: String) {
        // GLFW key codes: 256 escape, 257 enter, 258 tab, 259 backspace; scan code and modifiers
        // are passed as 0.
        val code = when (name) {
            "esc" -> 256
            "enter" -> 257
            "tab" -> 258
            "backspace" -> 259
            else -> return println("unknown key: $name")
        }
        mc.f_91080_?.m_7933_(code, 0, 0)
    }

    /** Scrolls at the middle of the screen, where the lists are. */
    private fun scroll(amount: Double) {
        val screen = mc.f_91080_ ?: return
        // f_96543_ and f_96544_ are halved; e.g. 320 and 240 give the point 160,120.
        val x = screen.f_96543_ / 2.0
        val y = screen.f_96544_ / 2.0
        if (!MinecraftForge.EVENT_BUS.post(ScreenEvent.MouseScrolled.Pre(screen, x, y, amount))) screen.m_6050_(x, y, amount)
    }

    fun runCommand(line: String) {
        try {
            // A leading slash is dropped and Brigadier's int result is printed; a
            // CommandSyntaxException, unknown commands included, prints command failed and the
            // loop goes on.
            println("-> " + commands.execute(line.removePrefix("/"), CommandSourceStack(null, 4)))
        } catch (e: CommandSyntaxException) {
            println("command failed: ${e.message}")
        }
    }

    private fun tick() {
        // START and END are posted around the screen's m_86600_, so the mod's tick handlers see
        // both phases.
        MinecraftForge.EVENT_BUS.post(TickEvent.ClientTickEvent(TickEvent.Phase.START))
        mc.f_91080_?.m_86600_()
        MinecraftForge.EVENT_BUS.post(TickEvent.ClientTickEvent(TickEvent.Phase.END))
    }

    /** Background work hands its results to the client thread, so the queue is run meanwhile. */
    private fun waitFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // Wall-clock wait that runs queued tasks about every 20 ms; 0 or a negative value runs
        // none.
        while (System.currentTimeMillis() < end) {
            mc.runTasks()
            Thread.sleep(20)
        }
    }

    private fun join(address: String) {
        val name = "Player"
        // nameUUIDFromBytes is deterministic, so the name Player always gives the same UUID.
        val profile = GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name)
        mc.setPlayer(LocalPlayer(profile, 4), ServerData("Server", address, false))
        // Leaves no screen, so the next show prints in game.
        mc.m_91152_(null)
    }

    /** What the mod list's Config button does. */
    private fun openConfig() {
        // Null when no config screen factory is registered for the current mod loading context.
        val factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory::class.java)
            ?: return println("no config screen registered")
        // The factory gets mc and the current screen, and the screen it builds becomes the current
        // one.
        mc.m_91152_(factory.get().screenFunction().apply(mc, mc.f_91080_))
    }
}

/**
 * Same setup order as the client: side and game directory are set before mods load and the mod is
 * constructed.
 */
private fun runServer(gameDir: Path, args: List<String>) {
    FMLEnvironment.dist = Dist.DEDICATED_SERVER
    System.setProperty(Minecraft.GAME_DIR_PROPERTY, gameDir.toString())
    val rconPort = args.getOrNull(0)?.toIntOrNull()
    // With a numeric first argument the second is the password and the rest are players; otherwise
    // every argument is a player name, e.g. '25575 pw p1' against 'p1 p2'.
    val rconPassword = if (rconPort != null) args.getOrNull(1) else null
    val players = if (rconPort != null) args.drop(2) else args
    // Written only when both port and password are given, and before the mod is constructed.
    if (rconPort != null && rconPassword != null) writeRconSettings(gameDir, rconPort, rconPassword)
    loadMods(gameDir)
    DlcManager()

    // Cleared by the stop command below or by a console stop line; the loop checks it on each
    // pass.
    var running = true
    val server = MinecraftServer(true)
    // The game's own stop command, which the mod's restart request also runs.
    CommandRegistrationEvent.EVENT.register { dispatcher, _, _ ->
        dispatcher.register(Commands.literal("stop").requires { it.hasPermission(4) }.executes {
            // Only sets the flag; the loop then runs one last task pass and stops the server. 1 is
            // the command's result.
            running = false
            1
        })
    }
    server.start()
    if (rconPort != null && rconPassword != null) RconListener.start(server, rconPort, rconPassword)
    // Players from the arguments join without op; a console 'join <name> op' grants it.
    players.forEach { server.joinPlayer(it, false) }
    println("server started in $gameDir")

    // Like a real server, queued tasks run all the time, not only after a console line.
    val lines = LinkedBlockingQueue<String>()
    // Reads stdin on its own daemon thread, so the main loop keeps running tasks while no line
    // arrives; end of input queues stop.
    Thread({ generateSequence(::readlnOrNull).forEach(lines::add); lines.add("stop") }, "console").apply {
        isDaemon = true
        start()
    }
    while (running) {
        server.runTasks()
        // Waits at most 50 ms for a line, so tasks still run while the console is idle.
        val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim() ?: continue
        if (line.isEmpty()) continue
        println("> $line")
        val (command, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
        // cmd runs through the server's command dispatcher with the server's own source; join
        // takes a name and an optional op flag, e.g. 'join p1 op'.
        when (command) {
            "cmd" -> println("-> " + server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest))
            "join" -> rest.split(' ').let { server.joinPlayer(it[0], it.getOrNull(1) == "op") }
            "stop" -> running = false
            else -> println("unknown command: $command")
        }
    }
    // One last task pass so work queued before the stop finishes before stop().
    server.runTasks()
    server.stop()
}

/** The RCON lines of server.properties, where the mod reads them; other settings are kept. */
private fun writeRconSettings(gameDir: Path, port: Int, password: String) {
    val file = gameDir.resolve("server.properties")
    val properties = Properties()
    // Existing settings are loaded first, so only the three RCON keys change.
    if (Files.exists(file)) Files.newBufferedReader(file).use { properties.load(it) }
    properties["enable-rcon"] = "true"
    properties["rcon.port"] = port.toString()
    properties["rcon.password"] = password
    // Properties.store rewrites the whole file with the comment and a timestamp line; key order is
    // not kept.
    Files.newBufferedWriter(file).use { properties.store(it, "Minecraft server properties") }
}
