package com.lanvifen;

import java.util.Arrays;

/**
 * RGBA8888 → ASTC LDR 编码器(块尺寸 4..12)。
 *
 * 每块在 (块模式 x CEM) 候选表中按 SSE 择优,锐度档作为并列时的决胜项;
 * 可选多分区候选在种子得分过闸后参与比较。
 */
public final class AstcEncoder {

    // ---------------- 通道描述符 ----------------

    /** CEM 直传格式:0=亮度, 4=亮度+alpha, 8=RGB, 12=RGBA。 */
    static final class Cem {
        /**
         * fitMode selects the branch in buildFitTexels.
         */
        final int id, fitMode; // fitMode:0=RGBA, 1=RGB+alpha=255, 2=亮度+alpha, 3=亮度+alpha=255
        final int[] chan;      // 端点通道下标(0=R,1=G,2=B,3=A)
        final String name;
        Cem(int id, int[] chan, int fitMode, String name) {
            this.id = id; this.chan = chan; this.fitMode = fitMode; this.name = name;
        }
        /** 端点值个数(每通道两个端点)。 */
        int nValues() { return chan.length * 2; }
        boolean hasContractBranch() { return id == 8 || id == 12; }
    }

    /**
     * Luma CEMs carry luma in channel 0 because buildFitTexels writes it into R, G and B.
     */
    static final Cem CEM_LUMA = new Cem(0, new int[] {0}, 3, "CEM0 亮度direct");
    static final Cem CEM_LUMA_ALPHA = new Cem(4, new int[] {0, 3}, 2, "CEM4 亮度+alpha direct");
    static final Cem CEM_RGB = new Cem(8, new int[] {0, 1, 2}, 1, "CEM8 RGB direct");
    static final Cem CEM_RGBA = new Cem(12, new int[] {0, 1, 2, 3}, 0, "CEM12 RGBA direct");
    static final Cem[] ALL_CEMS = {CEM_LUMA, CEM_LUMA_ALPHA, CEM_RGB, CEM_RGBA};

    // ---------------- 量化表:端点分量取值集合 ----------------

    /** 端点量化范围及其解码值与最近量化查表。 */
    static final class ColorRange {
        final int maxVal;      // 最大值 n
        final int encType;     // 0=bits(n+1 为2幂), 1=trit+bits, 2=quint+bits
        final int bpv;
        final int bits;        // 该范围下 nValues 个分量的 ISE 位数
        final double step;     // 255/maxVal
        final int[] decoded;   // index → 解码后 0..255 值
        final byte[] quantOf;  // 0..255 目标 → 最近量化值 index(并列取更小)

        ColorRange(int maxVal, int encType, int bpv, int nValues) {
            this.maxVal = maxVal; this.encType = encType; this.bpv = bpv;
            this.bits = encodingBitLength(encType, bpv, nValues);
            decoded = new int[maxVal + 1];
            for (int v = 0; v <= maxVal; v++) {
                int d;
                // Plain-bit ranges widen the index by bit replication. Trit and quint indices keep
                // the trit or quint above the low bpv bits.
                if (encType == ENC_JUST_BITS) d = replicate(v, bpv, 8);
                else if (encType == ENC_TRIT) d = tritDecodeColor(v >> bpv, v & ((1 << bpv) - 1), bpv);
                else d = quintDecodeColor(v >> bpv, v & ((1 << bpv) - 1), bpv);
                decoded[v] = d;
            }
            quantOf = new byte[256];
            for (int t = 0; t <= 255; t++) {
                int best = 0, bestD = Integer.MAX_VALUE;
                for (int v = 0; v <= maxVal; v++) {
                    int d = Math.abs(decoded[v] - t);
                    // Strict < keeps the lower index on ties, and an exact match stops the search.
                    // A decoded value therefore maps back to the first index holding it.
                    if (d < bestD) { bestD = d; best = v; if (d == 0) break; }
                }
                quantOf[t] = (byte) best;
            }
            // maxVal 0 would divide by zero, so 255 is used instead.
            this.step = maxVal >= 1 ? 255.0 / maxVal : 255.0;
        }
    }

    /** 能表示 maxVal 的 ISE 编码方案(type, 每值位数)。 */
    static final class Encoding { final int type, bits; Encoding(int type, int bits) { this.type = type; this.bits = bits; } }

    static Encoding createEncoding(int maxVal) {
        // Walks down to the largest m where m+1 is 2^k, 3*2^k or 5*2^k, trying plain bits first.
        // Example: 11 gives a trit with 2 bits (12 = 3*4), and 2 gives a bare trit with 0 bits.
        // The result is (0,0) only when maxVal is 0 or less.
        for (int m = maxVal; m > 0; m--) {
            if (((m + 1) & m) == 0) return new Encoding(ENC_JUST_BITS, Integer.bitCount(m));
            if ((m + 1) % 3 == 0 && (((m + 1) / 3) & (((m + 1) / 3) - 1)) == 0)
                return new Encoding(ENC_TRIT, Integer.bitCount((m + 1) / 3 - 1));
            if ((m + 1) % 5 == 0 && (((m + 1) / 5) & (((m + 1) / 5) - 1)) == 0)
                return new Encoding(ENC_QUINT, Integer.bitCount((m + 1) / 5 - 1));
        }
        return new Encoding(ENC_JUST_BITS, 0);
    }

    /** 端点量化范围,从高精度到低精度依次尝试。 */
    private static final int[] COLOR_RANGE_TABLE = {255, 191, 159, 127, 95, 79, 63, 47, 39, 31, 23, 19, 15, 11, 9, 7, 5};
    /**
     * The cache has 33 rows of 128, so nValues must stay at or below 32. Multi-partition
     * candidates use at most 18.
     */
    private static final ColorRange[] RANGE_CACHE = new ColorRange[4224]; // nValues*128 + min(avail,127)

    static ColorRange colorRangeFor(int nValues, int availBits) {
        // Budgets above 127 share the 127 slot. Candidate budgets here never exceed 111-24 = 87.
        int key = nValues * 128 + Math.min(127, Math.max(0, availBits));
        ColorRange cr = RANGE_CACHE[key];
        if (cr != null) return cr;
        ColorRange best = null;
        for (int maxVal : COLOR_RANGE_TABLE) {
            Encoding e = createEncoding(maxVal);
            // The table runs from fine to coarse, so the first fit is the finest range the budget
            // allows. Example: 8 values in 60 bits. 0..255 needs 64 bits, 0..191 (trit+6) needs
            // 61, and 0..159 (quint+5) needs 59, so 0..159 is chosen.
            if (encodingBitLength(e.type, e.bits, nValues) <= availBits) {
                best = new ColorRange(maxVal, e.type, e.bits, nValues);
                break;
            }
        }
        // Ctx cannot reach this. Its (n*13+4)/5 precheck equals the ISE length of the coarsest
        // range 0..5 (trit with 1 bit), so some range always fits.
        if (best == null) throw new IllegalStateException("颜色位数不足: nValues=" + nValues + " avail=" + availBits);
        RANGE_CACHE[key] = best;
        return best;
    }

    static int encodingBitLength(int type, int bpv, int n) {
        // Trits pack 5 values into 8 bits and quints pack 3 into 7, with partial groups rounded
        // up. Example: 4 trit values at 1 bit each take 4 + 36/5 = 11 bits.
        if (type == ENC_TRIT) return bpv * n + (n * 8 + 4) / 5;
        if (type == ENC_QUINT) return bpv * n + (n * 7 + 2) / 3;
        return bpv * n;
    }

    /** 把 numBits 位的值按位复制扩展到 toBit 位。 */
    static int replicate(int val, int numBits, int toBit) {
        if (numBits == 0 || toBit == 0) return 0;
        // Moves the value to the top bits, then ORs in shifted copies of itself. Example:
        // replicate(5,3,8) turns 101 into 10100000 and then 10110110 = 182. numBits must not
        // exceed toBit.
        int v = val << (toBit - numBits);
        int n = numBits;
        while ((v >>> n) != 0) { v |= v >>> n; n *= 2; }
        return v;
    }

    // ---------------- 权重量化表 ----------------

    /** 权重档:stored 为 ISE 存储值,value 为解码后的 0..64 权重。 */
    static final class LevelTable {
        final int[] value;      // 按 value 升序
        final int[] stored;     // 与 value 同序的 ISE 存储值
        final byte[] quantOf;   // 0..64 目标 → 最近量化级 index

        LevelTable(int maxWeight) {
            Encoding e = createEncoding(maxWeight);
            int n = maxWeight + 1;
            value = new int[n]; stored = new int[n];
            int k = 0;
            if (e.type == ENC_JUST_BITS) {
                for (int v = 0; v < n; v++) { stored[k] = v; value[k] = fixup(replicate(v, e.bits, 6)); k++; }
            } else if (e.type == ENC_TRIT) {
                for (int a = 0; a < 3; a++)
                    for (int b = 0; b < (1 << e.bits); b++) {
                        stored[k] = (a << e.bits) | b; value[k] = fixup(tritDecodeWeight(a, b, e.bits)); k++;
                    }
            } else {
                for (int a = 0; a < 5; a++)
                    for (int b = 0; b < (1 << e.bits); b++) {
                        stored[k] = (a << e.bits) | b; value[k] = fixup(quintDecodeWeight(a, b, e.bits)); k++;
                    }
            }
            // Trit and quint enumeration is not in value order, so value and stored are sorted
            // together. quantOf and level indices then refer to ranks, and levelStoredValues maps
            // a rank back to its ISE value.
            for (int i = 1; i < n; i++)  // 插入排序
                for (int j = i; j > 0 && value[j - 1] > value[j]; j--) {
                    int t = value[j - 1]; value[j - 1] = value[j]; value[j] = t;
                    t = stored[j - 1]; stored[j - 1] = stored[j]; stored[j] = t;
                }
            quantOf = new byte[65];
            for (int t = 0; t <= 64; t++) {
                int best = 0, bd = Integer.MAX_VALUE;
                for (int i = 0; i < n; i++) {
                    int d = Math.abs(value[i] - t);
                    // Strict < keeps the lower rank, which is the smaller weight, on ties.
                    if (d < bd) { bd = d; best = i; }
                }
                quantOf[t] = (byte) best;
            }
        }

        /**
         * Maps the 0..63 decoded weight onto 0..64 by bumping everything above 32, so the top
         * level reaches 64 while 32 stays put.
         */
        private static int fixup(int w) { return w > 32 ? w + 1 : w; }
    }

    // ---------------- 配置:块型号 x CEM组合 ----------------

    /** 权重网格到像素的双线性插值系数,以及网格点到像素的反向 CSR 索引。 */
    static final class Interp {
        final int[] tIdx, tW; // 每像素 4 个权重邻点的网格下标(-1 无)和系数(和为 16)
        final int[] incStart, incTexel, incW; // 网格点关联像素 CSR + 系数(0..16)

