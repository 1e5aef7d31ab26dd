/*
 * Compresses a byte array into an LZMA stream: a five-byte header (packed lc/lp/pb byte and
 * little-endian dictionary size) followed by range-coded data. Both entry points build an Encoder
 * that owns the adaptive probability models, the range-coder state and the hash chains. The
 * Encoder then runs one of two parses: a greedy parse with one-step lazy matching, or a block-wise
 * cost-based parse. Each parse chooses at a position between literal, short rep, rep and new
 * match, and drives the same symbol coders, which update the shared models as they write. The
 * cost-based parse prices choices with a log-probability table, then replays the chosen path
 * through the real coders.
 */
package com.lanvifen;

import java.util.Arrays;

/**
 * LZMA compressor (encode side). Output is a 5-byte header (properties byte
 * followed by the little-endian dictionary size) and the range-coded stream.
 *
 * <p>Offers a greedy hash-chain match finder with one-step lazy matching and an
 * optimal (DP) parser working over a fixed window of positions. Both share the
 * state/reps machinery, the literal coder with context (prev byte + match-byte
 * when state ≥ 7), and a range-coder with carry propagation.
 *
 * <p>No external dependencies.
 */
final class LzmaEncode {
    private LzmaEncode() {}

    /**
     * Distance slots below 4 are the distance itself. Slots 4 to 13 code their extra bits through
     * specPos trees, and slots from 14 up send direct bits plus a 4-bit align tree.
     */
    private static final int START_POS_MODEL_INDEX = 4, END_POS_MODEL_INDEX = 14;
    /**
     * Slots below 14 cover distances 0..127; minus the 14 slot-coded ones this leaves specPos its
     * 114 probabilities.
     */
    private static final int NUM_FULL_DISTANCES = 1 << (END_POS_MODEL_INDEX >> 1); // 128
    /**
     * Six bits per slot give 64 slot symbols per length state; the four length states separate
     * lengths 2, 3, 4 and 5 or more.
     */
    private static final int NUM_POS_SLOT_BITS = 6, NUM_ALIGN_BITS = 4, NUM_LEN_TO_POS_STATES = 4;
    /**
     * Lengths are sent as length minus this value, so 2..273 maps to length symbols 0..271.
     */
    private static final int MATCH_MIN_LEN = 2;
    /**
     * States 0 to 6 follow a literal and 7 to 11 follow a match or rep; literal coding switches to
     * matched mode when state is 7 or more.
     */
    private static final int NUM_STATES = 12;
    private static final int POS_STATES_MAX = 1 << 4;

    /**
     * Probabilities are 11-bit chances of a 0 bit on a scale of 2048; 1024 starts every model at
     * even odds.
     */
    private static short[] model(int n) { short[] a = new short[n]; Arrays.fill(a, (short) 1024); return a; }

    // next-state tables for LZMA: [state] → new state after literal / match / rep / shortrep
    private static final int[] LITERAL_NEXT   = {0,0,0,0,1,2,3,4,5,6,4,5};
    /**
     * A match goes to state 7 after a literal state and to 10 otherwise; REP_NEXT and
     * SHORT_REP_NEXT make the same split, so any non-literal leaves state at 7 or above.
     */
    private static final int[] MATCH_NEXT     = {7,7,7,7,7,7,7,10,10,10,10,10};
    private static final int[] REP_NEXT       = {8,8,8,8,8,8,8,11,11,11,11,11};
    private static final int[] SHORT_REP_NEXT = {9,9,9,9,9,9,9,11,11,11,11,11};

    /** Compress with greedy hash-chain match finder. */
    static byte[] compress(byte[] in, int len, int[] p) { return compress(in, len, p, 273, 512); }

    /** Compress with optimal (DP) parser. {@code p = {lc, lp, pb, dictSize}}. */
    static byte[] compressOptimal(byte[] in, int len, int[] p, int numFast, int cutVal) {
        // Same effort parameters as compress, but symbols are chosen by estimated bit cost rather
        // than by longest match.
        Encoder enc = new Encoder(in, len, p[0], p[1], p[2], p[3], numFast, cutVal);
        byte[] body = enc.encodeOptimal();
        byte[] r = new byte[5 + body.length];
        // Packs the three context parameters into one byte, e.g. lc=3, lp=0, pb=2 gives
        // (2*5+0)*9+3 = 93 (0x5D).
        int props = (p[2] * 5 + p[1]) * 9 + p[0];
        // Bytes 1 to 4 hold dictSize least-significant byte first; the range-coded body follows
        // from offset 5.
        r[0] = (byte) props; r[1] = (byte) p[3]; r[2] = (byte) (p[3] >>> 8); r[3] = (byte) (p[3] >>> 16); r[4] = (byte) (p[3] >>> 24);
        System.arraycopy(body, 0, r, 5, body.length);
        return r;
    }

    /**
     * Compress with tunable match-search effort.
     * @param p        {@code {lc, lp, pb, dictSize}}
     * @param numFast  maximum match length; a match this long ends the search
     * @param cutVal   max hash-chain depth explored per position
     */
    static byte[] compress(byte[] in, int len, int[] p, int numFast, int cutVal) {
        Encoder enc = new Encoder(in, len, p[0], p[1], p[2], p[3], numFast, cutVal);
        // Header packing below matches compressOptimal.
        byte[] body = enc.encode();
        byte[] r = new byte[5 + body.length];
        int props = (p[2] * 5 + p[1]) * 9 + p[0];
        r[0] = (byte) props; r[1] = (byte) p[3]; r[2] = (byte) (p[3] >>> 8); r[3] = (byte) (p[3] >>> 16); r[4] = (byte) (p[3] >>> 24);
        System.arraycopy(body, 0, r, 5, body.length);
        return r;
    }

