/*
 * Packs the ten arguments of MainActivity$9.nextUnit into a Runnable whose run method takes none.
 * Because the fields are final, every run makes an identical call.
 */
package com.lanvifen;

import java.io.File;
import java.util.ArrayList;

/**
 * Runnable that holds fixed values given at construction and, when run, hands them to
 * MainActivity$9.nextUnit.
 */
public final class MainActivity$9$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * callback is the MainActivity$9 instance whose nextUnit receives the call.
     */
    public final MainActivity$9 callback;
    public final File bundle;
    public final ArrayList units;
    public final int index;
    public final File outDir;
    public final int fileIndex;
    public final ArrayList files;
    public final int found;
    public final File root;
    public final ArrayList exported;
    /**
     * The lists are stored as references, so entries that nextUnit adds or removes are seen by the
     * caller.
     */
    public final ArrayList failed;

    public MainActivity$9$$ExternalSyntheticLambda0(MainActivity$9 callback, File bundle, ArrayList units, int index, File outDir, int fileIndex, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        this.callback = callback;
        this.bundle = bundle;
        this.units = units;
        this.index = index;
        this.outDir = outDir;
        this.fileIndex = fileIndex;
        this.files = files;
        this.found = found;
        this.root = root;
        this.exported = exported;
        this.failed = failed;
    }

    @Override
    public final void run() {
        // Arguments are passed in constructor order, without callback.
        callback.nextUnit(bundle, units, index, outDir, fileIndex, files, found, root, exported, failed);
    }
}
