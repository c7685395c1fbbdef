/*
 * Lets the user choose how many lines a text area field displays and returns the number to the
 * host activity. The starting count comes from the arguments bundle set by newInstance and read in
 * onCreate. In onViewCreated a seek bar is bound so that its progress plus one is always written
 * to lines and to the label beside it. OK puts lines into a JSON object and passes it, with
 * rendererFragment, to the activity captured in onAttach; both buttons close the dialog.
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
 * EditRecord Field TextArea fragment
 *
 */

public class EditFieldSettingsTextAreaFragment extends DialogFragment {

    // Log tag
    private static final String TAG = "EditFOptTextAreaF";

    // Access point to the parent activity
    private OnFragmentInteractionListener mListener;

    // View components
    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private Button mButtonOk;
    private Button mButtonCancel;

    private TextView linesViewValue;
    private SeekBar linesSeekBarValue;

    // Parameters
    private int lines;

    // The fragment which created this fragment
    public DialogFragment rendererFragment;

    // Arguments
    private static final String ARG_LINES = "lines";

    public EditFieldSettingsTextAreaFragment() {
        // Required empty public constructor
    }

    /**
     * The count is kept in the arguments bundle so it survives the framework recreating the
     * fragment.
     */
    public static EditFieldSettingsTextAreaFragment newInstance(int lines) {
        EditFieldSettingsTextAreaFragment fragment = new EditFieldSettingsTextAreaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LINES, lines);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.lines = getArguments().getInt(ARG_LINES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_editfield_settings_textarea, container, false);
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
        mTextViewTitle.setText(getString(R.string.editfield_textarea_title));

        linesViewValue = view.findViewById(R.id.linesViewValue);

        linesSeekBarValue = view.findViewById(R.id.linesSeekBarValue);
        linesSeekBarValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 means one line; moving the bar to progress 7 sets lines to 8 and
                // shows "8".
                lines = progress + 1;
                linesViewValue.setText(Integer.toString(lines));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Set lines value
        if(lines == -1) lines = 5;
        // Only -1 is replaced by the default of 5 above; any other value goes straight to the bar,
        // whose position is the count minus one, so 5 lines puts it at progress 4.
        linesSeekBarValue.setProgress(lines - 1);
        // Written directly because setProgress skips the listener when the progress does not
        // change, as with 1 line on a bar already at 0.
        linesViewValue.setText(Integer.toString(lines));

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
            // Stored as a JSON number, unlike the rating dialog, which sends its count as a
            // string.
            settings.put("displayed_lines", lines);
            // Notify the interface
            if (mListener != null)
                mListener.onFragmentInteractionEditFieldTextArea(rendererFragment, settings);
        } catch (JSONException ignored) {}
        // Reached after success, after a JSON failure and when no listener is attached, so OK
        // always closes the dialog.
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Without this interface the result would have nowhere to go, so attaching to any other
        // context throws.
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
        // Dropped on detach so a click arriving afterwards skips the callback instead of reaching
        // a detached activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * Called by the host's implementation with the rendererFragment value and settings holding
         * "displayed_lines".
         */
        void onFragmentInteractionEditFieldTextArea(DialogFragment fragment, JSONObject settings);
    }

}
