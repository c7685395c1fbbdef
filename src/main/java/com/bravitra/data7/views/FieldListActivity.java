/*
 * Lists either the fields of one dataset or the global template fields, depending on the
 * field_source extra ("source_dataset_field" or "source_global_field"). onCreate reads the extras
 * and sets up the views, and every onResume reloads the data from MainStatic.dbHelper through
 * actionLoadData. That load rebuilds the adapter, sorts the fields by name, refreshes the toolbar
 * and the empty message, and scrolls to a requested field. Tapping a row or the add action opens
 * FieldActivity with the source, a field uid and, in dataset mode, the dataset uid. In dataset
 * mode the link action offers the template fields not yet in the dataset through a
 * SelectionFieldFragment; its callback links the chosen field and reloads the list with that field
 * scrolled into view.
 */
package com.bravitra.data7.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.views.fragments.SelectionFieldFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class FieldListActivity extends AppCompatActivity implements SelectionFieldFragment.OnFragmentInteractionListener
{
    private static final String TAG = "FieldListActivity";

    //-----------------------------------------------
    //NEW OBJECT FROM THEME
    //-----------------------------------------------
    @Override
    public Resources.Theme getTheme()
    {
        // Each activity instance takes its theme from the value MainStatic derives from the
        // preferences.
        return MainStatic.getActivityAndFragmentTheme(super.getTheme());//Getting Theme from Shared Preferences
    }

    //-----------------------------------------------
    //NEW CONFIGURATION (Language changed - None Orientation change)
    //-----------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Re-applies the locale saved in the preferences after any configuration change delivered
        // to this activity, so a system change does not override it.
        super.onConfigurationChanged(newConfig);

        //Updating resources
        MainStatic.updateLocaleFromPreference(getApplicationContext());
    }

    //------------------------------------------------
    //OBJECTS
    //------------------------------------------------
    public static final String ARG_FIELD_SOURCE = "field_source";
    /**
     * These keys are also used in the intents this activity sends to FieldActivity and
     * DatasetActivity.
     */
    public static final String ARG_DATASET_UID = "dataset_uid";
    public static final String ARG_SCROLL_FIELD_UID = "scroll_field_uid";

    /**
     * Replaced on each load. The adapter keeps this same list, so sorting it in place after the
     * adapter is built still changes the shown order.
     */
    private ArrayList<OField> DATA_FIELDS;

    private RecyclerView recyclerView;
    private FieldRecyclerViewAdapter recyclerViewAdapter;
    private TextView textViewInfo;
    private TyperTextView textViewEmpty;

    private FloatingActionButton floatingActionButtonAdd;
    private FloatingActionButton floatingActionButtonLink;

    private Toolbar toolbar;

    /**
     * Required extra: onCreate and later methods call equals on it directly.
     */
    private String fieldSource;
    private long dataset_uid;
    private ODataset DATASET;
    /**
     * -1 means no field to scroll to. The value is set from the extras or after a successful link.
     */
    private long scrollFieldUID = -1;
    /**
     * Keeps its previous value when the requested uid is not in the list.
     */
    private int scrollListPosition;

    private Animation slideToRight, slideFromRight, slideToLeft, slideFromLeft;

    //------------------------------------------------
    //CREATION AND INSTANCES
    //------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_fields);

        //LOADING OBJECTS
        if (MainStatic.dbHelper == null)
        {
            // Every load goes through MainStatic.dbHelper, so when it is null the application is
            // restarted instead.
            Utils.restartApplication();
        }

        //LOAD BUNDLE
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            fieldSource = bundle.getString(ARG_FIELD_SOURCE);
            // getLong gives 0 when the dataset uid extra is absent.
            dataset_uid = bundle.getLong(ARG_DATASET_UID);
            // An absent key reads as -1, so nothing is scrolled.
            scrollFieldUID = bundle.getLong(ARG_SCROLL_FIELD_UID, -1);
        }

        //INITIALIZE TOOLBAR
        initToolBar();

        //INITIALIZE RECYCLER VIEW
        recyclerView = findViewById(R.id.listFields);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        //OVERSCROLL
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

        //SETTING ANIMATIONS OBJECTS
        slideToRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_right);
        slideToRight.setDuration(Globals.ANIMATION_DELAY);
        slideToRight.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);

        slideFromRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
        slideFromRight.setDuration(Globals.ANIMATION_DELAY);
        slideFromRight.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);

        slideToLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_left);
        slideToLeft.setDuration(Globals.ANIMATION_DELAY);
        slideToLeft.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);

        slideFromLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_left);
        slideFromLeft.setDuration(Globals.ANIMATION_DELAY);
        slideFromLeft.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);

        //RECYCLER VIEW HIDE FAB ON SCROLL
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // Buttons come back ANIMATION_DELAY_VERY_LONG after scrolling stops. Several
                // delayed shows may queue up, but showFloatingButton returns early once the
                // buttons are visible, and none shows them while the list moves again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) showFloatingButton();
                        }
                    }, Globals.ANIMATION_DELAY_VERY_LONG);
                }
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                {
                    // Dragging hides the buttons immediately so that they do not cover the rows
                    // being scrolled.
                    hideFloatingButton();
                }
            }
        });

        //FLOATING ACTION BUTTON - ADD
        floatingActionButtonAdd = findViewById(R.id.buttonAddField);
        floatingActionButtonAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionAddField();
            }
        });

        //FLOATING ACTION BUTTON - LINK
        floatingActionButtonLink = findViewById(R.id.buttonLinkField);
        // The link button only works in dataset mode, because linking needs a target dataset.
        if (fieldSource.equals("source_dataset_field"))
        {
            floatingActionButtonLink.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    actionLinkField();
                }
            });
            floatingActionButtonLink.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE, not GONE. hideFloatingButton and showFloatingButton only touch the link
            // button in dataset mode, so in global mode it stays invisible.
            floatingActionButtonLink.setVisibility(View.INVISIBLE);
        }

        //TEXTVIEW - EMPTY
        textViewEmpty = findViewById(R.id.textViewEmpty);
        // Cleared and hidden until actionLoadData decides whether the list is empty.
        textViewEmpty.setText("");
        textViewEmpty.setVisibility(View.GONE);

        //TEXTVIEW - INFO
        textViewInfo = findViewById(R.id.textViewInfo);
        textViewInfo.setText("");
    }

    /**
     * The add button's visibility stands for both buttons: when it is already visible the method
     * returns without checking the link button. Each button starts its slide-in before it is made
     * visible.
     */
    private void showFloatingButton()
    {
        //ADD
        if (floatingActionButtonAdd.getVisibility() == View.VISIBLE)
        {
            //Already visible
            return;
        }
        else
        {
            floatingActionButtonAdd.startAnimation(slideFromRight);
            floatingActionButtonAdd.setVisibility(View.VISIBLE);
        }

        //LINK
        if (fieldSource.equals("source_dataset_field"))
        {
            if (floatingActionButtonLink.getVisibility() == View.VISIBLE)
            {
                //Already visible
            }
            else
            {
                floatingActionButtonLink.startAnimation(slideFromLeft);
                floatingActionButtonLink.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirror of showFloatingButton, with the add button's GONE state acting as the check for both
     * buttons.
     */
    private void hideFloatingButton()
    {
        //ADD
        if (floatingActionButtonAdd.getVisibility() == View.GONE)
        {
            //Already hidden
            return;
        }
        else
        {
            floatingActionButtonAdd.startAnimation(slideToRight);
            floatingActionButtonAdd.setVisibility(View.GONE);
        }

        //LINK
        if (fieldSource.equals("source_dataset_field"))
        {
            if (floatingActionButtonLink.getVisibility() == View.GONE)
            {
                //Already hidden
            }
            else
            {
                floatingActionButtonLink.startAnimation(slideToLeft);
                floatingActionButtonLink.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on every resume makes fields created or edited in FieldActivity show up when
        // the user returns here.
        actionLoadData();
    }

    //------------------------------------------------
    //ACTIONS - SYSTEM
    //------------------------------------------------
    @Override
    public void onBackPressed()
    {
        actionBack();
    }

    /**
     * Finishes this screen and starts the parent screen explicitly, instead of relying on the back
     * stack. In dataset mode DATASET must already be loaded, which onResume ensures.
     */
    private void actionBack()
    {
        finish();
        Intent intent;
        if (fieldSource.equals("source_dataset_field"))
        {
            //We Opened the field from a ODataset screen so we can go back to the same ODataset screen
            intent = new Intent(this, DatasetActivity.class);
            intent.putExtra(ARG_DATASET_UID, DATASET.uid);
        }
        else
        {
            intent = new Intent(this, DatasetListActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    //------------------------------------------------
    //ACTIONS - MENU
    //------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated into the toolbar itself, and its item clicks are routed to
        // onOptionsItemSelected so that toolbar and menu clicks share one handler. Returning true
        // shows the menu.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_fields);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                return onOptionsItemSelected(item);
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Both items start hidden. Create is always shown again, while link is shown only in
        // dataset mode.
        MenuItem itemCreate = menu.findItem(R.id.menu_field_create);
        itemCreate.setVisible(false);

        MenuItem itemLink = menu.findItem(R.id.menu_field_link);
        itemLink.setVisible(false);

        if (fieldSource.equals("source_dataset_field"))
        {
            itemCreate.setVisible(true);
            itemLink.setVisible(true);
        }
        else
        {
            itemCreate.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        //ICONS IN MENU ITEMS
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR && menu != null && menu.getClass().getSimpleName().equals("MenuBuilder"))
        {
            try
            {
                //Native MenuBuilder
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // These are the same actions as the floating buttons.
        switch (item.getItemId())
        {
            case R.id.menu_field_create:
                actionAddField();
                return true;

            case R.id.menu_field_link:
                actionLinkField();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //------------------------------------------------
    //ACTIONS - CORE
    //------------------------------------------------
    private void initToolBar()
    {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //COLOR
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdmin));

        //COLOR (API>=21)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdmin));
        }

        //Back button
        toolbar.setNavigationIcon(R.drawable.ic_back01_dark);
        // The navigation arrow goes through onBackPressed, so it behaves the same as the system
        // back key via actionBack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        //MENU ICON
        Resources resources = getResources();
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu01_dark, null));
    }

    private void updateToolBar()
    {
        // Called from actionLoadData after DATASET is loaded, since the subtitle needs its name.
        // Any other source value leaves the title unchanged.
        if (fieldSource.equals("source_dataset_field"))
        {
            toolbar.setTitle(R.string.fields);

            TextView textViewSubTitle = findViewById(R.id.toolbar_subtitle);
            textViewSubTitle.setText(DATASET.name);
        }
        else if (fieldSource.equals("source_global_field"))
        {
            toolbar.setTitle(R.string.fields_global);

            TextView textViewSubTitle = findViewById(R.id.toolbar_subtitle);
            textViewSubTitle.setText("");
        }
    }

    private void actionLoadData()
    {
        //Load the fields
        switch (fieldSource)
        {
            //Fields of the dataset
            case "source_dataset_field":
                DATASET = MainStatic.dbHelper.getODatasetByUID(dataset_uid);
                DATA_FIELDS = MainStatic.dbHelper.getOFieldsByDataset(DATASET);
                break;

            case "source_global_field":
                DATA_FIELDS = MainStatic.dbHelper.getOFieldsTemplate();
                break;
        }

        //ADAPTER
        recyclerViewAdapter = new FieldRecyclerViewAdapter(DATA_FIELDS);

        //SETTING CALLBACK LISTENER
        recyclerViewAdapter.setCustomObjectListener(new FieldRecyclerViewAdapter.MyCustomObjectListener()
        {
            @Override
            public void onClickItem(OField field)
            {
                //Open Activity
                Intent intent = new Intent(FieldListActivity.this, FieldActivity.class);
                intent.putExtra(ARG_FIELD_SOURCE, fieldSource);
                intent.putExtra("field_uid", field.uid);
                if (fieldSource.equals("source_dataset_field"))
                {
                    intent.putExtra(ARG_DATASET_UID, DATASET.uid);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

            }

            @Override
            public void onLongClickItem(final OField field)
            {
            }
        });
        recyclerView.setAdapter(recyclerViewAdapter);

        //ANIMATION RECYCLERVIEW
        Context context = recyclerView.getContext();
        // The slide-in layout animation runs when the new adapter's rows are laid out.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.listanim_slide_from_right_linear_layout);
        recyclerView.setLayoutAnimation(controller);

        //UPDATE TOOLBAR
        updateToolBar();

        //CHECK IF THE LIST IS EMPTY
        if (DATA_FIELDS.size() > 0)
        {
            textViewEmpty.setVisibility(View.GONE);
            textViewEmpty.setText("");
        }
        else
        {
            String message = getResources().getString(R.string.list_fields_template_empty);

            //SHOW THE MESSAGE
            textViewEmpty.setVisibility(View.VISIBLE);
            textViewEmpty.animateText(message);
        }

        //We always sort the list
        OField.sortByProperty("name", 0, DATA_FIELDS);

        //If the adapter needs to Load, we have to use notifyDataSetChanged();
        recyclerView.getAdapter().notifyDataSetChanged();

        //UPDATE INFO
        textViewInfo.setText("");

        //FIND THE UID AND SCROLL RECYCLERVIEW
        if (scrollFieldUID != -1)
        {
            for (int i = 0; i < DATA_FIELDS.size(); i++)
            {
                OField field = DATA_FIELDS.get(i);
                if (scrollFieldUID == field.uid)
                {
                    scrollListPosition = i;
                }
            }
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int itemHeight = (int) getResources().getDimension(R.dimen.list_renderer_height);
            linearLayoutManager.scrollToPositionWithOffset(scrollListPosition, itemHeight);
        }

        if (scrollFieldUID != -1)
        {
            for (int i = 0; i < DATA_FIELDS.size(); i++)
            {
                OField field = DATA_FIELDS.get(i);
                if (scrollFieldUID == field.uid)
                {
                    scrollListPosition = i;
                }
            }
            recyclerView.scrollToPosition(scrollListPosition - 1);
        }
    }

    /**
     * Passes -1 as the field uid instead of an existing uid. It is written as a long literal so
     * the extra has the same type as the row-click path, which passes field.uid.
     */
    private void actionAddField()
    {
        //Open Activity
        Intent intent = new Intent(FieldListActivity.this, FieldActivity.class);
        intent.putExtra(ARG_FIELD_SOURCE, fieldSource);
        intent.putExtra("field_uid", -1l);
        if (fieldSource.equals("source_dataset_field"))
        {
            intent.putExtra(ARG_DATASET_UID, DATASET.uid);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Builds the choice list from the template fields whose uid is not already among DATA_FIELDS,
     * so DATA_FIELDS must be loaded first. Example: templates 3, 5 and 8 with dataset field 5
     * offer 3 and 8.
     */
    private void actionLinkField()
    {
        ArrayList<OField> FIELDS = MainStatic.dbHelper.getOFieldsTemplate();
        ArrayList<OField> MATCHES = new ArrayList<>();

        //CREATING THE LIST WITHOUT THE ALREADY LINKED FIELD
        for (OField templateField : FIELDS)
        {
            boolean keepInList = true;
            for (OField datasetField : DATA_FIELDS)
            {
                if (datasetField.uid == templateField.uid)//Template Fields already linked
                {
                    keepInList = false;
                }
            }
            if (keepInList)
            {
                MATCHES.add(templateField);
            }
        }

        //FRAGMENT
        FragmentManager fragmentManager = getSupportFragmentManager();
        String title = getString(R.string.link_field_selection_title);
        String message = getString(R.string.link_field_selection_info);
        String messageNoItem = getString(R.string.link_field_selection_empty);
        // The chosen field comes back through onFragmentInteractionFieldSelection with the
        // "action_link_field" tag given here.
        SelectionFieldFragment newFragment = SelectionFieldFragment.newInstance("action_link_field", title, message, messageNoItem, MATCHES);
        newFragment.show(fragmentManager, "SelectionFieldFragment");
    }

    /**
     * Attaches the current dataset to the field and marks the field as the scroll target before
     * writing. The list is reloaded only when linkFieldToDataset reports success.
     */
    private void actionDBLink(OField field)
    {
        field.dataset = DATASET;
        scrollFieldUID = field.uid;//We set the uid of the field we just added so it will be scrolled

        if (MainStatic.dbHelper.linkFieldToDataset(field))
        {
            actionLoadData();
        }
    }

    //-----------------------------------------
    //FRAGMENT OBJECTS
    //-----------------------------------------
    @Override
    public void onFragmentInteractionFieldSelection(String action, DialogFragment dialogFragment, OField field)
    {
        // Only the link action is handled, and a null field is ignored.
        switch (action)
        {
            case "action_link_field":
                if (field != null)
                {
                    actionDBLink(field);
                }
                break;
        }
    }
}
