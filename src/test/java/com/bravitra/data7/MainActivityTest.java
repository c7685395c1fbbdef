/*
 * One test builds the splash activity through its lifecycle, checks that MainStatic holds a helper
 * whose database is online, then advances the main looper's clock in two steps to show the next
 * screen starts only after the delay.
 */
package com.bravitra.data7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bravitra.data7.views.DatasetListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The splash opens the database and, 2 s later, hands over to the dataset list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void splashOpensDatabaseThenStartsDatasetList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(MainStatic.dbHelper);
        assertTrue(MainStatic.dbHelper.isDBOnline());

        // At 1.5 s nothing has been started yet.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another 0.6 s makes 2.1 s, past the 2 s delay: the dataset list is started and the
        // splash finishes.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatasetListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
