// Plain stand-in of the host's API for this mod: FriendlyByteBuf.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Packet bytes: the primitive reads and writes of the netty {@link ByteBuf} behind it, plus
 * varints, length-prefixed UTF-8 strings, byte arrays, block positions and text components.
 */
public class FriendlyByteBuf {
    /** Longest string, in characters, when no limit is given. */
    public static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_COMPONENT_LENGTH = 262144;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // Primitives of the netty buffer.

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    // Varints: 7 bits per byte, low bits first, high bit set on every byte but the last.

    /** Writes a varint. */
    public FriendlyByteBuf m_130130_(int value) {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            source.writeByte((rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        source.writeByte(rest);
        return this;
    }

    /** Reads a varint (at most 5 bytes). */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            current = source.readByte();
            value |= (current & 0x7F) << shift;
            shift += 7;
        } while ((current & 0x80) != 0);
        return value;
    }

    // Strings: varint byte length, then UTF-8.

    /** Writes a string of at most {@value #MAX_STRING_LENGTH} characters. */
    public FriendlyByteBuf m_130070_(String value) {
        return m_130072_(value, MAX_STRING_LENGTH);
    }

    /** Writes a string of at most {@code maxLength} characters. */
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length()
                    + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length
                    + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** Reads a string of at most {@value #MAX_STRING_LENGTH} characters. */
    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    /** Reads a string of at most {@code maxLength} characters. */
    public String m_130136_(int maxLength) {
        int byteLength = m_130242_();
        if (byteLength > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + byteLength + " > " + maxLength * 3 + ")");
        }
        if (byteLength < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero");
        }
        if (byteLength > source.readableBytes()) {
            throw new IllegalStateException("The received string length " + byteLength
                    + " is longer than the " + source.readableBytes() + " bytes left");
        }
        String value = source.toString(source.readerIndex(), byteLength, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + byteLength);
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    // Byte arrays: varint length, then the bytes.

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** Reads a byte array of at most {@code maxLength} bytes. */
    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    // Block positions: packed into one long.

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        source.writeLong(pos.m_121878_());
        return this;
    }

    public BlockPos m_130135_() {
        return BlockPos.m_122022_(source.readLong());
    }

    // Text components: their plain serial form as a string.

    public FriendlyByteBuf m_130083_(Component component) {
        return m_130072_(Component.encode(component), MAX_COMPONENT_LENGTH);
    }

    public Component m_130238_() {
        return Component.decode(m_130136_(MAX_COMPONENT_LENGTH));
    }
}
