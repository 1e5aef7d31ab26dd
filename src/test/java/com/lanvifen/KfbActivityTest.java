package com.lanvifen;

import static com.lanvifen.BundleFixture.KEY;
import static com.lanvifen.BundleFixture.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** KfbActivity from its own fields and buttons; Rhino plays the WebView's JavaScript engine. */
@RunWith(RobolectricTestRunner.class)
public class KfbActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private static final File OUT = new File("/storage/emulated/0/diansu/kfb");
    private org.robolectric.android.controller.ActivityController<KfbActivity> screen;
    private KfbActivity a;
    private WebView web;
    private org.mozilla.javascript.Context cx;
    private Scriptable scope;

    /** ActorData KFB: id, name, hp, boss, stats {atk, def, spd}, two skills, tags. */
    static byte[] kfb(String name, float hp, int... tags) {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1001); str(b, name); b.putFloat(hp); b.put((byte) 1);
        b.putInt(120).putInt(-45).putFloat(3.5f).putInt(2);
        b.putInt(7); str(b, "火球 🔥"); b.putFloat(1.25f); b.put((byte) 0);
        b.putInt(8); str(b, " Shield <&> "); b.putFloat(0.1f); b.put((byte) 1);
        b.putInt(tags.length);
        for (int t : tags) b.putInt(t);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void str(ByteBuffer b, String s) { byte[] u = s.getBytes(StandardCharsets.UTF_8); b.putInt(u.length).put(u); }

    /** Starts the screen and runs codec.html's script with the activity's real Bridge as Android. */
    @Before public void start() throws Exception {
        ShadowEnvironment.addExternalDir("x");
        screen = Robolectric.buildActivity(KfbActivity.class).setup();
        a = screen.get();
        java.lang.reflect.Field codec = KfbActivity.class.getDeclaredField("codec");
        codec.setAccessible(true);
        web = (WebView) codec.get(a);
        assertEquals("file:///android_asset/kfb/codec.html", shadowOf(web).getLastLoadedUrl());
        String html = new String(a.getAssets().open("kfb/codec.html").readAllBytes(), StandardCharsets.UTF_8);
        cx = org.mozilla.javascript.Context.enter();
        cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        scope = cx.initStandardObjects();
        ScriptableObject.putProperty(scope, "Android", org.mozilla.javascript.Context.javaToJS(new Android(shadowOf(web).getJavascriptInterface("Android")), scope));
        js("function atob(s) { return String(new java.lang.String(java.util.Base64.getDecoder().decode(s), 'ISO-8859-1')); }"
                + "function btoa(s) { return String(java.util.Base64.getEncoder().encodeToString(new java.lang.String(s).getBytes('ISO-8859-1'))); }");
        js(html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>")));
        Screen.find(a, "KFB JSON/XML 编解码器已就绪。");
    }

    @After public void end() {
        org.mozilla.javascript.Context.exit();
        File[] mine = OUT.listFiles((d, n) -> n.startsWith("kfbtest_"));
        if (mine != null) for (File f : mine) f.delete();
    }

    /** What the WebView shows the page as Android: the @JavascriptInterface methods of the activity's (private) Bridge. */
    public static final class Android {
        private final Object bridge;
        Android(Object bridge) { this.bridge = bridge; }
        private Object call(String name, Object... args) throws Exception {
            for (Method m : bridge.getClass().getDeclaredMethods())
                if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) { m.setAccessible(true); return m.invoke(bridge, args); }
            throw new NoSuchMethodException(name);
        }
        public String assetBase64(String name) throws Exception { return (String) call("assetBase64", name); }
        public String inputBase64() throws Exception { return (String) call("inputBase64"); }
        public void ready() throws Exception { call("ready"); }
        public void decoded(String runtime, String semantic, String xml) throws Exception { call("decoded", runtime, semantic, xml); }
        public void encoded(String base64) throws Exception { call("encoded", base64); }
        public void error(String message) throws Exception { call("error", message); }
    }

    private void js(String code) { cx.evaluateString(scope, code, "page", 1, null); }

    /** Taps 开始处理, runs what the activity evaluated as the WebView would, and returns the dialog it ends in. */
    private String process(String call) throws Exception {
        web.evaluateJavascript("", null);
        ShadowAlertDialog.reset();
        Screen.tap(a, "开始处理");
        Screen.await(() -> call.equals(shadowOf(web).getLastEvaluatedJavascript()));
        js(call);
        Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle() + "：" + shadowOf(d).getMessage();
    }

    private File bundle(byte[] plain) throws Exception {
        byte[] asset = BundleFixture.serialized(22, false, BundleFixture.textAsset("ActorData", BundleFixture.encrypt(plain, KEY)));
        return BundleFixture.write(tmp.getRoot(), "actor.ab", BundleFixture.bundle(7, 2, false, node("CAB-k", asset)));
    }

    private String decrypt(File bundle, String out) throws Exception {
        Screen.pick(a, "选择原始 AssetBundle", bundle);
        Screen.find(a, "AES-256 Key（64 位十六进制）").setText(KEY);
        Screen.find(a, "输出文件名（留空自动）").setText(out);
        return process("decodeCurrent()");
    }

    private byte[] reencrypt(File readable, String out) throws Exception {
        Screen.tap(a, "JSON/XML 回加密 → AB");
        Screen.pick(a, "选择 JSON/XML 文件", readable);
        Screen.find(a, "输出文件名（留空自动）").setText(out);
        String done = process("encodeCurrent()");
        File bundle = new File(OUT, out + ".assetbundle");
        assertEquals("完成：回加密完成：\n" + bundle, done);
        return KfbBundleTool.decrypt(bundle, KEY, "ActorData").plain;
    }

    @Test public void decryptEditAndReencryptRoundTrip() throws Exception {
        byte[] plain = kfb("Hero", 0.3f, 5, -6);
        File in = bundle(plain);
        String done = decrypt(in, "kfbtest_dec");
        assertTrue(done, done.startsWith("完成：解密完成"));
        assertArrayEquals(plain, Files.readAllBytes(new File(OUT, "kfbtest_dec.kfb").toPath()));
        String json = Files.readString(new File(OUT, "kfbtest_dec.json").toPath()), semantic = Files.readString(new File(OUT, "kfbtest_dec.semantic.json").toPath()), xml = Files.readString(new File(OUT, "kfbtest_dec.xml").toPath());
        assertTrue(json, json.contains("\"type\": \"ActorData\"") && json.contains("\"name\": \"Hero\""));
        assertTrue(semantic, semantic.contains("\"ActorData\": {") && semantic.contains("\"skillName\": \"火球 🔥\""));
        assertTrue(xml, xml.contains("<actorName>Hero</actorName>") && xml.contains("<skillName> Shield &lt;&amp;&gt; </skillName>") && xml.contains("<item>-6</item>"));
        for (String ext : new String[]{"json", "semantic.json", "xml"})
            assertArrayEquals(ext, plain, reencrypt(new File(OUT, "kfbtest_dec." + ext), "kfbtest_same_" + ext.replace('.', '_')));
        assertEquals(KfbBundleTool.originalDataCrc(in), KfbBundleTool.originalDataCrc(new File(OUT, "kfbtest_same_xml.assetbundle")));
        File edited = BundleFixture.write(tmp.getRoot(), "edited.xml", xml.replace("<actorName>Hero</actorName>", "<actorName>勇者</actorName>").replace("<item>-6</item>", "<item>-6</item><item>9</item>").getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(kfb("勇者", 0.3f, 5, -6, 9), reencrypt(edited, "kfbtest_edited"));
    }

    @Test public void codecErrorsReachTheDialogAndCopyReportCopiesThem() throws Exception {
        byte[] plain = kfb("Hero", 1, 1);
        String leftover = decrypt(bundle(Arrays.copyOf(plain, plain.length + 1)), "kfbtest_left");
        assertEquals("KFB 编解码失败：KFB 解析后剩余 1 字节", leftover);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        Screen.await(clipboard::hasPrimaryClip);
        assertEquals(leftover, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Screen.tap(a, "JSON/XML 回加密 → AB");
        Screen.pick(a, "选择 JSON/XML 文件", BundleFixture.write(tmp.getRoot(), "bad.json", "{\"ActorData\": {\"actorId\": 1}}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("KFB 编解码失败：缺少字段 ActorData.actorName", process("encodeCurrent()"));
        Screen.pick(a, "选择 JSON/XML 文件", BundleFixture.write(tmp.getRoot(), "bad.xml", "<ActorData><actorId>1</actorId>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("KFB 编解码失败：不是 ActorData XML", process("encodeCurrent()"));
    }

    /** Jobs that end after the user has left the screen show no dialog and call no script on the destroyed page. */
    @Test public void jobsFinishingAfterLeavingPostNothing() throws Exception {
        java.lang.reflect.Field field = KfbActivity.class.getDeclaredField("worker");
        field.setAccessible(true);
        java.util.concurrent.ExecutorService worker = (java.util.concurrent.ExecutorService) field.get(a);
        web.evaluateJavascript("", null);
        Screen.pick(a, "选择原始 AssetBundle", bundle(kfb("Hero", 1, 1)));
        Screen.find(a, "输出文件名（留空自动）").setText("kfbtest_left");
        Screen.find(a, "AES-256 Key（64 位十六进制）").setText(KEY);
        Screen.tap(a, "开始处理");
        worker.submit(() -> {}).get();
        Screen.find(a, "AES-256 Key（64 位十六进制）").setText(BundleFixture.OTHER_KEY);
        Screen.tap(a, "开始处理");
        worker.submit(() -> {}).get();
        screen.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
