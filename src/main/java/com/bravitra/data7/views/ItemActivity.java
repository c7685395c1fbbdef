/*
 * Shows one dataset record as a column of type-specific field renderers, and lets the user view,
 * create, delete, lock or batch-edit it. onCreate reads the intent extras and builds the toolbar
 * and status bar. actionLoadData then fetches the dataset and item through MainStatic.dbHelper and
 * builds one renderer per field. Each renderer listener writes edits back into DATA_ITEM,
 * recomputes its database status, and refreshes the status bar and menu state; in normal mode a
 * delayed Runnable then saves, and actionRefresh reloads the item and rebinds the renderers.
 * Dialog fragments and external gallery, camera, crop and OCR activities report back through the
 * listener callbacks and onActivityResult.
 */
package com.bravitra.data7.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.views.fragments.EditItemLinkFragment;
import com.bravitra.data7.views.fragments.EditItemListFragment;
import com.bravitra.data7.views.fragments.EditItemYearFragment;
import com.bravitra.data7.views.fragments.InputTextFragment;
import com.bravitra.data7.views.fragments.SelectionItemFragment;
import com.bravitra.data7.views.renderers.RendererFieldAutoLink;
import com.bravitra.data7.views.renderers.RendererFieldCheckbox;
import com.bravitra.data7.views.renderers.RendererFieldDate;
import com.bravitra.data7.views.renderers.RendererFieldImageUri;
import com.bravitra.data7.views.renderers.RendererFieldLinkWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldList;
import com.bravitra.data7.views.renderers.RendererFieldListWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldNumOps;
import com.bravitra.data7.views.renderers.RendererFieldNumericWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldRating;
import com.bravitra.data7.views.renderers.RendererFieldTextAreaWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldTextWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldYear;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/*

Activity for Item detail view, creation and edition - allow edition of Item by mass edit

 */

