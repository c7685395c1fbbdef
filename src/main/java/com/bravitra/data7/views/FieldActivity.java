/*
 * Hosts the editor for a single field definition, either a field of one dataset or a global field,
 * chosen by the field_source extra. onCreate reads the extras, builds a two-page pager of
 * definition and options fragments, and loads or creates the OField held in DATA_FIELD. The
 * fragments hand their edited field back through the listener callbacks, which recompute the
 * field's dbStatus and refresh the status bar and the toolbar menu. The status bar then schedules
 * an autosave that writes the field when its status is 2, while create, delete, unlink and
 * convert-to-global run from the toolbar menu. Settings dialogs opened by the fragments also call
 * back here, and the activity forwards each result to the fragment passed in.
 */
package com.bravitra.data7.views;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.FixedViewPager;
import com.bravitra.data7.views.fragments.EditFieldSettingsAutoLinkFragment;
import com.bravitra.data7.views.fragments.EditFieldSettingsCheckboxFragment;
import com.bravitra.data7.views.fragments.EditFieldSettingsLinkFragment;
import com.bravitra.data7.views.fragments.EditFieldSettingsListFragment;
import com.bravitra.data7.views.fragments.EditFieldSettingsNumOpsFragment;
import com.bravitra.data7.views.fragments.EditFieldSettingsNumericFragment;
import com.bravitra.data7.views.fragments.EditFieldSettingsRatingFragment;
import com.bravitra.data7.views.fragments.EditFieldSettingsTextAreaFragment;
import com.bravitra.data7.views.fragments.EditFieldSettingsYearFragment;
import com.bravitra.data7.views.fragments.FieldDefinitionFragment;
import com.bravitra.data7.views.fragments.FieldOptionsFragment;
import com.bravitra.data7.views.fragments.FormulaEditFragment;
import com.bravitra.data7.views.fragments.InputTextFragment;
import com.bravitra.data7.views.fragments.SelectionDatasetFragment;
import com.bravitra.data7.views.fragments.SelectionFieldFragment;

import java.lang.reflect.Method;

import org.json.JSONObject;

//****************************************************************************************************

/*
1. Field Activity, Sections Fragments
Pager Adapter
*/
public class FieldActivity extends AppCompatActivity implements InputTextFragment.OnFragmentInteractionListener, EditFieldSettingsCheckboxFragment.OnFragmentInteractionListener, EditFieldSettingsLinkFragment.OnFragmentInteractionListener, EditFieldSettingsAutoLinkFragment.OnFragmentInteractionListener, EditFieldSettingsListFragment.OnFragmentInteractionListener, EditFieldSettingsTextAreaFragment.OnFragmentInteractionListener, EditFieldSettingsYearFragment.OnFragmentInteractionListener, EditFieldSettingsRatingFragment.OnFragmentInteractionListener, EditFieldSettingsNumericFragment.OnFragmentInteractionListener, EditFieldSettingsNumOpsFragment.OnFragmentInteractionListener, FormulaEditFragment.OnFragmentInteractionListener, FieldDefinitionFragment.OnFragmentInteractionListener, FieldOptionsFragment.OnFragmentInteractionListener, SelectionDatasetFragment.OnFragmentInteractionListener, SelectionFieldFragment.OnFragmentInteractionListener {
	private static final String TAG = "FieldActivity";

	// Bundle arguments
	public static final String ARG_FIELD_UID            = "field_uid";
	/**
	 * These keys name the intent extras read in onCreate; a field uid of -1 opens the editor on a
	 * new field that is not yet stored.
	 */
	public static final String ARG_DATASET_UID          = "dataset_uid";
	/**
	 * Every comparison in this class checks fieldSource against source_dataset_field or
	 * source_global_field.
	 */
	public static final String ARG_FIELD_SOURCE         = "field_source"; // field called from "source_dataset_field" or "source_global_field"

	//**************************************************
	// Tabs
	private static final String STATE_NEW           = "state_new";
	/**
	 * STATE_NEW and STATE_NORMAL select the colours and titles in setUIState; updateUIFromOField
	 * chooses between them from DATA_FIELD.isNew.
	 */
	private static final String STATE_NORMAL        = "state_normal";

	/**
	 * Pager, tabs and adapter are wired together in onCreate. The pager has two pages, definition
	 * at index 0 and options at index 1, and refreshTab relies on those positions when it casts
	 * each page.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private FixedViewPager mViewPager;
	private TabLayout mTabLayout;
	/**
	 * Shows the field-is-global notice when fieldTemplateValue is 1 and is empty otherwise.
	 */
	private TextView textViewInfo;

