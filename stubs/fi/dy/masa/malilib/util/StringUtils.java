// Stand-in for MaLiLib's fi.dy.masa.malilib.util.StringUtils: texts through the same language
// table as Minecraft's translatable Component, widths through the client font.
package fi.dy.masa.malilib.util;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class StringUtils {
    private StringUtils() {
    }

    /** The translation with the arguments filled in; the key itself when there is none. */
    public static String translate(String key, Object... args) {
        return new TranslatableContents(key, args).resolve();
    }

    public static int getStringWidth(String text) {
        return Minecraft.m_91087_().f_91062_.m_92895_(text);
    }
}
