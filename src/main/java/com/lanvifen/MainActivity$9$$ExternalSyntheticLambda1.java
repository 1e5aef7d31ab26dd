package com.lanvifen;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

/**
 * Runnable that also carries the Bitmap. When run, it passes the Bitmap with the other values to
 * the onBitmap lambda method of MainActivity$9.
 */
public final /* synthetic */ class MainActivity$9$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ MainActivity$9 f$0;
    public final /* synthetic */ Bitmap f$1;
    public final /* synthetic */ MainActivity.BatchUnit f$2;
    public final /* synthetic */ File f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ File f$6;
    public final /* synthetic */ ArrayList f$7;
    public final /* synthetic */ ArrayList f$8;
    public final /* synthetic */ int f$9;
    public final /* synthetic */ File f$10;
    public final /* synthetic */ ArrayList f$11;
    public final /* synthetic */ ArrayList f$12;

    public /* synthetic */ MainActivity$9$$ExternalSyntheticLambda1(MainActivity$9 callback, Bitmap bitmap, MainActivity.BatchUnit batchUnit, File file, int i, int i2, File file2, ArrayList arrayList, ArrayList arrayList2, int i3, File file3, ArrayList arrayList3, ArrayList arrayList4) {
        this.f$0 = callback;
        this.f$1 = bitmap;
        this.f$2 = batchUnit;
        this.f$3 = file;
        this.f$4 = i;
        this.f$5 = i2;
        this.f$6 = file2;
        this.f$7 = arrayList;
        this.f$8 = arrayList2;
        this.f$9 = i3;
        this.f$10 = file3;
        this.f$11 = arrayList3;
        this.f$12 = arrayList4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The Bitmap goes first and the rest follow in field order, which must match the target
        // method's parameter order exactly.
        this.f$0._lambda$onBitmap$1$com_lanvifen_MainActivity$9(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
