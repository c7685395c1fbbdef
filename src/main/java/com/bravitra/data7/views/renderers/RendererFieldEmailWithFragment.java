/*
 * Inflates an email field row into the given parent and wires up an editable text box, an edit
 * button that opens InputTextFragment, and a sliding menu group. setFieldValue or
 * setFieldMultiValue has to run before typed edits are reported. Until then isInitValue makes the
 * text watcher ignore changes, so loading the first value does not fire onDataChanged. After that,
 * each text change is passed through Utils.formatStringForValue and sent to the registered
 * listener together with the field uid. Clicks and long clicks toggle the menu group, and a long
 * click on a locked item is consumed without effect.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.views.fragments.InputTextFragment;

/**
 * The visible UI is the inflated mView attached to root, not this View itself, which only holds
 * the widgets and their state.
 */
public class RendererFieldEmailWithFragment
        extends View {

    private static final String TAG = "RendererFieldEmailWF";

    /**
     * Stays null until setCustomObjectListener is called, so every callback checks it before use.
     */
    public MyCustomObjectListener mListener;
    private View mView;

    private String value;

    public String name;
    public OField oField;
    public TextView fieldViewName;
    public AppCompatEditText fieldViewValue;

    public LinearLayout groupMenu;


    private Animation slide01;
    private Animation slide02;

    /**
     * True from construction until the first setFieldValue or setFieldMultiValue, and it
     * suppresses the text watcher during that window.
     */
    private boolean isInitValue;

    public FragmentManager fm;

    public RendererFieldEmailWithFragment(
            Context context,
            ViewGroup root,
            OField field,
            final FragmentManager fm) {

        super(context);

        // Inflated with attachToRoot false so that root can supply layout params, then added to
        // root exactly once on the next statement.
        mView = LayoutInflater.from(context).inflate(
                R.layout.renderer_field_email_with_fragment,
                root,
                false);
        root.addView(mView);

        this.oField = field;
        this.fm = fm;

        mListener = null;

        fieldViewName = mView.findViewById(R.id.viewFieldEmailName);
        if (!oField.isTitleDisplayed) {
            fieldViewName.setVisibility(GONE);
        }
        fieldViewValue = mView.findViewById(R.id.viewFieldEmailValue);
        fieldViewValue.setHint(getResources().getString(R.string.renderer_empty));

        fieldViewValue.addTextChangedListener(fieldTextWatcher);
        fieldViewValue.setOnClickListener(fieldClickListener);
        fieldViewValue.setOnLongClickListener(fieldLongClickListener);

        isInitValue = true;

        // These final copies let the anonymous click listener below refer to the renderer,
        // fragment manager and field.
        final RendererFieldEmailWithFragment field0 = this;
        final FragmentManager ffm = this.fm;
        final OField field0field = field;

        buttonEdit = mView.findViewById(R.id.buttonFieldImageEdit);
        buttonEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputTextFragment edialog = InputTextFragment.newInstance(
                        "action_item_field_email",
                        getResources().getString(R.string.edit),
                        "type_text",
                        field0field,
                        null);
                // The fragment is handed a reference to this renderer along with the field.
                edialog.rendererView = field0;
                edialog.show(ffm, "InputTextFragment");
            }
        });

        groupMenu = mView.findViewById(R.id.groupMenuImage);
        // The menu starts hidden, and showMenu/hideMenu check visibility first, so calling them
        // twice does nothing extra.
        groupMenu.setVisibility(View.GONE);

        // Both slide animations are loaded once here and reused for every show or hide.
        slide01 = AnimationUtils.loadAnimation(mView.getContext(), R.anim.slide_from_left);
        slide01.setDuration(Globals.ANIMATION_DELAY);
        slide01.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);

        slide02 = AnimationUtils.loadAnimation(mView.getContext(), R.anim.slide_to_left);
        slide02.setDuration(Globals.ANIMATION_DELAY);
        slide02.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);

    }

    public interface MyCustomObjectListener {
        void onDataChanged(long fidField, String fvalue);

        void onDataClick(final String fvalue);

        void onDataClickEdit(final String fvalue, final RendererFieldEmailWithFragment myRenderer);
    }

    private TextWatcher fieldTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Skips the change caused by loading the initial value, so the listener only hears
            // about edits made after loading.
            if (isInitValue) {
                return;
            }

            String textValue = Utils.formatStringForValue(fieldViewValue.getText().toString(), false);

            if (mListener != null) {
                mListener.onDataChanged(oField.uid, textValue);
            }
        }
    };

    /**
     * Set on every click that gets past the guard. It is cleared only by the delayed runnable,
     * which is posted when there is a value and the menu is hidden; until then later clicks return
     * immediately.
     */
    public boolean isFragmentOpen = false;

    private View.OnClickListener fieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isFragmentOpen)
                return;
            isFragmentOpen = true;

            // In mass-edit multi-value mode a click only toggles the menu and skips the value
            // handling below.
            if (oField.isMassEditMultiValue) {
                if (groupMenu.getVisibility() == View.GONE) {
                    showMenu();
                } else {
                    hideMenu();
                }
                return;
            }


            // Nothing has been loaded through setFieldValue yet.
            if (value == null) {
                return;
            }

            if (groupMenu.getVisibility() == View.GONE) {
                // The Handler posts to the calling thread's looper and resets the flag after
                // Globals.ANIMATION_DELAY milliseconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isFragmentOpen = false;
                    }
                }, Globals.ANIMATION_DELAY);
            } else {
                hideMenu();
            }

        }
    };

    private View.OnLongClickListener fieldLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // A locked item (itemLock == 1) swallows the long click. Returning true marks the
            // event as consumed either way.
            if (oField.item != null) {
                if (oField.item.itemLock == 1) {
                    return true;
                }
            }
            if (groupMenu.getVisibility() == View.GONE) {
                showMenu();
            } else {

                hideMenu();
            }
            return true;
        }
    };


    private ImageView buttonEdit;

    public void setFieldName(String name) {
        this.name = name;
        fieldViewName.setText(name);
    }

    public void setFieldValue(final String fvalue) {


        // The empty state is recomputed before updateMandatoryState reads it, and the multi-value
        // flag is cleared because a concrete value is now shown.
        this.oField.isValueEmpty = this.oField.hasEmptyValue();
        this.oField.isMassEditMultiValue = false;

        updateMandatoryState();

        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValue);
        // On the first load isInitValue is still true, so the watcher stays silent. On later calls
        // it is already false, and this setText is reported to the listener.
        fieldViewValue.setText(fvalue);
        this.value = fvalue;

        isInitValue = false;

    }

    public void setFieldMultiValue() {

        // Shows placeholder text in the batch style and leaves isValueEmpty at whatever it was
        // last set to.
        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValueBatchMultivalue);
        fieldViewValue.setText(fieldViewValue.getContext().getResources().getString(R.string.m_multi_value));

        updateMandatoryState();

        isInitValue = false;

    }

    private void showMenu() {
        if (groupMenu.getVisibility() == View.GONE) {
            groupMenu.startAnimation(slide01);
            groupMenu.setVisibility(View.VISIBLE);
        }
    }

    private void hideMenu() {
        if (groupMenu.getVisibility() == View.VISIBLE) {
            groupMenu.startAnimation(slide02);
            groupMenu.setVisibility(View.GONE);
        }
    }

    private void updateMandatoryState() {
        // Only mandatory fields are touched; for other fields any existing error is left as it is.
        if (oField.isMandatory) {
            if (oField.isValueEmpty) {
                fieldViewValue.setError(mView.getResources().getString(R.string.db_field_mandatory_message));
            } else {
                fieldViewValue.setError(null);
            }
        }
    }


    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

}
