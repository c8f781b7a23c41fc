// Stand-in for Forge's net.minecraftforge.fml.ModList: the ids of the loaded mods.
// Holds minecraft, forge and dlc_manager until the host sets its own list.
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Fixed ids until setLoadedMods, not the mods Forge found.
     */
    private final Set<String> loaded = new CopyOnWriteArraySet<>(Set.of("minecraft", "forge", "dlc_manager"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public void setLoadedMods(Collection<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }
}
