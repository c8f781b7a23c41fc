// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a list of tags of one type (strings or
// compounds here), usable as a java.util.List like the real one.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Tags of any type can be mixed in this stub; Minecraft rejects an element of another type than
 * the list's.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public String getAsString() {
        return stream().map(Tag::getAsString).toList().toString();
    }
}
