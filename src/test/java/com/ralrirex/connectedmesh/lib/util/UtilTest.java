/*
 * Pins the behaviour of the static helpers in Util and BleUtil: hex text in both directions,
 * Bluetooth address text in either byte order, little-endian packing at offsets, byte comparisons,
 * and the advert checks for mesh nodes and discoverable devices. The tests need no Android
 * runtime. Each assertion states an edge case that callers in the library depend on, such as a
 * null result for empty input or a trailing separator.
 */
package com.ralrirex.connectedmesh.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hex, address and byte helpers of Util and BleUtil, and the advert rules. */
public class UtilTest {
    private static final byte[] AB = {(byte) 0x0A, (byte) 0xFF};

    @Test
    public void hexText() {
        assertEquals("0aff", Util.byte2HexStr(AB));
        // The spaced form puts a space after every byte, including the last.
        assertEquals("0a ff ", Util.byte2HexStr_haspace(AB));
        assertEquals("0a ff ", BleUtil.bytesToHexString(AB));
        // The ranged overloads print uppercase, and the spaced one gives "FF" with no space for a
        // single byte.
        assertEquals("0AFF", Util.byte2HexStr(AB, 0, 2));
        assertEquals("FF", Util.byte2HexStr_haspace(AB, 1, 2));
        assertNull(Util.byte2HexStr(new byte[0]));
        assertNull(BleUtil.bytesToHexString(null));

        // Colons and spaces between the digits are skipped.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF, 0x01}, Util.hexStringToBytes("0a:FF 01"));
        // An odd final digit is dropped, so "ABC" gives only 0xAB.
        assertArrayEquals(new byte[] {(byte) 0xAB}, Util.hexStringToBytes("ABC"));
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x01}, Util.hexStringToBytesInv("01:AB"));
        assertNull(Util.hexStringToBytes(""));
        // Non-hex characters are skipped, and the result starts with a zero byte. In "0A1" the odd
        // final digit is lost.
        assertArrayEquals(new byte[] {0, 0x0A, 0x1B}, BleUtil.strToHexByte("0A-1bzz"));
        assertArrayEquals(new byte[] {0, 0x0A}, BleUtil.strToHexByte("0A1"));
        assertNull(BleUtil.strToHexByte("zz"));
        assertEquals("lamp", Util.FromUtf8(Util.toUtf8("lamp")));
    }

    @Test
    public void btAddresses() {
        byte[] mac = {0x01, (byte) 0xAB};
        // Keeps the byte order in lowercase. byte2BtAddr reverses it in uppercase, byte2HexStrInv
        // reverses it and leaves a trailing colon, and bytesToHexStringInv2 reverses it in
        // lowercase.
        assertEquals("01:ab", Util.byte2Btaddr(mac));
        assertEquals("AB:01", Util.byte2BtAddr(mac, 0, 2));
        assertEquals("AB:01:", Util.byte2HexStrInv(mac, 0, 2));
        assertEquals("ab:01", BleUtil.bytesToHexStringInv2(mac));

        byte[] out = new byte[6];
        BleUtil.getBtAddr("AA:bb:CC:dd:EE:0f", out);
        // The text is read case-insensitively and stored low byte first, so the last pair 0f lands
        // in out[0].
        assertArrayEquals(new byte[] {0x0f, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA}, out);
        byte[] untouched = new byte[6];
        // A string too short for an address leaves the output array as it was.
        BleUtil.getBtAddr("AA:BB", untouched);
        assertArrayEquals(new byte[6], untouched);
    }

    @Test
    public void littleEndianNumbersAndComparisons() {
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, BleUtil.int2byte(0x12345678));
        assertEquals(0x12345678, BleUtil.byte2int(BleUtil.int2byte(0x12345678)));
        // The byte 0x80 must not be sign-extended: {0, 0, 0x80, 0} gives 0x00800000.
        assertEquals(0x00800000, Util.byte2int(BleUtil.int2byte(0x00800000)));
        assertEquals(-2, Util.byte2int(BleUtil.int2byte(-2)));

        byte[] buf = new byte[6];
        Util.short2byte((short) 0x8001, buf, 1);
        assertEquals((short) 0x8001, Util.byte2short(buf, 1));
        Util.int2byte(0x01020304, buf, 2);
        // The short 0x8001 at offset 1 gives {0, 1, 0x80, 0, 0, 0}. The int at offset 2 then
        // overwrites 0x80, giving {0, 1, 4, 3, 2, 1}.
        assertArrayEquals(new byte[] {0, 1, 4, 3, 2, 1}, buf);
        Util.long2byte_time(0x0102030405060708L, buf, 0);
        // Only five bytes are written (08 down to 04), so buf[5] keeps the 1 from the step before.
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 1}, buf);

        // Only the first four bytes are compared, so arrays that differ at the fifth byte still
        // match.
        assertTrue(Util.compareVAddr(new byte[] {1, 2, 3, 4, 5}, new byte[] {1, 2, 3, 4, 6}));
        assertFalse(BleUtil.compareVAddr(new byte[] {1, 2, 3, 4}, new byte[] {1, 2, 3, 5}));
        // Compares {3, 4} with two bytes of the second array starting at offset 2.
        assertTrue(Util.byte_equal(new byte[] {3, 4}, new byte[] {1, 2, 3, 4}, 2, 2));
        assertTrue(BleUtil.isDataOk((byte) 'f'));
        assertFalse(BleUtil.isDataOk((byte) 'g'));
    }

    @Test
    public void meshAndDiscoverableAdverts() {
        byte[] homeId = {4, 3, 2, 1};
        byte[] kind1 = new byte[31];
        // A flags field (2, 1, 6) comes first, then the kind-1 manufacturer field carrying the
        // home id 04030201.
        System.arraycopy(new byte[] {2, 1, 6, 11, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF, 1, 4, 3, 2, 1}, 0, kind1, 0, 14);
        assertTrue(Util.isMeshConnectable(kind1, homeId));
        assertFalse(Util.isMeshConnectable(kind1, new byte[] {4, 3, 2, 0}));

        byte[] kind2 = new byte[31];
        System.arraycopy(new byte[] {26, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF, 2, 4, 3, 2, 1}, 0, kind2, 0, 11);
        assertFalse(Util.isMeshConnectable(kind2, homeId));
        // Kind 2 with no flags field fails until byte 22 holds 0xA1.
        kind2[22] = (byte) 0xA1;
        assertTrue(Util.isMeshConnectable(kind2, homeId));

        byte[] discoverable = new byte[31];
        System.arraycopy(new byte[] {2, 1, 6, 16, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF, 9}, 0, discoverable, 0, 10);
        assertTrue(Util.is_device_discoverable(discoverable));
        assertFalse(Util.is_device_discoverable(kind1));
    }
}
