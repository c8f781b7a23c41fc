// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: named values (byte, int, long, double,
// string, list, nested compound), stored by NbtIo in the NBT binary layout.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    final Map<String, Object> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public void put(String key, Tag tag) {
        tags.put(key, tag instanceof StringTag string ? string.getAsString() : tag);
    }

    // Like the game: a missing key gives a new empty compound that is not stored until put.
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    // A missing key, or a list of another element type, gives a new empty list that is not stored until put.
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || elementType(list.get(0)) == type)) {
            return list;
        }
        return new ListTag();
    }

    static int elementType(Tag tag) {
        return tag instanceof StringTag ? 8 : tag instanceof ListTag ? 9 : tag instanceof CompoundTag ? 10 : -1;
    }

    @Override
    public String getAsString() {
        // Gives Java map text such as {a=1}, unlike Minecraft, which gives SNBT such as {a:1}.
        return tags.toString();
    }
}
