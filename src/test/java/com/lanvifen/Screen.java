/*
 * Helpers that walk a screen's view tree, tap views by their text or hint, and answer the document
 * picker with local files served as content URIs. pick must follow a button that starts an
 * activity for result. await pumps the main looper while background work posts back, and delete
 * clears output folders between tests.
 */
package com.lanvifen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

/** Drives a screen as its user does: finds views by their text, taps them, answers the document picker. */
final class Screen {
    /**
     * Collects depth-first in tree order into out and returns the same list, so callers can pass a
     * fresh list inline.
     */
    static List<TextView> views(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The view whose text or hint is label. */
    static TextView find(Activity a, String label) {
        // Returns the first exact match in tree order; a duplicate label resolves to the earlier
        // view.
        for (TextView t : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (label.contentEquals(t.getText()) || t.getHint() != null && label.contentEquals(t.getHint())) return t;
        throw new AssertionError("no view " + label);
    }

    /**
     * performClick runs the click listener at once on the calling thread.
     */
    static void tap(Activity a, String label) { find(a, label).performClick(); }

    /** Taps the pick button and answers the picker with the files, as content URIs with display names. */
    static Intent pick(Activity a, String button, File... files) throws Exception {
        tap(a, button);
        // Fails if the tap did not start an activity for result.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(request);
        ClipData clip = null;
        for (File f : files) {
            Uri uri = Uri.parse("content://docs/" + f.getName());
            shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
            // The cursor answers any column with the file name, letting the display name query see
            // the real name.
            shadowOf(a.getContentResolver()).setCursor(uri, new BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                @Override public String getString(int column) { return f.getName(); }
                @Override public void close() {}
            });
            if (clip == null) clip = ClipData.newRawUri(f.getName(), uri); else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        // A single file is returned as data and several as clip data, so both result shapes are
        // exercised.
        if (files.length == 1) result.setData(clip.getItemAt(0).getUri()); else result.setClipData(clip);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result);
        return request.intent;
    }

    /** Runs the main looper until done holds; the worker threads post back to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and fails the test after 60 seconds.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void delete(File f) {
        // listFiles is null for a plain or missing file, so recursion stops and only delete runs;
        // failures are ignored.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }
}
