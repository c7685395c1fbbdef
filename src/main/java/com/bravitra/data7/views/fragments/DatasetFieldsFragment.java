/*
 * Shows the fields of one dataset in a full-size dialog list sorted by name, and lets the user
 * open a field for editing, create a new one, or link an existing template field. onViewCreated
 * builds the list, the two floating buttons and their slide animations, then calls actionLoadData,
 * which reads the fields from MainStatic.dbHelper, binds a fresh adapter and, if scrollFieldUID is
 * set, scrolls to that field. Dragging the list hides the buttons and a settled list brings them
 * back after a delay. actionLinkField offers only template fields not yet in the list, and
 * actionDBLink persists a chosen link and reruns actionLoadData, so DATA_FIELDS and the adapter
 * are replaced on every reload.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.views.FieldActivity;
import com.bravitra.data7.views.FieldRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener}
 * to handle interaction events.
 */
public class DatasetFieldsFragment extends DialogFragment {

    private static final String TAG = "DatasetFieldsF";

    // Objects Type
    private String fieldSource = "source_dataset_field";

    // Static
    public static final String ARG_SCROLL_FIELD_UID = "scroll_field_uid";

    // Params
    private static final String ARG_DATASET = "dataset";

    // Variables
    private ODataset DATASET;

    /**
     * Holds the fields from the latest actionLoadData; actionLinkField compares template uids
     * against it, so it must be loaded (onViewCreated does this) before a link is offered.
     */
    private ArrayList<OField> DATA_FIELDS;
    /**
     * Index found by the last scan for scrollFieldUID; it is kept between loads, so when no row
     * matches, the previous index is scrolled to.
     */
    private int scrollListPosition;
    /**
     * -1 means no scroll target; any other value makes actionLoadData search the list for that
     * uid.
     */
    private long scrollFieldUID = -1; // Will scroll the list until this uid comes visible

    private OnFragmentInteractionListener mListener;

    // Widgets
    private RecyclerView recyclerView;
    private FieldRecyclerViewAdapter recyclerViewAdapter;
    private TyperTextView textViewEmpty;
    private TextView textViewInfo;
    private FloatingActionButton floatingActionButtonAdd, floatingActionButtonLink;

    // Widget animations
    private Animation slideToRight, slideFromRight;
    private Animation slideToLeft, slideFromLeft;

    public DatasetFieldsFragment() {
    }