    /**
     * choice[0] separates the low range from the rest and choice[1] mid from high. low and mid
     * hold an 8-node 3-bit tree per position state (16 × 8 = 128). The 256-node high tree is
     * shared by all position states.
     */
    private static final class LenCoder {
        final short[] choice = model(2), low = model(128), mid = model(128), high = model(256);
    }

    /**
     * Holds the input, adaptive models, output buffer, range-coder state and hash chains for one
     * compression. encode and encodeOptimal each end with flush.
     */
    private static final class Encoder {
        /**
         * niceLen caps the match length searched for and ends a chain walk once reached; maxChain
         * bounds how many chain candidates are tried per position.
         */
        private final int niceLen, maxChain;
        /**
         * litPosMask and posStateMask keep the low lp and pb bits of a position; maxDist is the
         * largest 1-based distance the finders accept.
         */
        private final byte[] in; private final int len, lc, lp, pb, litPosMask, posStateMask, maxDist;
        /**
         * lit holds 0x300 probabilities per literal context: a plain 256-node tree at offset 0 and
         * two matched trees at 0x100 and 0x200. isMatch and isRep0Long are indexed by (state << 4)
         * + posState.
         */
        private final short[] lit, isMatch = model(NUM_STATES<<4), isRep = model(NUM_STATES),
            isRepG0 = model(NUM_STATES), isRepG1 = model(NUM_STATES), isRepG2 = model(NUM_STATES),
            isRep0Long = model(NUM_STATES<<4), posSlot = model(NUM_LEN_TO_POS_STATES<<NUM_POS_SLOT_BITS),
            specPos = model(NUM_FULL_DISTANCES - END_POS_MODEL_INDEX), align = model(1<<NUM_ALIGN_BITS);
        /**
         * lenCoder codes new-match lengths and repLenCoder rep lengths, so their statistics adapt
         * independently.
         */
        private final LenCoder lenCoder = new LenCoder(), repLenCoder = new LenCoder();
        /**
         * head[h] is the most recently inserted position with hash h plus one. prev[p] is the head
         * value from when p was inserted. So 0 marks an empty bucket or chain end, and walking
         * prev visits nearer positions first.
         */
        private final int[] head, prev;
        /**
         * Output grows on demand in ensure and is trimmed to outPos at the end.
         */
        private byte[] out = new byte[65536]; private int outPos;
        // Range coder state
        private long low = 0; private int range = 0xFFFFFFFF; private long cacheSize = 1; private int cache = 0;

        Encoder(byte[] in, int len, int lc, int lp, int pb, int dictSize) {
            this(in, len, lc, lp, pb, dictSize, 273, 512);
        }

        Encoder(byte[] in, int len, int lc, int lp, int pb, int dictSize, int niceLen, int maxChain) {
            this.niceLen = niceLen; this.maxChain = maxChain;
            this.in = in; this.len = len; this.lc = lc; this.lp = lp; this.pb = pb;
            // With pb=2, posStateMask is 3, so positions cycle through 4 position states.
            litPosMask = (1<<lp) - 1; posStateMask = (1<<pb) - 1;
            // Cap the effective dictionary to the input length — no match can
            // reach further back than the start of the input.
            maxDist = Math.max(1, Math.min(dictSize - 1, len - 1));
            // 0x300 probabilities times 2^(lc+lp) contexts, e.g. lc=3, lp=0 gives 8 × 768 = 6144.
            lit = model(0x300 << (lc + lp));
            // Table bits grow from 16 until the table holds at least min(len, 2^22) entries or
            // reaches 22 bits; len=100000 gives 17 bits (131072 slots). hash() derives its shift
            // from this size, so head.length must stay a power of two.
            int hb = 16; while ((1<<hb) < Math.min(len, 1<<22) && hb < 22) hb++;
            head = new int[1<<hb]; prev = new int[len + 1];
        }

