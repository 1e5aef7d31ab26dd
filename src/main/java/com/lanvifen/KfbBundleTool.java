package com.lanvifen;

import net.jpountz.lz4.LZ4Factory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * UnityFS AssetBundle 读写：解出 KFB TextAsset（16 字节 IV + AES-256-CBC 密文），并把修改后的 KFB
 * 回加密写回 Bundle。批量导出也用这里的读取器列出 Texture2D。
 */
public final class KfbBundleTool {
    /**
     * Unity's built-in type-tree strings, each ended by NUL; a string offset with bit 31 set indexes
     * this buffer.
     */
    private static final String COMMON = String.join("\0", "AABB", "AnimationClip", "AnimationCurve", "AnimationState", "Array", "Base", "BitField", "bitset", "bool", "char", "ColorRGBA", "Component", "data", "deque", "double", "dynamic_array", "FastPropertyName", "first", "float", "Font", "GameObject", "Generic Mono", "GradientNEW", "GUID", "GUIStyle", "int", "list", "long long", "map", "Matrix4x4f", "MdFour", "MonoBehaviour", "MonoScript", "m_ByteSize", "m_Curve", "m_EditorClassIdentifier", "m_EditorHideFlags", "m_Enabled", "m_ExtensionPtr", "m_GameObject", "m_Index", "m_IsArray", "m_IsStatic", "m_MetaFlag", "m_Name", "m_ObjectHideFlags", "m_PrefabInternal", "m_PrefabParentObject", "m_Script", "m_StaticEditorFlags", "m_Type", "m_Version", "Object", "pair", "PPtr<Component>", "PPtr<GameObject>", "PPtr<Material>", "PPtr<MonoBehaviour>", "PPtr<MonoScript>", "PPtr<Object>", "PPtr<Prefab>", "PPtr<Sprite>", "PPtr<TextAsset>", "PPtr<Texture>", "PPtr<Texture2D>", "PPtr<Transform>", "Prefab", "Quaternionf", "Rectf", "RectInt", "RectOffset", "second", "set", "short", "size", "SInt16", "SInt32", "SInt64", "SInt8", "staticvector", "string", "TextAsset", "TextMesh", "Texture", "Texture2D", "Transform", "TypelessData", "UInt16", "UInt32", "UInt64", "UInt8", "unsigned int", "unsigned long long", "unsigned short", "vector", "Vector2f", "Vector3f", "Vector4f", "m_ScriptingClassIdentifier", "Gradient", "Type*", "int2_storage", "int3_storage", "BoundsInt", "m_CorrespondingSourceObject", "m_PrefabInstance", "m_PrefabAsset", "FileSize", "Hash128") + "\0";
    private static final int TEXT_ASSET = 49;

    private KfbBundleTool() {}

    /** The KFB TextAsset found in a bundle: plain is the decrypted KFB, the rest locates m_Script. */
    public static final class Extracted {
        public final byte[] plain;
        final Node node; final Asset asset; final Obj obj; final int scriptAt; final byte[] script;
        Extracted(byte[] plain, Node node, Asset asset, Obj obj, int scriptAt, byte[] script) { this.plain = plain; this.node = node; this.asset = asset; this.obj = obj; this.scriptAt = scriptAt; this.script = script; }
    }

    public static Extracted decrypt(File bundle, String key, String assetName) throws IOException {
        return find(readBundle(bundle), key, assetName);
    }

    /**
     * raw is the new KFB; it is encrypted with the original IV and replaces the TextAsset's m_Script.
     * A non-null crc is forced onto the new data by 4 bytes appended after the last node.
     */
    public static void encrypt(File bundle, String key, String assetName, File raw, File out, Integer crc, boolean unityFs) throws IOException {
        Bundle u = readBundle(bundle);
        Extracted e = find(u, key, assetName);
        byte[] script;
        try { script = concat(Arrays.copyOf(e.script, 16), aes(Cipher.ENCRYPT_MODE, key(key), e.script, Files.readAllBytes(raw.toPath()), 0)); }
        catch (GeneralSecurityException x) { throw new IOException("AES 加密失败：" + x.getMessage(), x); }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each node is read at its old offset before that offset moves; the others keep theirs until their turn.
        for (Node d : u.nodes) { byte[] part = d == e.node ? e.asset.replace(e.obj, e.scriptAt, e.script.length, script) : u.bytes(d); d.offset = data.size(); d.size = part.length; data.write(part); }
        if (crc != null) data.write(crcPatch(data.toByteArray(), crc));
        Files.write(out.toPath(), writeBundle(u, data.toByteArray(), unityFs));
    }

