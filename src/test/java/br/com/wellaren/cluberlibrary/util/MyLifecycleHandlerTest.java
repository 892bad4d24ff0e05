/*
 * Checks that MyLifecycleHandler follows the activities' lifecycles: the app counts as open from
 * an activity's creation until the last one is destroyed, and as visible while any activity has
 * not been stopped.
 */
package br.com.wellaren.cluberlibrary.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyLifecycleHandlerTest {

    @Test
    public void applicationIsOpenWhileAnActivityLives() {
        // No activity has been built yet.
        assertFalse(MyLifecycleHandler.isApplicationOpen());
        ActivityController<Activity> primeira = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(MyLifecycleHandler.isApplicationOpen());
        assertTrue(MyLifecycleHandler.isApplicationVisible());

        ActivityController<Activity> segunda = Robolectric.buildActivity(Activity.class).setup();
        primeira.pause().stop();
        // The second activity is still shown, so stopping only the first does not hide the app.
        assertTrue(MyLifecycleHandler.isApplicationVisible());
        segunda.pause().stop();
        assertFalse(MyLifecycleHandler.isApplicationVisible());
        // Stopped activities that are not destroyed keep the app open.
        assertTrue(MyLifecycleHandler.isApplicationOpen());

        primeira.destroy();
        // One live activity is enough to keep the app open.
        assertTrue(MyLifecycleHandler.isApplicationOpen());
        segunda.destroy();
        assertFalse(MyLifecycleHandler.isApplicationOpen());
    }
}
