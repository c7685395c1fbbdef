package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Utils;

/**
 * Dialog where a value (name, text, number, unit, file name...) is typed.
 *
 * The type chooses the keyboard: "type_text" and "type_text_no_ocr" (one line), "type_textarea"
 * (several lines) and "type_numeric" (a decimal number, returned with a dot). "type_text" and
 * "type_textarea" also show a camera button that asks the host for OCR.
 *
 * The characters given in specialChars are refused while typing. OK hands the value to the host
 * with the action and the caller's rendererFragment and rendererView, so the host knows where the
 * value goes.
 */
public class InputTextFragment extends DialogFragment {

    private static final String TAG = "InputTextF";

    private static final String TYPE_TEXT = "type_text";
    private static final String TYPE_TEXT_NO_OCR = "type_text_no_ocr";
    private static final String TYPE_TEXTAREA = "type_textarea";
    private static final String TYPE_NUMERIC = "type_numeric";

    // the fragment initialization parameters
    private static final String ARG_ACTION = "action";
    private static final String ARG_TITLE = "title";
    private static final String ARG_TYPE = "type";
    private static final String ARG_FIELD = "field";
    private static final String ARG_SPECIAL_CHARS = "special_chars";

    /**
     * Set by the caller after newInstance; they are not part of the arguments. Both are returned
     * as is with the value.
     */
    public View rendererView;
    public DialogFragment rendererFragment;

    private String action;
    private String title;
    private String inputType;
    private OField DATA_FIELD;
    private String[] forbiddenChars;

    // true once the filter has dropped a forbidden character, until the error is shown
    private boolean isCharRefused = false;

    private TextView mTextViewTitle;
    private TextView mTextViewName;
    private EditText mInputValue;
    private ImageButton mButtonCamera;
    private ProgressBar mProgressOCR;
    private Button mButtonCancel;
    private Button mButtonOk;

    private OnFragmentInteractionListener mListener;