        Interp(int blockSize, int gridW, int gridH) {
            // Texel step in 1/1024 units, rounded. Example: blockSize 6 gives 205, so s=5 lands at
            // 1025.
            int ds = (1024 + blockSize / 2) / (blockSize - 1);
            int texels = blockSize * blockSize, n = gridW * gridH;
            tIdx = new int[texels * 4]; tW = new int[texels * 4];
            int[] cnt = new int[n + 1];
            for (int t = 0; t < blockSize; t++)
                for (int s = 0; s < blockSize; s++) {
                    int[] w4 = new int[4], i4 = new int[4];
                    int cs = ds * s, ct = ds * t;
                    // Grid position in 1/16 units. Example: blockSize 6, gridW 4, s=2 gives
                    // (410*3+32)>>6 = 19, which is index 1 with fraction 3.
                    int gs = (cs * (gridW - 1) + 32) >> 6, gt = (ct * (gridH - 1) + 32) >> 6;
                    int js = gs >> 4, fs = gs & 0xF, jt = gt >> 4, ft = gt & 0xF;
                    // The four coefficients always add to 16, with w11 as the rounded product.
                    // Example: fs=3, ft=0 gives 13, 3, 0, 0.
                    int w11 = (fs * ft + 8) >> 4, w10 = ft - w11, w01 = fs - w11, w00 = 16 - fs - ft + w11;
                    int v0 = js + jt * gridW;
                    int p = t * blockSize + s;
                    i4[0] = v0; i4[1] = v0 + 1; i4[2] = v0 + gridW; i4[3] = v0 + gridW + 1;
                    w4[0] = w00; w4[1] = w01; w4[2] = w10; w4[3] = w11;
                    int sum = 0;
                    for (int k = 0; k < 4; k++) {
                        // At the right or bottom edge the fraction is 0, so neighbours past the
                        // edge, including ones that would wrap into the next row, carry zero
                        // weight. Every nonzero coefficient keeps an in-grid index.
                        int gi = i4[k] < n ? i4[k] : -1;
                        if (w4[k] == 0) gi = -1; // 零权重下标可能越网格,统一视为无贡献
                        tIdx[p * 4 + k] = gi; tW[p * 4 + k] = w4[k];
                        if (gi >= 0) { cnt[gi + 1]++; sum += w4[k]; }
                    }
                    if (sum != 16) throw new IllegalStateException("插值系数和不为 16: " + sum);
                }
            incStart = new int[n + 1];
            // CSR offsets: grid point k touches the texels incTexel[incStart[k]..incStart[k+1]).
            // cnt is shifted by one so this prefix sum lines up.
            for (int i = 0; i < n; i++) incStart[i + 1] = incStart[i] + cnt[i + 1];
            incTexel = new int[incStart[n]]; incW = new int[incStart[n]];
            int[] fill = Arrays.copyOf(incStart, n);
            for (int p = 0; p < texels; p++)
                for (int k = 0; k < 4; k++) {
                    int gi = tIdx[p * 4 + k];
                    if (gi >= 0) { incTexel[fill[gi]] = p; incW[fill[gi]] = tW[p * 4 + k]; fill[gi]++; }
                }
        }
    }

    /** 一个可用配置 = (块型号 x 权重档 x CEM) 组合 + 派生资源;分区数 1 为单分区块。 */
    static final class Candidate {
        final int mode, blockSize, gridW, gridH;
        final int maxWeight, weightBits, encType, bpv;
        final int partitions; // >1 时编码为多分区块
        final int extraCemBits; // 多分区额外 CEM 位数(2/5/8 for n=2/3/4)
        final Cem cem;
        final ColorRange colorRange;
        final LevelTable levelTable;
        final int[] levelValue;   // = levelTable.value
        final byte[] quantOf;     // = levelTable.quantOf
        final Interp interp;
        final int sharpRank;   // 锐度档:0=多分区或网格间距面积<=2,1=<=4,2=更稀疏

        Candidate(int mode, int blockSize, int gridW, int gridH, int maxWeight, int weightBits,
                  int encType, int bpv, int partitions, Cem cem, ColorRange colorRange,
                  LevelTable levelTable, Interp interp) {
            this.mode = mode; this.blockSize = blockSize; this.gridW = gridW; this.gridH = gridH;
            this.maxWeight = maxWeight; this.weightBits = weightBits; this.encType = encType;
            this.bpv = bpv; this.partitions = partitions; this.extraCemBits = partitions > 1 ? extraCemBits(partitions) : 0;
            this.cem = cem; this.colorRange = colorRange; this.levelTable = levelTable;
            this.levelValue = levelTable.value; this.quantOf = levelTable.quantOf;
            this.interp = interp;
            // These are texel spacings between grid points. Example with blockSize 6: a 6x6 grid
            // gives area 1 (rank 0), 4x4 about 2.78 (rank 1), and 3x3 6.25 (rank 2).
            // Multi-partition candidates are always rank 0.
            double hopX = (double) (blockSize - 1) / Math.max(1, gridW - 1);
            double hopY = (double) (blockSize - 1) / Math.max(1, gridH - 1);
            double hop = hopX * hopY; // 每个网格点覆盖的像素面积
            this.sharpRank = partitions > 1 || hop <= 2 ? 0 : (hop <= 4 ? 1 : 2);
        }
    }


    private AstcEncoder() {}

    // ---------------- 编码入口 ----------------

    /**
     * 编码为 ASTC LDR 块拼接(逐块 16 字节,行优先)。
     *
     * @param argb   ARGB8888 像素(行优先)
     * @param width  图像宽
     * @param height 图像高
     * @param blockSize 块尺寸 4..12;图像不足整块则边缘复制
     * @return 每块 16 字节,共 ceil(w/bs)*ceil(h/bs) 块
     */
    public static byte[] encode(int[] argb, int width, int height, int blockSize) {
        if (argb == null) throw new NullPointerException("argb");
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("非法图像尺寸: " + width + "x" + height);
        if (blockSize < 4 || blockSize > 12)
            throw new IllegalArgumentException("blockSize 必须在 4..12: " + blockSize);
        if (argb.length < width * height) throw new IllegalArgumentException("argb 长度 " + argb.length + " < " + width * height);

        Ctx ctx = new Ctx(blockSize);
        // Partial blocks round up. Example: width 10 with blockSize 4 gives 3 blocks across.
        int blocksX = (width + blockSize - 1) / blockSize, blocksY = (height + blockSize - 1) / blockSize;
        byte[] out = new byte[blocksX * blocksY * 16];
        int texels = blockSize * blockSize;
        for (int by = 0; by < blocksY; by++)
            for (int bx = 0; bx < blocksX; bx++) {
                for (int y = 0; y < blockSize; y++) {
                    // Texels past the right or bottom edge copy the last column or row.
                    int sy = by * blockSize + y; if (sy >= height) sy = height - 1;
                    int row = sy * width;
                    for (int x = 0; x < blockSize; x++) {
                        int sx = bx * blockSize + x; if (sx >= width) sx = width - 1;
                        int p = argb[row + sx], o = (y * blockSize + x) * 4;
                        // Stored per texel in R, G, B, A order.
                        ctx.tex[o] = (p >>> 16) & 0xFF; ctx.tex[o + 1] = (p >>> 8) & 0xFF;
                        ctx.tex[o + 2] = p & 0xFF; ctx.tex[o + 3] = (p >>> 24) & 0xFF;
                    }
                }
                encodeBlock(ctx, texels, out, (by * blocksX + bx) * 16);
            }
        return out;
    }

    // ---------------- 单块 ----------------

    private static void encodeBlock(Ctx ctx, int texels, byte[] out, int outOff) {
        int[] tex = ctx.tex;
        boolean same = true;
        for (int p = 1; p < texels && same; p++) {
            int o = p * 4;
            same = tex[o] == tex[0] && tex[o + 1] == tex[1] && tex[o + 2] == tex[2] && tex[o + 3] == tex[3];
        }
        // A uniform block is written as void-extent, and no candidate is fitted.
        if (same) { writeVoidExtent(out, outOff, tex[0], tex[1], tex[2], tex[3]); return; }

        boolean exactGray = true, exactOpaque = true;
        for (int p = 0; p < texels; p++) {
            int o = p * 4;
            if (tex[o] != tex[o + 1] || tex[o + 1] != tex[o + 2]) exactGray = false;
            if (tex[o + 3] != 255) exactOpaque = false;
        }
        // Luma CEMs are chosen only when every texel has R=G=B exactly, and alpha-free CEMs only
        // when every alpha is exactly 255. A single differing texel selects the wider CEM.
        Cem cem = FORCE_CEM12 ? CEM_RGBA : exactGray ? (exactOpaque ? CEM_LUMA : CEM_LUMA_ALPHA) : (exactOpaque ? CEM_RGB : CEM_RGBA);
        ctx.cem = cem;
        buildFitTexels(ctx, cem, texels);
        initEndpoints(ctx, texels);

        int nCand = ctx.candidates.length;
        // Candidates for other CEMs score Long.MAX_VALUE, so they never set screenBest.
        for (int ci = 0; ci < nCand; ci++)
            ctx.screenSse[ci] = ctx.candidates[ci].cem == cem && ctx.candidates[ci].colorRange.maxVal >= MIN_COLOR_RANGE ? fitCandidate(ctx, ctx.candidates[ci], texels, SCREEN_ITERATIONS) : Long.MAX_VALUE;
        long screenBest = Long.MAX_VALUE;
        for (int ci = 0; ci < nCand; ci++) if (ctx.screenSse[ci] < screenBest) screenBest = ctx.screenSse[ci];
        // Candidates whose screening SSE is within 35% above the best, plus one, get the full fit.
        // Example: screenBest 1000 gives 1351. screenBest 0 still admits scores of 0 and 1.
        long slack = (long) (screenBest * SCREEN_SLACK) + screenBest + 1;
        ctx.bestCand = null; ctx.bestSse = Long.MAX_VALUE;
        for (int ci = 0; ci < nCand; ci++) {
            if (ctx.candidates[ci].cem != cem || ctx.screenSse[ci] > slack || ctx.candidates[ci].colorRange.maxVal < MIN_COLOR_RANGE) continue;
            Candidate cand = ctx.candidates[ci];
            long sse = fitCandidate(ctx, cand, texels, FIT_ITERATIONS);
            if (isBetter(sse, cand.sharpRank, ctx.bestSse, ctx.bestCand)) {
                ctx.bestSse = sse; ctx.bestCand = cand;
                // The ctx.cur* buffers are overwritten by the next fitCandidate call, so the
                // winner's state is copied out at once.
                System.arraycopy(ctx.curE0, 0, ctx.bestE0, 0, 4);
                System.arraycopy(ctx.curE1, 0, ctx.bestE1, 0, 4);
                System.arraycopy(ctx.curQ0, 0, ctx.bestQ0, 0, 4);
                System.arraycopy(ctx.curQ1, 0, ctx.bestQ1, 0, 4);
                System.arraycopy(ctx.curLevels, 0, ctx.bestLevels, 0, cand.gridW * cand.gridH);
            }
        }
        // Thrown when this block size has no candidate for the block's CEM.
        if (ctx.bestCand == null) throw new IllegalStateException("没有可用候选");

        // 多分区:最优种子得分低于闸门(单分区 SSE 的 MULTI_GATE 倍)时才尝试
        if (ENABLE_MULTI && ctx.multiCandidates.length > 0) {
            // The gate is about 90% of the single-partition SSE, minus one. Example: bestSse 1000
            // gives 1000-100-1 = 899. bestSse 0 gives -1, so a block already fitted exactly never
            // tries partitions.
            long gate = ctx.bestSse - (long) (ctx.bestSse * (1 - MULTI_GATE)) - 1;
            long cluster = computeSeedScores(ctx, texels);
            if (DBG) { dbgBlocks++; dbgSse1Sum += ctx.bestSse; dbgClusterSum += Math.min(cluster, ctx.bestSse); }
            if (cluster < gate) {
                if (DBG) dbgGatePass++;
                tryMultiPartition(ctx, texels);
                if (DBG) { dbgSseMSum += ctx.lastMultiSse; if (ctx.bestCand.partitions > 1) dbgMultiWin++; }
            }
        }

        // Multi-partition winners keep their endpoints in mbestQ0/mbestQ1; single-partition
        // winners keep them in bestQ0/bestQ1.
        if (ctx.bestCand.partitions > 1)
            writeMultiBlock(out, outOff, ctx.bestCand, ctx.cem, ctx.multiSeedBest, ctx.mbestQ0, ctx.mbestQ1, ctx.bestLevels);
        else writeLdrBlock(out, outOff, ctx.bestCand, ctx.cem, ctx.bestQ0, ctx.bestQ1, ctx.bestLevels);
    }

