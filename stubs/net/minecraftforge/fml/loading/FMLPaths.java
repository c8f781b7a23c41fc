// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: the game and config folders.
// The game folder is the system property Minecraft.GAME_DIR_PROPERTY (read on each get, so the host
// can set it late), else the working directory; the config folder is <game>/config.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;
import net.minecraft.client.Minecraft;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    public Path get() {
        Path game = Paths.get(System.getProperty(Minecraft.GAME_DIR_PROPERTY, "")).toAbsolutePath().normalize();
        return this == GAMEDIR ? game : game.resolve("config");
    }
}