    /**
     * Packs the inputs into the arguments. specialChars lists the characters refused in the value;
     * null means none.
     */
    public static InputTextFragment newInstance(String action, String title, String inputType, OField field, String[] specialChars) {
        InputTextFragment fragment = new InputTextFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TYPE, inputType);
        args.putParcelable(ARG_FIELD, field);
        args.putStringArray(ARG_SPECIAL_CHARS, specialChars);
        fragment.setArguments(args);
        return fragment;
    }

    // Mandatory empty constructor for the fragment manager to
    // instantiate the fragment (e.g. upon screen orientation
    // changes).
    public InputTextFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            action = getArguments().getString(ARG_ACTION);
            title = getArguments().getString(ARG_TITLE);
            inputType = getArguments().getString(ARG_TYPE);
            DATA_FIELD = getArguments().getParcelable(ARG_FIELD);
            forbiddenChars = getArguments().getStringArray(ARG_SPECIAL_CHARS);
        }
        if (inputType == null) inputType = TYPE_TEXT_NO_OCR;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_input_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No title bar here; the title is shown in the layout instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mTextViewTitle = view.findViewById(R.id.dlgInputTextTitle);
        mTextViewTitle.setText(title);

        // The field name is the label of the value; callers without a name pass "".
        mTextViewName = view.findViewById(R.id.dlgInputTextName);
        if (DATA_FIELD != null && DATA_FIELD.name != null && !DATA_FIELD.name.equals("")) {
            mTextViewName.setText(DATA_FIELD.name);
        } else {
            mTextViewName.setVisibility(View.GONE);
        }

        mInputValue = view.findViewById(R.id.dlgInputTextValue);
        switch (inputType) {
            case TYPE_TEXTAREA:
                mInputValue.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                mInputValue.setSingleLine(false);
                mInputValue.setMinLines(4);
                mInputValue.setMaxLines(10);
                mInputValue.setGravity(Gravity.TOP | Gravity.START);
                break;
            case TYPE_NUMERIC:
                mInputValue.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                mInputValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            default:
                mInputValue.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                mInputValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
        }

        // The filter is set before the text, so a starting value loses its forbidden characters too.
        if (forbiddenChars != null && forbiddenChars.length > 0) {
            mInputValue.setFilters(new InputFilter[]{forbiddenCharsFilter});
        }

        // Starting value, from the member matching the field type. In mass edit of a multi-value
        // field the current values differ, so the dialog starts empty.
        String value = null;
        if (DATA_FIELD != null && !DATA_FIELD.isMassEditMultiValue) {
            if (OField.FIELD_TYPE_TEXTAREA.equals(DATA_FIELD.type)) {
                value = DATA_FIELD.fieldTextAreaValue;
            } else if (OField.FIELD_TYPE_NUMERIC.equals(DATA_FIELD.type)) {
                value = DATA_FIELD.fieldNumericValue;
            } else {
                value = DATA_FIELD.fieldTextValue;
            }
        }
        mInputValue.setText(value == null ? "" : value);
        mInputValue.setSelection(mInputValue.getText().length());
        mInputValue.addTextChangedListener(textWatcher);

        // Enter or Done validates, except in a text area where Enter starts a new line.
        mInputValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (inputType.equals(TYPE_TEXTAREA)) return false;
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mButtonOk.isEnabled()
                            && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) onClickButtonOk();
                    return true;
                }
                return false;
            }
        });

        // OCR camera, only for the types that allow it
        mProgressOCR = view.findViewById(R.id.dlgInputTextOcrProgress);
        mProgressOCR.setVisibility(View.GONE);
        mButtonCamera = view.findViewById(R.id.dlgInputTextCamera);
        if (inputType.equals(TYPE_TEXT) || inputType.equals(TYPE_TEXTAREA)) {
            mButtonCamera.setVisibility(View.VISIBLE);
        } else {
            mButtonCamera.setVisibility(View.GONE);
        }
        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonCamera();
            }
        });

        mButtonOk = view.findViewById(R.id.dlgInputTextOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonOk();
            }
        });

        mButtonCancel = view.findViewById(R.id.dlgInputTextCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });

        updateValidity();

        // Show soft keyboard automatically and request focus to field
        mInputValue.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onStart() {
        super.onStart();

        // set size of dialog from screen size
        Utils.setDialogSizeFromScreen(getDialog(), "default_size");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        hideKeyboard();
    }

    /**
     * Drops the forbidden characters from what is typed or pasted, and flags the refusal so the
     * error is shown.
     */
    private final InputFilter forbiddenCharsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String typed = source.subSequence(start, end).toString();
            String kept = typed;
            for (String forbidden : forbiddenChars) {
                if (forbidden != null && !forbidden.equals("")) kept = kept.replace(forbidden, "");
            }
            if (kept.equals(typed)) return null;
            isCharRefused = true;
            if (mInputValue != null) mInputValue.setError(getForbiddenCharsMessage());
            return kept;
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            updateValidity();
        }
    };

    private String getForbiddenCharsMessage() {
        StringBuilder chars = new StringBuilder();
        for (String forbidden : forbiddenChars) {
            if (forbidden == null) continue;
            if (chars.length() > 0) chars.append(" ");
            chars.append(forbidden);
        }
        return String.format(getString(R.string.dlg_input_forbidden_chars), chars.toString());
    }

    /**
     * Shows the error of the current value and enables OK only for a valid one: a mandatory field
     * needs a value, and a numeric value must read as a number.
     */
    private void updateValidity() {
        String value = mInputValue.getText().toString();
        String error = null;
        if (DATA_FIELD != null && DATA_FIELD.isMandatory && value.trim().equals("")) {
            error = getString(R.string.db_field_mandatory_message);
        } else if (inputType.equals(TYPE_NUMERIC) && !value.trim().equals("")) {
            try {
                Double.parseDouble(getNumericValue(value));
            } catch (NumberFormatException e) {
                error = getString(R.string.dlg_input_not_a_number);
            }
        }
        mButtonOk.setEnabled(error == null);
        if (error == null && isCharRefused) error = getForbiddenCharsMessage();
        isCharRefused = false;
        mInputValue.setError(error);
    }

    /**
     * The typed number as plain text, with a decimal comma turned into a dot ("12,5" gives "12.5",
     * "1900" stays "1900").
     */
    private String getNumericValue(String value) {
        return value.trim().replace(',', '.');
    }

    public void onClickButtonOk() {
        hideKeyboard();

        String value = mInputValue.getText().toString();
        if (inputType.equals(TYPE_NUMERIC)) value = getNumericValue(value);

        // mListener is cleared on detach.
        if (mListener != null) {
            mListener.onFragmentInteractionInputText(action, rendererFragment, rendererView, value);
        }

        // close dialog
        dismiss();
    }

    public void onClickButtonCancel() {
        hideKeyboard();
        dismiss();
    }

    /**
     * The host takes the picture and reads it; it gets this dialog back to call updateValue and
     * updateOCRWorkingStatus.
     */
    public void onClickButtonCamera() {
        hideKeyboard();
        if (mListener != null) {
            mListener.onDataClickCameraOCR(this, rendererView);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputValue.getWindowToken(), 0);
    }

    /**
     * Puts the text read by OCR into the edit box. A one-line type gets its line breaks as spaces.
     */
    public void updateValue(String text) {
        if (mInputValue == null || text == null) return;
        if (!inputType.equals(TYPE_TEXTAREA)) text = text.replaceAll("\\s*\\n\\s*", " ");
        mInputValue.setText(text);
        mInputValue.setSelection(mInputValue.getText().length());
    }

    /**
     * While the OCR works, a busy animation replaces the camera button.
     */
    public void updateOCRWorkingStatus(boolean working) {
        if (mButtonCamera == null) return;
        mProgressOCR.setVisibility(working ? View.VISIBLE : View.GONE);
        mButtonCamera.setEnabled(!working);
        mButtonCamera.setVisibility(working ? View.INVISIBLE : View.VISIBLE);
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
                    + " must implement InputTextFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * rendererFragment and rendererView are the caller's, as set on the dialog before show.
         */
        void onFragmentInteractionInputText(String action, DialogFragment rendererFragment, View rendererView, String value);

        /**
         * inputTextFragment is this dialog, which receives the recognized text later.
         */
        void onDataClickCameraOCR(DialogFragment inputTextFragment, View rendererView);
    }

}
