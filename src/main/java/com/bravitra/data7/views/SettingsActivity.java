/*
 * Runs the settings screen: it lets the user pick a locale and a theme, shows how much storage the
 * database and the export folders use, and offers a confirmed reset for each. onCreate builds both
 * spinners from parallel display and value arrays and wires the reset buttons to yes/no dialogs.
 * onResume calls actionLoadData, which selects the spinner items matching the stored preferences
 * and measures the sizes. A changed selection saves the preference, then finishes and restarts
 * this activity so getTheme and the locale step in onCreate apply it. State is shared through
 * MainStatic's sharedPreferences and dbHelper.
 */
package com.bravitra.data7.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.utils.DBHelper;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.fade.FadeTextView;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;

import java.io.File;
import java.lang.reflect.Method;

public class SettingsActivity extends AppCompatActivity {

	private static final String TAG = "SettingsActivity";

	private Toolbar toolbar;
	private FadeTextView textViewDBSize;
	private FadeTextView textViewDirExportSize;
	private Button buttonDBReset;
	private Button buttonDirExportReset;
	private Spinner localeSpinner;
	private String[] localeValueEntries;
	private String[] localeDisplayEntries;
	private Spinner themeSpinner;
	private String[] themeValueEntries;
	private String[] themeDisplayEntries;

	@Override
	public Resources.Theme getTheme() {
		// Every theme lookup for this activity goes through
		// MainStatic.getActivityAndFragmentTheme, so the restart done by actionChangeTheme picks
		// up whatever that method returns for the new preference.
		Resources.Theme theme = super.getTheme();
		theme = MainStatic.getActivityAndFragmentTheme(theme);
		return theme;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the preferred locale after a configuration change, using the application
		// context.
		MainStatic.updateLocaleFromPreference(getApplicationContext());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On API 24 and later the locale goes to the base context, before that to the application
		// context; it runs before setContentView so the layout is inflated with strings in the
		// chosen language.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			MainStatic.updateLocaleFromPreference(getBaseContext());
		} else {
			MainStatic.updateLocaleFromPreference(getApplicationContext());
		}

		setContentView(R.layout.activity_settings);

		// actionLoadData reads sizes through MainStatic.dbHelper, so a missing helper triggers an
		// application restart.
		if (MainStatic.dbHelper == null) {
			Utils.restartApplication();
		}

		initToolBar();

		OverScrollDecoratorHelper.setUpOverScroll((ScrollView) findViewById(R.id.scrollView));

