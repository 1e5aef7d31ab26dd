/*
 * Decodes a buffer of 16-byte compressed texture blocks into one ARGB int per pixel, and rejects
 * HDR content with IllegalStateException. decode walks the blocks in row-major order, has
 * decodeBlock fill a reused per-block array, and copies that array into the image, clipped at the
 * right and bottom edges. decodeBlock reads the header low bits first through BitStream, the
 * colour values through a second bounded BitStream, and the weights from bit 127 downward through
 * WeightStream. Colour values and weights both pass through the shared ISE helpers chosen by
 * createEncoding. Per-partition endpoints from endpointsFor, the infilled weights and
 * selectPartition feed lerp for every pixel. The only shared state is ENCODING_SEQ, which the
 * static initializer fills once and everything else only reads.
 */
package com.lanvifen;

/**
 * 零依赖的 ASTC LDR 2D 软解码器，块为正方形 (边长 4..12)，输出每像素 ARGB。
 *
 * <p>处理单平面与双平面权重、1 到 4 个分区、颜色端点模式
 * (CEM 0/1/4/5/6/8/9/10/12/13) 以及 void-extent 块 (实心色)。
 * HDR 块与 HDR CEM 会被拒绝并抛出 {@link IllegalStateException}。</p>
 *
 * <p>线程安全：所有方法均为静态、无共享可变状态，可在多线程并发使用。
 * 所有中间缓冲均按调用分配，不缓存可变数据。</p>
 */
public final class AstcMiniDecode {

    /**
     * Encoding kinds stored at index 0 of the {kind, bitsPerValue} pairs that createEncoding
     * returns and that encodingBitLength, decodeColorIse and the weight switch read.
     */
    private static final int ENC_JUST_BITS = 0;
    private static final int ENC_TRIT = 1;
    private static final int ENC_QUINT = 2;

    /** 最大值 0..255 所对应 ISE 编码的去重递增序列 (共 22 种)。 */
    private static final int[][] ENCODING_SEQ;

    static {
        // Scans every maximum 0..255 in ascending order. createEncoding walks down to the nearest
        // representable range, so neighbouring maxima share a pair (5 and 6 both give {ENC_TRIT,
        // 1}). Only a pair that differs from the last kept one is appended, which leaves the list
        // ascending for selectColorEncoding to scan.
        int[][] tmp = new int[256][];
        int n = 0;
        int last = -1;
        for (int i = 0; i < 256; i++) {
            int[] self = createEncoding(i);
            if (last == -1 || self[0] != tmp[last][0] || self[1] != tmp[last][1]) {
                tmp[n++] = self;
                last = n - 1;
            }
        }
        ENCODING_SEQ = new int[n][];
        // Trims the 256-slot scratch array to the n distinct pairs.
        System.arraycopy(tmp, 0, ENCODING_SEQ, 0, n);
        // 0..255 范围内去重后应恰好有 22 种编码
        if (n != 22) {
            // Thrown inside the static initializer, so it surfaces as ExceptionInInitializerError
            // when the class is first initialised.
            throw new IllegalStateException("ENCODING_SEQ 长度异常: " + n);
        }
    }

    private AstcMiniDecode() {}

    // ============================================================
    // 公开入口
    // ============================================================

    /** 解码整张 ASTC 纹理，返回每像素 ARGB 的 int[]。 */
    public static int[] decode(byte[] blocks, int w, int h, int bs) {
        if (blocks == null) throw new NullPointerException("blocks");
        if (w <= 0 || h <= 0 || bs < 4 || bs > 12) {
            throw new IllegalArgumentException("非法参数: " + w + "x" + h + " bs=" + bs);
        }
        // Rounds up so that partial blocks at the edges are counted; e.g. w = 10 with bs = 4 gives
        // 3 block columns.
        int cols = (w + bs - 1) / bs;
        int rows = (h + bs - 1) / bs;
        // Computed in long so that cols*rows*16 cannot overflow before the length check; each
        // block is exactly 16 bytes.
        long required = (long) cols * rows * 16L;
        if (blocks.length < required) {
            throw new IllegalArgumentException("块数据长度 " + blocks.length + " < " + required);
        }
        int[] out = new int[w * h];
        // One scratch block serves every block, because each successful decodeBlock call
        // overwrites all bs*bs entries and no clearing is needed.
        int[] block = new int[bs * bs];
        for (int br = 0; br < rows; br++) {
            for (int bc = 0; bc < cols; bc++) {
                // Blocks are stored row-major, so block (br, bc) starts at byte (br*cols + bc)*16.
                int off = (br * cols + bc) * 16;
                decodeBlock(blocks, off, bs, block);
                int bx = bc * bs, by = br * bs;
                for (int py = 0; py < bs; py++) {
                    int y = by + py;
                    // Pixels past the image are dropped. A break is enough because every later
                    // pixel in that column or row of the block is also outside the image.
                    if (y >= h) break;
                    for (int px = 0; px < bs; px++) {
                        int x = bx + px;
                        if (x >= w) break;
                        out[y * w + x] = block[py * bs + px];
                    }
                }
            }
        }
        return out;
    }

    // ============================================================
    // 单块解码 (LDR)
    // ============================================================

