// Stand-in for Minecraft's ByteBufCodecs: stream codecs for booleans, var-ints, var-longs, UTF-8 strings and lists.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ByteBufCodecs {
    private static final int MAX_STRING_LENGTH = 32767;

    private ByteBufCodecs() {
    }

    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        public Integer decode(ByteBuf buffer) {
            return readVarInt(buffer);
        }

        public void encode(ByteBuf buffer, Integer value) {
            writeVarInt(buffer, value);
        }
    };

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        public Long decode(ByteBuf buffer) {
            long value = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 70) {
                    throw new IllegalStateException("VarLong too big");
                }
                byte b = buffer.readByte();
                value |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
        }

        public void encode(ByteBuf buffer, Long value) {
            long v = value;
            while ((v & ~0x7FL) != 0) {
                buffer.writeByte((int) (v & 0x7F) | 0x80);
                v >>>= 7;
            }
            buffer.writeByte((int) v);
        }
    };

    /** A var-int byte count followed by the UTF-8 bytes; at most 32767 characters. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        public String decode(ByteBuf buffer) {
            int length = readVarInt(buffer);
            // Failures throw IllegalStateException here; Minecraft's string codec throws netty's
            // DecoderException when reading.
            if (length < 0 || length > MAX_STRING_LENGTH * 3) {
                throw new IllegalStateException("String byte length " + length + " out of range");
            }
            if (length > buffer.readableBytes()) {
                throw new IllegalStateException("Not enough bytes for a string of " + length);
            }
            String value = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
            buffer.skipBytes(length);
            if (value.length() > MAX_STRING_LENGTH) {
                throw new IllegalStateException("String too long (" + value.length() + " > " + MAX_STRING_LENGTH + ")");
            }
            return value;
        }

        public void encode(ByteBuf buffer, String value) {
            // Minecraft throws netty's EncoderException here instead.
            if (value.length() > MAX_STRING_LENGTH) {
                throw new IllegalStateException("String too long (" + value.length() + " > " + MAX_STRING_LENGTH + ")");
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    /** A var-int count followed by the elements. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> new StreamCodec<>() {
            public List<V> decode(B buffer) {
                int count = readVarInt(buffer);
                // Also rejects a count above the readable bytes, which Minecraft's list codec does
                // not check.
                if (count < 0 || count > buffer.readableBytes()) {
                    throw new IllegalStateException("List size " + count + " out of range");
                }
                List<V> values = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    values.add(element.decode(buffer));
                }
                return values;
            }

            public void encode(B buffer, List<V> values) {
                writeVarInt(buffer, values.size());
                for (V value : values) {
                    element.encode(buffer, value);
                }
            }
        };
    }

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }
}
