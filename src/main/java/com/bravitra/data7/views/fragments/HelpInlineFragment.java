package com.bravitra.data7.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.R;
import com.bravitra.data7.utils.Utils;

/**
 * Dialog showing a help title and message, with a button that closes it. It sends nothing back,
 * so the host needs no listener.
 */
public class HelpInlineFragment extends DialogFragment {

    private static final String TAG = "HelpInlineF";

    // the fragment initialization parameters
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    private String title;
    private String message;

    private TextView mTextViewTitle;
    private TextView mTextViewMessage;
    private Button mButtonDismiss;

    public static HelpInlineFragment newInstance(String title, String message) {
        HelpInlineFragment fragment = new HelpInlineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    // Mandatory empty constructor for the fragment manager to
    // instantiate the fragment (e.g. upon screen orientation
    // changes).
    public HelpInlineFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            message = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_help_inline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No title bar here; the title is shown in the layout instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mTextViewTitle = view.findViewById(R.id.dlgHelpTitle);
        mTextViewTitle.setText(title);

        mTextViewMessage = view.findViewById(R.id.dlgHelpMessage);
        mTextViewMessage.setText(message);

        mButtonDismiss = view.findViewById(R.id.dlgHelpDismiss);
        mButtonDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // set size of dialog from screen size
        Utils.setDialogSizeFromScreen(getDialog(), "default_size");
    }

}
