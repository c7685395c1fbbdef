package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Dialog picking the year of a year field, between the min and max of its year_values. OK returns
 * the year as text ("2024"); Reset returns "" to clear the value.
 */
public class EditItemYearFragment extends DialogFragment {

    private static final String TAG = "EditItemYearF";

    // the fragment initialization parameters
    private static final String ARG_FIELD = "field";

    // bounds used when the field has no valid year_values
    private static final int DEFAULT_YEAR_MIN = 1900;
    private static final int DEFAULT_YEAR_MAX = 2100;

    /**
     * Set by the caller after newInstance; it is returned as is with the value.
     */
    public View renderer;

    private OField DATA_FIELD;
    private int yearMin;
    private int yearMax;
    private int yearValue;

    private TextView mTextViewTitle;
    private NumberPicker mPickerYear;
    private Button mButtonReset;
    private Button mButtonCancel;
    private Button mButtonOk;

    private OnFragmentInteractionListener mListener;

    public static EditItemYearFragment newInstance(OField field) {
        EditItemYearFragment fragment = new EditItemYearFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FIELD, field);
        fragment.setArguments(args);
        return fragment;
    }

    // Mandatory empty constructor for the fragment manager to
    // instantiate the fragment (e.g. upon screen orientation
    // changes).
    public EditItemYearFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            DATA_FIELD = getArguments().getParcelable(ARG_FIELD);
        }

        // Bounds from params.params.year_values, stored as strings ("1900") or as numbers; swapped
        // when they come in reverse.
        yearMin = DEFAULT_YEAR_MIN;
        yearMax = DEFAULT_YEAR_MAX;
        try {
            JSONObject yearValues = DATA_FIELD.params.getJSONObject(OField.PARAMS)
                    .getJSONObject(OField.PARAMS_YEAR_VALUES);
            int min = Integer.parseInt(yearValues.getString(OField.PARAMS_YEAR_VALUES_MIN).trim());
            int max = Integer.parseInt(yearValues.getString(OField.PARAMS_YEAR_VALUES_MAX).trim());
            yearMin = Math.min(min, max);
            yearMax = Math.max(min, max);
        } catch (JSONException | NumberFormatException e) {
        }

        // Starting year: the field's year, else the current year; kept within the bounds. In mass
        // edit of a multi-value field the current values differ, so the current year is proposed.
        yearValue = Calendar.getInstance().get(Calendar.YEAR);
        if (!DATA_FIELD.isMassEditMultiValue && DATA_FIELD.fieldYearValue != null) {
            try {
                yearValue = Integer.parseInt(DATA_FIELD.fieldYearValue.trim());
            } catch (NumberFormatException e) {
            }
        }
        yearValue = Math.max(yearMin, Math.min(yearMax, yearValue));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_item_year, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No title bar here; the title is shown in the layout instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mTextViewTitle = view.findViewById(R.id.dlgEditYearTitle);
        mTextViewTitle.setText(DATA_FIELD.name);

        mPickerYear = view.findViewById(R.id.dlgEditYearPicker);
        mPickerYear.setMinValue(yearMin);
        mPickerYear.setMaxValue(yearMax);
        mPickerYear.setWrapSelectorWheel(false);
        mPickerYear.setValue(yearValue);

        mButtonReset = view.findViewById(R.id.dlgEditYearReset);
        mButtonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonReset();
            }
        });

        mButtonOk = view.findViewById(R.id.dlgEditYearOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonOk();
            }
        });

        mButtonCancel = view.findViewById(R.id.dlgEditYearCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // set size of dialog from screen size
        Utils.setDialogSizeFromScreen(getDialog(), "wrap_size");
    }

    public void onClickButtonOk() {
        // Commits a year typed in the picker before it is read.
        mPickerYear.clearFocus();

        if (mListener != null) {
            mListener.onFragmentInteractionYearSelection(renderer, String.valueOf(mPickerYear.getValue()));
        }

        // close dialog
        dismiss();
    }

    /**
     * "" clears the year: the renderer reports it as an empty value.
     */
    public void onClickButtonReset() {
        if (mListener != null) {
            mListener.onFragmentInteractionYearSelection(renderer, "");
        }
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; any other host throws here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EditItemYearFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * value: the year as text, or "" when reset.
         */
        void onFragmentInteractionYearSelection(View rendererView, String value);
    }

}
