/*
 * Packs the ten arguments of MainActivity.nextBundle into a Runnable whose run method takes none.
 * Because the fields are final, every run makes an identical call.
 */
package com.lanvifen;

import java.io.File;
import java.util.ArrayList;

/**
 * Runnable that holds fixed values given at construction and, when run, hands them to
 * MainActivity.nextBundle.
 */
public final class MainActivity$$ExternalSyntheticLambda43 implements Runnable {
    /**
     * activity is the object whose nextBundle receives the call.
     */
    public final MainActivity activity;
    public final File bundle;
    public final ArrayList units;
    public final int index;
    public final File outDir;
    public final int fileIndex;
    /**
     * files, exported and failed are stored as references, so nextBundle changes the same list
     * objects the caller holds.
     */
    public final ArrayList files;
    public final int found;
    public final File root;
    public final ArrayList exported;
    public final ArrayList failed;

    public MainActivity$$ExternalSyntheticLambda43(MainActivity activity, File bundle, ArrayList units, int index, File outDir, int fileIndex, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        this.activity = activity;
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
        // Arguments are passed in constructor order, without activity.
        activity.nextBundle(bundle, units, index, outDir, fileIndex, files, found, root, exported, failed);
    }
}
