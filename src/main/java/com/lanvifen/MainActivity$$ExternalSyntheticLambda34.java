/*
 * Packs the eleven arguments of MainActivity.decodeUnit into a Runnable whose run method takes
 * none. Because every field is final, each call to run repeats the same call with the same values
 * and references.
 */
package com.lanvifen;

import java.io.File;
import java.util.ArrayList;

/**
 * Runnable that holds fixed values given at construction and, when run, hands them to
 * MainActivity.decodeUnit.
 */
public final class MainActivity$$ExternalSyntheticLambda34 implements Runnable {
    /**
     * activity is the object whose decodeUnit receives the call.
     */
    public final MainActivity activity;
    public final MainActivity.BatchUnit unit;
    public final File bundle;
    public final int index;
    public final int fileIndex;
    public final File outDir;
    /**
     * The lists are stored as references, so changes that decodeUnit makes to units, files,
     * exported or failed are seen by everyone who holds them.
     */
    public final ArrayList units;
    public final ArrayList files;
    public final int found;
    public final File root;
    public final ArrayList exported;
    public final ArrayList failed;

    public MainActivity$$ExternalSyntheticLambda34(MainActivity activity, MainActivity.BatchUnit unit, File bundle, int index, int fileIndex, File outDir, ArrayList units, ArrayList files, int found, File root, ArrayList exported, ArrayList failed) {
        this.activity = activity;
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
        // Arguments are passed in constructor order, without activity.
        activity.decodeUnit(unit, bundle, index, fileIndex, outDir, units, files, found, root, exported, failed);
    }
}
