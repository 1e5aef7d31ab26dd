/*
 * Packs a Bitmap together with the eleven other arguments of MainActivity$9.saveUnit into a
 * Runnable whose run method takes none. Because the fields are final, every run passes the same
 * Bitmap object and the same lists.
 */
package com.lanvifen;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

/**
 * Runnable that also carries the Bitmap. When run, it passes the Bitmap with the other values to
 * MainActivity$9.saveUnit.
 */
public final class MainActivity$9$$ExternalSyntheticLambda1 implements Runnable {
    public final MainActivity$9 callback;
    /**
     * The Bitmap is held by reference, so saveUnit receives the same Bitmap object the constructor
     * was given.
     */
    public final Bitmap bitmap;
    public final MainActivity.BatchUnit unit;
    public final File bundle;
    public final int index;
    public final int fileIndex;
    public final File outDir;
    public final ArrayList units;
    public final ArrayList files;
    public final int found;
    public final File root;
    /**
     * exported and failed are the caller's own lists, so whatever saveUnit records in them stays
     * visible after run returns.
     */
    public final ArrayList exported;
    public final ArrayList failed;

    public MainActivity$9$$ExternalSyntheticLambda1(MainActivity$9 callback, Bitmap bitmap, MainActivity.BatchUnit unit, File bundle, int index, int fileIndex, File outDir, ArrayList units, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        this.callback = callback;
        this.bitmap = bitmap;
        this.unit = unit;
        this.bundle = bundle;
        this.index = index;
        this.fileIndex = fileIndex;
        this.outDir = outDir;
        this.units = units;
        this.files = files;
        this.found = found;
        this.root = root;
        this.exported = exported;
        this.failed = failed;
    }

    @Override
    public final void run() {
        // Arguments are passed in constructor order, with bitmap first and callback left out.
        callback.saveUnit(bitmap, unit, bundle, index, fileIndex, outDir, units, files, found, root, exported, failed);
    }
}
