/*
 * Shows the items of one dataset in a RecyclerView and lets the user sort, filter, search, export
 * to CSV, and batch edit or delete them. The layout (list, grid, spaced grid or panel) and the
 * alphabet index bar come from the dataset's stored settings. Each resume runs a two-stage load: a
 * background task reads the dataset and the UI thread colours the toolbar, then a second
 * background task loads and filters the items and the UI thread builds the adapter, sorts, and
 * writes the info line. Dialog fragments report back through the listener callbacks at the end;
 * sort and layout choices are written into the dataset's JSON params, and filter conditions into
 * MainStatic. A long click enters selection mode, where isSelectionMode, each item's flags and
 * selectionTotalItems must stay in step until setUIState(STATE_NORMAL) or a reload resets them.
 */
package com.bravitra.data7.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OFilterCondition;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.dao.OListLayout;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.alphabet.IndexFastScrollRecyclerView;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.views.fragments.CSVExportFragment;
import com.bravitra.data7.views.fragments.EditItemLinkFragment;
import com.bravitra.data7.views.fragments.EditItemListFragment;
import com.bravitra.data7.views.fragments.EditItemYearFragment;
import com.bravitra.data7.views.fragments.FilterConditionFragment;
import com.bravitra.data7.views.fragments.FilterFragment;
import com.bravitra.data7.views.fragments.InputTextFragment;
import com.bravitra.data7.views.fragments.SearchInputFragment;
import com.bravitra.data7.views.fragments.SelectionFieldFragment;
import com.bravitra.data7.views.fragments.SelectionItemFragment;
import com.bravitra.data7.views.fragments.SelectionLayoutFragment;
import com.bravitra.data7.views.fragments.SortByFragment;
import com.bravitra.data7.views.renderers.RendererFieldLinkWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldListWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldNumericWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldTextWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldYear;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays items (list or gallery)
 *
 */
