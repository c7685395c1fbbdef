/*
 * Edits the lower and upper year limits of a year field in a dialog and returns them as whole
 * numbers to the host activity. Each limit sits in a read-only style text box; tapping it opens an
 * InputTextFragment for numeric input and gives it that box as rendererView. A shared
 * isFragmentOpen flag, cleared after Globals.ANIMATION_DELAY, lets only one such editor open per
 * tap burst. updateFieldStyle picks a bullet icon and tint from the theme saved in preferences. OK
 * parses both boxes, puts them in ascending order and passes them with rendererFragment to the
 * activity captured in onAttach.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.util.Objects;

/**
 * EditRecord Field Year fragment
 *
 */

public class EditFieldSettingsYearFragment extends DialogFragment {

    // Log tag
    private static final String TAG = "EditFieldOptionsYearF";

    // Access point to the parent activity
    private OnFragmentInteractionListener mListener;

    // View components
    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private Button mButtonOk;
    private Button mButtonCancel;
    private AppCompatEditText minViewValue;
    private AppCompatEditText maxViewValue;

    // Parameters
    private String min;
    /**
     * Limits as given to newInstance; they only fill the text boxes once, after which the boxes
     * hold the current values read by onClickButtonOk.
     */
    private String max;

    // The fragment which created this fragment
    public DialogFragment rendererFragment;

    // Arguments
    private static final String ARG_MIN = "min";
    private static final String ARG_MAX = "max";

    /**
     * Shared by both limit boxes, so a tap on one also blocks the other until the delay below
     * clears the flag.
     */
    public boolean isFragmentOpen=false;

    public EditFieldSettingsYearFragment() {
        // Required empty public constructor
    }

