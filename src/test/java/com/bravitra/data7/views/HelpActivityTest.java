/*
 * Opens help from the settings menu under Robolectric and checks that the help WebView URL and the
 * toolbar title follow the chosen language and theme, and that back starts settings again.
 * Robolectric never launches a started activity by itself, so each step builds the next screen
 * from the intent the previous one recorded. Each screen is then given 500 ms to run its posted
 * work.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** Help from the settings menu, the assets page in the chosen language; back to settings. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Before
    public void setUp() {
        // Runs the shared app start-up before each test, so every screen here is built on a
        // started app.
        AppTestSupport.startApp();
    }

    @Test
    public void helpShowsTheAssetPageInTheChosenLanguageAndThemeThenBackToSettings() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, null);
        HelpActivity help = help(settings);
        // With no choice made, the help page is desc_US.html with theme=0.
        assertEquals("file:///android_asset/help/desc_US.html?theme=0", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Help", ((Toolbar) help.findViewById(R.id.toolbar)).getTitle().toString());

        // Locale entry 2 and theme entry 1 give desc_FR.html with theme=1 and the title "Aide".
        // Each choice restarts settings, so the returned screen is used from here on.
        settings = choose(settings, R.id.spinnerLocale, 2);
        settings = choose(settings, R.id.spinnerTheme, 1);
        help = help(settings);
        assertEquals("file:///android_asset/help/desc_FR.html?theme=1", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Aide", ((Toolbar) help.findViewById(R.id.toolbar)).getTitle().toString());
        // The WebView shadow only records the URL, so both assets are opened and one byte is read;
        // a missing or empty page fails here.
        for (String page : new String[]{"help/desc_US.html", "help/desc_FR.html"}) {
            try (InputStream in = help.getAssets().open(page)) {
                assertTrue(in.read() >= 0);
            }
        }

        // Back is expected to finish help and also start SettingsActivity by intent.
        help.onBackPressed();
        assertTrue(help.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * setup() takes the activity through create, start and resume, then 500 ms of settling lets
     * posted work finish. A null intent launches the activity without extras.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        AppTestSupport.settle(500);
        return a;
    }

    /**
     * Clicks the help menu item, then builds HelpActivity from the intent settings recorded as
     * started.
     */
    private static HelpActivity help(SettingsActivity settings) {
        shadowOf(settings).clickMenuItem(R.id.action_help);
        return start(HelpActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    /** Picks a spinner entry; settings restarts itself: returns the new screen. */
    private static SettingsActivity choose(SettingsActivity settings, int spinnerId, int position) {
        ((Spinner) settings.findViewById(spinnerId)).setSelection(position);
        // The wait lets the selection listener run; it restarts settings, so the new screen is
        // built from the recorded intent and the old instance must not be used again.
        AppTestSupport.settle(500);
        return start(SettingsActivity.class, shadowOf(settings).getNextStartedActivity());
    }
}