        /**
         * Grows to double the size, or exactly to the need if doubling falls short, keeping the
         * first outPos bytes.
         */
        private void ensure(int n) {
            if (outPos + n <= out.length) return;
            int nl = Math.max(out.length * 2, outPos + n); out = Arrays.copyOf(out, nl);
        }
        /**
         * low can carry into bit 32, a carry into bytes already decided. The top byte is final
         * when a carry happened or it is below 0xFF. Then the cached byte plus carry is written,
         * followed by cacheSize-1 bytes of 0xFF that a carry turns into 0x00 when cast. A top byte
         * of 0xFF could still change, so it is counted in cacheSize instead. The initial cache of
         * 0 makes the first output byte 0.
         */
        private void shiftLow() {
            if ((int)(low>>>32) != 0 || low < 0xFF000000L) {
                int temp = cache;
                do { ensure(1); out[outPos++] = (byte)(temp + (int)(low>>>32)); temp = 0xFF; } while (--cacheSize != 0);
                cache = (int)(low>>>24) & 0xFF;
            }
            // Keeps bits 0..23 and moves them up one byte; the old bits 24..31 now live in cache
            // or the pending count.
            cacheSize++; low = (low & 0x00FFFFFFL) << 8;
        }
        /**
         * A 0 keeps the lower bound part of the range; a 1 adds bound to low and keeps the rest.
         * The model then moves 1/32 of the way toward the coded bit, e.g. prob 1024 and a 0 gives
         * 1056. range is an int used as unsigned, hence the mask before adding bound to low.
         */
        private void encodeBit(short[] probs, int i, int bit) {
            int prob = probs[i] & 0xFFFF, bound = (range >>> 11) * prob;
            if (bit == 0) { range = bound; probs[i] = (short)(prob + ((0x800-prob)>>5)); }
            else { low += bound & 0xFFFFFFFFL; range -= bound; probs[i] = (short)(prob - (prob>>5)); }
            // unsigned range < 2^24
            if ((range ^ 0x80000000) < 0x81000000) { range <<= 8; shiftLow(); }
        }
        /**
         * Codes the low n bits of v most significant first at fixed even odds: range halves, and a
         * 1 adds the upper half to low, with no model update.
         */
        private void encodeDirectBits(int v, int n) {
            for (int i = n-1; i >= 0; i--) {
                range >>>= 1;
                if (((v >>> i) & 1) != 0) low += range & 0xFFFFFFFFL;
                // Flipping the sign bit turns the unsigned test range < 2^24 into a signed
                // comparison; when it holds, a byte is shifted out.
                if ((range ^ 0x80000000) < 0x81000000) { range <<= 8; shiftLow(); }
            }
        }
        /**
         * Node index m starts at 1 and becomes 2m + bit, so an n-bit tree uses nodes 1..2^n-1
         * after base. For n=3, sym=5 (101) the bits go to nodes 1, 3 and 6.
         */
        private void encodeBitTree(short[] probs, int base, int numBits, int sym) {
            int m = 1;
            for (int i = numBits - 1; i >= 0; i--) { int b = (sym >>> i) & 1; encodeBit(probs, base + m, b); m = (m<<1) | b; }
        }
        /**
         * Same walk least significant bit first; used for specPos and align extra bits.
         */
        private void encodeBitTreeReverse(short[] probs, int base, int numBits, int sym) {
            int m = 1;
            for (int i = 0; i < numBits; i++) { int b = (sym >>> i) & 1; encodeBit(probs, base + m, b); m = (m<<1) | b; }
        }
        /**
         * Five shifts push out the cached byte and the four bytes still held in low.
         */
        private void flush() { for (int i = 0; i < 5; i++) shiftLow(); }

        /**
         * Context comes from the low lp bits of the position and the top lc bits of the previous
         * byte. With lc=3, lp=0 and previous byte 0xE5 the context is 7, so probabilities start at
         * 7 * 0x300. Position 0 uses 0 as previous byte.
         */
        private void encodeLiteral(int state, int pos, int rep0) {
            int prev = pos > 0 ? in[pos-1] & 0xFF : 0;
            int ctx = ((pos & litPosMask) << lc) + (prev >>> (8 - lc));
            int base = ctx * 0x300, sym = in[pos] & 0xFF, c = 1;
            // After a match or rep the byte at rep0 distance predicts this one. Each bit uses the
            // matched tree chosen by the match byte's bit until the first bit that differs.
            if (state >= 7) {
                // rep0 holds distance minus one, hence the extra -1.
                int mb = in[pos - rep0 - 1] & 0xFF;
                for (int i = 7; i >= 0; i--) {
                    int mBit = (mb>>>i) & 1, b = (sym>>>i) & 1;
                    encodeBit(lit, (1 + mBit)*0x100 + base + c, b); c = (c<<1) | b;
                    // From the first mismatch on, the remaining bits use the plain tree at base +
                    // c.
                    if (mBit != b) { for (int j = i-1; j >= 0; j--) { b = (sym>>>j) & 1; encodeBit(lit, base + c, b); c = (c<<1) | b; } break; }
                }
            } else {
                for (int i = 7; i >= 0; i--) { int b = (sym>>>i) & 1; encodeBit(lit, base + c, b); c = (c<<1) | b; }
            }
        }

        /**
         * sym is length minus 2. Length 10 (sym 8) sends choice bits 1 then 0, then symbol 0
         * through the mid tree of its position state.
         */
        private void encodeLen(LenCoder d, int sym, int posState) {
            // choice picks among {low(0..7), mid(8..15), high(16..271)}
            if (sym < 8) { encodeBit(d.choice, 0, 0); encodeBitTree(d.low, posState<<3, 3, sym); }
            else if (sym < 16) { encodeBit(d.choice, 0, 1); encodeBit(d.choice, 1, 0); encodeBitTree(d.mid, posState<<3, 3, sym - 8); }
            else { encodeBit(d.choice, 0, 1); encodeBit(d.choice, 1, 1); encodeBitTree(d.high, 0, 8, sym - 16); }
        }

        /**
         * d is the 0-based distance. From 4 up the slot is twice the index of the top set bit plus
         * the bit below it. d=5 (101) gives slot 4, d=6 (110) slot 5, d=100 (1100100) slot 13.
         */
        private static int posSlotOf(int d) {
            if (d < 4) return d;
            int hi = 31 - Integer.numberOfLeadingZeros(d);
            return (hi<<1) | ((d >>> (hi-1)) & 1);
        }

        /**
         * Reads pos..pos+3; findMatch and collect return before calling it when fewer than 4 bytes
         * remain.
         */
        private int hash(int pos) {
            int h = (in[pos] & 0xFF) | ((in[pos+1] & 0xFF)<<8) | ((in[pos+2] & 0xFF)<<16) | ((in[pos+3] & 0xFF)<<24);
            // Multiplies the 4-byte little-endian word and keeps the top hb bits, hb being the
            // trailing-zero count of the power-of-two table size.
            h *= 0x9E3779B1; return h >>> (32 - Integer.numberOfTrailingZeros(head.length));
        }
        /**
         * Different words can share a bucket, so candidates are confirmed byte by byte.
         */
        private boolean match4(int a, int b) {
            return in[a]==in[b]&&in[a+1]==in[b+1]&&in[a+2]==in[b+2]&&in[a+3]==in[b+3];
        }
        /**
         * Callers pick limit so that pos + limit stays within len.
         */
        private int matchLen(int a, int b, int limit) {
            int l = 0; while (l < limit && in[a+l] == in[b+l]) l++; return l;
        }