    public static void decodeBlock(byte[] data, int offset, int bs, int[] block) {
        // A fresh stream per block reads upward from bit 0 of byte offset; its first 11 bits are
        // the block mode.
        BitStream bits = new BitStream(data, offset);

        // ---------- 块模式 + 是否 void-extent ----------
        int blockMode = bits.readBits(11);

        // Low nine bits equal to 0x1FC mark a void-extent block, which stores one constant colour
        // in place of endpoints and weights.
        if ((blockMode & 0x1FF) == 0x1FC) {
            // void-extent: bit9 = HDR 标志, bit10 与下一位必须为 1
            if ((blockMode & 0x200) != 0) {
                throw new IllegalStateException("HDR void-extent 块不被 LDR 解码器接受");
            }
            // Bit 10 of the mode and the bit that follows it (bit 11) must both be 1.
            if ((blockMode & 0x400) == 0 || bits.readBit() == 0) {
                throw new IllegalStateException("非法 void-extent 块(保留位不是 1)");
            }
            // Four 13-bit coordinates. The all-0x1FFF case is accepted as it stands; otherwise
            // each minimum must lie below its maximum.
            int s0 = bits.readBits(13), s1 = bits.readBits(13);
            int t0 = bits.readBits(13), t1 = bits.readBits(13);
            boolean isAllOnes = (s0 == 0x1FFF && s1 == 0x1FFF && t0 == 0x1FFF && t1 == 0x1FFF);
            if (!isAllOnes && (s0 >= s1 || t0 >= t1)) {
                throw new IllegalStateException("非法 void-extent 范围(min>=max 且不全是 0x1FFF)");
            }
            // 颜色为 16 位值，取高 8 位
            int rr = bits.readBits(16) >> 8;
            int gg = bits.readBits(16) >> 8;
            int bb = bits.readBits(16) >> 8;
            int aa = bits.readBits(16) >> 8;
            // The four 16-bit channels fill bits 64..127, and only the high byte of each is kept
            // (0xABCD becomes 0xAB); every pixel of the block gets this one value.
            int argb = (aa << 24) | (rr << 16) | (gg << 8) | bb;
            for (int i = 0; i < block.length; i++) block[i] = argb;
            return;
        }

        // ---------- 标准块：解析模式 ----------
        if ((blockMode & 0x0F) == 0) {
            // A mode whose low four bits are all zero is rejected outright.
            throw new IllegalStateException("非法块模式(低 4 位为 0)");
        }
        // With both low bits clear and bits 6..8 all set, the mode is reserved.
        if ((blockMode & 0x03) == 0 && (blockMode & 0x1C0) == 0x1C0) {
            throw new IllegalStateException("保留块模式");
        }

        // The layout decides how the mode bits encode the grid size. If either low bit is set,
        // bits 3, 2 and 8 pick layouts 0..4. Otherwise bits 8, 7, 6 and 5 pick layouts 5..9, and
        // bits 8, 7 and 6 all set is rejected.
        int layout;
        if ((blockMode & 0x01) != 0 || (blockMode & 0x02) != 0) {
            if ((blockMode & 0x08) != 0) {
                if ((blockMode & 0x04) != 0)
                    layout = ((blockMode & 0x100) != 0) ? 4 : 3;
                else
                    layout = 2;
            } else
                layout = (blockMode & 0x04) != 0 ? 1 : 0;
        } else {
            if ((blockMode & 0x100) != 0)
                if ((blockMode & 0x80) != 0)
                    if ((blockMode & 0x40) != 0)
                        throw new IllegalStateException("非法 layout 7/8 位");
                    else
                        layout = (blockMode & 0x20) != 0 ? 8 : 7;
                else
                    layout = 9;
            else if ((blockMode & 0x80) != 0)
                layout = 6;
            else
                layout = 5;
        }

        // The 3-bit range index takes bit 4 as its low bit. Its two high bits come from bits 0..1
        // for layouts 0..4 or bits 2..3 for layouts 5..9; e.g. bit 4 set with bits 0..1 equal to 3
        // gives r = 1 | 6 = 7.
        int r = (blockMode & 0x10) >> 4;
        if (layout < 5)
            r |= (blockMode & 0x03) << 1;
        else
            r |= (blockMode & 0x0C) >> 1;
        // Only 2..7 are valid, matching the six entries of the tables indexed with r - 2.
        if (r < 2 || r > 7) throw new IllegalStateException("非法 R 值: " + r);

        // a and b are the 2-bit size fields at bits 5..6 and 7..8, which the switch below adds to
        // each layout's base size.
        int a = (blockMode >> 5) & 0x03;
        int b = (blockMode >> 7) & 0x03;

        int wW, wH;
        // Grid width and height per layout; e.g. layout 0 with b = 1 and a = 2 is a 5x4 grid.
        // Layouts 3 and 4 use only bit 7 of b, layout 9 takes its height from bits 9..10, and
        // layouts 7 and 8 are fixed.
        switch (layout) {
            case 0: wW = b + 4; wH = a + 2; break;
            case 1: wW = b + 8; wH = a + 2; break;
            case 2: wW = a + 2; wH = b + 8; break;
            case 3: wW = a + 2; wH = ((blockMode >> 7) & 0x01) + 6; break;
            case 4: wW = ((blockMode >> 7) & 0x01) + 2; wH = a + 2; break;
            case 5: wW = 12; wH = a + 2; break;
            case 6: wW = a + 2; wH = 12; break;
            case 7: wW = 6; wH = 10; break;
            case 8: wW = 10; wH = 6; break;
            case 9: { wW = a + 6; wH = ((blockMode >> 9) & 0x03) + 6; break; }
            default: throw new IllegalStateException("不可能");
        }

        // dual-plane (layout 9 不使用), high precision (layout 9 强制低精度)
        boolean isDual = false, highPrec = false;
        // Bits 10 and 9 flag dual plane and high precision. Layout 9 uses bits 9..10 for its grid
        // height, so both flags stay false there.
        if (layout != 9) isDual = (blockMode & 0x400) != 0;
        if (layout != 9) highPrec = (blockMode & 0x200) != 0;

        // Maps r to the largest weight value; e.g. low precision with r = 3 gives 2, which
        // createEncoding turns into a single trit with no extra bits.
        int[] maxWeightTable = highPrec
                ? new int[]{9, 11, 15, 19, 23, 31}
                : new int[]{1, 2, 3, 4, 5, 7};
        int maxWeight = maxWeightTable[r - 2];

        // The grid may not be finer than the block in either direction.
        if (wW > bs || wH > bs) {
            throw new IllegalStateException("权重网格 " + wW + "x" + wH + " 超过块尺寸 " + bs);
        }

        // A dual-plane block stores two weights per grid point, doubling the count.
        int weightCount = wW * wH * (isDual ? 2 : 1);
        if (weightCount > 128) throw new IllegalStateException("权重个数 " + weightCount + " 过多");
        int[] wenc = createEncoding(maxWeight);
        // Weight data must fit 24..96 bits; e.g. a single-plane 4x4 grid at 2 bits each takes 32
        // bits, and 25 trit-only weights take (8*25+4)/5 = 40 bits.
        int weightBits = encodingBitLength(wenc, weightCount);
        if (weightBits < 24 || weightBits > 96)
            throw new IllegalStateException("权重位数 " + weightBits + " 不在 24..96");

        // Bits 11..12 give the partition count, 1..4.
        int partitions = bits.readBits(2) + 1;
        int partitionIndex = 0, cemClass = 0, cemBase = 0;
        if (partitions == 1) {
            // With one partition, the next 4 bits are the colour endpoint mode itself.
            cemClass = bits.readBits(4);
        } else {
            // Otherwise a 10-bit partition seed and a 6-bit CEM field follow. The field's low two
            // bits are a class, and class 0 means every partition shares the mode in its upper
            // four bits (see deriveCems).
            partitionIndex = bits.readBits(10);
            cemBase = bits.readBits(6);
            cemClass = cemBase & 0x03;
        }

        // A nonzero class needs 2, 5 or 8 extra CEM bits for 2, 3 or 4 partitions; they lie
        // between the colour data and the weights.
        int cemBits = 0;
        if (cemClass != 0) {
            switch (partitions) {
                case 2: cemBits = 2; break;
                case 3: cemBits = 5; break;
                case 4: cemBits = 8; break;
            }
        }
        int planeSelBits = isDual ? 2 : 0;
        // Everything not yet read, and not reserved for weights, extra CEM bits or the plane
        // selector, is colour data; e.g. one partition with 32 weight bits has a 17-bit header, so
        // remaining is 49 and colourBits is 79.
        int remaining = weightBits + bits.bitsRead() + cemBits + planeSelBits;
        if (remaining >= 128)
            throw new IllegalStateException("非颜色位数 " + remaining + " >= 128");

        int colourBits = 128 - remaining;
        int colourStart = bits.bitsRead();
        // The colour region is skipped here and decoded separately from colourStart, so this
        // stream moves on to the fields that follow it.
        bits.skip(colourBits);
        // The dual-plane selector comes first, then the extra CEM bits; readBits(0) yields 0 for a
        // single plane.
        int cemSelector = bits.readBits(planeSelBits);

        int[] cems;
        if (partitions == 1) {
            cems = new int[]{cemClass};
        } else {
            int extra = 0;
            if (cemBits > 0) extra = bits.readBits(cemBits);
            // Extra bits are read only for a nonzero class; otherwise extra stays 0.
            cems = deriveCems(cemBase, extra, partitions);
        }

        int usedPlanes = isDual ? 2 : 1;

        int numColorValues = 0;
        for (int cem : cems) {
            // Only the listed modes are accepted; any other mode, HDR included, aborts the block.
            if (cem != 0 && cem != 1 && cem != 4 && cem != 5 && cem != 6
                    && cem != 8 && cem != 9 && cem != 10 && cem != 12 && cem != 13) {
                throw new IllegalStateException("HDR/非法 CEM " + cem);
            }
            // Parses as ((cem >> 2) + 1) << 1 because + binds tighter than <<. Modes 0/1 therefore
            // need 2 values, 4..6 need 4, 8..10 need 6 and 12/13 need 8.
            numColorValues += (cem >> 2) + 1 << 1;
        }
        // At most 18 values are allowed, and at least ceil(13n/5) colour bits must exist; e.g. n =
        // 8 needs (104+4)/5 = 21 bits.
        if (numColorValues > 18 || (13 * numColorValues + 4) / 5 > colourBits)
            throw new IllegalStateException("颜色数据位数不足: n=" + numColorValues + " bits=" + colourBits);

        // Picks the finest encoding whose total length for all the colour values still fits
        // colourBits.
        int[] cenc = selectColorEncoding(numColorValues, colourBits);
        // This stream has its own cursor that starts at the colour data, so it decodes
        // independently of the header stream. Past the colour data's bit length it reads 0, so a
        // last trit or quint group that is not whole takes no bits of what follows.
        BitStream colourStream = new BitStream(data, offset, colourStart, colourStart + encodingBitLength(cenc, numColorValues));
        int[] colorValues = decodeColorIse(colourStream, numColorValues, cenc[0], cenc[1]);

        // After the selector and extra CEM bits, this stream must end exactly where the weight
        // data begins, so a header whose fields disagree is rejected here.
        if ((bits.bitsRead() + weightBits) != 128)
            throw new IllegalStateException("128 位布局不符: " + bits.bitsRead() + " + " + weightBits + " != 128");

        // 把各分区的端点取出
        int[][] partE0 = new int[partitions][], partE1 = new int[partitions][];
        // ipos walks the colour values in partition order, each partition taking the count its CEM
        // needs.
        int ipos = 0;
        for (int p = 0; p < partitions; p++) {
            int nv = ((cems[p] >> 2) + 1) << 1;
            int[] vals = new int[nv];
            System.arraycopy(colorValues, ipos, vals, 0, nv);
            ipos += nv;
            int[][] ep = endpointsFor(cems[p], vals);
            partE0[p] = ep[0];
            partE1[p] = ep[1];
        }

        // ---------- 权重 ISE 解码 + 反量化 ----------
        // 权重 ISE 数据占块末尾的 weightBits 位，从 bit 127 起反向读取。
        int[] unquantized = new int[weightCount];
        // Bounded at weightBits, so a partial last trit or quint group reads zeros in place of
        // colour or header bits.
        WeightStream ws = new WeightStream(data, offset, weightBits);
        switch (wenc[0]) {
            case ENC_JUST_BITS:
                // Plain values are replicated up to 6 bits, e.g. the 2-bit value 0b10 becomes
                // 0b101010.
                for (int i = 0; i < weightCount; i++) {
                    // 权重按位复制扩展至 6 位
                    unquantized[i] = replicate(ws.readBits(wenc[1]), wenc[1], 6);
                }
                break;
            case ENC_TRIT:
                // Each trit group yields 5 weights and each quint group 3; values past weightCount
                // in the last group are dropped.
                for (int i = 0; i < weightCount; ) {
                    int[] trits = decodeTritBlock(ws, wenc[1], false);
                    for (int j = 0; j < 5 && i < weightCount; j++, i++) unquantized[i] = trits[j];
                }
                break;
            case ENC_QUINT:
                for (int i = 0; i < weightCount; ) {
                    int[] quints = decodeQuintBlock(ws, wenc[1], false);
                    for (int j = 0; j < 3 && i < weightCount; j++, i++) unquantized[i] = quints[j];
                }
                break;
            default: throw new IllegalStateException();
        }
        for (int i = 0; i < weightCount; i++) {
            // 先检查 v < 64，再把 v > 32 的值加 1，使范围变为 0..64
            if (unquantized[i] >= 64) throw new IllegalStateException("反量化权重越界: " + unquantized[i]);
            // e.g. 63 becomes 64 and 33 becomes 34, while 32 is unchanged, so the final range
            // 0..64 matches lerp's divisor of 64.
            if (unquantized[i] > 32) unquantized[i]++;
        }

        // 按权重平面组织权重
        int[][] planeWeights = new int[usedPlanes][];
        // Dual-plane weights are interleaved: even indices belong to plane 0 and odd ones to plane
        // 1.
        if (isDual) {
            int[] p0 = new int[wW * wH], p1 = new int[wW * wH];
            for (int i = 0; i < wW * wH; i++) {
                p0[i] = unquantized[i * 2];
                p1[i] = unquantized[i * 2 + 1];
            }
            planeWeights[0] = infillWeights(p0, wW, wH, bs);
            planeWeights[1] = infillWeights(p1, wW, wH, bs);
        } else {
            planeWeights[0] = infillWeights(unquantized, wW, wH, bs);
        }

        // 逐像素插值；双平面时 cemSelector 选出使用第二平面权重的通道
        int[] e0 = partE0[0], e1 = partE1[0];
        // Blocks under 32 pixels (bs 4 and 5) have their coordinates doubled in selectPartition.
        boolean smallBlock = (bs * bs) < 32;
        // e0 and e1 start as partition 0's endpoints and are replaced per pixel only when there is
        // more than one partition.
        for (int j = 0; j < bs; j++) {
            for (int i = 0; i < bs; i++) {
                int idx = j * bs + i;
                int partition = 0;
                if (partitions > 1) {
                    partition = selectPartition(partitionIndex, i, j, partitions, smallBlock);
                    e0 = partE0[partition];
                    e1 = partE1[partition];
                }
                // The selector names the one channel, 0 red through 3 alpha, that uses plane 1
                // weights. All other channels, and every channel of a single-plane block, use
                // plane 0.
                int red = lerp(e0[0], e1[0], planeWeights[isDual && (cemSelector & 3) == 0 ? 1 : 0][idx]);
                int green = lerp(e0[1], e1[1], planeWeights[isDual && (cemSelector & 3) == 1 ? 1 : 0][idx]);
                int blue = lerp(e0[2], e1[2], planeWeights[isDual && (cemSelector & 3) == 2 ? 1 : 0][idx]);
                int alpha = lerp(e0[3], e1[3], planeWeights[isDual && (cemSelector & 3) == 3 ? 1 : 0][idx]);

                // Packs alpha, red, green and blue from the high byte down to the low byte.
                block[j * bs + i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
        }
    }

    /** 颜色通道的线性插值。 */
    private static int lerp(int e0, int e1, int weight) {
        // Each endpoint byte is spread to 16 bits by multiplying by 257, e.g. 0xAB to 0xABAB.
        int a = e0 * 257; // 8 位复制扩展为 16 位
        int b = e1 * 257;
        // Weight 0 yields e0 and 64 yields e1, and +32 rounds the division; e.g. e0 = 0, e1 = 255
        // and weight 32 give (32*65535+32)/64 = 32768, and >> 8 returns 128.
        int v = ((64 - weight) * a + b * weight + 32) / 64;
        return v >> 8;
    }

    // ============================================================
    // 权重网格插值
    // ============================================================

    /**
     * 将权重网格双线性插值为逐像素权重 (整数运算)。
     *
     * <p>inputWeights 为反量化后的网格权重，输出值在 [0,64]。</p>
     */
    static int[] infillWeights(int[] inputWeights, int wW, int wH, int bs) {
        // Both scales are equal because blocks are square. For bs = 4 the scale is (2+1024)/3 =
        // 342, so pixel coordinates 0..3 map to 0..1026.
        int dscale = (bs / 2 + 1024) / (bs - 1);
        int hscale = (bs / 2 + 1024) / (bs - 1);
        int[] out = new int[bs * bs];

        for (int yi = 0; yi < bs; yi++) {
            for (int xi = 0; xi < bs; xi++) {
                // 块内像素映射到权重网格坐标 (低 4 位为小数部分)
                int scaledX = hscale * xi;
                int scaledY = dscale * yi;

                // Multiplying by the grid size minus one and shifting by 6 leaves a grid
                // coordinate with four fraction bits; e.g. bs 4, wW 3 and xi 1 give (342*2+32)>>6
                // = 11, i.e. column 0 with fraction 11/16.
                int gsX = (scaledX * (wW - 1) + 32) >> 6;
                int gsY = (scaledY * (wH - 1) + 32) >> 6;

                int y0 = gsY >> 4;
                int x0 = gsX >> 4;

                int fx = gsX & 0x0F;
                int fy = gsY & 0x0F;

                // The four bilinear factors are sixteenths and always sum to 16: w01 and w10 each
                // subtract the shared w11, and w00 adds it back.
                int w11 = (fx * fy + 8) >> 4;
                int w10 = fy - w11;
                int w01 = fx - w11;
                int w00 = 16 - fx - fy + w11;

                int v0 = y0 * wW + x0;
                // Neighbours indexed past the end of the grid read as 0 instead of leaving the
                // array.
                int p00 = 0, p01 = 0, p10 = 0, p11 = 0;
                int n = wW * wH;
                if (v0 < n) p00 = inputWeights[v0];
                if (v0 + 1 < n) p01 = inputWeights[v0 + 1];
                if (v0 + wW < n) p10 = inputWeights[v0 + wW];
                if (v0 + wW + 1 < n) p11 = inputWeights[v0 + wW + 1];

                // +8 rounds the division by 16, so 0..64 inputs give 0..64 outputs.
                out[yi * bs + xi] = (p00 * w00 + p01 * w01 + p10 * w10 + p11 * w11 + 8) >> 4;
            }
        }
        return out;
    }

    /** ISE 数据的位来源，按 LSB 在前累积读出的位。 */
    private interface IseStream {
        /**
         * Lets decodeTritBlock, decodeQuintBlock and decodeColorIse read from either the forward
         * BitStream or the reversed WeightStream.
         */
        int readBits(int bits);
    }

    /** 128 位 ASTC 块的小端位流，用于块头、颜色数据与 CEM 元数据。 */
    private static final class BitStream implements IseStream {
        private final byte[] d;
        private final int off;
        /**
         * Absolute bit index counted from byte off; it is also what bitsRead reports to
         * decodeBlock.
         */
        private int pos;
        /**
         * Bits at or past limit read as 0 while pos still advances; the 128-bit bound applies
         * independently.
         */
        private final int limit;
        /**
         * Whole-block stream starting at bit 0, with every bit readable.
         */
        BitStream(byte[] d, int off) { this(d, off, 0, 128); }
        BitStream(byte[] d, int off, int start, int limit) { this.d = d; this.off = off; this.pos = start; this.limit = limit; }
        /**
         * Moves the cursor without reading, under the same 128-bit bound as readBits.
         */
        void skip(int n) {
            if (pos + n > 128) throw new IllegalStateException("位流越界: " + (pos + n));
            pos += n;
        }
        int bitsRead() { return pos; }
        int readBit() { return readBits(1); }
        @Override
        public int readBits(int n) {
            // More than 32 bits cannot fit the int result.
            if (n > 32) throw new IllegalStateException("一次最多读 32 位");
            if (pos + n > 128) throw new IllegalStateException("位流越界: " + (pos + n));
            int v = 0;
            for (int i = 0; i < n; i++) {
                int p = pos + i;
                // Bit p lives in byte p >> 3 at position p & 7, e.g. p = 13 is bit 5 of byte 1;
                // the & 1 discards the byte's sign extension.
                int bit = p < limit ? (d[off + (p >> 3)] >> (p & 7)) & 1 : 0;
                // The first bit read becomes bit 0 of the result.
                v |= bit << i;
            }
            pos += n;
            return v;
        }
    }

    /**
     * 权重位流：从块的最高位 (bit 127) 开始反向读取。
     * 只有前 maskBits 位 (= 权重 ISE 位数) 有效，超出部分读为 0。
     */
    private static final class WeightStream implements IseStream {
        private final byte[] d;
        private final int off;
        private final int maskBits;
        private int pos; // 已读取的位数
        WeightStream(byte[] d, int off, int maskBits) {
            this.d = d; this.off = off; this.maskBits = maskBits;
        }
        @Override public int readBits(int n) {
            // Reads past bit 128 are refused even though bits past maskBits already read as 0.
            if (pos + n > 128) throw new IllegalStateException("权重位流越界: " + (pos + n));
            int v = 0;
            for (int i = 0; i < n; i++) {
                int k = pos + i;
                if (k < maskBits) {
                    int p = 127 - k; // 反向：第 k 位取自块的第 127-k 位
                    // The k-th bit from the block's top becomes bit i of the value; e.g. k = 0 is
                    // bit 7 of byte 15.
                    v |= ((d[off + (p >> 3)] >> (p & 7)) & 1) << i;
                }
                // k >= maskBits：超出权重区域，该位为 0
            }
            pos += n;
            return v;
        }
    }

    /** 把 numBits 位的值按位复制扩展到 toBit 位。 */
    static int replicate(int val, int numBits, int toBit) {
        // A zero-width input or output yields 0.
        if (numBits == 0 || toBit == 0) return 0;
        // Places the value at the top of a toBit-wide field, then ORs in copies shifted down; e.g.
        // (0b101, 3, 8) goes 0b10100000, 0b10110100, 0b10110110 = 182.
        int res = val << (toBit - numBits);
        int shift = numBits;
        while (true) {
            int next = res >>> shift;
            // Each pass doubles the shift because res already holds twice as many copies; the loop
            // ends once the shift pushes every bit out.
            if (next == 0) return res;
            res |= next;
            shift *= 2;
        }
    }

    // ============================================================
    // 分区选择 (整数哈希)
    // ============================================================

    /** 分区选择使用的 32 位整数哈希。 */
    static int hash52(int p) {
        // A fixed chain of shifts, adds and xors on 32-bit ints. Overflow wraps, and the unsigned
        // right shifts keep the sign bit from being copied downward.
        p = p ^ (p >>> 15);
        p -= p << 17;
        p += p << 7;
        p += p << 4;
        p ^= p >>> 5;
        p += p << 16;
        p ^= p >>> 7;
        p ^= p >>> 3;
        p ^= p << 6;
        p ^= p >>> 17;
        return p;
    }

    /**
     * 计算像素 (x, y) 所属分区 (2 分区用 seed，3 分区用 seed+1024，4 分区 seed+2048)。
     * smallBlock(块像素 < 32)时坐标加倍。
     */
    static int selectPartition(int seed, int x, int y, int partitionCount, boolean smallBlock) {
        // A single partition needs no hashing.
        if (partitionCount == 1) return 0;
        // Doubling spreads the coordinates of 4- and 5-pixel blocks over a wider range of the hash
        // pattern.
        if (smallBlock) { x <<= 1; y <<= 1; }
        // Adding a multiple of 1024 leaves the low ten bits unchanged, and with them the seed bits
        // 0, 1 and 4 tested below; e.g. seed 5 with 3 partitions hashes 2053.
        seed += (partitionCount - 1) * 1024;
        int rnum = hash52(seed);
        // Twelve 4-bit fields of the hash. The last one wraps, taking bits 30..31 as its low bits
        // and bits 0..1 as its high bits.
        int seed1 = rnum & 0xF;
        int seed2 = (rnum >>> 4) & 0xF;
        int seed3 = (rnum >>> 8) & 0xF;
        int seed4 = (rnum >>> 12) & 0xF;
        int seed5 = (rnum >>> 16) & 0xF;
        int seed6 = (rnum >>> 20) & 0xF;
        int seed7 = (rnum >>> 24) & 0xF;
        int seed8 = (rnum >>> 28) & 0xF;
        int seed9 = (rnum >>> 18) & 0xF;
        int seed10 = (rnum >>> 22) & 0xF;
        int seed11 = (rnum >>> 26) & 0xF;
        int seed12 = ((rnum >>> 30) | (rnum << 2)) & 0xF;
        // Squaring brings each field to 0..225 before the shifts below scale it down.
        seed1 *= seed1;
        seed2 *= seed2;
        seed3 *= seed3;
        seed4 *= seed4;
        seed5 *= seed5;
        seed6 *= seed6;
        seed7 *= seed7;
        seed8 *= seed8;
        seed9 *= seed9;
        seed10 *= seed10;
        seed11 *= seed11;
        seed12 *= seed12;

        int sh1, sh2;
        // The shift amounts depend on seed bits 0 and 1 and on whether there are 3 partitions;
        // seed bit 4 picks which of them the last four fields share.
        if ((seed & 1) != 0) {
            sh1 = (seed & 2) != 0 ? 4 : 5;
            sh2 = partitionCount == 3 ? 6 : 5;
        } else {
            sh1 = partitionCount == 3 ? 6 : 5;
            sh2 = (seed & 2) != 0 ? 4 : 5;
        }
        int sh3 = ((seed & 0x10) != 0) ? sh1 : sh2;
        seed1 >>>= sh1;
        seed2 >>>= sh2;
        seed3 >>>= sh1;
        seed4 >>>= sh2;
        seed5 >>>= sh1;
        seed6 >>>= sh2;
        seed7 >>>= sh1;
        seed8 >>>= sh2;
        seed9 >>>= sh3;
        seed10 >>>= sh3;
        seed11 >>>= sh3;
        seed12 >>>= sh3;

        // Each candidate is a line in x and y plus an offset from a different shift of the hash.
        int a = seed1 * x + seed2 * y + (rnum >>> 14);
        int b = seed3 * x + seed4 * y + (rnum >>> 10);
        int c = seed5 * x + seed6 * y + (rnum >>> 6);
        int d = seed7 * x + seed8 * y + (rnum >>> 2);

        // 分区数少于 4 / 3 时，对应的 d / c 置 0
        int ab = a & 0x3F, bb = b & 0x3F, cb = c & 0x3F, db = d & 0x3F;
        // Candidates for partitions that do not exist are forced to 0.
        if (partitionCount < 4) db = 0;
        if (partitionCount < 3) cb = 0;

        // The largest 6-bit candidate wins and ties go to the lower index, so with the unused
        // candidates at 0 the result is always below partitionCount.
        if (ab >= bb && ab >= cb && ab >= db) return 0;
        if (bb >= cb && bb >= db) return 1;
        if (cb >= db) return 2;
        return 3;
    }

    // ============================================================
    // CEM 派生
    // ============================================================

    static int[] deriveCems(int baseCem, int extraCemBits, int partitionCount) {
        int[] cems = new int[partitionCount];
        int baseClass = baseCem & 3;
        // With one partition, the field is returned unchanged as the only mode.
        if (partitionCount == 1) { cems[0] = baseCem; return cems; }
        if (baseClass != 0) {
            // Joins the extra bits above the 6-bit field and drops the 2 class bits, leaving one c
            // bit per partition followed by one 2-bit m per partition; e.g. 2 partitions with
            // field 0b011001 and extra 0b10 give cem 38, c bits 0 and 1, m values 1 and 2, and so
            // modes 1 and 6.
            int cem = (extraCemBits << 6) | baseCem;
            cem >>= 2;
            boolean[] cBit = new boolean[partitionCount];
            for (int i = 0; i < partitionCount; i++) { cBit[i] = (cem & 1) != 0; cem >>= 1; }
            int[] m = new int[partitionCount];
            for (int i = 0; i < partitionCount; i++) { m[i] = cem & 3; cem >>= 2; }
            for (int i = 0; i < partitionCount; i++) {
                // A clear c bit steps the mode down one class, so each partition's mode lies in
                // class - 1 or class, with m as its low two bits.
                cems[i] = ((baseClass - (!cBit[i] ? 1 : 0)) << 2) | m[i];
            }
        } else {
            // Class 0: the upper four bits are one mode shared by every partition.
            int v = baseCem >> 2;
            for (int i = 0; i < partitionCount; i++) cems[i] = v;
        }
        return cems;
    }

    // ============================================================
    // CEM 端点 (HDR CEM 被拒)
    // ============================================================

    /** 把某个 CEM 的颜色值转换为两组 RGBA 端点，各分量饱和到 0..255。 */
    static int[][] endpointsFor(int cem, int[] v) {
        int[] e0, e1;
        if (cem == 1) {
            // 亮度：l0 由 v0/v1 拼出，l1 = l0 + 偏移，饱和到 255
            int l0 = (v[0] >> 2) | (v[1] & 0xC0);
            int l1 = Math.min(l0 + (v[1] & 0x3F), 0xFF);
            e0 = clampColor(l0, l0, l0, 0xFF);
            e1 = clampColor(l1, l1, l1, 0xFF);
        } else if (cem == 5) {
            // 亮度 + alpha，基值加有符号偏移
            int[] lum = bitTransferSigned(v[1], v[0]);
            // Argument order matters: the odd value carries the offset and the base's top bit, and
            // the even value carries the other seven base bits.
            int[] a = bitTransferSigned(v[3], v[2]);
            e0 = clampColor(lum[1], lum[1], lum[1], a[1]);
            e1 = clampColor(lum[1] + lum[0], lum[1] + lum[0], lum[1] + lum[0], a[1] + a[0]);
        } else if (cem == 6) {
            // RGB 与缩放因子 v3：c0 = (c * v3) >> 8，c1 = c
            e0 = clampColor((v[0] * v[3]) >> 8, (v[1] * v[3]) >> 8, (v[2] * v[3]) >> 8, 0xFF);
            e1 = clampColor(v[0], v[1], v[2], 0xFF);
        } else if (cem == 9) {
            // RGB 基值加有符号偏移，偏移和为负时蓝色收缩并交换端点
            int[] rr = bitTransferSigned(v[1], v[0]);
            int[] gg = bitTransferSigned(v[3], v[2]);
            int[] bb = bitTransferSigned(v[5], v[4]);
            // A negative offset sum swaps the endpoints and runs both through blueContract.
            if (rr[0] + gg[0] + bb[0] >= 0) {
                e0 = clampColor(rr[1], gg[1], bb[1], 0xFF);
                e1 = clampColor(rr[1] + rr[0], gg[1] + gg[0], bb[1] + bb[0], 0xFF);
            } else {
                e0 = blueContract(rr[1] + rr[0], gg[1] + gg[0], bb[1] + bb[0], 0xFF);
                e1 = blueContract(rr[1], gg[1], bb[1], 0xFF);
            }
        } else if (cem == 10) {
            // RGB 缩放加两个 alpha 值 v4/v5
            e0 = clampColor((v[0] * v[3]) >> 8, (v[1] * v[3]) >> 8, (v[2] * v[3]) >> 8, v[4]);
            e1 = clampColor(v[0], v[1], v[2], v[5]);
        } else if (cem == 13) {
            // RGBA 基值加有符号偏移
            int[] rr = bitTransferSigned(v[1], v[0]);
            int[] gg = bitTransferSigned(v[3], v[2]);
            int[] bb = bitTransferSigned(v[5], v[4]);
            int[] aa = bitTransferSigned(v[7], v[6]);
            if (rr[0] + gg[0] + bb[0] >= 0) {
                e0 = clampColor(rr[1], gg[1], bb[1], aa[1]);
                e1 = clampColor(rr[1] + rr[0], gg[1] + gg[0], bb[1] + bb[0], aa[1] + aa[0]);
            } else {
                e0 = blueContract(rr[1] + rr[0], gg[1] + gg[0], bb[1] + bb[0], aa[1] + aa[0]);
                e1 = blueContract(rr[1], gg[1], bb[1], aa[1]);
            }

        // ---- CEM 0/4/8/12（直接值，无 bit-transfer）----
        } else if (cem == 0) {
            // Grey endpoints from v0 and v1 with full alpha; CEM 4 below takes alpha from v2 and
            // v3.
            e0 = clampColor(v[0], v[0], v[0], 0xFF);
            e1 = clampColor(v[1], v[1], v[1], 0xFF);
        } else if (cem == 4) {
            e0 = clampColor(v[0], v[0], v[0], v[2]);
            e1 = clampColor(v[1], v[1], v[1], v[3]);
        } else if (cem == 8) {
            // RGB 直接值，e1 之和较小时蓝色收缩并交换端点
            int s0 = v[0] + v[2] + v[4];
            // Values alternate between endpoints: v0, v2, v4 form one colour and v1, v3, v5 the
            // other. When the second sum is smaller, the endpoints swap and both go through
            // blueContract.
            int s1 = v[1] + v[3] + v[5];
            if (s1 >= s0) {
                e0 = clampColor(v[0], v[2], v[4], 0xFF);
                e1 = clampColor(v[1], v[3], v[5], 0xFF);
            } else {
                e0 = blueContract(v[1], v[3], v[5], 0xFF);
                e1 = blueContract(v[0], v[2], v[4], 0xFF);
            }
        } else if (cem == 12) {
            // RGBA 直接值
            int s0 = v[0] + v[2] + v[4];
            // Same as CEM 8, with alphas v6 and v7 following the same swap.
            int s1 = v[1] + v[3] + v[5];
            if (s1 >= s0) {
                e0 = clampColor(v[0], v[2], v[4], v[6]);
                e1 = clampColor(v[1], v[3], v[5], v[7]);
            } else {
                e0 = blueContract(v[1], v[3], v[5], v[7]);
                e1 = blueContract(v[0], v[2], v[4], v[6]);
            }
        } else {
            // decodeBlock has already rejected every other mode, so only other callers reach this.
            throw new IllegalStateException("不支持的 CEM " + cem);
        }
        return new int[][]{e0, e1};
    }

    /** bit-transfer：返回 {有符号 6 位偏移, 基值}，基值借用 v0 的最高位。 */
    private static int[] bitTransferSigned(int v0, int v1) {
        // The offset is bits 1..6 of v0 read as a signed 6-bit number, and the base is v1 >> 1
        // with v0's top bit; e.g. v0 = 0xFE and v1 = 0x40 give offset -1 and base 0xA0.
        int diff = (v0 >> 1) & 0x3F;
        if ((diff & 0x20) != 0) diff -= 0x40;
        return new int[]{diff, (v1 >> 1) | (v0 & 0x80)};
    }

    private static int[] clampColor(int r, int g, int b, int a) {
        // Base plus offset, or a product, can leave 0..255, so every channel is clamped.
        return new int[]{clamp255(r), clamp255(g), clamp255(b), clamp255(a)};
    }

    /** 蓝色收缩：r、g 取与 b 的平均值，各分量饱和。 */
    private static int[] blueContract(int r, int g, int b, int aa) {
        // e.g. r = 100 and b = 200 give 150 for red; alpha is only clamped.
        return new int[]{clamp255((r + b) >> 1), clamp255((g + b) >> 1), clamp255(b), clamp255(aa)};
    }

    private static int clamp255(int v) { return v < 0 ? 0 : (v > 0xFF ? 0xFF : v); }

    // ============================================================
    // ISE 量化编码选择与位长 (整数)
    // ============================================================

    static int[] createEncoding(int maxval) {
        // 从最大值向下找第一个可用 bits / trit / quint 表示的范围
        for (int val = maxval; val > 0; val--) {
            // t counts the levels 0..val. A power of two gives plain bits (bitCount(val) of them),
            // 3·2^k a trit with k bits and 5·2^k a quint with k bits; note that t - 1 & t parses
            // as (t - 1) & t. The first hit walking down never exceeds maxval, e.g. 4 gives a
            // quint with 0 bits.
            int t = val + 1;
            if ((t - 1 & t) == 0) return new int[]{ENC_JUST_BITS, Integer.bitCount(val)};
            if (t % 3 == 0) {
                int tt = t / 3;
                if ((tt & tt - 1) == 0) return new int[]{ENC_TRIT, Integer.bitCount(tt - 1)};
            }
            if (t % 5 == 0) {
                int tt = t / 5;
                if ((tt & tt - 1) == 0) return new int[]{ENC_QUINT, Integer.bitCount(tt - 1)};
            }
        }
        // Reached for maxval 0 or below: a zero-bit plain encoding.
        return new int[]{ENC_JUST_BITS, 0};
    }

    /**
     * Each value costs its plain bits, plus 8 bits per 5 values for trits or 7 per 3 for quints,
     * rounded up; e.g. 6 trit values at 4 bits take 24 + 10 = 34.
     */
    static int encodingBitLength(int[] e, int count) {
        int bitlen = e[1] * count;
        if (e[0] == ENC_TRIT) bitlen += (8 * count + 4) / 5;
        else if (e[0] == ENC_QUINT) bitlen += (7 * count + 2) / 3;
        return bitlen;
    }

    /**
     * Returns the entry before the first one whose length for numValues exceeds availableBits, so
     * it relies on ENCODING_SEQ's ascending order.
     */
    private static int[] selectColorEncoding(int numValues, int availableBits) {
        int i = 0;
        for (; i < ENCODING_SEQ.length; i++) {
            if (encodingBitLength(ENCODING_SEQ[i], numValues) > availableBits) break;
        }
        // Even the shortest encoding does not fit.
        if (i == 0) throw new IllegalStateException("没有可用的颜色整数序列编码");
        return ENCODING_SEQ[i - 1];
    }

    // ============================================================
    // ISE 块解码(三值与五值打包) —— 整数
    // ============================================================

    /** 权重反量化表达式，结果为 6 位。 */
    private static int decodeWeightExpr(int av, int bv, int cv, int dv) {
        // av is 0 or an all-ones mask taken from the value's low bit, so the xor inverts t for odd
        // values; bit 5 comes from the mask. e.g. trit width 1 with bv 0 and trit 1 gives 50 >> 2
        // = 12, and bv 1 with trit 0 gives 0x20 | 0x1F = 63.
        int t = cv * dv + bv;
        t ^= av;
        return (av & 0x20) | (t >>> 2);
    }

    /**
     * 解码一个三值块，返回 5 个反量化后的值。
     * 5 个值共用 8 位 trit 信息，与各自的低位交错存放。
     */
    static int[] decodeTritBlock(IseStream s, int bitsPerValue, boolean isColor) {
        // Bits arrive interleaved as m0, trit bits 0..1, m1, bits 2..3, m2, bit 4, m3, bits 5..6,
        // m4, bit 7, so one group takes 5*bitsPerValue + 8 bits.
        int[] m = new int[5], t = new int[5];
        m[0] = s.readBits(bitsPerValue);
        int T = s.readBits(2);    m[1] = s.readBits(bitsPerValue); T |= s.readBits(2) << 2;
        m[2] = s.readBits(bitsPerValue); T |= s.readBits(1) << 4; m[3] = s.readBits(bitsPerValue); T |= s.readBits(2) << 5;
        m[4] = s.readBits(bitsPerValue); T |= s.readBits(1) << 7;
        int c;
        // The 8 packed bits are unpacked into five trits, each 0..2; all-zero packed bits give
        // five zero trits.
        if (bitsRange(T, 2, 4) == 7) {
            c = (bitsRange(T, 5, 7) << 2) | bitsRange(T, 0, 1);
            t[3] = t[4] = 2;
        } else {
            c = bitsRange(T, 0, 4);
            if (bitsRange(T, 5, 6) == 3) { t[4] = 2; t[3] = bitAt(T, 7); }
            else { t[4] = bitAt(T, 7); t[3] = bitsRange(T, 5, 6); }
        }
        if (bitsRange(c, 0, 1) == 3) {
            t[2] = 2;
            t[1] = bitAt(c, 4);
            t[0] = (bitAt(c, 3) << 1) | (bitAt(c, 2) & ~bitAt(c, 3) & 0x1);
        } else if (bitsRange(c, 2, 3) == 3) {
            t[2] = 2; t[1] = 2; t[0] = bitsRange(c, 0, 1);
        } else {
            t[2] = bitAt(c, 4); t[1] = bitsRange(c, 2, 3);
            t[0] = (bitAt(c, 1) << 1) | (bitAt(c, 0) & ~bitAt(c, 1) & 0x1);
        }
        int[] out = new int[5];
        for (int jj = 0; jj < 5; jj++) {
            // isColor chooses 8-bit colour or 6-bit weight unquantisation for all five values.
            out[jj] = isColor ? tritDecodeColor(t[jj], m[jj], bitsPerValue)
                    : tritDecodeWeight(t[jj], m[jj], bitsPerValue);
        }
        return out;
    }

    /**
     * 解码一个五值块，返回 3 个反量化后的值。
     * 3 个值共用 7 位 quint 信息，与各自的低位交错存放。
     */
    static int[] decodeQuintBlock(IseStream s, int bitsPerValue, boolean isColor) {
        // Order is m0, quint bits 0..2, m1, bits 3..4, m2, bits 5..6: 3*bitsPerValue + 7 bits per
        // group, unpacked into three quints 0..4.
        int[] m = new int[3], q = new int[3];
        m[0] = s.readBits(bitsPerValue);
        int Q = s.readBits(3);    m[1] = s.readBits(bitsPerValue); Q |= s.readBits(2) << 3;
        m[2] = s.readBits(bitsPerValue); Q |= s.readBits(2) << 5;
        int c, qq;
        if (bitsRange(Q, 1, 2) == 3 && bitsRange(Q, 5, 6) == 0) {
            q[0] = q[1] = 4;
            q[2] = (bitAt(Q, 0) << 2)
                    | ((bitAt(Q, 4) & ~bitAt(Q, 0) & 0x1) << 1)
                    | (bitAt(Q, 3) & ~bitAt(Q, 0) & 0x1);
        } else {
            if (bitsRange(Q, 1, 2) == 3) {
                qq = 4;
                c = (bitsRange(Q, 3, 4) << 3)
                        | ((~bitsRange(Q, 5, 6) & 0x3) << 1)
                        | bitAt(Q, 0);
            } else {
                qq = bitsRange(Q, 5, 6);
                c = bitsRange(Q, 0, 4);
            }
            if (bitsRange(c, 0, 2) == 5) {
                q[1] = 4;
                q[0] = bitsRange(c, 3, 4);
            } else {
                q[1] = bitsRange(c, 3, 4);
                q[0] = bitsRange(c, 0, 2);
            }
            q[2] = qq;
        }
        int[] out = new int[3];
        for (int jj = 0; jj < 3; jj++) {
            out[jj] = isColor ? quintDecodeColor(q[jj], m[jj], bitsPerValue)
                    : quintDecodeWeight(q[jj], m[jj], bitsPerValue);
        }
        return out;
    }

    /** trit 编码权重的反量化 (整数)。 */
    private static int tritDecodeWeight(int t, int bv, int bw) {
        // With no extra bits, the trit maps straight to 0, 32 or 63.
        if (bw == 0) return new int[]{0, 32, 63}[t];
        // The mask is 0x7F when the low bit is set and 0 otherwise. xv, the remaining bits, is
        // repeated into bvv at width-specific positions; only widths 0..3 are valid.
        int av = (bv & 1) * 0x7F;
        int cv, bvv;
        int xv = bv >> 1;
        switch (bw) {
            case 1: cv = 50; bvv = 0; break;
            case 2: cv = 23; bvv = (xv << 6) | (xv << 2) | xv; break;
            case 3: cv = 11; bvv = (xv << 5) | xv; break;
            default: throw new IllegalStateException("非法 trit 位宽 " + bw);
        }
        return decodeWeightExpr(av, bvv, cv, t);
    }

    private static int quintDecodeWeight(int q, int bv, int bw) {
        // With no extra bits, quints map straight to 0, 16, 32, 47 or 63; otherwise only widths 1
        // and 2 are valid.
        if (bw == 0) return new int[]{0, 16, 32, 47, 63}[q];
        int av = (bv & 1) * 0x7F;
        int cv, bvv;
        int xv = bv >> 1;
        switch (bw) {
        case 1: cv = 28;
            bvv = 0;
            break;
        case 2: cv = 13;
            bvv = (xv << 6) | (xv << 1);
            break;
        default: throw new IllegalStateException("非法 quint 位宽 " + bw);
        }
        return decodeWeightExpr(av, bvv, cv, q);
    }

    /**
     * 解码 ISE 编码的颜色整数序列。类型 encType 为 0=just-bits,1=trit,2=quint（与 ENC_* 对齐）。
     * just-bits 的值按位复制扩展到 8 位；trit/quint 由块解码器反量化到 8 位。
     * 返回 n 个 8 位颜色值；端点构建由 cem 负责。
     */
    static int[] decodeColorIse(IseStream s, int n, int encType, int bitsPerValue) {
        // Groups are always read whole and the trailing values of the last group are dropped;
        // colourStream supplies zeros for any bits past the colour data.
        int[] out = new int[n];
        if (encType == ENC_JUST_BITS) {
            for (int i = 0; i < n; i++) {
                out[i] = replicate(s.readBits(bitsPerValue), bitsPerValue, 8);
            }
        } else if (encType == ENC_TRIT) {
            for (int i = 0; i < n;) {
                int[] trits = decodeTritBlock(s, bitsPerValue, true);
                for (int j = 0; j < 5 && i < n; j++, i++) out[i] = trits[j];
            }
        } else {
            for (int i = 0; i < n;) {
                int[] quints = decodeQuintBlock(s, bitsPerValue, true);
                for (int j = 0; j < 3 && i < n; j++, i++) out[i] = quints[j];
            }
        }
        return out;
    }

    private static int decodeColorExpr(int av, int bv, int cv, int dv) {
        int t = cv * dv + bv;
        t ^= av;
        // Like decodeWeightExpr, but with a 9-bit mask; bit 7 comes from the mask and the result
        // is kept to 8 bits. e.g. trit width 1 with bv 1 and trit 0 gives (511 >> 2) | 0x80 = 255,
        // and bv 0 with trit 2 gives 408 >> 2 = 102.
        return ((av & 0x80) | (t >>> 2)) & 0xFF;
    }

    private static int tritDecodeColor(int t, int bv, int bw) {
        // Trit colour values accept widths 1..6; each width has its own multiplier and placement
        // of xv.
        int av = (bv & 1) * 0x1FF;
        int xv = bv >> 1;
        int cv;
        int bvv;
        switch (bw) {
            case 1:
                cv = 204;
                bvv = 0;
                break;
            case 2:
                cv = 93;
                bvv = (xv << 8) | (xv << 4) | (xv << 2) | (xv << 1);
                break;
            case 3:
                cv = 44;
                bvv = (xv << 7) | (xv << 2) | xv;
                break;
            case 4:
                cv = 22;
                bvv = (xv << 6) | xv;
                break;
            case 5:
                cv = 11;
                bvv = (xv << 5) | (xv >> 2);
                break;
            case 6:
                cv = 5;
                bvv = (xv << 4) | (xv >> 4);
                break;
            default:
                throw new IllegalStateException("非法 trit 颜色位宽 " + bw);
        }
        return decodeColorExpr(av, bvv, cv, t);
    }

    private static int quintDecodeColor(int q, int bv, int bw) {
        // Quint colour values accept widths 1..5.
        int av = (bv & 1) * 0x1FF;
        int cv, bvv;
        int xv = bv >> 1;
        switch (bw) {
        case 1: cv = 113; bvv = 0; break;
        case 2: cv = 54;  bvv = (xv << 8) | (xv << 3) | (xv << 2); break;
        case 3: cv = 26;  bvv = (xv << 7) | (xv << 1) | (xv >> 1); break;
        case 4: cv = 13;  bvv = (xv << 6) | (xv >> 1); break;
        case 5: cv = 6;   bvv = (xv << 5) | (xv >> 3); break;
        default: throw new IllegalStateException("非法 quint 颜色位宽 " + bw);
        }
        return decodeColorExpr(av, bvv, cv, q);
    }

    // ============================================================
    // 位辅助
    // ============================================================

    private static int bitsRange(int v, int start, int end) { return (v >>> start) & ((1 << (end - start + 1)) - 1); }
    /**
     * bitsRange above takes bits start..end inclusive, e.g. bitsRange(0b110100, 2, 4) = 0b101;
     * bitAt takes a single bit.
     */
    private static int bitAt(int v, int pos) { return (v >>> pos) & 1; }
}
