/*
 * Shows a dialog where the user picks one of four list display styles from a horizontal carousel
 * that snaps to the centre item, and sets an alpha ruler checkbox. The choice is reported to the
 * hosting activity. onCreate reads the values that newInstance put in the arguments and builds the
 * four OListLayout entries. onViewCreated wires the carousel, checkbox and buttons, then
 * highlights the starting choice. updateSelectedItem is the shared path for the starting
 * highlight, taps and configuration changes: it stores oListLayoutSelected, tints that entry's
 * image, clears the tint on the others, scrolls to the entry and shows its name. OK sends the
 * stored entry, the checkbox state and rendererFragment to the listener captured in onAttach, then
 * dismisses.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OListLayout;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.nshmura.snappysmoothscroller.SnapType;
import com.nshmura.snappysmoothscroller.SnappyLinearLayoutManager;

import java.util.ArrayList;

public class SelectionLayoutFragment extends DialogFragment {
    private static final String TAG = "SelectionLayout";
    private static final String ARG_ACTION = "action";
    public static final String ACTION_LIST_LAYOUT = "action_list_layout";
    private static final String ARG_SELECTED_TYPE = "selectedTypePrefs";
    private static final String ARG_ALPHARULER_SELECTED = "alphaRulerSelected";
    private static final String ARG_TITLE = "title";
    private static final String ARG_INFO = "info";
    /**
     * The four layout choices built in onCreate, where position and type_prefs both equal the list
     * index.
     */
    private ArrayList<OListLayout> ITEMS;

    private String action;
    private String title;
    private String info;
    private int selectedTypePrefs;
    private boolean isAlphaRulerSelected;
    /**
     * Written only by updateSelectedItem, and this is what OK sends; stays null if no entry
     * matched the requested type.
     */
    private OListLayout oListLayoutSelected;
    private OnFragmentInteractionListener mListener;

    /**
     * Assigned by the caller after newInstance and handed back unchanged to the listener in
     * onClickButtonOk.
     */
    public DialogFragment rendererFragment;

    private Button mButtonOk;
    private Button mButtonCancel;
    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private TextView mTextViewSelectionInfo;
    private CheckBox mCheckBoxAlphaRuler;
    private RecyclerView mRecycler;

    public SelectionLayoutFragment() {
    }

    /**
     * Values go into the argument Bundle rather than fields so that they are still available when
     * the framework recreates the fragment and onCreate reads them again.
     */
    public static SelectionLayoutFragment newInstance(String action,
                                                      String title,
                                                      String info,
                                                      int selectedTypePrefs,
                                                      boolean isAlphaRulerSelected) {
        SelectionLayoutFragment fragment = new SelectionLayoutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_INFO, info);
        args.putInt(ARG_SELECTED_TYPE, selectedTypePrefs);
        args.putBoolean(ARG_ALPHARULER_SELECTED, isAlphaRulerSelected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refresh the selection after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSelectedItem(selectedTypePrefs);
            }
        }, Globals.ANIMATION_DELAY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            action = getArguments().getString(ARG_ACTION);
            title = getArguments().getString(ARG_TITLE);
            info = getArguments().getString(ARG_INFO);
            selectedTypePrefs =  getArguments().getInt(ARG_SELECTED_TYPE);
            isAlphaRulerSelected =  getArguments().getBoolean(ARG_ALPHARULER_SELECTED);
            // The list is only built when arguments exist. updateSelectedItem uses each entry's
            // position for notifyItemChanged and scrollToPosition, so position must match the
            // entry's index in ITEMS.
            ITEMS = new ArrayList<>();

            OListLayout item0 = new OListLayout();
            item0.position = 0;
            item0.type_prefs = 0;
            item0.type = "list";
            item0.name = getString(R.string.listlayout_list);
            // This image object is the drawable that updateSelectedItem later tints or clears in
            // place.
            item0.image = OListLayout.getThemeDrawable(getContext(), item0.type);
            ITEMS.add(item0);

            OListLayout item1 = new OListLayout();
            item1.position = 1;
            item1.type_prefs = 1;
            item1.type = "grid";
            item1.name = getString(R.string.listlayout_grid);
            item1.image = OListLayout.getThemeDrawable(getContext(), item1.type);
            ITEMS.add(item1);

            OListLayout item2 = new OListLayout();
            item2.position = 2;
            item2.type_prefs = 2;
            item2.type = "card";
            item2.name = getString(R.string.listlayout_card);
            item2.image = OListLayout.getThemeDrawable(getContext(), item2.type);
            ITEMS.add(item2);

            OListLayout item3 = new OListLayout();
            item3.position = 3;
            item3.type_prefs = 3;
            item3.type = "banner";
            item3.name = getString(R.string.listlayout_banner);
            item3.image = OListLayout.getThemeDrawable(getContext(), item3.type);
            ITEMS.add(item3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_selection_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No title bar to dialog box
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Initialize view
        mTextViewTitle = (TextView) getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(title);
        mTextViewInfo = (TextView) getView().findViewById(R.id.textViewInfo);
        mTextViewInfo.setText(info);
        mRecycler = (RecyclerView) getView().findViewById(R.id.listData);
        // Fixed size lets RecyclerView skip a full relayout when notifyItemChanged rebinds a
        // single row.
        mRecycler.setHasFixedSize(true);

        SnappyLinearLayoutManager datalistLayoutManager = new SnappyLinearLayoutManager(getContext());
        datalistLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Activate snap mode
        datalistLayoutManager.setSnapType(SnapType.CENTER);
        datalistLayoutManager.setSnapInterpolator(new DecelerateInterpolator());
        mRecycler.setLayoutManager(datalistLayoutManager);
        // Horizontal over-scroll
        OverScrollDecoratorHelper.setUpOverScroll(mRecycler, 1);

        ListLayoutRecyclerViewAdapter adapter = new ListLayoutRecyclerViewAdapter(ITEMS);
        // A tap goes through the same updateSelectedItem path as the starting highlight, while a
        // long press does nothing.
        adapter.setCustomObjectListener(new ListLayoutRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onClickItem(OListLayout oListLayout) {
                updateSelectedItem(oListLayout.type_prefs);
            }

            @Override
            public void onLongClickItem(OListLayout oListLayout) {
            }
        });
        mRecycler.setAdapter(adapter);

        mTextViewSelectionInfo = (TextView) getView().findViewById(R.id.selectionViewInfo);
        mTextViewSelectionInfo.setText("");
        mCheckBoxAlphaRuler = (CheckBox) getView().findViewById(R.id.checkBoxAlphaRuler);
        mCheckBoxAlphaRuler.setChecked(isAlphaRulerSelected);

        mButtonOk = (Button) view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selection and checkbox are read at click time, so the most recent tap is
                // what gets sent.
                onClickButtonOk(oListLayoutSelected, mCheckBoxAlphaRuler.isChecked());
            }
        });

        mButtonCancel = (Button) view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });

        // Must run after setAdapter, because updateSelectedItem calls mRecycler.getAdapter() to
        // rebind rows.
        updateSelectedItem(selectedTypePrefs);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set dialog to right size
        Utils.setDialogSizeFromScreen(getDialog(), "wrap_size");
    }

    /**
     * Searches linearly for the entry whose type_prefs matches; if several matched, the last one
     * would win. An unknown value, such as 7, sets the selection to null and returns before any
     * tinting.
     */
    private void updateSelectedItem(int type_prefs) {
        OListLayout oListLayout = null;
        for (OListLayout item : ITEMS) {
            if (item.type_prefs == type_prefs) {
                oListLayout = item;
            }
        }
        oListLayoutSelected = oListLayout;
        if (oListLayoutSelected == null) {
            return;
        }

        // Update the list layout
        // Colorize the selected option in colorListSelection
        Drawable iconFI = DrawableCompat.wrap(oListLayoutSelected.image).mutate();
        Resources resources =  getContext().getResources();
        int color = ResourcesCompat.getColor(resources, R.color.colorListSelection, null);
        iconFI.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mRecycler.getAdapter().notifyItemChanged(oListLayout.position);

        // Remove the colorize option if not selected
        for (OListLayout item : ITEMS) {
            // Entries are compared by type string, so every other entry loses its tint and is
            // rebound. For example, choosing type_prefs 1 ("grid") clears and rebinds positions 0,
            // 2 and 3.
            if (item.type.equals(oListLayoutSelected.type) == false) {
                iconFI = DrawableCompat.wrap(item.image);
                iconFI.clearColorFilter();
                mRecycler.getAdapter().notifyItemChanged(item.position);
            }
        }

        // Scroll to the object
        mRecycler.scrollToPosition(oListLayout.position);
        mTextViewSelectionInfo.setText(oListLayout.name);
    }

    /**
     * The selection may be null here. The listener is skipped when it is null, for example after
     * onDetach, but the dialog is dismissed either way.
     */
    public void onClickButtonOk(OListLayout oListLayoutSelected, boolean isAlphaRulerSelected) {
        if (mListener != null) {
            mListener.onFragmentInteractionLayoutSelection(action,
                    rendererFragment,
                    oListLayoutSelected,
                    isAlphaRulerSelected);
        }

        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; any other context makes attaching fail
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SelectionFieldFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click arriving after detach does not call into the old activity.
        mListener = null;
    }

    /**
     * The action is the string passed to newInstance, such as ACTION_LIST_LAYOUT, which lets one
     * handler tell apart dialogs opened for different purposes.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionLayoutSelection(String action,
                                                  DialogFragment fragment,
                                                  OListLayout ListLayout,
                                                  boolean isAlphaRulerSelected);
    }
}
