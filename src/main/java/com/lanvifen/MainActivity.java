package com.lanvifen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
    private static final int PICK_BUNDLES = 81;
    /**
     * One worker thread runs every step of a batch in order: listing a bundle, decoding a texture,
     * saving a PNG. Each step posts the next one, so the stack stays flat. Once onDestroy has shut it
     * down, the step still running posts into nothing and the batch ends there.
     */
    final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
    private final ArrayList<File> picked = new ArrayList<>();
    private TextView status, pickedNames;

    /** One Texture2D: level 0 comes first in its image bytes (inline image data, or its .resS slice). */
    static final class BatchUnit {
        final String name; final int format, width, height; final byte[] image;
        BatchUnit(String name, int format, int width, int height, byte[] image) { this.name = name; this.format = format; this.width = width; this.height = height; this.image = image; }
        /** Formats 48-59 are ASTC with blocks 4,5,6,8,10,12; Unity stores rows bottom-up, PNG top-down. */
        Bitmap decode() {
            if (format < 48 || format > 59) throw new IllegalStateException("不支持的纹理格式：" + format + "（仅支持 ASTC）");
            int[] argb = AstcMiniDecode.decode(image, width, height, new int[]{4, 5, 6, 8, 10, 12}[(format - 48) % 6]), top = new int[argb.length];
            for (int y = 0; y < height; y++) System.arraycopy(argb, (height - 1 - y) * width, top, y * width, width);
            return Bitmap.createBitmap(top, width, height, Bitmap.Config.ARGB_8888);
        }
    }

    interface BitmapCallback { void onBitmap(Bitmap b); }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF4F5FA);
        root.addView(header(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView content = new ScrollView(this); LinearLayout panel = new LinearLayout(this); panel.setPadding(dp(14), dp(14), dp(14), dp(20)); panel.setOrientation(LinearLayout.VERTICAL); content.addView(panel); root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView hint = new TextView(this); hint.setText("选择一个或多个 AssetBundle，把其中的 ASTC Texture2D 批量导出为 PNG，保存到 /storage/emulated/0/diansu/png/<Bundle 名>/。"); hint.setTextSize(12); hint.setTextColor(0xFF75758A); panel.addView(hint);
        button(panel, "选择 AssetBundle", v -> pick());
        pickedNames = new TextView(this); pickedNames.setText("未选择文件"); pickedNames.setTextColor(0xFF1C1C21); panel.addView(pickedNames);
        button(panel, "批量导出 PNG", v -> export());
        button(panel, getString(R.string.kfb_title), v -> startActivity(new Intent(this, KfbActivity.class)));
        status = new TextView(this); status.setPadding(0, dp(12), 0, 0); status.setText("就绪"); panel.addView(status);
        setContentView(root);
    }

    private View header() {
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.VERTICAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(0xFFFFFFFF); bar.setPadding(dp(18), dp(12), dp(14), dp(12));
        TextView h = new TextView(this); h.setText(R.string.app_name); h.setTextSize(17); h.setTextColor(0xFF1C1C21); h.setTypeface(h.getTypeface(), android.graphics.Typeface.BOLD); bar.addView(h);
        TextView s = new TextView(this); s.setText("ASTC 纹理批量导出 · KFB 战斗数据"); s.setTextSize(11); s.setTextColor(0xFF8A8A96); bar.addView(s);
        return bar;
    }
    private void button(LinearLayout p, String label, View.OnClickListener l) { Button b = new Button(this); b.setText(label); b.setOnClickListener(l); p.addView(b); }
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private void pick() { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivityForResult(i, PICK_BUNDLES); }

    /** A new pick replaces the old list; every document is copied into app storage first. */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != PICK_BUNDLES || res != RESULT_OK || data == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        picked.clear();
        StringBuilder names = new StringBuilder();
        try { for (Uri u : uris) { File f = KfbActivity.copyIn(this, u, "batch"); picked.add(f); names.append(f.getName()).append('\n'); } }
        catch (Exception e) { show("导入失败", e.toString()); }
        pickedNames.setText(picked.isEmpty() ? "未选择文件" : "已选择 " + picked.size() + " 个文件：\n" + names.toString().trim());
    }

    private void export() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) { startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()))); show("需要文件权限", "请授权“管理所有文件”后再次导出，以保存 PNG。"); return; }
        if (picked.isEmpty()) { show("参数错误", "请先选择 AssetBundle"); return; }
        status.setText("正在批量导出，请勿退出…");
        ArrayList<File> files = new ArrayList<>(picked);
        File root = new File("/storage/emulated/0/diansu/png");
        worker.execute(() -> batchExportUnit(null, new ArrayList<>(), 0, null, -1, files, 0, root, new ArrayList<>(), new ArrayList<>()));
    }

    /** Every Texture2D of a bundle, read with KfbBundleTool's reader. */
    static ArrayList<BatchUnit> units(File f) throws IOException {
        KfbBundleTool.Bundle u = KfbBundleTool.readBundle(f);
        ArrayList<BatchUnit> r = new ArrayList<>();
        for (Map<String, Object> t : KfbBundleTool.objects(u, 28)) {
            byte[] image = (byte[]) t.get("image data");
            Map<?, ?> s = (Map<?, ?>) t.get("m_StreamData");
            if ((image == null || image.length == 0) && s != null && ((Number) s.get("size")).intValue() > 0) image = u.slice(KfbBundleTool.str(s.get("path")), ((Number) s.get("offset")).longValue(), ((Number) s.get("size")).intValue());
            r.add(new BatchUnit(KfbBundleTool.str(t.get("m_Name")), ((Number) t.get("m_TextureFormat")).intValue(), ((Number) t.get("m_Width")).intValue(), ((Number) t.get("m_Height")).intValue(), image));
        }
        return r;
    }

    /**
     * One step of the batch on the worker: decode unit index of bundle, or after its last unit move
     * on to the next bundle. found counts the textures listed so far.
     */
    void batchExportUnit(File bundle, ArrayList units, int index, File outDir, int fileIndex, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        if (index >= units.size()) { worker.execute(new MainActivity$$ExternalSyntheticLambda43(this, bundle, units, index, outDir, fileIndex, files, found, root, exported, failed)); return; }
        String progress = "正在导出 " + bundle.getName() + "（" + (fileIndex + 1) + "/" + files.size() + "）：" + (index + 1) + "/" + units.size();
        runOnUiThread(() -> status.setText(progress));
        worker.execute(new MainActivity$$ExternalSyntheticLambda34(this, (BatchUnit) units.get(index), bundle, index, fileIndex, outDir, units, files, found, root, exported, failed));
    }

    /** The next bundle's units, or after the last bundle the summary; a bundle that can't be read is a failure. */
    void nextBundle(File bundle, ArrayList units, int index, File outDir, int fileIndex, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        int next = fileIndex + 1;
        if (next >= files.size()) { runOnUiThread(() -> summary(found, root, exported, failed)); return; }
        File f = (File) files.get(next);
        ArrayList<BatchUnit> list = new ArrayList<>();
        try { list = units(f); } catch (Exception e) { failed.add(f.getName() + "：" + e.getMessage()); }
        batchExportUnit(f, list, 0, new File(root, KfbActivity.stem(f.getName())), next, files, found + list.size(), root, exported, failed);
    }

    /** Decodes one unit; a format other than ASTC or a decode error is that unit's failure (no bitmap). */
    void decodeUnit(BatchUnit u, File bundle, int index, int fileIndex, File outDir, ArrayList units, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        Bitmap bmp = null;
        try { bmp = u.decode(); } catch (Exception e) { failed.add(bundle.getName() + "/" + u.name + "：" + e.getMessage()); }
        new MainActivity$9(this, u, bundle, index, fileIndex, outDir, units, files, found, root, exported, failed).onBitmap(bmp);
    }

    File savePng(Bitmap b, File dir, String name) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建目录：" + dir);
        File f = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) { if (!b.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG 编码失败"); }
        return f;
    }

    private void summary(int found, File root, ArrayList exported, ArrayList failed) {
        if (isDestroyed()) return;
        String m = "共发现 " + found + " 张纹理，成功导出 " + exported.size() + " 张，失败 " + failed.size() + " 项。\n输出目录：" + root + (failed.isEmpty() ? "" : "\n\n失败：\n" + String.join("\n", failed));
        status.setText(m);
        new AlertDialog.Builder(this, R.style.Theme_SuccessDialog).setTitle("批量导出完成").setMessage(m).setPositiveButton("确定", null).show();
    }

    /** "复制报错" copies the title and message together. */
    private void show(String t, String m) { String report = t + "：" + m; status.setText(report); new AlertDialog.Builder(this).setTitle(t).setMessage(m).setNeutralButton("复制报错", (d, w) -> { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), report)); Toast.makeText(this, "完整报错已复制到系统剪贴板", Toast.LENGTH_LONG).show(); }).setPositiveButton("确定", null).show(); }

    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
