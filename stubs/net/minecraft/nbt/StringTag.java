// Stand-in for Minecraft's net.minecraft.nbt.StringTag: one string value.
package net.minecraft.nbt;

/**
 * Two tags with the same text are not equal in this stub, which keeps Object's identity equality,
 * unlike the game's StringTag, which compares by value.
 */
public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public String getAsString() {
        return value;
    }
}
