/*
 * Robolectric tests of SettingsActivity. They cover the language and theme spinners, which store a
 * preference and restart the screen, the database and export size readouts, the two reset buttons
 * behind confirm dialogs, the about dialog, and leaving for the dataset list. select() follows
 * each restart: it expects the current activity to finish and start a new SettingsActivity, then
 * builds that one from the started intent so later asserts see the new language or theme. write()
 * puts files of known size into the app's database-files, export and cache folders before the
 * screen opens, so the sizes shown can be checked.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.utils.DBHelper;
import com.bravitra.data7.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.startApp();
    }

    @Test
    public void languageSwitchesTheScreensToFrenchAndBack() {
        // A null intent builds the activity with no extras.
        SettingsActivity a = open(null);
        // first opening, nothing stored yet: the spinners' own selection restarts nothing
        assertFalse(a.isFinishing());
        assertEquals("Settings", title(a));

        // From the asserts, spinner positions are 0 system, 1 US English, 2 French, each stored in
        // prefs_language.
        a = select(a, R.id.spinnerLocale, 2);
        assertEquals("language_fr", MainStatic.sharedPreferences.getString("prefs_language", ""));
        assertEquals("Réglages", title(a));
        assertEquals("Réinitialiser", ((TextView) a.findViewById(R.id.buttonDBReset)).getText().toString());
        // The spinner's selected item is the language's display string.
        assertEquals("Français", ((Spinner) a.findViewById(R.id.spinnerLocale)).getSelectedItem());

        a = select(a, R.id.spinnerLocale, 1);
        assertEquals("language_us", MainStatic.sharedPreferences.getString("prefs_language", ""));
        assertEquals("Settings", title(a));
        assertEquals("Reset", ((TextView) a.findViewById(R.id.buttonDBReset)).getText().toString());

        select(a, R.id.spinnerLocale, 0);
        assertEquals("language_system", MainStatic.sharedPreferences.getString("prefs_language", ""));
    }

    @Test
    public void themeTwoTakesDarkColoursAndIconsThenThemeOneBack() {
        SettingsActivity a = open(null);
        // A red channel above 0x80 in colorBackground marks the light background of theme one;
        // below 0x80 marks the dark one of theme two.
        assertTrue(Color.red(background(a)) > 0x80);
        // The reset dialog's icon uses the light variant under theme one.
        assertEquals(R.drawable.ic_exit01_light, resetDialogIcon(a));

        a = select(a, R.id.spinnerTheme, 1);
        assertEquals("theme2", MainStatic.sharedPreferences.getString("prefs_theme", ""));
        assertTrue(Color.red(background(a)) < 0x80);
        assertEquals(R.drawable.ic_exit01_dark, resetDialogIcon(a));

        a = select(a, R.id.spinnerTheme, 0);
        assertEquals("theme1", MainStatic.sharedPreferences.getString("prefs_theme", ""));
        assertTrue(Color.red(background(a)) > 0x80);
    }

    @Test
    public void sizesShowDatabaseWithItsFilesAndExportWithCache() throws IOException {
        AppTestSupport.dataset("Books");
        // A 2048-byte file under the database-files folder, which the database size includes.
        write(Utils.getDirInternalAppDBFiles(context()) + "/1/d1.jpg", 2048);
        write(Utils.getDirExternalAppExport(context()) + "/books.csv", 2048);
        write(Utils.getDirExternalAppCache(context()) + "/edit_buffer.jpg", 1024);
        SettingsActivity a = open(null);
        File db = a.getDatabasePath(DBHelper.DATABASE_NAME);
        // The expected size is the database file's length plus the 2048 bytes of stored files,
        // formatted by the app's own formatter.
        assertEquals(Utils.formatBytesSize(db.length() + 2048), text(a, R.id.dbSizeValue));
        // 2048 export bytes plus 1024 cache bytes make 3072, shown as "3 KB".
        assertEquals("3 KB", text(a, R.id.dirExportSizeValue));
    }

    @Test
    public void resetDatabaseAfterConfirmStartsOverOnAnEmptyDatabase() throws IOException {
        AppTestSupport.dataset("Books");
        File dbFiles = new File(Utils.getDirInternalAppDBFiles(context()));
        write(dbFiles + "/1/d1.jpg", 2048);
        // Kept to show that the reset puts a new helper in its place.
        DBHelper before = MainStatic.dbHelper;
        SettingsActivity a = open(null);

        // Cancelling leaves the one dataset in place.
        confirm(a, R.id.buttonDBReset, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, MainStatic.dbHelper.getODatasets().size());

        confirm(a, R.id.buttonDBReset, DialogInterface.BUTTON_POSITIVE);
        // After the reset, MainStatic holds a different helper whose database is open and empty.
        assertNotSame(before, MainStatic.dbHelper);
        assertTrue(MainStatic.dbHelper.isDBOnline());
        assertEquals(0, MainStatic.dbHelper.getODatasets().size());
        // The stored files folder is deleted along with the database.
        assertFalse(dbFiles.exists());
        assertEquals(a.getString(R.string.settings_database_reset_ok), text(a, com.google.android.material.R.id.snackbar_text));
        // The screen stays open and reports success in a snackbar.
        assertFalse(a.isFinishing());
        // the new database takes new datasets
        AppTestSupport.dataset("Films");
        assertEquals(1, MainStatic.dbHelper.getODatasets().size());
    }

    @Test
    public void clearExportsAfterConfirmEmptiesExportAndCacheFolders() throws IOException {
        // 2048 + 1024 bytes, shown as "3 KB" before the clear.
        File export = write(Utils.getDirExternalAppExport(context()) + "/books/i1.jpg", 2048);
        File cache = write(Utils.getDirExternalAppCache(context()) + "/camera_buffer.jpg", 1024);
        SettingsActivity a = open(null);
        assertEquals("3 KB", text(a, R.id.dirExportSizeValue));

        confirm(a, R.id.buttonDirExportReset, DialogInterface.BUTTON_POSITIVE);
        assertFalse(export.exists());
        assertFalse(cache.exists());
        // Both folders count as empty afterwards.
        assertEquals("0 B", text(a, R.id.dirExportSizeValue));
        assertEquals(a.getString(R.string.settings_dir_export_reset_ok), text(a, com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void aboutShowsNameAndLiteEdition() {
        SettingsActivity a = open(null);
        shadowOf(a).clickMenuItem(R.id.action_about);
        AppTestSupport.settle(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Data7", ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        // The message is the version string followed by the lite edition label.
        assertEquals(a.getString(R.string.app_version) + " \"lite\" edition",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backAndNavigationIconLeaveToDatasetList() {
        SettingsActivity a = open(null);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The navigation icon is an ImageButton child of the Toolbar, so clicking each ImageButton
        // presses it.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(a.isFinishing());
        assertEquals(DatasetListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a = open(null);
        // Back leaves the same way as the navigation icon: it finishes and starts the dataset
        // list.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(DatasetListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static SettingsActivity open(Intent intent) {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Settles so that start-up work, such as filling the size readouts, is shown before the
        // asserts.
        AppTestSupport.settle(500);
        return a;
    }

    /** Picks a spinner entry; the screen restarts itself: returns the new one. */
    private static SettingsActivity select(SettingsActivity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        AppTestSupport.settle(500);
        // Picking an entry finishes the current screen and starts a new SettingsActivity.
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The restart is built from the started intent, so it picks up the stored preference.
        SettingsActivity restarted = open(next);
        assertFalse(restarted.isFinishing());
        return restarted;
    }

    private static void confirm(SettingsActivity a, int buttonId, int answer) {
        a.findViewById(buttonId).performClick();
        AppTestSupport.settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        AppTestSupport.settle(500);
    }

    private static int resetDialogIcon(SettingsActivity a) {
        a.findViewById(R.id.buttonDBReset).performClick();
        AppTestSupport.settle(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // getCreatedFromResId gives the drawable resource the dialog icon was loaded from, which
        // shows whether the light or dark variant was used.
        int icon = shadowOf(((ImageView) d.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId();
        // Dismissed so the dialog does not stay open on the screen.
        d.dismiss();
        return icon;
    }

    private static int background(SettingsActivity a) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a colour attribute ends up as an ARGB value in data.
        a.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    private static String title(SettingsActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static String text(SettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the parent folders, writes size zero bytes and returns the file so tests can later
     * check whether it still exists.
     */
    private static File write(String path, int size) throws IOException {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }
}
