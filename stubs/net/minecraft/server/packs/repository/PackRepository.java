// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository over the
// resourcepacks folder: "vanilla" plus "file/<name>" for each zip file or folder with a
// pack.mcmeta; the selection keeps only available ids, in the order given.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class PackRepository {
    private static final String BUILT_IN = "vanilla";

    private final Supplier<Path> folder;
    private Set<String> available = new LinkedHashSet<>(List.of(BUILT_IN));
    private List<String> selected = new ArrayList<>(List.of(BUILT_IN));

    public PackRepository(Supplier<Path> folder) {
        this.folder = folder;
    }

    /** reload: rescans the folder; selected ids that vanished are dropped. */
    public synchronized void m_10506_() {
        Set<String> found = new LinkedHashSet<>();
        found.add(BUILT_IN);
        Path dir = folder.get();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> entries = Files.list(dir)) {
                entries.sorted().forEach(p -> {
                    String name = p.getFileName().toString();
                    boolean zip = Files.isRegularFile(p) && name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip");
                    boolean folderPack = Files.isDirectory(p) && Files.isRegularFile(p.resolve("pack.mcmeta"));
                    if (zip || folderPack) {
                        found.add("file/" + name);
                    }
                });
            } catch (IOException ignored) {
                // An unreadable folder offers no packs.
            }
        }
        available = found;
        m_10509_(new ArrayList<>(selected));
    }

    /** setSelected */
    public synchronized void m_10509_(Collection<String> ids) {
        List<String> next = new ArrayList<>();
        for (String id : ids) {
            if (available.contains(id) && !next.contains(id)) {
                next.add(id);
            }
        }
        if (!next.contains(BUILT_IN)) {
            next.add(0, BUILT_IN);
        }
        selected = next;
    }

    /** getAvailableIds */
    public synchronized Collection<String> m_10514_() {
        return new ArrayList<>(available);
    }

    /** isAvailable */
    public synchronized boolean m_10515_(String id) {
        return available.contains(id);
    }

    /** getSelectedIds */
    public synchronized Collection<String> m_10523_() {
        return new ArrayList<>(selected);
    }
}
