/*
 * Decodes a raw LZMA stream into a buffer whose size is known in advance. decompress splits the
 * properties byte into lc, lp and pb, then passes the rest to a Decoder. The Decoder's range-coder
 * primitives (bit, bitTree, bitTreeReverse and directBits) read bits against adaptive probability
 * arrays and feed decode's loop over literals, matches and repeated matches. Each Decoder owns its
 * input cursor, its range/code pair and its models for one stream, and reads input strictly
 * forward. Decoding stops when outSize bytes have been produced or the end-marker distance
 * appears.
 */
package com.lanvifen;

import java.io.IOException;
import java.util.Arrays;

/**
 * 纯 Java 实现的 LZMA 裸流解码器：5 字节属性头（仅首字节的 lc/lp/pb 参与解析）后接范围编码流。
 */
final class Lzma {

    private static final int NUM_STATES = 12;
    private static final int NUM_POS_SLOT_BITS = 6;
    private static final int NUM_LEN_TO_POS_STATES = 4;
    private static final int NUM_ALIGN_BITS = 4;
    private static final int START_POS_MODEL_INDEX = 4;
    private static final int END_POS_MODEL_INDEX = 14;
    private static final int NUM_FULL_DISTANCES = 1 << (END_POS_MODEL_INDEX / 2); // 128
    private static final int POS_STATES_MAX = 1 << 4;
    private static final int MATCH_MIN_LEN = 2;

    /**
     * These transition tables are indexed by states 0..11. A literal leads to states 0 to 6; a
     * match, rep or short rep leads to states 7 to 11. decode relies on this split to choose the
     * matched-literal path.
     */
    private static final int[] LITERAL_NEXT = {0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 4, 5};
    private static final int[] MATCH_NEXT = {7, 7, 7, 7, 7, 7, 7, 10, 10, 10, 10, 10};
    private static final int[] REP_NEXT = {8, 8, 8, 8, 8, 8, 8, 11, 11, 11, 11, 11};
    private static final int[] SHORT_REP_NEXT = {9, 9, 9, 9, 9, 9, 9, 11, 11, 11, 11, 11};

    private Lzma() {}

    /**
     * props 5 字节 + 流数据，解压后应为 outSize 字节。
     */
    static byte[] decompress(byte[] data, int off, int len, int outSize) throws IOException {
        if (len < 5 + 1) throw new IOException("LZMA 数据过短");
        int prop = data[off] & 0xFF;
        if (prop >= 9 * 5 * 5) throw new IOException("LZMA 属性字节无效：" + prop);
        // The byte holds (pb*5 + lp)*9 + lc. For example, 93 gives lc 3, lp 0 and pb 2. The bound
        // of 225 keeps pb at 4 or below.
        int lc = prop % 9;
        prop /= 9;
        int lp = prop % 5;
        int pb = prop / 5;
        // Keeping lc + lp at 8 or below caps the literal model at 0x300 << 8 probabilities.
        if (lc + lp > 8) throw new IOException("LZMA 参数不支持：lc=" + lc + " lp=" + lp);
        return new Decoder(data, off + 5, len - 5).decode(lc, lp, pb, outSize);
    }

    // ---- Range Decoder ----
    private static final class Decoder {
        private static final int kTopValue = 1 << 24;
        private static final int kNumBitModelTotalBits = 11;
        private static final int kNumBitModelTotal = 1 << kNumBitModelTotalBits; // 2048
        private static final int kNumMoveBits = 5;

        private final byte[] in;
        private int inPos;
        private final int inEnd;
        /**
         * range starts at all ones, and the constructor fills code from the 4 bytes that follow
         * the required zero byte.
         */
        private int range = 0xFFFFFFFF;
        private int code;

        /**
         * isMatch and isRep0Long are indexed by state*16 + posState, so 16 slots per state cover
         * every pb up to 4.
         */
        private final short[] isMatch = model(NUM_STATES << 4);
        private final short[] isRep = model(NUM_STATES);
        private final short[] isRepG0 = model(NUM_STATES);
        private final short[] isRepG1 = model(NUM_STATES);
        private final short[] isRepG2 = model(NUM_STATES);
        private final short[] isRep0Long = model(NUM_STATES << 4);
        private final short[] posSlot = model(NUM_LEN_TO_POS_STATES << NUM_POS_SLOT_BITS);
        /**
         * specPos holds the reverse trees for position slots 4 to 13 in 114 probabilities.
         */
        private final short[] specPos = model(NUM_FULL_DISTANCES - END_POS_MODEL_INDEX);
        private final short[] align = model(1 << NUM_ALIGN_BITS);
        private final LenDecoder lenDec = new LenDecoder();
        private final LenDecoder repLenDec = new LenDecoder();

