/*
 * Shows the stored datasets in a RecyclerView list and lets the user open, edit, create and search
 * them; it also manages the list's layout and alphabet index. Each onResume calls actionRefresh,
 * which loads the datasets and preferences on a background thread via actionLoadData_NON_UI.
 * actionLoadData_UI then builds the adapter, sorts the list, scrolls to a requested item and
 * applies setUIState. The layout index and the alphabet flag are kept both in fields and in shared
 * preferences, and the layout dialog updates both through actionListLayout and actionListAlphabet.
 * Creating, opening, editing and searching all end by starting another activity with an intent
 * extra.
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
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OListLayout;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.alphabet.IndexFastScrollRecyclerView;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.views.fragments.SearchInputFragment;
import com.bravitra.data7.views.fragments.SelectionLayoutFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class DatasetListActivity extends AppCompatActivity implements SearchInputFragment.OnFragmentInteractionListener, SelectionLayoutFragment.OnFragmentInteractionListener {

    /***************************************************************************************************************************************************************************************************
     * - PUBLIC VARIABLES
     *    -
     *    +
     */
    public  static final    String  ARG_SCROLL_ITEM_UID             = "scroll_item_uid";
    private static final    String  TAG                             = "DatasetListActivity";
    /**
     * The only state setUIState acts on; any other value falls through and changes nothing.
     */
    private static final    String  STATE_NORMAL                     = "state_normal";

    /***************************************************************************************************************************************************************************************************
     * - LOCAL VARIABLES
     *    -
     *    +
     */
    private                 ArrayList<ODataset> DATA_DATASETS;

    private                 Toolbar     toolbar;
    private                 TextView    textViewInfo;

    private                 String      sortMethod;

    private                 boolean     isAlphabetShown;

    private                 ProgressBar                 progressBar;
    private                 IndexFastScrollRecyclerView recyclerView;
    /**
     * Holds four managers built once in onCreate; the index stored under
     * prefs_datasets_list_layout picks one by position, so it has to be 0 to 3 or get() throws.
     */
    private ArrayList<RecyclerView.LayoutManager>   recyclerViewLayoutManager;
    private DatasetAlphabetRecyclerViewAdapter      recyclerViewAdapter;
    private int                 recyclerViewSelectedLayoutMangerIndex       = 0;
    /**
     * -1 means there is no item to scroll to; it is replaced only when the launching intent
     * carries extras.
     */
    private long                scrollItemUID                               = -1;
    /**
     * Index of the entry whose uid matches scrollItemUID; when none matches it keeps its previous
     * value, 0 at first.
     */
    private int                 scrollListPosition;

    /**
     * slide01 plays when the add button hides, slide02 when it shows again.
     */
    private Animation           slide01;
    private Animation           slide02;

    private TyperTextView       textViewEmpty;
    private FloatingActionButton floatingActionButton;

    /**
     * Routes adapter clicks to the dataset screen and edit-button clicks to the editor; long
     * clicks are received but do nothing.
     */
    private DatasetAlphabetRecyclerViewAdapter.MyCustomObjectListener recyclerViewAdapterCustomObjectListener = new DatasetAlphabetRecyclerViewAdapter.MyCustomObjectListener() {
        @Override
        public void onClickItem(ODataset dataset) {
            actionSelectDataset(dataset);
        }

        @Override
        public void onLongClickItem(ODataset dataset) {

        }

        @Override
        public void onClickEditItem(ODataset dataset) {
            actionEditDataset(dataset);
        }
    };

    /***************************************************************************************************************************************************************************************************
     * - OVERRIDE METHODS
     *    -
     *    +
     */

    @Override
    public Resources.Theme getTheme() {
        // Lets MainStatic choose the theme from the default one before any view is inflated.
        return MainStatic.getActivityAndFragmentTheme(super.getTheme());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Relaunches this activity and finishes the current instance, so onCreate runs again and
        // rebuilds the orientation-dependent layout managers with the refreshed locale.
        super.onConfigurationChanged(newConfig);

        // reapplies the locale stored in the preferences
        MainStatic.updateLocaleFromPreference(getApplicationContext());

        startActivity(new Intent(DatasetListActivity.this, DatasetListActivity.class));
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen reloads from the database, so datasets created or edited
        // elsewhere show up.
        actionRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_datasets);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras the field keeps -1 and no scroll happens.
            scrollItemUID = extras.getLong(ARG_SCROLL_ITEM_UID);
        }

        // gets the toolbar et view widget
        initToolBar();

        // works with the recyclerView list
        recyclerView = (IndexFastScrollRecyclerView) findViewById(R.id.listItems);
        // Starts hidden; setUIState shows it later only when the alphabet preference is on.
        recyclerView.setIndexBarVisibility(false);

        // builds the list layout managers array
        buildRecylerViewLayoutManager();

        // sets the animation for the add button
        slide01 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_right);
        slide01.setDuration(Globals.ANIMATION_DELAY);
        slide01.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);

        // sets the animation for the add button
        slide02 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
        slide02.setDuration(Globals.ANIMATION_DELAY);
        slide02.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);

        // The add button is hidden while the user drags and shown again a while after scrolling
        // stops. Repeated idle events only post extra runnables, which showFloatingButton turns
        // into no-ops; none shows it while the list moves again.
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // Checked when the runnable fires rather than when it was
                                    // posted, so turning on alphabet mode or scrolling again
                                    // during the delay keeps the button hidden.
                                    if (!isAlphabetShown && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) showFloatingButton();
                                }
                            }, Globals.ANIMATION_DELAY_VERY_LONG);

                        }
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            hideFloatingButton();
                        }
                    }
                }
        );

        // the floating button that serves as a shortcut to add a dataset
        floatingActionButton = (FloatingActionButton) this.findViewById(R.id.buttonAddDataset);
        floatingActionButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        actionAddDataset();
                    }
                }
        );

        textViewEmpty = (TyperTextView) findViewById(R.id.textViewEmpty);
        textViewEmpty.setText("");
        textViewEmpty.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Stays visible until the first background load in actionRefresh completes.
        progressBar.setVisibility(View.VISIBLE);

        // Tints the spinner with the colour the current theme resolves for
        // itemlist_progressbar_color.
        TypedValue typed_value = new TypedValue();
        progressBar.getContext().getTheme().resolveAttribute(R.attr.itemlist_progressbar_color, typed_value, true);
        DrawableCompat.setTint(progressBar.getIndeterminateDrawable(), typed_value.data);

        textViewInfo = (TextView) findViewById(R.id.textViewInfo);
        textViewInfo.setText("");

        // forces reloading the filter conditions
        MainStatic.alFilterConditions = null;
    }

    private void showFloatingButton() {
        // The visibility guard keeps repeated calls from replaying the slide animation;
        // hideFloatingButton uses the same guard.
        if (floatingActionButton.getVisibility() == View.VISIBLE) return;
        floatingActionButton.startAnimation(slide02);
        floatingActionButton.setVisibility(View.VISIBLE);
    }

    private void hideFloatingButton() {
        if (floatingActionButton.getVisibility() == View.GONE) return;
        floatingActionButton.startAnimation(slide01);
        floatingActionButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // picks the exit icon matching the current theme
        String theme_name = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        // Only theme1 and theme2 have a matching icon; any other stored value leaves icon_id at
        // -1.
        int icon_id = -1;
        switch (theme_name) {
            case "theme1":
                icon_id = R.drawable.ic_exit01_light;
                break;
            case "theme2":
                icon_id = R.drawable.ic_exit01_dark;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
        builder.setIcon(icon_id)
                .setTitle(R.string.popup_exit_title)
                .setMessage(R.string.popup_exit_message)
                .setPositiveButton(R.string.m_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                actionBack();
                            }
                        })
                .setNegativeButton(R.string.m_no, null)
                .show();
    }

    /**
     * Finishes this activity, then sends the user to the launcher's home screen instead of to a
     * previous activity.
     */
    private void actionBack() {
        finish();
        Intent a = new Intent(Intent.ACTION_MAIN);
        a.addCategory(Intent.CATEGORY_HOME);
        a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(a);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu onto the toolbar directly and forwards its clicks to
        // onOptionsItemSelected, so toolbar and menu clicks share one switch.
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        toolBar.inflateMenu(R.menu.menu_datasets);
        toolBar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                }
        );
        return true;
    }

    // Show menu icons
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Uses reflection on the support MenuBuilder to make it show icons in the overflow menu;
        // NoSuchMethodException is ignored, while any other reflection failure is rethrown as a
        // RuntimeException.
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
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
        switch (item.getItemId()) {
            case R.id.menu_create:
                actionAddDataset();
                return true;
            case R.id.menu_settings:
                actionSettings();
                return true;
            case R.id.menu_search:
                actionSearch();
                return true;
            case R.id.menu_list_layout:
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The dialog is seeded with the current layout index and alphabet flag, and the
                // user's choice comes back through onFragmentInteractionLayoutSelection tagged
                // with the same action string.
                SelectionLayoutFragment fragmentSelectionLayout = SelectionLayoutFragment.newInstance(
                        "action_list_layout",
                        getString(R.string.listlayout_selection_title),
                        getString(R.string.listlayout_selection_info),
                        recyclerViewSelectedLayoutMangerIndex,
                        isAlphabetShown);
                fragmentSelectionLayout.show(fragmentManager, "SelectionLayoutFragment");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /***************************************************************************************************************************************************************************************************
     * - LOCAL METHODS
     *    -
     *    +
     */

    private void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
        // Status bar colour can only be set from API 21 on.
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
        toolbar.setTitle(R.string.app_name);
        TextView subtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        subtitle.setText("");
        // The navigation icon opens the same exit confirmation as the back button.
        toolbar.setNavigationIcon(R.drawable.ic_exit01_dark);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu01_dark, null);
        toolbar.setOverflowIcon(drawable);
    }

    /**
     * The index bar and the add button are shown alternately: with the alphabet on, the bar
     * appears and the button hides; with it off, the reverse. The toolbar is reset, and
     * invalidateOptionsMenu rebuilds the menu.
     */
    private void setUIState(String state) {
        switch (state) {
            case STATE_NORMAL:
                if (isAlphabetShown) {
                    recyclerView.setIndexBarVisibility(true);
                    hideFloatingButton();
                } else {
                    recyclerView.setIndexBarVisibility(false);
                    showFloatingButton();
                }
                if (toolbar != null) {
                    toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
                    if (Build.VERSION.SDK_INT >= 21)
                        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
                    toolbar.setTitle(R.string.app_name);
                    TextView subtitle = (TextView) findViewById(R.id.toolbar_subtitle);
                    subtitle.setText("");
                }
                invalidateOptionsMenu();
                break;
            default:
        }
    }


    /***************************************************************************************************************************************************************************************************
     * - ACTION METHODS
     *    - NON_UI METHODS
     *    - HELPER METHODS
     *    - POPUP/DIALOG METHODS
     *    -
     *    +
     */

    private void actionRefresh() {
        // onPreExecute shows the spinner on the UI thread, doInBackground reads the database off
        // the main thread, and onPostExecute fills the list back on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            protected Void doInBackground(final Void... unused) {
                actionLoadData_NON_UI();
                // Keeps the spinner up for at least ANIMATION_DELAY even when loading is quick.
                Utils.sleep(Globals.ANIMATION_DELAY);
                return (null);
            }

            protected void onPostExecute(final Void unused) {
                super.onPostExecute(unused);
                progressBar.setVisibility(View.GONE);
                actionLoadData_UI();
            }
        }.execute();

    }

    /*-----------------------------------------------------------------------------------------*/
    /*---------- NON-UI METHODS ---------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------------*/

    private void actionLoadData_NON_UI() {
        MainStatic.initMemoryCache();
        try {
            // A database read that throws restarts the application instead of going on with a
            // stale or null list.
            DATA_DATASETS = MainStatic.dbHelper.getODatasets();
        } catch (RuntimeException ex) {
            Utils.restartApplication();
        }
        try {
            // Any error reading the flag falls back to no alphabet index.
            isAlphabetShown = MainStatic.sharedPreferences.getBoolean("prefs_datasets_list_alphabet", false);
        } catch (Exception e) {
            isAlphabetShown = false;
        }
    }

    private void actionLoadData_UI() {
        // Set the empty textView text and then animate it
        int size = DATA_DATASETS.size();
        // An empty list shows the typed-out message; a non-empty one hides it and clears any
        // earlier text.
        if (size > 0) {
            textViewEmpty.setVisibility(View.GONE);
            textViewEmpty.setText("");
        } else {
            String message = this.getResources().getString(R.string.list_datasets_empty);
            textViewEmpty.setVisibility(View.VISIBLE);
            textViewEmpty.animateText(message);
        }

        // sets the recycler view adapter
        setRecyclerViewAdapter();

        // sorts the array list by name
        ODataset.sortByProperty("name", 0, DATA_DATASETS);

        // notifies the adapter that the dataset has changed
        recyclerView.getAdapter().notifyDataSetChanged();

        // resets the textview
        textViewInfo.setText("");

        // Scans the whole list, so if several entries shared the uid the last one would win. For
        // example, a match at index 5 gives scrollToPositionWithOffset(5, list_renderer_height),
        // placing that item one row height from the start edge. The cast holds for all four
        // managers because GridLayoutManager extends LinearLayoutManager.
        if (scrollItemUID != -1) {
            ODataset dataset;
            for (int ii = 0; ii < DATA_DATASETS.size(); ii++) {
                dataset = DATA_DATASETS.get(ii);
                if (scrollItemUID == dataset.uid) scrollListPosition = ii;
            }
            LinearLayoutManager mManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            mManager.scrollToPositionWithOffset(scrollListPosition, (int) this.getResources().getDimension(R.dimen.list_renderer_height));
        }

        // sets the UI state to normal
        setUIState(STATE_NORMAL);
    }

    /*-----------------------------------------------------------------------------------------*/
    /*---------- ACTIONS METHOD ---------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------------*/
    private void actionSettings() {
        // Finishing first removes this screen from the back stack before settings opens.
        finish();
        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void actionSelectDataset(ODataset dataset) {
        Intent intent = new Intent(this, ItemListActivity.class);
        // The target screens look the dataset up by the uid under "dataset_uid".
        intent.putExtra("dataset_uid", dataset.uid);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void actionEditDataset(ODataset dataset) {
        Intent intent = new Intent(this, DatasetActivity.class);
        intent.putExtra("dataset_uid", dataset.uid);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void actionAddDataset() {
        // Ignores taps made before the first load has finished.
        if (DATA_DATASETS == null) return;
        // The default name is the dataset label followed by the current count plus one; with 3
        // datasets loaded it ends in " 4".
        String datasetName = this.getResources().getString(R.string.dataset) + " " + (DATA_DATASETS.size() + 1);
        ODataset dataset = ODataset.createNewODataset(datasetName);
        boolean isSuccess = MainStatic.dbHelper.insertODataset(dataset);
        if (isSuccess) {
            // Re-reads the inserted row by uid before opening its editor; if the insert fails,
            // nothing opens.
            dataset = MainStatic.dbHelper.getODatasetByUID(dataset.uid);
            actionEditDataset(dataset);
        }
    }

    /**
     * The order of the adds defines the indices that the stored layout preference and the layout
     * dialog refer to.
     */
    private void buildRecylerViewLayoutManager() {

        recyclerViewLayoutManager = new ArrayList<RecyclerView.LayoutManager>();

        // 0: LinearLayout Vertical
        LinearLayoutManager linearLayoutManager01 = new LinearLayoutManager(this);
        recyclerViewLayoutManager.add(linearLayoutManager01);

        // 1: GridLayout Orientation de l'écran, Multiple Columns
        int columns_total = Utils.getTotalColumnsForScreenSize(getApplicationContext());
        GridLayoutManager gridLayoutManager01 = new GridLayoutManager(this, 1);
        // If the orientation is neither portrait nor landscape, this manager keeps its defaults:
        // vertical with a single span.
        switch (Utils.getScreenOrientation(this)) {
            case Configuration.ORIENTATION_PORTRAIT:
                gridLayoutManager01.setOrientation(GridLayoutManager.VERTICAL);
                gridLayoutManager01.setSpanCount(columns_total);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                gridLayoutManager01.setOrientation(GridLayoutManager.HORIZONTAL);
                gridLayoutManager01.setSpanCount(columns_total);
                break;
        }
        recyclerViewLayoutManager.add(gridLayoutManager01);

        // 2: GridLayout Orientation de l'écran, Single Column
        GridLayoutManager gridLayoutManager02 = new GridLayoutManager(this, 1);
        switch (Utils.getScreenOrientation(this)) {
            case Configuration.ORIENTATION_PORTRAIT:
                gridLayoutManager02.setOrientation(GridLayoutManager.VERTICAL);
                gridLayoutManager02.setSpanCount(1);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                gridLayoutManager02.setOrientation(GridLayoutManager.HORIZONTAL);
                gridLayoutManager02.setSpanCount(1);
                break;
        }
        recyclerViewLayoutManager.add(gridLayoutManager02);

        // 3: LinearLayout Orientation de l'écran
        LinearLayoutManager linearLayoutManager02 = new LinearLayoutManager(this);
        switch (Utils.getScreenOrientation(this)) {
            case Configuration.ORIENTATION_PORTRAIT:
                linearLayoutManager02.setOrientation(LinearLayoutManager.VERTICAL);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                linearLayoutManager02.setOrientation(LinearLayoutManager.HORIZONTAL);
                break;
        }
        recyclerViewLayoutManager.add(linearLayoutManager02);
    }

    private void setRecyclerViewAdapter() {
        // Reads the layout index back from preferences every time, overwriting the field.
        recyclerViewSelectedLayoutMangerIndex = MainStatic.sharedPreferences.getInt("prefs_datasets_list_layout", 0);
        if (recyclerViewAdapter != null) {
            // Detaches the listener from the adapter being replaced so it no longer forwards
            // clicks.
            recyclerViewAdapter.setCustomObjectListener(null);
        }
        recyclerViewAdapter = null;
        recyclerViewAdapter = new DatasetAlphabetRecyclerViewAdapter(DATA_DATASETS, recyclerViewSelectedLayoutMangerIndex);
        recyclerViewAdapter.setCustomObjectListener(recyclerViewAdapterCustomObjectListener);
        recyclerView.setAdapter(recyclerViewAdapter);
        // Managers are reused from the prebuilt list rather than recreated on each adapter swap.
        recyclerView.setLayoutManager(recyclerViewLayoutManager.get(recyclerViewSelectedLayoutMangerIndex));
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);
    }

    private void actionListLayout(int listLayout) {
        this.recyclerViewSelectedLayoutMangerIndex = listLayout;
        // Must be saved before setRecyclerViewAdapter, because that method reads the index back
        // from preferences and would otherwise restore the old layout.
        MainStatic.saveIntSharedPreferences("prefs_datasets_list_layout", listLayout);
        setRecyclerViewAdapter();
    }

    private void actionListAlphabet(boolean isAlphabet) {
        this.isAlphabetShown = isAlphabet;
        MainStatic.saveBooleanSharedPreferences("prefs_datasets_list_alphabet", isAlphabet);
        // Only the index bar and button change; the adapter is not rebuilt for the alphabet flag.
        setUIState(STATE_NORMAL);
    }

    @Override
    public void onFragmentInteractionLayoutSelection(String action, DialogFragment fragment, OListLayout listLayout, boolean isAlphabet) {
        if (action.equals("action_list_layout")) {
            // A null layout cancels both changes, including the alphabet flag.
            if (listLayout == null) return;
            // type_prefs is used directly as the position in recyclerViewLayoutManager.
            actionListLayout(listLayout.type_prefs);
            actionListAlphabet(isAlphabet);
        }
    }

    private void actionSearch() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SearchInputFragment searchInputFragment = SearchInputFragment.newInstance();
        searchInputFragment.show(fragmentManager, "SearchInputFragment");
    }

    @Override
    public void onFragmentInteractionSearchInput(String searchModel) {
        Intent intent = new Intent(this, SearchListActivity.class);
        // The search text is passed on under "search_value".
        intent.putExtra("search_value", searchModel);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
    }
}
