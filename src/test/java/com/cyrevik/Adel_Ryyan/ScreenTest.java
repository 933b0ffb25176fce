/*
 * Robolectric tests of the Audio23676 screen: its state on opening, the shuffle and repeat
 * controls, the track context menu, and the list letting go of its adapter. The persistence tests
 * tear the first controller down through pause, stop and destroy before asking Host.screen() for a
 * second screen, so the second screen can only show a mode the first one kept. The helpers build
 * and prepare an options menu the way the framework does, then read its checked items.
 */
package com.cyrevik.Adel_Ryyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends AppTestCase {

    /**
     * A missing id makes findViewById return null and this throws NullPointerException; an id of a
     * view that is not a TextView throws ClassCastException.
     */
    static String text(Audio23676 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Calls create and then prepare, so the menu carries the checked states set during prepare. A
     * new MenuBuilder is made on each call, so the result shows the mode as it is at that moment.
     */
    static Menu optionsMenu(Audio23676 a) {
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * getChildAt counts attached child views, so row matches an adapter position only while the
     * list shows from its first item, as it does right after opening.
     */
    static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void screenOpensWithTheBundledTracksAndIdleControls() {
        Audio23676 a = Host.screen().get();

        assertEquals(a.getString(R.string.Audio23676_activity_title), a.getSupportActionBar().getTitle().toString());
        RecyclerView list = a.findViewById(R.id.recycler);
        // All three bundled tracks are laid out, and the loop below compares each row with the
        // string array in the same order.
        assertEquals(3, list.getChildCount());
        String[] titles = a.getResources().getStringArray(R.array.Audio23676_track_titles);
        for (int i = 0; i < 3; i++) assertEquals(titles[i], rowTitle(list, i));

        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        // With no track loaded, both the elapsed and the total time read 0:00.
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("0:00", text(a, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleButtonTogglesAndTheModeIsKept() {
        ActivityController<Audio23676> controller = Host.screen();
        Audio23676 a = controller.get();

        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The full teardown makes the next screen start from whatever the first screen kept of the
        // shuffle mode.
        controller.pause().stop().destroy();

        a = Host.screen().get();
        Menu menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The second click turns shuffle back off, and a newly built menu then checks the off
        // item.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(a).findItem(R.id.shuffle_mode_off).isChecked());

        // Passes an item from the menu built before the last click; selecting it still turns
        // shuffle on, as the new menu built on the next line shows.
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertTrue(optionsMenu(a).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndTheModeIsKept() {
        ActivityController<Audio23676> controller = Host.screen();
        Audio23676 a = controller.get();
        View repeat = a.findViewById(R.id.indicator_repeat);

        // The mode cycles on each click: off, then current song, then all songs, then off again,
        // as the click after recreation shows.
        repeat.performClick();
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        a = Host.screen().get();
        Menu menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(a).findItem(R.id.repeat_mode_off).isChecked());

        // Picking repeat single from the menu sets that mode directly, without going through the
        // cycle.
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertTrue(optionsMenu(a).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void longPressOpensTheTrackContextMenu() {
        Audio23676 a = Host.screen().get();
        RecyclerView list = a.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);

        // Builds the menu that a long press on the second row would open.
        list.getChildAt(1).createContextMenu(menu);

        assertEquals(rowTitle(list, 1), menu.getHeaderTitle().toString());
        int[] titles = {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(a.getString(titles[i]), menu.getItem(i).getTitle().toString());
            // Every item has id 1, so the items are told apart by their group ids; TrackInfoTest's
            // contextItem looks them up that way.
            assertEquals(1, menu.getItem(i).getItemId());
        }
    }

    @Test
    public void theListIsADetachingRecyclerViewThatDropsItsAdapter() {
        ActivityController<Audio23676> controller = Host.screen();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());

        controller.pause().stop().destroy();
        // Destroying the screen leaves the list view alive but with no adapter attached.
        assertNull(list.getAdapter());
    }
}
