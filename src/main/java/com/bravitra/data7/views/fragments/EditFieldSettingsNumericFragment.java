/*
 * Dialog for editing the unit of a numeric field. newInstance stores the unit in the arguments,
 * onCreate reads it back, and onViewCreated shows it in the unit view. Tapping that view opens an
 * InputTextFragment that is also given parentheses as extra characters. OK reports the unit as
 * JSON, together with rendererFragment, to the hosting activity through
 * OnFragmentInteractionListener and then closes; Cancel only closes. The hosting activity must
 * implement the listener or attaching throws.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit field settings for numeric fields
 */
public class EditFieldSettingsNumericFragment extends androidx.fragment.app.DialogFragment {

    // GLOBALS
    private static final String TAG = "EFSettingsNumericF";

    // fragment arguments
    private static final String ARG_UNIT = "unit";

    /**
     * Unit passed in through the arguments, and the value sent back in the OK result.
     */
    private String unit;

    // field / button views
    private AppCompatEditText unitView;
    private Button mButtonOk;
    private Button mButtonCancel;

    // custom fragment callback
    private OnFragmentInteractionListener mListener;

    // variables / control
    public DialogFragment rendererFragment;
    /**
     * Debounce flag, cleared by a timer after Globals.ANIMATION_DELAY ms rather than when the
     * input dialog closes.
     */
    public boolean isFragmentOpen = false;

    /* Required empty public constructor */
    public EditFieldSettingsNumericFragment() {}

    // see .newInstance documentation
    public static EditFieldSettingsNumericFragment newInstance(String unit) {
        EditFieldSettingsNumericFragment fragment = new EditFieldSettingsNumericFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UNIT, unit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments unit stays null, and setText(null) leaves the unit view empty.
        if (getArguments() != null) {
            unit = getArguments().getString(ARG_UNIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editfield_settings_numeric, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // hide title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // init unit view
        unitView = view.findViewById(R.id.unitViewValue);
        unitView.setText(unit);
        unitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // limit fragment callbacks
                if (isFragmentOpen)
                    return;
                isFragmentOpen = true;

                // get text input
                OField oField = new OField();
                oField.name = getResources().getString(R.string.numeric_unit);
                oField.fieldTextValue = unitView.getText().toString();
                oField.type = "text";
                oField.isMandatory = false;

                // display input fragment (special chars)
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The opening and closing parenthesis are handed to the input dialog through its
                // last argument; the numeric operations dialog passes null there instead.
                String special[] = new String[2];
                special[0] = "(";
                special[1] = ")";
                InputTextFragment inputTextFragment = InputTextFragment.newInstance("action_field_updatevalue",
                        getResources().getString(R.string.edit), "type_text_no_ocr", oField, special);
                // The input dialog targets the unit view, and OK reads the unit back from that
                // view's text.
                inputTextFragment.rendererView = unitView;
                inputTextFragment.show(fm, "InputTextFragment");

                // wait to reset isFragmentOpen
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() { isFragmentOpen = false; }
                }, Globals.ANIMATION_DELAY); // ms
            }
        });

        // update styles
        updateFieldStyle();

        // OK button
        mButtonOk = view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onClickButtonOk(); }
        });

        // Cancel button
        mButtonCancel = view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onClickButtonCancel(); }
        });

    }

    /**
     * Apply the theme-dependent indicator icon and tint to the unit view
     */
    public void updateFieldStyle() {

        // A missing preference counts as theme1. Any value other than theme1 or theme2 keeps the
        // theme1 color and icon from the initial assignments.
        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int resourceColor = R.color.color_action_theme1;
        int resourceIcon = R.drawable.ic_fieldindicator01_light;
        switch (theme) {
            case "theme1":
                resourceColor = R.color.color_action_theme1;
                resourceIcon = R.drawable.ic_fieldindicator01_light;
                break;
            case "theme2":
                resourceColor = R.color.color_action_theme2;
                resourceIcon = R.drawable.ic_fieldindicator01_dark;
                break;
        }

        // set color for compound drawable and text view
        Drawable drawableIcon = ResourcesCompat.getDrawable(this.getResources(), resourceIcon, null);
        Drawable drawableIconWrap = DrawableCompat.wrap(drawableIcon);
        Resources res = this.getResources();
        int colorTint = ResourcesCompat.getColor(res, resourceColor,null);
        // The wrapped drawable is tinted rather than the raw one, so DrawableCompat can apply the
        // tint across API levels.
        DrawableCompat.setTint(drawableIconWrap, colorTint);
        unitView.setCompoundDrawablesWithIntrinsicBounds(drawableIconWrap,null,null, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is sized in onStart because its window exists by then, and the sizing is
        // applied again on every start.
        Utils.setDialogSizeFromScreen(getDialog(), "default_size");
    }

    public void onClickButtonOk() {

        // save changed input
        if (!unitView.getText().equals(""))
            unit = unitView.getText().toString();

        // return data depending on context
        try {
            // The result holds only the unit key. rendererFragment is sent next to it so the host
            // can hand the value to the renderer that opened this dialog.
            JSONObject  result = new JSONObject();
            result.put("unit",unit);
            // After onDetach mListener is null, so nothing is reported, but dismiss below still
            // closes the dialog.
            if (mListener != null) {
                mListener.onFragmentInteractionEditFieldNumeric(rendererFragment, result);
            }
        } catch (JSONException jsonException) {
        }

        // close dialog
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the listener throws at once, so a missing host shows
        // up before any result is produced.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps results from going to an activity that no longer hosts this
        // fragment.
        mListener = null;
    }

    /**
     * Custom listener interface
     */
    public interface OnFragmentInteractionListener {

        /**
         * Return setting values to calling renderer
         *
         * @param fragment Renderer fragment the values are returned to
         * @param settings New values
         */
        void onFragmentInteractionEditFieldNumeric(DialogFragment fragment, JSONObject settings);

    }

}