    /** 多分区:取得分最低的 MULTI_TOP_SEEDS 个种子粗筛各候选,再对最好的 MULTI_REFINE 个完整拟合。 */
    private static void tryMultiPartition(Ctx ctx, int texels) {
        Cem cem = ctx.cem;
        long[] bestScore = new long[MULTI_TOP_SEEDS];
        int[] bestSi = new int[MULTI_TOP_SEEDS];
        int[] bestParts = new int[MULTI_TOP_SEEDS];
        Arrays.fill(bestScore, Long.MAX_VALUE);
        for (int si = 0; si < SEEDS.length; si++)
            for (int parts = 2; parts <= 3; parts++) {
                long s = ctx.seedScores[si * 4 + parts];
                for (int k = 0; k < MULTI_TOP_SEEDS; k++)
                    if (s < bestScore[k]) {
                        for (int j = MULTI_TOP_SEEDS - 1; j > k; j--) {
                            bestScore[j] = bestScore[j - 1]; bestSi[j] = bestSi[j - 1]; bestParts[j] = bestParts[j - 1];
                        }
                        bestScore[k] = s; bestSi[k] = si; bestParts[k] = parts;
                        break;
                    }
            }
        int nCand = ctx.multiCandidates.length;
        Arrays.fill(ctx.multiScreenSse, Long.MAX_VALUE);
        for (int k = 0; k < MULTI_TOP_SEEDS; k++) {
            // Slots still at Long.MAX_VALUE were never filled.
            if (bestScore[k] == Long.MAX_VALUE) continue;
            int parts = bestParts[k], si = bestSi[k];
            for (int ci = 0; ci < nCand; ci++) {
                Candidate cand = ctx.multiCandidates[ci];
                // A seed is fitted only with candidates matching the CEM and partition count it
                // was scored for.
                if (cand.cem != cem || cand.partitions != parts) continue;
                long sse = fitMulti(ctx, cand, si, texels, SCREEN_ITERATIONS);
                // Keeps the best screening seed for each candidate.
                if (sse < ctx.multiScreenSse[ci]) { ctx.multiScreenSse[ci] = sse; ctx.multiScreenSeed[ci] = si; }
            }
        }
        ctx.lastMultiSse = Long.MAX_VALUE;
        for (int r = 0; r < MULTI_REFINE; r++) {
            int bestCi = -1; long bestSse = Long.MAX_VALUE;
            for (int ci = 0; ci < nCand; ci++) if (ctx.multiScreenSse[ci] < bestSse) { bestSse = ctx.multiScreenSse[ci]; bestCi = ci; }
            if (bestCi < 0) break;
            int seedIdx = ctx.multiScreenSeed[bestCi];
            ctx.multiScreenSse[bestCi] = Long.MAX_VALUE; // 已细化,不再选
            Candidate cand = ctx.multiCandidates[bestCi];
            long sse = fitMulti(ctx, cand, seedIdx, texels, FIT_ITERATIONS);
            if (sse < ctx.lastMultiSse) ctx.lastMultiSse = sse;
            if (isBetter(sse, cand.sharpRank, ctx.bestSse, ctx.bestCand)) {
                // Stores the seed value itself, not its index. writeMultiBlock writes it as the
                // 10-bit partition seed.
                ctx.bestSse = sse; ctx.bestCand = cand; ctx.multiSeedBest = SEEDS[seedIdx];
                for (int q = 0; q < cand.partitions; q++) {
                    System.arraycopy(ctx.mcurQ0[q], 0, ctx.mbestQ0[q], 0, 4);
                    System.arraycopy(ctx.mcurQ1[q], 0, ctx.mbestQ1[q], 0, 4);
                }
                // curLevels is shared with single-partition fits, so the winner's levels are
                // copied out at once.
                System.arraycopy(ctx.curLevels, 0, ctx.bestLevels, 0, cand.gridW * cand.gridH);
            }
        }
    }

    /** SSE 比较;锐度档不同时按 SHARP_SSE_BIAS 比例放宽或收紧。 */
    private static boolean isBetter(long sse, int rank, long bestSse, Candidate bestCand) {
        if (bestCand == null) return true;
        int bestRank = bestCand.sharpRank;
        // A sharper rank may win at a slightly higher SSE, while a blurrier one must beat the best
        // by the same margin. With SHARP_SSE_BIAS 0 that margin is one unit. Example: against a
        // best of 500 at rank 1, a rank-0 result of 501 is accepted, but a rank-2 result must be
        // below 499.
        if (rank < bestRank) return sse <= bestSse + (long) (bestSse * SHARP_SSE_BIAS) + 1;
        if (rank > bestRank) return sse < bestSse - (long) (bestSse * SHARP_SSE_BIAS) - 1;
        return sse < bestSse;
    }

    // ---------------- 端点拟合与权重求解 ----------------

    /** 按 CEM 生成拟合用像素:亮度 CEM 把亮度写入 RGB,无 alpha 的 CEM 把 alpha 置 255。 */
    private static void buildFitTexels(Ctx ctx, Cem cem, int texels) {
        int[] src = ctx.tex, dst = ctx.fit;
        for (int p = 0; p < texels; p++) {
            int o = p * 4, r = src[o], g = src[o + 1], b = src[o + 2], a = src[o + 3];
            switch (cem.fitMode) {
                case 0: dst[o] = r; dst[o + 1] = g; dst[o + 2] = b; dst[o + 3] = a; break;
                case 1: dst[o] = r; dst[o + 1] = g; dst[o + 2] = b; dst[o + 3] = 255; break;
                case 2: { int l = luma(r, g, b); dst[o] = l; dst[o + 1] = l; dst[o + 2] = l; dst[o + 3] = a; break; }
                default: { int l = luma(r, g, b); dst[o] = l; dst[o + 1] = l; dst[o + 2] = l; dst[o + 3] = 255; }
            }
        }
    }

    /**
     * The weights sum to 256, so gray 255 stays 255 and the result stays within 0..255.
     */
    static int luma(int r, int g, int b) { return (r * 77 + g * 150 + b * 29) >> 8; }

    /** 端点初值:fit 空间最远像素对,低能端为 e0 */
    private static void initEndpoints(Ctx ctx, int texels) {
        int[] t = ctx.fit;
        int far = 0; long best = -1;
        // Two passes approximate the most distant texel pair: first the texel farthest from texel
        // 0, then the texel farthest from that one.
        for (int p = 1; p < texels; p++) { long d = dist2(t, 0, p); if (d > best) { best = d; far = p; } }
        int far2 = 0; best = -1;
        for (int p = 0; p < texels; p++) { long d = dist2(t, far, p); if (d > best) { best = d; far2 = p; } }
        for (int ch = 0; ch < 4; ch++) { ctx.initE0[ch] = t[far * 4 + ch]; ctx.initE1[ch] = t[far2 * 4 + ch]; }
        orderEndpoints(ctx.initE0, ctx.initE1);
    }

    private static long dist2(int[] t, int a, int b) {
        long s = 0;
        for (int ch = 0; ch < 4; ch++) { long d = t[a * 4 + ch] - t[b * 4 + ch]; s += d * d; }
        return s;
    }

    /**
     * Keeps e0 as the end with the lower RGB sum. Alpha is ignored, and ties leave the order
     * unchanged. evaluate uses the same sum test to choose the blue-contract path.
     */
    private static void orderEndpoints(double[] e0, double[] e1) {
        double s0 = e0[0] + e0[1] + e0[2], s1 = e1[0] + e1[1] + e1[2];
        if (s1 < s0) for (int ch = 0; ch < 4; ch++) { double t = e0[ch]; e0[ch] = e1[ch]; e1[ch] = t; }
    }

    /**
     * 交替求权重与重拟合端点。
     * @return 该候选最小 SSE,并把最优端点/量化取值/权重级别留在 ctx。
     */
    private static long fitCandidate(Ctx ctx, Candidate cand, int texels, int iterations) {
        // A one-iteration screening fit uses fewer sweeps.
        ctx.gsSweeps = iterations <= 1 ? SCREEN_SWEEPS : GS_SWEEPS;
        int[] fit = ctx.fit;
        double[] e0f = ctx.ftE0, e1f = ctx.ftE1;
        // Every candidate starts from the same initial endpoints, so screening scores are
        // comparable.
        System.arraycopy(ctx.initE0, 0, e0f, 0, 4); System.arraycopy(ctx.initE1, 0, e1f, 0, 4);
        long bestSse = Long.MAX_VALUE;
        for (int iter = 0; iter < iterations; iter++) {
            double dr = e1f[0] - e0f[0], dg = e1f[1] - e0f[1], db = e1f[2] - e0f[2], da = e1f[3] - e0f[3];
            double len2 = dr * dr + dg * dg + db * db + da * da;
            for (int p = 0; p < texels; p++) {
                double t;
                // Coincident endpoints give every texel weight 0.
                if (len2 < 1e-9) t = 0;
                else {
                    int o = p * 4;
                    double d = (fit[o] - e0f[0]) * dr + (fit[o + 1] - e0f[1]) * dg + (fit[o + 2] - e0f[2]) * db + (fit[o + 3] - e0f[3]) * da;
                    // Projects the texel onto the endpoint segment and clamps it to the segment's
                    // ends.
                    t = d / len2; if (t < 0) t = 0; else if (t > 1) t = 1;
                }
                ctx.target[p] = t;
            }
            solveGridWeights(ctx, cand, texels);
            int n = cand.gridW * cand.gridH;
            for (int k = 0; k < n; k++) {
                // Converts the continuous grid weight to 0..64, then to the nearest level rank.
                // Example: 0.5 becomes 32.
                int t = (int) Math.round(ctx.grid[k] * 64);
                if (t < 0) t = 0; else if (t > 64) t = 64;
                ctx.curLevels[k] = cand.quantOf[t];
            }
            // evaluate also writes q0/q1 and texWeight, which refitEndpoints reads next.
            long sse = evaluate(ctx, cand, texels, e0f, e1f);
            if (sse < bestSse) {
                bestSse = sse;
                System.arraycopy(e0f, 0, ctx.curE0, 0, 4); System.arraycopy(e1f, 0, ctx.curE1, 0, 4);
                System.arraycopy(ctx.q0, 0, ctx.curQ0, 0, 4); System.arraycopy(ctx.q1, 0, ctx.curQ1, 0, 4);
                System.arraycopy(ctx.curLevels, 0, ctx.curLevelsBest, 0, n);
            }
            // The refit comes after scoring, so the last iteration's refit is never scored or
            // kept.
            refitEndpoints(ctx, texels, e0f, e1f);
        }
        // Restores the best iteration. encodeBlock reads curE, curQ and curLevels, not the last
        // iteration's values.
        System.arraycopy(ctx.curLevelsBest, 0, ctx.curLevels, 0, cand.gridW * cand.gridH);
        System.arraycopy(ctx.curQ0, 0, ctx.q0, 0, 4); System.arraycopy(ctx.curQ1, 0, ctx.q1, 0, 4);
        return bestSse;
    }