    /** CRC32 of the bundle's decompressed data (all blocks joined). */
    public static int originalDataCrc(File bundle) throws IOException {
        CRC32 c = new CRC32(); c.update(readBundle(bundle).data); return (int) c.getValue();
    }

    // ---- AES ----
    private static SecretKeySpec key(String key) throws IOException {
        String h = key == null ? "" : key.trim();
        if (!h.matches("[0-9a-fA-F]{64}")) throw new IOException("AES-256 Key 必须为 64 位十六进制");
        byte[] k = new byte[32];
        for (int i = 0; i < 32; i++) k[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return new SecretKeySpec(k, "AES");
    }

    /** iv's first 16 bytes are the IV; d[off..] is the input. */
    private static byte[] aes(int mode, SecretKeySpec k, byte[] iv, byte[] d, int off) throws GeneralSecurityException {
        if (iv.length < 16 || mode == Cipher.DECRYPT_MODE && d.length - off < 16) throw new GeneralSecurityException("数据过短");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, k, new IvParameterSpec(iv, 0, 16));
        return c.doFinal(d, off, d.length - off);
    }

    /** With a name, the TextAsset whose m_Name equals it; with none, the first that decrypts under the key. */
    private static Extracted find(Bundle u, String key, String name) throws IOException {
        SecretKeySpec k = key(key);
        name = name == null ? "" : name.trim();
        for (Node d : u.nodes) {
            if ((d.flags & 4) == 0) continue;
            Asset a = readAsset(u.bytes(d));
            for (Obj o : a.objects) {
                if (o.type.classId != TEXT_ASSET) continue;
                Map<String, Integer> at = new HashMap<>();
                Map<String, Object> f = fields(a, o, at);
                byte[] s = (byte[]) f.get("m_Script");
                if (!name.isEmpty() && !name.equals(str(f.get("m_Name")))) continue;
                try { return new Extracted(aes(Cipher.DECRYPT_MODE, k, s, s, 16), d, a, o, at.get("m_Script"), s); }
                catch (GeneralSecurityException e) { if (!name.isEmpty()) throw new IOException("TextAsset " + name + " 无法用该 Key 解密（Key 错误或内容未加密）"); }
            }
        }
        throw new IOException(name.isEmpty() ? "未找到可用该 Key 解密的 TextAsset" : "未找到 TextAsset：" + name);
    }

    // ---- UnityFS ----
    static final class Node { long offset, size; int flags; String path; }

    static final class Bundle {
        int version, flags, blockType; String unityVersion, revision; final byte[] hash = new byte[16]; int[] lzma;
        final List<Node> nodes = new ArrayList<>(); byte[] data;
        byte[] bytes(Node d) { return Arrays.copyOfRange(data, (int) d.offset, (int) (d.offset + d.size)); }
        /** size bytes at offset of the node named by path's last segment (a .resS path such as archive:/CAB-x/CAB-x.resS). */
        byte[] slice(String path, long offset, int size) throws IOException {
            String name = path.substring(path.lastIndexOf('/') + 1);
            for (Node d : nodes) if (d.path.substring(d.path.lastIndexOf('/') + 1).equals(name)) return Arrays.copyOfRange(data, (int) (d.offset + offset), (int) (d.offset + offset) + size);
            throw new IOException("找不到流数据：" + path);
        }
    }

