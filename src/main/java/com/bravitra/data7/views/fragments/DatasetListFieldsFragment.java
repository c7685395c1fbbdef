/*
 * Shows a dialog where the user picks which field fills the title, info and icon slots of a list
 * item, with a sample list item drawn above the choices. newInstance packs three candidate field
 * lists and the dataset's params JSON into the arguments, and onCreate unpacks them. onViewCreated
 * reads the stored field UIDs, builds one spinner per slot with a leading no-selection entry, and
 * preselects the stored UID. The shared spinnerListener keeps the three UID fields in step with
 * the spinners, and the OK button hands those values to the host activity as a JSON object before
 * closing.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DatasetListFieldsFragment extends DialogFragment {

    private static final String TAG = "DatasetListFieldsF";

    /**
     * Argument keys written by newInstance and read by onCreate; the params JSON travels as its
     * string form and is parsed back in onCreate.
     */
    private static final String ARG_FIELDS_STRING_TITLE = "fields_string_title";
    private static final String ARG_FIELDS_STRING = "fields_string";
    private static final String ARG_FIELDS_IMAGE = "fields_image";
    private static final String ARG_PARAMS = "params";

    private ArrayList<OField> FIELDS_STRING_TITLE;
    private ArrayList<OField> FIELDS_STRING;
    private ArrayList<OField> FIELDS_IMAGE;
    private JSONObject PARAMS;

    private TextView rendererItem_title;
    private TextView rendererItem_info;
    private TextView rendererItem_image;

    private FrameLayout rendererItem_groupRight;

    private TextView mTextViewTitle;

    /**
     * UID of the field chosen for the title slot; 0 means no field and matches entry 0 of the
     * title arrays.
     */
    private long titleFieldUID;
    /**
     * Parallel with titleDisplayEntries: spinner position i shows titleDisplayEntries[i] and
     * stands for titleValueEntries[i].
     */
    private long[] titleValueEntries;
    private String[] titleDisplayEntries;

    /**
     * The info and icon groups below follow the same UID plus parallel-array scheme as the title
     * group.
     */
    private long infoFieldUID;
    private long[] infoValueEntries;
    private String[] infoDisplayEntries;

    private long iconFieldUID;
    private long[] iconValueEntries;
    private String[] iconDisplayEntries;

    private Spinner titleSpinner;
    private Spinner infoSpinner;
    private Spinner iconSpinner;

    private Button mButtonOk;
    private Button mButtonCancel;

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteractionConfigListFields(JSONObject params);
    }

    public DatasetListFieldsFragment() {
        // Required empty public constructor
    }

    /**
     * params must be non-null, since its toString is called; the three lists are stored as
     * parcelable array lists, so OField instances travel inside the Bundle.
     */
    public static DatasetListFieldsFragment newInstance(ArrayList<OField> title,
                                                        ArrayList<OField> info,
                                                        ArrayList<OField> icon,
                                                        JSONObject params) {

        DatasetListFieldsFragment fragment = new DatasetListFieldsFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FIELDS_STRING_TITLE, title);
        args.putParcelableArrayList(ARG_FIELDS_STRING, info);
        args.putParcelableArrayList(ARG_FIELDS_IMAGE, icon);
        args.putString(ARG_PARAMS, params.toString());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            FIELDS_STRING_TITLE = getArguments().getParcelableArrayList(ARG_FIELDS_STRING_TITLE);
            FIELDS_STRING = getArguments().getParcelableArrayList(ARG_FIELDS_STRING);
            FIELDS_IMAGE = getArguments().getParcelableArrayList(ARG_FIELDS_IMAGE);

            // A params string that fails to parse is ignored, which leaves PARAMS unset.
            try {
                PARAMS = new JSONObject(getArguments().getString(ARG_PARAMS));
            } catch (JSONException e) {

            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_dataset_listfields, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ScrollView scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        // Removes the dialog's own title bar; the heading is shown by textViewTitle from the
        // layout instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mTextViewTitle = getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(getString(R.string.dataset_listfields_title));

        // Stored UIDs live at params.list_fields.<key> inside PARAMS; a missing object or key
        // throws JSONException, which is swallowed so the UID keeps its default 0, the
        // no-selection value. Each lookup has its own try, so one missing key does not skip the
        // others.
        try {
            titleFieldUID = PARAMS.getJSONObject("params").getJSONObject("list_fields").getLong("field_title");
        } catch (JSONException e) { }

        try {
            infoFieldUID = PARAMS.getJSONObject("params").getJSONObject("list_fields").getLong("field_info");
        } catch (JSONException e) { }

        try {
            iconFieldUID = PARAMS.getJSONObject("params").getJSONObject("list_fields").getLong("field_icon");
        } catch (JSONException e) { }

        // Labels the sample item with the slot names so the user sees where title, info and image
        // appear; the right-hand group is hidden.
        rendererItem_title = view.findViewById(R.id.textViewRendererItemTitle);
        rendererItem_title.setText(getResources().getString(R.string.list_title));

        rendererItem_info = view.findViewById(R.id.textViewRendererItemInfo);
        rendererItem_info.setText(getResources().getString(R.string.list_info));

        rendererItem_image = view.findViewById(R.id.textViewRendererItemImage);
        rendererItem_image.setText(getResources().getString(R.string.list_image));
        rendererItem_image.setVisibility(View.VISIBLE);

        rendererItem_groupRight = view.findViewById(R.id.groupRight);
        rendererItem_groupRight.setVisibility(View.GONE);

        titleSpinner = view.findViewById(R.id.titleViewValue);

        // Arrays are one longer than the field list because position 0 holds the no-selection
        // choice with UID 0; for example three titleable fields give arrays of length 4, with the
        // fields at positions 1 to 3 in list order.
        titleValueEntries      = new long[FIELDS_STRING_TITLE.size() + 1];
        titleDisplayEntries    = new String[FIELDS_STRING_TITLE.size() + 1];

        titleValueEntries[0] = 0L;
        titleDisplayEntries[0] = view.getResources().getString(R.string.list_layout_no_selection);

        int index = 1;
        for (int i = 0; i < FIELDS_STRING_TITLE.size(); i++) {
            OField field = FIELDS_STRING_TITLE.get(i);
            titleValueEntries[index] = field.uid;
            titleDisplayEntries[index] = field.name;
            index++;
        }

        ArrayAdapter adapter = new ArrayAdapter(view.getContext(), R.layout.spinner_righticon_item, titleDisplayEntries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        titleSpinner.setAdapter(adapter);
        // The listener is attached before setSelection, so it also hears the preselection made
        // below and writes the same UID back.
        titleSpinner.setOnItemSelectedListener(spinnerListener);

        // Scans every entry for the stored UID; with a stored UID of 42 held by the second field,
        // itemIndex becomes 2. If the UID appears more than once the last match wins, and if none
        // matches itemIndex stays -1.
        int itemIndex = -1;
        for (int i = 0; i < titleValueEntries.length; i++) {
            if (titleFieldUID == titleValueEntries[i]) {
                itemIndex = i;
            }
        }
        titleSpinner.setSelection(itemIndex);

        // Info spinner built the same way from FIELDS_STRING, reading and updating infoFieldUID.
        infoSpinner = view.findViewById(R.id.infoViewValue);

        infoValueEntries      = new long[FIELDS_STRING.size() + 1];
        infoDisplayEntries    = new String[FIELDS_STRING.size() + 1];

        infoValueEntries[0] = 0L;
        infoDisplayEntries[0] = view.getResources().getString(R.string.list_layout_no_selection);

        index = 1;
        for (int i = 0; i < FIELDS_STRING.size(); i++) {
            OField field = FIELDS_STRING.get(i);
            infoValueEntries[index] = field.uid;
            infoDisplayEntries[index] = field.name;
            index++;
        }

        adapter = new ArrayAdapter(view.getContext(), R.layout.spinner_righticon_item, infoDisplayEntries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        infoSpinner.setAdapter(adapter);
        infoSpinner.setOnItemSelectedListener(spinnerListener);

        itemIndex = -1;
        for (int i = 0; i < infoValueEntries.length; i++) {
            if (infoFieldUID == infoValueEntries[i]) {
                itemIndex = i;
            }
        }
        infoSpinner.setSelection(itemIndex);

        // Icon spinner built the same way from FIELDS_IMAGE, reading and updating iconFieldUID.
        iconSpinner = view.findViewById(R.id.iconViewValue);

        iconValueEntries      = new long[FIELDS_IMAGE.size() + 1];
        iconDisplayEntries    = new String[FIELDS_IMAGE.size() + 1];

        iconValueEntries[0] = 0L;
        iconDisplayEntries[0] = view.getResources().getString(R.string.list_layout_no_selection);

        index = 1;
        for (int i = 0; i < FIELDS_IMAGE.size(); i++) {
            OField field = FIELDS_IMAGE.get(i);
            iconValueEntries[index] = field.uid;
            iconDisplayEntries[index] = field.name;
            index++;
        }

        adapter = new ArrayAdapter(view.getContext(), R.layout.spinner_righticon_item, iconDisplayEntries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        iconSpinner.setAdapter(adapter);
        iconSpinner.setOnItemSelectedListener(spinnerListener);

        itemIndex = -1;
        for (int i = 0; i < iconValueEntries.length; i++) {
            if (iconFieldUID == iconValueEntries[i]) {
                itemIndex = i;
            }
        }
        iconSpinner.setSelection(itemIndex);

        // Hides the remaining parts of the sample item (selection frame, progress bar, lock,
        // checkbox, rating bar) so only the slot labels show.
        FrameLayout groupSelection = view.findViewById(R.id.groupSelection);
        groupSelection.setVisibility(View.INVISIBLE);

        ProgressBar rendererItem_icon = view.findViewById(R.id.imageViewRendererItemIconProgressBar);
        rendererItem_icon.setVisibility(View.GONE);

        ImageView rendererItem_imageLock = view.findViewById(R.id.imageViewLock);
        rendererItem_imageLock.setVisibility(View.INVISIBLE);

        // Looks up the same view as rendererItem_info and keeps it visible.
        TextView rendererItem_textviewInfo = view.findViewById(R.id.textViewRendererItemInfo);
        rendererItem_textviewInfo.setVisibility(View.VISIBLE);

        CheckBox rendererItem_checkboxInfo = view.findViewById(R.id.checkBoxRendererItemInfo);
        rendererItem_checkboxInfo.setVisibility(View.INVISIBLE);

        RatingBar rendererItem_ratingbarInfo = view.findViewById(R.id.ratingBarRendererItemInfo);
        rendererItem_ratingbarInfo.setVisibility(View.INVISIBLE);

        mButtonOk = view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickButtonOk();
            }
        });

        mButtonCancel = view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickButtonCancel();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resizes the dialog on each start using the "default_size" setting passed to the Utils
        // helper.
        Utils.setDialogSizeFromScreen(getDialog(), "default_size");
    }

    /**
     * Shared by all three spinners: the spinner's view id picks which UID to update, and the
     * selected position indexes that spinner's value array, so choosing position 0 resets the UID
     * to 0.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (((Spinner)parent).getId()) {
                case R.id.titleViewValue: {
                    titleFieldUID = titleValueEntries[parent.getSelectedItemPosition()];
                    break;
                }

                case R.id.infoViewValue: {
                    infoFieldUID = infoValueEntries[parent.getSelectedItemPosition()];
                    break;
                }

                case R.id.iconViewValue: {
                    iconFieldUID = iconValueEntries[parent.getSelectedItemPosition()];
                    break;
                }
            }
        }

        // Nothing selected leaves the current UIDs as they were.
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Builds a flat object with keys field_title, field_info and field_icon, not the
     * params/list_fields nesting read in onViewCreated. A UID of 0 goes through JSONObject.put
     * with a null value, which removes the key, so an unselected slot is absent; for example title
     * 42, info 0, icon 7 gives {"field_title":42,"field_icon":7}.
     */
    public void onClickButtonOk() {
        try {
            JSONObject params = new JSONObject();

            if (titleFieldUID == 0L) {
                params.put("field_title", null);
            } else {
                params.put("field_title", titleFieldUID);
            }

            if (infoFieldUID == 0L) {
                params.put("field_info", null);
            } else {
                params.put("field_info", infoFieldUID);
            }

            if (iconFieldUID == 0L) {
                params.put("field_icon", null);
            } else {
                params.put("field_icon", iconFieldUID);
            }

            if (mListener != null) {
                mListener.onFragmentInteractionConfigListFields(params);
            }
        } catch (JSONException e) {

        }
        // The dialog closes whether or not a listener was notified or the JSON step failed.
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    /**
     * The host activity must implement OnFragmentInteractionListener or attaching throws; onDetach
     * clears the reference, so a later OK press notifies no one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
