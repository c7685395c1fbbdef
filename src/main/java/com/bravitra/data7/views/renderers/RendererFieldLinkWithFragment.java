/*
 * Renders a field whose values are items linked from another dataset, inside a layout that the
 * constructor inflates and adds to the given parent. setFieldValue puts the supplied items in a
 * RecyclerView, sizes the container from the field's displayed_lines parameter, stores the raw
 * value on the OField and tells the listener. The browse button loads every item of the target
 * dataset through MainStatic.dbHelper and opens EditItemLinkFragment with this renderer attached.
 * A slide-in menu is shown or hidden depending on the item's state, and showMenu does nothing
 * while oField.item has itemLock equal to 1.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.views.ItemRecyclerViewAdapter;
import com.bravitra.data7.views.fragments.EditItemLinkFragment;

import java.util.ArrayList;

import org.json.JSONException;

//***************************************************************************************************
// A field with values linked to another dataset
//***************************************************************************************************
public class RendererFieldLinkWithFragment extends View {

    private static final String TAG = "RendererFieldLinkWF";

    /**
     * The inflated layout that holds every child view; the constructor adds this layout to the
     * parent, not this View object itself.
     */
    private View mView;

    /**
     * Fragment manager that the browse click uses to show the picker dialog.
     */
    public FragmentManager fm;
    /**
     * Stays null until setCustomObjectListener is called, so every call through it is guarded by a
     * null check.
     */
    public MyCustomObjectListener mListener;
    private ItemRecyclerViewAdapter recyclerViewAdapter;
    /**
     * List shown by the adapter. Each setFieldValue call replaces it, and with a non-null argument
     * it is the caller's own list object, not a copy.
     */
    public ArrayList<OItem> DATA_ITEMS;

    public OItem oItem;
    public OField oField;

    public String name;
    public TextView fieldViewName;                          // View to display the field title
    public FrameLayout fieldLayoutValue;                    // Layout to display the field value
    public RecyclerView fieldViewValue;                     // View to display the field value
    public TextView fieldViewEmptyValue;                    // View to display the field empty value
    public LinearLayout groupMandatory;                     // Group of views to display a mandatory symbol
    private ImageView buttonBrowse;
    public LinearLayout groupMenu;
    public LinearLayout groupMenuHint;
    /**
     * Blocks a second picker from opening on a quick double tap. A click sets it to true, and a
     * delayed handler sets it back to false after Globals.ANIMATION_DELAY.
     */
    public boolean isFragmentOpen = false;
    private Animation slide01;
    private Animation slide02;
    public TextView fieldViewMultiValue;

    /**
     * onItemClick fires when a row is tapped on a saved item that is not being mass-edited while
     * the menu is hidden; onDataChanged fires at the end of every setFieldValue call.
     */
    public interface MyCustomObjectListener {
        public void onItemClick(OItem oItem);
        public void onDataChanged(long fUID, String typedValue, ArrayList<OItem> fieldValues);
    }

    //************************************************************************
    // Class constructor
    //************************************************************************
    public RendererFieldLinkWithFragment(Context context, ViewGroup parent, OItem item, OField field,
                                         FragmentManager fm) {
        super(context);

        // The layout is inflated with attachToRoot false and then added explicitly on the next
        // line, so mView is the inflated root and not the parent.
        this.mView = LayoutInflater.from(context).inflate(R.layout.renderer_field_link_with_fragment, parent, false);
        parent.addView(this.mView);
        this.oItem = item;
        this.oField = field;
        this.fm = fm;
        this.mListener = null;

        this.fieldViewName = (TextView) this.mView.findViewById(R.id.viewFieldLinkName);
        if (!field.isTitleDisplayed) this.fieldViewName.setVisibility(View.GONE);

        // Get the field layout
        this.fieldLayoutValue = (FrameLayout) this.mView.findViewById(R.id.layoutFieldLinkValue);

        // Get the field value view
        this.fieldViewValue = (RecyclerView) this.mView.findViewById(R.id.viewFieldLinkValue);
        // A RecyclerView lays out no rows without a layout manager, so one must be set before
        // setFieldValue attaches an adapter.
        this.fieldViewValue.setLayoutManager(new LinearLayoutManager(context));

        // Get the field empty value view
        this.fieldViewEmptyValue = (TextView) this.mView.findViewById(R.id.viewFieldLinkEmptyValue);
        // Stays hidden until setFieldValue finds an empty list.
        this.fieldViewEmptyValue.setVisibility(View.GONE);

        // Get the multi-value view
        this.fieldViewMultiValue = (TextView) this.mView.findViewById(R.id.viewFieldListSimpleMultiValue);

        // Get the mandatory symbol
        this.groupMandatory = (LinearLayout) this.mView.findViewById(R.id.groupMandatoryLink);
        // The marker starts hidden; updateMandatoryState shows it only for a mandatory field whose
        // value is empty. The warning icon is looked up by name among the platform's own
        // resources.
        this.groupMandatory.setVisibility(View.GONE);
        Drawable errorDrawable = ContextCompat.getDrawable(getContext(), Resources.getSystem().getIdentifier("indicator_input_error", "drawable", "android"));
        errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
        ((ImageView) this.groupMandatory.findViewById(R.id.groupMandatoryLinkImage)).setImageDrawable(errorDrawable);

        // Get the browse menu
        this.buttonBrowse = (ImageView) this.mView.findViewById(R.id.buttonFieldLinkEdit);
        // The browse button is the only way to open the item picker.
        this.buttonBrowse.setOnClickListener(buttonBrowseOnClickListener);
        this.groupMenu = (LinearLayout) this.mView.findViewById(R.id.groupMenuLink);
        // The menu and its hint start hidden; updateFieldStyle at the end of the constructor shows
        // the hint unless the item is locked.
        this.groupMenu.setVisibility(View.GONE);
        this.groupMenuHint = (LinearLayout) this.mView.findViewById(R.id.groupMenuHint);
        this.groupMenuHint.setVisibility(View.GONE);

        // Animations
        this.slide01 = AnimationUtils.loadAnimation(this.mView.getContext(), R.anim.slide_from_left);
        // slide01 is played by showMenu and slide02 by hideMenu, both lasting ANIMATION_DELAY.
        this.slide01.setDuration(Globals.ANIMATION_DELAY);
        this.slide01.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);
        this.slide02 = AnimationUtils.loadAnimation(this.mView.getContext(), R.anim.slide_to_left);
        this.slide02.setDuration(Globals.ANIMATION_DELAY);
        this.slide02.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);

        // Action when clicking on the multi-value
        this.fieldViewMultiValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the multi-value placeholder swaps back to the real list and opens the
                // menu, which stays closed if the item is locked.
                fieldViewMultiValue.setVisibility(View.GONE);
                fieldViewValue.setVisibility(View.VISIBLE);
                showMenu();
            }
        });

        // Update the field
        this.updateFieldStyle();
    }

    //************************************************************************
    // Set the field title with the field name
    //************************************************************************
    public void setFieldName(String fieldName) {
        this.name = fieldName;
        this.fieldViewName.setText(fieldName);
    }

    //************************************************************************
    // Set the field value by setting a list of OItems
    //************************************************************************
    public void setFieldValue(String fieldValue, ArrayList<OItem> fieldValues) {
        // Starts from an empty list so that a null argument reads as "no values" below instead of
        // failing on size().
        this.DATA_ITEMS = new ArrayList<OItem>();
        if (fieldValues != null) {
            this.DATA_ITEMS = fieldValues;
            // Later checks can reopen the menu. A saved item with three values ends with the menu
            // hidden, while a new item, a mass edit, a null item or an empty list ends with it
            // shown.
            hideMenu();
        }
        if (this.DATA_ITEMS.size() == 0) showMenu();
        if (this.oItem == null || this.oItem.isNew || this.oItem.isMassEdit) showMenu();
        if (this.DATA_ITEMS.size() == 0) {
            this.fieldViewEmptyValue.setVisibility(View.VISIBLE);
        } else this.fieldViewEmptyValue.setVisibility(View.GONE);
        this.fieldViewMultiValue.setVisibility(View.GONE);

        // A new adapter is built on every call, so the earlier click listener and list are dropped
        // along with it.
        this.recyclerViewAdapter = new ItemRecyclerViewAdapter(this.DATA_ITEMS, 0);
        this.recyclerViewAdapter.setCustomObjectListener(new ItemRecyclerViewAdapter.MyCustomObjectListener() {
            // To handle a click on a row; the state of the edited item decides the action
            @Override
            public void onClickItem(OItem item) {
                // With the menu closed, a tap on a saved item passes the row to the listener and
                // on other items opens the menu; with the menu open, a tap on a saved item closes
                // it, while new, mass-edit or null items keep it open.
                if (groupMenu.getVisibility() == View.GONE) {
                    if (oItem == null || oItem.isNew || oItem.isMassEdit) {
                        showMenu();
                    } else {
                        if (mListener != null) mListener.onItemClick(item);
                    }
                } else {
                    if (oItem == null || oItem.isNew || oItem.isMassEdit) {
                        showMenu();
                    } else {
                        hideMenu();
                    }
                }
            }

            // To handle a long click on a row
            @Override
            public void onLongClickItem(OItem item) {
                // Long presses are ignored on a locked item; otherwise they toggle the menu.
                if (oField.item != null && oField.item.itemLock == 1) return;
                if (groupMenu.getVisibility() == View.GONE) {
                    showMenu();
                } else {
                    hideMenu();
                }
            }
        });
        this.fieldViewValue.setAdapter(this.recyclerViewAdapter);

        // Take care of the number of displayed lines in different cases
        int height = (int) getResources().getDimension(R.dimen.list_renderer_height_margin);
        // Default of two lines, kept when the field's params lack the displayed_lines key and the
        // JSONException is swallowed.
        int ls = 2;
        try {
            switch (this.oField.type) {
                case "autolink":
                    ls = this.oField.params.getJSONObject("params").getJSONObject("autolink_values").getInt("displayed_lines");
                    break;
                default:
                    ls = this.oField.params.getJSONObject("params").getJSONObject("link_values").getInt("displayed_lines");
                    break;
            }
        } catch (JSONException e) { }
        height = height * ls;
        // The height is fixed only when there are more items than lines, so the list scrolls
        // inside it. For example, with a 40px row, 3 lines and 5 items the container is 120px;
        // with 3 items it wraps its content.
        if (this.DATA_ITEMS.size() > ls) {
            this.fieldLayoutValue.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height));
        } else {
            this.fieldLayoutValue.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // The raw value is stored before hasEmptyValue runs, so the empty check and then
        // updateMandatoryState see the new value. Setting a value also clears the multi-value
        // flag.
        this.oField.fieldLinkValues = fieldValue;
        this.oField.isValueEmpty = this.oField.hasEmptyValue();
        this.oField.isMassEditMultiValue = false;
        this.updateMandatoryState();
        if (this.mListener != null) mListener.onDataChanged(this.oField.uid, fieldValue, fieldValues);
    }

    //************************************************************************
    // Show the menu
    //************************************************************************
    private void showMenu() {
        // A locked item never shows the menu, and the animation plays only when the visibility
        // really changes.
        if (oField.item != null && oField.item.itemLock == 1) return;
        if (this.groupMenu.getVisibility() == View.GONE) {
            this.groupMenu.startAnimation(this.slide01);
            this.groupMenu.setVisibility(View.VISIBLE);
        }
    }

    //************************************************************************
    // Hide the menu
    //************************************************************************
    private void hideMenu() {
        // The slide-out plays only if the menu is visible, so repeated calls do not replay it.
        if (this.groupMenu.getVisibility() == View.VISIBLE) {
            this.groupMenu.startAnimation(this.slide02);
            this.groupMenu.setVisibility(View.GONE);
        }
    }

    //************************************************************************
    // Display a multi-value
    //************************************************************************
    public void setFieldMultiValue() {
        // Add a dedicated text to the renderer to indicate it's a multi-value
        this.fieldViewMultiValue.setText(this.fieldViewMultiValue.getContext().getResources().getString(R.string.m_multi_value));
        // This shows the text in place of the list. setFieldValue hides this view, so a later
        // setFieldValue replaces the multi-value display.
        this.fieldViewMultiValue.setVisibility(View.VISIBLE);
        this.fieldViewValue.setVisibility(View.GONE);
        // The mandatory marker uses the current isValueEmpty, because this method leaves the
        // field's value unchanged.
        this.updateMandatoryState();
    }

    //**********************************************************************************************
    // Update the field style
    //**********************************************************************************************
    public void updateFieldStyle() {
        // A locked item loses both the menu and its hint; any other item shows the hint, while the
        // menu is left as it is.
        if (oField.item != null && oField.item.itemLock == 1) {
            this.hideMenu();
            this.groupMenuHint.setVisibility(View.GONE);
        } else {
            groupMenuHint.setVisibility(View.VISIBLE);
        }
    }

    //**********************************************************************************************
    // Update the mandatory state icon
    //**********************************************************************************************
    private void updateMandatoryState() {
        // For a field that is not mandatory the marker is left untouched, so it stays hidden as
        // the constructor left it.
        if (this.oField.isMandatory) {
            if (this.oField.isValueEmpty) {
                this.groupMandatory.setVisibility(View.VISIBLE);
            } else this.groupMandatory.setVisibility(View.GONE);
        }
    }

    //************************************************************************
    // On click action
    //************************************************************************
    private View.OnClickListener buttonBrowseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns at once while a picker is still being opened.
            if (isFragmentOpen) return;
            isFragmentOpen = true;
            ArrayList<OItem> fieldValues = null;
            ODataset oDataset;
            EditItemLinkFragment callFragment = null;
            try {
                long datasetUID = 0;
                // Both branches do the same work and differ only in the JSON key they read the
                // target dataset from: autolink_values for autolink fields, link_values for every
                // other type.
                switch (oField.type) {
                    case "autolink":
                        datasetUID = oField.params.getJSONObject("params").getJSONObject("autolink_values").getLong("dataset_uid");
                        oDataset = MainStatic.dbHelper.getODatasetByUID(datasetUID);
                        fieldValues = MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(oDataset);
                        // The full item list of the linked dataset is sorted before it is handed
                        // to the fragment.
                        OItem.sortItemsByDatasetParams(fieldValues);
                        callFragment = EditItemLinkFragment.newInstance(oField, fieldValues);
                        // Gives the fragment a reference to this renderer.
                        callFragment.rendererView = RendererFieldLinkWithFragment.this;
                        callFragment.show(fm, "EditItemLinkFragment");
                        // The guard is released after the animation delay, not when the dialog is
                        // dismissed.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isFragmentOpen = false;
                            }
                        }, Globals.ANIMATION_DELAY);
                        break;
                    default:
                        datasetUID = oField.params.getJSONObject("params").getJSONObject("link_values").getLong("dataset_uid");
                        oDataset = MainStatic.dbHelper.getODatasetByUID(datasetUID);
                        fieldValues = MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(oDataset);
                        OItem.sortItemsByDatasetParams(fieldValues);
                        callFragment = EditItemLinkFragment.newInstance(oField, fieldValues);
                        callFragment.rendererView = RendererFieldLinkWithFragment.this;
                        callFragment.show(fm, "EditItemLinkFragment");
                        Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isFragmentOpen = false;
                            }
                        }, Globals.ANIMATION_DELAY);
                        break;
                }
            } catch (JSONException e) {
            }
        }
    };

    //************************************************************************
    // Set the custom object listener
    //************************************************************************
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        // Replaces any earlier listener; passing null turns off both callbacks.
        this.mListener = listener;
    }
}