	//**************************************************
	// OField - ODataset
	private OField DATA_FIELD;
	/**
	 * DATA_FIELD is the working copy being edited; the fragment callbacks replace it with the copy
	 * each fragment hands back. DATASET is only loaded for source_dataset_field, so for global
	 * fields it keeps its initial null.
	 */
	private ODataset DATASET;

	//**************************************************
	// Tool bar
	private Toolbar toolbar;

	//**************************************************
	// Activity params
	private String fieldSource;
	/**
	 * Copied from the intent extras; a field_uid of -1 marks a new field in both onCreate and
	 * actionLoadData.
	 */
	private long field_uid;
	private long dataset_uid;
	/**
	 * Template flag held by the activity, where 1 marks a global field. updateOFieldFromUI writes
	 * it over DATA_FIELD.template after each fragment callback, so a convert-to-global choice
	 * survives a fragment handing back its own copy.
	 */
	private int fieldTemplateValue;

	//**************************************************
	// Menu params
	private final String MENU_STATE_NEW_ON          = "menu_state_new_on";
	/**
	 * Menu states read by onPrepareOptionsMenu. NEW_OFF shows create but disabled, and NEW_ON
	 * shows it enabled. NORMAL shows delete, unlink or set-global, depending on the source and the
	 * template flag.
	 */
	private final String MENU_STATE_NEW_OFF         = "menu_state_new_off";
	private final String MENU_STATE_NORMAL          = "menu_state_normal";
	/**
	 * Set in onCreate from field_uid, and later by updateToolbar from isNew and dbStatus.
	 */
	private String menuState;

	//**************************************************
	// Status bar
	private ImageView statusBarIcon;
	private TextView statusBarInfo;
	/**
	 * Looked up in initStatusBar and updated on every call to updateStatusBar.
	 */
	private Button statusBarAction;

	/**
	 * Last dbStatus shown by updateStatusBar; -1 matches none of the codes 0, 1, 2 and 99 that it
	 * handles.
	 */
	private int currentDBStatus = -1;
	/**
	 * handlerAnimation delays clearing the status text until the fade-out has run. handlerAutosave
	 * posts startAutosaveThread after each status-bar update of a field that is already stored.
	 */
	private Handler handlerAnimation;
	private Handler handlerAutosave;