    /** 逐网格点坐标下降(gsSweeps 轮)拟合目标权重,截断到 [0,1]。 */
    private static void solveGridWeights(Ctx ctx, Candidate cand, int texels) {
        Interp interp = cand.interp;
        int n = cand.gridW * cand.gridH;
        double[] g = ctx.grid, resid = ctx.resid;
        int sweeps = ctx.gsSweeps;
        int bw = cand.blockSize;
        for (int j = 0; j < cand.gridH; j++) {
            // Seeds each grid point from the target at its nearest texel. Example: blockSize 6,
            // gridH 4, j=1 samples row round(5/3) = 2.
            int ty = cand.gridH > 1 ? (int) Math.round((double) j * (bw - 1) / (cand.gridH - 1)) : 0;
            for (int i = 0; i < cand.gridW; i++) {
                int tx = cand.gridW > 1 ? (int) Math.round((double) i * (bw - 1) / (cand.gridW - 1)) : 0;
                g[j * cand.gridW + i] = ctx.target[ty * bw + tx];
            }
        }
        for (int p = 0; p < texels; p++) {
            double s = 0; int base = p * 4;
            for (int k = 0; k < 4; k++) {
                int gi = interp.tIdx[base + k]; if (gi < 0) continue;
                // 0.0625 turns the integer coefficients, which sum to 16, into fractions.
                s += interp.tW[base + k] * 0.0625 * g[gi];
            }
            resid[p] = ctx.target[p] - s;
        }
        // Coordinate descent: each grid point takes the least-squares step for its own texels and
        // is clamped to [0,1]. The residual is updated in place, so later points see the change.
        for (int sweep = 0; sweep < sweeps; sweep++)
            for (int k = 0; k < n; k++) {
                double num = 0, den = 0;
                for (int e = interp.incStart[k]; e < interp.incStart[k + 1]; e++) {
                    double c = interp.incW[e] * 0.0625;
                    num += resid[interp.incTexel[e]] * c; den += c * c;
                }
                // A grid point with no contributing texels keeps its seed value.
                if (den <= 1e-12) continue;
                double nv = g[k] + num / den;
                if (nv < 0) nv = 0; else if (nv > 1) nv = 1;
                double delta = nv - g[k];
                if (delta == 0) continue;
                g[k] = nv;
                for (int e = interp.incStart[k]; e < interp.incStart[k + 1]; e++) resid[interp.incTexel[e]] -= interp.incW[e] * 0.0625 * delta;
            }
    }

    /** 量化端点、按权重级别插值还原,返回相对原像素的 SSE。 */
    private static long evaluate(Ctx ctx, Candidate cand, int texels, double[] e0f, double[] e1f) {
        Interp interp = cand.interp;
        ColorRange cr = cand.colorRange;
        int[] q0 = ctx.q0, q1 = ctx.q1;
        for (int ch = 0; ch < 4; ch++) {
            // quantOf holds bytes and indices reach 255, so & 0xFF keeps indices 128..255 from
            // turning negative.
            q0[ch] = cr.decoded[cr.quantOf[clamp255((int) Math.round(e0f[ch]))] & 0xFF];
            q1[ch] = cr.decoded[cr.quantOf[clamp255((int) Math.round(e1f[ch]))] & 0xFF];
        }
        int[] ep0 = ctx.ep0, ep1 = ctx.ep1;
        // When the quantized high end has a lower RGB sum than the low end, the pair is swapped
        // and blue-contracted, so the SSE reflects the colors this ordering decodes to.
        if (cand.cem.hasContractBranch() && sumRgb(q1) < sumRgb(q0)) {
            int[] b0 = blueContract(q1), b1 = blueContract(q0);
            System.arraycopy(b0, 0, ep0, 0, 4); System.arraycopy(b1, 0, ep1, 0, 4);
        } else { System.arraycopy(q0, 0, ep0, 0, 4); System.arraycopy(q1, 0, ep1, 0, 4); }

        int[] tex = ctx.tex;
        long sse = 0;
        for (int p = 0; p < texels; p++) {
            // Starting at 8 rounds the divide by 16 below. The four coefficients sum to 16, so a
            // texel on one grid point at level 64 gets (8+16*64)>>4 = 64.
            int base = p * 4, acc = 8;
            for (int k = 0; k < 4; k++) {
                int gi = interp.tIdx[base + k]; if (gi < 0) continue;
                acc += interp.tW[base + k] * cand.levelValue[ctx.curLevels[gi]];
            }
            int w = acc >> 4;
            ctx.texWeight[p] = w;
            for (int ch = 0; ch < 4; ch++) {
                // Endpoints are widened to 16 bits (x257), mixed in 64ths with rounding, and only
                // the top byte is compared. Example: ep0=0, ep1=255, w=32 gives (65535*32+32)/64 =
                // 32768, whose top byte is 128.
                int color = (ep0[ch] * 257 * (64 - w) + ep1[ch] * 257 * w + 32) / 64;
                // Error is measured against ctx.tex, the original pixels, not ctx.fit. Luma and
                // opaque CEMs therefore pay for any color or alpha they drop.
                int d = (color >> 8) - tex[base + ch];
                sse += (long) d * d;
            }
        }
        return sse;
    }

    private static int sumRgb(int[] c) { return c[0] + c[1] + c[2]; }

    private static int[] blueContract(int[] c) {
        return new int[] {clamp255((c[0] + c[2]) >> 1), clamp255((c[1] + c[2]) >> 1), clamp255(c[2]), clamp255(c[3])};
    }

    /** 按当前像素权重对每通道做最小二乘,闭式求端点。 */
    private static void refitEndpoints(Ctx ctx, int texels, double[] e0f, double[] e1f) {
        int[] fit = ctx.fit;
        for (int ch = 0; ch < 4; ch++) {
            double saa = 0, sab = 0, sbb = 0, sac = 0, sbc = 0;
            for (int p = 0; p < texels; p++) {
                double a = (64 - ctx.texWeight[p]) / 64.0, b = ctx.texWeight[p] / 64.0;
                double y = fit[p * 4 + ch];
                saa += a * a; sab += a * b; sbb += b * b; sac += a * y; sbc += b * y;
            }
            // These are the normal equations for minimizing the sum of (a*e0 + b*e1 - y)^2. When
            // all texels share one weight, det is near 0 and this channel keeps its previous
            // endpoints. Results are not clamped here; evaluate clamps them when quantizing.
            double det = saa * sbb - sab * sab;
            if (Math.abs(det) > 1e-9) {
                e0f[ch] = (sac * sbb - sbc * sab) / det;
                e1f[ch] = (saa * sbc - sab * sac) / det;
            }
        }
        orderEndpoints(e0f, e1f);
    }

    private static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    // ---------------- 多分区:种子 PCA 筛选 → 顶部种子细化 ----------------

    /** 按分区把像素下标排成 CSR(partStart/partTexels)。 */
    private static void buildPartitionCsr(Ctx ctx, int texels, int nParts) {
        int[] cnt = new int[nParts + 1];
        // Counting sort: the texels of each partition stay in ascending order.
        for (int p = 0; p < texels; p++) cnt[ctx.partOf[p] + 1]++;
        ctx.partStart[0] = 0;
        for (int q = 0; q < nParts; q++) ctx.partStart[q + 1] = ctx.partStart[q] + cnt[q + 1];
        int[] fill = new int[nParts];
        for (int p = 0; p < texels; p++) {
            int q = ctx.partOf[p];
            ctx.partTexels[ctx.partStart[q] + fill[q]++] = p;
        }
    }

    /** 分区得分:各分区协方差的迹减去主特征值(主轴外残差)之和;有空分区时给极大值。 */
    private static long multiScore(Ctx ctx, int seedIdx, int parts, int texels) {
        int[] pat = ctx.seedPatterns[seedIdx * 4 + parts];
        double[] sum = ctx.pcaSum, acc = ctx.pcaAcc;
        int[] cnt = ctx.clusterCount;
        Arrays.fill(sum, 0, parts * 4, 0);
        Arrays.fill(acc, 0, parts * 10, 0);
        Arrays.fill(cnt, 0, parts, 0);
        int[] fit = ctx.fit;
        for (int p = 0; p < texels; p++) {
            int q = pat[p]; cnt[q]++;
            int o = p * 4; double v0 = fit[o], v1 = fit[o + 1], v2 = fit[o + 2], v3 = fit[o + 3];
            int so = q * 4; sum[so] += v0; sum[so + 1] += v1; sum[so + 2] += v2; sum[so + 3] += v3;
            int ao = q * 10;
            double[] vv = {v0, v1, v2, v3};
            for (int k = 0; k < 10; k++) acc[ao + k] += vv[TRI_I[k]] * vv[TRI_J[k]];
        }
        double[] cov = ctx.pcaCov, vec = ctx.pcaVec, tmp = ctx.pcaTmp;
        double score = 0;
        for (int q = 0; q < parts; q++) {
            // An empty partition scores Long.MAX_VALUE/4. That is worse than any real score but
            // still below the Long.MAX_VALUE that tryMultiPartition treats as an empty slot.
            int n = cnt[q]; if (n == 0) return Long.MAX_VALUE / 4;
            int so = q * 4, ao = q * 10;
            double m0 = sum[so] / n, m1 = sum[so + 1] / n, m2 = sum[so + 2] / n, m3 = sum[so + 3] / n;
            double[] m = {m0, m1, m2, m3};
            // Population covariance E[xy] - E[x]E[y], stored as the upper triangle in TRI_I/TRI_J
            // order.
            for (int k = 0; k < 10; k++) cov[k] = acc[ao + k] / n - m[TRI_I[k]] * m[TRI_J[k]];
            double trace = cov[0] + cov[4] + cov[7] + cov[9];
            if (trace <= 1e-6) continue; // 分区内几乎无变化
            // 幂迭代求主方向
            vec[0] = vec[1] = vec[2] = vec[3] = 0.5;
            double lambda = 0;
            // Eight power-iteration steps from (0.5,0.5,0.5,0.5) approximate the dominant
            // eigenvalue. Trace minus that value is the variance that one endpoint line cannot
            // explain.
            for (int it = 0; it < 8; it++) {
                for (int i = 0; i < 4; i++) {
                    double s = 0;
                    for (int j = 0; j < 4; j++) {
                        int a = Math.min(i, j), b = Math.max(i, j);
                        int k;
                        if (a == b) k = a == 0 ? 0 : a == 1 ? 4 : a == 2 ? 7 : 9;
                        else k = a == 0 ? b : a == 1 ? 3 + b : 8; // (0,j)→j,(1,2)→5,(1,3)→6,(2,3)→8
                        s += cov[k] * vec[j];
                    }
                    tmp[i] = s;
                }
                double norm = Math.sqrt(tmp[0] * tmp[0] + tmp[1] * tmp[1] + tmp[2] * tmp[2] + tmp[3] * tmp[3]);
                if (norm < 1e-12) { lambda = 0; break; }
                for (int i = 0; i < 4; i++) vec[i] = tmp[i] / norm;
                lambda = norm;
            }
            score += Math.max(0, trace - lambda); // 主轴外残差
        }
        // The sum is truncated, so scores below 1 read as 0.
        return (long) score;
    }

    /** 计算全部种子 × 分区数(2,3)的得分,返回其中最小值。 */
    private static long computeSeedScores(Ctx ctx, int texels) {
        long best = Long.MAX_VALUE;
        for (int si = 0; si < SEEDS.length; si++)
            for (int parts = 2; parts <= 3; parts++) {
                long s = multiScore(ctx, si, parts, texels);
                // Only slots seed*4+2 and seed*4+3 are filled. The other two slots in each group
                // of four stay unused.
                ctx.seedScores[si * 4 + parts] = s;
                if (s < best) best = s;
            }
        return best;
    }

    private static void setPartition(Ctx ctx, int seedIdx, int parts, int texels) {
        int[] pat = ctx.seedPatterns[seedIdx * 4 + parts];
        System.arraycopy(pat, 0, ctx.partOf, 0, texels);
        buildPartitionCsr(ctx, texels, parts);
    }

