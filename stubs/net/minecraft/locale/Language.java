// Stand-in for Minecraft's net.minecraft.locale.Language: the English table, read from every
// assets/<namespace>/lang/en_us.json in a class path folder over a few built-in vanilla texts.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    // Read when the class is first used, i.e. by the first text translated.
    private static final Language INSTANCE = load();

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    private static Language load() {
        Map<String, String> table = new HashMap<>();
        // Vanilla texts of the keys the stand-in screens and the project use.
        table.put("gui.yes", "Yes");
        table.put("gui.no", "No");
        table.put("gui.ok", "OK");
        table.put("gui.back", "Back");
        table.put("gui.cancel", "Cancel");
        table.put("menu.singleplayer", "Singleplayer");
        table.put("menu.multiplayer", "Multiplayer");
        table.put("menu.online", "Minecraft Realms");
        table.put("menu.options", "Options...");
        table.put("menu.quit", "Quit Game");
        table.put("menu.returnToGame", "Back to Game");
        table.put("menu.sendFeedback", "Give Feedback");
        table.put("menu.reportBugs", "Report Bugs");
        table.put("menu.mods", "Mods");
        table.put("menu.disconnect", "Disconnect");
        table.put("selectServer.add", "Add Server");
        table.put("selectServer.edit", "Edit");
        table.put("selectServer.delete", "Delete");
        table.put("selectServer.deleteQuestion", "Are you sure you want to remove this server?");
        table.put("selectServer.deleteWarning", "'%s' will be lost forever!");

        try {
            // Folders on the class path (target/classes under Maven, tests and exec:java alike).
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                // Class path entries inside jars are skipped here, so only keys from folders and
                // the built-in texts exist, unlike the game, whose English table holds every
                // vanilla text.
                if ("file".equals(url.getProtocol())) {
                    readFolder(Paths.get(url.toURI()), table);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        return new Language(table);
    }

    private static void readFolder(Path assets, Map<String, String> table) throws IOException {
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path ns : namespaces) {
                Path file = ns.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                            .forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        }
    }
}
