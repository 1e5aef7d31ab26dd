package com.lanvifen;

import java.io.File;
import java.util.ArrayList;

/**
 * Runnable that holds fixed values given at construction and, when run, hands them to the onBitmap
 * lambda method of MainActivity$9.
 */
public final /* synthetic */ class MainActivity$9$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ MainActivity$9 f$0;
    public final /* synthetic */ File f$1;
    public final /* synthetic */ ArrayList f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ File f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ ArrayList f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ File f$8;
    public final /* synthetic */ ArrayList f$9;
    public final /* synthetic */ ArrayList f$10;

    public /* synthetic */ MainActivity$9$$ExternalSyntheticLambda0(MainActivity$9 callback, File file, ArrayList arrayList, int i, File file2, int i2, ArrayList arrayList2, int i3, File file3, ArrayList arrayList3, ArrayList arrayList4) {
        this.f$0 = callback;
        this.f$1 = file;
        this.f$2 = arrayList;
        this.f$3 = i;
        this.f$4 = file2;
        this.f$5 = i2;
        this.f$6 = arrayList2;
        this.f$7 = i3;
        this.f$8 = file3;
        this.f$9 = arrayList3;
        this.f$10 = arrayList4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The arguments are passed in field order, which must match the target method's parameter
        // order exactly.
        this.f$0._lambda$onBitmap$0$com_lanvifen_MainActivity$9(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
