// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: the game and config folders.
// The game folder is the system property dlc.gameDir (read on each get, so the host can set it
// late), else the working directory; the config folder is <game>/config.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    public Path get() {
        Path game = Paths.get(System.getProperty("dlc.gameDir", "")).toAbsolutePath().normalize();
        return this == GAMEDIR ? game : game.resolve("config");
    }
}
