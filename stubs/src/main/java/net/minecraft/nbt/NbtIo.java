// Stand-in for Minecraft's NbtIo: reads and writes named-root binary NBT, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // This leaves the caller's stream open. Minecraft reads through a try-with-resources block
        // that closes the decompressing stream, and with it the stream passed in.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.flush();
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, found type " + type);
        }
        in.readUTF();
        return (CompoundTag) readPayload(type, in, accounter);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    private static int length(DataInput in, NbtAccounter accounter, int elementBytes) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("Negative NBT length " + n);
        }
        accounter.accountBytes((long) n * elementBytes);
        return n;
    }

    static Tag readPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE -> {
                accounter.accountBytes(9);
                return ByteTag.valueOf(in.readByte());
            }
            case Tag.TAG_SHORT -> {
                accounter.accountBytes(10);
                return ShortTag.valueOf(in.readShort());
            }
            case Tag.TAG_INT -> {
                accounter.accountBytes(12);
                return IntTag.valueOf(in.readInt());
            }
            case Tag.TAG_LONG -> {
                accounter.accountBytes(16);
                return LongTag.valueOf(in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                accounter.accountBytes(12);
                return FloatTag.valueOf(in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                accounter.accountBytes(16);
                return DoubleTag.valueOf(in.readDouble());
            }
            case Tag.TAG_BYTE_ARRAY -> {
                accounter.accountBytes(24);
                byte[] a = new byte[length(in, accounter, 1)];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY -> {
                accounter.accountBytes(24);
                int[] a = new int[length(in, accounter, 4)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                accounter.accountBytes(24);
                long[] a = new long[length(in, accounter, 8)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return new LongArrayTag(a);
            }
            case Tag.TAG_STRING -> {
                accounter.accountBytes(36);
                String s = in.readUTF();
                accounter.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST -> {
                accounter.pushDepth();
                try {
                    accounter.accountBytes(37);
                    byte elementType = in.readByte();
                    int n = length(in, accounter, 4);
                    if (elementType == Tag.TAG_END && n > 0) {
                        throw new IOException("Missing type on ListTag");
                    }
                    List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                    for (int i = 0; i < n; i++) {
                        list.add(readPayload(elementType, in, accounter));
                    }
                    return new ListTag(list, n == 0 ? Tag.TAG_END : elementType);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_COMPOUND -> {
                accounter.pushDepth();
                try {
                    accounter.accountBytes(48);
                    Map<String, Tag> map = new LinkedHashMap<>();
                    byte t;
                    while ((t = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        accounter.accountBytes(28 + 2L * key.length());
                        map.put(key, readPayload(t, in, accounter));
                    }
                    return new CompoundTag(map);
                } finally {
                    accounter.popDepth();
                }
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