    private static void initMultiEndpoints(Ctx ctx, int texels, int nParts) {
        int[] fit = ctx.fit;
        for (int q = 0; q < nParts; q++) {
            int st = ctx.partStart[q], en = ctx.partStart[q + 1];
            // The same two-pass farthest-pair search, run inside one partition and starting from
            // its first texel.
            int p0 = ctx.partTexels[st], far = p0; long best = -1;
            for (int i = st; i < en; i++) { long d = dist2(fit, p0, ctx.partTexels[i]); if (d > best) { best = d; far = ctx.partTexels[i]; } }
            int far2 = far; best = -1;
            for (int i = st; i < en; i++) { long d = dist2(fit, ctx.partTexels[i], far); if (d > best) { best = d; far2 = ctx.partTexels[i]; } }
            for (int ch = 0; ch < 4; ch++) { ctx.me0[q][ch] = fit[far * 4 + ch]; ctx.me1[q][ch] = fit[far2 * 4 + ch]; }
            orderEndpoints(ctx.me0[q], ctx.me1[q]);
        }
    }

    /** 多分区候选拟合:各分区独立端点,共用权重网格;返回最小 SSE。 */
    private static long fitMulti(Ctx ctx, Candidate cand, int seedIdx, int texels, int iterations) {
        ctx.gsSweeps = iterations <= 1 ? SCREEN_SWEEPS : GS_SWEEPS;
        int nParts = cand.partitions;
        // partOf is shared, so each call reinstates its own seed's partition before fitting.
        setPartition(ctx, seedIdx, nParts, texels);
        initMultiEndpoints(ctx, texels, nParts);
        int[] fit = ctx.fit;
        long bestSse = Long.MAX_VALUE;
        for (int iter = 0; iter < iterations; iter++) {
            for (int p = 0; p < texels; p++) {
                int q = ctx.partOf[p];
                double[] e0 = ctx.me0[q], e1 = ctx.me1[q];
                double dr = e1[0] - e0[0], dg = e1[1] - e0[1], db = e1[2] - e0[2], da = e1[3] - e0[3];
                double len2 = dr * dr + dg * dg + db * db + da * da;
                int o = p * 4; double t;
                if (len2 < 1e-9) t = 0;
                else {
                    double d = (fit[o] - e0[0]) * dr + (fit[o + 1] - e0[1]) * dg + (fit[o + 2] - e0[2]) * db + (fit[o + 3] - e0[3]) * da;
                    t = d / len2; if (t < 0) t = 0; else if (t > 1) t = 1;
                }
                ctx.target[p] = t;
            }
            solveGridWeights(ctx, cand, texels);
            int n = cand.gridW * cand.gridH;
            for (int k = 0; k < n; k++) {
                int t = (int) Math.round(ctx.grid[k] * 64);
                if (t < 0) t = 0; else if (t > 64) t = 64;
                ctx.curLevels[k] = cand.quantOf[t];
            }
            long sse = evaluateMulti(ctx, cand, texels);
            if (sse < bestSse) {
                bestSse = sse;
                for (int q = 0; q < nParts; q++) {
                    System.arraycopy(ctx.mq0[q], 0, ctx.mcurQ0[q], 0, 4);
                    System.arraycopy(ctx.mq1[q], 0, ctx.mcurQ1[q], 0, 4);
                }
                System.arraycopy(ctx.curLevels, 0, ctx.curLevelsBest, 0, n);
            }
            refitMultiEndpoints(ctx, texels, nParts);
        }
        System.arraycopy(ctx.curLevelsBest, 0, ctx.curLevels, 0, cand.gridW * cand.gridH);
        for (int q = 0; q < nParts; q++) {
            System.arraycopy(ctx.mcurQ0[q], 0, ctx.mq0[q], 0, 4);
            System.arraycopy(ctx.mcurQ1[q], 0, ctx.mq1[q], 0, 4);
        }
        return bestSse;
    }

    private static long evaluateMulti(Ctx ctx, Candidate cand, int texels) {
        int nParts = cand.partitions;
        ColorRange cr = cand.colorRange;
        int[][] ep0 = ctx.mep0, ep1 = ctx.mep1;
        for (int q = 0; q < nParts; q++) {
            for (int ch = 0; ch < 4; ch++) {
                ctx.mq0[q][ch] = cr.decoded[cr.quantOf[clamp255((int) Math.round(ctx.me0[q][ch]))] & 0xFF];
                ctx.mq1[q][ch] = cr.decoded[cr.quantOf[clamp255((int) Math.round(ctx.me1[q][ch]))] & 0xFF];
            }
            // Per-partition blue-contract check, using the same sum test as evaluate. mq0/mq1 keep
            // the values that are written; ep0/ep1 hold the colors they decode to.
            boolean contract = cand.cem.hasContractBranch() && sumRgb(ctx.mq1[q]) < sumRgb(ctx.mq0[q]);
            ep0[q] = contract ? blueContract(ctx.mq1[q]) : ctx.mq0[q]; ep1[q] = contract ? blueContract(ctx.mq0[q]) : ctx.mq1[q];
        }
        Interp interp = cand.interp;
        int[] tex = ctx.tex;
        long sse = 0;
        for (int p = 0; p < texels; p++) {
            int base = p * 4, acc = 8;
            for (int k = 0; k < 4; k++) {
                int gi = interp.tIdx[base + k]; if (gi < 0) continue;
                acc += interp.tW[base + k] * cand.levelValue[ctx.curLevels[gi]];
            }
            int w = acc >> 4;
            ctx.texWeight[p] = w;
            int[] p0 = ep0[ctx.partOf[p]], p1 = ep1[ctx.partOf[p]];
            for (int ch = 0; ch < 4; ch++) {
                int color = (p0[ch] * 257 * (64 - w) + p1[ch] * 257 * w + 32) / 64;
                int d = (color >> 8) - tex[base + ch];
                sse += (long) d * d;
            }
        }
        return sse;
    }

    private static void refitMultiEndpoints(Ctx ctx, int texels, int nParts) {
        int[] fit = ctx.fit;
        for (int q = 0; q < nParts; q++) {
            double[] e0 = ctx.me0[q], e1 = ctx.me1[q];
            for (int ch = 0; ch < 4; ch++) {
                double saa = 0, sab = 0, sbb = 0, sac = 0, sbc = 0;
                for (int i = ctx.partStart[q]; i < ctx.partStart[q + 1]; i++) {
                    int p = ctx.partTexels[i];
                    double a = (64 - ctx.texWeight[p]) / 64.0, b = ctx.texWeight[p] / 64.0, y = fit[p * 4 + ch];
                    saa += a * a; sab += a * b; sbb += b * b; sac += a * y; sbc += b * y;
                }
                double det = saa * sbb - sab * sab;
                if (Math.abs(det) > 1e-9) { e0[ch] = (sac * sbb - sbc * sab) / det; e1[ch] = (saa * sbc - sab * sac) / det; }
            }
            orderEndpoints(e0, e1);
        }
    }

    // ---------------- 位写出:void-extent ----------------

    /** 测试用:按 16 位分量写 void-extent 块。 */
    static byte[] writeVoidExtentRawForTest(int r16, int g16, int b16, int a16) {
        byte[] out = new byte[16]; writeVoidExtentRaw(out, 0, r16, g16, b16, a16); return out;
    }

    private static void writeVoidExtentRaw(byte[] out, int off, int r16, int g16, int b16, int a16) {
        // BitWriter only ORs bits in, so the block is cleared first.
        Arrays.fill(out, off, off + 16, (byte) 0);
        BitWriter w = new BitWriter(out, off);
        w.write(VOID_EXTENT_LOW12, 12); // void-extent 头
        w.write(VOID_EXTENT_EXTENT, 13); // 四个范围字段全 1
        w.write(VOID_EXTENT_EXTENT, 13);
        w.write(VOID_EXTENT_EXTENT, 13);
        w.write(VOID_EXTENT_EXTENT, 13);
        // Four 16-bit colors follow: 12+52+64 = 128 bits.
        w.write(r16, 16); w.write(g16, 16); w.write(b16, 16); w.write(a16, 16);
        if (w.position() != 128) throw new IllegalStateException("void-extent 块位数错误: " + w.position());
    }

    /** 测试用:按 8 位分量写 void-extent 块。 */
    static byte[] writeVoidExtentForTest(int r, int g, int b, int a) {
        byte[] out = new byte[16]; writeVoidExtent(out, 0, r, g, b, a); return out;
    }

    private static void writeVoidExtent(byte[] out, int off, int r, int g, int b, int a) {
        // Widens 8 bits to 16 by repeating the byte. Example: 0xAB becomes 0xABAB, and 255 becomes
        // 65535.
        writeVoidExtentRaw(out, off, (r << 8) | r, (g << 8) | g, (b << 8) | b, (a << 8) | a);
    }

    // ---------------- 位写出:单分区块 ----------------


    /** 测试用:按指定配置写单分区块。 */
    static byte[] writeBlockForTest(int mode, int cemId, int[] e0, int[] e1, int[] levels) {
        Ctx ctx = new Ctx(6);
        Candidate cand = null;
        for (Candidate c : ctx.candidates)
            if (c.mode == mode && c.cem.id == cemId) { cand = c; break; }
        if (cand == null) throw new IllegalArgumentException("blockSize=6 的候选表里没有 mode=0x" + Integer.toHexString(mode) + " CEM=" + cemId);
        if (levels.length != cand.gridW * cand.gridH) throw new IllegalArgumentException("level 个数应为 " + cand.gridW * cand.gridH);
        byte[] out = new byte[16];
        writeLdrBlock(out, 0, cand, cand.cem, e0, e1, levels);
        return out;
    }

    /** 单分区块:mode(11)+分区数-1(2)+CEM(4)+色彩序列(bit17 起)+权重序列(从 bit127 反向)。 */
    private static void writeLdrBlock(byte[] out, int off, Candidate cand, Cem cem, int[] e0, int[] e1, int[] levels) {
        Arrays.fill(out, off, off + 16, (byte) 0);
        BitWriter w = new BitWriter(out, off);
        // 11 mode bits, 2 partition-count bits and 4 CEM bits make 17, so color data starts at bit
        // 17.
        w.write(cand.mode, 11);
        w.write(0, 2); // partitioncount-1=0
        w.write(cem.id, 4);
        ColorRange cr = cand.colorRange;
        int nv = cem.nValues();
        int[] vals = new int[nv];
        // Values go per channel as (low, high) pairs; for RGB that is R0, R1, G0, G1, B0, B1.
        for (int i = 0; i < nv; i++) {
            int ch = cem.chan[i >> 1], v = (i & 1) == 0 ? e0[ch] : e1[ch];
            // e0/e1 already hold decoded values. quantOf maps each back to its index because an
            // exact match ends its search.
            vals[i] = cr.quantOf[clamp255(v)] & 0xFF; // 取存储值
        }
        BitBuf cb = new BitBuf();
        writeIseValues(cb, cr.encType, cr.bpv, vals);
        if (cb.pos != cr.bits) throw new IllegalStateException("颜色序列位数不符: " + cb.pos + " != " + cr.bits);
        if (CONFIG_BITS + cr.bits + cand.weightBits > 128) throw new IllegalStateException("块位数溢出: 17+" + cr.bits + "+" + cand.weightBits);
        for (int k = 0; k < cr.bits; k++)
            if (cb.bit(k) != 0) out[off + ((CONFIG_BITS + k) >> 3)] |= 1 << ((CONFIG_BITS + k) & 7);

        // Weight bit k goes to block bit 127-k, so color data grows upward and weight data
        // downward.
        BitBuf wb = new BitBuf();
        writeIseValues(wb, cand.encType, cand.bpv, levelStoredValues(cand, levels));
        if (wb.pos != cand.weightBits) throw new IllegalStateException("权重序列位数不符: " + wb.pos + " != " + cand.weightBits);
        for (int k = 0; k < cand.weightBits; k++) // 从块尾反向写
            if (wb.bit(k) != 0) out[off + ((127 - k) >> 3)] |= 1 << ((127 - k) & 7);
    }