	//**************************************************
	// Tab selection: refresh the selected page and show it
	private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// The page is refreshed before it is shown, so the fragment redraws from the current
			// field. instantiateItem in refreshTab returns the page the fragment manager already
			// holds, or creates it.
			refreshTab(tab.getPosition());
			mViewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {}
	};

	//**************************************************
	// Lifecycle
	//****************************************************************************************************

	// Theme
	@Override
	public Resources.Theme getTheme() {
		// The theme is resolved through MainStatic, which receives the default theme from super.
		return MainStatic.getActivityAndFragmentTheme(super.getTheme());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Refreshes the locale from the stored preference after each configuration change.
		MainStatic.updateLocaleFromPreference(getApplicationContext());
	}

	//****************************************************************************************************

	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_field);

		// If the database helper is missing, the application is restarted through Utils.
		if (MainStatic.dbHelper == null) {
			Utils.restartApplication();
		}

		// Call parameters
		Bundle extras = this.getIntent().getExtras();
		// The three extras drive actionLoadData: the source picks which loader and which DBHelper
		// calls are used, and the uids select the field and its dataset.
		if (extras != null) {
			fieldSource     = extras.getString(ARG_FIELD_SOURCE);
			field_uid       = extras.getLong(ARG_FIELD_UID);
			dataset_uid     = extras.getLong(ARG_DATASET_UID);
		}

		// Create the adapter that will return a fragment for each of the two
		// sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (FixedViewPager) findViewById(R.id.tab_pager);
		// Swiping is turned off, so pages change only through tab selection. That selection goes
		// through tabSelectedListener, which refreshes the page first.
		mViewPager.setSwipeEnabled(false);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		// setupWithViewPager builds the tabs from the adapter's page titles; the selection
		// listener is added after it.
		mTabLayout.setupWithViewPager(mViewPager);
		mTabLayout.addOnTabSelectedListener(tabSelectedListener);

		textViewInfo = (TextView) findViewById(R.id.textViewInfo);
		textViewInfo.setText("");
		if (fieldTemplateValue == 1) {
			textViewInfo.setText(getResources().getString(R.string.field_is_global));
		} else {
			textViewInfo.setText("");
		}

		// Order matters here. The toolbar and status bar views must exist before actionLoadData
		// calls updateUIFromOField, because that call colours the toolbar and tab layout.
		initToolBar();
		initStatusBar();
		actionLoadData(); //Load data from database

		// A new field starts with create shown but disabled; updateToolbar enables it once a
		// fragment callback reports status 0.
		if (field_uid == -1) {
			menuState = MENU_STATE_NEW_OFF;
		} else {
			menuState = MENU_STATE_NORMAL;
		}

		// Triggers onPrepareOptionsMenu with the menu state set above.
		invalidateOptionsMenu(); // Creates menu from its XML resource
	}

	/**
	 * Leaves at once when the field is saved (dbStatus 1). Any other status asks for confirmation
	 * before leaving the editor, and the answer No keeps the activity open.
	 */
	public void onBackPressed() {
		if (DATA_FIELD.dbStatus == 1) {
			actionBack();
		} else {
			int customThemeIcon = 1;
			String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");

			// An unknown theme name falls through to the light icon of theme1, because default
			// shares that case.
			switch (theme) {
				default:
				case "theme1":
					customThemeIcon = R.drawable.ic_exclamation02_light;
					break;
				case "theme2":
					customThemeIcon = R.drawable.ic_exclamation02_dark;
					break;
			}

			new AlertDialog.Builder(this, 0)
					.setIcon(customThemeIcon)
					.setTitle(R.string.popup_cancel_edit_title)
					.setMessage(R.string.popup_cancel_edit_message)
					.setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							actionBack();
						}
					})
					.setNegativeButton(R.string.m_no, null)
					.show();
		}
	}

	/**
	 * Finishes this activity and starts the caller's screen explicitly. Dataset fields return to
	 * the dataset screen on its tab at index 1. Other fields return to the field list with the
	 * same source. Both screens are asked to scroll to this field's uid.
	 */
	private void actionBack() {
		if (fieldSource.equals("source_dataset_field")) {
			FieldActivity.this.finish();

			Intent intentBack = new Intent(FieldActivity.this, DatasetActivity.class);
			intentBack.putExtra("dataset_uid", DATASET.uid);
			intentBack.putExtra("tab_selection_index", 1);
			intentBack.putExtra("scroll_field_uid", DATA_FIELD.uid);
			FieldActivity.this.startActivity(intentBack);
			this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
		} else {
			FieldActivity.this.finish();

			Intent intentBack = new Intent(FieldActivity.this, FieldListActivity.class);
			intentBack.putExtra("field_source", fieldSource);
			intentBack.putExtra("scroll_field_uid", DATA_FIELD.uid);
			FieldActivity.this.startActivity(intentBack);
			this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
		}
	}

	//****************************************************************************************************

	// Inflate the field menu into the toolbar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated directly into the toolbar, and its clicks are routed to
		// onOptionsItemSelected so all item handling stays in one method.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.menu_field);

		// Listener
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return FieldActivity.this.onOptionsItemSelected(item);
			}
		});

		return true;
	}

	// Menu items visibility according to the menu state
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// All four items are hidden first; only the branch matching menuState makes some of them
		// visible again.
		MenuItem item = menu.findItem(R.id.menu_field_delete);
		item.setVisible(false);

		item = menu.findItem(R.id.menu_field_unlink);
		item.setVisible(false);

		item = menu.findItem(R.id.menu_field_setglobal);
		item.setVisible(false);

		item = menu.findItem(R.id.menu_field_create);
		item.setVisible(false);

		if (menuState.equals(MENU_STATE_NEW_OFF)) {
			item = menu.findItem(R.id.menu_field_create);
			item.setVisible(true);
			item.setEnabled(false);
		} else if (menuState.equals(MENU_STATE_NEW_ON)) {
			item = menu.findItem(R.id.menu_field_create);
			item.setVisible(true);
			item.setEnabled(true);
		} else if (menuState.equals(MENU_STATE_NORMAL)) {
			// Example: an existing dataset field with template 1 shows unlink instead of delete,
			// and set-global stays hidden because it needs template 0.
			if (fieldSource.equals("source_dataset_field")) {
				if (DATA_FIELD.template == 0) {
					item = menu.findItem(R.id.menu_field_delete);
					item.setVisible(true);
					item.setEnabled(true);
				} else if (DATA_FIELD.template == 1) {
					item = menu.findItem(R.id.menu_field_unlink);
					item.setVisible(true);
				}
			} else if (fieldSource.equals("source_global_field")) {
				item = menu.findItem(R.id.menu_field_delete);
				item.setVisible(true);
				item.setEnabled(true);
			}

			// Set-global is only offered for non-global fields whose type is not in
			// OField.FIELD_TYPES_CALCULATED.
			if ((DATA_FIELD.template == 0) && (!OField.FIELD_TYPES_CALCULATED.contains(DATA_FIELD.type))) {
				item = menu.findItem(R.id.menu_field_setglobal);
				item.setVisible(true);
				item.setEnabled(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Making icons visible
	@SuppressLint("RestrictedApi")
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// MenuBuilder's setOptionalIconsVisible is invoked by reflection so that icons also appear
		// in the overflow menu. A missing method is ignored, while any other reflection failure is
		// rethrown as a RuntimeException.
		if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR && menu != null) {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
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

	// Action bar items handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int customThemeIcon = -1;
		// Picks the icon for the confirmation dialogs below from the theme preference.
		String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");

		switch (theme) {
			case "theme1":
				customThemeIcon = R.drawable.ic_exclamation02_light;
				break;
			case "theme2":
				customThemeIcon = R.drawable.ic_exclamation02_dark;
				break;
			default:
				break;
		}

		switch (item.getItemId()) {
			// Field actions
			case R.id.menu_field_create:
				// Create runs without a confirmation dialog; the menu only enables it while a new
				// field has status 0.
				actionDBAdd(DATA_FIELD);
				return true;
			case R.id.menu_field_delete:
				new AlertDialog.Builder(this, 0)
						.setIcon(customThemeIcon)
						.setTitle(R.string.popup_delete_field_title)
						.setMessage(R.string.popup_delete_field_message)
						.setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Runs only after the user confirms; actionDBDelete picks the
								// removal call from the source and the template flag.
								actionDBDelete(DATA_FIELD);
							}
						})
						.setNegativeButton(R.string.m_no, null)
						.show();
				return true;
			case R.id.menu_field_setglobal:
				new AlertDialog.Builder(this, 0)
						.setIcon(customThemeIcon)
						.setTitle(R.string.popup_save_field_template_title)
						.setMessage(R.string.popup_save_field_template_message)
						.setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								actionConvertFieldToTemplate();
							}
						})
						.setNegativeButton(R.string.m_no, null)
						.show();
				return true;
			case R.id.menu_field_unlink:
				new AlertDialog.Builder(this, 0)
						.setIcon(customThemeIcon)
						.setTitle(R.string.popup_unlink_field_title)
						.setMessage(R.string.popup_unlink_field_message)
						.setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Unlink reuses actionDBDelete. That method unlinks rather than
								// removes, because this item is only shown for dataset fields with
								// template 1.
								actionDBDelete(DATA_FIELD);
							}
						})
						.setNegativeButton(R.string.m_no, null)
						.show();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	//****************************************************************************************************

	private void actionRefresh() {
		// After a save, reloads the field by uid so DATA_FIELD matches the stored row. It then
		// reattaches DATASET and marks the field as saved (status 1) before redrawing.
		DATA_FIELD = MainStatic.dbHelper.getOFieldByUID(DATA_FIELD.uid);
		DATA_FIELD.dataset = DATASET;
		DATA_FIELD.dbStatus = 1;
		updateUIFromOField();
	}

	private void updateUIFromOField() {
		if (fieldTemplateValue == 1) {
			textViewInfo.setText(getString(R.string.field_is_global));
		} else {
			textViewInfo.setText("");
		}

		// isNew picks between the new-field and the edit colours and titles.
		if (DATA_FIELD.isNew) {
			setUIState(STATE_NEW);
		} else {
			setUIState(STATE_NORMAL);
		}
	}

	private void updateOFieldFromUI() {
		// Only the template flag is copied from the activity; every other property arrives with
		// the fragment's field in the callbacks.
		DATA_FIELD.template         = fieldTemplateValue;
	}

	//****************************************************************************************************

	private void setUIState(String state) {
		// Both states recolour the toolbar, the tab layout and, on API 21 and above where
		// setStatusBarColor exists, the system status bar. They then set titles by source and
		// rebuild the menu. Example: an existing dataset field named Price gets the field label
		// followed by : Price, with the edit text as subtitle.
		switch (state) {
			case STATE_NEW:
				// Nothing is recoloured until initToolBar has assigned toolbar, but the menu is
				// still invalidated afterwards.
				if (toolbar != null) {
					toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdd));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdd));
					}
					mTabLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdd));
					mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarIndicatorAdd));
					if (fieldSource.equals("source_dataset_field")) {
						toolbar.setTitle(getString(R.string.field_new));
						TextView subTitle = (TextView) findViewById(R.id.toolbar_subtitle);
						subTitle.setText(DATASET.name);
					}
					if (fieldSource.equals("source_global_field")) {
						toolbar.setTitle(getString(R.string.field_global_new));
						TextView subTitle = (TextView) findViewById(R.id.toolbar_subtitle);
						subTitle.setText("");
					}
				}
				invalidateOptionsMenu();
				break;
			case STATE_NORMAL:
				if (toolbar != null) {
					toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdmin));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdmin));
					}
					mTabLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdmin));
					mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarIndicatorAdmin));
					if (fieldSource.equals("source_dataset_field")) {
						toolbar.setTitle(getString(R.string.field) + " : " + DATA_FIELD.name);
						TextView subTitle = (TextView) findViewById(R.id.toolbar_subtitle);
						subTitle.setText(getString(R.string.field_edit));
					}
					if (fieldSource.equals("source_global_field")) {
						toolbar.setTitle(getString(R.string.field_global) + " : " + DATA_FIELD.name);
						TextView subTitle = (TextView) findViewById(R.id.toolbar_subtitle);
						subTitle.setText(getString(R.string.field_edit));
					}
				}
				invalidateOptionsMenu();
				break;
		}
	}

	//****************************************************************************************************

	private void initToolBar() {
		// Determine toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Set up the action bar.
		toolbar.setNavigationIcon(R.drawable.ic_back01_dark);
		// The navigation arrow goes through onBackPressed, so it gets the same unsaved-status
		// confirmation as the system back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back button
				onBackPressed();
			}
		});

		// Custom overflow icon
		toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu01_dark, null));
	}

	//****************************************************************************************************

	private void initStatusBar() {
		statusBarIcon    = (ImageView) findViewById(R.id.statusBarIcon);
		statusBarInfo    = (TextView) findViewById(R.id.statusBarInfo);
		// Starts empty; updateStatusBar fills it from the field's dbStatus.
		statusBarInfo.setText("");
		statusBarAction  = (Button) findViewById(R.id.statusBarAction);
	}

	/**
	 * Maps dbStatus to a tint and a message: 0 not present, 1 present, 2 saving, 99 missing field.
	 * Any other code keeps the grey default and an empty message. The method then animates the
	 * text and, for stored fields, schedules the autosave check.
	 */
	private void updateStatusBar() {
		// Determine color and message from the DB status
		String statusMessage            = "";
		int originalColor               = Color.argb(255, 100, 100, 100);

		int colorNotUpToDate      = Globals.COLOR_DB_STATUS_NOT_UP_TO_DATE;
		int colorPresent          = Globals.COLOR_DB_STATUS_PRESENT;
		int colorMissingField     = Globals.COLOR_DB_STATUS_MISSING_FIELDS;
		int colorNotPresent       = Globals.COLOR_DB_STATUS_NOT_PRESENT;

		currentDBStatus = DATA_FIELD.dbStatus;
		switch (DATA_FIELD.dbStatus) {
			case 0:
				originalColor       = colorNotPresent;
				statusMessage       = getString(R.string.db_not_present);
				break;
			case 1:
				originalColor       = colorPresent;
				statusMessage       = getString(R.string.db_present);
				break;
			case 2:
				originalColor       = colorNotUpToDate;
				statusMessage       = getString(R.string.db_saving);
				break;
			case 99:
				originalColor       = colorMissingField;
				statusMessage       = getString(R.string.db_missing_field);
				break;
			default:
				break;
		}

		//Animation types
		Animation an1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_bottom);
		// an1 slides a new message in from the bottom, and an3 fades the old one out when there is
		// no message to show.
		an1.setDuration(Globals.ANIMATION_DELAY);
		an1.setInterpolator(new DecelerateInterpolator(1.0f));
		Animation an2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
		an2.setDuration(Globals.ANIMATION_DELAY);
		Animation an3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		an3.setDuration(Globals.ANIMATION_DELAY);
		an3.setInterpolator(new AccelerateInterpolator(1.0f));

		// Display
		Drawable wrapDrawable = DrawableCompat.wrap(statusBarIcon.getDrawable());
		// The icon drawable is wrapped through DrawableCompat before the status colour is applied
		// as its tint.
		DrawableCompat.setTint(wrapDrawable, originalColor);
		statusBarIcon.invalidate();

		statusBarInfo.invalidate();
		// With an empty message the old text fades out first. It is cleared only after
		// ANIMATION_DELAY, so the text does not vanish before the fade has run.
		if (statusMessage.equals("")) {
			statusBarInfo.startAnimation(an3);
			final String chatMessageST = statusMessage;
			handlerAnimation = new Handler();
			handlerAnimation.postDelayed(new Runnable() {
				@Override
				public void run(){
					statusBarInfo.setText(chatMessageST);
				}
			}, Globals.ANIMATION_DELAY);
		} else {
			statusBarInfo.setText(statusMessage);
			statusBarInfo.startAnimation(an1);
		}

		// Action button
		if (DATA_FIELD.isNew) {
			// New fields are written only through the create item, so no autosave is posted for
			// them. For stored fields, startAutosaveThread runs once, ANIMATION_DELAY after each
			// status update.
			statusBarAction.setVisibility(View.GONE);
		} else {
			statusBarAction.setVisibility(View.GONE);
			handlerAutosave = new Handler();
			handlerAutosave.postDelayed(startAutosaveThread, Globals.ANIMATION_DELAY); //Call Once
		}
	}


	//****************************************************************************************************

	private void updateToolbar() {
		// For a new field, status 0 enables create and 99 disables it; other codes leave menuState
		// as it was. Stored fields use the normal menu.
		if (DATA_FIELD.isNew) {
			switch (DATA_FIELD.dbStatus) {
				case 0:
					menuState = MENU_STATE_NEW_ON;
					invalidateOptionsMenu();
					break;
				case 99:
					menuState = MENU_STATE_NEW_OFF;
					invalidateOptionsMenu();
					break;
				default:
					break;
			}
		} else {
			menuState = MENU_STATE_NORMAL;
			invalidateOptionsMenu();
		}
	}

	//****************************************************************************************************

	private Runnable startAutosaveThread = new Runnable() {
		public void run() {
			// Runs the status-bar action with no view; it writes only when dbStatus is 2.
			onClickStatusBarButtonAction(null);
		}
	};

	//****************************************************************************************************

	public void onClickStatusBarButtonAction(View view) {
		// Status 2 is the only state that triggers a write; every other code leaves the database
		// untouched.
		if (DATA_FIELD.dbStatus == 2) {
			actionDBUpdate(DATA_FIELD);
		}
	}

	//****************************************************************************************************

	// Load OField from database
	private void actionLoadData() {
		// For a new field, the dataset is loaded only for dataset fields, and a blank text field
		// is created and filled from the default params; global fields get template 1. For an
		// existing field, the row is read by uid and, for dataset fields, attached to its dataset.
		if (field_uid == -1) {
			if (fieldSource.equals("source_dataset_field")) {
				DATASET = MainStatic.dbHelper.getODatasetByUID(dataset_uid);
			}
			DATA_FIELD = OField.createNewOField(DATASET, "", "text");
			OField.updateOFieldPropertiesFromParams(this, DATA_FIELD);
			if (fieldSource.equals("source_global_field")) {
				DATA_FIELD.template = 1;
			}
		} else {
			DATA_FIELD = MainStatic.dbHelper.getOFieldByUID(field_uid);
			if (fieldSource.equals("source_dataset_field")) {
				DATASET = MainStatic.dbHelper.getODatasetByUID(dataset_uid);
				DATA_FIELD.dataset = DATASET;
			}
		}
		// fieldTemplateValue starts from the loaded field, so later fragment callbacks keep its
		// template flag.
		fieldTemplateValue = DATA_FIELD.template;
		updateUIFromOField();
	}

	// Add a field in the database
	private void actionDBAdd(OField field) {
		// Picks the create call by source, and an unknown source returns without writing. On
		// success the activity leaves through actionBack; on failure it stays open.
		boolean commitOK = false;
		if (fieldSource.equals("source_dataset_field")) {
			commitOK = MainStatic.dbHelper.createNewDatasetField(field);
		} else if (fieldSource.equals("source_global_field")) {
			commitOK = MainStatic.dbHelper.createNewTemplateField(field);
		} else {
			return ;
		}

		if (commitOK) {
			// Back to field list
			actionBack();
		}
	}


	private void actionDBDelete(OField field) {
		boolean commitOK = false;
		// Dataset fields with template 1 are unlinked, and other dataset fields are removed. Any
		// source other than source_dataset_field is removed as a global template. The activity
		// leaves only when the call reports success.
		if (fieldSource.equals("source_dataset_field")) {
			if (field.template == 1) {
				commitOK = MainStatic.dbHelper.unlinkFieldFromDataset(field);
			} else {
				commitOK = MainStatic.dbHelper.removeFieldFromDataset(field);
			}
		} else {
			commitOK = MainStatic.dbHelper.removeFieldTemplate(field);
		}

		if (commitOK) {
			// Back to field list
			actionBack();
		}
	}

	private void actionDBUpdate(OField field) {
		// After a successful write, the status is recomputed and the status bar and menu are
		// refreshed. actionRefresh then reloads the field and marks it as status 1. A failed write
		// changes nothing here.
		boolean commitOK = MainStatic.dbHelper.updateOField(field);

		if (commitOK) {
			// Update DB status
			MainStatic.updateOFieldDBStatus(field);

			// Update UI
			updateStatusBar();
			updateToolbar();
			actionRefresh();
		}
	}

	// Regular actions
	private void actionConvertFieldToTemplate() {
		// Update UI
		fieldTemplateValue  = 1;
		updateOFieldFromUI();

		// Update DB status
		MainStatic.updateOFieldDBStatus(DATA_FIELD);

		// Update status bar and menu
		updateStatusBar();
		updateToolbar();
	}

	//****************************************************************************************************

	private void refreshTab(int index) {
		// Indexes 0 and 1 match the pages built in getItem; any other index is ignored.
		switch (index) {
			case 0:
				FieldDefinitionFragment tab0Fragment  = (FieldDefinitionFragment) mViewPager.getAdapter().instantiateItem(mViewPager, index);
				tab0Fragment.updateUIFromOField();
				break;
			case 1:
				FieldOptionsFragment tab1Fragment  = (FieldOptionsFragment) mViewPager.getAdapter().instantiateItem(mViewPager, index);
				tab1Fragment.updateUIFromOField();
				break;
			default:
				break;
		}
	}

	/**
	 * Supplies the two editor pages. The pager calls getItem only when a page is first needed, so
	 * each fragment receives DATA_FIELD as it is at that moment.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		private int totalTabs;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			// Fixed at two pages, which refreshTab and getPageTitle assume.
			totalTabs = 2;
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			switch (position) {
				case 0:
					return FieldDefinitionFragment.newInstance(DATA_FIELD);
				case 1:
					return FieldOptionsFragment.newInstance(DATA_FIELD);
			}
			// Positions other than 0 and 1 yield no fragment; getCount keeps the pager from asking
			// for them.
			return null;
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return totalTabs;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getResources().getString(R.string.definition);
				case 1:
					return getResources().getString(R.string.options);
			}
			return null;
		}
	}

	//****************************************************************************************************
	// Field tabs actions
	@Override
	public void onFragmentInteractionFieldDefinition(OField field) {
		// The fragment's field replaces DATA_FIELD, and the activity's template flag is reapplied
		// before the status is recomputed. The status bar and menu then reflect the edit, and
		// updateStatusBar schedules the autosave check.
		DATA_FIELD = field;
		updateOFieldFromUI();

		// Update DB status
		MainStatic.updateOFieldDBStatus(DATA_FIELD);
		updateStatusBar();
		updateToolbar();
	}

	@Override
	public void onFragmentInteractionFieldOptions(OField field) {
		// Same sequence as the definition callback, for edits made on the options page.
		DATA_FIELD = field;
		updateOFieldFromUI();

		// Update DB status
		MainStatic.updateOFieldDBStatus(DATA_FIELD);
		updateStatusBar();
		updateToolbar();
	}

	//****************************************************************************************************
	// Field options actions
	@Override
	public void onFragmentInteractionEditFieldCheckbox(DialogFragment dialog, JSONObject props) {
		// The checkbox settings dialog reports to the FieldDefinitionFragment passed as dialog.
		// Any exception while applying the JSON props is shown as a snackbar with this callback's
		// own error code instead of propagating.
		FieldDefinitionFragment fieldDefinitionFragment = (FieldDefinitionFragment) dialog;
		try {
			fieldDefinitionFragment.updateFieldParamsCheckBox(props);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldCheckbox);
		}
	}

	@Override
	public void onFragmentInteractionEditFieldLink(DialogFragment dialog, JSONObject props) {
		// Same pattern as the checkbox callback, applied to the link settings.
		FieldDefinitionFragment fieldDefinitionFragment = (FieldDefinitionFragment) dialog;
		try {
			fieldDefinitionFragment.updateFieldParamsLink(props);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldLink);
		}
	}

	@Override
	public void onFragmentInteractionEditFieldAutoLink(DialogFragment dialog, JSONObject props) {
		// Same pattern, applied to the auto-link settings.
		FieldDefinitionFragment fieldDefinitionFragment = (FieldDefinitionFragment) dialog;
		try {
			fieldDefinitionFragment.updateFieldParamsAutoLink(props);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldAutoLink);
		}
	}

	@Override
	public void onFragmentInteractionEditFieldList(DialogFragment dialog, JSONObject props) {
		// Same pattern, applied to the list settings.
		FieldDefinitionFragment fieldDefinitionFragment = (FieldDefinitionFragment) dialog;
		try {
			fieldDefinitionFragment.updateFieldParamsList(props);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldList);
		}
	}

	@Override
	public void onFragmentInteractionEditFieldTextArea(DialogFragment dialog, JSONObject props) {
		// Same pattern, applied to the text area settings.
		FieldDefinitionFragment fieldDefinitionFragment = (FieldDefinitionFragment) dialog;
		try {
			fieldDefinitionFragment.updateFieldParamsTextArea(props);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldTextArea);
		}
	}

	@Override
	public void onFragmentInteractionEditFieldYear(DialogFragment dialog, JSONObject props) {
		// Same pattern, applied to the year settings.
		FieldDefinitionFragment fieldDefinitionFragment = (FieldDefinitionFragment) dialog;
		try {
			fieldDefinitionFragment.updateFieldParamsYear(props);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldYear);
		}
	}

	@Override
	public void onFragmentInteractionEditFieldRating(DialogFragment dialog, JSONObject props) {
		// Same pattern, applied to the rating settings.
		FieldDefinitionFragment fieldDefinitionFragment = (FieldDefinitionFragment) dialog;
		try {
			fieldDefinitionFragment.updateFieldParamsRating(props);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldRating);
		}
	}

	@Override
	public void onFragmentInteractionEditFieldNumeric(DialogFragment dialog, JSONObject props) {
		// Same pattern, applied to the numeric settings.
		FieldDefinitionFragment fieldDefinitionFragment = (FieldDefinitionFragment) dialog;
		try {
			fieldDefinitionFragment.updateFieldParamsNumeric(props);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldNumeric);
		}
	}

	@Override
	public void onFragmentInteractionEditFieldNumOps(DialogFragment dialog, JSONObject props) {
		// Same pattern, applied to the numeric operations settings.
		FieldDefinitionFragment fieldDefinitionFragment = (FieldDefinitionFragment) dialog;
		try {
			fieldDefinitionFragment.updateFieldParamsNumOps(props);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldNumOps);
		}
	}

	@Override
	public void onFragmentInteractionEditFormula(DialogFragment dialog, String formula) {
		// Formula results go to the numeric-operations settings fragment, not to
		// FieldDefinitionFragment.
		EditFieldSettingsNumOpsFragment editFieldSettingsNumOpsFragment = (EditFieldSettingsNumOpsFragment) dialog;
		try {
			editFieldSettingsNumOpsFragment.updateFormula(formula);
		} catch (Exception e) {
			Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
					getResources().getString(R.string.error_code_message) + "\n" +
							getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFormula);
		}
	}

	//****************************************************************************************************
	// Input Text actions
	@Override
	public void onFragmentInteractionInputText(String action, DialogFragment dialog, View view, String inputText){
		// Text that does not parse as a double becomes 0: for example, 3.5 gives 3.5, while abc
		// gives 0.
		if (action.equals("action_numops_updatenumeric")) {
			FormulaEditFragment formulaEditFragment = (FormulaEditFragment) dialog;
			double value = 0;
			try {
				value = Double.parseDouble(inputText);
			} catch (NumberFormatException e) {
				// Invalid number: keep 0
			}
			formulaEditFragment.updateMemberNumeric(value);
		}
		// The two action strings are checked independently. For value updates, the view passed in
		// is the TextView that receives the text.
		if (action.equals("action_field_updatevalue")) {
			TextView textViewToUpdate = (TextView) view;
			try {
				textViewToUpdate.setText(inputText);
			} catch (Exception e) {
				Utils.showSnackbarError(getWindow().getDecorView().getRootView(),
						getResources().getString(R.string.error_code_message) + "\n" +
								getResources().getString(R.string.error_code) + " "+ Globals.ERRORCODE_FIELDACTIVITY_onFragmentInteractionInputText);
			}
		}
	}

	//****************************************************************************************************
	// Dataset Selection actions
	@Override
	public void onFragmentInteractionDatasetSelection(String action, DialogFragment dialog, ODataset dataset){
		// A null dataset is ignored and the dialog is left unchanged; otherwise the selection goes
		// to the link or auto-link settings fragment named by the action.
		if (action.equals("action_editfield_link_dataset")) {
			if (dataset == null) {
				return;
			}
			EditFieldSettingsLinkFragment editFieldSettingsLinkFragment = (EditFieldSettingsLinkFragment) dialog;
			editFieldSettingsLinkFragment.updateSelectedDataset(dataset);
		}
		if (action.equals("action_editfield_autolink_dataset")) {
			if (dataset == null) {
				return;
			}
			EditFieldSettingsAutoLinkFragment editFieldSettingsAutoLinkFragment = (EditFieldSettingsAutoLinkFragment) dialog;
			editFieldSettingsAutoLinkFragment.updateSelectedDataset(dataset);
		}
	}

	//****************************************************************************************************
	// Field Selection actions
	@Override
	public void onFragmentInteractionFieldSelection(String action, DialogFragment dialog, OField field){
		// addfield passes the field to addMemberField and updatefield to updateMemberField of the
		// formula editor. A null field is ignored in both cases.
		if (action.equals("action_numops_addfield")) {
			if (field == null) {
				return;
			}
			FormulaEditFragment formulaEditFragment = (FormulaEditFragment) dialog;
			formulaEditFragment.addMemberField(field);
		}
		if (action.equals("action_numops_updatefield")) {
			if (field == null) {
				return;
			}
			FormulaEditFragment formulaEditFragment = (FormulaEditFragment) dialog;
			formulaEditFragment.updateMemberField(field);
		}
	}

	//****************************************************************************************************
	// Camera OCR actions
	@Override
	public void onDataClickCameraOCR(DialogFragment dialog, View view) {
		// Nothing to do
	}
} // FieldActivity
