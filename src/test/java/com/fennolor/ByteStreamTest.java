/*
 * Checks ByteStream's little-endian reads and writes on a byte array, and that it refuses any
 * access that would run past the array's end.
 */
package com.fennolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteStreamTest {

    @Test
    public void writesAndReadsLittleEndian() {
        byte[] data = new byte[8];
        ByteStream out = new ByteStream(data);
        out.writeInt(0x80000001);
        out.writeShort(0xFFFF);
        out.writeByte((byte) 9);
        // 0x80000001 lands low byte first as 1, 0, 0, 0x80; the short and the byte follow, and the
        // eighth byte stays 0.
        assertArrayEquals(new byte[] {1, 0, 0, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, 9, 0}, data);

        ByteStream in = new ByteStream(data);
        assertEquals(0x80000001, in.readInt());
        // 0xFFFF reads back as 65535, so readShort returns the value unsigned.
        assertEquals(65535, in.readShort());
        assertEquals(9, in.readByte());
        assertEquals(1, in.getResidualLength());
    }

    @Test
    public void refusesReadsAndWritesPastTheEnd() {
        byte[] data = {1, 2, 3};
        // An int at offset 0 needs four bytes but the array has three, so GetInt gives 0; the
        // short at offset 1 joins bytes 2 and 3 as 0x0302.
        assertEquals(0, ByteStream.GetInt(data, 0));
        assertEquals(0x0302, ByteStream.GetShort(data, 1));
        assertFalse(ByteStream.SetInt(data, 5, 0));
        assertFalse(ByteStream.SetShort(data, 5, 2));

        ByteStream in = new ByteStream(data);
        assertFalse(in.readBytes(new byte[4]));
        assertEquals(0, in.getOffset());
        byte[] part = new byte[5];
        // 2 is where copying into part starts; the three available bytes are copied, and their
        // count is returned.
        assertEquals(3, in.readBytes(part, 2));
        assertArrayEquals(new byte[] {0, 0, 1, 2, 3}, part);
        assertTrue(new ByteStream(new byte[2]).writeBytes(new byte[] {4, 5}));
        assertFalse(new ByteStream(new byte[1]).writeBytes(new byte[] {4, 5}));
    }
}
