// Stand-in for Minecraft's net.minecraft.locale.Language: the English table, read from every
// assets/<namespace>/lang/en_us.json on the classpath over a few built-in vanilla texts.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public final class Language {
    private static final Pattern JAR_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
                current = instance;
            }
        }
        return current;
    }

    public boolean has(String key) {
        return table.containsKey(key);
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
        table.put("gui.done", "Done");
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

        Set<Path> files = new LinkedHashSet<>();
        Set<String> jars = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                collect(Paths.get(entry), files, jars);
            }
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = Language.class.getClassLoader();
            }
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    collect(Paths.get(url.toURI()).getParent(), files, jars);
                }
            }
        } catch (Exception ignored) {
            // The class path entries above are enough when the loader cannot list roots.
        }
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read(reader, table);
            } catch (IOException | RuntimeException ignored) {
                // A broken file is skipped like a missing one.
            }
        }
        for (String jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry e = entries.nextElement();
                    if (JAR_ENTRY.matcher(e.getName()).matches()) {
                        try (InputStream in = jarFile.getInputStream(e)) {
                            read(new InputStreamReader(in, StandardCharsets.UTF_8), table);
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Not a jar, or unreadable: nothing to add.
            }
        }
        return new Language(table);
    }

    private static void collect(Path entry, Set<Path> files, Set<String> jars) {
        if (Files.isDirectory(entry)) {
            Path assets = entry.resolve("assets");
            if (!Files.isDirectory(assets)) {
                return;
            }
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                for (Path ns : namespaces) {
                    Path file = ns.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(file)) {
                        files.add(file.toAbsolutePath().normalize());
                    }
                }
            } catch (IOException ignored) {
                // Unreadable folder: nothing to add.
            }
        } else if (entry.toString().endsWith(".jar") && Files.isRegularFile(entry)) {
            jars.add(entry.toAbsolutePath().normalize().toString());
        }
    }

    private static void read(Reader reader, Map<String, String> table) {
        JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                table.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
