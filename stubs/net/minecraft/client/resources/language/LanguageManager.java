// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageManager.
package net.minecraft.client.resources.language;

import net.minecraft.client.Options;

public class LanguageManager {
    private final Options options;

    public LanguageManager(Options options) {
        this.options = options;
    }

    /** getSelected: the language code chosen in the options. */
    public String m_264236_() {
        return options.f_92075_;
    }
}
