package com.ZennoNix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A job test, run once for every screen that ScreenHost lists. */
abstract class ScreenJobTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.screens();
    }

    final Class<? extends Activity> screen;
    ScreenHost host;
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenJobTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void startHost() {
        host = new ScreenHost();
    }

    @After
    public void finishHost() {
        if (controller != null) {
            controller.close();
        }
        host.finish();
    }

    /** Opens the screen from the launcher and waits until its list shows. */
    Activity open(Intent extras) {
        controller = host.launch(screen, extras);
        activity = controller.get();
        host.await("the playlist shows", () -> ScreenHost.rows(activity).equals(expectedTitles()));
        return activity;
    }

    /** The row's context menu as the screen and its adapter build it; the item of the given group. */
    MenuItem contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ScreenHost.row(activity, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("row " + row + " offers no item of group " + group);
    }

    /** Picks the item of the given group from the row's context menu. */
    void choose(int row, int group) {
        activity.onContextItemSelected(contextItem(row, group));
        host.settle();
    }

    /** Picks an options menu item. */
    void chooseOption(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    /** Waits until the service plays (or, playing false, has paused) the track of the row. */
    void awaitTrack(int row, boolean playing) {
        host.await("row " + row + (playing ? " plays" : " is paused"), () -> audio().getPlaylist() != null
                && audio().getPlaylist().getCurrentIndex() == row
                && (playing ? audio().isPlaying() : audio().isPaused()));
    }

    String[] array(String suffix) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return res.getStringArray(res.getIdentifier(screen.getSimpleName() + suffix, "array",
                RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The titles of the screen's tracks, each expandable entry standing for the one track its M3U lists. */
    List<String> expectedTitles() {
        String[] titles = array("_track_titles");
        String[] types = array("_track_types");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            expected.add(types[i].equals("expandable") ? "Expanded tone" : titles[i]);
        }
        return expected;
    }

    /** The title the track info shows for the first track of the given type ("asset" or "remote"). */
    String infoTitle(String type) {
        return ScreenHost.tagTitleScreens().contains(screen)
                ? RuntimeEnvironment.getApplication().getString(R.string.track_has_no_title)
                : array("_track_titles")[rowOf(type)];
    }

    /** The row of the first track of the given type ("asset", "remote", "stream"). */
    int rowOf(String type) {
        String[] types = array("_track_types");
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type)) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }
}
