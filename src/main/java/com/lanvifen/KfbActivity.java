/*
 * Decrypts an AssetBundle into editable JSON and XML files, and re-encrypts an edited JSON/XML
 * file back into a bundle. Picked files are first copied into app storage, start() checks the
 * form, and one worker thread calls KfbBundleTool for the bundle work. A local WebView page does
 * the JSON/XML conversion. The Activity and the page meet only through Bridge: the worker puts
 * Base64 input in bridgeInput and calls decodeCurrent() or encodeCurrent(), and the page's calls
 * to decoded(), encoded(), ready() or error() are queued back onto the same worker or the UI
 * thread. pendingPlain and pendingOutput carry target paths between those two halves.
 */
package com.lanvifen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds its whole UI in code, with no layout resources, and keeps the per-run state in fields
 * shared by the UI thread, the worker and the WebView bridge.
 */
public class KfbActivity extends Activity {
    /**
     * Request codes for the two document pickers; onActivityResult uses them to tell a bundle pick
     * from a JSON/XML pick.
     */
    private static final int PICK_BUNDLE = 71, PICK_READABLE = 72;
    /**
     * A single thread runs the file, crypto and bridge-result jobs in submission order, so a
     * decoded() or encoded() job never overlaps the job that set up its paths.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private EditText bundleName, key, assetName, readableName, outputName, crc;
    private RadioButton decrypt, encrypt;
    private CheckBox unityFs;
    private TextView status;
    private WebView codec;
    /**
     * bundle and readable are the copies made by copyIn, not the picked URIs. pendingPlain is
     * written and read only on the worker thread. pendingOutput is volatile because encodeStart
     * sets it and encoded() reads it inside separate worker jobs.
     */
    private File bundle, readable; private File pendingPlain; private volatile File pendingOutput;
    /**
     * codecReady is set by Bridge.ready() and start() gates on it. bridgeInput is read by
     * inputBase64() on the WebView's bridge thread, which is why it is volatile.
     */
    private volatile boolean codecReady; private volatile String bridgeInput;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF4F5FA);
        root.addView(kfbHeader(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A weight of 1 with a height of 0 lets the scroll view fill the space left below the
        // fixed header.
        ScrollView topContent = new ScrollView(this); LinearLayout panel=new LinearLayout(this); panel.setPadding(dp(14),dp(14),dp(14),dp(20)); panel.setOrientation(LinearLayout.VERTICAL); topContent.addView(panel); root.addView(topContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView hint=new TextView(this); hint.setText("解密生成可编辑 JSON、语义 JSON 和 XML；可选择其中任一 JSON/XML 回加密写回 Bundle。所有 Schema 与编解码器均内置离线运行。"); hint.setTextSize(12); hint.setTextColor(0xFF75758A); panel.addView(hint);
        bundleName=field(panel,"原始 AssetBundle"); button(panel,"选择原始 AssetBundle",v->pick(PICK_BUNDLE));
        key=field(panel,"AES-256 Key（64 位十六进制）");
        RadioGroup mode=new RadioGroup(this); mode.setOrientation(LinearLayout.HORIZONTAL);
        decrypt=new RadioButton(this); decrypt.setText("解密 AB → JSON/XML"); encrypt=new RadioButton(this); encrypt.setText("JSON/XML 回加密 → AB");
        mode.addView(decrypt); mode.addView(encrypt); decrypt.setChecked(true); panel.addView(mode);
        assetName=field(panel,"TextAsset 名称（留空自动识别）");
        readableName=field(panel,"修改后的 JSON/XML"); button(panel,"选择 JSON/XML 文件",v->pick(PICK_READABLE));
        outputName=field(panel,"输出文件名（留空自动）");
        crc=field(panel,"CRC（可留空，例如 0xD212CB5E）");
        unityFs=new CheckBox(this); unityFs.setText("输出标准 UnityFS（推荐）"); unityFs.setChecked(true); panel.addView(unityFs);
        button(panel,"开始处理",v->start());
        status=new TextView(this); status.setPadding(0,dp(12),0,0); status.setText("正在加载内置 KFB Schema…"); panel.addView(status);
        // The codec page loads from bundled assets with file access allowed, but content access
        // and cross-origin file URL access are turned off. Bridge is registered before loadUrl so
        // the page can call Android.ready() once its scripts are in place.
        codec=new WebView(this); codec.getSettings().setJavaScriptEnabled(true); codec.getSettings().setAllowFileAccess(true); codec.getSettings().setAllowContentAccess(false); codec.getSettings().setAllowFileAccessFromFileURLs(false); codec.getSettings().setAllowUniversalAccessFromFileURLs(false); codec.addJavascriptInterface(new Bridge(),"Android"); codec.setWebViewClient(new WebViewClient()); codec.loadUrl("file:///android_asset/kfb/codec.html");
        setContentView(root); applyInsets(root);
    }

    /**
     * Pads the root view by the status and navigation bar insets. It uses the typed Insets API on
     * Android R and later, and the older per-edge getters before that.
     */
    private void applyInsets(View v) {
        v.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                top = bars.top; bottom = bars.bottom;
            } else { top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom(); }
            // Padding is only reset when it differs from the insets, so repeated inset dispatches
            // don't keep triggering new layout passes.
            if (view.getPaddingTop() != top || view.getPaddingBottom() != bottom) view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), bottom);
            return insets;
        });
        v.requestApplyInsets();
    }

    private View kfbHeader(){
        LinearLayout bar=new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(0xFFFFFFFF); bar.setPadding(dp(6),dp(12),dp(14),dp(12));
        TextView back=new TextView(this); back.setText("←"); back.setTextSize(22); back.setTextColor(0xFF1C1C21); back.setGravity(Gravity.CENTER); back.setPadding(dp(12),0,dp(12),0); back.setOnClickListener(v->finish()); bar.addView(back,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(40)));
        LinearLayout tc=new LinearLayout(this); tc.setOrientation(LinearLayout.VERTICAL);
        TextView h=new TextView(this); h.setText("KFB 战斗数据解密 / 回加密"); h.setTextSize(17); h.setTextColor(0xFF1C1C21); h.setTypeface(h.getTypeface(),android.graphics.Typeface.BOLD); tc.addView(h);
        TextView s=new TextView(this); s.setText("离线解析 ActorData · 内置 1145 个类型模板"); s.setTextSize(11); s.setTextColor(0xFF8A8A96); tc.addView(s); bar.addView(tc,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        return bar;
    }
    private void button(LinearLayout p,String label,View.OnClickListener l){Button b=new Button(this);b.setText(label);b.setOnClickListener(l);p.addView(b);}
    /**
     * Converts dp to pixels using the screen density, rounded. For example, 14 dp at density 2.75
     * gives 38.5, which rounds to 39 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private EditText field(LinearLayout p,String h){EditText e=new EditText(this);e.setHint(h);p.addView(e,new LinearLayout.LayoutParams(-1,-2));return e;}
    /**
     * Opens the system document picker for any MIME type. The request code comes back in
     * onActivityResult to choose where the copy goes.
     */
    private void pick(int code){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivityForResult(i,code);}
    /**
     * A cancelled pick or a result with no URI is ignored. A default output name is filled in only
     * if the field is still empty, and its suffix follows the mode chosen at pick time. For
     * example, "123_abc.ab" in decrypt mode gives "123_abc_decrypted".
     */
    @Override protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data);if(res!=RESULT_OK||data==null||data.getData()==null)return;try{File f=copyIn(this,data.getData(),req==PICK_BUNDLE?"bundle":"readable");if(req==PICK_BUNDLE){bundle=f;bundleName.setText(f.getName());if(outputName.getText().length()==0)outputName.setText(stem(f.getName())+(decrypt.isChecked()?"_decrypted":"_modified_UnityFS.assetbundle"));}else{readable=f;readableName.setText(f.getName());}}catch(Exception e){show("导入失败",e.toString());}}
    // Copies the picked document into the app's external cache, keeping its display name when available.
    static File copyIn(Activity a,Uri uri,String group)throws IOException{File dir=new File(a.getExternalFilesDir(null),"kfb/"+group);if(!dir.exists()&&!dir.mkdirs())throw new IOException("无法创建缓存目录");String name="input";try(Cursor c=a.getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst())name=c.getString(0);}catch(Exception ignored){}File f=new File(dir,name.replaceAll("[\\/:*?\"<>|]","_"));try(InputStream in=a.getContentResolver().openInputStream(uri);FileOutputStream out=new FileOutputStream(f)){byte[] d=new byte[65536];int r;while((r=in.read(d))>=0)out.write(d,0,r);}return f;}

    /**
     * Checks run in a fixed order: all-files access on Android R and later, then codec readiness,
     * then the bundle, then the key, then the edited file. The first failure shows a dialog and
     * stops. The key check only tests that the trimmed text has 64 characters, not that it is hex.
     */
    private void start(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&!Environment.isExternalStorageManager()){startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,Uri.parse("package:"+getPackageName())));show("需要文件权限","请授权“管理所有文件”后再次开始处理，以保存 JSON/XML 与回加密 Bundle。");return;}if(!codecReady){show("请稍候","KFB Schema 仍在加载");return;}if(bundle==null){show("参数错误","请先选择原始 AssetBundle");return;}if(key.getText().toString().trim().length()!=64){show("参数错误","AES-256 Key 必须为 64 位十六进制");return;}if(encrypt.isChecked()&&readable==null){show("参数错误","请选择修改后的 JSON/XML 文件");return;}status.setText("正在处理，请勿退出…");if(decrypt.isChecked())decryptStart();else encodeStart();}
    /**
     * Output always goes under one fixed external storage folder. An empty name field is rebuilt
     * from the bundle's stem with the same suffixes used in onActivityResult.
     */
    private File outBase(){File dir=new File("/storage/emulated/0/diansu/kfb");if(!dir.exists())dir.mkdirs();String n=outputName.getText().toString().trim();if(n.isEmpty())n=stem(bundle.getName())+(decrypt.isChecked()?"_decrypted":"_modified_UnityFS.assetbundle");return new File(dir,n);}
    /**
     * The output path is taken on the UI thread before the job is queued. The decrypted payload is
     * saved beside it with a ".kfb" suffix, for example "123_abc_decrypted.kfb". decoded() later
     * strips that suffix to name the JSON, semantic JSON and XML files.
     */
    private void decryptStart(){File out=outBase();worker.execute(()->{try{KfbBundleTool.Extracted e=KfbBundleTool.decrypt(bundle,key.getText().toString(),assetName.getText().toString());pendingPlain=new File(out.getParentFile(),out.getName()+".kfb");write(pendingPlain,e.plain);bridgeInput=Base64.encodeToString(e.plain,Base64.NO_WRAP);runOnUiThread(()->{if(!isDestroyed())codec.evaluateJavascript("decodeCurrent()",null);});}catch(Exception e){runOnUiThread(()->show("解密失败",e.toString()));}});}
    /**
     * Forces an ".assetbundle" ending, compared without regard to case. For example, "mod" becomes
     * "mod.assetbundle", while "X.AssetBundle" is kept. The JSON/XML file is read whole into
     * memory as Base64 before the page is asked to encode it.
     */
    private void encodeStart(){worker.execute(()->{try{bridgeInput=Base64.encodeToString(read(readable),Base64.NO_WRAP);pendingOutput=outBase();String name=pendingOutput.getName();if(!name.toLowerCase(Locale.ROOT).endsWith(".assetbundle"))pendingOutput=new File(pendingOutput.getParentFile(),name+".assetbundle");runOnUiThread(()->{if(!isDestroyed())codec.evaluateJavascript("encodeCurrent()",null);});}catch(Exception e){runOnUiThread(()->show("读取 JSON/XML 失败",e.toString()));}});}
    // Empty input falls back to a leading number in the bundle name, then to the bundle's original CRC.
    private Integer parseCrc(String raw)throws IOException{String c=raw.trim().replaceFirst("(?i)^crc\\s*","");try{long v;if(c.isEmpty()){String stem=stem(bundle.getName());Matcher m=Pattern.compile("^(\\d+)").matcher(stem);if(!m.find())return KfbBundleTool.originalDataCrc(bundle);v=Long.parseLong(m.group(1))&0xFFFFFFFFL;}else v=(c.startsWith("0x")||c.startsWith("0X"))?Long.parseLong(c.substring(2),16):Long.parseLong(c);if(v<0||v>4294967295L)throw new Exception();String normalized=String.format(Locale.ROOT,"0x%08X",v);runOnUiThread(()->crc.setText(normalized));return (int)v;}catch(IOException e){throw e;}catch(Exception e){throw new IOException("CRC 必须是 uint32 十进制或 0x 十六进制");}}
    // JavaScript interface exposed to codec.html as "Android".
    private final class Bridge{@JavascriptInterface public String assetBase64(String name){if(name==null||!name.matches("(?:kfb_schema_decoder|kfb_readable_adapter|kfb_schema|kfb_dump_layout)\\.(?:js|json)"))return "";try(InputStream in=getAssets().open("kfb/"+name);java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream()){byte[] b=new byte[65536];int n;while((n=in.read(b))>=0)out.write(b,0,n);return Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);}catch(Exception e){return "";}}@JavascriptInterface public void decoded(String runtime,String semantic,String xml){worker.execute(()->{try{String base=pendingPlain.getAbsolutePath();if(base.toLowerCase(Locale.ROOT).endsWith(".kfb"))base=base.substring(0,base.length()-4);File json=new File(base+".json"),semanticFile=new File(base+".semantic.json"),xmlFile=new File(base+".xml");write(json,runtime.getBytes(StandardCharsets.UTF_8));write(semanticFile,semantic.getBytes(StandardCharsets.UTF_8));write(xmlFile,xml.getBytes(StandardCharsets.UTF_8));runOnUiThread(()->done("解密完成\nJSON："+json+"\n语义 JSON："+semanticFile+"\nXML："+xmlFile));}catch(Exception e){runOnUiThread(()->show("保存 JSON/XML 失败",e.toString()));}});}@JavascriptInterface public void encoded(String base64){worker.execute(()->{try{byte[] kfb=Base64.decode(base64,0);File raw=new File(getExternalFilesDir(null),"kfb/encoded.kfb");write(raw,kfb);Integer crcValue=parseCrc(crc.getText().toString());KfbBundleTool.encrypt(bundle,key.getText().toString(),assetName.getText().toString(),raw,pendingOutput,crcValue,unityFs.isChecked());runOnUiThread(()->done("回加密完成：\n"+pendingOutput));}catch(Exception e){runOnUiThread(()->show("回加密失败",e.toString()));}});}@JavascriptInterface public String inputBase64(){return bridgeInput==null?"":bridgeInput;}@JavascriptInterface public void ready(){runOnUiThread(()->{codecReady=true;status.setText("KFB JSON/XML 编解码器已就绪。");});}@JavascriptInterface public void error(String e){runOnUiThread(()->show("KFB 编解码失败",e));}}
    /**
     * Reads the whole file into memory in 64 KiB chunks.
     */
    private static byte[] read(File f)throws IOException{try(InputStream in=new FileInputStream(f);java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream()){byte[] b=new byte[65536];int r;while((r=in.read(b))>=0)out.write(b,0,r);return out.toByteArray();}}
    /**
     * Creates missing parent folders, then syncs the file descriptor so the bytes reach storage
     * before the success dialog claims the file is saved.
     */
    private static void write(File f,byte[] d)throws IOException{File p=f.getParentFile();if(p!=null&&!p.exists())p.mkdirs();try(FileOutputStream out=new FileOutputStream(f)){out.write(d);out.getFD().sync();}}
    /**
     * The copy only counts as done if the clipboard reports a primary clip afterwards. If any step
     * throws, the selectable dialog shows the message with the clipboard error added, so the text
     * can still be copied by hand.
     */
    private void copyError(String message){try{ClipboardManager clipboard=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);if(clipboard==null)throw new IllegalStateException("ClipboardManager 不可用");ClipData clip=ClipData.newPlainText("真投入修改工具 KFB 错误",message);clipboard.setPrimaryClip(clip);if(!clipboard.hasPrimaryClip())throw new IllegalStateException("系统未保存剪贴板内容");Toast.makeText(this,"完整报错已复制到系统剪贴板",Toast.LENGTH_LONG).show();showSelectableError(message,"已复制报错（下方内容也可长按手动复制）");}catch(Exception clipboardError){showSelectableError(message+"\n\n剪贴板错误："+clipboardError,"复制失败：可长按下方内容手动复制");}}
    private void done(String m){if(isDestroyed())return;status.setText(m);new AlertDialog.Builder(this).setTitle("完成").setMessage(m).setPositiveButton("确定",null).show();}
    /**
     * The title and message are joined into one report, which goes both to the status line and to
     * the "copy error" button. The isDestroyed check keeps late worker callbacks from opening a
     * dialog on a finished Activity.
     */
    private void show(String t,String m){if(isDestroyed())return;String report=t+"："+m;status.setText(report);new AlertDialog.Builder(this).setTitle(t).setMessage(m).setNeutralButton("复制报错",(d,w)->copyError(report)).setPositiveButton("确定",null).show();}
    /**
     * Uses a selectable multi-line EditText, limited to 6–14 visible lines, and selects all of its
     * text once the dialog is shown.
     */
    private void showSelectableError(String message,String title){EditText content=new EditText(this);content.setText(message);content.setTextSize(13);content.setSelectAllOnFocus(true);content.setTextIsSelectable(true);content.setSingleLine(false);content.setMinLines(6);content.setMaxLines(14);content.setPadding(dp(12),dp(4),dp(12),dp(4));new AlertDialog.Builder(this).setTitle(title).setView(content).setPositiveButton("确定",null).show();content.requestFocus();content.selectAll();}
    /**
     * Removes only the last extension: "a.tar.gz" gives "a.tar". A name whose only dot is at the
     * start, such as ".cfg", is returned unchanged.
     */
    static String stem(String n){int i=n.lastIndexOf('.');return i>0?n.substring(0,i):n;}
    /**
     * shutdownNow() drops queued jobs before the WebView is destroyed. A job already running goes
     * on to its end, so its dialog or script call checks isDestroyed() first.
     */
    @Override protected void onDestroy(){worker.shutdownNow();if(codec!=null)codec.destroy();super.onDestroy();}
}
