// Stand-in for Minecraft's net.minecraft.client.Options: the language and the selected resource
// packs, kept in <gameDir>/options.txt ("key:value" lines; other lines are kept as they are). The
// file is read when the options are made and written to the game folder current at save time.
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class Options {
    private static final Gson GSON = new Gson();

    /** languageCode */
    public String f_92075_ = "en_us";
    /** resourcePacks: selected pack ids */
    public List<String> f_92117_ = new ArrayList<>();

    private final Supplier<Path> gameDir;
    private final Map<String, String> lines = new LinkedHashMap<>();

    public Options(Supplier<Path> gameDir) {
        this.gameDir = gameDir;
        Path file = gameDir.get().resolve("options.txt");
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    lines.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
        } catch (IOException e) {
            // A read error throws here, whereas Minecraft logs it and keeps the defaults.
            throw new UncheckedIOException(e);
        }
        f_92075_ = lines.getOrDefault("lang", f_92075_);
        String packs = lines.get("resourcePacks");
        if (packs != null) {
            List<String> parsed = GSON.fromJson(packs, new TypeToken<List<String>>() { }.getType());
            if (parsed != null) {
                f_92117_ = new ArrayList<>(parsed);
            }
        }
    }

    /** save: writes options.txt. */
    public void m_92169_() {
        lines.put("lang", f_92075_);
        lines.put("resourcePacks", GSON.toJson(f_92117_));
        Path file = gameDir.get().resolve("options.txt");
        List<String> out = new ArrayList<>();
        lines.forEach((k, v) -> out.add(k + ":" + v));
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write error throws here, whereas Minecraft only logs it.
            throw new UncheckedIOException(e);
        }
    }
}
