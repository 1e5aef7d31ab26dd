package com.lanvifen;

import java.io.File;
import java.util.ArrayList;

/**
 * Runnable that holds fixed values given at construction and, when run, hands them to
 * MainActivity's batchExportUnit lambda method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda34 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.BatchUnit f$1;
    public final /* synthetic */ File f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ File f$5;
    public final /* synthetic */ ArrayList f$6;
    public final /* synthetic */ ArrayList f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ File f$9;
    public final /* synthetic */ ArrayList f$10;
    public final /* synthetic */ ArrayList f$11;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda34(MainActivity mainActivity, MainActivity.BatchUnit batchUnit, File file, int i, int i2, File file2, ArrayList arrayList, ArrayList arrayList2, int i3, File file3, ArrayList arrayList3, ArrayList arrayList4) {
        this.f$0 = mainActivity;
        this.f$1 = batchUnit;
        this.f$2 = file;
        this.f$3 = i;
        this.f$4 = i2;
        this.f$5 = file2;
        this.f$6 = arrayList;
        this.f$7 = arrayList2;
        this.f$8 = i3;
        this.f$9 = file3;
        this.f$10 = arrayList3;
        this.f$11 = arrayList4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The arguments are passed in field order, which must match the target method's parameter
        // order exactly.
        this.f$0._lambda$batchExportUnit$55$com_lanvifen_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
