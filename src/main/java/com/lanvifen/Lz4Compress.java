/*
 * Compresses a byte range into one LZ4 block using a table of last-seen positions keyed by a hash
 * of each 4-byte word. compress walks the input, checks the remembered position for the current
 * word, extends any confirmed match, and writes sequences made of a token, literal bytes, a 2-byte
 * offset and length extension bytes. emitLiterals writes the final sequence, which holds only
 * literals. All state is local to one call, so calls are independent.
 */
package com.lanvifen;

/**
 * 纯 Java 实现的 LZ4 块压缩（可被标准 LZ4 解压器解压，用标准“块格式”）。
 * 生成的块格式即标准 LZ4 block，不含帧头/校验。
 */
final class Lz4Compress {

    private static final int MIN_MATCH = 4;
    /**
     * Matches never start in the last 12 bytes and never extend into the last 5, so every block
     * ends with literals.
     */
    private static final int LAST_LITERALS = 5;
    private static final int MF_LIMIT = 12;
    private static final int HASH_LOG = 16;
    private static final int HASH_SIZE = 1 << HASH_LOG;

    private Lz4Compress() {}

    /** 把 in[0..len) 压缩成标准 LZ4 块 */
    static byte[] compress(byte[] in, int len) {
        // 输出上限：len + len/255 + 64
        byte[] out = new byte[len + len / 255 + 64];
        int op = 0;
        // 输入过短无法匹配，整段作字面量
        if (len <= MF_LIMIT) {
            int oEnd = emitLiterals(out, op, in, 0, len);
            return java.util.Arrays.copyOf(out, oEnd);
        }
        int[] ht = new int[HASH_SIZE];      // 存 pos+1（0=空）
        int anchor = 0;
        int ip = 0;
        // For len 100, matches can start only before 88 and can grow only up to index 95.
        int mfLimit = len - MF_LIMIT;
        int matchLimit = len - LAST_LITERALS;

        while (ip < mfLimit) {
            int seq = read32(in, ip);
            int h = hash(seq);
            int ref = ht[h] - 1;
            ht[h] = ip + 1;
            // A candidate is dropped in these cases: the slot was empty (ref is -1), the distance
            // does not fit the 2-byte offset, or a hash collision points at different bytes. The
            // table already holds ip, so the newest position replaces the older one.
            if (ref < 0 || ref >= ip || ip - ref > 65535 || read32(in, ref) != seq) {
                ip++;
                continue;
            }
            // 向前扩展匹配
            int mLen = MIN_MATCH;
            while (ip + mLen < matchLimit && in[ref + mLen] == in[ip + mLen]) mLen++;
            // 编码：token + 字面量 + offset + match 余长
            int litLen = ip - anchor;
            int token = op++;
            // A literal length of 300 sets the high nibble to 15 and leaves 285. That writes one
            // 0xFF (leaving 30) and then 30, since 15 + 255 + 30 = 300.
            if (litLen >= 15) {
                out[token] = (byte) (15 << 4);
                int l = litLen - 15;
                while (l >= 255) { out[op++] = (byte) 0xFF; l -= 255; }
                out[op++] = (byte) l;
            } else {
                out[token] = (byte) (litLen << 4);
            }
            System.arraycopy(in, anchor, out, op, litLen);
            op += litLen;
            int offset = ip - ref;
            // The offset is written little-endian, so 1000 becomes 0xE8 followed by 0x03.
            out[op++] = (byte) offset;
            out[op++] = (byte) (offset >>> 8);
            // Match length is stored minus 4. An mLen of 20 gives 16, so the low nibble becomes 15
            // and one extra byte of 1 follows.
            int mLen4 = mLen - MIN_MATCH;
            if (mLen4 >= 0x0F) {
                out[token] |= 0x0F;
                mLen4 -= 0x0F;
                while (mLen4 >= 0xFF) { out[op++] = (byte) 0xFF; mLen4 -= 0xFF; }
                out[op++] = (byte) mLen4;
            } else {
                out[token] |= mLen4;
            }
            ip += mLen;
            // Literals for the next sequence start after the match. Positions inside the match are
            // never entered into the table.
            anchor = ip;
        }
        // 文末字面量
        int oEnd = emitLiterals(out, op, in, anchor, len - anchor);
        return java.util.Arrays.copyOf(out, oEnd);
    }

    /** 写 token 头+字面量长度扩展+字面量内容，从 start 取 litLen 字节，写 out[op..] 并返回新 op */
    private static int emitLiterals(byte[] out, int op, byte[] in, int start, int litLen) {
        // The token's low nibble stays 0 and no offset follows. compress uses this both for input
        // of 12 bytes or less and for the tail after the last match.
        int token = op++;
        if (litLen >= 15) {
            out[token] = (byte) (15 << 4);
            int l = litLen - 15;
            while (l >= 255) { out[op++] = (byte) 0xFF; l -= 255; }
            out[op++] = (byte) l;
        } else {
            out[token] = (byte) (litLen << 4);
        }
        System.arraycopy(in, start, out, op, litLen);
        op += litLen;
        return op;
    }

    private static int read32(byte[] a, int i) {
        // Reads 4 bytes little-endian; the caller must keep i + 3 inside the array.
        return (a[i] & 0xFF) | ((a[i + 1] & 0xFF) << 8)
                | ((a[i + 2] & 0xFF) << 16) | ((a[i + 3] & 0xFF) << 24);
    }

    private static int hash(int v) {
        // Keeps the top 16 bits of the product, giving an index from 0 to 65535, which matches
        // HASH_SIZE.
        return (v * 0x9E3779B1) >>> (32 - HASH_LOG);
    }
}
