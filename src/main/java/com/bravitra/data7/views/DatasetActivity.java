/*
 * Hosts the four-tab editor for one dataset and keeps its in-memory copy in step with the
 * database. onCreate reads the dataset uid, start tab and scroll field from the intent, builds the
 * pager, toolbar and status bar, then loads the dataset. The tab fragments get that object through
 * SectionsPagerAdapter and report edits back through the listener callbacks, which either replace
 * DATASET or write into the shared params JSON. Each report recomputes the dataset's DB status and
 * passes it to updateStatusBar, which animates the status label and, when the status changed,
 * schedules an autosave that commits only while the status is 2 and then reloads the dataset. The
 * toolbar menu shows different actions on the fields tab than on the others, driven by state_ui.
 */
package com.bravitra.data7.views;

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
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.views.fragments.CSVExportFragment;
import com.bravitra.data7.views.fragments.CSVImportFragment;
import com.bravitra.data7.views.fragments.DatasetDataExportFragment;
import com.bravitra.data7.views.fragments.DatasetDataFragment;
import com.bravitra.data7.views.fragments.DatasetDataImportFragment;
import com.bravitra.data7.views.fragments.DatasetDefinitionFragment;
import com.bravitra.data7.views.fragments.DatasetFieldsFragment;
import com.bravitra.data7.views.fragments.DatasetItemLayoutFragment;
import com.bravitra.data7.views.fragments.DatasetListFieldsFragment;
import com.bravitra.data7.views.fragments.DatasetOptionsFragment;
import com.bravitra.data7.views.fragments.InputTextFragment;
import com.bravitra.data7.views.fragments.ItemsLockFragment;
import com.bravitra.data7.views.fragments.SelectionFieldFragment;
import com.bravitra.data7.views.fragments.TemplateExportFragment;
import com.bravitra.data7.views.fragments.TemplateImportFragment;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interface of each fragment and dialog it hosts so they can report edits
 * and actions back to this activity.
 */
