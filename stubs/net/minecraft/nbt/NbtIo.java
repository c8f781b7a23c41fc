// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: gzip-compressed NBT for the value types
// CompoundTag holds (byte 1, int 3, long 4, double 6, string 8, list 9 of strings or compounds,
// compound 10).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    private NbtIo() {
    }

    /** readCompressed */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
            new GZIPInputStream(Files.newInputStream(file.toPath()))))) {
            if (in.readByte() != 10) {
                throw new IOException("Root tag must be a compound: " + file);
            }
            in.readUTF();
            return readCompound(in);
        }
    }

    /** writeCompressed */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            new GZIPOutputStream(Files.newOutputStream(file.toPath()))))) {
            out.writeByte(10);
            out.writeUTF("");
            writeCompound(out, tag);
        }
    }

    private static CompoundTag readCompound(DataInputStream in) throws IOException {
        CompoundTag tag = new CompoundTag();
        while (true) {
            byte type = in.readByte();
            if (type == 0) {
                return tag;
            }
            String name = in.readUTF();
            Object value = switch (type) {
                case 1 -> in.readByte();
                case 3 -> in.readInt();
                case 4 -> in.readLong();
                case 6 -> in.readDouble();
                case 8 -> in.readUTF();
                case 9 -> readList(in);
                case 10 -> readCompound(in);
                // Short, float and array tags make this stub throw, unlike the game's NbtIo, which
                // reads every NBT tag type.
                default -> throw new IOException("Unsupported tag type " + type);
            };
            tag.tags.put(name, value);
        }
    }

    private static void writeCompound(DataOutputStream out, CompoundTag tag) throws IOException {
        for (Map.Entry<String, Object> e : tag.tags.entrySet()) {
            Object v = e.getValue();
            int type = v instanceof Byte ? 1 : v instanceof Integer ? 3 : v instanceof Long ? 4
                : v instanceof Double ? 6 : v instanceof String ? 8 : v instanceof ListTag ? 9
                : v instanceof CompoundTag ? 10 : -1;
            // Only the value kinds handled below can be written here; the game's NbtIo writes any
            // tag type.
            if (type < 0) {
                throw new IOException("Unsupported value for " + e.getKey() + ": " + v);
            }
            out.writeByte(type);
            out.writeUTF(e.getKey());
            switch (type) {
                case 1 -> out.writeByte((Byte) v);
                case 3 -> out.writeInt((Integer) v);
                case 4 -> out.writeLong((Long) v);
                case 6 -> out.writeDouble((Double) v);
                case 8 -> out.writeUTF((String) v);
                case 9 -> writeList(out, (ListTag) v);
                default -> writeCompound(out, (CompoundTag) v);
            }
        }
        out.writeByte(0);
    }

    private static ListTag readList(DataInputStream in) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) {
            list.add(switch (type) {
                case 8 -> StringTag.valueOf(in.readUTF());
                case 10 -> readCompound(in);
                // Lists of numbers or of lists throw here, while the game reads lists of any
                // element type.
                default -> throw new IOException("Unsupported list element type " + type);
            });
        }
        return list;
    }

    private static void writeList(DataOutputStream out, ListTag list) throws IOException {
        int type = list.isEmpty() ? 0 : CompoundTag.elementType(list.get(0));
        if (type != 0 && type != 8 && type != 10) {
            throw new IOException("Unsupported list element type " + type);
        }
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag tag : list) {
            if (type == 8) {
                out.writeUTF(tag.getAsString());
            } else {
                writeCompound(out, (CompoundTag) tag);
            }
        }
    }
}