    /** 多分区块:29 位头(mode/分区数/种子/base CEM)+色彩序列+权重序列(从 bit127 反向)。 */
    private static void writeMultiBlock(byte[] out, int off, Candidate cand, Cem cem, int seed, int[][] q0, int[][] q1, int[] levels) {
        Arrays.fill(out, off, off + 16, (byte) 0);
        int parts = cand.partitions;
        int baseCem = baseCemFor(cem.id, parts);
        BitWriter w = new BitWriter(out, off);
        w.write(cand.mode, 11);
        // 11 mode bits, 2 partition-count bits, 10 seed bits and 6 base CEM bits make 29.
        w.write(parts - 1, 2);
        w.write(seed & 1023, 10);
        w.write(baseCem, 6);
        if (w.position() != 29) throw new IllegalStateException("多分区配置位数错误: " + w.position());

        ColorRange cr = cand.colorRange;
        int nv = cem.nValues(), nvTotal = parts * nv;
        int[] vals = new int[nvTotal];
        int k = 0;
        for (int q = 0; q < parts; q++)
            for (int i = 0; i < nv; i++) {
                int ch = cem.chan[i >> 1], v = (i & 1) == 0 ? q0[q][ch] : q1[q][ch];
                vals[k++] = cr.quantOf[clamp255(v)] & 0xFF;
            }
        BitBuf cb = new BitBuf();
        writeIseValues(cb, cr.encType, cr.bpv, vals);
        if (cb.pos != cr.bits) throw new IllegalStateException("颜色序列位数不符: " + cb.pos + " != " + cr.bits);
        // Color bits end where the extra CEM bits begin, just below the weights. Example: a 3x3
        // grid of 0..5 (24 weight bits) with 2 partitions gets 111-12-24-2 = 73 color bits. The
        // extra CEM bits then land at 102..103 and the weights take 104..127.
        int colorDataBits = 111 - 12 - cand.weightBits - cand.extraCemBits;
        if (cb.pos > colorDataBits) throw new IllegalStateException("颜色序列放不下: " + cb.pos + " > " + colorDataBits);
        for (int i = 0; i < cb.pos; i++)
            if (cb.bit(i) != 0) out[off + ((29 + i) >> 3)] |= 1 << ((29 + i) & 7);

        // 自检:按解码器约定从写出的位解回 base/extra,CEM 推导结果必须吻合
        int readBase = ((out[off + 2] & 0xFF) >>> 7) | ((out[off + 3] & 0x1F) << 1);
        // readBase comes from bits 23..28: the top bit of byte 2 and the low five bits of byte 3.
        // The extra CEM bits are never set, because the block is cleared and color bits stop
        // before them, so they read back as 0. baseCemFor picks a base that needs none.
        int readExtra = 0;
        for (int i = 0; i < cand.extraCemBits; i++) {
            int bp = colorDataBits + 29 + i;
            readExtra |= ((out[off + (bp >> 3)] >> (bp & 7)) & 1) << i;
        }
        for (int v : deriveCems(readBase, readExtra, parts))
            if (v != cem.id) throw new IllegalStateException("写出的 CEM 位自检失败: " + v + " != " + cem.id);

        BitBuf wb = new BitBuf();
        writeIseValues(wb, cand.encType, cand.bpv, levelStoredValues(cand, levels));
        if (wb.pos != cand.weightBits) throw new IllegalStateException("权重序列位数不符: " + wb.pos + " != " + cand.weightBits);
        for (int i = 0; i < cand.weightBits; i++)
            if (wb.bit(i) != 0) out[off + ((127 - i) >> 3)] |= 1 << ((127 - i) & 7);
    }

    /** trit/quint 值组合 → 打包选择位的反查表。 */
    static final int[] TRIT_PACK;
    static final int[] QUINT_PACK;

    static {
        // There are 3^5 = 243 five-trit combinations, and each gets the first 8-bit selector that
        // decodes to it, with trit 0 as the lowest digit of the key. The check below throws if any
        // combination has no selector.
        TRIT_PACK = new int[243]; Arrays.fill(TRIT_PACK, -1);
        for (int t = 0; t < 256; t++) {
            int[] tr = decodeTritSelector(t);
            int key = tr[0] + tr[1] * 3 + tr[2] * 9 + tr[3] * 27 + tr[4] * 81;
            if (TRIT_PACK[key] < 0) TRIT_PACK[key] = t;
        }
        for (int i = 0; i < TRIT_PACK.length; i++) if (TRIT_PACK[i] < 0) throw new IllegalStateException("T 反查表缺项 " + i);

        // There are 5^3 = 125 three-quint combinations among 128 selectors; the first match is
        // kept.
        QUINT_PACK = new int[125]; Arrays.fill(QUINT_PACK, -1);
        for (int q = 0; q < 128; q++) {
            int[] qv = decodeQuintSelector(q);
            int key = qv[0] + qv[1] * 5 + qv[2] * 25;
            if (QUINT_PACK[key] < 0) QUINT_PACK[key] = q;
        }
        for (int i = 0; i < QUINT_PACK.length; i++) if (QUINT_PACK[i] < 0) throw new IllegalStateException("Q 反查表缺项 " + i);
    }

    private static void writeIseValues(BitBuf w, int encType, int bpv, int[] stored) {
        int n = stored.length, mask = (1 << bpv) - 1;
        if (encType == ENC_JUST_BITS) {
            for (int i = 0; i < n; i++) w.write(stored[i] & mask, bpv);
            return;
        }
        boolean trit = encType == ENC_TRIT;
        int group = trit ? 5 : 3;
        // Each value's low bits are followed by its share of the packed selector. Trits take
        // 2,2,1,2,1 bits (8 in all) and quints take 3,2,2 (7 in all).
        int[] tbitsFull = trit ? new int[] {2, 2, 1, 2, 1} : new int[] {3, 2, 2};
        int[] tshiftFull = trit ? new int[] {0, 2, 4, 5, 7} : new int[] {0, 3, 5};
        int tableSize = trit ? TRIT_PACK.length : QUINT_PACK.length;
        for (int i = 0; i < n; i += group) {
            int k = Math.min(group, n - i);
            int key = 0, mul = 1;
            for (int j = 0; j < group; j++) {
                // A short final group pads the missing digits with 0 and writes only the first k
                // shares, giving the rounded-up length from encodingBitLength. Example: 4 trit
                // values write 2+2+1+2 = 7 selector bits.
                int v = j < k ? stored[i + j] : 0;
                key += (v >> bpv) * mul;
                mul *= trit ? 3 : 5;
            }
            // This can only happen when a stored value's high part exceeds 2 for trits or 4 for
            // quints.
            if (key >= tableSize) throw new IllegalStateException("T/Q 查表越界: " + key);
            int tq = trit ? TRIT_PACK[key] : QUINT_PACK[key];
            for (int j = 0; j < k; j++) {
                w.write(stored[i + j] & mask, bpv);
                int nb = tbitsFull[j];
                w.write((tq >> tshiftFull[j]) & ((1 << nb) - 1), nb);
            }
        }
    }

    /** 权重级别 → ISE 存储值。 */
    private static int[] levelStoredValues(Candidate cand, int[] levels) {
        int n = cand.gridW * cand.gridH;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = cand.levelTable.stored[levels[i]];
        return out;
    }

    // ---------------- ISE 色彩 / 权重值反量化 ----------------

    /** trit 色彩反量化:a 为最低位扩展,c/b 为 trit 混入系数。 */
    static int tritDecodeColor(int T, int val, int nb) {
        int a = (val & 1) * 0x1FF;
        int x = val >> 1, c, b;
        switch (nb) {
            case 1: c = 204; b = 0; break;
            case 2: c = 93; b = (x << 8) | (x << 4) | (x << 2) | (x << 1); break;
            case 3: c = 44; b = (x << 7) | (x << 2) | x; break;
            case 4: c = 22; b = (x << 6) | x; break;
            case 5: c = 11; b = (x << 5) | (x >> 2); break;
            case 6: c = 5; b = (x << 4) | (x >> 4); break;
            default: throw new IllegalStateException("非法 trit 颜色位宽 " + nb);
        }
        int t = T * c + b;
        t ^= a;
        return ((a & 0x80) | (t >>> 2)) & 0xFF;
    }

    static int quintDecodeColor(int Q, int val, int nb) {
        int a = (val & 1) * 0x1FF;
        int x = val >> 1, c, b;
        switch (nb) {
            case 1: c = 113; b = 0; break;
            case 2: c = 54; b = (x << 8) | (x << 3) | (x << 2); break;
            case 3: c = 26; b = (x << 7) | (x << 1) | (x >> 1); break;
            case 4: c = 13; b = (x << 6) | (x >> 1); break;
            case 5: c = 6; b = (x << 5) | (x >> 3); break;
            default: throw new IllegalStateException("非法 quint 颜色位宽 " + nb);
        }
        int t = Q * c + b;
        t ^= a;
        return ((a & 0x80) | (t >>> 2)) & 0xFF;
    }

    // ---------------- ISE 权重值反量化 ----------------

    /** trit 权重反量化;bits=0 时直接查表。 */
    private static int tritDecodeWeight(int T, int val, int nb) {
        // With no low bits, the trit alone picks one of three fixed weights before fixup.
        if (nb == 0) return new int[] {0, 32, 63}[T];
        int a = (val & 1) * 0x7F;
        int x = val >> 1, c, b;
        switch (nb) {
            case 1: c = 50; b = 0; break;
            case 2: c = 23; b = (x << 6) | (x << 2) | x; break;
            case 3: c = 11; b = (x << 5) | x; break;
            default: throw new IllegalStateException("非法 trit 位宽 " + nb);
        }
        int t = T * c + b;
        t ^= a;
        return (a & 0x20) | (t >>> 2);
    }

    private static int quintDecodeWeight(int Q, int val, int nb) {
        if (nb == 0) return new int[] {0, 16, 32, 47, 63}[Q];
        int a = (val & 1) * 0x7F;
        int c, b;
        switch (nb) {
            case 1: c = 28; b = 0; break;
            case 2: c = 13; b = ((val >> 1) << 6) | ((val >> 1) << 1); break;
            default: throw new IllegalStateException("非法 quint 位宽 " + nb);
        }
        int t = Q * c + b;
        t ^= a;
        return (a & 0x20) | (t >>> 2);
    }

    // ---------------- trit/quint 选择位解码 ----------------

    private static int bitsRange(int v, int lo, int hi) { return (v >>> lo) & ((1 << (hi - lo + 1)) - 1); }

    private static int bitAt(int v, int b) { return (v >>> b) & 1; }

    /** 把 8 位 trit 选择位解为 5 个 trit。 */
    static int[] decodeTritSelector(int tt) {
        int[] tr = new int[5];
        int c;
        if (bitsRange(tt, 2, 4) == 7) {
            c = (bitsRange(tt, 5, 7) << 2) | bitsRange(tt, 0, 1);
            tr[3] = 2; tr[4] = 2;
        } else {
            c = bitsRange(tt, 0, 4);
            if (bitsRange(tt, 5, 6) == 3) { tr[4] = 2; tr[3] = bitAt(tt, 7); }
            else { tr[4] = bitAt(tt, 7); tr[3] = bitsRange(tt, 5, 6); }
        }
        if (bitsRange(c, 0, 1) == 3) { tr[2] = 2; tr[1] = bitAt(c, 4); tr[0] = (bitAt(c, 3) << 1) | (bitAt(c, 2) & (1 - bitAt(c, 3))); }
        else if (bitsRange(c, 2, 3) == 3) { tr[2] = 2; tr[1] = 2; tr[0] = bitsRange(c, 0, 1); }
        else { tr[2] = bitAt(c, 4); tr[1] = bitsRange(c, 2, 3); tr[0] = (bitAt(c, 1) << 1) | (bitAt(c, 0) & (1 - bitAt(c, 1))); }
        return tr;
    }

