/*
 * Walks one row's track through a sequence of context-menu choices in a single test, checking each
 * choice by the playback state it must leave behind. After the first choice, the foreground
 * notification's content intent is unwrapped to check that it reopens this same screen with
 * fromNotification set.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The row's context menu plays, pauses, resumes, stops and restarts its track; the playback
 * notification reopens the screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ContextPlaybackJobTest extends ScreenJobTest {

    public ContextPlaybackJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void contextPlaybackActions() {
        open(null);
        int row = rowOf("remote");
        choose(row, 14);
        awaitTrack(row, true);
        // The shadow of the pending intent exposes the intent it wraps, which is the one a tap on
        // the notification would start.
        Intent reopen = shadowOf(shadowOf(audio()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        choose(row, 16);
        awaitTrack(row, false);
        choose(row, 15);
        awaitTrack(row, true);
        // Seeking to 30 s first makes the next check meaningful, because a position under 1000 ms
        // afterwards can only come from playing again from the start.
        audio().seekTo(30000);
        choose(row, 18);
        assertTrue("played from the start", audio().getCurrentPosition() < 1000);
        choose(row, 17);
        host.await("playback stops", () -> audio().isStopped());
    }
}