        /**
         * Fills best with {length, 1-based distance} of the longest match, or {0, 0}. The lazy
         * look-ahead passes insert=false, so a position enters its chain at most once.
         */
        private void findMatch(int pos, int[] best, boolean insert) {
            best[0] = 0; best[1] = 0;
            if (pos + MATCH_MIN_LEN*2 > len) return;
            int limit = Math.min(niceLen, len - pos);
            int h = hash(pos), cand = head[h], chain = maxChain, bestLen = 0, bestDist = 0;
            // Positions are inserted in increasing order, so distances grow along the chain; at
            // most maxChain candidates are examined.
            while (cand != 0 && chain-- > 0) {
                int c = cand - 1, dist = pos - c;
                // Since distances only grow, the first one past maxDist ends the walk.
                if (dist <= 0 || dist > maxDist) break;
                // A candidate can beat bestLen only if it also matches at offset bestLen, so that
                // byte is checked before the full compare.
                if (in[c + bestLen] == in[pos + bestLen] && match4(c, pos)) {
                    int l = 4 + matchLen(c+4, pos+4, limit - 4);
                    // Only strictly longer matches replace the best, so among equal lengths the
                    // nearest wins; reaching limit stops the search.
                    if (l > bestLen) { bestLen = l; bestDist = dist; if (l >= limit) break; }
                }
                cand = prev[c];
            }
            // Prepends pos to its bucket, storing pos + 1 so 0 still means empty.
            if (insert) { prev[pos] = head[h]; head[h] = pos + 1; }
            best[0] = bestLen; best[1] = bestDist;
        }

        /**
         * dist is a rep value (distance minus one). Returns how many bytes at pos repeat that
         * distance back, capped at limit, or 0 if it reaches before the input start.
         */
        private int repLen(int pos, int dist, int limit) {
            if (dist < 0) return 0; dist = dist + 1;
            if (pos - dist < 0) return 0;
            return matchLen(pos - dist, pos, limit);
        }

        byte[] encode() {
            // Reps start at 0, meaning distance 1; state 0 counts as after a literal.
            int state = 0, rep0 = 0, rep1 = 0, rep2 = 0, rep3 = 0, pos = 0;
            int[] best = new int[2], best2 = new int[2];
            while (pos < len) {
                int posState = pos & posStateMask;
                findMatch(pos, best, true);
                int match = best[0], matchDist = best[1];
                int limit = Math.min(niceLen, len - pos), bestRep = 0, bestRepIdx = 0;
                int rl;
                // rep0 is accepted at length 1 so a short rep can be considered; rep1..rep3 need 2
                // bytes and must be strictly longer, so ties favour the lower index.
                if ((rl = repLen(pos, rep0, limit)) >= 1 && rl >= bestRep) { bestRep = rl; bestRepIdx = 0; }
                if ((rl = repLen(pos, rep1, limit)) >= MATCH_MIN_LEN && rl > bestRep) { bestRep = rl; bestRepIdx = 1; }
                if ((rl = repLen(pos, rep2, limit)) >= MATCH_MIN_LEN && rl > bestRep) { bestRep = rl; bestRepIdx = 2; }
                if ((rl = repLen(pos, rep3, limit)) >= MATCH_MIN_LEN && rl > bestRep) { bestRep = rl; bestRepIdx = 3; }

                // A rep wins when at most one byte shorter than the new match, as it needs no
                // distance bits: rep 4 beats match 5 but not match 6.
                boolean useRep = bestRep >= MATCH_MIN_LEN && bestRep + 1 >= match;
                // A one-byte rep0 repeat is used only when no match of 2 or more exists.
                boolean useShortRep = !useRep && bestRep == 1 && bestRepIdx == 0 && match < MATCH_MIN_LEN;

                if (!useRep && !useShortRep && match >= MATCH_MIN_LEN) {
                    // Lazy matching: emit a literal if the next position has a clearly longer match
                    if (pos + 1 < len) {
                        // Peeks at pos+1 without inserting it.
                        findMatch(pos + 1, best2, false);
                        // Defers only for a match at least two bytes longer: match 4 here and 6 at
                        // pos+1 emits a literal, while 5 keeps the current match.
                        if (best2[0] > match + 1) {
                            encodeBit(isMatch, (state<<4) + posState, 0);
                            encodeLiteral(state, pos, rep0); state = LITERAL_NEXT[state]; pos++; continue;
                        }
                    }
                    // match
                    encodeBit(isMatch, (state<<4) + posState, 1);
                    // isRep 0 marks a new match with explicit distance.
                    encodeBit(isRep, state, 0);
                    encodeLen(lenCoder, match - MATCH_MIN_LEN, posState);
                    state = MATCH_NEXT[state];
                    int dist = matchDist - 1;
                    // Lengths 2, 3 and 4 get their own slot tree; 5 and longer share the fourth.
                    int lenToPos = Math.min(match - MATCH_MIN_LEN, NUM_LEN_TO_POS_STATES - 1);
                    int slot = posSlotOf(dist);
                    encodeBitTree(posSlot, lenToPos<<NUM_POS_SLOT_BITS, NUM_POS_SLOT_BITS, slot);
                    if (slot >= START_POS_MODEL_INDEX) {
                        // For dist 100, slot 13: numDb 5, base 96, extra 4.
                        int numDb = (slot>>1) - 1, base = (2 | (slot & 1)) << numDb, extra = dist - base;
                        // Offset base - slot - 1 lays the slot trees end to end, from index 0
                        // (slot 4) to 113 (last node of slot 13), exactly filling specPos.
                        if (slot < END_POS_MODEL_INDEX) encodeBitTreeReverse(specPos, base - slot - 1, numDb, extra);
                        else { encodeDirectBits(extra >>> NUM_ALIGN_BITS, numDb - NUM_ALIGN_BITS);
                               encodeBitTreeReverse(align, 0, NUM_ALIGN_BITS, extra & ((1<<NUM_ALIGN_BITS)-1)); }
                    }
                    // The new distance becomes rep0 and the oldest rep is dropped.
                    rep3 = rep2; rep2 = rep1; rep1 = rep0; rep0 = dist;
                    // Positions covered by the match are not passed to findMatch, so they stay out
                    // of the hash chains.
                    pos += match; continue;
                }

                // A single byte at rep0 distance, with reps left unchanged.
                if (useShortRep) {
                    encodeBit(isMatch, (state<<4) + posState, 1);
                    encodeBit(isRep, state, 1); encodeBit(isRepG0, state, 0);
                    encodeBit(isRep0Long, (state<<4) + posState, 0);
                    state = SHORT_REP_NEXT[state]; pos++; continue;
                }
                if (useRep) {
                    encodeBit(isMatch, (state<<4) + posState, 1);
                    encodeBit(isRep, state, 1);
                    // rep0 long match: reps stay as they are.
                    if (bestRepIdx == 0) { encodeBit(isRepG0, state, 0); encodeBit(isRep0Long, (state<<4) + posState, 1); }
                    else {
                        encodeBit(isRepG0, state, 1);
                        if (bestRepIdx == 1) encodeBit(isRepG1, state, 0);
                        else { encodeBit(isRepG1, state, 1);
                            if (bestRepIdx == 2) encodeBit(isRepG2, state, 0);
                            else encodeBit(isRepG2, state, 1); }
                        // The used rep moves to the front and those before it shift back: using
                        // rep2 turns (a, b, c, d) into (c, a, b, d).
                        int d = bestRepIdx==1 ? rep1 : (bestRepIdx==2 ? rep2 : rep3);
                        // With index 3 both ifs run, shifting rep2 into rep3 and rep1 into rep2.
                        if (bestRepIdx==3) rep3 = rep2; if (bestRepIdx>=2) rep2 = rep1;
                        rep1 = rep0; rep0 = d;
                    }
                    encodeLen(repLenCoder, bestRep - MATCH_MIN_LEN, posState);
                    state = REP_NEXT[state]; pos += bestRep; continue;
                }
                // literal
                encodeBit(isMatch, (state<<4) + posState, 0);
                encodeLiteral(state, pos, rep0); state = LITERAL_NEXT[state]; pos++;
            }
            // Flush before trimming so the pending bytes reach out.
            flush(); return Arrays.copyOf(out, outPos);
        }