    /** 把 7 位 quint 选择位解为 3 个 quint。 */
    static int[] decodeQuintSelector(int qq) {
        int[] q = new int[3];
        int c;
        if (bitsRange(qq, 1, 2) == 3 && bitsRange(qq, 5, 6) == 0) {
            q[0] = 4; q[1] = 4;
            q[2] = (bitAt(qq, 0) << 2) | ((bitAt(qq, 4) & (1 - bitAt(qq, 0))) << 1) | (bitAt(qq, 3) & (1 - bitAt(qq, 0)));
            return q;
        } else if (bitsRange(qq, 1, 2) == 3) {
            q[2] = 4; c = (bitsRange(qq, 3, 4) << 3) | (((~bitsRange(qq, 5, 6)) & 3) << 1) | bitAt(qq, 0);
        } else { q[2] = bitsRange(qq, 5, 6); c = bitsRange(qq, 0, 4); }
        if (bitsRange(c, 0, 2) == 5) { q[1] = 4; q[0] = bitsRange(c, 3, 4); }
        else { q[1] = bitsRange(c, 3, 4); q[0] = bitsRange(c, 0, 2); }
        return q;
    }

    // ---------------- 块型号解析 ----------------

    /** 返回 {网格宽, 网格高, 最大权重, 布局号},保留/非法模式返回 null。 */
    static int[] parseBlockMode(int mode) {
        if ((mode & 0x1FF) == 0x1FC) return null;      // void-extent
        if ((mode & 0xF) == 0) return null;            // 保留
        if ((mode & 0x3) == 0 && (mode & 0x1C0) == 0x1C0) return null; // 保留
        int layout;
        if ((mode & 0x1) == 0 && (mode & 0x2) == 0) {
            if ((mode & 0x100) != 0) {
                if ((mode & 0x80) != 0) {
                    if ((mode & 0x40) != 0) return null;      // 保留
                    layout = (mode & 0x20) != 0 ? 8 : 7;
                } else layout = 9;
            } else layout = (mode & 0x80) != 0 ? 6 : 5;
        } else {
            if ((mode & 0x8) != 0) {
                if ((mode & 0x4) != 0) {
                    layout = (mode & 0x100) != 0 ? 4 : 3;
                } else layout = 2;
            } else layout = (mode & 0x4) != 0 ? 1 : 0;
        }
        // The range index r joins bit 4 with two low bits whose position depends on the layout,
        // and only 2..7 are legal. Example: mode 260 (0x104) gives layout 9, r=2 and a=0, which is
        // a 6x6 grid with weights 0..1.
        int r = ((mode & 0x10) >> 4) | (layout < 5 ? ((mode & 0x3) << 1) : ((mode & 0xC) >> 1));
        if (r < 2 || r > 7) return null;
        int a = (mode >> 5) & 3, b = (mode >> 7) & 3, w, h;
        switch (layout) {
            case 0: w = b + 4; h = a + 2; break;
            case 1: w = b + 8; h = a + 2; break;
            case 2: w = a + 2; h = b + 8; break;
            case 3: w = a + 2; h = ((mode >> 7) & 1) + 6; break;
            case 4: w = ((mode >> 7) & 1) + 2; h = a + 2; break;
            case 5: w = 12; h = a + 2; break;
            case 6: w = a + 2; h = 12; break;
            case 7: w = 6; h = 10; break;
            case 8: w = 10; h = 6; break;
            case 9: w = a + 6; h = ((mode >> 9) & 3) + 6; break;
            default: return null;
        }
        // Bit 9 selects the high-precision weight ranges, except in layout 9, where bits 9..10
        // hold the grid height.
        boolean p = layout != 9 && (mode & 0x200) != 0;
        int[] ranges = p ? new int[] {9, 11, 15, 19, 23, 31} : new int[] {1, 2, 3, 4, 5, 7};
        return new int[] {w, h, ranges[r - 2], layout};
    }

    static int extraCemBits(int partitions) {
        switch (partitions) {
            case 2: return 2;
            case 3: return 5;
            case 4: return 8;
            default: return 0;
        }
    }

    /** 4x4 对称矩阵上三角项序:(0,0)0 (0,1)1 (0,2)2 (0,3)3 (1,1)4 (1,2)5 (1,3)6 (2,2)7 (2,3)8 (3,3)9。 */
    private static final int[] TRI_I = {0, 0, 0, 0, 1, 1, 1, 2, 2, 3};
    private static final int[] TRI_J = {0, 1, 2, 3, 1, 2, 3, 2, 3, 3};

    static int[] deriveCems(int baseCem, int extraCem, int partitions) {
        int[] cems = new int[partitions];
        int baseMode = baseCem & 3;
        if (partitions == 1) { cems[0] = baseCem; return cems; }
        if (baseMode != 0) {
            // The extra bits sit above the six base bits. After the two class bits are dropped,
            // one flag per partition comes first, then two mode bits per partition.
            int cem = (extraCem << 6) | baseCem;
            cem >>= 2;
            boolean[] contract = new boolean[partitions];
            for (int i = 0; i < partitions; i++, cem >>= 1) contract[i] = (cem & 1) != 0;
            int[] modes = new int[partitions];
            for (int i = 0; i < partitions; i++, cem >>= 2) modes[i] = cem & 3;
            // In Java '-' binds tighter than '<<', so this is ((baseMode - 1 + flag) << 2) | mode.
            for (int i = 0; i < partitions; i++) cems[i] = (baseMode - (contract[i] ? 0 : 1) << 2) | modes[i];
        } else {
            int v = baseCem >> 2;
            for (int i = 0; i < partitions; i++) cems[i] = v;
        }
        return cems;
    }

    /** 由 CEM 推导多分区的 6 位 base CEM,并用 deriveCems 自检。 */
    static int baseCemFor(int cemId, int partitions) {
        // Example: CEM 8 with 2 partitions has class 2 and flags at bits 2..3, giving base 14,
        // which derives back to 8 for both partitions. CEM 0 has flag 0 and class 1, giving base
        // 1.
        int cFlag = cemId != 0 ? 1 : 0, baseMode = (cemId >> 2) + (cemId == 0 ? 1 : 0), cBits = 0;
        for (int i = 0; i < partitions; i++) if (cFlag != 0) cBits |= 1 << (i + 2);
        int base = baseMode | cBits;
        for (int v : deriveCems(base, 0, partitions))
            if (v != cemId) throw new IllegalStateException("base_cem 推导自检失败: cem=" + cemId + " n=" + partitions);
        return base;
    }

    /** 打印指定块尺寸的候选配置表(调试用)。 */
    static void printConfigTable(int blockSize) {
        Ctx ctx = new Ctx(blockSize);
        System.out.println("blockSize=" + blockSize + " 候选(模式 x CEM 组合,共 " + ctx.candidates.length + " 个):");
        System.out.println("  mode   网格   权重范围 权重编码 权重位 颜色位 CEM                 端点范围    锐度档");
        int lastMode = -1;
        for (Candidate c : ctx.candidates) {
            if (c.mode != lastMode) {
                System.out.println("  -------------------------------------------------------------------------");
                lastMode = c.mode;
            }
            System.out.printf("  0x%03X  %dx%-2d  0..%-3d  %-7s  %-5d  %-5d  %-18s  0..%-4d (%dbit) %d%n",
                    c.mode, c.gridW, c.gridH, c.maxWeight,
                    (c.encType == ENC_JUST_BITS ? "bits" : c.encType == ENC_TRIT ? "trit+" : "quint+") + c.bpv,
                    c.weightBits, 111 - c.weightBits, c.cem.name, c.colorRange.maxVal, c.colorRange.bpv, c.sharpRank);
        }
    }

    /** 多分区候选:{mode, 网格宽, 网格高, 最大权重, 分区数}。 */
    private static final int[][] MULTI_CANDIDATE_SRC = {
            {431, 3, 3, 5, 2},
            {942, 3, 3, 15, 2},
            {81, 4, 4, 2, 2},
            {82, 4, 4, 4, 2},
            {305, 6, 3, 2, 2},
            {260, 6, 6, 1, 2},
            {241, 5, 5, 2, 2},
            {431, 3, 3, 5, 3},
            {81, 4, 4, 2, 3}
    };

    /** 返回种子序列 0..n-1。 */
    static int[] makeSeeds(int n) {
        int[] s = new int[n]; for (int i = 0; i < n; i++) s[i] = i; return s;
    }

    /** 单分区候选:{mode, 网格宽, 网格高, 最大权重}。 */
    private static final int[][] CANDIDATE_SRC = {
            {260, 6, 6, 1}, {264, 6, 6, 3}, {111, 5, 6, 5}, {355, 6, 5, 5}, {243, 5, 5, 7},
            {578, 4, 4, 15}, {322, 6, 4, 3}, {595, 4, 4, 31}, {942, 3, 3, 15},
            {959, 3, 3, 31}, {958, 3, 3, 19},
            {241, 5, 5, 2}, {67, 4, 4, 5}, {82, 4, 4, 4}, {291, 6, 3, 5},
            {179, 5, 3, 7}, {785, 6, 2, 11}, {531, 4, 2, 31}, {863, 2, 4, 31},
            {831, 2, 3, 31}, {210, 5, 4, 4}, {114, 4, 5, 4}, {643, 5, 2, 23},
            {879, 2, 5, 23}, {561, 4, 3, 11}, {541, 2, 6, 11},
            {101, 8, 5, 1}, {69, 8, 4, 1}, {53, 8, 3, 2}, {325, 10, 4, 1}, {293, 10, 3, 1},
            {36, 12, 3, 1}
    };

