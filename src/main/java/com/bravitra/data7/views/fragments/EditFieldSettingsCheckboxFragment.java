/*
 * Shows a dialog for editing the two texts a checkbox field stores for its checked and unchecked
 * states, with a button that swaps them. The starting texts come from the arguments and fill two
 * edit texts; tapping one opens InputTextFragment with a temporary OField and hands it that edit
 * text as rendererView. TextWatchers copy every change, passed through Utils.formatStringForValue,
 * into the checked and unchecked fields, and Ok sends those fields as JSON keyed "1" and "0" along
 * with rendererFragment to the host activity, which must implement the listener.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

/** Fragment used to edit the checked / unchecked values of a checkbox field */
public class EditFieldSettingsCheckboxFragment extends DialogFragment {

    private static final String TAG = "EditFieldOptCheckboxF";

    /**
     * Mirrors of the two edit texts; Ok reads these fields, not the views, so they must be kept in
     * step by the watchers.
     */
    private String checked, unchecked;

    // Views
    private Button mButtonSwitch;
    private Button mButtonOk;
    private Button mButtonCancel;
    private AppCompatEditText checkedViewValue;
    private AppCompatEditText uncheckedViewValue;
    /**
     * Set by the caller and handed back unchanged to the listener on Ok.
     */
    public DialogFragment rendererFragment;
    /**
     * Set by a tap on either value and cleared Globals.ANIMATION_DELAY later, so a quick second
     * tap cannot open a second input dialog.
     */
    public boolean isFragmentOpen = false;

    // Listener
    private OnFragmentInteractionListener mListener;

    private static final String ARG_CHECKED = "checked";
    private static final String ARG_UNCHECKED = "unchecked";

    public EditFieldSettingsCheckboxFragment() { }

    /**
     * Values go through the argument Bundle so they survive recreation of the fragment.
     */
    public static EditFieldSettingsCheckboxFragment newInstance(String checked, String unchecked) {
        EditFieldSettingsCheckboxFragment fragment = new EditFieldSettingsCheckboxFragment();

        Bundle args = new Bundle();
        args.putString(ARG_CHECKED, checked);
        args.putString(ARG_UNCHECKED, unchecked);
        fragment.setArguments(args);

        return fragment;
    }

    /** ----------------------------------------------------------------------------------------------------------------------------
     Fields interaction with the activity
     --------------------------------------------------------------------------------------------------------------------------- */