    /**
     * Puts the dataset and the scroll target in the arguments Bundle so both survive re-creation;
     * pass -1 as scrollFieldUID to open without scrolling.
     */
    public static DatasetFieldsFragment newInstance(ODataset DATASET, long scrollFieldUID) {
        DatasetFieldsFragment fragment = new DatasetFieldsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATASET, DATASET);
        args.putLong(ARG_SCROLL_FIELD_UID, scrollFieldUID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            DATASET = getArguments().getParcelable(ARG_DATASET);
            // newInstance always writes this key; if it were missing, getLong would return 0
            // rather than the -1 that turns scrolling off.
            scrollFieldUID = getArguments().getLong(ARG_SCROLL_FIELD_UID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dataset_fields, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // List Data -----------------------------------------------------------------------------
        recyclerView = view.findViewById(R.id.listFields);
        Context context = recyclerView.getContext();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Add Overscroll animation
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

        // Buttons -------------------------------------------------------------------------------
        slideToRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_to_right);
        slideToRight.setDuration(Globals.ANIMATION_DELAY);
        slideToRight.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);
        slideFromRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_right);
        slideFromRight.setDuration(Globals.ANIMATION_DELAY);
        slideFromRight.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);
        slideToLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_to_left);
        slideToLeft.setDuration(Globals.ANIMATION_DELAY);
        slideToLeft.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);
        slideFromLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_left);
        slideFromLeft.setDuration(Globals.ANIMATION_DELAY);
        slideFromLeft.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);

        // Bind buttons
        final Handler showButtonsHandler = new Handler();
        final Runnable showButtonsRunnable = new Runnable() {
            public void run() {
                showFloatingButton();
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Each return to idle replaces the pending delayed show. A drag that starts during
                // the delay hides the buttons and drops the pending show.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Auto show  buttons after long delay if not already shown
                    showButtonsHandler.removeCallbacks(showButtonsRunnable);
                    showButtonsHandler.postDelayed(showButtonsRunnable, Globals.ANIMATION_DELAY_VERY_LONG);
                }
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    showButtonsHandler.removeCallbacks(showButtonsRunnable);
                    hideFloatingButton();   // Always hide buttons on scroll
                }
            }
        });

        // Add Field button
        floatingActionButtonAdd = (FloatingActionButton) view.findViewById(R.id.buttonAddField);
        floatingActionButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionAddField();
            }
        });

        // Link Field button
        floatingActionButtonLink = (FloatingActionButton) view.findViewById(R.id.buttonLinkField);
        floatingActionButtonLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionLinkField();
            }
        });
        // Both buttons start visible, which the visibility checks in showFloatingButton and
        // hideFloatingButton depend on.
        floatingActionButtonLink.setVisibility(View.VISIBLE);

        textViewEmpty = (TyperTextView) view.findViewById(R.id.textViewEmpty);
        // Blank and hidden until actionLoadData finds the list empty.
        textViewEmpty.setText("");
        textViewEmpty.setVisibility(View.GONE);

        textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
        textViewInfo.setText("");

        // DATA EXTRACTION -----------------------------------------------------------------------
        actionLoadData();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (textViewEmpty != null) {
                textViewEmpty.animateText(getResources().getString(R.string.list_fields_empty));
            }
        }
    }

    // Show and hide floating buttons (FAbs)
    private void showFloatingButton() {
        // Add
        if (floatingActionButtonAdd.getVisibility() == View.VISIBLE) {
            return;
        } else {
            floatingActionButtonAdd.startAnimation(slideFromRight);
            floatingActionButtonAdd.setVisibility(View.VISIBLE);
        }
        // Link
        if (floatingActionButtonLink.getVisibility() == View.VISIBLE) {
            return;
        } else {
            floatingActionButtonLink.startAnimation(slideFromLeft);
            floatingActionButtonLink.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showFloatingButton: each button slides out on the side it entered from and becomes
     * GONE, skipped when already GONE.
     */
    private void hideFloatingButton() {
        // Add
        if (floatingActionButtonAdd.getVisibility() == View.GONE) {
            return;
        } else {
            floatingActionButtonAdd.startAnimation(slideToRight);
            floatingActionButtonAdd.setVisibility(View.GONE);
        }
        // Link
        if (floatingActionButtonLink.getVisibility() == View.GONE) {
            return;
        } else {
            floatingActionButtonLink.startAnimation(slideToLeft);
            floatingActionButtonLink.setVisibility(View.GONE);
        }
    }

    // Set Dialog Style
    @Override
    public void onStart() {
        // super.onStart shows the dialog, so its window exists when Utils sizes it with the
        // "full_size" style.
        super.onStart();
        String style = "full_size";
        Utils.setDialogSizeFromScreen(getDialog(), style);
    }

    // Custom Methods --------------------------------------------------------------------------------------

    private void actionLoadData() {

        // Extract Data
        DATA_FIELDS = MainStatic.dbHelper.getOFieldsByDataset(DATASET);

        // Bind List Data
        recyclerViewAdapter = new FieldRecyclerViewAdapter(DATA_FIELDS);
        recyclerViewAdapter.setCustomObjectListener(new FieldRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onClickItem(OField item) {
                // Open Edit mode
                Intent intent = new Intent(getContext(), FieldActivity.class);
                intent.putExtra("field_source", fieldSource);
                intent.putExtra("field_uid", item.uid);
                intent.putExtra("dataset_uid", DATASET.uid);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }

            @Override
            public void onLongClickItem(OField item) {

            }
        });

        recyclerView.setAdapter(recyclerViewAdapter);

        // Animate list once
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.listanim_slide_from_right_linear_layout);
        recyclerView.setLayoutAnimation(animation);

        // Empty animate
        if (DATA_FIELDS.size() > 0) {
            textViewEmpty.setVisibility(View.GONE);
        } else {
            textViewEmpty.setVisibility(View.VISIBLE);
            textViewEmpty.animateText(getResources().getString(R.string.list_fields_empty));
        }

        // Sort OField list
        OField.sortByProperty("name", 0, DATA_FIELDS);

        // Notify Adapter
        recyclerView.getAdapter().notifyDataSetChanged();

        // Clear info
        textViewInfo.setText("");

        // Scroll to field
        if (scrollFieldUID != -1) {
            // The loop does not stop at a match, so if two rows shared the uid the later index
            // would win; a target at index 5 sets scrollListPosition to 5.
            for (int i = 0; i < DATA_FIELDS.size(); i++) {
                OField field = DATA_FIELDS.get(i);
                if (scrollFieldUID == field.uid) {
                    scrollListPosition = i; // Apply position
                }
            }

            // Scroll to field position
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // The offset is one row-renderer height in pixels, so with index 5 the target row
            // lands one row below the top edge instead of flush with it.
            manager.scrollToPositionWithOffset(scrollListPosition, (int) getResources().getDimension(R.dimen.list_renderer_height));
        }

    }

    public void actionAddField() {

        // Open in edit mode
        Intent intent = new Intent(getActivity().getApplication().getApplicationContext(), FieldActivity.class);
        intent.putExtra("field_source", fieldSource);
        intent.putExtra("field_uid", (long) -1);
        intent.putExtra("dataset_uid", DATASET.uid);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

    }

    public void actionLinkField() {

        // Extract Template fields
        ArrayList<OField> data_fields_template = MainStatic.dbHelper.getOFieldsTemplate();
        ArrayList<OField> available_fields = new ArrayList<OField>();
        for (OField field_template : data_fields_template) {
            boolean field_linked = false;
            for (OField field_linked_obj : DATA_FIELDS) {
                if (field_linked_obj.uid == field_template.uid) {
                    field_linked = true;
                }
            }
            if (!field_linked) {
                available_fields.add(field_template);   // Add only non linked fields
            }
        }

        // Open Selection dialog
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SelectionFieldFragment selectionFieldFragment = SelectionFieldFragment.newInstance("action_link_field",
                getString(R.string.link_field_selection_title),
                getString(R.string.link_field_selection_info),
                getString(R.string.link_field_selection_empty),
                available_fields);
        // Hands the selection dialog a reference back to this fragment before it is shown.
        selectionFieldFragment.rendererFragment = DatasetFieldsFragment.this;
        selectionFieldFragment.show(fm, "SelectionFieldFragment");

    }

    /**
     * Links a chosen field to the dataset as the editor holds it now (this tab's copy misses the
     * renames saved since the tab was built) and reloads the list scrolled to it. field.dataset and
     * scrollFieldUID are changed even when the database call returns false; only the reload is
     * skipped.
     */
    public void actionDBLink(OField field, ODataset dataset) {

        // Assign dataset to field (SQL affectation)
        DATASET = dataset;
        field.dataset = DATASET;

        // Scroll to field
        scrollFieldUID = field.uid;

        // Persist field
        boolean result = MainStatic.dbHelper.linkFieldToDataset(field);

        // Reload fields list
        if (result) {
            actionLoadData();
        }

    }

    // Life & Cycle --------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other host fails at
        // attach with a RuntimeException.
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
        // Drops the host reference so the detached fragment does not hold on to the activity.
        mListener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * The callback a host activity must implement to attach this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionDatasetFields(ODataset hierarchy);
    }
}