        // ============== Optimal DP parser ==============

        /**
         * Shared probability → cost table (cost in 1/16 bits). Used by the optimal
         * parser for cost estimation. Built once at class load.
         */
        private static final int[] PRICE = new int[2048 + 1];
        static {
            // PRICE[p] is 16 × -log2(p/2048) rounded: p=1024 costs 16 (one bit), p=512 costs 32.
            // Index 2048 keeps the default 0.
            for (int p = 1; p < 2048; p++) {
                double v = -Math.log(p / 2048.0) / Math.log(2.0); // bits
                PRICE[p] = (int) Math.round(v * 16);
            }
            // 192 is 12 bits.
            PRICE[0] = 192; // finite cost for a zero probability
        }

        /** Estimated bit cost (×16) for encoding {@code bit} with the given prob. */
        private int pBit(short[] probs, int i, int bit) {
            // A 1 is priced by the complement 2048 - p; the model is only read, never updated.
            int p = probs[i] & 0xFFFF;
            return bit == 0 ? PRICE[p] : PRICE[2048 - p];
        }
        /**
         * Prices the same node walk as encodeBitTree.
         */
        private int pTree(short[] probs, int base, int nBits, int sym) {
            int m = 1, c = 0;
            for (int i = nBits - 1; i >= 0; i--) {
                int b = (sym >>> i) & 1;
                c += pBit(probs, base + m, b);
                m = (m << 1) | b;
            }
            return c;
        }
        /**
         * Prices the same walk as encodeBitTreeReverse.
         */
        private int pTreeRev(short[] probs, int base, int nBits, int sym) {
            int m = 1, c = 0;
            for (int i = 0; i < nBits; i++) {
                int b = (sym >>> i) & 1;
                c += pBit(probs, base + m, b);
                m = (m << 1) | b;
            }
            return c;
        }
        /**
         * Mirrors encodeLen's choice bits and tree choice.
         */
        private int pLen(LenCoder d, int sym, int posState) {
            if (sym < 8) return pBit(d.choice, 0, 0) + pTree(d.low, posState << 3, 3, sym);
            if (sym < 16) return pBit(d.choice, 0, 1) + pBit(d.choice, 1, 0) + pTree(d.mid, posState << 3, 3, sym - 8);
            return pBit(d.choice, 0, 1) + pBit(d.choice, 1, 1) + pTree(d.high, 0, 8, sym - 16);
        }
        /**
         * Mirrors the distance coding of encode; dist is 0-based.
         */
        private int pDist(int lenToPos, int dist) {
            int slot = posSlotOf(dist);
            int c = pTree(posSlot, lenToPos << NUM_POS_SLOT_BITS, NUM_POS_SLOT_BITS, slot);
            // Direct bits cost 16 each (one bit at even odds), added as (numDb - 4) << 4.
            if (slot >= START_POS_MODEL_INDEX) {
                int numDb = (slot >> 1) - 1;
                int base = (2 | (slot & 1)) << numDb;
                int extra = dist - base;
                if (slot < END_POS_MODEL_INDEX) c += pTreeRev(specPos, base - slot - 1, numDb, extra);
                else c += ((numDb - NUM_ALIGN_BITS) << 4) + pTreeRev(align, 0, NUM_ALIGN_BITS, extra & ((1 << NUM_ALIGN_BITS) - 1));
            }
            return c;
        }
        /**
         * Mirrors encodeLiteral, returning the cost of sym instead of coding it.
         */
        private int pLiteral(int state, int pos, int rep0, int sym) {
            int prev = pos > 0 ? in[pos - 1] & 0xFF : 0;
            int ctx = ((pos & litPosMask) << lc) + (prev >>> (8 - lc));
            int base = ctx * 0x300, c = 1, res = 0;
            if (state >= 7) {
                int mb = in[pos - rep0 - 1] & 0xFF;
                for (int i = 7; i >= 0; i--) {
                    int mBit = (mb >>> i) & 1, b = (sym >>> i) & 1;
                    res += pBit(lit, (1 + mBit) * 0x100 + base + c, b);
                    c = (c << 1) | b;
                    // After the first mismatching bit the rest are priced on the plain tree and
                    // the total returned.
                    if (mBit != b) { for (int j = i - 1; j >= 0; j--) { int bb = (sym >>> j) & 1; res += pBit(lit, base + c, bb); c = (c << 1) | bb; } return res; }
                }
            } else {
                for (int i = 7; i >= 0; i--) { int b = (sym >>> i) & 1; res += pBit(lit, base + c, b); c = (c << 1) | b; }
            }
            return res;
        }