public class ItemActivity extends AppCompatActivity
        implements InputTextFragment.OnFragmentInteractionListener,
        EditItemYearFragment.OnFragmentInteractionListener,
        EditItemListFragment.OnFragmentInteractionListener,
        EditItemLinkFragment.OnFragmentInteractionListener,
        SelectionItemFragment.OnFragmentInteractionListener {
    private static final String TAG = "ItemActivity";

    /**
     * Values accepted by setUIState, which picks the toolbar and status bar colour, title and
     * subtitle. An unknown value matches no case and leaves the bars untouched.
     */
    private static final String STATE_NEW = "state_new";
    private static final String STATE_NORMAL = "state_normal";
    private static final String STATE_MASSEDIT = "state_massedit";

    /**
     * Each of these holds the renderer most recently built for its field type. actionLoadData
     * reassigns them once per field, so with two text fields only the second is kept here;
     * alFieldRenderers and alCalculatedFieldRenderers hold every renderer.
     */
    private RendererFieldCheckbox rendererFieldCheckbox;
    private RendererFieldList rendererFieldList;
    private RendererFieldListWithFragment rendererFieldListMulti;
    private RendererFieldRating rendererFieldRating;
    private RendererFieldTextWithFragment rendererFieldText;
    private RendererFieldTextAreaWithFragment rendererFieldTextArea;
    private RendererFieldNumericWithFragment rendererFieldNumeric;
    private RendererFieldNumOps rendererFieldNumOps;
    private RendererFieldYear rendererFieldYear;
    private RendererFieldImageUri rendererFieldImageUri;
    /**
     * The image renderer that launched the gallery, camera or crop activity still in progress.
     * onActivityResult hands the resulting image Uri to it, and skips that step while it is null.
     */
    private RendererFieldImageUri rendererFieldImageUriInteraction;
    private RendererFieldDate rendererFieldDate;
    private RendererFieldLinkWithFragment rendererFieldLink;
    private RendererFieldAutoLink rendererFieldAutoLink;

    /**
     * Renderers whose displayed value is pushed again from the reloaded item by
     * updateItemCalculatedFieldsValues after a save. These are numops, image_uri, link and
     * autolink; image_uri and link also sit in alFieldRenderers.
     */
    private ArrayList<View> alCalculatedFieldRenderers;
    /**
     * Renderers whose style updateFieldRenderersStyles re-applies after a reload. Numops and
     * autolink renderers are never added here.
     */
    private ArrayList<View> alFieldRenderers;

    /**
     * Intent extra keys read in onCreate. The same keys are used when another item is opened from
     * a link field or from actionBack.
     */
    public static final String ARG_DATASET_UID = "dataset_uid";
    public static final String ARG_ITEM_UID = "item_uid";
    public static final String ARG_ITEM_NEW = "item_new";
    public static final String ARG_ITEM_MASSEDIT = "item_massedit";
    public static final String ARG_MASSEDIT_ITEMS_UIDS = "massedit_items_uids";
    /**
     * Parcelable OItem of the item this screen was opened from through a link. When it is set and
     * the screen was not opened from search, actionBack reopens that item instead of the item
     * list.
     */
    public static final String ARG_SOURCE_ITEM = "source_item";
    public static final String ARG_SEARCH_QUERY = "search_query";
    /**
     * True when the caller was the search list. actionBack then returns there with searchQuery and
     * the current item uid.
     */
    public static final String ARG_SOURCE_SEARCHACTIVITY = "source_searchActivity";

    private Toolbar toolbar;
    private TextView fieldLastUpdateView;
    /**
     * Working copies of the item's last-update text, params and lock flag. Lock and unlock change
     * itemLockValue here first, and updateOItemFromUI copies it and the params back into DATA_ITEM
     * before the status is recomputed.
     */
    private String fieldLastUpdateValue;
    private JSONObject itemParamsValue;
    private ImageView imageViewLock;
    /**
     * 1 means locked; any other value is shown as unlocked by onPrepareOptionsMenu and
     * updateUIFromOItem.
     */
    private int itemLockValue;

    /**
     * Container that receives one child view per field renderer; cleared at the start of every
     * actionLoadData.
     */
    private LinearLayout layoutDataView;

    /**
     * One of the MENU_STATE_ constants, read by onPrepareOptionsMenu. It is first set near the end
     * of actionLoadData, so a menu prepared after a failed load would find it null; the
     * isLoadDataKO check returns before it is read.
     */
    private String menuState;

    /**
     * Set once loading fails in onCreate or in the field-settings reload; from then on
     * onPrepareOptionsMenu hides the whole menu.
     */
    private boolean isLoadDataKO = false;

    /**
     * Lets MainStatic wrap or replace the activity theme, so each activity and fragment picks up
     * the app-wide theme choice.
     */
    @Override
    public Resources.Theme getTheme() {
        return MainStatic.getActivityAndFragmentTheme((super.getTheme()));
    }

    /**
     * Re-applies the language stored in preferences after any configuration change, such as
     * rotation or a system locale switch.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MainStatic.updateLocaleFromPreference(getApplicationContext());
    }

    /**
     * The order matters: toolbar and status bar views must be bound before actionLoadData, because
     * loading ends in setUIState and updateStatusBar, which write to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        // Every load below goes through MainStatic.dbHelper, so a process restored without it
        // triggers an app restart.
        if(MainStatic.dbHelper == null)
        {
            // Database helper not initialized
            Utils.restartApplication();
        }

        // Retrieve parameters
        Bundle extras = getIntent().getExtras();
        // Without extras every value keeps its Java default: uids 0, flags false, strings, arrays
        // and sourceItem null, which makes actionLoadData take the normal-mode branch with item
        // uid 0.
        if(extras != null)
        {
            dataset_uid = extras.getLong(ARG_DATASET_UID);
            item_uid = extras.getLong(ARG_ITEM_UID);
            item_new = extras.getBoolean(ARG_ITEM_NEW);
            item_massedit = extras.getBoolean(ARG_ITEM_MASSEDIT);
            aMassEditItemsUIDs = extras.getStringArray(ARG_MASSEDIT_ITEMS_UIDS);
            sourceItem = extras.getParcelable(ARG_SOURCE_ITEM);
            sourceSearchActivity = extras.getBoolean(ARG_SOURCE_SEARCHACTIVITY);
            searchQuery = extras.getString(ARG_SEARCH_QUERY);
        }

        layoutDataView = (LinearLayout) findViewById(R.id.layoutData);
        fieldLastUpdateView = (TextView) findViewById(R.id.fieldLastUpdateViewValue);

        imageViewLock = (ImageView) findViewById(R.id.imageViewLock);
        // Starts hidden so that updateUIFromOItem's visibility test animates the lock icon in only
        // on a change from unlocked to locked.
        imageViewLock.setVisibility(View.INVISIBLE);

        // init Toolbar
        initToolBar();

        // activate the OverScroll framework
        ScrollView scrollView = findViewById(R.id.scrollView);
        // Adds elastic overscroll to the scroll view that holds the field renderers.
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        // Init Status Bar
        initStatusBar();

        // Load Item data
        try
        {
            // Any exception from loading, including a missing item or dataset, is caught here and
            // replaces the form with the fatal error panel.
            actionLoadData();
        }
        catch (final Exception e)
        {
            // The flag set first makes the next menu preparation return false, so no item action
            // can run on the half-built state.
            isLoadDataKO = true;
            layoutDataView.removeAllViews();
            toolbar.setTitle(getString(R.string.error_title));
            toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarSettings));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarSettings));
            }
            TextView toolbarSubTitle = (TextView) findViewById(R.id.toolbar_subtitle);
            toolbarSubTitle.setText("");
            toolbar.setNavigationIcon(null);
            // statusBarAction is only bound in initStatusBar, which has already run at this point.
            statusBarAction.setVisibility(View.GONE);
            fieldLastUpdateView.setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scrollView)).setVisibility(View.GONE);
            LinearLayout layout_fatalerror = (LinearLayout) findViewById(R.id.layout_fatalerror);
            TextView textView_fatalerror = (TextView) findViewById(R.id.textView_fatalerror);
            // The full stack trace text of the load failure is shown to the user in the error
            // panel.
            textView_fatalerror.setText(Utils.getStringStackTraceFromException(e));
            layout_fatalerror.setVisibility(View.VISIBLE);
            // Clicking the error button rethrows the load failure as an unchecked exception on the
            // main thread, with its message and stack trace text in the new message, so the
            // default uncaught handler ends the process.
            Button buttonView = (Button) findViewById(R.id.button_fatalerror);
            buttonView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    throw new RuntimeException("[ERROR]: " + e.getMessage() + "\n" + Utils.getStringStackTraceFromException(e));
                }
            });
        }
    }

    /**
     * DATA_ITEM is null when loading failed before it was assigned; the plain back behaviour is
     * used then, because actionBack reads DATA_ITEM.
     */
    @Override
    public void onBackPressed() {
        if(DATA_ITEM == null)
        {
            super.onBackPressed();
            return;
        }
        // Check uncommited values before back
        if(DATA_ITEM.dbStatus == 1)
        {
            // Status 1 is the only value that leaves without asking; statuses 0, 2, 99 or any
            // other make the user confirm discarding the edit first.
            actionBack();
            return;
        }
        // The confirmation icon follows the theme preference: theme2 takes the dark icon, and
        // theme1 or any unknown value keeps the light one.
        String strAppTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int iconpopup = R.drawable.ic_exclamation02_light;
        switch(strAppTheme)
        {
            case "theme1":
                iconpopup = R.drawable.ic_exclamation02_light;
                break;
            case "theme2":
                iconpopup = R.drawable.ic_exclamation02_dark;
                break;
        }
        // Theme id 0 makes the dialog use the activity's alert dialog theme. The null negative
        // listener just dismisses it and keeps the user on the form.
        new AlertDialog.Builder(ItemActivity.this, 0)
                .setIcon(iconpopup)
                .setTitle(R.string.popup_cancel_edit_title)
                .setMessage(R.string.popup_cancel_edit_message)
                .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        actionBack();
                    }
                })
                .setNegativeButton(R.string.m_no, null)
                .show();
    }
    /**
     * Picks one of three destinations in priority order: search list, source item, then the
     * dataset's item list. The current activity is finished before the next one starts, and the
     * left-to-right slide marks a backward move.
     */
    private void actionBack() {
        // Passing scroll_item_uid lets the search list scroll back to the item the user just left.
        if(sourceSearchActivity) {
            finish();
            Intent searchActivity = new Intent(ItemActivity.this, SearchListActivity.class);
            searchActivity.putExtra("search_value", searchQuery);
            searchActivity.putExtra("scroll_item_uid", DATA_ITEM.uid);
            startActivity(searchActivity);
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
        else if(sourceItem != null) {
            // Only the dataset and item uids are forwarded, so the source item reopens in normal
            // mode, and the new instance has no sourceItem of its own.
            finish();
            Intent itemActivity = new Intent(ItemActivity.this, ItemActivity.class);
            itemActivity.putExtra(ItemActivity.ARG_DATASET_UID, sourceItem.dataset.uid);
            itemActivity.putExtra(ItemActivity.ARG_ITEM_UID, sourceItem.uid);
            startActivity(itemActivity);
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
        else {
            // Default exit to the dataset's item list, scrolled to the current item.
            finish();
            Intent itemListActivity = new Intent(ItemActivity.this, ItemListActivity.class);
            itemListActivity.putExtra("dataset_uid", DATASET.uid);
            itemListActivity.putExtra("scroll_item_uid", DATA_ITEM.uid);
            startActivity(itemListActivity);
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }


    // Menu Items
    private final String MENU_STATE_CREATE_ON = "menu_state_create_on";
    /**
     * menuState values. CREATE and MASSEDIT each have an enabled and a disabled variant of their
     * save action; NORMAL shows lock/unlock and delete.
     */
    private final String MENU_STATE_CREATE_OFF = "menu_state_create_off";
    private final String MENU_STATE_MASSEDIT_SAVE_ON = "menu_state_massedit_save_on";
    private final String MENU_STATE_MASSEDIT_SAVE_OFF = "menu_state_massedit_save_off";
    private final String MENU_STATE_NORMAL = "menu_state_normal";
    /**
     * The menu is inflated into the activity's own toolbar view, and its clicks are routed back
     * into onOptionsItemSelected, so one dispatch method handles every action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The Menu parameter is left unused; onPrepareOptionsMenu still looks items up in the menu
        // it is given.
        myToolbar.inflateMenu(R.menu.menu_item);

        myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        return true;
    }

    /**
     * Hides every action and then shows only what menuState allows. For example, a new item whose
     * status is 99 gives MENU_STATE_CREATE_OFF, so Create is visible but greyed out.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Load Data KO
        if(isLoadDataKO)
        {
            // Returning false keeps the menu from being shown at all while the error panel is
            // displayed.
            return false;
        }

        // All five actions start hidden so that a state change never leaves a stale action visible
        // from the previous state.
        MenuItem itemDelete = menu.findItem(R.id.menu_item_delete);
        itemDelete.setVisible(false);
        MenuItem itemMassEditSave = menu.findItem(R.id.menu_item_massedit_save);
        itemMassEditSave.setVisible(false);
        MenuItem itemItemCreate = menu.findItem(R.id.menu_item_create);
        itemItemCreate.setVisible(false);
        MenuItem itemItemLock = menu.findItem(R.id.menu_item_lock);
        itemItemLock.setVisible(false);
        MenuItem itemItemUnlock = menu.findItem(R.id.menu_item_unlock);
        itemItemUnlock.setVisible(false);

        // The create and mass-edit checks run one after the other; at most one of them matches any
        // single menuState value.
        if(menuState.equals(MENU_STATE_CREATE_OFF))
        {
            itemItemCreate.setVisible(true);
            itemItemCreate.setEnabled(false);
        }
        else if(menuState.equals(MENU_STATE_CREATE_ON))
        {
            itemItemCreate.setVisible(true);
            itemItemCreate.setEnabled(true);
        }

        if(menuState.equals(MENU_STATE_MASSEDIT_SAVE_OFF))
        {
            itemMassEditSave.setVisible(true);
            itemMassEditSave.setEnabled(false);
        }
        else if(menuState.equals(MENU_STATE_MASSEDIT_SAVE_ON))
        {
            itemMassEditSave.setVisible(true);
            itemMassEditSave.setEnabled(true);
        }

        if(menuState.equals(MENU_STATE_NORMAL))
        {
            // A locked item offers only Unlock; Lock and Delete appear only when itemLockValue is
            // not 1, so a locked item cannot be deleted from this menu.
            if(itemLockValue == 1) {
                itemItemUnlock.setVisible(true);
            }
            else {
                itemItemLock.setVisible(true);
                itemDelete.setVisible(true);
                itemDelete.setEnabled(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the panel id 108 this reaches the hidden setOptionalIconsVisible method of the support
     * MenuBuilder through reflection, so overflow entries show their icons.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // 108: support action bar feature
        if (featureId == 108 && menu != null) {
            // The simple-name check keeps reflection away from any other Menu implementation that
            // might be passed in.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    // Boolean.TYPE selects the overload taking a primitive boolean; setAccessible
                    // is needed because the method is not public.
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e)
                {
                    // do nothing
                } catch (Exception e) {
                    // A missing method is silently ignored, but any other reflection failure is
                    // rethrown as an unchecked exception and crashes the activity.
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Create and the lock toggles act at once; delete and batch save first ask for confirmation.
     * Unknown ids fall through to the base implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String strAppTheme;
        int iconpopup;
        switch (item.getItemId()) {
            case R.id.menu_item_create:
                // Inserts the in-memory DATA_ITEM with no confirmation; the item is only enabled
                // here once updateToolbar has seen status 0.
                actionDBAdd(DATA_ITEM);
                return true;
            case R.id.menu_item_delete:
                // Same theme-based icon choice as onBackPressed: theme2 takes the dark icon,
                // otherwise the light one.
                strAppTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
                iconpopup = R.drawable.ic_exclamation02_light;
                switch(strAppTheme)
                {
                    case "theme1":
                        iconpopup = R.drawable.ic_exclamation02_light;
                        break;
                    case "theme2":
                        iconpopup = R.drawable.ic_exclamation02_dark;
                        break;
                }
                // Deletion runs only from the positive button; the negative button just closes the
                // dialog.
                new AlertDialog.Builder(ItemActivity.this, 0)
                        .setIcon(iconpopup)
                        .setTitle(R.string.popup_delete_item_title)
                        .setMessage(R.string.popup_delete_item_message)
                        .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                actionDBDelete(DATA_ITEM);
                            }
                        })
                        .setNegativeButton(R.string.m_no, null)
                        .show();
                return true;
            case R.id.menu_item_massedit_save:
                strAppTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
                iconpopup = R.drawable.ic_exclamation02_light;
                switch(strAppTheme)
                {
                    case "theme1":
                        iconpopup = R.drawable.ic_exclamation02_light;
                        break;
                    case "theme2":
                        iconpopup = R.drawable.ic_exclamation02_dark;
                        break;
                }
                // Confirming writes every changed field to all selected items in one batch through
                // actionBatchSave.
                new AlertDialog.Builder(ItemActivity.this, 0)
                        .setIcon(iconpopup)
                        .setTitle(R.string.popup_batch_edit_title)
                        .setMessage(R.string.popup_batch_edit_message)
                        .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                actionBatchSave();
                            }
                        })
                        .setNegativeButton(R.string.m_no, null)
                        .show();
                return true;
            case R.id.menu_item_lock:
                // Lock and unlock only change the in-memory item and recompute its status; in
                // normal mode the save then comes from the auto-save scheduled by updateStatusBar.
                actionItemLock();
                return true;
            case R.id.menu_item_unlock:
                actionItemUnlock();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    // Toolbar
    public void initToolBar()
    {
        // Makes this toolbar the support action bar. The navigation arrow calls onBackPressed, so
        // the unsaved-changes confirmation also applies to it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back01_dark);
        // The overflow icon is replaced so it matches the dark back icon drawn on the coloured
        // toolbar.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu01_dark, null));
    }
    /**
     * Applies one of three looks: add colour with the new-item title, normal colour with the
     * item's rendered title, or batch colour with the selection size. Every case then calls
     * invalidateOptionsMenu so onPrepareOptionsMenu runs again.
     */
    private void setUIState(String state)
    {
        switch(state)
        {
            case STATE_NEW:
                // On Lollipop and later the status bar is tinted with the same colour as the
                // toolbar; older versions keep their default status bar colour.
                if(toolbar != null)
                {
                    toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdd));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = getWindow();
                        window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarAdd));
                    }
                    toolbar.setTitle(getString(R.string.item_new));
                    TextView toolbarSubTitle = (TextView) findViewById(R.id.toolbar_subtitle);
                    toolbarSubTitle.setText(DATASET.name);
                }
                invalidateOptionsMenu();
                break;
            case STATE_NORMAL:
                if(toolbar != null)
                {
                    toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = getWindow();
                        window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBar));
                    }
                    // The title comes from the item's rendererTitleValue, so after a refresh it
                    // follows the saved values.
                    toolbar.setTitle(DATA_ITEM.rendererTitleValue);
                    TextView toolbarSubTitle = (TextView) findViewById(R.id.toolbar_subtitle);
                    toolbarSubTitle.setText(DATASET.name);
                }
                invalidateOptionsMenu();
                break;
            case STATE_MASSEDIT:
                if(toolbar != null)
                {
                    toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarBatch));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = getWindow();
                        window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarBatch));
                    }
                    // Example: with five selected uids the title reads the selection label
                    // followed by " 5".
                    toolbar.setTitle(getString(R.string.list_items_activity_selection_title) + " " + Integer.toString(aMassEditItemsUIDs.length));
                    TextView toolbarSubTitle = (TextView) findViewById(R.id.toolbar_subtitle);
                    toolbarSubTitle.setText(DATASET.name);
                }
                invalidateOptionsMenu();
                break;
        }
    }


    // -----=== Status Bar ===-----
    // View Elements
    private RelativeLayout statusBar;
    /**
     * Status bar views bound by initStatusBar; updateStatusBar and updateStatusBarFieldSettings
     * tint the icon and animate the text.
     */
    private ImageView statusBarIcon;
    private TextView statusBarInfo;
    private Button statusBarAction;
    // Current Status
    private int currentDBStatus = -1;
    // Handler
    private Handler handlerAutoaction;
    /**
     * Handlers created anew on each update. One delays the text reset until the fade-out ends; the
     * other delays the auto-save Runnables.
     */
    private Handler handlerAnimation;
    // Initialize
    public void initStatusBar()
    {
        // Must run before updateStatusBar or updateStatusBarFieldSettings, which both dereference
        // these views.
        statusBar = (RelativeLayout) findViewById(R.id.statusBar);
        statusBarIcon = (ImageView) findViewById(R.id.statusBarIcon);
        statusBarInfo = (TextView) findViewById(R.id.statusBarInfo);
        statusBarInfo.setText("");
        statusBarAction = (Button) findViewById(R.id.statusBarAction);
    }
    // Update
    private void updateStatusBar()
    {
        // currentDBStatus is -1 until the first update. Any later call with an unchanged status
        // returns here, so animation and auto-save scheduling happen only on a status change.
        if(currentDBStatus != -1 && currentDBStatus == DATA_ITEM.dbStatus)
        {
            return;
        }
        // Remembers the shown status. updateStatusBarFieldSettings writes to the same variable, so
        // the item and field-settings bars share this memory.
        currentDBStatus = DATA_ITEM.dbStatus;
        String strMessage = "";
        // Neutral grey, used for any status outside 0, 1, 2 and 99, together with an empty
        // message.
        int colorMessage = Color.argb(0XFF, 0X64, 0X64, 0X64);
        switch(DATA_ITEM.dbStatus)
        {
            case 0:
                colorMessage = Globals.COLOR_DB_STATUS_NOT_PRESENT;
                strMessage = getString(R.string.db_not_present);
                break;
            case 1:
                colorMessage = Globals.COLOR_DB_STATUS_PRESENT;
                strMessage = getString(R.string.db_present);
                break;
            case 2:
                colorMessage = Globals.COLOR_DB_STATUS_NOT_UP_TO_DATE;
                strMessage = getString(R.string.db_saving);
                // In mass edit, status 2 gets the "not up to date" text instead of the saving
                // text, because batch changes are saved only through the toolbar action and never
                // by auto-save.
                if(DATA_ITEM.isMassEdit)
                {
                    colorMessage = Globals.COLOR_DB_STATUS_NOT_UP_TO_DATE;
                    strMessage = getString(R.string.db_not_up_to_date);
                }
                break;
            case 99:
                colorMessage = Globals.COLOR_DB_STATUS_MISSING_FIELDS;
                strMessage = getString(R.string.db_missing_field);
                break;
        }

        // Animation
        Animation animationslidefrombottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_bottom);
        // The animations are rebuilt on every change, all with the shared ANIMATION_DELAY
        // duration.
        animationslidefrombottom.setDuration(Globals.ANIMATION_DELAY);
        animationslidefrombottom.setInterpolator(new DecelerateInterpolator(1.0f));
        Animation animationslidefromright = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
        animationslidefromright.setDuration(Globals.ANIMATION_DELAY);
        Animation animationfadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        animationfadeout.setDuration(Globals.ANIMATION_DELAY);
        animationfadeout.setInterpolator(new AccelerateInterpolator(1.0f));

        // Icon
        Drawable imageViewIconColored = DrawableCompat.wrap(statusBarIcon.getDrawable());
        // DrawableCompat.wrap lets the tint work on pre-Lollipop devices as well; invalidate
        // redraws the icon with the new colour.
        DrawableCompat.setTint(imageViewIconColored, colorMessage);
        statusBarIcon.invalidate();

        // Text
        statusBarInfo.invalidate();
        // A non-empty message slides in at once. An empty one fades out first, and the text is
        // cleared only after ANIMATION_DELAY so the fade can finish on the old text.
        if(!strMessage.equals("")) {
            statusBarInfo.setText(strMessage);
            statusBarInfo.startAnimation(animationslidefrombottom);
        }
        else {
            statusBarInfo.startAnimation(animationfadeout);
            handlerAnimation = new Handler();
            final String sFinalMessage = strMessage;
            handlerAnimation.postDelayed(new Runnable() {
                public void run() {
                    statusBarInfo.setText(sFinalMessage);
                }
            }, Globals.ANIMATION_DELAY);
        }

        // Action
        if(DATA_ITEM.isNew) { //CREATE : if NEW, hide the statusBarAction button, the action is already effective when clicking the button from the toolbar
            // For new and mass-edit items the action button stays hidden and nothing is saved
            // automatically; saving needs the toolbar action.
            statusBarAction.setVisibility(View.GONE);
        }
        else if(DATA_ITEM.isMassEdit) { //MASSEDIT : if MASSEDIT, hide the statusBarAction button, the action is already effective when clicking the button from the toolbar
            statusBarAction.setVisibility(View.GONE);
        }
        else { //NORMAL : auto-save
            // Normal mode: after ANIMATION_DELAY the auto-save Runnable calls
            // onClickStatusBarButtonAction, which writes to the database only when the status is
            // 2.
            statusBarAction.setVisibility(View.GONE);
            handlerAutoaction = new Handler();
            handlerAutoaction.postDelayed(startAutosaveThread, Globals.ANIMATION_DELAY);
        }
    }
    // Update Toolbar menu option
    private void updateToolbar()
    {
        // Maps status to menuState. New items: 0 enables Create and 99 disables it. Mass edit: 2
        // enables batch save and 99 disables it. Other statuses in these two modes keep the
        // previous menuState. Normal items always get MENU_STATE_NORMAL.
        if(DATA_ITEM.isNew)
        {
            // Only the cases that change menuState invalidate the menu; statuses 1 and 2 of a new
            // item leave it as it is.
            switch(DATA_ITEM.dbStatus)
            {
                case 0:
                    menuState = MENU_STATE_CREATE_ON;
                    invalidateOptionsMenu();
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 99:
                    menuState = MENU_STATE_CREATE_OFF;
                    invalidateOptionsMenu();
                    break;
            }
        }
        else if(DATA_ITEM.isMassEdit)
        {
            // A mass-edit item becomes savable only once some field is changed (status 2), and
            // stays disabled while 99 is reported.
            switch(DATA_ITEM.dbStatus)
            {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    menuState = MENU_STATE_MASSEDIT_SAVE_ON;
                    invalidateOptionsMenu();
                    break;
                case 99:
                    menuState = MENU_STATE_MASSEDIT_SAVE_OFF;
                    invalidateOptionsMenu();
                    break;
            }
        }
        else
        {
            // Normal mode always recalculates the menu, so the lock, unlock and delete visibility
            // follows itemLockValue after every change.
            menuState = MENU_STATE_NORMAL;
            invalidateOptionsMenu();
        }
    }
    // Auto-Save run
    private Runnable startAutosaveThread = new Runnable()
    {
        // Posted through a Handler created on the main thread, so this runs there, not on a
        // separate thread.
        @Override
        public void run()
        {
            onClickStatusBarButtonAction(null);
        }
    };

    // Update
    private void updateStatusBarFieldSettings()
    {
        // Mirrors updateStatusBar for the list field whose settings were just edited: a status
        // change updates icon and text, then schedules the field-settings auto-save.
        if(currentDBStatus != -1 && currentDBStatus == DATA_FIELD.dbStatus)
        {
            return;
        }
        // A null DATA_FIELD stores -1, which forces the next update to redraw.
        currentDBStatus = DATA_FIELD == null ? -1 : DATA_FIELD.dbStatus;
        String strMessage = "";
        int colorMessage = Color.argb(0XFF, 0X64, 0X64, 0X64);
        // With no field selected the bar shows the neutral grey colour and an empty message,
        // taking the fade-out path below.
        if(DATA_FIELD == null)
        {
            colorMessage = Color.argb(0XFF, 0X64, 0X64, 0X64);
            strMessage = "";
        }
        else {
            switch (DATA_FIELD.dbStatus) {
                case 0:
                    colorMessage = Globals.COLOR_DB_STATUS_NOT_PRESENT;
                    strMessage = getString(R.string.db_not_present);
                    break;
                case 1:
                    colorMessage = Globals.COLOR_DB_STATUS_PRESENT;
                    strMessage = getString(R.string.db_present);
                    break;
                case 2:
                    colorMessage = Globals.COLOR_DB_STATUS_NOT_UP_TO_DATE;
                    strMessage = getString(R.string.db_saving_field);
                    break;
                case 99:
                    colorMessage = Globals.COLOR_DB_STATUS_MISSING_FIELDS;
                    strMessage = getString(R.string.db_missing_field);
                    break;
            }
        }

        // Animation
        Animation animationslidefrombottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_bottom);
        animationslidefrombottom.setDuration(Globals.ANIMATION_DELAY);
        animationslidefrombottom.setInterpolator(new DecelerateInterpolator(1.0f));
        Animation animationslidefromright = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
        animationslidefromright.setDuration(Globals.ANIMATION_DELAY);
        Animation animationfadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        animationfadeout.setDuration(Globals.ANIMATION_DELAY);
        animationfadeout.setInterpolator(new AccelerateInterpolator(1.0f));

        // Icon
        Drawable imageViewIconColored = DrawableCompat.wrap(statusBarIcon.getDrawable());
        DrawableCompat.setTint(imageViewIconColored, colorMessage);
        statusBarIcon.invalidate();

        // Text
        statusBarInfo.invalidate();
        if(!strMessage.equals("")) {
            statusBarInfo.setText(strMessage);
            statusBarInfo.startAnimation(animationslidefrombottom);
        }
        else {
            statusBarInfo.startAnimation(animationfadeout);
            handlerAnimation = new Handler();
            final String sFinalMessage = strMessage;
            handlerAnimation.postDelayed(new Runnable() {
                public void run() {
                    statusBarInfo.setText(sFinalMessage);
                }
            }, Globals.ANIMATION_DELAY);
        }

        // Unlike the item bar, the field-settings auto-save is scheduled in every mode, including
        // new and mass-edit items.
        statusBarAction.setVisibility(View.GONE);
        handlerAutoaction = new Handler();
        handlerAutoaction.postDelayed(startAutosaveThreadFieldSettings, Globals.ANIMATION_DELAY);
    }


    // Saves the item when it is not up to date; also run by the auto-save
    public void onClickStatusBarButtonAction(View v)
    {
        // The View argument is not read; the auto-save Runnable passes null. A database write
        // happens only for status 2, then actionDBUpdate reloads the item.
        if(DATA_ITEM.dbStatus == 2) {
            actionDBUpdate(DATA_ITEM);
        }
    }
    /**
     * Saves the pending field settings only when a field is selected and its status is 2.
     */
    public void onClickStatusBarButtonActionFieldSettings(View v)
    {
        if(DATA_FIELD != null && DATA_FIELD.dbStatus == 2) {
            actionDBUpdateFieldSettings();
        }
    }
    // Auto-Save run FieldSettings
    private Runnable startAutosaveThreadFieldSettings = new Runnable()
    {
        // Runs onClickStatusBarButtonActionFieldSettings after the delay set in
        // updateStatusBarFieldSettings.
        @Override
        public void run()
        {
            onClickStatusBarButtonActionFieldSettings(null);
        }
    };
    // -----=== END Status Bar ===-----


    // -----=== Renderers ===-----
    // MainStatic Data
    private long dataset_uid;
    /**
     * Launch parameters copied from the intent extras in onCreate; actionLoadData reads them to
     * choose the new, mass-edit or normal path.
     */
    private long item_uid;
    private boolean item_new;
    private boolean item_massedit;
    private String[] aMassEditItemsUIDs;
    private OItem sourceItem;
    private boolean sourceSearchActivity;
    private String searchQuery;
    /**
     * Dataset looked up from dataset_uid at each load; its name fills the toolbar subtitle and its
     * uid drives navigation back to the list.
     */
    private ODataset DATASET;
    /**
     * The item shown and edited. Renderer listeners write into its fields by uid; actionRefresh
     * replaces the object after each save.
     */
    private OItem DATA_ITEM;
    /**
     * The field whose list settings changed and wait for saving; set by the list renderers'
     * settings callbacks, cleared by actionRefresh.
     */
    private OField DATA_FIELD;
    // Clear and actualize Data Renderers from item DATA_ITEM
    private void actionLoadData()
    {
        // Init MainStatic Data from parameters
        DATASET = MainStatic.dbHelper.getODatasetByUID(dataset_uid);
        // Builds DATA_ITEM from one of three sources: an empty new item, a merged view of several
        // items for mass edit, or a single stored item. Then it recreates all renderers and sets
        // the first menuState.
        if(item_new)
        {
            // New Item: get empty fields
            ArrayList<OField> fields = MainStatic.dbHelper.getOFieldsByDataset(DATASET);
            // The new item gets the dataset's field definitions, so each field type shows its
            // renderer even though no value exists yet.
            DATA_ITEM = OItem.createNewOItem(MainStatic.dbHelper, DATASET, null, fields);
        }
        else if(item_massedit)
        {
            // MassEdit Item: get Item data and init mass edit mode
            ArrayList<OItem> aItems = MainStatic.dbHelper.getOItemsWithFieldsValuesByDatasetByUIDs(DATASET, aMassEditItemsUIDs);
            // init massedit flags (item and field level) from 1st item
            DATA_ITEM = aItems.get(0);
            // Mass-edit flags on the item and on every field let the renderers and status code
            // treat this as a batch edit.
            DATA_ITEM.isMassEdit = true;
            for(OField field : DATA_ITEM.oFields) {
                field.isMassEdit = true;
            }
            // Compares each later item with the template, field by field, matched on uid. Example:
            // three items with a price of 10, 10 and 12; the second agrees, the third differs, so
            // price becomes multi-value and shows the multi-value placeholder instead of 10.
            for(int i=1; i<aItems.size(); i++)
            {
                for(OField efield : aItems.get(i).oFields)
                {
                    for (OField field : DATA_ITEM.oFields)
                    {
                        if (field.uid == efield.uid)
                        {
                            field.isMassEdit = true;
                            // Calculated field types are never compared; they are always shown as
                            // multi-value, since they are derived per item.
                            if(OField.FIELD_TYPES_CALCULATED.contains(field.type))
                            {
                                field.isMassEditMultiValue = true;
                                field.isMassEditValueChanged = false;
                            }
                            else {
                                // Once a field is marked multi-value it stays so for later items,
                                // except through the mandatory reset below.
                                if(!OField.hasSameValues(field, efield))
                                {
                                    field.isMassEditMultiValue = true;
                                    field.isMassEditValueChanged = false;
                                    // If either side is empty, the merged field counts as empty,
                                    // even when the other item has a value.
                                    boolean fieldEmpty = field.hasEmptyValue();
                                    boolean efieldEmpty = efield.hasEmptyValue();
                                    if (fieldEmpty || efieldEmpty) {
                                        field.isValueEmpty = true;
                                        // A mandatory field with an empty value among the
                                        // selection is cleared and shown as empty, not as
                                        // multi-value, so it must be filled in before the batch
                                        // can be saved.
                                        if (field.isMandatory) {
                                            // Reset value if is mandatory
                                            field.setFieldValue(null, null);
                                            // Clears the field's attached file value as well as
                                            // its plain value, so no file from the template item
                                            // is carried over.
                                            field.setFieldDBFilesValue(null);
                                            field.isMassEditMultiValue = false;
                                        }
                                    }
                                    else
                                    {
                                        field.isValueEmpty = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Normal mode: get item data
            DATA_ITEM = MainStatic.dbHelper.getOItemWithFieldsValuesByUID(DATASET, item_uid, 0);
        }
        // Copies kept apart from DATA_ITEM; lock and unlock change itemLockValue, and
        // updateOItemFromUI writes it back.
        itemParamsValue = DATA_ITEM.params;
        fieldLastUpdateValue = DATA_ITEM.lastUpdateDisplay;
        itemLockValue = DATA_ITEM.itemLock;


        // List of Calculated Renderers
        alCalculatedFieldRenderers = new ArrayList<View>();
        // Both lists are rebuilt from scratch, so a reload after a failed field-settings save
        // leaves no stale renderers.
        alFieldRenderers = new ArrayList<View>();

        // Remove all the Views
        layoutDataView.removeAllViews();
        // Render UI for each Field, according to their Type
        for(final OField field : DATA_ITEM.oFields)
        {
            // Each case follows one pattern: build the renderer into layoutDataView, set its name,
            // show either the multi-value placeholder or the real value, then install a listener
            // that writes the user's edit back. A field type with no case gets no renderer at all.
            switch(field.type)
            {
                case "text":
                    // The fragment manager is passed so the renderer can open its own input
                    // dialog; the result comes back through onFragmentInteractionInputText.
                    rendererFieldText = new RendererFieldTextWithFragment(this, layoutDataView, field, getSupportFragmentManager());
                    rendererFieldText.setFieldName(field.name);

                    // When not multi-value, isValueEmpty is recalculated from the current value
                    // before the renderer shows it, so the status computation sees it.
                    if (field.isMassEditMultiValue) {
                        rendererFieldText.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldText.setFieldValue(field.fieldTextValue);
                    }

                    // The listener looks the field up in DATA_ITEM by uid instead of using the
                    // captured field. DATA_ITEM is an activity field, so after actionRefresh swaps
                    // the item, edits go into the new object.
                    rendererFieldText.setCustomObjectListener(new RendererFieldTextWithFragment.MyCustomObjectListener() {
                        @Override
                        public void onDataChanged(long fieldUID, String value) {
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    field.fieldTextValue = value;
                                    // Clearing multi-value and setting the changed flag is what
                                    // lets actionBatchSave copy this field to every selected item.
                                    field.isMassEditMultiValue = false;
                                    field.isMassEditValueChanged = true;
                                }
                            }
                            // Status first, then bar, then menu: updateStatusBar and updateToolbar
                            // both read the dbStatus just computed.
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }
                    });
                    alFieldRenderers.add(rendererFieldText);
                    break;
                case "textarea":
                    rendererFieldTextArea = new RendererFieldTextAreaWithFragment(this, layoutDataView, field, getSupportFragmentManager());
                    rendererFieldTextArea.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldTextArea.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldTextArea.setFieldValue(field.fieldTextAreaValue);
                    }

                    rendererFieldTextArea.setCustomObjectListener(new RendererFieldTextAreaWithFragment.MyCustomObjectListener() {
                        @Override
                        public void onDataChanged(long fieldUID, String value) {
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    field.fieldTextAreaValue = value;
                                    field.isMassEditMultiValue = false;
                                    field.isMassEditValueChanged = true;
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }
                    });
                    alFieldRenderers.add(rendererFieldTextArea);
                    break;
                case "numeric":
                    rendererFieldNumeric = new RendererFieldNumericWithFragment(this, layoutDataView, field, getSupportFragmentManager());
                    rendererFieldNumeric.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldNumeric.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldNumeric.setFieldValue(field.fieldNumericValue);
                    }

                    rendererFieldNumeric.setCustomObjectListener(new RendererFieldNumericWithFragment.MyCustomObjectListener()
                    {
                        @Override
                        public void onDataChanged(long _fieldUID, String _fieldValue)
                        {
                            for(OField _field : DATA_ITEM.oFields)
                            {
                                if(_field.uid == _fieldUID)
                                {
                                    try{
                                        // Input is parsed as a double and re-formatted with the US
                                        // decimal format, so the stored text is independent of the
                                        // device locale.
                                        _field.fieldNumericValue = Utils.decimalFormatLocaleUS(Double.parseDouble(_fieldValue));
                                    }
                                    catch(Exception e){
                                        // Text that fails to parse, such as "abc", stores null
                                        // rather than keeping the old number.
                                        _field.fieldNumericValue = null;
                                    }
                                    _field.isMassEditMultiValue = false;
                                    _field.isMassEditValueChanged = true;
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }
                    });
                    alFieldRenderers.add(rendererFieldNumeric);
                    break;
                case "numops":
                    // Numops values are derived, so this renderer gets no change listener and is
                    // only refreshed through alCalculatedFieldRenderers.
                    rendererFieldNumOps = new RendererFieldNumOps(this, layoutDataView, field);
                    rendererFieldNumOps.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldNumOps.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldNumOps.setFieldValue(field.getFieldStringValue(null, 2, false));
                    }

                    // Added to the calculated list only, so a reload updates its value but not its
                    // style.
                    alCalculatedFieldRenderers.add(rendererFieldNumOps);
                    break;
                case "checkbox":
                    rendererFieldCheckbox = new RendererFieldCheckbox(this, layoutDataView, field);
                    rendererFieldCheckbox.setFieldName(field.name);

                    if(field.isMassEditMultiValue)
                    {
                        rendererFieldCheckbox.setFieldMultiValue();
                    }
                    else
                    {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldCheckbox.setFieldValue(field.fieldCheckboxValue);
                    }

                    // The checkbox value arrives as an int and is stored unchanged in
                    // fieldCheckboxValue.
                    rendererFieldCheckbox.setCustomObjectListener(new RendererFieldCheckbox.MyCustomObjectListener()
                    {
                        @Override
                        public void onDataChanged(long _fieldUID, int _fieldValue)
                        {
                            for(OField _field : DATA_ITEM.oFields)
                            {
                                if(_field.uid == _fieldUID)
                                {
                                    _field.fieldCheckboxValue = _fieldValue;
                                    _field.isMassEditMultiValue = false;
                                    _field.isMassEditValueChanged = true;
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }
                    });
                    alFieldRenderers.add(rendererFieldCheckbox);
                    break;
                case "rating":
                    rendererFieldRating = new RendererFieldRating(this, layoutDataView, field);
                    rendererFieldRating.setFieldName(field.name);

                    if(field.isMassEditMultiValue)
                    {
                        rendererFieldRating.setFieldMultiValue();
                    }
                    else
                    {
                        // Unlike the other types, the rating branch does not recalculate
                        // isValueEmpty before showing the value.
                        rendererFieldRating.setFieldValue(field.fieldRatingValue);
                    }

                    rendererFieldRating.setCustomObjectListener(new RendererFieldRating.MyCustomObjectListener()
                    {
                        @Override
                        public void onDataChanged(long _fieldUID, float _fieldValue)
                        {
                            for(OField _field : DATA_ITEM.oFields)
                            {
                                if(_field.uid == _fieldUID)
                                {
                                    _field.fieldRatingValue = _fieldValue;
                                    _field.isMassEditMultiValue = false;
                                    _field.isMassEditValueChanged = true;
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }
                    });
                    alFieldRenderers.add(rendererFieldRating);
                    break;
                case "list":
                    // The single-choice list receives the fragment manager so its settings editor
                    // can open an input dialog; the edited settings come back through
                    // onFragmentInteractionInputText.
                    rendererFieldList = new RendererFieldList(this, layoutDataView, field, getSupportFragmentManager());
                    rendererFieldList.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldList.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldList.setFieldValue(field.fieldListValue);
                    }

                    rendererFieldList.setCustomObjectListener(new RendererFieldList.MyCustomObjectListener() {
                        @Override
                        public void onDataChanged(long fieldUID, long fieldListValueUID) {
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    field.fieldListValue = fieldListValueUID;
                                    field.isMassEditMultiValue = false;
                                    field.isMassEditValueChanged = true;
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }

                        // Called when the list's choices were edited rather than its value. The
                        // fieldParams argument is not read; the field is found by uid and its
                        // status drives the field-settings status bar.
                        @Override
                        public void onFieldSettingsChanged(long fieldUID, long fieldParams) {
                            // Reset first, so a uid with no matching field leaves DATA_FIELD null
                            // and the method returns without a status update.
                            DATA_FIELD = null;
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    DATA_FIELD = field;
                                }
                            }
                            if(DATA_FIELD == null)
                            {
                                return;
                            }
                            // Field status must be computed before updateStatusBarFieldSettings,
                            // which reads DATA_FIELD.dbStatus.
                            MainStatic.updateOFieldDBStatus(DATA_FIELD);
                            updateStatusBarFieldSettings();
                        }
                    });
                    alFieldRenderers.add(rendererFieldList);
                    break;
                case "list_multi":
                    rendererFieldListMulti = new RendererFieldListWithFragment(this, layoutDataView, field, getSupportFragmentManager());
                    rendererFieldListMulti.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldListMulti.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldListMulti.setFieldValue(field.fieldListValues);
                    }

                    rendererFieldListMulti.setCustomObjectListener(new RendererFieldListWithFragment.MyCustomObjectListener() {
                        @Override
                        public void onDataChanged(long fieldUID, String fieldListValues) {
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    field.fieldListValues = fieldListValues;
                                    field.isMassEditMultiValue = false;
                                    field.isMassEditValueChanged = true;
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }

                        @Override
                        public void onFieldSettingsChanged(long fieldUID) {
                            // Same lookup as for the single list; this callback carries only the
                            // field uid.
                            DATA_FIELD = null;
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    DATA_FIELD = field;
                                }
                            }
                            if(DATA_FIELD == null)
                            {
                                return;
                            }
                            MainStatic.updateOFieldDBStatus(DATA_FIELD);
                            updateStatusBarFieldSettings();
                        }
                    });
                    alFieldRenderers.add(rendererFieldListMulti);
                    break;
                case "year":
                    rendererFieldYear = new RendererFieldYear(this, layoutDataView, field, getSupportFragmentManager());
                    rendererFieldYear.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldYear.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldYear.setFieldValue(field.fieldYearValue);
                    }

                    rendererFieldYear.setCustomObjectListener(new RendererFieldYear.MyCustomObjectListener() {
                        @Override
                        public void onDataChanged(long fieldUID, String value) {
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    field.fieldYearValue = value;
                                    field.isMassEditMultiValue = false;
                                    field.isMassEditValueChanged = true;
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }
                    });
                    alFieldRenderers.add(rendererFieldYear);
                    break;
                case "image_uri":
                    // The image renderer also receives DATA_ITEM so it can work with the item it
                    // belongs to.
                    rendererFieldImageUri = new RendererFieldImageUri(this, layoutDataView, DATA_ITEM, field, getSupportFragmentManager());
                    rendererFieldImageUri.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldImageUri.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldImageUri.setFieldValue(field.fieldImageUriValue);
                    }

                    // Set interaction
                    rendererFieldImageUri.setCustomObjectListener(new RendererFieldImageUri.MyCustomObjectListener() {
                        @Override
                        public void onDataChanged(long fieldUID, String value, Uri bootmapUri) {
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    field.fieldImageUriValue = value;
                                    field.fieldImageUri_Uri = bootmapUri;
                                    field.isMassEditMultiValue = false;
                                    field.isMassEditValueChanged = true;
                                    // Calls addBitmapToMemoryCache with the item's uid as key and
                                    // a null bitmap each time the image value changes, so the
                                    // per-item cache entry is not left holding the previous
                                    // picture.
                                    MainStatic.addBitmapToMemoryCache(String.valueOf(DATA_ITEM.uid), null);
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }

                        // Browsing, camera and cropping need startActivityForResult, so the
                        // renderer hands these clicks to the activity, which remembers the
                        // renderer for the result.
                        @Override
                        public void onClickBrowse(RendererFieldImageUri rendererFieldImageUri) {
                            actionFieldImageUriBrowse(rendererFieldImageUri);
                        }

                        @Override
                        public void onClickCamera(RendererFieldImageUri rendererFieldImageUri) {
                            actionFieldImageUriCamera(rendererFieldImageUri);
                        }

                        @Override
                        public void onClickEdit(Uri uri, RendererFieldImageUri rendererFieldImageUri) {
                            actionFieldImageUriEdit(uri, rendererFieldImageUri);
                        }
                    });
                    // Kept in both lists: the value and the style are both refreshed after a
                    // reload.
                    alCalculatedFieldRenderers.add(rendererFieldImageUri);
                    alFieldRenderers.add(rendererFieldImageUri);
                    break;
                case "date":
                    rendererFieldDate = new RendererFieldDate(this, layoutDataView, field);
                    rendererFieldDate.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldDate.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldDate.setFieldValue(field.fieldDateValue);
                    }

                    rendererFieldDate.setCustomObjectListener(new RendererFieldDate.MyCustomObjectListener() {
                        @Override
                        public void onDataChanged(long fieldUID, Date value) {
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    field.fieldDateValue = value;
                                    field.isMassEditMultiValue = false;
                                    field.isMassEditValueChanged = true;
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }
                    });
                    alFieldRenderers.add(rendererFieldDate);
                    break;
                case "link":
                    // Link fields hold references to other items; the renderer gets DATA_ITEM and
                    // the fragment manager so it can open the link editor.
                    rendererFieldLink = new RendererFieldLinkWithFragment(this, layoutDataView, DATA_ITEM, field, getSupportFragmentManager());
                    rendererFieldLink.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldLink.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldLink.setFieldValue(field.fieldLinkValues, field.fieldLinkItems);
                    }

                    rendererFieldLink.setCustomObjectListener(new RendererFieldLinkWithFragment.MyCustomObjectListener() {
                        @Override
                        public void onDataChanged(long fieldUID, String value, ArrayList<OItem> fieldLinkItems) {
                            for (OField field : DATA_ITEM.oFields) {
                                if (field.uid == fieldUID) {
                                    field.fieldLinkValues = value;
                                    field.isMassEditMultiValue = false;
                                    field.isMassEditValueChanged = true;
                                }
                            }
                            MainStatic.updateOItemDBStatus(DATA_ITEM);
                            updateStatusBar();
                            updateToolbar();
                        }

                        @Override
                        public void onItemClick(OItem _item) {
                            // Opening a linked item starts another ItemActivity without finishing
                            // this one.
                            Intent itemActivity = new Intent(ItemActivity.this, ItemActivity.class);
                            itemActivity.putExtra(ARG_DATASET_UID, _item.dataset.uid);
                            itemActivity.putExtra(ARG_ITEM_UID, _item.uid);
                            // The current item travels as the source, so back from the linked item
                            // returns here through actionBack.
                            itemActivity.putExtra(ARG_SOURCE_ITEM, DATA_ITEM);
                            startActivity(itemActivity);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    });
                    alCalculatedFieldRenderers.add(rendererFieldLink);
                    alFieldRenderers.add(rendererFieldLink);
                    break;
                case "autolink":
                    // Auto-link renderers only get a click listener; their values are never edited
                    // here, only refreshed through alCalculatedFieldRenderers.
                    rendererFieldAutoLink = new RendererFieldAutoLink(this, layoutDataView, DATA_ITEM, field, getSupportFragmentManager());
                    rendererFieldAutoLink.setFieldName(field.name);

                    if (field.isMassEditMultiValue) {
                        rendererFieldAutoLink.setFieldMultiValue();
                    } else {
                        field.isValueEmpty = field.hasEmptyValue();
                        rendererFieldAutoLink.setFieldValue(field.fieldAutoLinkValues, field.fieldAutoLinkItems);
                    }

                    rendererFieldAutoLink.setCustomObjectListener(new RendererFieldAutoLink.MyCustomObjectListener() {
                        @Override
                        public void onItemClick(OItem _item) {
                            Intent itemActivity = new Intent(ItemActivity.this, ItemActivity.class);
                            itemActivity.putExtra(ARG_DATASET_UID, _item.dataset.uid);
                            itemActivity.putExtra(ARG_ITEM_UID, _item.uid);
                            itemActivity.putExtra(ARG_SOURCE_ITEM, DATA_ITEM);
                            startActivity(itemActivity);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    });
                    // Added to the calculated list only, so its style is never refreshed by
                    // updateFieldRenderersStyles.
                    alCalculatedFieldRenderers.add(rendererFieldAutoLink);
                    break;
            }
        }


        // Starting state only: a new item starts with Create disabled and a mass edit with Save
        // disabled, until updateUIFromOItem computes the real status and updateToolbar may enable
        // them.
        if(DATA_ITEM.isNew)
        {
            menuState = MENU_STATE_CREATE_OFF;
        }
        else if(DATA_ITEM.isMassEdit)
        {
            menuState = MENU_STATE_MASSEDIT_SAVE_OFF;
        }
        else
        {
            menuState = MENU_STATE_NORMAL;
        }

        // Runs the first status computation, which colours the bars and may switch menuState.
        updateUIFromOItem();
    }
    /**
     * After a save, DATA_ITEM is a fresh object. Each renderer in this list is pointed at the
     * field with the same uid in it, and its value is set again.
     */
    private void updateItemCalculatedFieldsValues()
    {
        // An empty list means nothing to refresh.
        if(alCalculatedFieldRenderers.size() == 0)
        {
            // No calculated fields, end of operation
            return;
        }

        // Calculated Fields
        for(View view : alCalculatedFieldRenderers)
        {

            // The instanceof checks are independent, so a view matching several types would be
            // refreshed by each matching block.
            if(view instanceof RendererFieldNumOps)
            {
                RendererFieldNumOps rendererFieldNumOps = (RendererFieldNumOps) view;
                // Update values of all calculated fields (e.g. numops)
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldNumOps.oField.uid)
                    {
                        // Rebinding oField matters: without it, later edits through the renderer
                        // would still see the field of the discarded item.
                        rendererFieldNumOps.oField = field;
                        rendererFieldNumOps.setFieldValue(field.getFieldStringValue(null, 2, false));
                    }
                }
            }
            // Image renderers are refreshed with the stored image Uri string of the reloaded
            // field.
            if(view instanceof RendererFieldImageUri)
            {
                RendererFieldImageUri rendererFieldImageUri = (RendererFieldImageUri) view;
                // Update values of all calculated Image Uri fields
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldImageUri.oField.uid)
                    {
                        rendererFieldImageUri.oField = field;
                        rendererFieldImageUri.setFieldValue(field.fieldImageUriValue);
                    }
                }
            }
            if(view instanceof RendererFieldLinkWithFragment)
            {
                RendererFieldLinkWithFragment rendererFieldLink = (RendererFieldLinkWithFragment) view;
                // Update values of all calculated Link fields
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldLink.oField.uid)
                    {
                        rendererFieldLink.oField = field;
                        rendererFieldLink.setFieldValue(field.fieldLinkValues, field.fieldLinkItems);
                    }
                }
            }
            if(view instanceof RendererFieldAutoLink)
            {
                RendererFieldAutoLink rendererFieldAutoLink = (RendererFieldAutoLink) view;
                // Update values of all calculated auto Link fields
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldAutoLink.oField.uid)
                    {
                        rendererFieldAutoLink.oField = field;
                        rendererFieldAutoLink.setFieldValue(field.fieldAutoLinkValues, field.fieldAutoLinkItems);
                    }
                }
            }
        }
    }
    /**
     * Same rebind-by-uid walk as updateItemCalculatedFieldsValues, but for styles: each renderer
     * gets its new field and redraws through updateFieldStyle.
     */
    private void updateFieldRenderersStyles()
    {
        if(alFieldRenderers.size() == 0)
        {
            // No field renderers, end of operation
            return;
        }

        // Field renderers
        for(View view : alFieldRenderers)
        {
            // One block per renderer type; each only rebinds and restyles, the shown value is left
            // as it is.
            if(view instanceof RendererFieldTextWithFragment)
            {
                RendererFieldTextWithFragment rendererFieldText = (RendererFieldTextWithFragment) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldText.oField.uid)
                    {
                        rendererFieldText.oField = field;
                        rendererFieldText.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldTextAreaWithFragment)
            {
                RendererFieldTextAreaWithFragment rendererFieldTextArea = (RendererFieldTextAreaWithFragment) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldTextArea.oField.uid)
                    {
                        rendererFieldTextArea.oField = field;
                        rendererFieldTextArea.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldImageUri)
            {
                RendererFieldImageUri rendererFieldImageUri = (RendererFieldImageUri) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldImageUri.oField.uid)
                    {
                        rendererFieldImageUri.oField = field;
                        rendererFieldImageUri.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldDate)
            {
                RendererFieldDate rendererFieldDate = (RendererFieldDate) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldDate.oField.uid)
                    {
                        rendererFieldDate.oField = field;
                        rendererFieldDate.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldYear)
            {
                RendererFieldYear rendererFieldYear = (RendererFieldYear) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldYear.oField.uid)
                    {
                        rendererFieldYear.oField = field;
                        rendererFieldYear.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldCheckbox)
            {
                RendererFieldCheckbox rendererFieldCheckbox = (RendererFieldCheckbox) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldCheckbox.oField.uid)
                    {
                        rendererFieldCheckbox.oField = field;
                        rendererFieldCheckbox.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldRating)
            {
                RendererFieldRating rendererFieldRating = (RendererFieldRating) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldRating.oField.uid)
                    {
                        rendererFieldRating.oField = field;
                        rendererFieldRating.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldList)
            {
                RendererFieldList rendererFieldList = (RendererFieldList) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldList.oField.uid)
                    {
                        rendererFieldList.oField = field;
                        rendererFieldList.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldListWithFragment)
            {
                RendererFieldListWithFragment rendererFieldListMulti = (RendererFieldListWithFragment) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldListMulti.oField.uid)
                    {
                        rendererFieldListMulti.oField = field;
                        rendererFieldListMulti.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldLinkWithFragment)
            {
                RendererFieldLinkWithFragment rendererFieldLinkWithFragment = (RendererFieldLinkWithFragment) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldLinkWithFragment.oField.uid)
                    {
                        rendererFieldLinkWithFragment.oField = field;
                        rendererFieldLinkWithFragment.updateFieldStyle();
                    }
                }
            }
            if(view instanceof RendererFieldNumericWithFragment)
            {
                RendererFieldNumericWithFragment rendererFieldNumericWithFragment = (RendererFieldNumericWithFragment) view;
                for(OField field : DATA_ITEM.oFields)
                {
                    if(field.uid == rendererFieldNumericWithFragment.oField.uid)
                    {
                        rendererFieldNumericWithFragment.oField = field;
                        rendererFieldNumericWithFragment.updateFieldStyle();
                    }
                }
            }
        }
    }


    // Item Lock / Unlock
    private void actionItemLock() {
        // Marks the item locked in memory, copies it into DATA_ITEM, then recomputes status; in
        // normal mode the status change schedules the auto-save that stores it.
        itemLockValue = 1;
        // Impact Item
        updateOItemFromUI();
        // Database status
        MainStatic.updateOItemDBStatus(DATA_ITEM);
        updateStatusBar();
        updateToolbar();
    }
    /**
     * Mirror of actionItemLock with the flag cleared; the menu then brings Lock and Delete back.
     */
    private void actionItemUnlock() {
        itemLockValue = 0;
        // Impact Item
        updateOItemFromUI();
        // Database status
        MainStatic.updateOItemDBStatus(DATA_ITEM);
        updateStatusBar();
        updateToolbar();
    }

    // Database add
    private void actionDBAdd(OItem oItem) {
        // insertOItem reports failure as -1; on failure the screen stays open with nothing shown
        // to the user.
        long ret = MainStatic.dbHelper.insertOItem(oItem);
        // On success, the list filter is cleared so the new item is not hidden by an active
        // filter, the item stops being new, and the list opens scrolled to it.
        if(ret != -1)
        {
            // Reset filter on ItemListActivity
            MainStatic.alFilterConditions = null;

            // Mark the item as no more new
            oItem.isNew = false;

            // Back to ItemListActivity
            finish();
            Intent itemListActivity = new Intent(ItemActivity.this, ItemListActivity.class);
            itemListActivity.putExtra("dataset_uid", DATASET.uid);
            itemListActivity.putExtra("scroll_item_uid", oItem.uid);
            startActivity(itemListActivity);
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
    /**
     * Returns through actionBack only when the delete succeeded; on failure the form stays as it
     * was.
     */
    private void actionDBDelete(OItem oItem) {
        boolean ret = MainStatic.dbHelper.deleteOItem(oItem);
        if(ret)
        {
            // Finish delete, go back
            actionBack();
        }
    }
    // Database update Item
    private void actionDBUpdate(OItem oItem) {
        // A successful update reloads the item so the renderers, last-update text and status
        // reflect what was stored.
        boolean ret = MainStatic.dbHelper.updateOItem(oItem);
        if(ret)
        {
            // OItem updated
            actionRefresh();
        }
    }
    // Database update Field Settings
    private void actionDBUpdateFieldSettings() {
        // Returns early when no field is selected, e.g. when the auto-save fires after
        // actionRefresh has cleared DATA_FIELD.
        if(DATA_FIELD == null)
        {
            // No field settings pending
            return;
        }
        // On failure an error snackbar with the field-settings error code is shown, then the whole
        // form is rebuilt from the database, dropping the unsaved settings.
        boolean ret = MainStatic.dbHelper.updateOField(DATA_FIELD);
        if(ret)
        {
            // OItem OField updated
            actionRefresh();
        }
        else {
            // Database KO : show error and reload data
            Utils.showSnackbarError(getWindow().getDecorView().getRootView(), getResources().getString(R.string.error_code_message) + "\n" + getResources().getString(R.string.error_code) + " " + Globals.ERRORCODE_ITEMACTIVITY_actionDBupdateFieldSettings);

            // The reload failure path builds the same fatal error panel as onCreate and disables
            // the menu through isLoadDataKO.
            try
            {
                actionLoadData();
            }
            catch (final Exception e)
            {
                isLoadDataKO = true;
                layoutDataView.removeAllViews();
                toolbar.setTitle(getString(R.string.error_title));
                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarSettings));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorToolBarSettings));
                }
                TextView toolbarSubTitle = (TextView) findViewById(R.id.toolbar_subtitle);
                toolbarSubTitle.setText("");
                toolbar.setNavigationIcon(null);
                statusBarAction.setVisibility(View.GONE);
                fieldLastUpdateView.setVisibility(View.GONE);
                ((ScrollView) findViewById(R.id.scrollView)).setVisibility(View.GONE);
                LinearLayout layout_fatalerror = (LinearLayout) findViewById(R.id.layout_fatalerror);
                TextView textView_fatalerror = (TextView) findViewById(R.id.textView_fatalerror);
                textView_fatalerror.setText(Utils.getStringStackTraceFromException(e));
                layout_fatalerror.setVisibility(View.VISIBLE);
                Button buttonView = (Button) findViewById(R.id.button_fatalerror);
                buttonView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // As in onCreate, clicking the error button rethrows the failure on the
                        // main thread, ending the process.
                        throw new RuntimeException("[ERROR]: " + e.getMessage() + "\n" + e.getStackTrace());
                    }
                });
            }
        }
    }
    // Reload Item data from database after save
    private void actionRefresh()
    {
        // Reloads by item_uid with the same variant as the normal load; the new DATA_ITEM object
        // replaces the one the renderers were bound to.
        DATA_ITEM = MainStatic.dbHelper.getOItemWithFieldsValuesByUID(DATASET, item_uid, 0);
        fieldLastUpdateValue = DATA_ITEM.lastUpdateDisplay;
        itemLockValue = DATA_ITEM.itemLock;
        // Pending field settings were saved or abandoned, so the field-settings state is reset.
        DATA_FIELD = null;
        // Order: rebind values, then styles, then bars and menu, so the status is computed on the
        // reloaded fields.
        updateItemCalculatedFieldsValues();
        updateFieldRenderersStyles();
        updateUIFromOItem();
    }
    // UI
    private void updateUIFromOItem() {
        // Last update
        if(fieldLastUpdateValue != null)
        {
            // The last-update text slides in only when it differs from what is shown; a null value
            // is still written, clearing the view.
            if(fieldLastUpdateValue.equals(fieldLastUpdateView.getText()) == false)
            {
                // Animation
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
                animation.setDuration(Globals.ANIMATION_DELAY);
                animation.setInterpolator(Globals.INTERPOLATOR_EASEOUTQUAD);
                fieldLastUpdateView.startAnimation(animation);
            }
        }
        fieldLastUpdateView.setText(fieldLastUpdateValue);
        // The lock icon animates in when it turns locked and out when unlocked; the visibility
        // test stops a repeat animation when the state has not changed.
        if(itemLockValue == 1)
        {
            if(imageViewLock.getVisibility() == View.INVISIBLE)
            {
                imageViewLock.setVisibility(View.VISIBLE);
                // Animation
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_left);
                animation.setDuration(Globals.ANIMATION_DELAY);
                imageViewLock.setAnimation(animation);
            }
        }
        else {
            if(imageViewLock.getVisibility() == View.VISIBLE)
            {
                // Animation
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_left);
                animation.setDuration(Globals.ANIMATION_DELAY);
                imageViewLock.setAnimation(animation);
                // Hide Lock ImageView
                imageViewLock.setVisibility(View.INVISIBLE);
            }
        }

        // Picks the toolbar look from the item's mode, then recomputes status so the status bar
        // and menu match the current values.
        if(DATA_ITEM.isNew)
        {
            setUIState(STATE_NEW);
        }
        else if(DATA_ITEM.isMassEdit)
        {
            setUIState(STATE_MASSEDIT);
        }
        else
        {
            setUIState(STATE_NORMAL);
        }
        // Database status
        MainStatic.updateOItemDBStatus(DATA_ITEM);
        updateStatusBar();
        updateToolbar();
    }
    private void updateOItemFromUI() {
        // Copies the working lock flag and params into DATA_ITEM; needed before the status is
        // recomputed so the lock change is seen.
        DATA_ITEM.itemLock = itemLockValue;
        DATA_ITEM.params = itemParamsValue;
    }
    //Database Update Batch
    private void actionBatchSave() {
        // Get Items
        ArrayList<OItem> aItems = MainStatic.dbHelper.getOItemsWithFieldsValuesByDatasetByUIDs(DATASET, aMassEditItemsUIDs);

        // Apply new field values
        for(int i=0; i<aItems.size(); i++)
        {
            // Re-reads the selected items from the database and writes only fields flagged as
            // changed into each one. Example: three items with only the status field edited; each
            // item gets the new status, and their other fields keep their own values.
            for(OField field : aItems.get(i).oFields)
            {
                for(OField efield : DATA_ITEM.oFields)
                {
                    if(efield.uid == field.uid) // update only modified
                    {
                        // Unchanged fields, including multi-value ones the user never touched,
                        // keep each item's own value.
                        if(efield.isMassEditValueChanged)
                        {
                            // For field types that carry database files, the value is copied with
                            // the "new_" argument and the file value is copied too; other types
                            // pass an empty string.
                            if(OField.FIELD_TYPES_DBFILES.contains(field.type))
                            {
                                field.setFieldValue(efield, "new_");
                                field.setFieldDBFilesValue(efield.getFieldDBFilesValue());
                            }
                            else
                            {
                                field.setFieldValue(efield, "");
                            }
                        }
                    }
                }
            }
        }

        // All items are written in a single updateItems call; only success leaves the screen, a
        // failure keeps the form open.
        boolean ret = MainStatic.dbHelper.updateItems(aItems);
        if(ret)
        {
            // OItem updated, go back to the ItemList
            actionBack();
        }
    }


    // -----=== MENUS ACTIONS ===-----
    static final int RC_GALLERY = 1;
    /**
     * Request codes that tell onActivityResult which flow a result belongs to: gallery, camera,
     * crop, OCR camera and OCR crop.
     */
    static final int RC_CAMERA = 2;
    static final int RC_EDIT = 3;
    static final int RC_CAMERAOCR = 4;
    static final int RC_EDITOCR = 5;
    /**
     * These two Uris live across the external activity round trip; the image and OCR flows share
     * them, so only one flow can be in progress at a time.
     */
    private Uri activityCameraOutputUri;   // Camera file Uri pending result
    private Uri activityEditOutputUri;   // Edition file Uri pending result
    /**
     * Results are matched by request code and accepted only with RESULT_OK; a cancelled picker,
     * camera or crop changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // IMAGE URI Field : Browse
        if (requestCode == RC_GALLERY && resultCode == RESULT_OK) {
            // The picked document Uri goes straight to the renderer that started the browse.
            if (resultData != null) {
                Uri currentUri = resultData.getData();
                if (currentUri != null) {
                    if (rendererFieldImageUriInteraction != null) {
                        rendererFieldImageUriInteraction.updateImage(currentUri);
                    }
                }
            }
        }
        // IMAGE URI Field : Camera step 1 : capture image
        if (requestCode == RC_CAMERA && resultCode == RESULT_OK) {
            // The photo written to activityCameraOutputUri is passed on to the crop step before it
            // reaches the renderer.
            try {
                actionFieldImageUriEdit(activityCameraOutputUri, rendererFieldImageUriInteraction);
            }
            catch(Exception e)
            {
                // If the crop cannot be started, the error is shown and the uncropped photo is
                // used as the image.
                try {
                    Utils.showSnackbarException(getCurrentFocus(), e);
                    if (rendererFieldImageUriInteraction != null) {
                        rendererFieldImageUriInteraction.updateImage(activityCameraOutputUri);
                    }
                }
                catch(Exception e2)
                {
                    Utils.showSnackbarException(getCurrentFocus(), e2);
                }
            }
        }
        // The cropped file written to activityEditOutputUri becomes the field's image.
        if (requestCode == RC_EDIT && resultCode == RESULT_OK) {
            // Edit Activity Result Management : uCrop
            try {
                if (rendererFieldImageUriInteraction != null) {
                    rendererFieldImageUriInteraction.updateImage(activityEditOutputUri);
                }
            }
            catch(Exception e)
            {
                Utils.showSnackbarException(getCurrentFocus(), e);
            }
        }

        // TEXT INPUT : Camera
        if (requestCode == RC_CAMERAOCR && resultCode == RESULT_OK) {
            // The OCR photo is cropped into its own buffer file so the user can keep only the text
            // area before recognition.
            try {
                // Prepare output file
                String strOutputPath = Utils.getDirExternalAppCache(getApplicationContext()) + File.separator + "edit_ocr_buffer.jpg";
                // createFile reports failure with false; the crop is then skipped and a temp-file
                // error is shown.
                if(Utils.createFile(getApplicationContext(), strOutputPath)) {
                    File fileCameraOutput = new File(strOutputPath);
                    activityEditOutputUri = Uri.fromFile(fileCameraOutput);

                    // uCrop reads the camera photo and writes the crop to activityEditOutputUri,
                    // where runTextRecognition later loads it.
                    Intent intentEdit = new Intent(getApplicationContext(), UCropActivity.class);
                    intentEdit.putExtra(UCrop.EXTRA_INPUT_URI, activityCameraOutputUri);
                    intentEdit.putExtra(UCrop.EXTRA_OUTPUT_URI, activityEditOutputUri);
                    UCrop.Options options = new UCrop.Options();
                    options.setFreeStyleCropEnabled(true);
                    options.setToolbarColor(ResourcesCompat.getColor(getApplicationContext().getResources(), R.color.colorToolBarBatch, null));
                    options.setToolbarTitle(getString(R.string.ucrop_activity_title));
                    options.setFreeStyleCropEnabled(true);
                    options.setStatusBarColor(ResourcesCompat.getColor(getApplicationContext().getResources(), R.color.colorToolBarBatch, null));
                    options.setToolbarWidgetColor(Color.WHITE);
                    intentEdit.putExtras(options.getOptionBundle());
                    // The OCR crop returns under its own request code so recognition, not an image
                    // update, follows.
                    startActivityForResult(intentEdit, RC_EDITOCR);
                }
                else {
                    Utils.showSnackbarError(getCurrentFocus(), getString(R.string.error_temp_file));
                }
            }
            catch(Exception e)
            {
                Utils.showSnackbarException(getCurrentFocus(), e);
            }
        }
        // TEXT INPUT : Edit
        if (requestCode == RC_EDITOCR && resultCode == RESULT_OK) {
            // Edit Activity Result Management : uCrop
            try {
                // Recognition runs on the cropped buffer; errors thrown while starting it are
                // shown in a snackbar.
                runTextRecognition();
            }
            catch(Exception e)
            {
                Utils.showSnackbarException(getCurrentFocus(), e);
            }
        }

    }


    /**
     * Dispatches by action name; each branch casts rendererView to the renderer type that action
     * belongs to, so a mismatched action and view would throw ClassCastException.
     */
    @Override
    public void onFragmentInteractionInputText(String action, final DialogFragment fragment, View rendererView, String value) {
        // List settings text goes to the renderer's updateFieldSettings; any exception there
        // becomes a snackbar with the field-settings error code.
        if(action.equals("action_item_field_list_settings_inputvalue"))
        {
            RendererFieldList rendererFieldList = (RendererFieldList) rendererView;
            try {
                rendererFieldList.updateFieldSettings(value);
            }
            catch(Exception e)
            {
                Utils.showSnackbarError(getWindow().getDecorView().getRootView(), getResources().getString(R.string.error_code_message) + "\n" + getResources().getString(R.string.error_code) + " " + Globals.ERRORCODE_ITEMACTIVITY_onFragmentInteractionFieldSettings);
            }
        }
        if(action.equals("action_item_field_listmulti_settings_inputvalue"))
        {
            RendererFieldListWithFragment rendererFieldListMulti = (RendererFieldListWithFragment) rendererView;
            try {
                rendererFieldListMulti.updateFieldSettings(value);
            }
            catch(Exception e)
            {
                Utils.showSnackbarError(getWindow().getDecorView().getRootView(), getResources().getString(R.string.error_code_message) + "\n" + getResources().getString(R.string.error_code) + " " + Globals.ERRORCODE_ITEMACTIVITY_onFragmentInteractionFieldSettings);
            }
        }
        if(action.equals("action_item_field_text"))
        {
            RendererFieldTextWithFragment rendererFieldText = (RendererFieldTextWithFragment) rendererView;
            // Format value
            value = Utils.formatStringForValue(value, false);
            // Text and text-area input is normalised by formatStringForValue before the renderer
            // stores it and fires its change listener.
            try{
                rendererFieldText.setFieldValue(value);
            }
            catch(Exception e)
            {
                Utils.showSnackbarError(getWindow().getDecorView().getRootView(), getResources().getString(R.string.error_code_message) + "\n" + getResources().getString(R.string.error_code) + " " + Globals.ERRORCODE_ITEMACTIVITY_onFragmentInteractionInputText);
            }
        }
        if(action.equals("action_item_field_textarea"))
        {
            RendererFieldTextAreaWithFragment rendererFieldTextArea = (RendererFieldTextAreaWithFragment) rendererView;
            // Format value
            value = Utils.formatStringForValue(value, false);
            try{
                rendererFieldTextArea.setFieldValue(value);
            }
            catch(Exception e)
            {
                Utils.showSnackbarError(getWindow().getDecorView().getRootView(), getResources().getString(R.string.error_code_message) + "\n" + getResources().getString(R.string.error_code) + " " + Globals.ERRORCODE_ITEMACTIVITY_onFragmentInteractionInputText);
            }
        }
        // Numeric input is passed unformatted; the numeric listener in actionLoadData parses it
        // and stores null if that fails.
        if(action.equals("action_item_field_numeric"))
        {
            RendererFieldNumericWithFragment rendererFieldNumeric = (RendererFieldNumericWithFragment) rendererView;
            try{
                rendererFieldNumeric.setFieldValue(value);
            }
            catch(Exception e)
            {
                Utils.showSnackbarError(getWindow().getDecorView().getRootView(), getResources().getString(R.string.error_code_message) + "\n" + getResources().getString(R.string.error_code) + " " + Globals.ERRORCODE_ITEMACTIVITY_onFragmentInteractionInputText);
            }
        }
    }
    /**
     * The input dialog asked for camera text capture; the dialog is kept so the recognised text
     * can be written back into it.
     */
    @Override
    public void onDataClickCameraOCR(DialogFragment inputFragment, View rendererView) {
        actionOCRCamera(inputFragment);
    }


    /**
     * The renderer is remembered before the picker starts, since the result arrives later in
     * onActivityResult.
     */
    private void actionFieldImageUriBrowse(RendererFieldImageUri rendererFieldImageUri) {
        rendererFieldImageUriInteraction = rendererFieldImageUri;
        // Add new picture from Gallery
        Intent intentBrowse = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // ACTION_OPEN_DOCUMENT filtered to any image type; the chosen Uri comes back under
        // RC_GALLERY.
        intentBrowse.setType("image/*");
        startActivityForResult(intentBrowse, RC_GALLERY);
    }

    /**
     * Creates camera_buffer.jpg in the external app cache and asks the camera app to write the
     * photo there.
     */
    private void actionFieldImageUriCamera(RendererFieldImageUri rendererFieldImageUri) {
        rendererFieldImageUriInteraction = rendererFieldImageUri;
        // Prepare output file
        String strOutputPath = Utils.getDirExternalAppCache(getApplicationContext()) + File.separator + "camera_buffer.jpg";
        // createFile reports success as a boolean; on false no camera is launched and a temp-file
        // error is shown.
        if(Utils.createFile(rendererFieldImageUri.getContext(), strOutputPath)) {
            File fileCameraOutput = new File(strOutputPath);
            // Up to API level 29 a plain file Uri is handed to the camera app; newer versions get
            // a content Uri from the app's FileProvider authority.
            if (Build.VERSION.SDK_INT <= 29)
            {
                activityCameraOutputUri = Uri.fromFile(fileCameraOutput);
            }
            else
            {
                activityCameraOutputUri = FileProvider.getUriForFile(this, "corp.nextgen31.data7.free.provider", fileCameraOutput);
            }
            // Unlike the OCR camera, this intent is started without checking that a camera
            // activity exists.
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, activityCameraOutputUri);
            startActivityForResult(intentCamera, RC_CAMERA);
        }
        else {
            Utils.showSnackbarError(getCurrentFocus(), getString(R.string.error_temp_file));
        }
    }
    /**
     * Sends the given image to uCrop with free-style cropping and the batch toolbar colour,
     * writing the result to edit_buffer.jpg.
     */
    private void actionFieldImageUriEdit(Uri fileInput, RendererFieldImageUri rendererFieldImageUri) {
        rendererFieldImageUriInteraction = rendererFieldImageUri;
        // Prepare output file
        String strOutputPath = Utils.getDirExternalAppCache(getApplicationContext()) + File.separator + "edit_buffer.jpg";
        // The crop output file is prepared first; on failure a temp-file error is shown and no
        // crop activity starts.
        if(Utils.createFile(rendererFieldImageUri.getContext(), strOutputPath)) {
            File fileCameraOutput = new File(strOutputPath);
            activityEditOutputUri = Uri.fromFile(fileCameraOutput);

            Intent intentEdit = new Intent(rendererFieldImageUri.getContext(), UCropActivity.class);
            intentEdit.putExtra(UCrop.EXTRA_INPUT_URI, fileInput);
            // The output Uri is always a plain file Uri, even where the camera step used a
            // FileProvider Uri.
            intentEdit.putExtra(UCrop.EXTRA_OUTPUT_URI, activityEditOutputUri);
            UCrop.Options options = new UCrop.Options();
            options.setFreeStyleCropEnabled(true);
            options.setToolbarColor(ResourcesCompat.getColor(rendererFieldImageUri.getContext().getResources(), R.color.colorToolBarBatch, null));
            options.setToolbarTitle(getString(R.string.ucrop_activity_title));
            options.setFreeStyleCropEnabled(true);
            options.setStatusBarColor(ResourcesCompat.getColor(getApplicationContext().getResources(), R.color.colorToolBarBatch, null));
            options.setToolbarWidgetColor(Color.WHITE);
            intentEdit.putExtras(options.getOptionBundle());
            startActivityForResult(intentEdit, RC_EDIT);
        }
        else {
            Utils.showSnackbarError(getCurrentFocus(), getString(R.string.error_temp_file));
        }
    }


    /**
     * Same photo capture as the image camera, but into camera_ocr_buffer.jpg, and the cast assumes
     * the dialog is an InputTextFragment.
     */
    private void actionOCRCamera(DialogFragment inputFragment) {
        this.inputTextFragmentInteraction = (InputTextFragment) inputFragment;
        // Prepare output file
        String strOutputPath = Utils.getDirExternalAppCache(getApplicationContext()) + File.separator + "camera_ocr_buffer.jpg";
        if(Utils.createFile(inputFragment.getContext(), strOutputPath))
        {
            File fileCameraOutput = new File(strOutputPath);
            if (Build.VERSION.SDK_INT <= 29)
            {
                activityCameraOutputUri = Uri.fromFile(fileCameraOutput);
            }
            else
            {
                activityCameraOutputUri = FileProvider.getUriForFile(this, "corp.nextgen31.data7.free.provider", fileCameraOutput);
            }
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, activityCameraOutputUri);
            // The camera intent is started only if some activity resolves it; otherwise nothing
            // happens and no message is shown.
            if (intentCamera.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intentCamera, RC_CAMERAOCR);
            }
        }
        else {
            Utils.showSnackbarError(getCurrentFocus(), getString(R.string.error_temp_file));
        }
    }
    /**
     * The text dialog that asked for OCR; it receives the working indicator and the recognised
     * text.
     */
    private InputTextFragment inputTextFragmentInteraction;
    /**
     * Shows the dialog's busy indicator, then sends the cropped bitmap to the on-device Firebase
     * ML Vision text recogniser. The result arrives later through the success or failure listener.
     */
    private void runTextRecognition() {
        // Activate animation in the dialog management
        inputTextFragmentInteraction.updateOCRWorkingStatus(true);
        // Every exit path, synchronous error, success or failure, turns the busy indicator off
        // again.
        try
        {
            // Load the cropped image
            FirebaseVisionImage ocrImage = FirebaseVisionImage.fromBitmap(Utils.getBitmapFromUri(inputTextFragmentInteraction.getContext(), activityEditOutputUri));
            // processImage runs asynchronously; its listeners run once recognition finishes, after
            // this method has returned.
            FirebaseVision.getInstance().getOnDeviceTextRecognizer().processImage(ocrImage)
                    .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                        @Override
                        public void onSuccess(FirebaseVisionText texts) {
                            // Inactivate animation in the receiver dialog management
                            inputTextFragmentInteraction.updateOCRWorkingStatus(false);
                            processTextRecognitinResults(texts);
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Inactivate animation in the receiver dialog management
                                    inputTextFragmentInteraction.updateOCRWorkingStatus(false);
                                    Utils.showSnackbarException(getCurrentFocus(), e);
                                }
                            });

        }
        catch(Exception e)
        {
            // Inactivate animation in the receiver dialog management
            inputTextFragmentInteraction.updateOCRWorkingStatus(false);
            // Covers errors raised before the task starts, such as a bitmap that cannot be loaded
            // from activityEditOutputUri.
            Utils.showSnackbarException(getCurrentFocus(), e);
        }
    }
    /**
     * Builds one string from the recognition result and sends it to the input dialog; with no text
     * blocks, a short snackbar is shown instead and the dialog keeps its value.
     */
    private void processTextRecognitinResults(FirebaseVisionText texts) {
        List<FirebaseVisionText.TextBlock> blocks = texts.getTextBlocks();
        // An empty block list means nothing was recognised.
        if (blocks.size() == 0) {
            Utils.showSnackbarShort(getWindow().getDecorView().getRootView(), getResources().getString(R.string.ocr_noresult));
            return;
        }
        String strValue = "";
        // Elements get a trailing space, lines a newline and blocks two more newlines. Example:
        // one block with lines "A B" and "C" gives "A B \nC \n\n\n", trimmed to "A B \nC".
        for (int i = 0; i < blocks.size(); i++) {
            List<FirebaseVisionText.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                List<FirebaseVisionText.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    strValue = strValue + elements.get(k).getText();
                    strValue = strValue + " ";
                }
                strValue = strValue + "\n";
            }
            strValue = strValue + "\n\n";
        }
        // Trimming drops the trailing spaces and newlines added after the last block.
        if (!strValue.equals("")) {
            strValue = strValue.trim();
            inputTextFragmentInteraction.updateValue(strValue);
        }
    }


    /**
     * The year picker's choice goes to the year renderer, whose listener stores it in DATA_ITEM.
     */
    @Override
    public void onFragmentInteractionYearSelection(View rendererView, String value) {
        RendererFieldYear rendererFieldYear = (RendererFieldYear) rendererView;
        rendererFieldYear.setFieldValue(value);
    }
    /**
     * The multi-value list editor's selection becomes the renderer's value and goes through its
     * change listener.
     */
    @Override
    public void onFragmentInteractionEditItemList(View rendererView, String value) {
        RendererFieldListWithFragment rendererFieldListMulti = (RendererFieldListWithFragment) rendererView;
        rendererFieldListMulti.setFieldValue(value);
    }
    /**
     * Asks the multi-value list renderer to open its input dialog with the given values; nothing
     * is stored at this point.
     */
    @Override
    public void onFragmentInteractionEditFieldList(View rendererView, String values) {
        RendererFieldListWithFragment rendererFieldListMulti = (RendererFieldListWithFragment) rendererView;
        rendererFieldListMulti.openInputFragment(values);
    }
    /**
     * The link editor returns both the stored value and the linked items, and the renderer shows
     * both.
     */
    @Override
    public void onFragmentInteractionEditLink(View rendererView, String value, ArrayList<OItem> itemLinks) {
        RendererFieldLinkWithFragment rendererFieldLink = (RendererFieldLinkWithFragment) rendererView;
        rendererFieldLink.setFieldValue(value, itemLinks);
    }
    /**
     * Only the link selection action is handled; other actions are ignored.
     */
    @Override
    public void onFragmentInteractionItemSelection(String action, DialogFragment selectionFragment, OItem selectedItem) {
        if(action.equals("action_edititem_link")) {
            // A null selection ends the call with no change; otherwise the chosen item is added to
            // the open link editor.
            if(selectedItem == null)
            {
                return;
            }
            EditItemLinkFragment editItemLinkFragment = (EditItemLinkFragment) selectionFragment;
            editItemLinkFragment.addItemValue(selectedItem);
        }
    }

}
