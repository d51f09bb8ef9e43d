/*
 * Tests how MessageRecord parses a server reply: a three-digit status, then 1, fields each ended
 * by 2, rows ended by 1, and a final 3. It checks field access by row and column, stepping through
 * rows, and base64 encoding and decoding within a single array.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class MessageRecordTest {
    // Cyrillic "Привет" in windows-1251, as the server sends it.
    private static final byte[] PRIVET = {(byte)0xCF, (byte)0xF0, (byte)0xE8, (byte)0xE2, (byte)0xE5, (byte)0xF2};

    /**
     * For example, fields {a, b} with perRow 2 give 2,0,0,1,a,2,b,2,1,3; the fixed 200-byte
     * scratch limits the total size.
     */
    private static byte[] reply(byte[][] fields, int perRow) {
        byte[] out = new byte[200];
        int n = 0;
        out[n++] = '2'; out[n++] = '0'; out[n++] = '0'; out[n++] = 1;
        for (int i = 0; i < fields.length; i++) {
            System.arraycopy(fields[i], 0, out, n, fields[i].length);
            n += fields[i].length;
            out[n++] = 2;
            if (i % perRow == perRow - 1) out[n++] = 1;
        }
        out[n++] = 3;
        return Arrays.copyOf(out, n);
    }

    @Test
    public void rowsFieldsAndCyrillicText() {
        // Six fields at three per row make two rows, and the third field is empty.
        byte[] data = reply(new byte[][] {"7".getBytes(), PRIVET, "".getBytes(), "8".getBytes(), "x y".getBytes(), "z".getBytes()}, 3);
        // Stale bytes past the length are not read, and the record keeps its own copy.
        byte[] buffer = Arrays.copyOf(data, data.length + 10);
        // The stale tail is filled with the row separator, so any read past the given length would
        // change the row count.
        Arrays.fill(buffer, data.length, buffer.length, (byte)1);
        MessageRecord r = new MessageRecord(buffer, data.length);
        // Zeroing the buffer after construction shows the record no longer depends on it.
        Arrays.fill(buffer, (byte)0);
        assertEquals(2, r.count());
        assertEquals(-1, r.index);
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", r.text(0, 1));
        assertArrayEquals(PRIVET, r.bytes(0, 1));
        assertEquals("", r.text(0, 2));
        // A column beyond a row's three fields also gives an empty string.
        assertEquals("", r.text(0, 5));
        assertEquals("x y", r.text(1, 1));

        assertFalse(r.hasPrevious());
        assertTrue(r.hasNext());
        assertEquals("7", r.field(0));
        assertTrue(r.hasNext());
        // Each hasNext moves index forward, from -1 to 0 and then to 1; a false hasNext leaves it
        // at 1, and hasPrevious moves it back to 0.
        assertEquals(1, r.index);
        assertArrayEquals("8".getBytes(), r.value(0));
        ByteSequence style = new ByteSequence(" ".getBytes(), 0x123456, 0x654321);
        ByteSequence v = r.value(1, style);
        assertEquals(3, v.size());
        assertEquals('y', v.byteAt(2));
        // The value takes its colours from the style sequence it is given.
        assertEquals(0x123456, v.background);
        assertEquals(0x654321, v.foreground);
        assertFalse(r.hasNext());
        assertEquals(1, r.index);
        assertTrue(r.hasPrevious());
        assertEquals(0, r.index);
    }

    @Test
    public void emptyAndErrorReplies() {
        assertEquals(0, new MessageRecord(new byte[] {'2', '0', '0', 1, 3}, 5).count());
        // Replies with no fields give no rows, whether the status is 200 or 404.
        assertEquals(0, new MessageRecord(new byte[] {'4', '0', '4', 1, 3}, 5).count());
    }

    @Test
    public void base64InsideOneArray() {
        // Lengths 0 to 7 cover every remainder modulo 3, so encoding is checked with no padding,
        // one '=' and two '='.
        for (int len = 0; len <= 7; len++) {
            byte[] raw = new byte[len];
            for (int i = 0; i < len; i++) raw[i] = (byte)(i * 77 + 200);
            byte[] buffer = new byte[64];
            // Encoding reads from the array's tail and writes from its start; decoding then reads
            // at 20 and writes back to 0 in the same array.
            System.arraycopy(raw, 0, buffer, buffer.length - len, len);
            int n = MessageRecord.encodeData(buffer, buffer.length - len, len, buffer, 0);
            String encoded = Base64.getEncoder().encodeToString(raw);
            assertEquals(encoded, new String(buffer, 0, n));
            System.arraycopy(buffer, 0, buffer, 20, n);
            assertEquals(len, MessageRecord.decodeData(buffer, 20, n, buffer, 0));
            assertArrayEquals(raw, Arrays.copyOf(buffer, len));
        }
    }
}
