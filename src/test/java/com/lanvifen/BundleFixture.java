package com.lanvifen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Builds small AssetBundles the way Unity lays them out: UnityFS, serialized files with type trees. */
final class BundleFixture {
    static final String KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
    static final String OTHER_KEY = "ff0102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
    /** Offsets of Unity's common string table used here (../shared/unity-common-strings.tsv). */
    private static final Map<String, Integer> COMMON = Map.ofEntries(Map.entry("Array", 49), Map.entry("Base", 55), Map.entry("bool", 76), Map.entry("char", 81), Map.entry("data", 106), Map.entry("int", 222), Map.entry("m_Name", 427), Map.entry("m_Script", 490), Map.entry("size", 795), Map.entry("string", 840), Map.entry("TextAsset", 847), Map.entry("Texture2D", 874), Map.entry("TypelessData", 894), Map.entry("UInt64", 921), Map.entry("UInt8", 928), Map.entry("unsigned int", 934));
    private static final String[] TEXT_TREE = {"0 TextAsset Base -1 0 0", "S1 m_Name", "S1 m_Script"};
    private static final String[] TEXTURE_TREE = {"0 Texture2D Base -1 0 0", "S1 m_Name", "1 int m_Width 4 0 0", "1 int m_Height 4 0 0", "1 int m_TextureFormat 4 0 0", "1 bool m_IsReadable 1 0 16384", "1 TypelessData image~data -1 1 16384", "2 int size 4 0 0", "2 UInt8 data 1 0 0", "1 StreamingInfo m_StreamData -1 0 0", "2 UInt64 offset 8 0 0", "2 unsigned~int size 4 0 0", "S2 path"};

    /** One object: its class and its fields in tree order (String, Integer, Boolean, Long, byte[]). */
    static Object[] textAsset(String name, byte[] script) { return new Object[]{49, name, script}; }
    static Object[] texture(String name, int format, int w, int h, byte[] image, long streamOffset, int streamSize, String path) { return new Object[]{28, name, w, h, format, true, image, streamOffset, streamSize, path}; }