    // Interface that will allow the mainActivity (or whatever container activity) to implement actions
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionEditFieldCheckbox(DialogFragment dialogFragment, JSONObject fieldSettingsJSON);
    }

    // attach the "OnFragmentInteractionListener" that must be implemented in the MainActivity to allow interaction with the Activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without the listener the result has nowhere to go, so attaching to such a context
        // throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (EditFieldSettingsCheckboxFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    // detach the listener
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onClickButtonOk, which checks for null, stops calling the activity after
        // detach.
        mListener = null;
    }

    /** ----------------------------------------------------------------------------------------------------------------------------
     Launching display methods
     use onViewCreated() instead if you need to change views content
     --------------------------------------------------------------------------------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both texts stay null.
        if (getArguments() != null) {
            checked = getArguments().getString(ARG_CHECKED);
            unchecked = getArguments().getString(ARG_UNCHECKED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate  layout
        return inflater.inflate(R.layout.fragment_editfield_settings_checkbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Views
        checkedViewValue = (AppCompatEditText) view.findViewById(R.id.checkboxCheckedValue);
        // The text is set before the watcher is added, so the starting value is not reformatted
        // and checked keeps the raw argument until the user edits it.
        checkedViewValue.setText(checked);
        checkedViewValue.addTextChangedListener(textWatcherChecked);
        checkedViewValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Don't do anything if another spinner is already open
                if (isFragmentOpen) { return;} else { isFragmentOpen = true; }

                // New fragment
                OField fragment_field_FIELD = new OField();
                // The OField only carries the label, current text, type and mandatory flag to the
                // input dialog; it is not stored anywhere here.
                fragment_field_FIELD.name = EditFieldSettingsCheckboxFragment.this.getResources().getString(R.string.checkbox_checked);
                fragment_field_FIELD.fieldTextValue = checkedViewValue.getText().toString();
                fragment_field_FIELD.type = "text";
                fragment_field_FIELD.isMandatory = true;

                // Launch fragment to change the field
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Opens the text input in "type_text_no_ocr" mode with no further argument.
                InputTextFragment dialogFragment = InputTextFragment.newInstance(
                        "action_field_updatevalue",
                        getResources().getString(R.string.edit),
                        "type_text_no_ocr",
                        fragment_field_FIELD,
                        null
                );
                // The input dialog is handed the edit text itself; any text it sets there reaches
                // checked through textWatcherChecked.
                dialogFragment.rendererView = checkedViewValue;
                dialogFragment.show(fragmentManager, "InputTextFragment");

                // Avoid having multiple spinner opened
                final Handler handler = new Handler();
                // The flag is cleared after a fixed delay, not when the input dialog closes, so
                // taps are only blocked during that delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isFragmentOpen = false;
                    }
                }, Globals.ANIMATION_DELAY);
            }
        });

        // Same pattern as the checked value, but bound to unchecked and its own watcher.
        uncheckedViewValue = (AppCompatEditText) view.findViewById(R.id.checkboxUncheckedValue);
        uncheckedViewValue.setText(unchecked);
        uncheckedViewValue.addTextChangedListener(textWatcherUnchecked);
        uncheckedViewValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Don't do anything if another spinner is already open
                if (isFragmentOpen) { return;} else { isFragmentOpen = true; }

                // New fragment
                OField fragment_field_FIELD = new OField();
                // Label for the unchecked value in the input dialog.
                fragment_field_FIELD.name = EditFieldSettingsCheckboxFragment.this.getResources().getString(R.string.checkbox_unchecked);
                fragment_field_FIELD.fieldTextValue = uncheckedViewValue.getText().toString();
                fragment_field_FIELD.type = "text";
                fragment_field_FIELD.isMandatory = true;

                // Launch fragment to change the field
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                InputTextFragment dialogFragment = InputTextFragment.newInstance(
                        "action_field_updatevalue",
                        getResources().getString(R.string.edit),
                        "type_text_no_ocr",
                        fragment_field_FIELD,
                        null
                );
                // Changes made through this edit text reach unchecked via textWatcherUnchecked.
                dialogFragment.rendererView = uncheckedViewValue;
                dialogFragment.show(fragmentManager, "InputTextFragment");

                // Avoid having multiple spinner opened
                final Handler handler = new Handler();
                // Shares isFragmentOpen with the checked field, so a tap on either blocks both for
                // the delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isFragmentOpen = false;
                    }
                }, Globals.ANIMATION_DELAY);

            }
        });

        // Called only after both edit texts are found, because it sets an icon on each.
        updateFieldStyle();

        // Button "Switch", "Ok" & "Cancel"
        mButtonSwitch = (Button) view.findViewById(R.id.buttonSwitch);
        mButtonSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSwitch();
            }
        });
        mButtonOk = (Button) view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonOk();
            }
        });
        mButtonCancel = (Button) view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });
    }

    public void updateFieldStyle() {
        // "theme2" selects the dark icon and its action color; "theme1" and any unknown value fall
        // to the light icon and theme1 color.
        String theme = MainStatic.sharedPreferences.getString("prefs_theme",  "theme1");
        int drawableResID;
        int colorTintID;
        switch (theme){
            case "theme2":
                drawableResID = R.drawable.ic_fieldindicator01_dark;
                colorTintID = R.color.color_action_theme2;
                break;
            case "theme1":
            default:
                drawableResID = R.drawable.ic_fieldindicator01_light;
                colorTintID = R.color.color_action_theme1;
        }
        Drawable buttonDrawable = ResourcesCompat.getDrawable(getResources(), drawableResID, null);
        // The tint is applied to the wrapped drawable, and the drawable passed to the views below
        // is buttonDrawable.
        Drawable wrappedDrawable = DrawableCompat.wrap(buttonDrawable);
        DrawableCompat.setTint(wrappedDrawable, ResourcesCompat.getColor(getResources(), colorTintID, null));
        // The same drawable object is set as the left icon of both edit texts.
        checkedViewValue.setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);
        uncheckedViewValue.setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);
    }

    /** ----------------------------------------------------------------------------------------------------------------------------
     Events
     --------------------------------------------------------------------------------------------------------------------------- */
    private TextWatcher textWatcherChecked = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {
            // Only the field is reformatted; the text shown in the edit text is left as typed.
            checked = Utils.formatStringForValue(s.toString(), true);
        }
    };

    private TextWatcher textWatcherUnchecked = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {
            // Same as above for the unchecked value.
            unchecked = Utils.formatStringForValue(s.toString(), true);
        }
    };

    // Adapting pop-up window size to screen
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the dialog is sized again each time it becomes visible.
        Utils.setDialogSizeFromScreen(getDialog(), "default_size");
    }

    /** ----------------------------------------------------------------------------------------------------------------------------
     UI Actions
     --------------------------------------------------------------------------------------------------------------------------- */
    // Button Switch
    public void onClickButtonSwitch() {
        // Swaps the fields through a temporary variable; the setText calls below then fire both
        // watchers, which run formatStringForValue on the swapped values.
        String temp = checked;
        checked = unchecked;
        unchecked = temp;

        checkedViewValue.setText(checked);
        uncheckedViewValue.setText(unchecked);
    }

    // Button Ok
    public void onClickButtonOk() {
        try {
            JSONObject jsonSettings = new JSONObject();
            // "1" holds the checked text and "0" the unchecked one; with "Yes" and "No" the result
            // is {"1":"Yes","0":"No"}.
            jsonSettings.put("1", checked);
            jsonSettings.put("0", unchecked);

            // Send actions to listener (to mainActivity)
            if (mListener != null) {
                // Sends rendererFragment, not this dialog, as the first argument.
                mListener.onFragmentInteractionEditFieldCheckbox(rendererFragment, jsonSettings);
            }
        } catch (JSONException ignored) { }

        // Runs even if the JSON could not be built or no listener is attached, so the dialog
        // always closes.
        dismiss();
    }

    // Button Cancel
    public void onClickButtonCancel() {
        // Closes without calling the listener, so edits made here are dropped.
        dismiss();
    }
}