    static Bundle readBundle(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        try {
            ByteBuffer in = ByteBuffer.wrap(b);
            if (!"UnityFS".equals(cstr(in))) throw new IOException("不是 UnityFS AssetBundle");
            Bundle u = new Bundle();
            u.version = in.getInt(); u.unityVersion = cstr(in); u.revision = cstr(in);
            if (u.version < 6 || u.version > 8) throw new IOException("不支持的 UnityFS 版本：" + u.version);
            in.getLong();
            int cInfo = in.getInt(), uInfo = in.getInt();
            u.flags = in.getInt();
            if (u.version >= 7) align(in, 16);
            int infoAt = (u.flags & 0x80) != 0 ? b.length - cInfo : in.position();
            if ((u.flags & 0x80) == 0) in.position(infoAt + cInfo);
            if ((u.flags & 0x3F) == 1) u.lzma = lzmaProps(b, infoAt);
            ByteBuffer info = ByteBuffer.wrap(unpack(b, infoAt, cInfo, uInfo, u.flags & 0x3F));
            if ((u.flags & 0x200) != 0) align(in, 16);
            info.get(u.hash);
            int pos = in.position(), blocks = info.getInt();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < blocks; i++) {
                int us = info.getInt(), cs = info.getInt(), type = info.getShort() & 0x3F;
                if (i == 0) u.blockType = type;
                if (type == 1 && u.lzma == null) u.lzma = lzmaProps(b, pos);
                data.write(unpack(b, pos, cs, us, type));
                pos += cs;
            }
            u.data = data.toByteArray();
            for (int i = info.getInt(); i > 0; i--) { Node d = new Node(); d.offset = info.getLong(); d.size = info.getLong(); d.flags = info.getInt(); d.path = cstr(info); u.nodes.add(d); }
            return u;
        } catch (RuntimeException e) { throw new IOException("AssetBundle 结构损坏：" + e, e); }
    }

    /** {lc, lp, pb, dictSize} from an LZMA stream's 5 property bytes. */
    private static int[] lzmaProps(byte[] b, int at) {
        int p = b[at] & 0xFF;
        return new int[]{p % 9, p / 9 % 5, p / 45, ByteBuffer.wrap(b, at + 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()};
    }

    private static byte[] unpack(byte[] b, int off, int cs, int us, int type) throws IOException {
        switch (type) {
            case 0: return Arrays.copyOfRange(b, off, off + cs);
            case 1: return Lzma.decompress(b, off, cs, us);
            case 2: case 3: {
                byte[] r = LZ4Factory.safeInstance().safeDecompressor().decompress(b, off, cs, us);
                if (r.length != us) throw new IOException("LZ4 解压长度不符：" + r.length + " != " + us);
                return r;
            }
            default: throw new IOException("不支持的压缩类型：" + type);
        }
    }

    private static byte[] pack(byte[] d, int type, int[] lzma) {
        if (type == 1) return LzmaEncode.compress(d, d.length, lzma);
        return type == 2 || type == 3 ? Lz4Compress.compress(d, d.length) : d;
    }

    /**
     * unityFs: standard UnityFS, LZ4 blocks of 128 KiB and LZ4 blocks info; otherwise the original's
     * flags and block compression (one LZMA block, or 128 KiB blocks).
     */
    static byte[] writeBundle(Bundle u, byte[] data, boolean unityFs) throws IOException {
        int type = unityFs ? 2 : u.blockType, flags = unityFs ? 0x42 : u.flags, chunk = type == 1 ? Math.max(1, data.length) : 0x20000;
        ByteArrayOutputStream blocks = new ByteArrayOutputStream(), infoBytes = new ByteArrayOutputStream();
        DataOutputStream info = new DataOutputStream(infoBytes);
        info.write(u.hash);
        info.writeInt((data.length + chunk - 1) / chunk);
        for (int p = 0; p < data.length; p += chunk) {
            byte[] c = pack(Arrays.copyOfRange(data, p, Math.min(data.length, p + chunk)), type, u.lzma);
            info.writeInt(Math.min(chunk, data.length - p)); info.writeInt(c.length); info.writeShort(type);
            blocks.write(c);
        }
        info.writeInt(u.nodes.size());
        for (Node d : u.nodes) { info.writeLong(d.offset); info.writeLong(d.size); info.writeInt(d.flags); info.write(d.path.getBytes(StandardCharsets.UTF_8)); info.write(0); }
        byte[] raw = infoBytes.toByteArray(), packed = pack(raw, flags & 0x3F, u.lzma);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("UnityFS\0".getBytes(StandardCharsets.US_ASCII)); out.writeInt(u.version);
        out.write((u.unityVersion + "\0" + u.revision + "\0").getBytes(StandardCharsets.UTF_8));
        int sizeAt = out.size();
        out.writeLong(0); out.writeInt(packed.length); out.writeInt(raw.length); out.writeInt(flags);
        if (u.version >= 7) pad(out, 16);
        if ((flags & 0x80) == 0) { out.write(packed); if ((flags & 0x200) != 0) pad(out, 16); }
        blocks.writeTo(out);
        if ((flags & 0x80) != 0) out.write(packed);
        byte[] r = bytes.toByteArray();
        ByteBuffer.wrap(r).putLong(sizeAt, r.length);
        return r;
    }

    // ---- Serialized file ----
    static final class Tree { String type, name; int size, flags, meta; final List<Tree> kids = new ArrayList<>(); }
    static final class Type { int classId; Tree root; }
    /** entry is where the object's byteStart stands in the object table. */
    static final class Obj { long start; int size, entry; Type type; }

    static final class Asset {
        byte[] b; boolean big; int version; long dataOffset;
        final List<Type> types = new ArrayList<>(); final List<Obj> objects = new ArrayList<>();

        /**
         * The file with target's string at `at` (an int32 length, the bytes, padding to 4) replaced:
         * objects keep their order and start on 8-byte bounds; object table and file size follow.
         */
        byte[] replace(Obj target, int at, int oldLength, byte[] script) {
            ByteBuffer r = ByteBuffer.allocate(b.length + script.length + 8 * (objects.size() + 1)).order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            r.put(b, 0, (int) dataOffset);
            List<Obj> order = new ArrayList<>(objects);
            order.sort((x, y) -> Long.compare(x.start, y.start));
            for (Obj o : order) {
                while ((r.position() - dataOffset) % 8 != 0) r.put((byte) 0);
                long start = r.position() - dataOffset;
                int from = (int) (dataOffset + o.start);
                if (o == target) {
                    int end = at + 4 + (oldLength + 3 & ~3);
                    r.put(b, from, at).putInt(script.length).put(script);
                    while ((r.position() - dataOffset - start) % 4 != 0) r.put((byte) 0);
                    r.put(b, from + end, o.size - end);
                } else r.put(b, from, o.size);
                int size = (int) (r.position() - dataOffset - start);
                if (version >= 22) r.putLong(o.entry, start); else r.putInt(o.entry, (int) start);
                r.putInt(o.entry + (version >= 22 ? 8 : 4), size);
            }
            byte[] out = Arrays.copyOf(r.array(), r.position());
            if (version >= 22) ByteBuffer.wrap(out).putLong(24, out.length); else ByteBuffer.wrap(out).putInt(4, out.length);
            return out;
        }
    }

    static Asset readAsset(byte[] b) throws IOException {
        try {
            ByteBuffer in = ByteBuffer.wrap(b);
            Asset a = new Asset();
            a.b = b;
            in.getInt(); in.getInt();
            a.version = in.getInt();
            a.dataOffset = in.getInt() & 0xFFFFFFFFL;
            if (a.version < 17 || a.version > 22) throw new IOException("不支持的序列化文件版本：" + a.version);
            a.big = in.get() != 0;
            in.position(in.position() + 3);
            if (a.version >= 22) { in.getInt(); in.getLong(); a.dataOffset = in.getLong(); in.getLong(); }
            in.order(a.big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            cstr(in); in.getInt();
            boolean trees = in.get() != 0;
            for (int i = in.getInt(); i > 0; i--) {
                Type t = new Type();
                t.classId = in.getInt(); in.get(); in.getShort();
                in.position(in.position() + (t.classId == 114 ? 32 : 16));
                if (trees) t.root = readTree(in, a.version);
                if (a.version >= 21) { int deps = in.getInt(); in.position(in.position() + 4 * deps); }
                a.types.add(t);
            }
            for (int i = in.getInt(); i > 0; i--) {
                align(in, 4); in.getLong();
                Obj o = new Obj();
                o.entry = in.position();
                o.start = a.version >= 22 ? in.getLong() : in.getInt() & 0xFFFFFFFFL;
                o.size = in.getInt();
                o.type = a.types.get(in.getInt());
                a.objects.add(o);
            }
            return a;
        } catch (RuntimeException e) { throw new IOException("序列化文件结构损坏：" + e, e); }
    }

    private static Tree readTree(ByteBuffer in, int version) {
        int count = in.getInt(), strings = in.getInt(), strAt = in.position() + count * (version >= 19 ? 32 : 24);
        Tree root = null; Tree[] up = new Tree[256];
        for (int i = 0; i < count; i++) {
            Tree n = new Tree();
            in.getShort();
            int level = in.get() & 0xFF;
            n.flags = in.get();
            n.type = treeString(in, strAt, in.getInt()); n.name = treeString(in, strAt, in.getInt());
            n.size = in.getInt(); in.getInt(); n.meta = in.getInt();
            if (version >= 19) in.getLong();
            if (level == 0) root = n; else up[level - 1].kids.add(n);
            up[level] = n;
        }
        in.position(strAt + strings);
        return root;
    }

    private static String treeString(ByteBuffer in, int strAt, int off) {
        if (off < 0) { off &= 0x7FFFFFFF; return COMMON.substring(off, COMMON.indexOf('\0', off)); }
        int end = strAt + off;
        while (in.get(end) != 0) end++;
        return new String(in.array(), strAt + off, end - strAt - off, StandardCharsets.UTF_8);
    }

    /**
     * An object's top-level fields read through its type tree: numbers, strings and byte arrays as
     * byte[], lists and nested maps. at, if given, receives where each field starts in the object.
     */
    static Map<String, Object> fields(Asset a, Obj o, Map<String, Integer> at) throws IOException {
        if (o.type.root == null) throw new IOException("序列化文件不含类型树");
        ByteBuffer in = ByteBuffer.wrap(a.b, (int) (a.dataOffset + o.start), o.size).slice().order(a.big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        Map<String, Object> m = new LinkedHashMap<>();
        try { for (Tree k : o.type.root.kids) { if (at != null) at.put(k.name, in.position()); m.put(k.name, value(in, k)); } }
        catch (RuntimeException e) { throw new IOException("对象数据与类型树不符：" + e, e); }
        return m;
    }

    private static Object value(ByteBuffer in, Tree n) {
        Object v;
        boolean align = (n.meta & 0x4000) != 0;
        if (n.type.equals("string")) {
            byte[] s = new byte[in.getInt()]; in.get(s); v = s;
            align |= !n.kids.isEmpty() && (n.kids.get(0).meta & 0x4000) != 0;
        } else if ((n.flags & 1) != 0 || n.type.equals("TypelessData")) {
            int count = in.getInt();
            Tree e = n.kids.get(1);
            if (e.size == 1 && e.kids.isEmpty()) { byte[] d = new byte[count]; in.get(d); v = d; }
            else { List<Object> l = new ArrayList<>(); for (int i = 0; i < count; i++) l.add(value(in, e)); v = l; }
        } else if (!n.kids.isEmpty()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Tree k : n.kids) m.put(k.name, value(in, k));
            v = m;
        } else if (n.size == 1) v = in.get();
        else if (n.size == 2) v = in.getShort();
        else if (n.size == 4) v = n.type.equals("float") ? (Object) in.getFloat() : (Object) in.getInt();
        else v = n.type.equals("double") ? (Object) in.getDouble() : (Object) in.getLong();
        if (align) align(in, 4);
        return v;
    }

    /** Every object of classId in the bundle's serialized files, read through its type tree. */
    static List<Map<String, Object>> objects(Bundle u, int classId) throws IOException {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Node d : u.nodes) {
            if ((d.flags & 4) == 0) continue;
            Asset a = readAsset(u.bytes(d));
            for (Obj o : a.objects) if (o.type.classId == classId) r.add(fields(a, o, null));
        }
        return r;
    }

    // ---- helpers ----
    static String str(Object utf8) { return new String((byte[]) utf8, StandardCharsets.UTF_8); }

    private static String cstr(ByteBuffer in) {
        int start = in.position();
        while (in.get() != 0) {}
        return new String(in.array(), in.arrayOffset() + start, in.position() - start - 1, StandardCharsets.UTF_8);
    }

    private static void align(ByteBuffer in, int n) { in.position((in.position() + n - 1) / n * n); }

    private static void pad(DataOutputStream out, int n) throws IOException { while (out.size() % n != 0) out.write(0); }

    private static byte[] concat(byte[] a, byte[] b) { byte[] r = Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, r, a.length, b.length); return r; }

    private static int crc32(byte[] d) { CRC32 c = new CRC32(); c.update(d); return (int) c.getValue(); }

    private static byte[] le(int v) { return new byte[]{(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)}; }

    /**
     * The 4 bytes that, appended to data, make its CRC32 equal crc. CRC32 is affine, so the bytes X
     * solve L(X) = crc ^ crc32(data + 0000) with L(X) = crc32(X) ^ crc32(0000), over GF(2).
     */
    static byte[] crcPatch(byte[] data, int crc) {
        CRC32 padded = new CRC32(); padded.update(data); padded.update(new byte[4]);
        int want = crc ^ (int) padded.getValue(), zero = crc32(new byte[4]);
        int[] basis = new int[32], mix = new int[32];
        for (int j = 0; j < 32; j++) {
            int v = crc32(le(1 << j)) ^ zero, m = 1 << j;
            for (int bit = 31; bit >= 0 && v != 0; bit--) {
                if ((v >>> bit & 1) == 0) continue;
                if (basis[bit] == 0) { basis[bit] = v; mix[bit] = m; v = 0; } else { v ^= basis[bit]; m ^= mix[bit]; }
            }
        }
        int x = 0;
        for (int bit = 31; bit >= 0; bit--) if ((want >>> bit & 1) != 0) { want ^= basis[bit]; x ^= mix[bit]; }
        return le(x);
    }
}