    /** 按块尺寸生成的候选表与编码工作区。 */
    private static final class Ctx {
        // 单块工作区
        final int[] tex;
        final int[] fit;
        final double[] target;
        final double[] resid;
        final double[] grid;
        final int[] texWeight;
        final int[] curLevels, curLevelsBest, bestLevels;
        final double[] ftE0 = new double[4], ftE1 = new double[4];
        final double[] curE0 = new double[4], curE1 = new double[4], initE0 = new double[4], initE1 = new double[4];
        final double[] bestE0 = new double[4], bestE1 = new double[4];
        final int[] q0 = new int[4], q1 = new int[4], curQ0 = new int[4], curQ1 = new int[4], ep0 = new int[4], ep1 = new int[4], bestQ0 = new int[4], bestQ1 = new int[4];
        final Candidate[] candidates, multiCandidates;
        final long[] screenSse, multiScreenSse;
        final int[] multiScreenSeed;
        final int[][] seedPatterns; // [seed*4+parts]
        final int[] partOf, partStart, partTexels, clusterCount;
        final long[] seedScores = new long[SEEDS.length * 4]; // [seed*4+parts],parts=2..3
        final double[] pcaSum = new double[4 * 4], pcaAcc = new double[4 * 10], pcaCov = new double[10], pcaVec = new double[4], pcaTmp = new double[4];
        final double[][] me0 = new double[4][4], me1 = new double[4][4], mcur0 = new double[4][4], mcur1 = new double[4][4];
        final int[][] mq0 = new int[4][4], mq1 = new int[4][4], mcurQ0 = new int[4][4], mcurQ1 = new int[4][4], mbestQ0 = new int[4][4], mbestQ1 = new int[4][4];
        final int[][] mep0 = new int[4][], mep1 = new int[4][]; // 各分区解码后的端点(evaluateMulti)
        final double[][] clusterSum, clusterSum2;
        Candidate multiCand;
        int multiParts, multiSeed;
        int multiSeedBest; // 最优多分区的种子
        long lastMultiSse = Long.MAX_VALUE;
        int gsSweeps = GS_SWEEPS;
        Cem cem; // 当前块 CEM
        Candidate bestCand; // 当前最优候选;bestE/bestQ/bestLevels 为其拟合值
        long bestSse;
        Ctx(int blockSize) {
            int texels = blockSize * blockSize;
            // Grid buffers hold 64 points; the largest grid in the tables has 40.
            tex = new int[texels * 4]; fit = new int[texels * 4]; target = new double[texels]; resid = new double[texels]; grid = new double[64]; texWeight = new int[texels]; curLevels = new int[64]; curLevelsBest = new int[64]; bestLevels = new int[64];
            Candidate[] all = new Candidate[CANDIDATE_SRC.length * 4], mall = new Candidate[MULTI_CANDIDATE_SRC.length * 4];
            int count = 0, mcount = 0;
            for (int[] src : CANDIDATE_SRC) {
                int mode = src[0];
                int[] info = parseBlockMode(mode);
                if (info == null) throw new IllegalStateException("候选模式非法: 0x" + Integer.toHexString(mode));
                if (info[0] != src[1] || info[1] != src[2] || info[2] != src[3]) throw new IllegalStateException("候选表与实际块模式不符: 0x" + Integer.toHexString(mode));
                // Small block sizes therefore get fewer candidates.
                if (info[0] > blockSize || info[1] > blockSize) continue; // 网格大于块尺寸
                int n = info[0] * info[1];
                Encoding enc = createEncoding(info[2]);
                int wbits = encodingBitLength(enc.type, enc.bits, n);
                // With 17 header bits, 24..96 weight bits leave 15..87 color bits.
                if (wbits < MIN_WEIGHT_BITS || wbits > MAX_WEIGHT_BITS) throw new IllegalStateException("候选权重位数越界: " + wbits);
                // 128 minus the 17 header bits.
                int avail = 111 - wbits;
                LevelTable lt = new LevelTable(info[2]);
                int gridW = info[0], gridH = info[1];
                Interp interp = new Interp(blockSize, gridW, gridH);
                for (Cem cem : ALL_CEMS) {
                    int nv = cem.nValues();
                    // Skips CEMs for which even the coarsest range 0..5 (13 bits per 5 values)
                    // does not fit.
                    if ((nv * 13 + 4) / 5 > avail) continue;
                    ColorRange cr = colorRangeFor(nv, avail);
                    all[count++] = new Candidate(mode, blockSize, gridW, gridH, info[2], wbits, enc.type, enc.bits, 1, cem, cr, lt, interp);
                }
            }
            for (int[] src : MULTI_CANDIDATE_SRC) {
                int mode = src[0], parts = src[4];
                int[] info = parseBlockMode(mode);
                if (info == null || info[0] != src[1] || info[1] != src[2] || info[2] != src[3]) throw new IllegalStateException("多分区候选表有误: 0x" + Integer.toHexString(mode));
                if (info[0] > blockSize || info[1] > blockSize) continue;
                int n = info[0] * info[1];
                Encoding enc = createEncoding(info[2]);
                int wbits = encodingBitLength(enc.type, enc.bits, n);
                if (wbits < MIN_WEIGHT_BITS || wbits > MAX_WEIGHT_BITS) throw new IllegalStateException("多分区权重位数越界: " + wbits);
                // 多分区色彩位 = 111 - 12 - extra CEM 位 - 权重位
                int avail = 99 - extraCemBits(parts) - wbits;
                LevelTable lt = new LevelTable(info[2]);
                int gridW = info[0], gridH = info[1];
                Interp interp = new Interp(blockSize, gridW, gridH);
                for (Cem cem : ALL_CEMS) {
                    int nvTotal = cem.nValues() * parts;
                    // 色彩值总数不超过 18
                    if (nvTotal > 18 || (nvTotal * 13 + 4) / 5 > avail) continue;
                    ColorRange cr = colorRangeFor(nvTotal, avail);
                    mall[mcount++] = new Candidate(mode, blockSize, gridW, gridH, info[2], wbits, enc.type, enc.bits, parts, cem, cr, lt, interp);
                }
            }
            multiCandidates = Arrays.copyOf(mall, mcount);
            if (count == 0) throw new IllegalStateException("blockSize=" + blockSize + " 没有可用候选配置");
            candidates = Arrays.copyOf(all, count);
            screenSse = new long[count];
            multiScreenSse = new long[mcount];
            multiScreenSeed = new int[mcount];
            seedPatterns = new int[SEEDS.length * 4][];
            for (int si = 0; si < SEEDS.length; si++)
                for (int parts = 2; parts <= 3; parts++) {
                    int[] pat = new int[texels];
                    // Only block sizes 4 and 5 count as small (16 and 25 texels).
                    boolean small = isSmallBlock(blockSize);
                    for (int y = 0; y < blockSize; y++)
                        for (int x = 0; x < blockSize; x++)
                            pat[y * blockSize + x] = selectPartition(SEEDS[si], x, y, parts, small);
                    seedPatterns[si * 4 + parts] = pat;
                }
            partOf = new int[texels]; partStart = new int[5]; partTexels = new int[texels];
            clusterSum = new double[4][4]; clusterSum2 = new double[4][4]; clusterCount = new int[4];
        }
    }

    private static final int VOID_EXTENT_LOW12 = 0xDFC,
                             VOID_EXTENT_EXTENT = 0x1FFF;

    static boolean ENABLE_MULTI = true; // 多分区总开关
    static boolean FORCE_CEM12 = false; // 强制使用 CEM12

    /** 锐度档不同时的 SSE 容差比例;0=只比 SSE。 */
    static double SHARP_SSE_BIAS = 0.0;

    static boolean isSmallBlock(int blockSize) { return blockSize * blockSize < 32; }

    public static final int CONFIG_BITS = 17, MIN_WEIGHT_BITS = 24, MAX_WEIGHT_BITS = 96;
    private static final int ENC_JUST_BITS = 0, ENC_TRIT = 1, ENC_QUINT = 2;
    private static final int REFINE_TOP = 8;
    private static final double SCREEN_SLACK = 0.35;
    private static final int SCREEN_ITERATIONS = 1;
    private static final int SCREEN_SWEEPS = 2;
    static double MULTI_GATE = 0.9;

    /** 分区种子哈希。 */
    static int hash52(int p) {
        p ^= p >>> 15; p -= p << 17; p += p << 7; p += p << 4;
        p ^= p >>> 5; p += p << 16; p ^= p >>> 7; p ^= p >>> 3;
        p ^= p << 6; p ^= p >>> 17;
        return p;
    }

    /** ASTC 分区选择:返回 (x,y) 在给定种子与分区数下所属的分区。 */
    static int selectPartition(int seed, int x, int y, int partitionCount, boolean smallBlock) {
        if (partitionCount == 1) return 0;
        // Small blocks double their coordinates before hashing.
        if (smallBlock) { x <<= 1; y <<= 1; }
        // Each partition count uses its own 1024-seed range of hash input.
        int s = seed + (partitionCount - 1) * 1024;
        int rnum = hash52(s);
        int s1 = rnum & 0xF, s2 = (rnum >>> 4) & 0xF, s3 = (rnum >>> 8) & 0xF, s4 = (rnum >>> 12) & 0xF;
        int s5 = (rnum >>> 16) & 0xF, s6 = (rnum >>> 20) & 0xF, s7 = (rnum >>> 24) & 0xF, s8 = (rnum >>> 28) & 0xF;
        int s9 = (rnum >>> 18) & 0xF, s10 = (rnum >>> 22) & 0xF, s11 = (rnum >>> 26) & 0xF, s12 = ((rnum >>> 30) | (rnum << 2)) & 0xF;
        s1 *= s1; s2 *= s2; s3 *= s3; s4 *= s4; s5 *= s5; s6 *= s6; s7 *= s7; s8 *= s8; s9 *= s9; s10 *= s10; s11 *= s11; s12 *= s12;
        int sh1, sh2;
        if ((s & 1) != 0) {
            sh1 = (s & 2) != 0 ? 4 : 5;
            sh2 = (partitionCount == 3 ? 6 : 5);
        } else {
            sh1 = (partitionCount == 3 ? 6 : 5);
            sh2 = (s & 2) != 0 ? 4 : 5;
        }
        int sh3 = (s & 0x10) != 0 ? sh1 : sh2;
        s1 >>>= sh1; s2 >>>= sh2; s3 >>>= sh1; s4 >>>= sh2; s5 >>>= sh1; s6 >>>= sh2;
        s7 >>>= sh1; s8 >>>= sh2; s9 >>>= sh3; s10 >>>= sh3; s11 >>>= sh3; s12 >>>= sh3;
        int a = s1 * x + s2 * y + (rnum >>> 14),
            b = s3 * x + s4 * y + (rnum >>> 10),
            c = s5 * x + s6 * y + (rnum >>> 6),
            d = s7 * x + s8 * y + (rnum >>> 2);
        a &= 0x3F; b &= 0x3F; c &= 0x3F; d &= 0x3F;
        // Unused partitions are zeroed so the result stays below partitionCount. Ties go to the
        // lower partition.
        if (partitionCount < 4) d = 0;
        if (partitionCount < 3) c = 0;
        return a >= b && a >= c && a >= d ? 0 : b >= c && b >= d ? 1 : c >= d ? 2 : 3;
    }

    // ---------------- 位写入工具 ----------------

    /** 直接写入 16 字节块的位写入器,超出 128 位的部分丢弃。 */
    private static final class BitWriter {
        private int pos;
        private final byte[] buf;
        private final int off;

        BitWriter(byte[] buf, int off) { this.buf = buf; this.off = off; }

        void write(int value, int nbits) {
            for (int i = 0; i < nbits; i++) {
                int p = pos + i;
                // Bits past 128 are dropped, but pos still advances, so callers that check
                // position() see the overflow.
                if (p >= 128) break;
                // Bits are only ORed in, so the target bytes must be cleared first.
                if (((value >>> i) & 1) != 0) buf[off + (p >> 3)] |= 1 << (p & 7);
            }
            pos += nbits;
        }

        int position() { return pos; }
    }

    /** 128 位缓冲(两个 long)。 */
    private static final class BitBuf {
        long hi;
        long lo;
        int pos;

        void reset() { lo = 0; hi = 0; pos = 0; }

        void write(int value, int nbits) {
            for (int i = 0; i < nbits; i++) {
                if (((value >>> i) & 1) != 0) {
                    int p = pos + i;
                    // Only a set bit past 128 throws; zero bits just advance pos.
                    if (p >= 128) throw new IllegalStateException("位缓冲越界: " + p);
                    if (p < 64) lo |= 1L << p;
                    else hi |= 1L << (p - 64);
                }
            }
            pos += nbits;
        }

        int bit(int k) {
            if (k < 64) return (int) ((lo >>> k) & 1L);
            return (int) ((hi >>> (k - 64)) & 1L);
        }
    }

    // ---------------- 多分区与调参 ----------------
    static int[] SEEDS = makeSeeds(64);

    static int MULTI_TOP_SEEDS = 5, MULTI_REFINE = 3;
    static int GS_SWEEPS = 4;
    static int FIT_ITERATIONS = 3;
    static int MIN_COLOR_RANGE = 0;
    static double FLAT_PRECISION_BIAS = 0.0;
    static long SMOOTH_SSE = 9216L;
    static boolean DBG = false;
    static long dbgBlocks, dbgSse1Sum, dbgClusterSum, dbgGatePass, dbgSseMSum, dbgMultiWin;

}
