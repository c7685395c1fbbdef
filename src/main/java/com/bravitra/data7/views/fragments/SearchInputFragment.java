package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.R;
import com.bravitra.data7.utils.Utils;

/**
 **************************************************************************************************
 * Class SearchInputFragment.
 *
 * Dialog to enter a search value.
 *
 * The value is sent to the host activity, which must implement the
 * OnFragmentInteractionListener interface.
 *
 **************************************************************************************************
 *
 */
public class SearchInputFragment extends DialogFragment {

    // TAG who displays the name of the current class
    private static final String TAG = SearchInputFragment.class.getSimpleName();

    /**
     * searchValue holds the text captured when Ok is pressed.
     */
    private String searchValue;
    private EditText viewSearchValue;


    //buttons
    private ImageView buttonClearText;
    private Button mButtonCancel;
    private Button mButtonOk;

    // The Listener which communicates with activity
    private OnFragmentInteractionListener mListener;


    //=========================================================================
    // STATIC METHODS
    //=========================================================================
    /**
     * Method newInstance.
     *
     * @return  SearchInput Fragment
     *
     */
    public static SearchInputFragment newInstance() {

        SearchInputFragment fragment = new SearchInputFragment();

        return fragment;

    }


    //=========================================================================
    // CALLBACKS
    //=========================================================================
    /**
     * Method onCreate.
     *
     * @param savedInstanceState : a bundle given to the previous fragment.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Method onCreateView.
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     *
     * @return View
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.fragment_input_search,
                container, false);

    }

    /**
     * Method onViewCreated.
     *
     * @param view View
     * @param savedInstanceState Bundle
     *
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        //-----------------------------
        // remove title
        //-----------------------------
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //-----------------------------
        // EditText
        //-----------------------------
        // Get field from view
        viewSearchValue = view.findViewById(R.id.viewSearchValue);
        // The field starts empty every time the view is created.
        viewSearchValue.setText("");

        // listener input keyboard
        viewSearchValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // if key = enter
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && event.getAction() == KeyEvent.ACTION_DOWN)
                        || (actionId == EditorInfo.IME_ACTION_DONE))
                {

                    onClickButtonOk();

                }

                // Returning false leaves the action unconsumed by this listener.
                return false;

            }

        });

        //-----------------------------
        // Buttons
        //-----------------------------
        // clear text
        buttonClearText = view.findViewById(R.id.buttonClearText);
        buttonClearText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This clears only the field; the dialog stays open and nothing is sent.
                viewSearchValue.setText("");
            }

        });

        mButtonOk = view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickButtonOk();
            }

        });

        mButtonCancel = view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickButtonCancel();
            }

        });

        // Show soft keyboard automatically and request focus to field
        viewSearchValue.requestFocus();

        // Open keyboard automaticly
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is shown forcibly. Ok and Cancel both hide it again before dismissing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    /**
     * Method onStart.
     *
     */
    @Override
    public void onStart() {

        super.onStart();

        // Wrap Dialog to Screen
        Utils.setDialogSizeFromScreen(this.getDialog(), "wrap_size");

    }

    /**
     * Method onCancel.
     *
     * @param dialog DialogInterface
     *
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        // close keyboard when closed with Back or by touching outside
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewSearchValue.getWindowToken(), 0);

        super.onCancel(dialog);

    }


    //=========================================================================
    // CUSTOM METHODS
    //=========================================================================
    /**
     * Method onClickButtonOk.
     *
     */
    public void onClickButtonOk() {

        // close keyboard
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden before dismiss, while the field's window token is still valid.
        imm.hideSoftInputFromWindow(viewSearchValue.getWindowToken(), 0);

        // search value
        searchValue = viewSearchValue.getText().toString();

        // send value
        if (searchValue != null && !searchValue.equals("")) {
            // The value reaches the host only while the fragment is attached; mListener is null
            // after onDetach.
            if (mListener != null) mListener.onFragmentInteractionSearchInput(searchValue);
        }

        // close dialog
        dismiss();

    }

    /**
     * Method onClickButtonCancel.
     *
     */
    public void onClickButtonCancel() {

        // close keyboard
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before dismiss, while the window token is still valid. Cancel
        // sends nothing to the host.
        imm.hideSoftInputFromWindow(viewSearchValue.getWindowToken(), 0);

        // close dialog
        dismiss();

    }


    //=========================================================================
    // INTERFACE CALLBACKS COMMUNICATION
    //=========================================================================
    /**
     * Method onAttach.
     *
     * @param context Context
     *
     */
    @Override
    public void onAttach(Context context) {

        // The host must implement the listener, or attaching throws.
        super.onAttach(context);

        // verify that the attached activity implements the listening interface
        if (context instanceof OnFragmentInteractionListener)

            mListener = (OnFragmentInteractionListener) context;

        else {

            // if not, we throw an exception via the generic "RuntimeException"
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");

        }

    }

    /**
     * Method onDetach.
     *
     */
    @Override
    public void onDetach() {

        super.onDetach();

        // The reference is cleared on detach, so the fragment does not keep the activity alive.
        mListener = null;

    }

    /**
     * Interface OnFragmentInteractionListener, implemented by the host activity
     * to receive the search value.
     *
     */
    public interface OnFragmentInteractionListener {

        /**
         * Receives the text exactly as typed.
         */
        void onFragmentInteractionSearchInput(String userValue);

    }

}
