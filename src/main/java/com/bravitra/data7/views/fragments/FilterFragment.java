/*
 * Shows a full-size dialog that lists filter conditions, lets the user add, edit or delete them,
 * and returns the resulting list to the hosting activity. newInstance packs the action, texts and
 * lists into the arguments bundle, and onCreate unpacks them. onViewCreated then wires the
 * RecyclerView, its adapter, the scroll-driven add button and the command buttons. Child
 * FilterConditionFragment dialogs get this fragment as their rendererFragment; addRule inserts a
 * condition into ITEMS and updateRule redraws the list. updateCommandStatus keeps the Ok button
 * and the empty-state text in step with the size of ITEMS. Ok and Reset both send the action,
 * rendererFragment and ITEMS to the listener set in onAttach, then dismiss the dialog.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OFilterCondition;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;

import java.util.ArrayList;

public class FilterFragment extends DialogFragment {

    private static final String TAG = "FilterF";

    /**
     * Implemented by the host activity, and onAttach rejects any context that does not implement
     * it. It receives the action string, the rendererFragment set by the caller, and the final
     * condition list, which is null after Reset.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionFilterSelection(String action, DialogFragment rendererFragment, ArrayList<OFilterCondition> dataNew);
    }

    /**
     * Keys into the arguments bundle, written by newInstance and read back in onCreate;
     * ACTION_FILTER is a public value that callers can pass as the action.
     */
    private static final String ARG_ACTION = "action";
    public static final String ACTION_FILTER = "action_filter";
    private static final String ARG_TITLE = "title";
    private static final String ARG_INFO = "info";
    private static final String ARG_FILTER_CONDITIONS = "filter_conditions";
    private static final String ARG_FIELDS = "fields";

    private  String action;
    private  String title;
    private  String info;
    /**
     * Condition list being edited and handed to the adapter; it is never null after onCreate, but
     * Reset sets it to null just before passing it on.
     */
    private  ArrayList<OFilterCondition> ITEMS;
    private  ArrayList<OField> FIELDS;


    private Animation slide01;
    private Animation slide02;
    private FloatingActionButton floatingActionButton;
    /**
     * The Handler is created with the fragment, so the delayed show runs on the thread that
     * constructed it. The runnable is a single shared instance so that removeCallbacks can cancel
     * a show that is still pending.
     */
    private final Handler mShowButtonHandler = new Handler();
    private final Runnable mShowButtonRunnable = new Runnable() {
        public void run() {
            showFloatingButton();
        }
    };
    /**
     * Set by the code that shows this dialog and passed back unchanged to the listener on Ok or
     * Reset; nothing else in this class reads it.
     */
    public DialogFragment rendererFragment;

    private Button mButtonReset;
    private Button mButtonOk;
    private Button mButtonCancel;

    // Graphics objects to manage
    private TextView mTextViewTitle;
    private TyperTextView mTextViewEmpty;
    private TextView mTextViewInfo;
    private RecyclerView mRecyclerView;

    private OnFragmentInteractionListener mListener;

    public FilterFragment() {
        // Required empty public constructor
    }


    // Return the new instance of my Dialog
    public static FilterFragment newInstance(String action, String title, String info,  ArrayList<OFilterCondition> filterConditions, ArrayList<OField> fields) {

        // Collect the objects to pass to the Dialog
        FilterFragment fragment = new FilterFragment();
        // The values go into the arguments bundle rather than fields, so they are restored if the
        // system recreates the fragment. putParcelableArrayList requires the elements of both
        // lists to be Parcelable.
        Bundle args = new Bundle();

        // Collect the passed objects
        args.putString(ARG_ACTION, action);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_INFO, info);
        args.putParcelableArrayList(ARG_FILTER_CONDITIONS, filterConditions);
        args.putParcelableArrayList(ARG_FIELDS, fields);

        // Pass the objects to the classes
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            // Retrieve from bundle
            this.action = getArguments().getString(ARG_ACTION);
            this.title = getArguments().getString(ARG_TITLE);
            this.info = getArguments().getString(ARG_INFO);
            this.ITEMS = getArguments().getParcelableArrayList(ARG_FILTER_CONDITIONS);
            this.FIELDS = getArguments().getParcelableArrayList(ARG_FIELDS);

        }
        // A missing or null condition list becomes an empty one, so the adapter, addRule and the
        // size checks still work when the dialog opens with no conditions.
        if (this.ITEMS == null) this.ITEMS = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Return the Fragment's View
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Search graphics objects
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);  // No Title
        this.mTextViewTitle = (TextView)getView().findViewById(R.id.textViewTitle);
        this.mTextViewTitle.setText(this.title);
        this.mTextViewInfo = (TextView)getView().findViewById(R.id.textViewInfo);
        this.mTextViewInfo.setText(this.info);
        this.mTextViewEmpty = (TyperTextView)getView().findViewById(R.id.textViewEmpty);
        // Hidden at first; the updateCommandStatus call at the end of this method shows it only
        // when the list is empty.
        this.mTextViewEmpty.setVisibility(View.GONE);
        this.mRecyclerView = (RecyclerView)getView().findViewById(R.id.listData);
        this.mRecyclerView.setHasFixedSize(true);
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        // create overscroll
        OverScrollDecoratorHelper.setUpOverScroll(this.mRecyclerView, 0);

        // Start animation for slides
        this.slide01 = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_to_right);
        // slide01 hides the add button and slide02 brings it back. The same two Animation objects
        // are reused on every scroll.
        this.slide01.setDuration(Globals.ANIMATION_DELAY);
        this.slide01.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);
        this.slide02 = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_from_right);
        this.slide02.setDuration(Globals.ANIMATION_DELAY);
        this.slide02.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);

        // Create listener for recyclerView (when scrolling off the floating button)
        this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The button reappears only after scrolling has stayed idle for
                    // ANIMATION_DELAY_VERY_LONG. Each idle event restarts the pending run.
                    mShowButtonHandler.removeCallbacks(mShowButtonRunnable);
                    mShowButtonHandler.postDelayed(mShowButtonRunnable, Globals.ANIMATION_DELAY_VERY_LONG);
                }
                // A drag cancels any show still pending from an earlier idle event and then hides
                // the button, so the button stays hidden for the whole drag.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mShowButtonHandler.removeCallbacks(mShowButtonRunnable);
                    hideFloatingButton();
                }
            }
        });

        // Adapter
        FilterConditionRecyclerViewAdapter adapter = new FilterConditionRecyclerViewAdapter(this.ITEMS);
        adapter.setRecyclerView(this.mRecyclerView);
        this.mRecyclerView.setAdapter(adapter);
        // Editing opens a FilterConditionFragment in update mode on the tapped condition, with the
        // same field list. A deletion only refreshes the Ok button and the empty text.
        adapter.setCustomObjectListener(new FilterConditionRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onEdit(OFilterCondition item) {

                // Call edit rule dialog
                FilterConditionFragment newFragment = FilterConditionFragment.newInstance("action_filter_condition_update",
                        getString(R.string.filterrule_title),
                        getString(R.string.filterrule_edit_info),
                        item,
                        FIELDS);
                newFragment.rendererFragment = FilterFragment.this;
                newFragment.show(getActivity().getSupportFragmentManager(), "FilterConditionFragment");

            }
            @Override
            public void onItemDeleted(OFilterCondition rule) {
                updateCommandStatus();
            }
        });

        // Add button
        this.floatingActionButton = (FloatingActionButton)view.findViewById(R.id.buttonAdd);
        this.floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonAdd();
            }
        });

        this.mButtonOk = (Button)view.findViewById(R.id.buttonOk);
        this.mButtonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonOk();
            }
        });

        this.mButtonCancel = (Button)view.findViewById(R.id.buttonCancel);
        this.mButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });

        // Reset button
        this.mButtonReset = (Button)view.findViewById(R.id.buttonReset);
        this.mButtonReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonReset();
            }
        });


        // Update status
        updateCommandStatus();
    }

    // Show floating-button with animation
    private void showFloatingButton() {
        // Returns early when the button is already visible, so repeated idle events do not replay
        // the slide-in animation.
        if (this.floatingActionButton.getVisibility() == View.VISIBLE) return;
        this.floatingActionButton.startAnimation(this.slide02);
        this.floatingActionButton.setVisibility(View.VISIBLE);
    }

    // Hide floating-button with animation
    private void hideFloatingButton() {
        // Returns early when the button is already gone, so each drag event after the first does
        // not restart the slide-out.
        if (this.floatingActionButton.getVisibility() == View.GONE) return;
        this.floatingActionButton.startAnimation(this.slide01);
        this.floatingActionButton.setVisibility(View.GONE);
    }

    // Set dialog size
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the dialog is sized again each time it becomes visible.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    // Add rule
    public void addRule(OFilterCondition item) {
        // Add item to lists
        this.ITEMS.add(item);
        // Notify recycle view
        this.mRecyclerView.getAdapter().notifyItemInserted(this.mRecyclerView.getAdapter().getItemCount() - 1);
        // Update status
        updateCommandStatus();
    }

    // Update rule
    public void updateRule(OFilterCondition item) {
        // Notify recycle view
        this.mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    // updateCommandStatus
    private void updateCommandStatus() {

        // Update Ok button
        boolean empty = false;
        // A null list counts as empty, which is the state onClickButtonReset leaves behind.
        if (this.ITEMS == null || this.ITEMS.size() == 0)  empty = true;
        Animation animCommandShow = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_from_bottom);
        animCommandShow.setDuration(Globals.ANIMATION_DELAY);
        Animation animCommandHide = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_to_bottom);
        animCommandHide.setDuration(Globals.ANIMATION_DELAY);

        Animation addImageAnimator = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_from_right);
        addImageAnimator.setDuration(Globals.ANIMATION_DELAY);
        Animation deleteAddImageAnimator = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_to_right);
        deleteAddImageAnimator.setDuration(Globals.ANIMATION_DELAY);

        // The Ok button changes only when the state changes. For example, going from 0 to 1
        // condition enables it and plays the slide-from-bottom animation once, while going from 1
        // to 2 conditions leaves it alone.
        if (empty == false)  {

            // Hide empty text
            mTextViewEmpty.setVisibility(View.GONE);

            // Show command
            if (this.mButtonOk.isEnabled() == false) {
                this.mButtonOk.setEnabled(true);
                this.mButtonOk.startAnimation(animCommandShow);
            }

        } else  {

            // Show empty text
            this.mTextViewEmpty.setVisibility(View.VISIBLE);
            // Replays the typing effect on the text the view already holds, each time the list is
            // found empty.
            this.mTextViewEmpty.animateText(this.mTextViewEmpty.getText());

            // Hide command
            if (this.mButtonOk.isEnabled()) {
                this.mButtonOk.setEnabled(false);
                this.mButtonOk.startAnimation(animCommandHide);
            }
        }
    }

    // Add button
    public void onClickButtonAdd() {
        // Call add rule dialog
        FilterConditionFragment fc;
        // Add mode passes null as the condition, unlike onEdit, which passes the tapped one.
        fc = FilterConditionFragment.newInstance("action_filter_condition_add", getString(R.string.filterrule_title), getString(R.string.filterrule_add_info), null, this.FIELDS);
        fc.rendererFragment = this;
        fc.show(this.getActivity().getSupportFragmentManager(), "FilterConditionFragment");
    }

    // Ok button
    public void onClickButtonOk() {
        // The listener is null once the fragment is detached, and in that case Ok only dismisses
        // the dialog.
        if (mListener != null) mListener.onFragmentInteractionFilterSelection(this.action, this.rendererFragment, this.ITEMS);
        this.dismiss();
    }

    public void onClickButtonCancel() {
        this.dismiss();
    }

    public void onClickButtonReset() {
        // Clearing the list makes updateCommandStatus take the empty branch. onClickButtonOk then
        // passes null, not an empty list, to the listener.
        this.ITEMS = null;
        updateCommandStatus();
        onClickButtonOk(); // reset filters and exit
    }

    // Attach listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; any other context fails at attach time
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FilterFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so that onClickButtonOk does not call into an activity this fragment has
        // left.
        mListener = null;
    }


}
