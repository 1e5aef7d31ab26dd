/*
 * Tests the launcher's main screen under Robolectric. They check the launcher entry, the visible
 * texts and a screenshot, that the KFB button opens its activity, and that export with nothing
 * picked raises a dialog. A batch export over picked bundles is checked pixel by pixel, and a
 * destroyed screen must not show a summary. Fixture bundles come from BundleFixture, with ASTC
 * blocks from AstcEncoder and expected pixels from AstcMiniDecode. Export tests write under the
 * fixed PNG folder, and clean removes the two bundle subfolders after every test.
 */
package com.lanvifen;

import static com.lanvifen.BundleFixture.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Export output root; each exported bundle gets a subfolder named after the bundle without its
     * extension, holding one PNG per texture.
     */
    private static final File PNG = new File("/storage/emulated/0/diansu/png");

    @After public void clean() { Screen.delete(new File(PNG, "first")); Screen.delete(new File(PNG, "second")); }

    /**
     * setup() drives the activity through create, start and resume so its views exist and can be
     * tapped.
     */
    private static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** The README's start command: the launcher's screen, its texts printed and a screenshot written. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void startShowsTheToolScreen() throws Exception {
        MainActivity a = start();
        // Restricting the launcher query to this package means the first match must be this app's
        // entry activity.
        List<ResolveInfo> launchers = a.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(a.getPackageName()), 0);
        assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.name);
        List<String> texts = new ArrayList<>();
        for (TextView t : Screen.views(a.getWindow().getDecorView(), new ArrayList<>())) texts.add(t.getText().toString());
        System.out.println("MainActivity 屏幕文字：\n" + String.join("\n", texts));
        assertTrue(texts.containsAll(List.of("真投入修改工具", "选择 AssetBundle", "批量导出 PNG", "KFB 战斗数据解密 / 回加密")));
        View root = a.getWindow().getDecorView();
        // NATIVE graphics mode is what makes draw produce real pixels here; the bitmap takes the
        // decor view's laid-out size from the configured screen.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/main-activity.png");
        try (FileOutputStream o = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("截图：" + out.getAbsolutePath());
    }

    @Test public void kfbButtonOpensKfbActivity() {
        MainActivity a = start();
        Screen.tap(a, "KFB 战斗数据解密 / 回加密");
        assertEquals(KfbActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void exportWithNothingPickedSaysSo() {
        // An external storage directory is registered before the activity starts.
        ShadowEnvironment.addExternalDir("x");
        MainActivity a = start();
        Screen.tap(a, "批量导出 PNG");
        assertEquals("请先选择 AssetBundle", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** An opaque test image, its ASTC blocks with Unity's bottom-up rows, and the PNG rows expected. */
    private static Object[] texture(String name, int format, int bs, int w, int h, boolean streamed, List<byte[]> resS, List<int[]> expected) {
        int[] src = new int[w * h];
        // Builds an opaque pixel with red from the column, green from the row and blue from i*37;
        // for w=20, h=12, i=25: x=5 gives red 63, y=1 gives green 21, and 925&0xFF gives blue 157.
        for (int i = 0; i < src.length; i++) src[i] = 0xFF000000 | (i % w) * 255 / w << 16 | (i / w) * 255 / h << 8 | (i * 37 & 0xFF);
        byte[] blocks = AstcEncoder.encode(src, w, h, bs);
        int[] rows = AstcMiniDecode.decode(blocks, w, h, bs), png = new int[rows.length];
        // Decoded rows are bottom-up as Unity stores them, so PNG row y takes decoded row h-1-y;
        // for h=12, row 0 comes from row 11.
        for (int y = 0; y < h; y++) System.arraycopy(rows, (h - 1 - y) * w, png, y * w, w);
        expected.add(png);
        // Non-streamed textures carry their blocks inline, with zero offset and size and no
        // resource path.
        if (!streamed) return BundleFixture.texture(name, format, w, h, blocks, 0, 0, "");
        // The offset is the total of the chunks already in resS, and it must be taken before this
        // texture's blocks are appended.
        int offset = resS.stream().mapToInt(b -> b.length).sum();
        resS.add(blocks);
        return BundleFixture.texture(name, format, w, h, new byte[0], offset, blocks.length, "archive:/CAB-t/CAB-t.resS");
    }

    private File bundle(String name, List<byte[]> resS, Object[]... textures) throws Exception {
        // Joins the streamed chunks in their append order so each texture's recorded offset points
        // at its own blocks inside the .resS node.
        byte[] all = new byte[resS.stream().mapToInt(b -> b.length).sum()];
        int at = 0;
        for (byte[] b : resS) { System.arraycopy(b, 0, all, at, b.length); at += b.length; }
        return BundleFixture.write(tmp.getRoot(), name, BundleFixture.bundle(7, 2, false, node("CAB-t", BundleFixture.serialized(19, false, textures)), node("CAB-t.resS", all)));
    }

    @Test public void exportWritesEveryAstcTextureOfThePickedBundlesAsPng() throws Exception {
        ShadowEnvironment.addExternalDir("x");
        List<int[]> expected = new ArrayList<>();
        List<byte[]> resA = new ArrayList<>(), resB = new ArrayList<>();
        // expected fills in call order a4, a8, b6, b12, matching pngs below; rgba uses format 4,
        // which export rejects.
        File first = bundle("first.ab", resA, texture("a4", 48, 4, 20, 12, false, resA, expected), texture("a8", 57, 8, 17, 9, true, resA, expected), BundleFixture.texture("rgba", 4, 2, 2, new byte[16], 0, 0, ""));
        File second = bundle("second.ab", resB, texture("b6", 50, 6, 13, 13, true, resB, expected), texture("b12", 53, 12, 30, 14, false, resB, expected));
        // broken holds only the bundle signature, so parsing it fails.
        File broken = BundleFixture.write(tmp.getRoot(), "broken.ab", "UnityFS\0".getBytes(StandardCharsets.US_ASCII));
        MainActivity a = start();
        // The order first, broken, second checks that one failing bundle does not stop the ones
        // after it.
        Intent request = Screen.pick(a, "选择 AssetBundle", first, broken, second);
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Screen.tap(a, "批量导出 PNG");
        // Export runs off the main thread, so the looper is idled until the summary dialog
        // appears.
        Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(done).getMessage().toString();
        assertEquals("批量导出完成", shadowOf(done).getTitle().toString());
        // Five textures are 4 ASTC plus rgba; the two failures are rgba and the broken bundle as a
        // whole.
        assertTrue(message, message.startsWith("共发现 5 张纹理，成功导出 4 张，失败 2 项。"));
        assertTrue(message, message.contains("first.ab/rgba：不支持的纹理格式：4") && message.contains("broken.ab：AssetBundle 结构损坏"));
        String[] pngs = {"first/a4.png", "first/a8.png", "second/b6.png", "second/b12.png"};
        for (int i = 0; i < pngs.length; i++) {
            BufferedImage img = ImageIO.read(new File(PNG, pngs[i]));
            // getRGB returns ARGB ints, the same packing as the expected arrays.
            int[] got = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
            assertArrayEquals(pngs[i], expected.get(i), got);
        }
    }

    /** A step still running when the user leaves ends the batch: no next step, no summary on the destroyed screen. */
    @Test public void aStepEndingAfterLeavingEndsTheBatchQuietly() {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        // The screen is destroyed before any step runs, so both calls below act on a dead
        // activity.
        screen.pause().stop().destroy();
        ArrayList<File> files = new ArrayList<>(List.of(new File("first.ab")));
        a.batchExportUnit(files.get(0), new ArrayList<>(), 0, PNG, 0, files, 0, PNG, new ArrayList<>(), new ArrayList<>());
        a.nextBundle(files.get(0), new ArrayList<>(), 0, PNG, 0, files, 0, PNG, new ArrayList<>(), new ArrayList<>());
        // Flushes anything the steps posted to the main thread, so a late summary dialog would
        // show up here.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
