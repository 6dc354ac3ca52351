/*
 * Decodes UTF-8 bytes from a ByteBuffer into a String, and declares abstract hooks for partial and
 * full processing of byte arrays. Decoding reads by absolute index, so the buffer's position does
 * not change. isValidUtf8 starts processPartial at state 0 and counts the bytes as valid only if
 * it ends in state 0.
 */
package ads.metadata;

import com.google.android.gms.internal.ads.zzgrq;

import java.nio.ByteBuffer;

public abstract class Utf8Processor {

    public static final String decodeUtf8(ByteBuffer buffer, int index, int size) throws zzgrq {
        // One check covers all bounds: OR-ing the three values is negative if any of them is. For
        // example, limit 10, index 8, size 4 gives 10-8-4 = -2, so it throws.
        if ((index | size | buffer.limit() - index - size) < 0) {
            throw new ArrayIndexOutOfBoundsException(String.format("buffer limit=%d, index=%d, limit=%d", new Object[]{Integer.valueOf(buffer.limit()), Integer.valueOf(index), Integer.valueOf(size)}));
        }
        int limit = size + index;
        // size chars are enough because each byte adds at most one char; a four-byte sequence adds
        // two chars.
        char[] chars = new char[size];
        int count = 0;
        // Fast path for a leading run of ASCII bytes.
        while (index < limit) {
            byte value = buffer.get(index);
            if (!Utf8Bytes.isOneByte(value)) {
                break;
            }
            index++;
            chars[count++] = (char) value;
        }
        // Each remaining lead byte picks how many bytes to read next; a sequence cut short at
        // limit throws.
        while (index < limit) {
            int next = index + 1;
            byte lead = buffer.get(index);
            if (Utf8Bytes.isOneByte(lead)) {
                chars[count++] = (char) lead;
                // After one ASCII byte, copies the rest of the ASCII run here without going back
                // through the outer branch tests.
                while (next < limit) {
                    byte following = buffer.get(next);
                    if (!Utf8Bytes.isOneByte(following)) {
                        break;
                    }
                    next++;
                    chars[count++] = (char) following;
                }
                index = next;
            } else if (Utf8Bytes.isTwoBytes(lead)) {
                if (next < limit) {
                    Utf8Bytes.handleTwoBytes(lead, buffer.get(next), chars, count);
                    index = next + 1;
                    count++;
                } else {
                    throw zzgrq.d();
                }
            } else if (Utf8Bytes.isThreeBytes(lead)) {
                // next < limit - 1 ensures both next and next + 1 are inside the range.
                if (next < limit - 1) {
                    int third = next + 1;
                    Utf8Bytes.handleThreeBytes(lead, buffer.get(next), buffer.get(third), chars, count);
                    index = third + 1;
                    count++;
                } else {
                    throw zzgrq.d();
                }
            } else if (next < limit - 2) {
                int third = next + 1;
                byte second = buffer.get(next);
                int fourth = third + 1;
                // A four-byte sequence decodes to a surrogate pair.
                Utf8Bytes.handleFourBytes(lead, second, buffer.get(third), buffer.get(fourth), chars, count);
                count += 2;
                index = fourth + 1;
            } else {
                throw zzgrq.d();
            }
        }
        // count is below size whenever multi-byte sequences occur, so only the first count chars
        // form the string.
        return new String(chars, 0, count);
    }

    public abstract int processPartial(int state, byte[] bytes, int index, int limit);

    public abstract String processFull(byte[] bytes, int index, int size) throws zzgrq;

    public final boolean isValidUtf8(byte[] bytes, int index, int limit) {
        return processPartial(0, bytes, index, limit) == 0;
    }
}
