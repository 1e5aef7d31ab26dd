package com.lanvifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AstcTest {
    /** Colour values end inside a trit group: the missing bits read as 0, not as the bits that follow. */
    @Test public void partialColourGroupReadsZeroBits() {
        String hex = "52688386cb7ff9e1f8aa3d78f0e36af6";
        byte[] block = new byte[16];
        for (int i = 0; i < 16; i++) block[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        long[] want = {0x9E727272L, 0x9F757575L, 0x7E797979L, 0x7E797979L, 0x9E727272L, 0x9F757575L, 0x89777777L, 0x867C7C7CL, 0xA9707070L, 0xA7737373L, 0x89777777L, 0x867C7C7CL, 0xA9707070L, 0xA7737373L, 0x89777777L, 0x8E7A7A7AL};
        int[] expected = new int[16], got = new int[16];
        for (int i = 0; i < 16; i++) expected[i] = (int) want[i];
        AstcMiniDecode.decodeBlock(block, 0, 4, got);
        assertArrayEquals(expected, got);
        assertArrayEquals(expected, AstcMiniDecode.decode(block, 4, 4, 4));
    }

    private static void assertClose(int[] src, int[] got, int tolerance) {
        long err = 0;
        for (int i = 0; i < src.length; i++) for (int s = 0; s < 32; s += 8) err += Math.abs((src[i] >>> s & 0xFF) - (got[i] >>> s & 0xFF));
        assertTrue("mean channel error " + (double) err / (src.length * 4), err <= (long) tolerance * src.length * 4);
    }

    @Test public void encodedImagesDecodeCloseToTheSource() {
        int w = 30, h = 21;
        int[] gradient = new int[w * h], edge = new int[w * h], solid = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            gradient[y * w + x] = (x * 255 / (w - 1)) << 24 | (y * 12) << 16 | (x * 8) << 8 | 200 - x * 3;
            edge[y * w + x] = x + y < 24 ? 0xFF1030E0 : 0xFFF0C020;
            solid[y * w + x] = 0xC8407F10;
        }
        for (int bs : new int[]{4, 6, 8, 12}) {
            assertClose(gradient, AstcMiniDecode.decode(AstcEncoder.encode(gradient, w, h, bs), w, h, bs), 10);
            assertClose(edge, AstcMiniDecode.decode(AstcEncoder.encode(edge, w, h, bs), w, h, bs), 10);
            assertArrayEquals(solid, AstcMiniDecode.decode(AstcEncoder.encode(solid, w, h, bs), w, h, bs));
        }
        // Two partitions of near-grey ramps whose quantized ends swap order: the block decodes to the colours it was scored on.
        int[] ramps = new int[64];
        for (int i = 0; i < 64; i++) { int x = i % 8; ramps[i] = i < 8 ? 0xFF000000 | 204 - x << 16 | 217 + x << 8 | 219 : 0xFF000000 | 127 + 2 * x << 16 | 114 - 2 * x << 8 | 108 + x; }
        assertClose(ramps, AstcMiniDecode.decode(AstcEncoder.encode(ramps, 8, 8, 8), 8, 8, 8), 6);
    }

    @Test public void badArgumentsThrow() {
        byte[] one = new byte[16];
        assertThrows(NullPointerException.class, () -> AstcMiniDecode.decode(null, 4, 4, 4));
        assertThrows(IllegalArgumentException.class, () -> AstcMiniDecode.decode(one, 0, 4, 4));
        assertThrows(IllegalArgumentException.class, () -> AstcMiniDecode.decode(one, 4, 4, 3));
        assertThrows(IllegalArgumentException.class, () -> AstcMiniDecode.decode(one, 5, 4, 4));
        assertThrows(RuntimeException.class, () -> AstcMiniDecode.decodeBlock(new byte[8], 0, 4, new int[16]));
        assertThrows(RuntimeException.class, () -> AstcEncoder.encode(null, 4, 4, 4));
        assertThrows(RuntimeException.class, () -> AstcEncoder.encode(new int[8], 4, 4, 4));
        assertThrows(RuntimeException.class, () -> AstcEncoder.encode(new int[16], 4, 4, 13));
    }
}
