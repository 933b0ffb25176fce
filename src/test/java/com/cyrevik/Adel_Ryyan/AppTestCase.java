package com.cyrevik.Adel_Ryyan;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests. Robolectric gives each test a new application, but the support
 * library's LocalBroadcastManager and the playlist manager keep process-wide instances: they are
 * dropped before each test, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void newProcess() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Audio23676_PlaylistManager.setCurrentPlaylist(null);
    }
}
