/*
 * Lets the user pick a maximum star count for a rating field in a dialog and hands the choice back
 * to the host activity. newInstance stores the starting count in the arguments and onCreate reads
 * it into maxStars. onViewCreated wires a seek bar whose progress is the count minus one, so
 * maxStars follows each move of the bar. OK wraps maxStars in a JSON object and passes it, with
 * rendererFragment, to the activity captured in onAttach. Both buttons then close the dialog, and
 * a host that does not implement OnFragmentInteractionListener makes attaching fail.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.R;
import com.bravitra.data7.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * EditRecord Field Rating fragment
 *
 */

public class EditFieldSettingsRatingFragment extends DialogFragment {

    // Log tag
    private static final String TAG = "EFSettingsRatingF";

    // Access point to the parent activity
    private OnFragmentInteractionListener mListener;

    // View components
    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private Button mButtonOk;
    private Button mButtonCancel;
    private TextView maxViewValue;
    private SeekBar maxSeekBarValue;

    // Parameters
    private int maxStars;

    // The fragment which created this fragment
    public DialogFragment rendererFragment;

    // Arguments
    private static final String ARG_MAX = "maxStars";

    public EditFieldSettingsRatingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this instead of the constructor: the count travels in the arguments bundle, which the
     * framework keeps when it recreates the fragment.
     */
    public static EditFieldSettingsRatingFragment newInstance(int maxStars) {
        EditFieldSettingsRatingFragment fragment = new EditFieldSettingsRatingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAX, maxStars);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.maxStars = getArguments().getInt(ARG_MAX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_editfield_settings_rating, container, false);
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
        mTextViewTitle.setText(getString(R.string.editfield_rating_title));

        maxViewValue = view.findViewById(R.id.maxViewValue);
        maxSeekBarValue = view.findViewById(R.id.maxSeekBarValue);
        maxSeekBarValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress starts at 0, so the lowest bar position means one star; progress 4
                // gives 5 stars.
                maxStars = progress + 1;
                maxViewValue.setText(Integer.toString(maxStars));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Set max value
        if(maxStars < 1) maxStars = 5;
        // A value below 1, such as a missing argument (0), is replaced by 5 just above. The
        // listener is attached first so that this call updates maxStars and maxViewValue through
        // onProgressChanged when it moves the bar.
        maxSeekBarValue.setProgress(maxStars - 1);
        // Set directly because setProgress does not call the listener when the progress is
        // unchanged, for example a count of 1 on a bar already at 0, which would leave the label
        // unset.
        maxViewValue.setText(Integer.toString(maxStars));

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

    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.setDialogSizeFromScreen(getDialog(), "default_size");
    }

    public void onClickButtonOk() {
        try {
            JSONObject settings = new JSONObject();
            // The count is sent as a decimal string, for example "5", not as a JSON number.
            settings.put("max_stars", Integer.toString(maxStars));
            // Notify the interface
            if (mListener != null)
                mListener.onFragmentInteractionEditFieldRating(rendererFragment, settings);
        } catch (JSONException ignored) {}
        // Dismisses even when the JSON put failed or no listener is attached, so OK always closes
        // the dialog.
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity is the only receiver of the result; a context without the interface
        // throws here instead of losing the result later.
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
        // Cleared so the dialog keeps no reference to a detached activity; onClickButtonOk checks
        // for null before calling it.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host activity; fragment is the rendererFragment value and settings
         * holds the single key "max_stars".
         */
        void onFragmentInteractionEditFieldRating(DialogFragment fragment, JSONObject settings);
    }

}