public class ItemListActivity extends AppCompatActivity
        implements
        SelectionFieldFragment.OnFragmentInteractionListener,
        SortByFragment.OnFragmentInteractionListener,
        FilterFragment.OnFragmentInteractionListener,
        FilterConditionFragment.OnFragmentInteractionListener,
        InputTextFragment.OnFragmentInteractionListener,
        EditItemYearFragment.OnFragmentInteractionListener,
        EditItemListFragment.OnFragmentInteractionListener,
        EditItemLinkFragment.OnFragmentInteractionListener,
        SelectionItemFragment.OnFragmentInteractionListener,
        CSVExportFragment.OnFragmentInteractionListener,
        SearchInputFragment.OnFragmentInteractionListener,
        SelectionLayoutFragment.OnFragmentInteractionListener
{
    /**
     * Intent extra keys read in onCreate. The dataset uid is read with getLong, so a missing key
     * or missing extras leave dataset_uid at 0.
     */
    public static final String ARG_DATASET_UID = "dataset_uid";
    /**
     * Optional extra. When it is absent, scrollItemUID keeps the sentinel -1L, which means there
     * is no item to scroll to after sorting.
     */
    public static final String ARG_SCROLL_ITEM_UID = "scroll_item_uid";

    /**
     * Activity UI States
     */
    private final static String STATE_NORMAL = "state_normal";
    /**
     * Both state strings are passed to setUIState and matched there as switch labels. onClickItem
     * derives one of them from the item's own isSelectionMode flag. The current mode itself is
     * held by the boolean isSelectionMode, not by a stored string.
     */
    private final static String STATE_MASSEDIT = "state_massedit";

    private static final String TAG = "ItemListActivity";

    // Data
    private ODataset DATASET;
    /**
     * The list the adapter displays and sorts in place; selection, batch actions and export all
     * read from it. When no filter applies, it is the very same list object as
     * DATA_ITEMS_NOT_FILTERED, so sorting it reorders both.
     */
    private ArrayList<OItem> DATA_ITEMS;
    /**
     * Every item of the dataset as read from the database; it is replaced on each refresh by
     * actionStep2_DATA.
     */
    private ArrayList<OItem> DATA_ITEMS_NOT_FILTERED;
    /**
     * A null list means no filter. actionStep2_DATA and the filter callback also treat a list
     * whose first element is null as no filter.
     */
    private ArrayList<OFilterCondition> alFilterConditions;
    private long dataset_uid;
    /**
     * -1L means no target. While it holds a uid, every actionSortByField call scrolls the list
     * back to that item.
     */
    private long scrollItemUID = -1L;
    /**
     * Index found by the last scroll scan. It keeps its previous value (initially 0) when the
     * target uid is not in DATA_ITEMS.
     */
    private int scrollListPosition;
    /**
     * Copied from DATASET.layoutAlphabet on each refresh. When true, the index bar is shown, the
     * floating button is hidden, and the scroll listener stops managing the button.
     */
    private boolean isAlphabetShown;
    /**
     * Count of selected rows, kept by updateTitleForBatchSelectItem. It is reset to 0 when leaving
     * selection mode and on every refresh.
     */
    private int selectionTotalItems = 0;
    /**
     * The sort and filter halves of the info line are stored separately, so updateTextInfo can
     * replace one without losing the other.
     */
    private String messageInfoSort = "";
    private String messageInfoFilter = "";

    // UI
    private Toolbar toolbar;
    /**
     * Add button. It slides in and out through showFloatingButton and hideFloatingButton and
     * starts hidden.
     */
    private FloatingActionButton floatingActionButton;
    private ProgressBar progressBar;
    private TyperTextView textViewEmpty;
    private TextView textViewInfo;
    /**
     * slide01 plays when hiding the button and slide02 when showing it. Both are loaded once in
     * onCreate and reused.
     */
    private Animation slide01;
    private Animation slide02;

    /**
     * Inits theme (ensures theme change is applied in activities)
     */
    @Override
    public Resources.Theme getTheme() {
        // The theme is whatever MainStatic derives from the base theme, so a changed theme
        // preference shows up on the next activity creation.
        return MainStatic.getActivityAndFragmentTheme(super.getTheme());
    }

    /**
     * This will allow to handle language change from preferences
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Reload Activity
        super.onConfigurationChanged(newConfig);

        // Reload locale
        MainStatic.updateLocaleFromPreference(getApplicationContext());

        // After the locale is reloaded, the activity recreates itself from scratch. Only the
        // dataset uid is passed, so any scroll target is dropped; the new instance rebuilds
        // everything in onCreate and onResume.
        Intent intent = new Intent(this, ItemListActivity.class);
        intent.putExtra(ItemListActivity.ARG_DATASET_UID, dataset_uid);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * onResume reloads on every return to the foreground, including right after onCreate, so this
     * is also the first load. Changes made in ItemActivity or DatasetActivity appear when the user
     * comes back.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Reload data (could be modified)
        actionLoadData();
    }

    /**
     * Handles ACTIVITY events
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any of the findViewById calls below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_items);

        // Without the shared database helper nothing can be loaded, so the application is
        // restarted through Utils.
        if (MainStatic.dbHelper == null) Utils.restartApplication();

        // Reads parameters from Intent
        Bundle extras = getIntent().getExtras();
        // With no extras, dataset_uid stays 0 and scrollItemUID stays -1L.
        if (extras != null) {
            dataset_uid = extras.getLong(ARG_DATASET_UID);
            scrollItemUID = extras.getLong(ARG_SCROLL_ITEM_UID, -1L);
        }

        // Reads filter conditions from app preferences
        alFilterConditions = MainStatic.alFilterConditions;

        // GUI
        // -------------------------------------------------------------

        // Alphabet recyclerview for item list
        recyclerView = (IndexFastScrollRecyclerView) findViewById(R.id.listItems);

        // Optimize recyclerview
        recyclerView.setHasFixedSize(true); // Scrolling performance improvement
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);

        // Set layout manager
        recyclerView.setIndexBarVisibility(false);
        // All four layout managers must exist before setRecyclerViewAdapter picks one by index.
        // The index bar stays hidden until the first refresh reads the dataset's alphabet setting.
        buildRecylerViewLayoutManager();

        // Slide animations
        slide01 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_right);
        // Both slides use the same duration: back-easing in for the button leaving, and
        // back-easing out for it entering.
        slide01.setDuration(Globals.ANIMATION_DELAY);
        slide01.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);

        slide02 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
        slide02.setDuration(Globals.ANIMATION_DELAY);
        slide02.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);

        // onScrollListener
        // Hides button on scroll and restores it on stop
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                // In selection mode or with the alphabet index shown, the listener leaves the
                // button alone. setUIState and actionStep2_UI keep it hidden in those modes.
                super.onScrollStateChanged(recyclerView, newState);

                // Alphabet layout mode
                if (isSelectionMode) return;
                if (isAlphabetShown) {
                    return;
                }

                // Snack layout mode
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, showing the button is delayed by
                    // ANIMATION_DELAY_VERY_LONG. The runnable checks selection mode and scroll
                    // state again, so a new drag started within the delay keeps the button hidden.
                    // The Handler is created on the UI thread and posts there.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            if (isSelectionMode || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) return;
                            showFloatingButton();
                        }
                    };
                    handler.postDelayed(r, Globals.ANIMATION_DELAY_VERY_LONG);
                }
                // Dragging and settling both hide the button, so a fling keeps it hidden until the
                // list comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    hideFloatingButton();
                }
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideFloatingButton();
                }
            }
        });

        // Add button
        floatingActionButton = (FloatingActionButton) findViewById(R.id.buttonAddItem);
        // When the loaded dataset reports totalItems of 5 or more, an indefinite Snackbar is shown
        // instead of the editor, and its action opens the store page through
        // Utils.openGoogleStore. While DATASET is still null (before the first load ends), the add
        // goes through.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Limit items (free mode)
                if (DATASET != null && DATASET.totalItems >= 5L) {
                    // Display Paid version link
                    Snackbar
                            .make(view, ItemListActivity.this.getResources().getString(R.string.demo_limit_items_ko), Snackbar.LENGTH_INDEFINITE)
                            .setAction(ItemListActivity.this.getResources().getString(R.string.demo_google_store), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Utils.openGoogleStore(getApplicationContext());
                                }
                            })
                            .show();
                }
                else {
                    actionAddItem();
                }
            }
        });
        // Starts hidden; actionStep2_UI shows it once data is loaded, unless the alphabet index is
        // on.
        floatingActionButton.setVisibility(View.GONE);

        // TyperTextView
        textViewEmpty = (TyperTextView) findViewById(R.id.textViewEmpty);
        // The empty-state text stays hidden and blank until actionStep2_UI knows whether there are
        // items.
        textViewEmpty.setText("");
        textViewEmpty.setVisibility(View.GONE);

        // Progress bar
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Visible from creation until the first refresh's onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);

        // Progress bar (color)
        int primaryColor;
        // The colour comes from the theme attribute itemlist_progressbar_color. Passing true makes
        // resolveAttribute follow references, so typedValue.data holds the final colour that tints
        // the indeterminate drawable.
        TypedValue typedValue = new TypedValue();
        progressBar.getContext().getTheme().resolveAttribute(R.attr.itemlist_progressbar_color, typedValue, true);
        primaryColor = typedValue.data;

        DrawableCompat.setTint(progressBar.getIndeterminateDrawable(), primaryColor);

        // TextView
        textViewInfo = (TextView) findViewById(R.id.textViewInfo);
        // Blank until updateTextInfo writes the sort and filter description.
        textViewInfo.setText("");


        // Toolbar
        initToolBar();
    }

    // -----------------------------------------------------------------------------------------
    // UI EVENTS
    // -----------------------------------------------------------------------------------------

    private void showFloatingButton()
    {
        // Already visible
        if (floatingActionButton.getVisibility() == View.VISIBLE) return;

        // Show it
        floatingActionButton.startAnimation(slide02);
        // The guard keeps the slide-in from replaying each time scrolling stops while the button
        // is already visible.
        floatingActionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors showFloatingButton: it skips when the button is already GONE, otherwise plays
     * slide01 and sets GONE.
     */
    private void hideFloatingButton()
    {
        // Already invisible
        if (floatingActionButton.getVisibility() == View.GONE) return;

        floatingActionButton.startAnimation(slide01);
        floatingActionButton.setVisibility(View.GONE);
    }

    /**
     * Toggles the button for taps on the info line. Any state other than GONE, including
     * INVISIBLE, counts as shown and is hidden.
     */
    private void switchFloatingButtonVisibility()
    {
        // Already invisible
        int visibility = floatingActionButton.getVisibility();
        if (visibility == View.GONE) {
            showFloatingButton();
        }
        else {
            hideFloatingButton();
        }
    }

    /**
     * The caller must flip the item first and pass its new state, once per changed item. Example:
     * with 2 selected, deselecting one gives a counter of 1 and a subtitle of the selection title
     * followed by " 1". The menu is rebuilt so edit, delete and select-all follow the count.
     */
    private void updateTitleForBatchSelectItem(boolean isSelected)
    {
        // Get
        if (isSelected) selectionTotalItems++;
        else selectionTotalItems--;

        // UI
        TextView toolbarTextViewSubTitle = findViewById(R.id.toolbar_subtitle);
        String pToolbarSubTitle =
                getString(R.string.list_items_activity_selection_title)
                        + " "
                        + Integer.toString(selectionTotalItems);
        toolbarTextViewSubTitle.setText(pToolbarSubTitle);

        // Menu update
        invalidateOptionsMenu();
    }

    // -----------------------------------------------------------------------------------------
    // Android Action Bar Menu
    // -----------------------------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        // Hardware back and the toolbar navigation icon both end up in actionBack.
        actionBack();
    }

    private void actionBack()
    {
        // In selection mode, back only leaves selection. Otherwise it closes this activity and
        // starts DatasetListActivity explicitly with a slide-from-left transition.
        if(isSelectionMode) {
            setUIState(STATE_NORMAL);
        }
        else {
            finish();
            startActivity(new Intent(this, DatasetListActivity.class));
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    // Instantiate the menu XML file
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Set toolbar menu
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The menu is inflated into the toolbar itself rather than into the menu argument. Its
        // clicks are forwarded to onOptionsItemSelected so both paths share one handler.
        toolbar.inflateMenu(R.menu.menu_items);

        // Set OnMenuItemClickListener
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return ItemListActivity.this.onOptionsItemSelected(item);
            }
        });

        return true;
    }

    // Here, you can check the state of items before displaying them
    //
    // Be sure every item is setVisible() here, because the xml can have been set
    // visible for only one view mode
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Masquage des items (visible en fonction du contenu chargé dans la liste)
        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        // Every item is hidden first and each branch below re-shows its own set. An item named in
        // neither branch stays hidden whatever the XML says.
        menuSearch.setVisible(false);

        MenuItem menuCreate = menu.findItem(R.id.menu_create);
        menuCreate.setVisible(false);

        MenuItem menuEditDataset = menu.findItem(R.id.menu_editdataset);
        menuEditDataset.setVisible(false);

        MenuItem menuSortBy = menu.findItem(R.id.menu_sortby);
        menuSortBy.setVisible(false);

        MenuItem menuFilter = menu.findItem(R.id.menu_filter);
        menuFilter.setVisible(false);

        MenuItem menuLayout = menu.findItem(R.id.menu_list_layout);
        menuLayout.setVisible(false);

        MenuItem menuExportCSV = menu.findItem(R.id.menu_exportmode);
        menuExportCSV.setVisible(false);

        MenuItem menuBatchEdit = menu.findItem(R.id.menu_items_batch_edit);
        menuBatchEdit.setVisible(false);

        MenuItem menuBatchDelete = menu.findItem(R.id.menu_items_batch_delete);
        menuBatchDelete.setVisible(false);

        MenuItem menuSelectAll = menu.findItem(R.id.menu_select_all);
        menuSelectAll.setVisible(false);

        MenuItem menuSelectNone = menu.findItem(R.id.menu_select_none);
        menuSelectNone.setVisible(false);

        MenuItem menuSelectInverse = menu.findItem(R.id.menu_select_inverse);
        menuSelectInverse.setVisible(false);

        // Group : isSelectionMode
        if (isSelectionMode) {
            // Edit
            menuBatchEdit.setVisible(true);
            // Edit and delete are disabled while nothing is selected, and each icon is replaced
            // with a translucent copy. mutate() keeps the alpha change from affecting other users
            // of the same drawable resource.
            if (selectionTotalItems > 0) {
                menuBatchEdit.setEnabled(true);
            }
            else {
                menuBatchEdit.setEnabled(false);
                Drawable drawable = ResourcesCompat.getDrawable(getApplicationContext().getResources(), R.drawable.ic_edit01_dark, null);
                drawable.mutate().setAlpha(76);  // 30% of 255
                menuBatchEdit.setIcon(drawable);
            }

            // Delete
            menuBatchDelete.setVisible(true);
            if (selectionTotalItems > 0) {
                menuBatchDelete.setEnabled(true);
            }
            else {
                menuBatchDelete.setEnabled(false);
                Drawable drawable = ResourcesCompat.getDrawable(getApplicationContext().getResources(), R.drawable.ic_delete01_dark, null);
                drawable.mutate().setAlpha(76);  // 30% of 255
                menuBatchDelete.setIcon(drawable);
            }

            // Hide other menus which dont have any effect in this mode
            menuLayout.setVisible(false);

            // Select all
            menuSelectAll.setVisible(true);
            // Select all is enabled only while fewer rows are counted than the list holds.
            // Example: 4 of 4 selected disables it, 3 of 4 enables it.
            if (selectionTotalItems < DATA_ITEMS.size()) {
                menuSelectAll.setEnabled(true);
            }
            else {
                menuSelectAll.setEnabled(false);
            }

            // Select none
            menuSelectNone.setVisible(true);
            if (selectionTotalItems > 0) {
                menuSelectNone.setEnabled(true);
            }
            else {
                menuSelectNone.setEnabled(false);
            }

            // Select inverse
            menuSelectInverse.setVisible(true);
            // Inverting always has an effect on unlocked rows, so it stays enabled even with
            // nothing selected.
            menuSelectInverse.setEnabled(true);

            // Export
            menuExportCSV.setVisible(false);
        }

        else {
            // Search
            menuSearch.setVisible(true);

            // Create
            menuCreate.setVisible(true);

            // Edit dataset
            menuEditDataset.setVisible(true);

            // Layout
            menuLayout.setVisible(true);

            // Sort
            menuSortBy.setVisible(true);
            // Sorting needs at least two items. The item is disabled before the first load (null
            // list) and for 0 or 1 items.
            if (DATA_ITEMS == null || DATA_ITEMS.size() <= 1) {
                menuSortBy.setEnabled(false);
            }
            else {
                menuSortBy.setEnabled(true);
            }

            // Filter
            menuFilter.setVisible(true);
            // Filter stays enabled even when the list is empty, so a filter that matches nothing
            // can still be changed or removed.
            menuFilter.setEnabled(true);

            // Export
            menuExportCSV.setVisible(true);
            // Export needs at least one shown item, and is disabled before the first load as well.
            if (DATA_ITEMS == null || DATA_ITEMS.size() <= 0) {
                menuExportCSV.setEnabled(false);
            }
            else {
                menuExportCSV.setEnabled(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Forces the icons to be displayed in the dropdown menu
    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // Only for the support action bar menu whose class simple name is MenuBuilder:
        // setOptionalIconsVisible(true) is called by reflection so that overflow entries show
        // their icons. A missing method is ignored; any other reflection failure is rethrown
        // unchecked.
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    method.setAccessible(true);
                    method.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    // If error, no need to log, just don't do anything
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    // What happens when hiting a menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every handled id returns true. Unknown ids go to the superclass.
        switch(item.getItemId()) {

            // Same five-item check as the floating button. The Snackbar is anchored to
            // textViewInfo because a menu click has no clicked view to use.
            case R.id.menu_create : // Create item
                // Limit items (free mode)
                if (DATASET != null && DATASET.totalItems >= 5L) {
                    // Display Paid version link
                    Snackbar
                            .make(textViewInfo, getResources().getString(R.string.demo_limit_items_ko), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getResources().getString(R.string.demo_google_store), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Utils.openGoogleStore(getApplicationContext());
                                }
                            })
                            .show();
                }
                else {
                    actionAddItem();
                }
                return true;

            case R.id.menu_editdataset : // Edit dataset
                actionEditDataset();
                return true;

            // The layout dialog receives the current layout index and alphabet flag. Its choice
            // returns through onFragmentInteractionLayoutSelection with the tag
            // action_list_layout.
            case R.id.menu_list_layout : // Layout
                FragmentManager selectionLayoutfragmentManager = getSupportFragmentManager();
                String messageTitleLayout = getString(R.string.listlayout_selection_title);
                String messageInfoLayout = getString(R.string.listlayout_selection_info);
                SelectionLayoutFragment selectionLayoutfragment =
                        SelectionLayoutFragment.newInstance(
                                "action_list_layout",
                                messageTitleLayout,
                                messageInfoLayout,
                                recyclerViewSelectedLayoutManagerIndex,
                                isAlphabetShown
                        );
                selectionLayoutfragment.show(selectionLayoutfragmentManager, "SelectionLayoutFragment");
                return true;

            // In selection mode only the selected rows are exported; otherwise every shown row is
            // exported.
            case R.id.menu_exportmode : // Export items
                if (isSelectionMode) actionExportCSVBatch();
                else actionExportCSV();

                return true;

            case R.id.menu_search :
                actionSearch();
                return true;

            case R.id.menu_items_batch_edit : // Batch edit items
                actionBatchEdit();
                return true;

            case R.id.menu_items_batch_delete : // Batch delete items
                // Confirmation Dlg
                String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");

                // The dialog icon follows the prefs_theme preference: theme2 gives the dark icon,
                // and theme1, a missing value or any other value keeps the light one.
                int popupIconDrawable = R.drawable.ic_exclamation02_light;
                switch (theme) {
                    case "theme1":
                        popupIconDrawable = R.drawable.ic_exclamation02_light;
                        break;
                    case "theme2":
                        popupIconDrawable = R.drawable.ic_exclamation02_dark;
                        break;
                }

                // A theme id of 0 makes the AppCompat builder use the context's default alert
                // dialog theme. Rows are deleted only when the user answers yes.
                new AlertDialog.Builder(this, 0)
                        .setIcon(popupIconDrawable)
                        .setTitle(R.string.popup_batch_delete_title)
                        .setMessage(R.string.popup_batch_delete_message)
                        .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                actionBatchDelete();
                            }
                        })
                        .setNegativeButton(R.string.m_no, null).show();
                return true;

            // The filter dialog gets only the filterable fields, ordered by name, plus the current
            // conditions so it can display them. The result comes back through
            // onFragmentInteractionFilterSelection.
            case R.id.menu_filter :
                ArrayList<OField> alFieldsFilter = MainStatic.dbHelper.getOFieldsByDataset(DATASET);
                OField.sortByProperty("name", 0, alFieldsFilter);

                ArrayList<OField> fFields = new ArrayList<>();
                for(OField f : alFieldsFilter) {
                    if (f.isFilterable) fFields.add(f);
                }

                FragmentManager filterFragmentManager = getSupportFragmentManager();
                String filterMessageTitle = getString(R.string.filter_title);
                String filterMessageInfo = getString(R.string.filter_info);
                FilterFragment filterfragment =
                        FilterFragment.newInstance(
                                "action_filter",
                                filterMessageTitle,
                                filterMessageInfo,
                                alFilterConditions,
                                fFields
                        );
                filterfragment.show(filterFragmentManager, "FilterFragment");
                return true;

            // The sort dialog lists only the sortable fields. It is pre-filled with the field
            // looked up from sortFieldUID and with the current reverse flag.
            case R.id.menu_sortby :
                ArrayList<OField> alFields = MainStatic.dbHelper.getOFieldsByDataset(DATASET);
                OField.sortByProperty("name", 0, alFields);
                ArrayList<OField> sFields = new ArrayList<>();
                for(OField f : alFields) {
                    if (f.isSortable) sFields.add(f);
                }

                OField selectedOField = MainStatic.dbHelper.getOFieldByUID(sortFieldUID);
                FragmentManager fragmentManager = getSupportFragmentManager();

                String messageTitle = getString(R.string.sortby_title);
                String messageInfo = getString(R.string.sortby_info);
                SortByFragment fragment =
                        SortByFragment.newInstance(
                            "action_sortby",
                                messageTitle,
                                messageInfo,
                                selectedOField,
                                sortReverseOrder,
                                sFields
                        );
                fragment.show(fragmentManager, "SortByFragment");
                return true;

            // Only unlocked rows that are not yet selected change, and each one is counted once.
            // Example: 5 rows with 1 locked and 1 already selected gives 3 changes, and the
            // counter goes from 1 to 4.
            case R.id.menu_select_all :
                for( int i = 0; i < DATA_ITEMS.size(); i++) {
                    OItem ca1 = DATA_ITEMS.get(i);

                    if(! ca1.isSelected && ca1.itemLock == 0) { //Lock row
                        ca1.isSelected = true;

                        recyclerViewAdapter.notifyItemChanged(i);

                        updateTitleForBatchSelectItem(ca1.isSelected);
                    }
                }
                invalidateOptionsMenu();
                return true;
            // Clears every selected row, each one decrementing the counter, so it ends at 0.
            case R.id.menu_select_none :
                for( int i = 0; i < DATA_ITEMS.size(); i++) {
                    OItem ca1 = DATA_ITEMS.get(i);

                    if (ca1.isSelected) {
                        ca1.isSelected = false;

                        recyclerViewAdapter.notifyItemChanged(i);

                        updateTitleForBatchSelectItem(ca1.isSelected);
                    }
                }
                invalidateOptionsMenu();
                return true;
            // Flips each unlocked row and passes its new state to the counter. Example: 3 unlocked
            // rows with 1 selected gives +1, +1 and -1, so the counter goes from 1 to 2.
            case R.id.menu_select_inverse :
                for( int i = 0; i < DATA_ITEMS.size(); i++) {
                    OItem ca1 = DATA_ITEMS.get(i);

                    if(ca1.itemLock == 0) { // Lock row
                        ca1.isSelected = ! ca1.isSelected;

                        recyclerViewAdapter.notifyItemChanged(i);

                        updateTitleForBatchSelectItem(ca1.isSelected);
                    }
                }
                invalidateOptionsMenu();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // -----------------------------------------------------------------------------------------
    // UI - Toolbar
    // -----------------------------------------------------------------------------------------

    private void initToolBar()
    {
        // The toolbar becomes the support action bar. Its title stays blank until actionStep1_UI
        // sets the dataset name.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Affiche le titre de la toolbar
        toolbar.setTitle("");

        // Affiche le sous-titre de la toolbar
        TextView toolbarTextViewSubTitle = findViewById(R.id.toolbar_subtitle);
        toolbarTextViewSubTitle.setText("");

        // Icon back
        toolbar.setNavigationIcon(R.drawable.ic_back01_dark);
        // The navigation icon runs the same logic as the hardware back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Overflow menu custom icon
        Drawable iconMain = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu01_dark, null);

        // Replaces the overflow icon with the app's own menu drawable.
        toolbar.setOverflowIcon(iconMain);
    }


    // -----------------------------------------------------------------------------------------
    // STATE
    // -----------------------------------------------------------------------------------------

    private void setUIState(String pState)
    {
        // Both states read DATA_ITEMS, recyclerViewAdapter and DATASET, so this must only run
        // after the first refresh has set them.
        switch (pState) {
            case STATE_MASSEDIT:
                // Each item gets the selection flag so the adapter can draw selection controls,
                // and a full notify repaints every row. The index bar and the floating button are
                // hidden while selecting.
                isSelectionMode = true;

                for(int i=0; i < DATA_ITEMS.size(); i++) {
                    OItem item = DATA_ITEMS.get(i);
                    item.isSelectionMode = true;
                }
                recyclerViewAdapter.notifyDataSetChanged();

                recyclerView.setIndexBarVisibility(false);
                hideFloatingButton();

                if (toolbar != null) {
                    // Background color
                    toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarBatch));
                    // StatusBar color
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Window.setStatusBarColor exists from API 21 (Lollipop), so older devices
                        // keep the toolbar colour change only.
                        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarBatch));
                    }
                    // Title
                    toolbar.setTitle(DATASET.name);

                    // Subtitle
                    TextView toolbarTextViewSubTitle = findViewById(R.id.toolbar_subtitle);
                    // Blank on entry; updateTitleForBatchSelectItem fills in the count once a row
                    // is selected.
                    toolbarTextViewSubTitle.setText("");
                }
                invalidateOptionsMenu();

                break;

            case STATE_NORMAL:

                // Leaving selection clears both flags on every row and resets the counter. The
                // index bar and the button then follow isAlphabetShown.
                isSelectionMode = false;

                for (int i = 0; i < DATA_ITEMS.size(); i++) {
                    OItem item = DATA_ITEMS.get(i);
                    item.isSelectionMode = false;
                    item.isSelected = false;

                    recyclerViewAdapter.notifyItemChanged(i);
                }

                selectionTotalItems = 0;

                if (isAlphabetShown) {
                    recyclerView.setIndexBarVisibility(true);
                    hideFloatingButton();
                }
                else {
                    recyclerView.setIndexBarVisibility(false);
                    showFloatingButton();
                }

                if (toolbar != null) {
                    // Background color
                    toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
                    // StatusBar color
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
                    }
                    // Title
                    toolbar.setTitle(DATASET.name);

                    // Subtitle
                    TextView toolbarTextViewSubTitle = findViewById(R.id.toolbar_subtitle);
                    toolbarTextViewSubTitle.setText("");
                }
                invalidateOptionsMenu();

                break;
        }
    }

    // -----------------------------------------------------------------------------------------
    // DATA MANAGEMENT
    // -----------------------------------------------------------------------------------------

    /**
     * Loads the dataset, then refreshes the items
     */
    private void actionLoadData()
    {
        // Stage one reads the dataset off the UI thread, then onPostExecute (on the UI thread)
        // updates the toolbar and starts the refresh. Because the refresh starts only there,
        // DATASET is set before actionStep2_DATA reads it.
        AsyncTask<Void, Void, Void> asyncTaskLoadData = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Void doInBackground(Void... voids) {
                ItemListActivity.this.actionStep1_DATA();
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                ItemListActivity.this.actionStep1_UI();
                ItemListActivity.this.actionRefresh();
            }
        };
        // An AsyncTask instance can execute only once, so a new task is built on every call.
        asyncTaskLoadData.execute(new Void[0]);
    }

    private void actionRefresh()
    {
        // Stage two shows the progress bar on the UI thread, loads and filters items in the
        // background, then rebuilds the list and hides the bar.
        AsyncTask<Void, Void, Void> asyncTaskRefresh = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Progress bar
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            protected Void doInBackground(Void... voids) {
                ItemListActivity.this.actionStep2_DATA();
                // The pause keeps the progress bar visible for at least ANIMATION_DELAY, even when
                // loading is instant.
                Utils.sleep(Globals.ANIMATION_DELAY);
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                ItemListActivity.this.actionStep2_UI();

                // Progress indicator
                progressBar.setVisibility(View.GONE);
            }
        };
        asyncTaskRefresh.execute(new Void[0]);
    }


    /**
     * Loads the dataset from database
     * This does not refresh list (use actionRefresh for that)
     */
    private void actionStep1_DATA()
    {
        // Dataset
        try {
            // Runs on the background thread. Either a RuntimeException from the read or a null
            // dataset restarts the application, since nothing below can work without DATASET.
            DATASET = MainStatic.dbHelper.getODatasetByUID(dataset_uid);
        } catch (RuntimeException e) {
            Utils.restartApplication();
        }
        if(DATASET == null) Utils.restartApplication();
    }

    /**
     * Refresh UI
     *
     * Toolbar color
     */
    private void actionStep1_UI()
    {
        // Resets the toolbar and status bar to the normal colour, in case the last state was the
        // batch colour, and shows the dataset name.
        if (toolbar != null) {
            // Background color
            toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));

            // StatusBar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
            }

            // Title
            toolbar.setTitle(DATASET.name);
            // Subtitle (a reload ends selection mode, and its count with it)
            ((TextView) findViewById(R.id.toolbar_subtitle)).setText("");
        }
    }

    // Loads the items of the dataset from database and applies the filter conditions
    private void actionStep2_DATA()
    {
        // The memory cache is initialised again before the items are read from the database.
        MainStatic.initMemoryCache();
        DATA_ITEMS_NOT_FILTERED = MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(DATASET);

        // Filter
        if (alFilterConditions != null && alFilterConditions.get(0) != null) {
            // An item is kept only when isFilteredByFilterConditions returns true for the whole
            // condition list.
            DATA_ITEMS = new ArrayList<>();
            for (OItem obj : DATA_ITEMS_NOT_FILTERED) {

                // Keep only the items matching the filter conditions
                boolean filtered = obj.isFilteredByFilterConditions(getApplicationContext(), alFilterConditions);
                if(filtered) {
                    DATA_ITEMS.add(obj);
                }
            }
        }
        else {
            // No copy is made; both fields point to one list.
            DATA_ITEMS = DATA_ITEMS_NOT_FILTERED;
        }

        // Sort - sets sortUID and sortReverseOrder
        sortFieldUID = DATASET.sortFieldUID;
        // The sort settings are only copied here; actionStep2_UI applies them after the adapter
        // exists, because sorting notifies the adapter.
        sortReverseOrder = DATASET.sortReverseOrder;
        // Sorting is done in actionSortByField() refreshing UI

        isAlphabetShown = DATASET.layoutAlphabet;
    }

    /**
     * Runs on the UI thread after stage two. Its steps, in order, are: empty message, new adapter,
     * sort, info line, leave selection mode, button and index bar, clear item flags, rebuild menu.
     */
    private void actionStep2_UI()
    {
        // UI : Empty data -----------------------------------------------------------
        if(DATA_ITEMS.size() > 0) {
            textViewEmpty.setVisibility(View.GONE);
            textViewEmpty.setText("");
        }
        else {
            // Default
            String mValue = getString(R.string.list_items_empty);

            // Filtered and no data?
            if (alFilterConditions != null) {
                // When a condition list is set, an empty result shows the "no result for this
                // filter" text instead of the "empty dataset" text.
                mValue = getString(R.string.list_items_activity_filter_noresult);
            }

            textViewEmpty.setVisibility(View.VISIBLE);
            // animateText types the message letter by letter.
            textViewEmpty.animateText(mValue);  // animated letters
        }

        // UI : sorts data thru recyclerview adapter -------------------
        setRecyclerViewAdapter();
        // setRecyclerViewAdapter must come first, because actionSortByField notifies through
        // recyclerView.getAdapter(). The sort then reorders DATA_ITEMS in place, and that list is
        // the one the new adapter shows.
        actionSortByField(sortFieldUID, sortReverseOrder);

        // Info
        String filterInfo = "";
        // Builds the filter description from each condition. Example: with conditions A and B, the
        // text is the filter prefix followed by " [A], [B]". The first entry is written separately
        // so commas appear only between entries.
        if (alFilterConditions != null && alFilterConditions.get(0) != null) {
            String msgFilterInfo = getResources().getString(R.string.list_items_activity_filter_info);
            OFilterCondition fc = alFilterConditions.get(0);
            String fcInfo = OFilterCondition.getFilterConditionDisplay(getApplicationContext(), fc);
            filterInfo = msgFilterInfo + " [" + fcInfo + "]";
            for (int i = 1; i < alFilterConditions.size(); i++) {
                OFilterCondition fc2 = alFilterConditions.get(i);
                String fc2Info = OFilterCondition.getFilterConditionDisplay(getApplicationContext(), fc2);
                filterInfo += ", [" + fc2Info + "]";
            }
        }
        // Passing null keeps the sort message that actionSortByField has just set.
        updateTextInfo(null, filterInfo);

        // Any reload ends selection mode, and the count ends with it.
        isSelectionMode = false;
        selectionTotalItems = 0;

        if (isAlphabetShown) {
            recyclerView.setIndexBarVisibility(true);
            hideFloatingButton();
        }
        else {
            recyclerView.setIndexBarVisibility(false);
            showFloatingButton();
        }

        // Clears the flags on every row, so a reload during selection leaves no stale check marks.
        for (int i = 0; i < DATA_ITEMS.size(); i++) {
            OItem item = DATA_ITEMS.get(i);
            item.isSelectionMode = false;
            item.isSelected = false;
            recyclerViewAdapter.notifyItemChanged(i);
        }
        invalidateOptionsMenu();
    }

    /**
     * null keeps a stored half and "" clears it. Example: sort "by Name" and filter "F [x]" give
     * "(by Name // F [x])"; the filter alone gives "(F [x])"; both blank give "" and remove the
     * tap handler.
     */
    private void updateTextInfo(String txtInfoSort, String txtInfoFilter) {
        // Store
        if (txtInfoSort != null) messageInfoSort = txtInfoSort;
        if (txtInfoFilter != null) messageInfoFilter = txtInfoFilter;

        // Display countInfo
        String countInfo = messageInfoSort;
        if (!countInfo.equals("") && !messageInfoFilter.equals("")) {
            countInfo += " // ";
        }
        countInfo += messageInfoFilter;
        if (!countInfo.equals("")) {
            countInfo = "(" + countInfo + ")";
        }
        textViewInfo.setText(countInfo);

        // Clicking the information displays/hides the floating button
        if (countInfo == null || countInfo.equals("")) {
            // Tapping the info line toggles the floating button, but only while the line shows
            // text.
            textViewInfo.setOnClickListener(null);
        }
        else {
            textViewInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchFloatingButtonVisibility();
                }
            });
        }
    }

    // ---------------------------------------------------------
    // ACTIONS
    // ---------------------------------------------------------

    /**
     * Starts Activity for new Object
     */
    private void actionAddItem()
    {
        // Item (Starts Activity)
        Intent services = new Intent(this, ItemActivity.class);
        // ItemActivity opens in creation mode for this dataset. The new item appears through the
        // onResume reload on return.
        services.putExtra("dataset_uid", DATASET.uid);
        services.putExtra("item_new", true);
        startActivity(services);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Edits current dataset
     */
    private void actionEditDataset()
    {
        // Dataset (Starts Activity)
        Intent services = new Intent(this, DatasetActivity.class);
        // Opens the dataset editor for this dataset, with the slide going the opposite way to the
        // item editor.
        services.putExtra("dataset_uid", DATASET.uid);
        startActivity(services);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    // ---------------------------------------------------------
    // SORTING AND FILTER
    // ---------------------------------------------------------

    private long sortFieldUID;
    /**
     * sortFieldUID 0 means the default order by id. sortReverseOrder 1 means descending. Both are
     * loaded from DATASET in actionStep2_DATA and changed by registerSortField.
     */
    private int sortReverseOrder;

    /**
     * Stores the choice in the fields and in DATASET.params under params.list_sort (sort_field_uid
     * and sort_reverse_order), then saves the dataset. The first read only probes for list_sort;
     * its JSONException means the object is missing, so an empty one is created.
     */
    private void registerSortField(long fieldUID, int reverseOrder)
    {
        // Store
        sortFieldUID = fieldUID;
        sortReverseOrder = reverseOrder;

        // Save in Dataset
        try {
            DATASET.params.getJSONObject("params").getJSONObject("list_sort");
        } catch (JSONException e) {
            try {
                DATASET.params.getJSONObject("params").put("list_sort", new JSONObject());
            } catch (JSONException mE) {
            }
        }
        try {
            DATASET.params.getJSONObject("params").getJSONObject("list_sort").put("sort_field_uid", sortFieldUID);
            DATASET.params.getJSONObject("params").getJSONObject("list_sort").put("sort_reverse_order", sortReverseOrder);
            // The typed DATASET fields change only when both puts succeed. JSON errors are
            // swallowed, and updateODataset runs in every case.
            DATASET.sortFieldUID = sortFieldUID;
            DATASET.sortReverseOrder = sortReverseOrder;
        } catch (JSONException mE) {
        }
        MainStatic.dbHelper.updateODataset(DATASET);
    }

    /**
     * The parameters shadow the fields of the same names; the sort uses the arguments.
     */
    private void actionSortByField(long sortFieldUID, int reverseOrder)
    {
        // Sort
        if (sortFieldUID == 0) { // default sort by id
            // Default order is by id, ascending, and reverseOrder is not applied in this branch.
            Collections.sort(DATA_ITEMS, new Comparator<OItem>() {
                @Override
                public int compare(OItem s1, OItem s2) {
                    if (s1.id > s2.id) return 1;
                    if (s1.id < s2.id) return -1;
                    return 0;
                }
            });

            // Clear the sort values
            for (OItem loopObject : DATA_ITEMS) {
                // Values left over from an earlier field sort are cleared from every item.
                loopObject.sortByFieldValue = null;
            }
            recyclerView.getAdapter().notifyDataSetChanged();

            // Update information (putting nothing to not remove info if filters exist)
            updateTextInfo("", null);

        }
        else {
            // Get the sort field
            OField mOField = MainStatic.dbHelper.getOFieldByUID(sortFieldUID);

            // If the sorted field has been deleted, we reload the default sort
            if (mOField == null) {
                // When the stored sort field no longer exists, the default sort is saved and the
                // method calls itself with sortFieldUID 0. The uid 0 branch never recurses, so
                // this happens at most once.
                registerSortField(0, 0);
                actionSortByField(this.sortFieldUID, this.sortReverseOrder);
                return;
            }

            // Do sort
            OItem.sortItemsByField(mOField, reverseOrder, DATA_ITEMS);

            // Update information
            String info = String.format(getResources().getString(R.string.list_items_activity_sortby_info_asc), mOField.name);
            // Only reverseOrder 1 uses the descending text; any other value uses the ascending
            // one.
            if (reverseOrder == 1) {
                info = String.format(getResources().getString(R.string.list_items_activity_sortby_info_desc), mOField.name);
            }

            recyclerView.getAdapter().notifyDataSetChanged();

            // Update information
            updateTextInfo(info, null);
        }

        // The whole list is scanned and the last match wins. The offset is the
        // list_renderer_height dimension in pixels. The cast holds for all four managers, because
        // GridLayoutManager extends LinearLayoutManager.
        if (scrollItemUID != -1) {
            for (int index = 0; index < DATA_ITEMS.size(); index++) {
                OItem obj = DATA_ITEMS.get(index);

                if (scrollItemUID == obj.uid) {
                    scrollListPosition = index;
                }
            }
            ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollListPosition, (int)getResources().getDimension(R.dimen.list_renderer_height));
        }
    }

    /**
     * Conditions are kept both in the field and in MainStatic, and onCreate reads them back from
     * MainStatic, so they survive recreation. They are not keyed by dataset uid.
     */
    private void registerFilterConditions(ArrayList<OFilterCondition> pFilterConditions)
    {
        // Save filter array to MainStatic
        alFilterConditions = pFilterConditions;
        MainStatic.alFilterConditions = alFilterConditions;
    }

    /**
     * Filtering happens in actionStep2_DATA against freshly read items, so a full two-stage reload
     * applies the new conditions.
     */
    private void actionFilter()
    {
        // Refresh database list and UI
        actionLoadData();
    }

    /**
     * ==========================================================
     * List with views Items
     * ==========================================================
     *
     */

    private ArrayList<RecyclerView.LayoutManager> recyclerViewLayoutManager;
    /**
     * Index into recyclerViewLayoutManager: 0 linear, 1 grid, 2 spaced grid, 3 panel.
     * DATASET.layoutType and the animation switch use the same numbering.
     */
    private int recyclerViewSelectedLayoutManagerIndex = 0;
    private IndexFastScrollRecyclerView recyclerView;

    /**
     * A new adapter is built on every refresh and layout change; the old one is detached in
     * setRecyclerViewAdapter.
     */
    private ItemRecyclerViewAdapterAlphabet recyclerViewAdapter;
    /**
     * True from a long click until back, a layout or alphabet change, or any reload.
     */
    private boolean isSelectionMode = false;

    /**
     * Build list of LayoutManager
     */
    private void buildRecylerViewLayoutManager() {

        // The order of the adds defines the indexes. The list is built once in onCreate, using the
        // orientation at that moment.
        recyclerViewLayoutManager = new ArrayList<RecyclerView.LayoutManager>();

        // Linear
        LinearLayoutManager LinearLayoutManager01 = new LinearLayoutManager(recyclerView.getContext());
        recyclerViewLayoutManager.add(LinearLayoutManager01);

        // Grid - portrait / landscape
        int nbColumn = Utils.getTotalColumnsForScreenSize(recyclerView.getContext());
        // The grid's span comes from Utils.getTotalColumnsForScreenSize. In portrait it scrolls
        // vertically and in landscape horizontally; any other orientation value leaves it vertical
        // with one span.
        GridLayoutManager gridLayoutManagerGrid = new GridLayoutManager(recyclerView.getContext(), 1);
        switch (Utils.getScreenOrientation(recyclerView.getContext())) {
            case Configuration.ORIENTATION_PORTRAIT:
                gridLayoutManagerGrid.setOrientation(GridLayoutManager.VERTICAL);
                gridLayoutManagerGrid.setSpanCount(nbColumn);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                gridLayoutManagerGrid.setOrientation(GridLayoutManager.HORIZONTAL);
                gridLayoutManagerGrid.setSpanCount(nbColumn);
                break;
        }
        recyclerViewLayoutManager.add(gridLayoutManagerGrid);

        // Grid - portrait / landscape - Floating
        GridLayoutManager gridLayoutManagerGridSpaced = new GridLayoutManager(recyclerView.getContext(), 1);
        // Same orientation rule as the grid, but always with a single span.
        switch (Utils.getScreenOrientation(recyclerView.getContext())) {
            case Configuration.ORIENTATION_PORTRAIT:
                gridLayoutManagerGridSpaced.setOrientation(GridLayoutManager.VERTICAL);
                gridLayoutManagerGridSpaced.setSpanCount(1); // 1 column
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                gridLayoutManagerGridSpaced.setOrientation(GridLayoutManager.HORIZONTAL);
                gridLayoutManagerGridSpaced.setSpanCount(1); // 1 column
                break;
        }
        recyclerViewLayoutManager.add(gridLayoutManagerGridSpaced);

        // Panel portrait / landscape - Floating
        LinearLayoutManager linearLayoutManagerPanelSpaced = new LinearLayoutManager(this);
        // Panel layout: vertical in portrait, horizontal in landscape; any other orientation value
        // keeps the vertical default.
        switch (Utils.getScreenOrientation(this)) {
            case Configuration.ORIENTATION_PORTRAIT:
                linearLayoutManagerPanelSpaced.setOrientation(LinearLayoutManager.VERTICAL);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                linearLayoutManagerPanelSpaced.setOrientation(LinearLayoutManager.HORIZONTAL);
                break;
        }
        recyclerViewLayoutManager.add(linearLayoutManagerPanelSpaced);
    }

    /**
     * Builds and sets animations
     */
    private void setRecyclerViewAdapter()
    {
        // Layout
        if (DATASET.layoutType == Globals.ITEMS_LISTLAYOUT_LIST) {
            // A list layout maps to index 0. Any other layoutType is used directly as the index,
            // so it must be 1 to 3, or the get() call below throws IndexOutOfBoundsException.
            recyclerViewSelectedLayoutManagerIndex = 0;
        }
        else {
            recyclerViewSelectedLayoutManagerIndex = DATASET.layoutType;
        }

        // Release the previous adapter
        if (recyclerViewAdapter != null) recyclerViewAdapter.setCustomObjectListener(null);
        // The listener is removed from the old adapter first, so it no longer calls into this
        // activity.
        recyclerViewAdapter = null;

        // Specify an adapter
        recyclerViewAdapter = new ItemRecyclerViewAdapterAlphabet(
                DATA_ITEMS,
                this.recyclerViewSelectedLayoutManagerIndex
        );

        // Set the touch listeners
        // Called from this activity
        recyclerViewAdapter.setCustomObjectListener(recyclerViewAdapterCustomObjectListener);

        // Set adapter
        recyclerView.setAdapter(recyclerViewAdapter);

        // LayoutAnimations
        switch (recyclerViewSelectedLayoutManagerIndex) {
            // Each layout gets its own entry animation. The panel layout slides from the left in
            // portrait and from the bottom in landscape.
            case 0: // Linear
                LayoutAnimationController controller;
                controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.listanim_slide_from_bottom_linear_layout);
                recyclerView.setLayoutAnimation(controller);
                break;
            case 1: // Grid
                controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.listanim_scale_random_grid_layout);
                recyclerView.setLayoutAnimation(controller);
                break;
            case 2: // Grid spaced
                controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.listanim_slide_from_right_linear_layout);
                recyclerView.setLayoutAnimation(controller);
                break;
            case 3: // Panel spaced
                switch (Utils.getScreenOrientation(recyclerView.getContext())) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.listanim_slide_from_left_linear_layout);
                        recyclerView.setLayoutAnimation(controller);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.listanim_slide_from_bottom_linear_layout);
                        recyclerView.setLayoutAnimation(controller);
                        break;
                }
                break;
        }
        // The layout manager is set after the adapter and its animation, using the index chosen at
        // the top.
        recyclerView.setLayoutManager(recyclerViewLayoutManager.get(recyclerViewSelectedLayoutManagerIndex));

        // OverScroll
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }

    // ---------------------------------------------------------
    // ACTIONS - Render fields
    // ---------------------------------------------------------

    /**
     * Updates selected layout
     */
    private void actionListLayout(int layoutType)
    {
        // The index is stored and written to params.list_layout.layout_type and
        // DATASET.layoutType, then the adapter is rebuilt. The rebuild reads DATASET.layoutType,
        // so if the put throws, the previously stored layout is shown.
        recyclerViewSelectedLayoutManagerIndex = layoutType;

        // Save in Dataset
        try {
            DATASET.params.getJSONObject("params").getJSONObject("list_layout");
        } catch (JSONException e) {
            try {
                DATASET.params.getJSONObject("params").put("list_layout", new JSONObject());
            } catch (JSONException mE) {
            }
        }
        try {
            DATASET.params.getJSONObject("params").getJSONObject("list_layout").put("layout_type", recyclerViewSelectedLayoutManagerIndex);
            DATASET.layoutType = recyclerViewSelectedLayoutManagerIndex;
        } catch (JSONException mE) {
        }
        MainStatic.dbHelper.updateODataset(DATASET);

        // Views
        setRecyclerViewAdapter();
    }

    /**
     * Same pattern under params.list_layout.layout_alphabet. setUIState(STATE_NORMAL) then applies
     * the index bar and button rule, and also ends any selection.
     */
    private void actionListAlphabet(boolean alphabet)
    {
        isAlphabetShown = alphabet;

        // Save in Dataset
        try {
            DATASET.params.getJSONObject("params").getJSONObject("list_layout");
        } catch (JSONException e) {
            try {
                DATASET.params.getJSONObject("params").put("list_layout", new JSONObject());
            } catch (JSONException mE) {
            }
        }
        try {
            DATASET.params.getJSONObject("params").getJSONObject("list_layout").put("layout_alphabet", isAlphabetShown);
            DATASET.layoutAlphabet = isAlphabetShown;
        } catch (JSONException mE) {
        }
        MainStatic.dbHelper.updateODataset(DATASET);

        setUIState(STATE_NORMAL);
    }

    /**
     * Listener for touch and click events LIST
     */
    private ItemRecyclerViewAdapterAlphabet.MyCustomObjectListener recyclerViewAdapterCustomObjectListener = new ItemRecyclerViewAdapterAlphabet.MyCustomObjectListener() {

        /**
         * On Click listener for row
         */
        @Override
        public void onClickItem(OItem extItem ) {

            // on click action for single click
            switch (extItem.isSelectionMode ? STATE_MASSEDIT : STATE_NORMAL) {
                // The mode comes from the item's own flag. Locked rows (itemLock 1) ignore taps.
                // Otherwise the row is toggled, redrawn at its position, and counted.
                case STATE_MASSEDIT:
                    // Marque/Démarque
                    // Lock row
                    if(extItem.itemLock == 1) return;

                    if(extItem.isSelected) {
                        extItem.isSelected = false;
                    }
                    else {
                        extItem.isSelected = true;
                    }

                    // Refresh the back of the row
                    recyclerViewAdapter.notifyItemChanged(extItem.position);

                    // Update Selection title
                    updateTitleForBatchSelectItem(extItem.isSelected);

                    break;
                case STATE_NORMAL:
                    // In normal mode a tap opens ItemActivity for this item, using the uid of the
                    // item's own dataset.
                    Intent intentItem = new Intent(ItemListActivity.this, ItemActivity.class);
                    intentItem.putExtra("dataset_uid", extItem.dataset.uid);
                    intentItem.putExtra("item_uid", extItem.uid);
                    startActivity(intentItem);

                    // Item transition animation
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    return;
            }
        }

        /**
         * On Long click listener for row
         * Starts SelectionMode
         */
        @Override
        public void onLongClickItem(OItem item) {
            // A long click is ignored while already selecting or on a locked row. Otherwise it
            // enters selection mode, selects the pressed row, and counts it, so the subtitle shows
            // 1.
            if(ItemListActivity.this.isSelectionMode) {
                return;
            }

            if(item.itemLock == 1) {
                return;
            }

            // Starts selection mode only here (when long click to select a row)
            setUIState(STATE_MASSEDIT);

            item.isSelected = true;

            // Update Selection title
            updateTitleForBatchSelectItem(item.isSelected);
        }
    };

    // -----------------------------------------------------------------------------------------
    // ACTIONS - Render items in selection mode
    // -----------------------------------------------------------------------------------------

    private void actionBatchEdit()
    {
        // Get selection
        ArrayList<OItem> selectionObjects = new ArrayList<>();
        // Collects the selected rows from the shown list and passes their uids as a string array
        // under massedit_items_uids, with item_massedit set to true.
        for (OItem object : DATA_ITEMS) {
            if(object.isSelected) selectionObjects.add(object);
        }

        // Get selection uids
        String[] uids = new String[selectionObjects.toArray().length];
        // The array length equals the selection size, so every slot is filled.
        for(int i=0; i < selectionObjects.size(); i++) {
            String a_uid = Long.toString(selectionObjects.get(i).uid);

            uids[i] = a_uid;
        }

        // Intent extras will receive array of strings
        Intent services = new Intent(this, ItemActivity.class);
        services.putExtra("dataset_uid", DATASET.uid);
        services.putExtra("item_massedit", true);
        services.putExtra("massedit_items_uids", uids);
        startActivity(services);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void actionBatchDelete() {

        // Get selection
        ArrayList<OItem> selectionObjects = new ArrayList<>();
        // The list reloads only when deleteItems reports success. On false, the list and the
        // selection stay as they are.
        for (OItem object : DATA_ITEMS) {
            if(object.isSelected) selectionObjects.add(object);
        }

        if (MainStatic.dbHelper.deleteItems(selectionObjects)) {

            // Refresh list from database
            actionLoadData();
        }
    }

    /**
     * Exports every shown row, meaning after filtering and in the current sort order.
     */
    private void actionExportCSV()
    {
        // Display export dialog
        // ----------------------------------------------------
        FragmentManager csvimportfragmentManager = getSupportFragmentManager();
        CSVExportFragment csvExportfragment = CSVExportFragment.newInstance(
                DATASET,
                DATA_ITEMS
        );
        csvExportfragment.show(csvimportfragmentManager, "CSVExportFragment");
    }

    /**
     * Exports only the selected rows, in their current order.
     */
    private void actionExportCSVBatch()
    {
        // Get items
        // ----------------------------------------------------
        ArrayList<OItem> list = new ArrayList<>();
        for (OItem object : DATA_ITEMS) {
            if(object.isSelected) list.add(object);
        }

        // Display export dialog
        // ----------------------------------------------------
        FragmentManager csvimportfragmentManager = getSupportFragmentManager();
        CSVExportFragment csvExportfragment = CSVExportFragment.newInstance(
                DATASET,
                list
        );
        csvExportfragment.show(csvimportfragmentManager, "CSVExportFragment");
    }


    // ---------------------------------------------------------
    // CALLBACKS METHODS CUSTOM INTERFACES
    // Data interaction from fragments
    // ---------------------------------------------------------

    /**
     * Results for data selection from a fragment
     */
    @Override
    public void onFragmentInteractionSortBySelection(String tag, DialogFragment fragment, OField selectedOField, int sortReverseOrder)
    {
        // A null field means the default sort. The field sortReverseOrder is read back because the
        // parameter shadows it and registerSortField may have reset it. The tag
        // action_sortby_reset always restores the default.
        if (tag.equals("action_sortby")) {

            if ( selectedOField == null ) {
                registerSortField(0, 0);
            }
            else {
                registerSortField(selectedOField.uid, sortReverseOrder);
            }
            actionSortByField(sortFieldUID, this.sortReverseOrder);
        }
        if (tag.equals("action_sortby_reset")) {
            registerSortField(0, 0);
            actionSortByField(sortFieldUID, this.sortReverseOrder);
        }
    }

    @Override
    public void onFragmentInteractionFilterSelection(String tag, DialogFragment fragment, ArrayList<OFilterCondition> filterConditions)
    {
        // A null list, or one whose first element is null, clears the filter. Either way the data
        // is fully reloaded.
        if(tag.equals("action_filter")) {
            // Register filter conditions
            if (filterConditions != null && filterConditions.get(0) != null) {
                registerFilterConditions(filterConditions);
            }
            else {
                registerFilterConditions(null);
            }

            // Filter contents
            actionFilter();
        }
    }

    @Override
    public void onFragmentInteractionFilterConditionSelection(String tag, DialogFragment fragment, OFilterCondition filterCondition)
    {
        // The new or edited condition is handed to the FilterFragment that asked for it.
        if(tag.equals("action_filter_condition_add")) {
            ((FilterFragment)fragment).addRule(filterCondition);
        }
        if(tag.equals("action_filter_condition_update")) {
            ((FilterFragment)fragment).updateRule(filterCondition);
        }
    }


    @Override
    public void onFragmentInteractionFieldSelection(String tag, DialogFragment fragment, OField OField)
    {
        // The chosen field goes to the sort or filter-condition dialog, depending on the tag.
        if(tag.equals("action_sortby_selectfield")) {
            ((SortByFragment)fragment).updateField(OField);
        }
        if(tag.equals("action_filter_selectfield")) {
            ((FilterConditionFragment)fragment).updateField(OField);
        }
    }

    @Override
    public void onFragmentInteractionLayoutSelection(String tag, DialogFragment fragment, OListLayout listLayout, boolean alphabet)
    {
        // A null layout is ignored. Otherwise the layout is applied first, then the alphabet flag,
        // which also ends any selection.
        if(tag.equals("action_list_layout")) {
            if (listLayout == null) {
                return;
            }

            actionListLayout(listLayout.type_prefs);

            actionListAlphabet(alphabet);
        }
    }

    /**
     * The tag action_csv_export fills a text view in the export dialog. The item-field tags format
     * the input with Utils.formatStringForValue(input, false) before giving it to the calling
     * renderer.
     */
    @Override
    public void onFragmentInteractionInputText(String tag, DialogFragment fragment, View caller, String input)
    {
        // Fields
        if (tag.equals("action_csv_export")) {
            ((CSVExportFragment)fragment).updateFieldTextView(caller, input);
        }

        // Items
        if (tag.equals("action_item_field_text")) {
            ((RendererFieldTextWithFragment)caller).setFieldValue(Utils.formatStringForValue(input, false));
        }

        if (tag.equals("action_item_field_numeric")) {
            ((RendererFieldNumericWithFragment)caller).setFieldValue(Utils.formatStringForValue(input, false));
        }
    }

    /**
     * The chosen year goes straight to the renderer that opened the picker.
     */
    @Override
    public void onFragmentInteractionYearSelection(View caller, String input)
    {
        ((RendererFieldYear)caller).setFieldValue(input);
    }

    /**
     * The chosen list value goes to the calling list renderer.
     */
    @Override
    public void onFragmentInteractionEditItemList(View v, String value) {

        // Set text field value
        ((RendererFieldListWithFragment)v).setFieldValue(value);
    }

    @Override
    public void onFragmentInteractionEditFieldList(View v, String value)
    {

    }

    /**
     * The link renderer receives both the display value and the linked items.
     */
    @Override
    public void onFragmentInteractionEditLink(View v, String value, ArrayList<OItem> items)
    {

        // Set text field value
        ((RendererFieldLinkWithFragment)v).setFieldValue(value, items);
    }

    @Override
    public void onFragmentInteractionItemSelection(String tag, DialogFragment fragment, OItem item)
    {
        // Items
        if (tag.equals("action_edititem_link")) {
            // Cancelling the picker yields a null item, which is ignored.
            if (item == null) return;

            ((EditItemLinkFragment)fragment).addItemValue(item);
        }
    }

    @Override
    public void onFragmentInteractionExportCSV()
    {

    }

    // ---------------------------------------------------------
    // Camera
    // ---------------------------------------------------------

    @Override
    public void onDataClickCameraOCR(DialogFragment fragment, View v)
    {
    }

    /**
     * ==========================================================
     * Search
     * ==========================================================
     *
     */

    private void actionSearch()
    {
        // Opens the search dialog; its result arrives in onFragmentInteractionSearchInput.
        FragmentManager searchFragmentManager = getSupportFragmentManager();
        SearchInputFragment fragment = SearchInputFragment.newInstance();
        fragment.show(searchFragmentManager, "SearchInputFragment");
    }

    @Override
    public void onFragmentInteractionSearchInput(String value)
    {
        // Results appear in SearchListActivity. This activity is not finished, so back returns
        // here.
        Intent dataIntent = new Intent(this, SearchListActivity.class);
        dataIntent.putExtra("search_value", value);
        startActivity(dataIntent);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
    }
}