		localeSpinner = (Spinner) findViewById(R.id.spinnerLocale);
		// Display labels and localeValueEntries are parallel arrays: spinner position i stores
		// value i, e.g. position 2 saves "language_fr". Keep both arrays in the same order and
		// length when adding a locale.
		localeDisplayEntries = new String[3];
		localeDisplayEntries[0] = getString(R.string.locale_system);
		localeDisplayEntries[1] = getString(R.string.locale_english);
		localeDisplayEntries[2] = getString(R.string.locale_french);
		ArrayAdapter<String> localeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_righticon_item, localeDisplayEntries);
		localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		localeSpinner.setAdapter(localeAdapter);
		localeSpinner.setOnItemSelectedListener(spinnerLocaleListener);
		localeValueEntries = new String[3];
		localeValueEntries[0] = "language_system";
		localeValueEntries[1] = "language_us";
		localeValueEntries[2] = "language_fr";

		themeSpinner = (Spinner) findViewById(R.id.spinnerTheme);
		// Same parallel scheme for themes: position 0 stores "theme1", position 1 stores "theme2".
		themeDisplayEntries = new String[2];
		themeDisplayEntries[0] = getString(R.string.theme_1);
		themeDisplayEntries[1] = getString(R.string.theme_2);
		ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_righticon_item, themeDisplayEntries);
		themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		themeSpinner.setAdapter(themeAdapter);
		themeSpinner.setOnItemSelectedListener(spinnerThemeListener);
		themeValueEntries = new String[2];
		themeValueEntries[0] = "theme1";
		themeValueEntries[1] = "theme2";

		textViewDBSize = (FadeTextView) findViewById(R.id.dbSizeValue);
		textViewDBSize.setText("");
		buttonDBReset = (Button) findViewById(R.id.buttonDBReset);
		buttonDBReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog icon follows the stored theme; iconResId stays -1 only if the
				// preference matches neither known value.
				int iconResId = -1;
				String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
				switch (theme) {
					case "theme1":
						iconResId = R.drawable.ic_exit01_light;
						break;
					case "theme2":
						iconResId = R.drawable.ic_exit01_dark;
						break;
				}
				new AlertDialog.Builder(buttonDBReset.getContext(), 0)
						.setIcon(iconResId)
						.setTitle(R.string.popup_db_reset_title)
						.setMessage(R.string.popup_db_reset_message)
						.setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The database is reset only after the user confirms; "No" passes
								// a null listener and just dismisses the dialog.
								actionDBReset();
							}
						}).setNegativeButton(R.string.m_no, null).show();
			}
		});

		textViewDirExportSize = (FadeTextView) findViewById(R.id.dirExportSizeValue);
		textViewDirExportSize.setText("");
		buttonDirExportReset = (Button) findViewById(R.id.buttonDirExportReset);
		buttonDirExportReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int iconResId = -1;
				String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
				switch (theme) {
					case "theme1":
						iconResId = R.drawable.ic_exclamation02_light;
						break;
					case "theme2":
						iconResId = R.drawable.ic_exclamation02_dark;
						break;
				}
				// Both buttons live in this activity, so buttonDBReset's context serves for this
				// dialog too.
				new AlertDialog.Builder(buttonDBReset.getContext(), 0)
						.setIcon(iconResId)
						.setTitle(R.string.popup_direxport_reset_title)
						.setMessage(R.string.popup_direxport_reset_message)
						.setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								actionDirectoryExportReset();
							}
						}).setNegativeButton(R.string.m_no, null).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		actionLoadData();
	}

	@Override
	public void onBackPressed() {
		actionBack();
	}

	/**
	 * Back does not simply pop the stack: it finishes this screen and explicitly opens
	 * DatasetListActivity with a fade.
	 */
	private void actionBack() {
		finish();
		Intent mainIntent = new Intent(SettingsActivity.this, DatasetListActivity.class);
		startActivity(mainIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate a menu to be displayed in the toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The menu is inflated straight into the toolbar and its clicks are routed to
		// onOptionsItemSelected, so help and about are handled in one place.
		toolbar.inflateMenu(R.menu.menu_settings);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				return onOptionsItemSelected(menuItem);
			}
		});
		return true;
	}

	/* Overflow Menu with Icons */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (featureId == 108
				&& menu != null) {
			// Through reflection, calls MenuBuilder's setOptionalIconsVisible(true) so overflow
			// items show their icons; a missing method is silently ignored, while any other
			// reflection failure is rethrown unchecked.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (NoSuchMethodException e) {
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle the menu item
		int id = item.getItemId();
		switch (id)
		{
			case R.id.action_help:
				actionHelp();
				return true;

			case R.id.action_about:
				actionAbout();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void initToolBar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The toolbar and, from Lollipop on, the status bar share the settings colour.
		toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarSettings));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarSettings));
		}
		toolbar.setTitle(R.string.settings_activity_title);
		((TextView) findViewById(R.id.toolbar_subtitle)).setText("");
		toolbar.setNavigationIcon(R.drawable.ic_back01_dark);
		// The navigation arrow calls onBackPressed, so toolbar back and system back both end in
		// actionBack.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu01_dark, null));
	}

	private void actionLoadData() {
		// Each preference is matched by a linear scan over the value array; a stored "language_fr"
		// gives index 2, and a value matching no entry leaves the index at -1.
		String prefsLanguage = MainStatic.sharedPreferences.getString("prefs_language", "language_system");
		int indexLocale = -1;
		for (int i = 0; i < localeValueEntries.length; i++) {
			if (prefsLanguage != null && prefsLanguage.equals(localeValueEntries[i])) {
				indexLocale = i;
			}
		}
		// Setting the selection can fire the spinner listener; the change handlers compare against
		// the stored value, so reselecting the current item does not restart the activity.
		localeSpinner.setSelection(indexLocale);

		String prefsTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
		int indexTheme = -1;
		for (int i = 0; i < themeValueEntries.length; i++) {
			if (prefsTheme != null && prefsTheme.equals(themeValueEntries[i])) {
				indexTheme = i;
			}
		}
		themeSpinner.setSelection(indexTheme);

		// The database figure is the helper's reported size plus every file under the internal DB
		// directory; for example 40960 + 10240 bytes passes 51200 to formatBytesSize.
		long dbSize = 0;
		long dbTempSize = MainStatic.dbHelper.getDBSize();
		String dbDir = Utils.getDirInternalAppDBFiles(getApplicationContext());
		dbSize = dbTempSize + Utils.getDirectorySize(new File(dbDir));
		textViewDBSize.animateText(Utils.formatBytesSize(dbSize));
		// The export figure sums the external cache directory and the external export directory.
		String exportCacheDir = Utils.getDirExternalAppCache(getApplicationContext());
		long exportSize = Utils.getDirectorySize(new File(exportCacheDir));
		String exportDir = Utils.getDirExternalAppExport(getApplicationContext());
		long exportSize2 = Utils.getDirectorySize(new File(exportDir));
		long exportSizeTotal = exportSize + exportSize2;
		textViewDirExportSize.animateText(Utils.formatBytesSize(exportSizeTotal));
	}

	private void actionHelp() {
		Intent mainIntent = new Intent(SettingsActivity.this, HelpActivity.class);
		startActivity(mainIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void actionAbout() {
		MainStatic.displayAbout(SettingsActivity.this);
	}

	private AdapterView.OnItemSelectedListener spinnerLocaleListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			// Reads the position from the spinner itself and maps it through localeValueEntries to
			// the stored preference value.
			String valueLanguage = localeValueEntries[parent.getSelectedItemPosition()];
			actionChangeLanguage(valueLanguage);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	private AdapterView.OnItemSelectedListener spinnerThemeListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			// Maps the spinner position to "theme1" or "theme2" through themeValueEntries.
			String valueTheme = themeValueEntries[parent.getSelectedItemPosition()];
			actionChangeTheme(valueTheme);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	private void actionChangeLanguage(String valueLanguage) {
		String language = MainStatic.sharedPreferences.getString("prefs_language", "language_system");
		// Restarts only when the value really changed; otherwise each restart's onResume, through
		// setSelection, would fire the listener and restart again.
		if (!language.equals(valueLanguage)) {
			MainStatic.saveStringSharedPreferences("prefs_language", valueLanguage);
			finish();
			Intent mainIntent = new Intent(SettingsActivity.this, SettingsActivity.class);
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	private void actionChangeTheme(String valueTheme) {
		boolean refresh = true;
		String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
		// The theme is saved even when unchanged, but the activity is recreated only when it
		// differs from the stored value.
		if (theme.equals(valueTheme)) {
			refresh = false;
		}
		MainStatic.saveStringSharedPreferences("prefs_theme", valueTheme);
		if (refresh) {
			finish();
			Intent mainIntent = new Intent(SettingsActivity.this, SettingsActivity.class);
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	private void actionDBReset() {
		// On success the helper is replaced via DBHelper.forceInstance so later calls use a fresh
		// instance, then the sizes are reloaded; on failure an indefinite snackbar's retry action
		// calls this method again.
		boolean operationOK = MainStatic.dbHelper.resetDB();
		if (operationOK) {
			MainStatic.dbHelper = DBHelper.forceInstance(SettingsActivity.this);
			Utils.showSnackbarIndefinite(buttonDBReset, getString(R.string.settings_database_reset_ok));
			actionLoadData();
		} else {
			Snackbar.make(buttonDBReset, getString(R.string.settings_database_reset_ko), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.try_again), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actionDBReset();
				}
			}).show();
		}
	}

	private void actionDirectoryExportReset() {
		// Same success and retry pattern as actionDBReset, but the existing dbHelper is kept
		// because only export files are cleared.
		boolean operationOK = MainStatic.dbHelper.resetExportDataFiles();
		if (operationOK) {
			Utils.showSnackbarIndefinite(buttonDirExportReset, getString(R.string.settings_dir_export_reset_ok));
			actionLoadData();
		} else {
			Snackbar.make(buttonDirExportReset, getString(R.string.settings_dir_export_reset_ko), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.try_again), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actionDirectoryExportReset();
				}
			}).show();
		}
	}
}