        /** Walk hash chain at {@code pos}, recording for each length the nearest distance reaching it. */
        private int collect(int pos, int[] lenToDist, int maxLen) {
            // Returns the longest match length (0 if none) and writes lenToDist[L] for L =
            // 1..best.
            int best = 0;
            if (pos + 4 > len || maxLen < MATCH_MIN_LEN) return 0;
            int h = hash(pos), cand = head[h], chain = maxChain;
            // maxLen lets the caller cap matches at the bytes left in the input.
            int limit = Math.min(Math.min(niceLen, len - pos), maxLen);
            while (cand != 0 && chain-- > 0) {
                int c = cand - 1, dist = pos - c;
                if (dist <= 0 || dist > maxDist) break;
                if (in[c + best] == in[pos + best] && match4(c, pos)) {
                    int l = 4 + matchLen(c + 4, pos + 4, limit - 4);
                    if (l > best) {
                        // Candidates come nearest first, so each newly reached length gets the
                        // first distance reaching it: length 5 at distance 10, then 9 at distance
                        // 50, gives 1..5 → 10 and 6..9 → 50.
                        for (int L = best + 1; L <= l && L <= limit; L++) lenToDist[L] = dist;
                        best = l;
                        // A match reaching limit cannot improve, so the walk ends.
                        if (l >= limit) break;
                    }
                }
                cand = prev[c];
            }
            // Insert current pos into the chain so later calls see it
            prev[pos] = head[h]; head[h] = pos + 1;
            return best;
        }

