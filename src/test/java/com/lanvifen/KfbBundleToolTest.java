package com.lanvifen;

import static com.lanvifen.BundleFixture.KEY;
import static com.lanvifen.BundleFixture.OTHER_KEY;
import static com.lanvifen.BundleFixture.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KfbBundleToolTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final byte[] PLAIN = "KFB 战斗数据 ActorData 0123456789".getBytes(StandardCharsets.UTF_8);
    static final byte[] RESS = new byte[9000];
    static { for (int i = 0; i < RESS.length; i++) RESS[i] = (byte) (i * 31 >> 3); }

    /** Serialized file: an unencrypted TextAsset first, the KFB one second, and a texture streamed from the .resS. */
    static byte[] asset(int version, boolean big) throws Exception {
        return BundleFixture.serialized(version, big, BundleFixture.textAsset("notes", "plain text, not encrypted".getBytes(StandardCharsets.UTF_8)),
                BundleFixture.textAsset("ActorData", BundleFixture.encrypt(PLAIN, KEY)), BundleFixture.texture("tex", 48, 4, 4, new byte[0], 16, 16, "archive:/CAB-1/CAB-1.resS"));
    }

    private File bundle(String name, int version, int type, boolean infoAtEnd, byte[] asset) throws Exception {
        return BundleFixture.write(tmp.getRoot(), name, BundleFixture.bundle(version, type, infoAtEnd, node("CAB-1", asset), node("CAB-1.resS", RESS)));
    }

    @Test public void decryptFindsTheKfbByNameOrByKeyInEveryLayout() throws Exception {
        Object[][] layouts = {{6, 0, false, 17, false}, {7, 2, true, 22, true}, {8, 1, false, 19, false}, {7, 2, false, 21, false}};
        for (Object[] l : layouts) {
            File f = bundle("a.ab", (Integer) l[0], (Integer) l[1], (Boolean) l[2], asset((Integer) l[3], (Boolean) l[4]));
            assertArrayEquals(PLAIN, KfbBundleTool.decrypt(f, KEY, "ActorData").plain);
            assertArrayEquals(PLAIN, KfbBundleTool.decrypt(f, " " + KEY.toUpperCase() + "\n", "").plain);
        }
    }

    @Test public void decryptFailsWithAMessage() throws Exception {
        File f = bundle("a.ab", 7, 2, false, asset(22, false));
        assertTrue(assertThrows(Exception.class, () -> KfbBundleTool.decrypt(f, OTHER_KEY, "ActorData")).getMessage().contains("无法用该 Key 解密"));
        assertTrue(assertThrows(Exception.class, () -> KfbBundleTool.decrypt(f, OTHER_KEY, "")).getMessage().contains("未找到可用该 Key 解密的 TextAsset"));
        assertTrue(assertThrows(Exception.class, () -> KfbBundleTool.decrypt(f, KEY.substring(1) + "g", "")).getMessage().contains("64 位十六进制"));
        assertTrue(assertThrows(Exception.class, () -> KfbBundleTool.decrypt(f, KEY, "Missing")).getMessage().contains("未找到 TextAsset：Missing"));
        File notBundle = BundleFixture.write(tmp.getRoot(), "x.ab", "UnityWeb\0rest".getBytes(StandardCharsets.US_ASCII));
        assertTrue(assertThrows(Exception.class, () -> KfbBundleTool.decrypt(notBundle, KEY, "")).getMessage().contains("不是 UnityFS"));
    }

    @Test public void encryptWritesABundleThatDecryptsToTheNewKfb() throws Exception {
        byte[] edited = new byte[70000];
        for (int i = 0; i < edited.length; i++) edited[i] = (byte) (i % 251);
        File raw = BundleFixture.write(tmp.getRoot(), "raw.kfb", edited);
        for (int type = 0; type <= 2; type++) for (boolean unityFs : new boolean[]{true, false}) {
            File in = bundle("in.ab", 7, type, type == 1, asset(20, false)), out = tmp.newFile();
            KfbBundleTool.encrypt(in, KEY, "ActorData", raw, out, null, unityFs);
            assertArrayEquals(edited, KfbBundleTool.decrypt(out, KEY, "ActorData").plain);
            assertArrayEquals(edited, KfbBundleTool.decrypt(out, KEY, "").plain);
            KfbBundleTool.Bundle u = KfbBundleTool.readBundle(out);
            assertEquals(unityFs ? 2 : type == 2 ? 3 : type, u.blockType);
            assertArrayEquals(RESS, u.slice("archive:/CAB-1/CAB-1.resS", 0, RESS.length));
            assertEquals(1, MainActivity.units(out).size());
        }
    }

    @Test public void unchangedKfbGivesTheSameSerializedFile() throws Exception {
        byte[] asset = asset(22, true);
        File in = bundle("in.ab", 6, 1, false, asset), out = tmp.newFile();
        KfbBundleTool.encrypt(in, KEY, "", BundleFixture.write(tmp.getRoot(), "same.kfb", PLAIN), out, null, false);
        KfbBundleTool.Bundle u = KfbBundleTool.readBundle(out);
        assertArrayEquals(asset, u.bytes(u.nodes.get(0)));
    }

    @Test public void dataCrcIsReadAndForced() throws Exception {
        byte[] asset = asset(17, false);
        File in = bundle("in.ab", 7, 2, false, asset), out = tmp.newFile();
        CRC32 c = new CRC32(); c.update(asset); c.update(RESS);
        assertEquals((int) c.getValue(), KfbBundleTool.originalDataCrc(in));
        KfbBundleTool.encrypt(in, KEY, "ActorData", BundleFixture.write(tmp.getRoot(), "new.kfb", "changed".getBytes(StandardCharsets.UTF_8)), out, 0xD212CB5E, true);
        assertEquals(0xD212CB5E, KfbBundleTool.originalDataCrc(out));
        assertArrayEquals("changed".getBytes(StandardCharsets.UTF_8), KfbBundleTool.decrypt(out, KEY, "ActorData").plain);
    }
}
