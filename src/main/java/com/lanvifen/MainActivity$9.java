package com.lanvifen;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

/**
 * The onBitmap callback of one batch unit, holding that unit's batch values: posts the next step
 * to the batch's worker, the failed unit's (no bitmap) or the PNG save.
 */
final class MainActivity$9 implements MainActivity.BitmapCallback {
    final MainActivity this$0; final MainActivity.BatchUnit unit; final File bundle, outDir, root; final int index, fileIndex, found; final ArrayList units, files, exported, failed;

    MainActivity$9(MainActivity activity, MainActivity.BatchUnit unit, File bundle, int index, int fileIndex, File outDir, ArrayList units, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        this$0 = activity; this.unit = unit; this.bundle = bundle; this.index = index; this.fileIndex = fileIndex; this.outDir = outDir; this.units = units; this.files = files; this.found = found; this.root = root; this.exported = exported; this.failed = failed;
    }

    @Override public void onBitmap(Bitmap b) {
        this$0.worker.execute(b == null ? new MainActivity$9$$ExternalSyntheticLambda0(this, bundle, units, index, outDir, fileIndex, files, found, root, exported, failed)
                : new MainActivity$9$$ExternalSyntheticLambda1(this, b, unit, bundle, index, fileIndex, outDir, units, files, found, root, exported, failed));
    }

    void nextUnit(File bundle, ArrayList units, int index, File outDir, int fileIndex, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        this$0.batchExportUnit(bundle, units, index + 1, outDir, fileIndex, files, found, root, exported, failed);
    }

    void saveUnit(Bitmap b, MainActivity.BatchUnit u, File bundle, int index, int fileIndex, File outDir, ArrayList units, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        try { exported.add(this$0.savePng(b, outDir, u.name).getPath()); } catch (Exception e) { failed.add(bundle.getName() + "/" + u.name + "：" + e.getMessage()); }
        this$0.batchExportUnit(bundle, units, index + 1, outDir, fileIndex, files, found, root, exported, failed);
    }
}
