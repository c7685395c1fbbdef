/*
 * Search results screen. The query and an optional item uid to scroll to arrive as intent extras
 * in onCreate. Every onResume, a background task scans all datasets and their items with
 * actionLoadData and builds DATA_ITEMS, a flat list in which each dataset with a hit is followed
 * by its matching items. After a delay on the main thread, that list goes to a new
 * SearchItemRecyclerViewAdapter, and the view scrolls to the requested item. A new query from
 * SearchInputFragment finishes this instance and starts a fresh one, whose onCreate and onResume
 * repeat the whole path.
 */
package com.bravitra.data7.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.IDao;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.views.fragments.SearchInputFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SearchListActivity extends AppCompatActivity implements SearchInputFragment.OnFragmentInteractionListener {

    //CONST
    public static final String ARG_SEARCH_VALUE = "search_value";
    /**
     * Uid of the item to scroll to once results are shown; it is compared against IDao.getUID of
     * each row.
     */
    public static final String ARG_SCROLL_ITEM_UID = "scroll_item_uid";
    private static final String TAG = "SearchListActivity";

    // widgets
    private Toolbar toolbar;
    private TextView textViewEmpty;
    private RecyclerView recyclerView;
    private SearchItemRecyclerViewAdapter recyclerViewAdapter;
    private ProgressBar progressBar;
    private TextView textViewInfo;
    /**
     * Raw AsyncTask handle for the search started in onResume; it is only stored here.
     */
    private AsyncTask taskSearch;

    //var
    private ArrayList<IDao> DATA_ITEMS;
    /**
     * Public because the adapter's click handler reads it back to pass the query on to
     * ItemActivity.
     */
    public String searchValue;
    /**
     * Bundle.getLong returns 0 for an absent key, so a launch with extras but no scroll uid sets 0
     * here rather than keeping -1.
     */
    public long scrollItemUID = -1; //get with intent value
    /**
     * Stays 0 when no row matches scrollItemUID, so the list is then scrolled to the top; if
     * several rows match, the last one wins.
     */
    private int scrollListPosition; //list position of the item to scroll to



    // ==== INIT ====

    @Override
    public Resources.Theme getTheme() {
        //deal with current theme when LAUNCHING activity
        final Resources.Theme mTheme = super.getTheme();
        return MainStatic.getActivityAndFragmentTheme(mTheme);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainStatic.updateLocaleFromPreference(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search); //specify layout

        //restart the app if the DB singleton is gone
        if (MainStatic.dbHelper == null) Utils.restartApplication();

        //get data of previous activity
        Bundle mBundle = getIntent().getExtras();
        // A launch without extras leaves searchValue null; actionLoadData later replaces it with
        // an empty string.
        if (mBundle != null) {
            searchValue = mBundle.getString(ARG_SEARCH_VALUE);
            scrollItemUID = mBundle.getLong(ARG_SCROLL_ITEM_UID);
        }

        //init
        initToolBar();

        //init widgets
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.listItems);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0); //vertical

        textViewEmpty = (TextView) findViewById(R.id.textViewEmpty);
        textViewEmpty.setVisibility(View.GONE);

        textViewInfo = (TextView) findViewById(R.id.textViewInfo);
        textViewInfo.setText("");
    }

    /**
     * Runs on every resume, so returning to this screen reruns the full search and replaces the
     * adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //load up the data outside the main thread
        taskSearch = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Runs off the main thread and writes DATA_ITEMS, and possibly searchValue, which
                // the main thread reads only after onPostExecute.
                actionLoadData(); //load stuff here, very heavy operation
                return null;
            }

            @Override
            protected void onPostExecute(Object object) { //treat data here
                super.onPostExecute(object);


                //show the results after a short delay
                (new Handler()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                textViewInfo.setText("");

                                // Local final copy so the Runnable works on the list produced by
                                // this search.
                                final ArrayList<IDao> mDataItems = DATA_ITEMS;
                                recyclerViewAdapter = new SearchItemRecyclerViewAdapter(mDataItems);
                                recyclerView.setAdapter(recyclerViewAdapter);

                                //do it here, only after it's done
                                Context context = recyclerView.getContext();
                                // The layout animation is set after the adapter, so the rows slide
                                // in as the new results are laid out.
                                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.listanim_slide_from_right_linear_layout);
                                recyclerView.setLayoutAnimation(controller);


                                //update screen accordingly
                                if (mDataItems.size() > 0) {
                                    textViewEmpty.setVisibility(View.GONE);
                                } else {
                                    textViewEmpty.setVisibility(View.VISIBLE);
                                }

                                //scroll to item value
                                if (scrollItemUID != -1) {
                                    // Linear scan over datasets and items alike; a dataset row
                                    // whose uid equals scrollItemUID would also match.
                                    for (int i = 0; i < mDataItems.size(); i++){
                                        final IDao mMainObject = mDataItems.get(i);
                                        if(scrollItemUID == mMainObject.getUID()){
                                            scrollListPosition = i;
                                        }
                                    }

                                    recyclerView.scrollToPosition(scrollListPosition);
                                }
                            }
                        },
                        Globals.ANIMATION_DELAY_LONG
                );
            }

            // Runs on the main thread before doInBackground, resetting the screen to its searching
            // state.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                textViewEmpty.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                textViewInfo.setText("searching...");
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        actionBack();
    }


    // === ACTION ====
    private void actionBack()
    {
        finish();
        // Reverse of the slide used by the adapter when opening ItemActivity, so leaving slides
        // back to the left.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    //inflate the menu into the toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_search);
        // Menu clicks on the toolbar are routed into onOptionsItemSelected, so the action bar and
        // the toolbar share one handler.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        return true;
    }

    //show icons in the overflow menu of the support action bar (feature id 108)
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if(featureId == 108 && menu != null){
            // The check uses only the class's simple name. Reflection then calls its non-public
            // setOptionalIconsVisible; a missing method is ignored, and any other reflective
            // failure is rethrown unchecked.
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(NoSuchMethodException e){
                } /* ignored */
                catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        switch(menuItem.getItemId()) {
            case R.id.action_search:
                actionSearch();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public void initToolBar(){
        //inflate toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before the title and menu setup so the toolbar acts as this activity's action
        // bar.
        setSupportActionBar(toolbar);

        //edit color and java version restriction
        //-> android colors
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
        // Status bar tinting exists only from API 21; older devices keep the default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
        }

        //-> configuration editing
        toolbar.setTitle(getString(R.string.search_activity_title));

        TextView mSubTitle = (TextView) findViewById(R.id.toolbar_subtitle); //subtitle shows the search value
        String mSubTitleBuilder = "\"" + searchValue + "\"";
        mSubTitle.setText(mSubTitleBuilder);

        toolbar.setNavigationIcon(R.drawable.ic_back01_dark);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu01_dark, null));
    }



    //actually load up the datasets
    private void actionLoadData() {
        //make sure the bitmap memory cache exists while searching
        MainStatic.initMemoryCache();


        //QUERY
        ArrayList<IDao> mResults = new ArrayList<>(); //make sure to refresh it

        //get  SPLIT QUERY WORDS
        if(searchValue==null) searchValue="";
        // Trims the query first, then splits on runs of whitespace, e.g. "  red  car " becomes
        // {"red","car"}. An empty query yields {""}, and every string contains "", so every item
        // with a searchable field matches.
        String[] mSearchQueryArray = searchValue.trim().split("\\s+"); //split string by whitespace

        // The outer loop is per dataset, so a dataset row is always added right before the first
        // of its own matching items.
        for(ODataset mDataset : MainStatic.dbHelper.getODatasets()) {
            boolean mDatasetAdded = false;

            //-> get items for a certain dataset
            for(OItem mItem : MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(mDataset)) {
                //-> loop for fields of an item
                for(OField mField : mItem.oFields){
                    //-> continue only if field is searchable
                    if(mField.isSearchable) {

                        //-> search in the value
                        boolean mWordFound; // variable for checking the word
                        // A match on any one word is enough; the words are OR-ed, not required
                        // together.
                        for (String mQueryWord : mSearchQueryArray) // outer loop for word
                        {
                            // The display string of the field is rebuilt for each query word and
                            // then compared case-insensitively by lowercasing both sides.
                            final String mTableValue = mField.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 0,false);
                            String mValue = mTableValue.toLowerCase();
                            String mQueryValue = mQueryWord.toLowerCase();
                            if( mValue.contains( mQueryValue )) mWordFound = true;
                            else mWordFound = false;

                            //-> if contains, push it up to DATA
                            if (mWordFound) {
                                // mDatasetAdded keeps each dataset header to a single row, however
                                // many of its items or fields match.
                                if (!mDatasetAdded) {
                                    mResults.add(mDataset);
                                    mDatasetAdded = true;
                                }
                                // An item that matches on several words or fields is added once;
                                // the check is a linear List.contains, which depends on OItem's
                                // equals.
                                if (!mResults.contains(mItem)) mResults.add(mItem);
                            }
                        }

                    }
                }
            }
        }
        // Published only after the full scan, so the UI never sees a half-built list.
        DATA_ITEMS = mResults;
    }

    public void actionSearch(){
        FragmentManager manager = getSupportFragmentManager();
        SearchInputFragment searchInputFragment = SearchInputFragment.newInstance();
        // The dialog's query comes back through onFragmentInteractionSearchInput.
        searchInputFragment.show(manager, "SearchInputFragment");
    }


    // ==== INTERFACE ====
    @Override
    public void onFragmentInteractionSearchInput(String searchQuery) {
        // The current screen is finished and a new instance is started with the new query, instead
        // of reloading this one. The new instance reads the query in onCreate and searches in
        // onResume.
        finish();
        Intent i = new Intent(SearchListActivity.this, SearchListActivity.class);
        i.putExtra(ARG_SEARCH_VALUE, searchQuery);
        startActivity(i);
        int mAnim = -1;
        overridePendingTransition(mAnim, mAnim);
    }
}