        Decoder(byte[] in, int off, int len) throws IOException {
            this.in = in;
            this.inPos = off;
            this.inEnd = off + len;
            if (len < 5) throw new IOException("LZMA 流过短");
            if ((in[inPos++] & 0xFF) != 0) throw new IOException("LZMA 流起始字节非 0");
            code = 0;
            for (int i = 0; i < 4; i++) code = (code << 8) | (in[inPos++] & 0xFF);
        }

        private int bit(short[] p, int idx) throws IOException {
            int prob = p[idx] & 0xFFFF;
            // Probabilities are out of 2048. The code is compared unsigned with the share of range
            // given to bit 0.
            int bound = (range >>> kNumBitModelTotalBits) * prob;
            if (less(code, bound)) {
                range = bound;
                // Starting from 1024, a 0 bit raises the probability to 1056 and a 1 bit lowers it
                // to 992 (a change of 1/32).
                p[idx] = (short) (prob + ((kNumBitModelTotal - prob) >> kNumMoveBits));
                // Once range drops below 2^24, one more input byte is shifted in. Running out of
                // input raises an IOException instead of reading past inEnd.
                if (less(range, kTopValue)) {
                    if (inPos >= inEnd) throw new IOException("LZMA 数据提前结束");
                    range <<= 8;
                    code = (code << 8) | (in[inPos++] & 0xFF);
                }
                return 0;
            } else {
                range -= bound;
                code -= bound;
                p[idx] = (short) (prob - (prob >> kNumMoveBits));
                if (less(range, kTopValue)) {
                    if (inPos >= inEnd) throw new IOException("LZMA 数据提前结束");
                    range <<= 8;
                    code = (code << 8) | (in[inPos++] & 0xFF);
                }
                return 1;
            }
        }

        private int bitTree(short[] p, int off, int numBits) throws IOException {
            int m = 1;
            // Reads bits most significant first down a tree rooted at index 1. For 3 bits 1, 0, 1,
            // m goes 1, 3, 6, 13, and the result is 13 - 8 = 5.
            for (int i = 0; i < numBits; i++) m = (m << 1) + bit(p, off + m);
            return m - (1 << numBits);
        }

        private int bitTreeReverse(short[] p, int off, int numBits) throws IOException {
            int m = 1, sym = 0;
            for (int i = 0; i < numBits; i++) {
                int b = bit(p, off + m);
                m = (m << 1) + b;
                // Reads bits least significant first, so bits 1, 0, 1 give 5 while walking the
                // same node path as bitTree.
                sym |= b << i;
            }
            return sym;
        }

        /** 直通编码（固定概率 0.5） */
        private int directBits(int numBits) throws IOException {
            int res = 0;
            for (int i = 0; i < numBits; i++) {
                range >>>= 1;
                code -= range;
                // t is -1 when subtracting range made code negative, meaning code was below range.
                // In that case range is added back and the bit is 0. Otherwise t is 0 and the bit
                // is 1, so res gains t + 1.
                int t = 0 - (code >>> 31);
                code += range & t;
                if (less(range, kTopValue)) {
                    if (inPos >= inEnd) throw new IOException("LZMA 数据提前结束");
                    range <<= 8;
                    code = (code << 8) | (in[inPos++] & 0xFF);
                }
                res = (res << 1) + t + 1;
            }
            return res;
        }

        private int decodeLen(LenDecoder d, int posState) throws IOException {
            // Each result is a length minus 2. The low tree gives 0 to 7, the mid tree 8 to 15
            // (both chosen per posState), and the shared high tree 16 to 271.
            if (bit(d.choice, 0) == 0)
                return bitTree(d.low, posState << 3, 3);
            if (bit(d.choice, 1) == 0)
                return 8 + bitTree(d.mid, posState << 3, 3);
            return 16 + bitTree(d.high, 0, 8);
        }