        /**
         * Works in blocks of up to 64 start offsets. It gathers matches, then runs a shortest-path
         * pass over byte offsets, priced with the models as they stand at block start since pBit
         * only reads them. Finally it picks an end node and replays the path through the real
         * coders, updating models, state and reps for the next block.
         */
        private byte[] encodeOptimal() {
            final int OPT_WIN = 64;
            final int MATCH_CACHE = niceLen; // max match length considered per pos
            // A step can start at offset 63 and span niceLen bytes; span holds every node that can
            // reach.
            int span = MATCH_CACHE + OPT_WIN + 2;
            final int INF = (1 << 29) - 1;
            int[] cost = new int[span];
            int[] back = new int[span];
            // For each node, the step arriving there: kind (0 literal, 1 short rep, 2 rep, 3
            // match), its length, and aux as rep index or 1-based distance.
            int[] aKind = new int[span], aLen = new int[span], aAux = new int[span]; // 0=lit,1=srep,2=rep,3=match
            int[] aState = new int[span];
            // State and reps as they stand after reaching each node, so outgoing steps are priced
            // in the right context.
            int[] aR0 = new int[span], aR1 = new int[span], aR2 = new int[span], aR3 = new int[span];
            // Per window offset: collect's longest length and its length-to-distance table.
            int[] ml = new int[OPT_WIN + 1];
            int[][] md = new int[OPT_WIN + 1][];
            for (int i = 0; i <= OPT_WIN; i++) md[i] = new int[MATCH_CACHE + 2];

            int state = 0, rep0 = 0, rep1 = 0, rep2 = 0, rep3 = 0;
            int[] reps = new int[4]; // scratch
            int pos = 0;
            while (pos < len) {
                int window = Math.min(OPT_WIN, len - pos);
                // Collect match options for each position in window (insert into chain)
                for (int i = 0; i < window; i++) {
                    // collect writes only up to its best length, so old entries are cleared first.
                    Arrays.fill(md[i], 0);
                    // Offsets are inserted in increasing order, so matches at pos+i can point into
                    // pos..pos+i-1 as well as earlier data.
                    ml[i] = collect(pos + i, md[i], len - pos - i);
                }
                for (int i = 0; i < span; i++) cost[i] = INF;
                // Node 0 starts from the coder's real state and reps.
                cost[0] = 0; aState[0] = state; aR0[0] = rep0; aR1[0] = rep1; aR2[0] = rep2; aR3[0] = rep3;

                for (int i = 0; i < window; i++) {
                    if (cost[i] >= INF) continue;
                    int curPos = pos + i, ps = curPos & posStateMask;
                    int st = aState[i]; int r0 = aR0[i], r1 = aR1[i], r2 = aR2[i], r3 = aR3[i];
                    int base = cost[i];

                    // --- Literal ---
                    int costM = base + pBit(isMatch, (st << 4) + ps, 0) + pLiteral(st, curPos, r0, in[curPos] & 0xFF);
                    // A node keeps its cheapest incoming step and the state and reps that step
                    // leaves.
                    if (costM < cost[i + 1]) {
                        cost[i + 1] = costM; back[i + 1] = i; aKind[i + 1] = 0; aLen[i + 1] = 1; aAux[i + 1] = 0;
                        aState[i + 1] = LITERAL_NEXT[st]; aR0[i + 1] = r0; aR1[i + 1] = r1; aR2[i + 1] = r2; aR3[i + 1] = r3;
                    }

                    // --- Short rep ---
                    if (curPos - r0 - 1 >= 0 && in[curPos - r0 - 1] == in[curPos]) {
                        // Competes with the literal for node i + 1 and replaces it when cheaper.
                        int c = base + pBit(isMatch, (st << 4) + ps, 1)
                              + pBit(isRep, st, 1) + pBit(isRepG0, st, 0)
                              + pBit(isRep0Long, (st << 4) + ps, 0);
                        if (c < cost[i + 1]) {
                            cost[i + 1] = c; back[i + 1] = i; aKind[i + 1] = 1; aLen[i + 1] = 1; aAux[i + 1] = 0;
                            aState[i + 1] = SHORT_REP_NEXT[st]; aR0[i + 1] = r0; aR1[i + 1] = r1; aR2[i + 1] = r2; aR3[i + 1] = r3;
                        }
                    }

                    // --- Long reps ---
                    reps[0] = r0; reps[1] = r1; reps[2] = r2; reps[3] = r3;
                    // Starting at 1 means only reps of 2 or more bytes count; just the longest is
                    // tried, ties going to the lower index.
                    int bestRep = 1, bestRepIdx = -1;
                    for (int k = 0; k < 4; k++) {
                        // The cap window - i keeps rep steps ending inside the block.
                        int l = repLen(curPos, reps[k], Math.min(niceLen, window - i));
                        if (l > bestRep) { bestRep = l; bestRepIdx = k; }
                    }
                    if (bestRepIdx >= 0) {
                        int costRep = base + pBit(isMatch, (st << 4) + ps, 1) + pBit(isRep, st, 1);
                        if (bestRepIdx == 0) costRep += pBit(isRepG0, st, 0) + pBit(isRep0Long, (st << 4) + ps, 1);
                        else {
                            costRep += pBit(isRepG0, st, 1);
                            if (bestRepIdx == 1) costRep += pBit(isRepG1, st, 0);
                            else { costRep += pBit(isRepG1, st, 1); costRep += pBit(isRepG2, st, bestRepIdx == 2 ? 0 : 1); }
                        }
                        costRep += pLen(repLenCoder, bestRep - MATCH_MIN_LEN, ps);
                        int tgt = i + bestRep;
                        if (costRep < cost[tgt]) {
                            cost[tgt] = costRep; back[tgt] = i; aKind[tgt] = 2; aLen[tgt] = bestRep; aAux[tgt] = bestRepIdx;
                            // The used rep moves to the front, as in encode.
                            aState[tgt] = REP_NEXT[st]; aR0[tgt] = reps[bestRepIdx];
                            // compute new reps after use
                            if (bestRepIdx == 0) { aR1[tgt] = r1; aR2[tgt] = r2; aR3[tgt] = r3; }
                            else if (bestRepIdx == 1) { aR1[tgt] = r0; aR2[tgt] = r2; aR3[tgt] = r3; }
                            else if (bestRepIdx == 2) { aR1[tgt] = r0; aR2[tgt] = r1; aR3[tgt] = r3; }
                            else { aR1[tgt] = r0; aR2[tgt] = r1; aR3[tgt] = r2; }
                        }
                    }

                    // --- Full matches: try a few good lengths instead of every length ---
                    int longest = ml[i];
                    if (longest >= MATCH_MIN_LEN) {
                        int[] d = md[i];
                        // Try distinct lengths from the sample table, capped at the longest match
                        int lastL = -1;
                        // Samples are clamped to the longest match: with longest 11 the lengths
                        // tried are 2..8, 10 and 11, then the loop stops.
                        for (int t = 0; t < LEN_SAMPLE.length; t++) {
                            int l = Math.min(LEN_SAMPLE[t], longest);
                            if (l < MATCH_MIN_LEN) continue;
                            if (l == lastL) continue; lastL = l;
                            int dist = d[l]; if (dist == 0) continue;
                            // dist - 1 converts to the 0-based distance the slot coding expects.
                            int costMatch = base + pBit(isMatch, (st << 4) + ps, 1) + pBit(isRep, st, 0)
                                    + pLen(lenCoder, l - MATCH_MIN_LEN, ps)
                                    + pDist(Math.min(l - MATCH_MIN_LEN, NUM_LEN_TO_POS_STATES - 1), dist - 1);
                            // l is at most niceLen and at most the bytes left, so tgt stays within
                            // span and the input.
                            int tgt = i + l;
                            if (costMatch < cost[tgt]) {
                                cost[tgt] = costMatch; back[tgt] = i; aKind[tgt] = 3; aLen[tgt] = l; aAux[tgt] = dist;
                                // aux keeps the 1-based distance while the rep history stores it
                                // 0-based.
                                aState[tgt] = MATCH_NEXT[st]; aR0[tgt] = dist - 1;
                                aR1[tgt] = r0; aR2[tgt] = r1; aR3[tgt] = r2;
                            }
                            // Larger sample lengths would all clamp to longest, so the loop stops
                            // here.
                            if (l >= longest) break;
                        }
                    }
                }

                // Pick the cheapest end at or past the window boundary
                int end = window;
                // Nodes past window can be reached only by steps crossing the block boundary.
                int lim = Math.min(span - 1, len - pos);
                for (int e = window + 1; e <= lim; e++) {
                    // Only a strictly lower total cost moves the end, so a farther node must cost
                    // less overall than stopping at window, although it covers more bytes.
                    if (cost[e] < cost[end]) end = e;
                }
                // Walk back to positions 0..end, reconstruct the path forward.
                int count = 0, i = end;
                // Back pointers yield the path end-first, so reversedPath holds node indices in
                // reverse.
                while (i > 0) { reversedPath[count++] = i; i = back[i]; }
                // Replay forward through the adaptive models
                for (int k = count - 1; k >= 0; k--) {
                    int node = reversedPath[k]; int kind = aKind[node]; int l = aLen[node]; int aux = aAux[node];
                    // back[node] is the offset where this step starts within the block.
                    int curPos = pos + back[node]; int ps = curPos & posStateMask;
                    // The state and reps updated during replay follow the transitions the pass
                    // recorded, so literal contexts and rep lookups match those priced.
                    if (kind == 0) {
                        encodeBit(isMatch, (state << 4) + ps, 0);
                        encodeLiteral(state, curPos, rep0); state = LITERAL_NEXT[state];
                    } else if (kind == 1) {
                        encodeBit(isMatch, (state << 4) + ps, 1);
                        encodeBit(isRep, state, 1); encodeBit(isRepG0, state, 0);
                        encodeBit(isRep0Long, (state << 4) + ps, 0);
                        state = SHORT_REP_NEXT[state];
                    } else if (kind == 2) {
                        encodeBit(isMatch, (state << 4) + ps, 1); encodeBit(isRep, state, 1);
                        if (aux == 0) { encodeBit(isRepG0, state, 0); encodeBit(isRep0Long, (state << 4) + ps, 1); }
                        else {
                            encodeBit(isRepG0, state, 1);
                            if (aux == 1) encodeBit(isRepG1, state, 0);
                            else { encodeBit(isRepG1, state, 1); encodeBit(isRepG2, state, aux == 2 ? 0 : 1); }
                            // Same move-to-front of the used rep as in encode.
                            int nr = (aux == 1) ? rep1 : (aux == 2 ? rep2 : rep3);
                            if (aux == 3) rep3 = rep2; if (aux >= 2) rep2 = rep1;
                            rep1 = rep0; rep0 = nr;
                        }
                        encodeLen(repLenCoder, l - MATCH_MIN_LEN, ps);
                        state = REP_NEXT[state];
                    } else {
                        encodeBit(isMatch, (state << 4) + ps, 1); encodeBit(isRep, state, 0);
                        encodeLen(lenCoder, l - MATCH_MIN_LEN, ps);
                        // aux held the 1-based distance.
                        int dist = aux - 1;
                        int lenToPos = Math.min(l - MATCH_MIN_LEN, NUM_LEN_TO_POS_STATES - 1);
                        int slot = posSlotOf(dist);
                        encodeBitTree(posSlot, lenToPos << NUM_POS_SLOT_BITS, NUM_POS_SLOT_BITS, slot);
                        if (slot >= START_POS_MODEL_INDEX) {
                            int numDb = (slot >> 1) - 1, base = (2 | (slot & 1)) << numDb, extra = dist - base;
                            if (slot < END_POS_MODEL_INDEX) encodeBitTreeReverse(specPos, base - slot - 1, numDb, extra);
                            else { encodeDirectBits(extra >>> NUM_ALIGN_BITS, numDb - NUM_ALIGN_BITS);
                                   encodeBitTreeReverse(align, 0, NUM_ALIGN_BITS, extra & ((1 << NUM_ALIGN_BITS) - 1)); }
                        }
                        // The new distance becomes rep0 and the oldest rep is dropped.
                        rep3 = rep2; rep2 = rep1; rep1 = rep0; rep0 = dist;
                        state = MATCH_NEXT[state];
                    }
                }
                // The next block starts where the path ended, possibly past window; offsets
                // between window and end were not collected, so they are not in the hash chains.
                pos += end;
            }
            flush(); return Arrays.copyOf(out, outPos);
        }

        /**
         * Ascending lengths; 273 is the longest the length coder expresses (16 + 255 + 2).
         */
        private static final int[] LEN_SAMPLE = {2,3,4,5,6,7,8,10,12,14,16,20,24,28,32,40,48,56,64,80,96,112,128,160,192,224,273};
        /**
         * Step starts are distinct offsets below 64, so a path has at most 64 nodes.
         */
        private final int[] reversedPath = new int[66];
    }
}
