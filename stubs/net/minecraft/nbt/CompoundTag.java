// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: named values (byte, int, long, double,
// string, nested compound), stored by NbtIo in the NBT binary layout.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    final Map<String, Object> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }
}
