// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client instance. Holds the
// current screen, a 427x240 window, the font, options, clipboard, toasts, textures and a resource
// pack repository over <gameDir>/resourcepacks (gameDir as FMLPaths.GAMEDIR gives it, read on each
// use). execute() always queues; the host runs the queue with runTasks() and loops while isRunning().
package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    /** System property naming the game folder (read by FMLPaths). */
    public static final String GAME_DIR_PROPERTY = "dlc.gameDir";

    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static final int WINDOW_WIDTH = 427;
    private static final int WINDOW_HEIGHT = 240;
    private static Minecraft instance;

    /** screen: the screen shown, or null */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_;
    /** keyboardHandler (clipboard) */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** player: null until a world is joined */
    public LocalPlayer f_91074_;

    private final ToastComponent toasts = new ToastComponent();
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager;
    private final PackRepository packRepository;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private ServerData currentServer;

    private Minecraft() {
        this.f_91066_ = new Options(FMLPaths.GAMEDIR::get);
        this.languageManager = new LanguageManager(f_91066_);
        this.packRepository = new PackRepository(this::m_245161_);
        packRepository.m_10506_();
        if (!f_91066_.f_92117_.isEmpty()) {
            packRepository.m_10509_(f_91066_.f_92117_);
        }
    }

    /** getInstance */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** Host side: sets "dlc.gameDir" (options are read from there when the instance is first made). */
    public static void setGameDirectory(Path dir) {
        System.setProperty(GAME_DIR_PROPERTY, dir.toAbsolutePath().normalize().toString());
    }

    /**
     * setScreen: shows the screen at once, inits it with the window size and posts Forge's
     * ScreenEvent.Init.Post. Null closes the GUI, which outside a world means the title screen.
     */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91074_ == null) {
            screen = new TitleScreen();
        }
        // The old screen gets no removed() call and no ScreenEvent.Opening is posted, unlike
        // Minecraft with Forge.
        f_91080_ = screen;
        if (screen != null) {
            // Always 427x240, whereas Minecraft passes the window's GUI-scaled width and height.
            screen.m_6575_(this, WINDOW_WIDTH, WINDOW_HEIGHT);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
        }
    }

    public void setScreen(Screen screen) {
        m_91152_(screen);
    }

    /** Queues a task for the client thread (run by the host through runTasks). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: runs the tasks queued so far (later ones wait for the next call); returns how many ran. */
    public int runTasks() {
        int count = tasks.size();
        int ran = 0;
        for (int i = 0; i < count; i++) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            ran++;
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            }
        }
        return ran;
    }

    /** Host side: false once the game was asked to stop. */
    public boolean isRunning() {
        return running;
    }

    /** stop */
    public void m_91395_() {
        running = false;
    }

    /**
     * Host side: enters a world as this player (null leaves it). A server entry means a
     * multiplayer server; none with a player means single player.
     */
    public void setPlayer(LocalPlayer player, ServerData server) {
        f_91074_ = player;
        currentServer = player == null ? null : server;
    }

    /** getToasts */
    public ToastComponent m_91300_() {
        return toasts;
    }

    public ToastComponent getToasts() {
        return m_91300_();
    }

    /** reloadResourcePacks: rescans the packs; done at once. */
    public CompletableFuture<Void> m_91391_() {
        // Only the pack list is rescanned; Minecraft also reloads every resource, and its future
        // completes later.
        packRepository.m_10506_();
        return CompletableFuture.completedFuture(null);
    }

    /** getResourcePackRepository */
    public PackRepository m_91099_() {
        return packRepository;
    }

    /** getResourcePackDirectory */
    public Path m_245161_() {
        return FMLPaths.GAMEDIR.get().resolve("resourcepacks");
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getLanguageManager */
    public LanguageManager m_91102_() {
        return languageManager;
    }

    /** isLocalServer: a single-player world is open. */
    public boolean m_91091_() {
        return f_91074_ != null && currentServer == null;
    }

    /** getCurrentServer */
    public ServerData m_91089_() {
        return currentServer;
    }
}