        byte[] decode(int lc, int lp, int pb, int outSize) throws IOException {
            if (outSize < 0) throw new IOException("LZMA 输出长度无效");
            byte[] out = new byte[outSize];
            // With pb 2 the mask is 3, so posState cycles through 0 to 3 with the output position.
            int posStateMask = (1 << pb) - 1;
            int litPosMask = (1 << lp) - 1;

            // Each literal context has 0x300 probabilities. lc 3 with lp 0 makes 8 contexts, which
            // is 6144 entries.
            short[] literal = model(0x300 << (lc + lp));

            int state = 0, rep0 = 0, rep1 = 0, rep2 = 0, rep3 = 0, op = 0, prevByte = 0;
            while (op < outSize) {
                int posState = op & posStateMask;
                if (bit(isMatch, (state << 4) + posState) == 0) {
                    // literal
                    int litState = ((op & litPosMask) << lc) + (prevByte >>> (8 - lc));
                    int off = 0x300 * litState, sym = 1;
                    // After a match-type state, bits are predicted from the byte at distance rep0
                    // + 1. The code uses the 0x100 or 0x200 sub-table until the first bit that
                    // differs, then finishes in the plain tree.
                    if (state >= 7) {
                        int matchByte = out[op - rep0 - 1] & 0xFF;
                        while (true) {
                            int matchBit = (matchByte >> 7) & 1;
                            matchByte <<= 1;
                            int b = bit(literal, off + ((1 + matchBit) << 8) + sym);
                            sym = (sym << 1) | b;
                            if (matchBit != b) break;
                            if (sym >= 0x100) break;
                        }
                    }
                    while (sym < 0x100) sym = (sym << 1) | bit(literal, off + sym);
                    prevByte = sym - 0x100;
                    out[op++] = (byte) prevByte;
                    state = LITERAL_NEXT[state];
                } else {
                    int len;
                    if (bit(isRep, state) != 0) {
                        if (bit(isRepG0, state) == 0) {
                            if (bit(isRep0Long, (state << 4) + posState) == 0) {
                                // short rep
                                state = SHORT_REP_NEXT[state];
                                if (rep0 >= op) throw new IOException("LZMA 距离越界");
                                prevByte = out[op - rep0 - 1] & 0xFF;
                                out[op++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            int distance;
                            if (bit(isRepG1, state) == 0) {
                                distance = rep1;
                            } else {
                                if (bit(isRepG2, state) == 0) distance = rep2;
                                else { distance = rep3; rep3 = rep2; }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = distance;
                        }
                        // Rep lengths come from their own length model and range from 2 to 273.
                        len = MATCH_MIN_LEN + decodeLen(repLenDec, posState);
                        state = REP_NEXT[state];
                    } else {
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        len = MATCH_MIN_LEN + decodeLen(lenDec, posState);
                        state = MATCH_NEXT[state];
                        // Lengths 2, 3, 4 and 5 or more select posSlot trees 0 to 3.
                        int lenState = len - MATCH_MIN_LEN;
                        if (lenState > NUM_LEN_TO_POS_STATES - 1) lenState = NUM_LEN_TO_POS_STATES - 1;
                        int posSlotIdx = bitTree(posSlot, lenState << NUM_POS_SLOT_BITS, NUM_POS_SLOT_BITS);
                        if (posSlotIdx >= START_POS_MODEL_INDEX) {
                            // For slot 9, numDirectBits is 3 and the base is 3 << 3 = 24. Three
                            // more bits then give distances 24 to 31, while slots 0 to 3 are
                            // distances themselves.
                            int numDirectBits = (posSlotIdx >> 1) - 1;
                            rep0 = (2 | (posSlotIdx & 1)) << numDirectBits;
                            if (posSlotIdx < END_POS_MODEL_INDEX) {
                                // The tree for slot 9 starts at 24 - 9 - 1 = 14, so each slot's
                                // tree lands in its own part of specPos.
                                rep0 += bitTreeReverse(specPos, rep0 - posSlotIdx - 1, numDirectBits);
                            } else {
                                // Large slots read their upper extra bits at fixed probability and
                                // only the low 4 bits through the adaptive align tree.
                                rep0 += directBits(numDirectBits - NUM_ALIGN_BITS) << NUM_ALIGN_BITS;
                                rep0 += bitTreeReverse(align, 0, NUM_ALIGN_BITS);
                                // Slot 63 with every extra bit set gives 0xC0000000 + 0x3FFFFFF0 +
                                // 15 = -1. decode then returns out early, with unwritten bytes
                                // still zero.
                                if (rep0 == -1) return out; // 结束标记
                            }
                        } else {
                            rep0 = posSlotIdx;
                        }
                    }
                    // rep0 is the distance minus one, so the source byte must lie in the
                    // already-written part of out.
                    if (rep0 < 0 || rep0 >= op) throw new IOException("LZMA 距离越界");
                    int srcPos = op - rep0 - 1;
                    // Copying byte by byte lets a source overlap the output. For example, rep0 0
                    // with len 5 repeats the last byte five times. The loop also stops at outSize,
                    // cutting a longer match short.
                    for (int i = 0; i < len && op < outSize; i++) {
                        prevByte = out[srcPos + i] & 0xFF;
                        out[op++] = (byte) prevByte;
                    }
                }
            }
            return out;
        }
    }

    /**
     * low and mid give 8 entries per posState for 16 posStates, while high is one shared 8-bit
     * tree.
     */
    private static final class LenDecoder {
        final short[] choice = model(2);
        final short[] low = model(1 << 7);
        final short[] mid = model(1 << 7);
        final short[] high = model(1 << 8);
    }

    /** 无符号比较：a < b */
    private static boolean less(int a, int b) {
        // Flipping the sign bit lets a signed compare order values as unsigned. For example,
        // 0xFFFFFFFF and 1 become 0x7FFFFFFF and 0x80000001, so 0xFFFFFFFF is correctly not less
        // than 1.
        return (a ^ 0x80000000) < (b ^ 0x80000000);
    }

    private static short[] model(int size) {
        short[] m = new short[size];
        // 1024 is half of the 2048 total, so every bit starts at probability 0.5.
        Arrays.fill(m, (short) (1 << 10));
        return m;
    }
}