    static byte[] encrypt(byte[] plain, String key) throws Exception {
        byte[] k = new byte[32], iv = new byte[16];
        for (int i = 0; i < 32; i++) k[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        for (int i = 0; i < 16; i++) iv[i] = (byte) (0x40 + i * 7);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        byte[] ct = c.doFinal(plain), r = Arrays.copyOf(iv, 16 + ct.length);
        System.arraycopy(ct, 0, r, 16, ct.length);
        return r;
    }

    /** A serialized file (version 17 to 22) holding the objects, each starting on an 8-byte bound. */
    static byte[] serialized(int version, boolean big, Object[]... objects) {
        ByteOrder order = big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        ByteBuffer meta = ByteBuffer.allocate(1 << 16).order(order);
        int header = version >= 22 ? 48 : 20;
        meta.position(header);
        meta.put("2019.4.40f1\0".getBytes(StandardCharsets.US_ASCII)).putInt(13).put((byte) 1).putInt(2);
        for (String[] tree : new String[][]{TEXT_TREE, TEXTURE_TREE}) {
            meta.putInt(tree == TEXT_TREE ? 49 : 28).put((byte) 0).putShort((short) -1).put(new byte[16]);
            List<String> nodes = new ArrayList<>();
            for (String n : tree) {
                if (!n.startsWith("S")) { nodes.add(n); continue; }
                int level = n.charAt(1) - '0';
                String name = n.substring(3);
                nodes.addAll(List.of(level + " string " + name + " -1 0 0", (level + 1) + " Array Array -1 1 16384", (level + 2) + " int size 4 0 0", (level + 2) + " char data 1 0 0"));
            }
            ByteArrayOutputStream strings = new ByteArrayOutputStream();
            meta.putInt(nodes.size());
            int sizeAt = meta.position();
            meta.putInt(0);
            for (String n : nodes) {
                String[] p = n.split(" ");
                meta.putShort((short) 1).put((byte) Integer.parseInt(p[0])).put((byte) Integer.parseInt(p[4]));
                for (String s : new String[]{p[1], p[2]}) {
                    s = s.replace('~', ' ');
                    Integer common = COMMON.get(s);
                    if (common != null) meta.putInt(common | 0x80000000);
                    else { meta.putInt(strings.size()); strings.writeBytes((s + "\0").getBytes(StandardCharsets.US_ASCII)); }
                }
                meta.putInt(Integer.parseInt(p[3])).putInt(0).putInt(Integer.parseInt(p[5]));
                if (version >= 19) meta.putLong(0);
            }
            meta.putInt(sizeAt, strings.size()).put(strings.toByteArray());
            if (version >= 21) meta.putInt(0);
        }
        ByteBuffer data = ByteBuffer.allocate(1 << 20).order(order);
        meta.putInt(objects.length);
        for (int i = 0; i < objects.length; i++) {
            while (data.position() % 8 != 0) data.put((byte) 0);
            int start = data.position();
            for (int f = 1; f < objects[i].length; f++) put(data, objects[i][f]);
            while (meta.position() % 4 != 0) meta.put((byte) 0);
            meta.putLong(i + 1);
            if (version >= 22) meta.putLong(start); else meta.putInt(start);
            meta.putInt(data.position() - start).putInt((Integer) objects[i][0] == 49 ? 0 : 1);
        }
        meta.putInt(0).putInt(0);
        if (version >= 20) meta.putInt(0);
        meta.put((byte) 0);
        int dataOffset = (meta.position() + 15) / 16 * 16, size = dataOffset + data.position();
        byte[] r = Arrays.copyOf(meta.array(), size);
        System.arraycopy(data.array(), 0, r, dataOffset, data.position());
        ByteBuffer h = ByteBuffer.wrap(r);
        h.putInt(0, meta.position() - header).putInt(8, version).put(16, (byte) (big ? 1 : 0));
        if (version >= 22) h.putInt(20, meta.position() - header).putLong(24, size).putLong(32, dataOffset);
        else h.putInt(4, size).putInt(12, dataOffset);
        return r;
    }

    private static void put(ByteBuffer b, Object v) {
        if (v instanceof String) v = ((String) v).getBytes(StandardCharsets.UTF_8);
        if (v instanceof byte[]) { b.putInt(((byte[]) v).length).put((byte[]) v); while (b.position() % 4 != 0) b.put((byte) 0); }
        else if (v instanceof Integer) b.putInt((Integer) v);
        else if (v instanceof Long) b.putLong((Long) v);
        else { b.put((byte) 1); while (b.position() % 4 != 0) b.put((byte) 0); }
    }

    /**
     * A UnityFS bundle of nodes {path, bytes, flags}: blocks of 4 KiB (LZMA: one block), compressed by
     * type (0 none, 1 LZMA, 2 LZ4), blocks info LZ4HC-packed, at the front or at the end.
     */
    static byte[] bundle(int version, int type, boolean infoAtEnd, Object[]... nodes) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer info = ByteBuffer.allocate(1 << 16);
        info.put(new byte[16]);
        for (Object[] n : nodes) data.writeBytes((byte[]) n[1]);
        byte[] all = data.toByteArray();
        int chunk = type == 1 ? all.length : 4096, count = (all.length + chunk - 1) / chunk;
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        info.putInt(count);
        for (int p = 0; p < all.length; p += chunk) {
            byte[] raw = Arrays.copyOfRange(all, p, Math.min(all.length, p + chunk));
            byte[] c = type == 1 ? LzmaEncode.compress(raw, raw.length, new int[]{3, 0, 2, 1 << 16}) : type == 2 ? Lz4Compress.compress(raw, raw.length) : raw;
            info.putInt(raw.length).putInt(c.length).putShort((short) (type == 2 ? 3 : type));
            blocks.writeBytes(c);
        }
        info.putInt(nodes.length);
        long offset = 0;
        for (Object[] n : nodes) {
            info.putLong(offset).putLong(((byte[]) n[1]).length).putInt((Integer) n[2]).put((n[0] + "\0").getBytes(StandardCharsets.UTF_8));
            offset += ((byte[]) n[1]).length;
        }
        byte[] rawInfo = Arrays.copyOf(info.array(), info.position()), packed = Lz4Compress.compress(rawInfo, rawInfo.length);
        int flags = 3 | 0x40 | (infoAtEnd ? 0x80 : 0) | (version >= 7 ? 0x200 : 0);
        ByteBuffer out = ByteBuffer.allocate(256 + packed.length + blocks.size());
        out.put("UnityFS\0".getBytes(StandardCharsets.US_ASCII)).putInt(version).put("5.x.x\0".getBytes(StandardCharsets.US_ASCII)).put("2019.4.40f1\0".getBytes(StandardCharsets.US_ASCII));
        int sizeAt = out.position();
        out.putLong(0).putInt(packed.length).putInt(rawInfo.length).putInt(flags);
        if (version >= 7) while (out.position() % 16 != 0) out.put((byte) 0);
        if (!infoAtEnd) { out.put(packed); if (version >= 7) while (out.position() % 16 != 0) out.put((byte) 0); }
        out.put(blocks.toByteArray());
        if (infoAtEnd) out.put(packed);
        out.putLong(sizeAt, out.position());
        return Arrays.copyOf(out.array(), out.position());
    }

    static Object[] node(String path, byte[] bytes) { return new Object[]{path, bytes, path.endsWith(".resS") ? 0 : 4}; }

    static File write(File dir, String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }
}