public class DatasetActivity extends AppCompatActivity
        implements
        InputTextFragment.OnFragmentInteractionListener,
        DatasetListFieldsFragment.OnFragmentInteractionListener,
        DatasetItemLayoutFragment.OnFragmentInteractionListener,
        ItemsLockFragment.OnFragmentInteractionListener,
        DatasetDataExportFragment.OnFragmentInteractionListener,
        DatasetDataImportFragment.OnFragmentInteractionListener,
        CSVExportFragment.OnFragmentInteractionListener,
        CSVImportFragment.OnFragmentInteractionListener,
        TemplateExportFragment.OnFragmentInteractionListener,
        TemplateImportFragment.OnFragmentInteractionListener,
        DatasetDefinitionFragment.OnFragmentInteractionListener,
        DatasetOptionsFragment.OnFragmentInteractionListener,
        DatasetDataFragment.OnFragmentInteractionListener,
        DatasetFieldsFragment.OnFragmentInteractionListener,
        SelectionFieldFragment.OnFragmentInteractionListener {
    /** Context */
    private final static String TAG = "DatasetActivity";
    /** Arguments Bundle keys */
    public static final String ARG_DATASET_UID = "dataset_uid";
    /**
     * Read once in onCreate; the tab index picks both the first page shown and the initial
     * state_ui.
     */
    public static final String ARG_TAB_SELECTION = "tab_selection_index";
    /**
     * Field uid passed on to DatasetFieldsFragment.newInstance; stays -1 when the extra is absent.
     */
    public static final String ARG_SCROLL_FIELD_UID = "scroll_field_uid";
    /** Tab total */
    private int TAB_TOTAL = 4;
    /** Dataset indexes */
    private static final int TAB_INDEX_DEFINITION = 0;
    /**
     * Pager positions: getItem, getPageTitle and setUIStateFromTabIndex all switch on these, and
     * getCount returns TAB_TOTAL, so adding a tab means raising TAB_TOTAL and adding a case in
     * each of those switches.
     */
    public static final int TAB_INDEX_FIELDS = 1;
    private static final int TAB_INDEX_OPTIONS = 2;
    private static final int TAB_INDEX_DATA = 3;
    /** Objects */
    private Handler handlerAnimation;
    /**
     * Created in onCreate; each fragment it builds receives the DATASET reference current at the
     * moment getItem runs.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Toolbar toolbar;
    /**
     * Set by initStatusBar and used by updateStatusBar without null checks, so initStatusBar must
     * run first.
     */
    private ImageView statusBarIcon;
    private TextView statusBarInfo;
    private Button statusBarAction;
    /** Handlers */
    private Handler handlerAutosave;
    /** Dataset */
    private long dataset_uid;
    /**
     * Working copy of the dataset. Fragment callbacks replace it with the object they send,
     * actionRefresh replaces it with a fresh database read, and its dbStatus drives the status
     * bar, the autosave and the back-press check.
     */
    private ODataset DATASET;
    /** User data */
    private int tab_selection_index;
    private long scrollFieldUID = -1;
    /**
     * After actionLoadData this is the same JSON object as DATASET.params; the list-fields and
     * item-layout callbacks write into its "params" object, and updateODatasetFromUI and
     * actionRefresh point DATASET.params back at it whenever DATASET has been replaced.
     */
    private JSONObject fieldParamsValue;
    /** UI state */
    private final String STATE_NORMAL = "state_normal";
    /**
     * Only the fields tab uses STATE_FIELDS; onPrepareOptionsMenu shows clean and delete in
     * STATE_NORMAL and the field actions in STATE_FIELDS.
     */
    private final String STATE_FIELDS = "state_fields";
    private String state_ui;
    /**
     * -1 means nothing has been drawn yet, which forces the first updateStatusBar call to draw and
     * schedule a save; afterwards it holds the last dbStatus shown.
     */
    private int currentDBStatus = -1;
    /** Tabs data */
    private DialogFragment fragmentToRefreshAfterDBChange;

    @Override
    /** Apply theme (dark/light) */
    public Resources.Theme getTheme() {
        return MainStatic.getActivityAndFragmentTheme(super.getTheme());
    }

    @Override
    /** Reacts to a detected Configuration change */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        /** Update locale */
        MainStatic.updateLocaleFromPreference(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every load and save in this class goes through MainStatic.dbHelper, so a null helper
        // leads to an application restart.
        setContentView(R.layout.activity_dataset);

        /** Database */
        if (MainStatic.dbHelper == null) Utils.restartApplication();

        /** Read activity parameters */
        Bundle extras = getIntent().getExtras();
        // Without extras the fields keep their defaults: uid 0, tab 0 and scroll field -1.
        if (extras != null) {
            dataset_uid = extras.getLong(ARG_DATASET_UID);
            tab_selection_index = extras.getInt(ARG_TAB_SELECTION);
            // getLong and getInt return 0 for a missing key. With extras present but keys absent,
            // this gives dataset 0 and the definition tab; a missing scroll field reads as -1.
            scrollFieldUID = extras.getLong(ARG_SCROLL_FIELD_UID, -1);
        }

        /** Add sections */
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        /** Setup the ViewPager with the sections */
        mViewPager = (ViewPager)findViewById(R.id.tab_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        /** Make the traditional tabs */
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorToolBar));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorToolBarIndicator));
        // Set before the tab listener is attached, so this initial selection never reaches
        // onTabSelected; onCreate therefore sets state_ui itself from the same index below.
        mViewPager.setCurrentItem(tab_selection_index);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the fields tab switches to STATE_FIELDS; updateUIState then invalidates the
                // menu so onPrepareOptionsMenu swaps the visible actions, and recomputes the DB
                // status.
                setUIStateFromTabIndex(tab.getPosition());
                updateUIState();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        /** Initialize the Toolbar toolbar */
        initToolBar();
        /** Initialize the status bar */
        initStatusBar();

        /** Initial UI state */
        setUIStateFromTabIndex(tab_selection_index);

        /** Load data */
        actionLoadData();
    }

    /**
     * Leaves at once only when dbStatus is 1; any other status, such as 2 while an edit waits for
     * autosave, asks for confirmation first, and answering yes leaves without saving.
     */
    @Override
    public void onBackPressed() {
        /** Test integrity */
        if (this.DATASET.dbStatus == 1) {
            /** DB Nothing has changed */
            actionBack();
        } else {
            /** DB Changes exists */
            String currentTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
            // The light icon is the default; any theme value other than theme2 keeps it.
            int icon = R.drawable.ic_exclamation02_light;
            switch (currentTheme) {
                case "theme1": icon = R.drawable.ic_exclamation02_light; break;
                case "theme2": icon = R.drawable.ic_exclamation02_dark; break;
            }

            AlertDialog alertDialog = new AlertDialog.Builder(this, 0)
                    .setIcon(icon)
                    .setTitle(R.string.popup_cancel_edit_title)
                    .setMessage(R.string.popup_cancel_edit_message)
                    .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            actionBack();
                        }
                    })
                    .setNegativeButton(R.string.m_no, null).show();
        }
    }

    /**
     * Finishes this activity and opens the dataset list, passing this dataset's uid under
     * scroll_item_uid, so DATASET must already be loaded.
     */
    private void actionBack() {
        /** Call activity */
        finish();
        Intent intent = new Intent(this, DatasetListActivity.class);
        intent.putExtra("scroll_item_uid", this.DATASET.uid);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * The passed menu is not used; items are inflated straight into the toolbar and its clicks are
     * routed to onOptionsItemSelected, so toolbar clicks and action bar selections share one
     * handler.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /** Inflate the menu; this adds items to the action bar if it is present. */
        Toolbar setMenuToolbar = (Toolbar)findViewById(R.id.toolbar);
        setMenuToolbar.inflateMenu(R.menu.menu_dataset);

        /** Set up click listener */
        setMenuToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        return true;
    }

    /**
     * onPrepareOptionsMenu is called just before the menu is shown every time it is shown
     * @param menu The calling menu
     * @return boolean
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /** Prepare visibility */
        MenuItem clean = menu.findItem(R.id.menu_dataset_clean);
        // Every optional item starts hidden, so a state change never leaves items from the
        // previous state showing; state_ui must be non-null here, and onCreate sets it before
        // loading data.
        clean.setVisible(false);

        MenuItem delete = menu.findItem(R.id.menu_dataset_delete);
        delete.setVisible(false);

        MenuItem createField = menu.findItem(R.id.menu_field_create);
        createField.setVisible(false);

        MenuItem link = menu.findItem(R.id.menu_field_link);
        link.setVisible(false);

        MenuItem globalFields = menu.findItem(R.id.menu_globalfields);
        globalFields.setVisible(false);

        // The two states show separate sets: clean and delete outside the fields tab; create, link
        // and global fields on it.
        if(state_ui.equals(STATE_NORMAL)) {
            clean.setVisible(true);
            clean.setEnabled(true);
            delete.setVisible(true);
            delete.setEnabled(true);
        }
        if(state_ui.equals(STATE_FIELDS)) {
            createField.setVisible(true);
            createField.setEnabled(true);
            link.setVisible(true);
            link.setEnabled(true);
            globalFields.setVisible(true);
            globalFields.setEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** This must be added to show Icons in the overflow menu in the Action Bar */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        /** 108: support action bar feature */
        if (featureId == 108 && menu != null) {
            // Calls setOptionalIconsVisible through reflection with access checks disabled so
            // overflow items show their icons; if the method is absent the menu just shows no
            // icons, while any other reflection failure is rethrown as a RuntimeException.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clean and delete act only after the user confirms, passing DATASET as it stands when yes
        // is pressed; both leave the activity only if the database call succeeds.
        switch(id) {
            case R.id.menu_dataset_clean:
                // Same theme-based icon choice as in onBackPressed.
                int icon = R.drawable.ic_exclamation02_light;
                switch (MainStatic.sharedPreferences.getString("prefs_theme", "theme1")) {
                    case "theme1": icon = R.drawable.ic_exclamation02_light; break;
                    case "theme2": icon = R.drawable.ic_exclamation02_dark; break;
                }

                /** Ask confirmation */
                AlertDialog alertClean = new AlertDialog.Builder(this, 0)
                        .setIcon(icon)
                        .setTitle(R.string.popup_clean_dataset_title)
                        .setMessage(R.string.popup_clean_dataset_message)
                        .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actionDBClean(DATASET);
                            }
                        })
                        .setNegativeButton(R.string.m_no, null).show();
                return true;

            case R.id.menu_dataset_delete:
                icon = R.drawable.ic_exclamation02_light;
                switch (MainStatic.sharedPreferences.getString("prefs_theme", "theme1")) {
                    case "theme1": icon = R.drawable.ic_exclamation02_light; break;
                    case "theme2": icon = R.drawable.ic_exclamation02_dark; break;
                }

                /** Ask confirmation */
                AlertDialog alertDelete = new AlertDialog.Builder(this, 0)
                        .setIcon(icon)
                        .setTitle(R.string.popup_delete_dataset_title)
                        .setMessage(R.string.popup_delete_dataset_message)
                        .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actionDBDelete(DATASET);
                            }
                        })
                        .setNegativeButton(R.string.m_no, null).show();
                return true;

            // These items are only visible in STATE_FIELDS, yet the current page is checked again
            // before the cast.
            case R.id.menu_field_create:
                /** Current selected tab */
                if (mViewPager.getCurrentItem() == TAB_INDEX_FIELDS) {
                    // On a FragmentPagerAdapter, instantiateItem returns the fragment already
                    // attached for that position when one exists, so the action reaches the shown
                    // fields tab rather than a new instance.
                    DatasetFieldsFragment fragment = (DatasetFieldsFragment)mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
                    fragment.actionAddField();
                }
                return true;

            case R.id.menu_field_link:
                /** Current selected tab */
                if (mViewPager.getCurrentItem() == TAB_INDEX_FIELDS) {
                    DatasetFieldsFragment fragment = (DatasetFieldsFragment)mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
                    fragment.actionLinkField();
                }
                return true;

            case R.id.menu_globalfields:
                actionShowGlobalFields();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** Set the UI state matching the selected tab */
    private void setUIStateFromTabIndex(int tabIndex) {
        /** Update UI state */
        switch (tabIndex) {
            // Any index outside the four tabs falls back to STATE_NORMAL.
            case TAB_INDEX_DEFINITION: state_ui = STATE_NORMAL; break;
            case TAB_INDEX_FIELDS: state_ui = STATE_FIELDS; break;
            case TAB_INDEX_OPTIONS: state_ui = STATE_NORMAL; break;
            case TAB_INDEX_DATA: state_ui = STATE_NORMAL; break;
            default: state_ui = STATE_NORMAL; break;
        }
    }

    /** Reload the Dataset from the database and refresh the UI */
    private void actionRefresh() {
        /** Force reload of Dataset (field definitions and params may have been updated) */
        DATASET = MainStatic.dbHelper.getODatasetByUID(DATASET.uid);
        // The params just saved stay the one shared object that the tabs edit (a field link adds to it).
        DATASET.params = fieldParamsValue;
        // Sets dbStatus to 1 for the freshly read copy before updateUIState recomputes it, so back
        // press stops asking for confirmation once the save has landed.
        DATASET.dbStatus = 1;
        updateUIState();
        /** Refresh the definition tab */
        if (fragmentToRefreshAfterDBChange instanceof DatasetDefinitionFragment) ((DatasetDefinitionFragment)fragmentToRefreshAfterDBChange).refreshData(DATASET);
    }

    /** Update the toolbar and the status bar */
    private void updateUIState() {
        /** Update UI/State */
        updateToolbar();
        /** Update the Dataset DB state */
        MainStatic.updateODatasetDBStatus(this.DATASET);
        // The status is recomputed before updateStatusBar reads it, and updateStatusBar redraws
        // only when it differs from the last value shown.
        updateStatusBar();
    }

    /** Copy the edited params into the Dataset */
    private void updateODatasetFromUI() {
        // Needed after a callback has replaced DATASET, since the new object may carry its own
        // params; this reattaches the shared JSON that the list-fields and item-layout edits wrote
        // into.
        DATASET.params = fieldParamsValue;
    }

    /** Initialize the toolbar */
    public void initToolBar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
        // Status bar colouring needs API 21 or later; older devices keep their default colour.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
        }

        /** Define the subtitle */
        TextView toolBarSubtitle = (TextView)findViewById(R.id.toolbar_subtitle);
        toolBarSubtitle.setText(getString(R.string.dataset_edit));

        // The navigation arrow goes through onBackPressed, so it gets the same unsaved-changes
        // dialog.
        toolbar.setNavigationIcon(R.drawable.ic_back01_dark);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu01_dark, null));
    }

    /** Update the toolbar title and menu */
    private void updateToolbar() {
        // toolbar is null until initToolBar runs; the title is skipped then, but the menu is still
        // invalidated.
        if (toolbar != null) {
            /** Update the title with the Dataset name */
            toolbar.setTitle(this.DATASET.name);
        }
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which is how a tab change
        // swaps the visible actions.
        invalidateOptionsMenu();
    }

    /** Initialize the status bar */
    public void initStatusBar() {
        // Must run before the first updateStatusBar, which onCreate reaches through
        // actionLoadData.
        statusBarIcon = (ImageView) findViewById(R.id.statusBarIcon);
        statusBarInfo = (TextView) findViewById(R.id.statusBarInfo);
        statusBarInfo.setText("");
        statusBarAction = (Button) findViewById(R.id.statusBarAction);
    }

    /** Update the status bar from the Dataset DB status */
    private void updateStatusBar() {
        /** If state has not changed, do not update anything */
        if (!(currentDBStatus == -1 || currentDBStatus != DATASET.dbStatus)) return;

        /** Save the new status */
        currentDBStatus = DATASET.dbStatus;

        // Example: an edit moves dbStatus from 1 to 2; currentDBStatus was 1, so the guard passes,
        // the icon is tinted with the not-up-to-date colour, the label slides in with the saving
        // text and an autosave is posted. A second edit while still at 2 returns at the guard, and
        // the posted autosave reads DATASET when it runs, so it saves both edits.
        int iconColor; String statusText;
        switch(DATASET.dbStatus) {
            case 0: iconColor = Globals.COLOR_DB_STATUS_NOT_PRESENT; statusText = getString(R.string.db_not_present); break;
            case 1: iconColor = Globals.COLOR_DB_STATUS_PRESENT; statusText = getString(R.string.db_present); break;
            case 99: iconColor = Globals.COLOR_DB_STATUS_MISSING_FIELDS; statusText = getString(R.string.db_missing_field); break;
            case 2: iconColor = Globals.COLOR_DB_STATUS_NOT_UP_TO_DATE; statusText = getString(R.string.db_saving); break;
            // Any other status gets a grey icon and empty text, which takes the fade-out branch
            // below.
            default: iconColor = Color.argb(255, 100, 100, 100); statusText = ""; break;
        }

        Animation slideFromBottomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_bottom);
        slideFromBottomAnimation.setDuration(Globals.ANIMATION_DELAY);
        slideFromBottomAnimation.setInterpolator(new DecelerateInterpolator(1.0f));

        Animation slideFromRightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
        slideFromRightAnimation.setDuration(Globals.ANIMATION_DELAY);

        Animation slideOutUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        slideOutUpAnimation.setDuration(Globals.ANIMATION_DELAY);
        slideOutUpAnimation.setInterpolator(new AccelerateInterpolator(1.0f));

        /** Change the color of the icon in the status bar */
        Drawable dr = statusBarIcon.getDrawable();
        Drawable drWrap = DrawableCompat.wrap(dr);
        DrawableCompat.setTint(drWrap, iconColor);

        /** Redraw the icon and the label */
        statusBarIcon.invalidate();
        statusBarInfo.invalidate();

        /** Update the status bar label */
        if (statusText.equals("")) {
            /** Empty the status bar */
            statusBarInfo.startAnimation(slideOutUpAnimation);
            final String text = statusText;
            handlerAnimation = new Handler();
            // The text is cleared only after ANIMATION_DELAY, so the old label stays visible while
            // it fades out.
            handlerAnimation.postDelayed(new Runnable() {
                public void run() {
                    statusBarInfo.setText(text);
                }
            }, Globals.ANIMATION_DELAY);
        } else {
            /** Update the status text */
            statusBarInfo.setText(statusText);
            statusBarInfo.startAnimation(slideFromBottomAnimation);
        }

        /** Hide the action button */
        statusBarAction.setVisibility(View.GONE);

        /** Save after delay */
        handlerAutosave = new Handler();
        // Posted on every status change, including the change back to 1 after a save;
        // onClickStatusBarButtonAction ignores every status but 2, so only pending edits are
        // written.
        handlerAutosave.postDelayed(startAutosaveThread, Globals.ANIMATION_DELAY);
    }

    /**
     * A single runnable shared by every posted autosave, so each run performs the same status
     * check against the current DATASET.
     */
    private Runnable startAutosaveThread = new Runnable() {
        @Override
        public void run() {
            onClickStatusBarButtonAction(null);
        }
    };

    /**
     * The view argument is never read, which lets the autosave runnable pass null.
     */
    public void onClickStatusBarButtonAction(View v) {
        /** Choice on dataset status */
        switch (DATASET.dbStatus) {
            case 2:
                actionDBUpdate(DATASET);
                break;
        }
    }

    /**
     * DATASET must be loaded before updateUIState runs; fieldParamsValue becomes the same JSON
     * object as DATASET.params, not a copy.
     */
    private void actionLoadData() {
        /** Read the Dataset from the database */
        DATASET = MainStatic.dbHelper.getODatasetByUID(dataset_uid);
        fieldParamsValue = DATASET.params;
        updateUIState();
    }

    /**
     * On a false result nothing is updated and the dataset keeps its current status. On success
     * the status bar and title are updated before actionRefresh reloads from the database and
     * points params back at fieldParamsValue.
     */
    private void actionDBUpdate(ODataset dataset) {
        /** Commit the object to the database (update) */
        boolean success = MainStatic.dbHelper.updateODataset(dataset);
        if (success) {
            /** Update the Dataset DB State */
            MainStatic.updateODatasetDBStatus(dataset);
            updateStatusBar();
            /** Update the toolbar title  */
            updateToolbar();
            /** Reload */
            actionRefresh();
        }
    }

    /**
     * Returns to the list only on success; on failure the activity stays open with no message.
     */
    private void actionDBDelete(ODataset dataset) {
        /** Commit the object to the database (deletion) */
        boolean success = MainStatic.dbHelper.deleteODataset(dataset);
        if (success) {
            /** Delete successful, go back to calling activity */
            actionBack();
        }
    }

    /**
     * Same success-only return as the delete action.
     */
    private void actionDBClean(ODataset dataset) {
        /** Commit the object to the database (clean) */
        boolean success = MainStatic.dbHelper.cleanODataset(dataset);
        if (success) {
            /** Clean successful, go back to calling activity */
            actionBack();
        }
    }

    /**
     * Finishes this activity without checking dbStatus, unlike onBackPressed, and opens the field
     * list with source_global_field.
     */
    private void actionShowGlobalFields() {
        /** Call activity */
        finish();
        Intent intent = new Intent(this, FieldListActivity.class);
        intent.putExtra("field_source", "source_global_field");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Routes by action string; each action names the fragment type its cast expects, and unmatched
     * actions are ignored.
     */
    @Override
    public void onFragmentInteractionInputText(String action, DialogFragment fragment, View field, String data) {
        /** Identify the source */
        /** Dataset.DatasetDefinitionFragment */
        if (action.equals("action_dataset_definition")) {
            ((DatasetDefinitionFragment)fragment).updateFieldTextView(field, data);
        }

        /** TemplateExportFragment / CSVExportFragment */
        if (action.equals("action_template_export")) {
            ((TemplateExportFragment)fragment).updateFieldTextView(field, data);
        }
        if (action.equals("action_csv_export")) {
            ((CSVExportFragment)fragment).updateFieldTextView(field, data);
        }
    }

    /** CallBack from DatasetListFieldsFragment */
    @Override
    public void onFragmentInteractionConfigListFields(JSONObject fields) {
        // getJSONObject throws when fieldParamsValue has no "params" object; the exception is
        // swallowed and the value is not stored, but the status and toolbar are still updated
        // below.
        try {
            /** Update value in JSON structure */
            fieldParamsValue.getJSONObject("params").put("list_fields", fields);
        } catch (JSONException e) {
        }

        /** Update the object */
        updateODatasetFromUI();

        /** Notify Activity for update */
        MainStatic.updateODatasetDBStatus(DATASET);
        // The status is recomputed after params are reattached, so updateStatusBar sees the edited
        // dataset.
        updateStatusBar();
        updateToolbar();
    }

    /** CallBack from DatasetItemLayoutFragment */
    @Override
    public void onFragmentInteractionTemplateItemLayout(JSONArray layouts) {
        // Same pattern as the list-fields callback, storing the layouts under item_layout instead.
        try {
            /** Update value in JSON structure */
            fieldParamsValue.getJSONObject("params").put("item_layout", layouts);
        } catch (JSONException e) {
        }

        /** Update the object */
        updateODatasetFromUI();

        /** Notify Activity for update */
        MainStatic.updateODatasetDBStatus(DATASET);
        updateStatusBar();
        updateToolbar();
    }

    @Override
    public void onFragmentInteractionExportTemplate() {
    }

    @Override
    public void onFragmentInteractionImportTemplate(String result) {
        /** Import completed*/
        switch (result) {
            case "import_complete":
                /** Refresh the dataset */
                finish();
                // Restarts this activity for the same dataset so the tabs are rebuilt from the
                // imported data; no tab extra is passed, so it opens on the definition tab.
                Intent intent = new Intent(getApplicationContext(), DatasetActivity.class);
                intent.putExtra("dataset_uid", DATASET.uid);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
        }
    }

    @Override
    public void onFragmentInteractionExportCSV() {
    }

    @Override
    public void onFragmentInteractionImportCSV(String result) {
        /** Import completed*/
        switch (result) {
            case "import_complete":
                // A finished CSV import returns to the dataset list instead of restarting.
                actionBack();
                break;
        }
    }

    /** Fragment interface: DatasetDefinitionFragment fragment commit ODataset to the database */
    @Override
    public void onFragmentInteractionDatasetDefinition(DatasetDefinitionFragment fragment, ODataset dataset) {
        /** Keep reference to the calling fragment */
        fragmentToRefreshAfterDBChange = fragment;

        /** Update the class object */
        DATASET = dataset;

        /** Notify Activity for state update */
        MainStatic.updateODatasetDBStatus(dataset);
        // The fragment is kept so actionRefresh can hand it the reloaded dataset after a save;
        // only this callback sets it, so the other tabs get no such refresh from actionRefresh.
        updateStatusBar();
        updateToolbar();
    }

    /** Fragment interface: DatasetOptionsFragment fragment commit ODataset to the database */
    @Override
    public void onFragmentInteractionDatasetOptions(ODataset dataset) {
        /** Update the class object */
        DATASET = dataset;

        /** Notify Activity for state update */
        MainStatic.updateODatasetDBStatus(dataset);
        // Same replace-and-recompute flow as the definition callback, without remembering the
        // fragment; DATASET becomes the object this tab sent.
        updateStatusBar();
        updateToolbar();
    }

    /** Fragment interface: DatasetDataFragment fragment commit ODataset to the database */
    @Override
    public void onFragmentInteractionDatasetData(ODataset dataset) {
        /** Update the class object */
        DATASET = dataset;

        /** Notify Activity for state update */
        MainStatic.updateODatasetDBStatus(dataset);
        // Same replace-and-recompute flow as the options callback.
        updateStatusBar();
        updateToolbar();
    }

    @Override
    public void onFragmentInteractionItemsLock() {
    }

    @Override
    public void onDataClickCameraOCR(DialogFragment senderFragment, View senderView) {
    }

    @Override
    public void onFragmentInteractionDatasetDataExport(ODataset dataset) {
    }

    @Override
    public void onFragmentInteractionDatasetDataImport(ODataset dataset) {
    }

    /** Fragment interface: DatasetFieldsFragment fragment commit ODataset to the database */
    @Override
    public void onFragmentInteractionDatasetFields(ODataset dataset) {
        /** Update the class object */
        DATASET = dataset;

        /** Notify Activity for state update */
        MainStatic.updateODatasetDBStatus(dataset);
        // Same replace-and-recompute flow; DATASET becomes the object the fields tab sent.
        updateStatusBar();
        updateToolbar();
    }

    /** Fragment interface: SelectionFieldFragment operations */
    @Override
    public void onFragmentInteractionFieldSelection(String action, DialogFragment fragment, OField field) {
        /** Identify the source */
        /** Link field action */
        if (action.equals("action_link_field")) {
            // A null selection ends the link action with nothing done; otherwise the sending
            // fragment is cast to DatasetFieldsFragment and links the field into the current
            // DATASET.
            if (field == null) return;
            ((DatasetFieldsFragment)fragment).actionDBLink(field, DATASET);
        }
    }

    /**
     * Maps pager positions to the four tab fragments and their titles; FragmentPagerAdapter calls
     * getItem only for positions with no existing fragment, so each tab receives the DATASET
     * reference current when its page was first built.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // DATASET must already hold the loaded dataset when pages are built; positions outside
            // 0 to 3 yield null.
            switch (position){
                /** Tab definition data */
                case TAB_INDEX_DEFINITION:
                    return DatasetDefinitionFragment.newInstance(DATASET);
                /** Tab user defined fields definition */
                case TAB_INDEX_FIELDS:
                    return DatasetFieldsFragment.newInstance(DATASET, scrollFieldUID);
                /** Tab dataset options */
                case TAB_INDEX_OPTIONS:
                    return DatasetOptionsFragment.newInstance(DATASET);
                /** Tab dataset data */
                case TAB_INDEX_DATA:
                    return DatasetDataFragment.newInstance(DATASET);
            }
            return null;
        }

        /**
         * TAB_TOTAL must equal the number of cases in getItem and getPageTitle, otherwise the
         * pager asks for a position that yields null.
         */
        @Override
        public int getCount() {
            /** Total pages */
            return TAB_TOTAL;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case TAB_INDEX_DEFINITION: return getResources().getString(R.string.definition);
                case TAB_INDEX_FIELDS: return getResources().getString(R.string.fields);
                case TAB_INDEX_OPTIONS: return getResources().getString(R.string.options);
                case TAB_INDEX_DATA: return getResources().getString(R.string.dataset_data);
            }
            return null;
        }
    }
}