    /**
     * Both limits are kept as strings in the arguments bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static EditFieldSettingsYearFragment newInstance(String min, String max) {
        EditFieldSettingsYearFragment fragment = new EditFieldSettingsYearFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MIN, min);
        args.putString(ARG_MAX, max);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.min = getArguments().getString(ARG_MIN);
            this.max = getArguments().getString(ARG_MAX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_editfield_settings_year, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Make dialog a bit more fancy =)
        Objects.requireNonNull(getDialog())
                .getWindow()
                .requestFeature(Window.FEATURE_NO_TITLE);

        // Title of this fragment
        mTextViewTitle = Objects.requireNonNull(getView()).findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(getString(R.string.editfield_year_title));

        minViewValue = view.findViewById(R.id.minViewValue);
        minViewValue.setText(min);
        minViewValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores repeated taps while a previous editor is still opening, so a double tap
                // does not stack two input dialogs.
                if (isFragmentOpen) {
                    return;
                }

                isFragmentOpen=true;
                // Describes the lower limit as a mandatory numeric field, prefilled with the text
                // currently in the box.
                OField field = new OField();
                field.name = getResources().getString(R.string.year_limit_min);
                field.fieldNumericValue = minViewValue.getText().toString();
                field.type = "numeric";
                field.isMandatory = true;
                FragmentManager fm = getActivity().getSupportFragmentManager();
                InputTextFragment frag = InputTextFragment.newInstance("action_field_updatevalue",
                        getResources().getString(R.string.edit), "type_numeric", field, null);
                // The editor gets the box itself as rendererView, so the value entered there is
                // tied to this box and not to the field object.
                frag.rendererView = minViewValue;
                frag.show(fm, "InputTextFragment");


                // The flag is released by time, not by the editor closing, so a tap after the
                // delay can open another editor.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isFragmentOpen=false;
                    }
                }, Globals.ANIMATION_DELAY);



            }
        });

        maxViewValue = view.findViewById(R.id.maxViewValue);
        maxViewValue.setText(max);
        maxViewValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard and flag as the lower limit box.
                if (isFragmentOpen) {
                    return;
                }
                isFragmentOpen=true;

                // Same setup as the lower limit, with the upper limit label and current text.
                OField field = new OField();
                field.name = getResources().getString(R.string.year_limit_max);
                field.fieldNumericValue = maxViewValue.getText().toString();
                field.type = "numeric";
                field.isMandatory = true;
                FragmentManager fm = getActivity().getSupportFragmentManager();
                InputTextFragment frag = InputTextFragment.newInstance("action_field_updatevalue",
                        getResources().getString(R.string.edit), "type_numeric", field, null);
                frag.rendererView = maxViewValue;
                frag.show(fm, "InputTextFragment");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isFragmentOpen=false;
                    }
                }, Globals.ANIMATION_DELAY);

            }
        });


        mButtonOk = view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                onClickButtonOk();
            }
        });

        mButtonCancel = view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                onClickButtonCancel();
            }
        });

        // Called last because it sets icons on both limit boxes, which must have been looked up
        // first.
        updateFieldStyle();

    }

    /**
     * Puts the same tinted bullet icon at the start of both limit boxes, chosen by the
     * "prefs_theme" preference, which is "theme1" when unset.
     */
    public void  updateFieldStyle(){

        //Icon changes according to theme
        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        Drawable bulletIcon = null;

        // Every branch assigns bulletIcon, so the boxes never get a null icon from this switch.
        switch (theme){

            case "theme1":
            // Any theme name other than "theme2" gets the light icon with the theme1 action color.
            default:{

                //prepare icon bullet
                bulletIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_fieldindicator01_light, null);
                //tint icon to the theme main color
                DrawableCompat.setTint(
                        DrawableCompat.wrap(bulletIcon),
                        ResourcesCompat.getColor(getResources(), R.color.color_action_theme1, null));
                break;

            }


            // The dark icon is tinted with the theme2 action color.
            case "theme2":{

                //prepare icon bullet
                bulletIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_fieldindicator01_dark, null);
                //tint icon to the theme main color
                DrawableCompat.setTint(
                        DrawableCompat.wrap(bulletIcon),
                        ResourcesCompat.getColor(getResources(), R.color.color_action_theme2, null));
                break;

            }

        }


        // Both boxes share one wrapped drawable, so both show the same icon and tint.
        minViewValue.setCompoundDrawablesWithIntrinsicBounds(bulletIcon, null, null, null);
        maxViewValue.setCompoundDrawablesWithIntrinsicBounds(bulletIcon, null, null, null);


    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the "wrap_size" preset where the other field settings dialogs use "default_size".
        Utils.setDialogSizeFromScreen(getDialog(), "wrap_size");
    }

    public void onClickButtonOk() {
        // Tracks which box is being parsed, so the error appears on the box whose text failed.
        AppCompatEditText parsedView = minViewValue;
        try {
            // Text that is no whole year ("1999.5") makes parseInt throw: nothing is sent.
            int minValue = Integer.parseInt(minViewValue.getText().toString());
            parsedView = maxViewValue;
            int maxValue = Integer.parseInt(maxViewValue.getText().toString());
            // Swaps the limits without a temporary, so the JSON always has min not above max; min
            // 2020 and max 1990 become 4010, then max 4010 − 1990 = 2020, then min 4010 − 2020 =
            // 1990. Int wraparound cancels out, so large values swap correctly too.
            if(minValue > maxValue) {
                minValue = minValue + maxValue;
                maxValue = minValue - maxValue;
                minValue = minValue - maxValue;
            }
            // The limits go out as JSON numbers under "min" and "max".
            JSONObject options = new JSONObject();
            options.put("min", minValue);
            options.put("max", maxValue);
            // Notify the interface
            if (mListener != null)
                mListener.onFragmentInteractionEditFieldYear(rendererFragment, options);
        } catch (JSONException ignored) {
        } catch (NumberFormatException e) {
            // Keeps the dialog open so that the empty or invalid limit can be corrected.
            parsedView.setError(getString(R.string.db_field_mandatory_message));
            parsedView.requestFocus();
            return;
        }
        // Dismissed after success or a JSON failure; a limit that is no whole number keeps
        // the dialog open.
        dismiss();
    }

    public void onClickButtonCancel() {
        // Closes without calling the listener, so the host keeps its previous limits.
        dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement the interface or attaching throws, because it is the
        // only receiver of the limits.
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
        // Cleared so the dialog holds no reference to a detached activity; onClickButtonOk checks
        // for null.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host activity; fragment is rendererFragment and settings holds
         * integer "min" and "max" with min not above max.
         */
        void onFragmentInteractionEditFieldYear(DialogFragment fragment, JSONObject settings);
    }

}
