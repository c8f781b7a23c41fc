// Stand-in for Forge's net.minecraftforge.client.ConfigScreenHandler: holder of the config-screen extension point.
package net.minecraftforge.client;

import java.util.function.BiFunction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    // Called with (minecraft, parent screen) when the mod list's config button is pressed.
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
