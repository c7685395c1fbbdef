/*
 * Adapts a list of ODataset items for an IndexFastScrollRecyclerView, and acts as its
 * SectionIndexer so the side index can jump to the first item of each initial character. The
 * layout type given at construction picks the row layout that onCreateViewHolder inflates; grid
 * and card cells are resized to squares based on screen orientation. onBindViewHolder sends click,
 * long click and edit-button taps to the registered listener, if any. getSections builds the
 * section-to-position table that getPositionForSection reads, so it must run first.
 */
package com.bravitra.data7.views;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.alphabet.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DatasetAlphabetRecyclerViewAdapter extends RecyclerView.Adapter<DatasetViewHolder> implements SectionIndexer {

    private static final String TAG = "DatasetAlphabetRVA";
    /**
     * May be null; every handler checks it before calling, so taps are ignored until a listener is
     * set.
     */
    public MyCustomObjectListener mListener;
    /**
     * The caller's list is used directly, so changes to it show here once the adapter is notified.
     */
    private final List<ODataset> mValues;
    /**
     * Entry i is the adapter position of the first item in section i; stays null until getSections
     * runs.
     */
    private ArrayList<Integer> mSectionPositions;
    private final int mLayoutType;
    private IndexFastScrollRecyclerView recyclerView;
    private Runnable updateViewSize = new Runnable() {
        @Override
        public void run() {
        }
    };
    protected IndexFastScrollRecyclerView getRecyclerView() {
        return recyclerView;
    }
    public void setRecyclerView(IndexFastScrollRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
    /**
     * The layout type is fixed for the adapter's lifetime, so every holder uses the same layout.
     */
    public DatasetAlphabetRecyclerViewAdapter(List<ODataset> items, int layoutType) {
        mValues = items;
        mLayoutType = layoutType;
    }

    @Override
    public DatasetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (mLayoutType) {
            case Globals.DATASETS_LISTLAYOUT_LIST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_dataset, parent, false);
                break;
            case Globals.DATASETS_LISTLAYOUT_GRID:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_dataset_grid, parent, false);
                int orientation = Utils.getScreenOrientation(view.getContext());
                int totalColumns;
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        // In portrait
                        totalColumns = Utils.getTotalColumnsForScreenSize(view.getContext());
                        // Square cells sized from the full display width, not the parent's: with
                        // 1080 px and 3 columns each cell is 360 by 360.
                        view.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels / totalColumns;
                        view.getLayoutParams().height = view.getLayoutParams().width;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        // In landscape
                        totalColumns = Utils.getTotalColumnsForScreenSize(view.getContext());
                        // In landscape the parent's height is split instead: a 900 px tall parent
                        // with 3 columns gives 300 by 300 cells.
                        view.getLayoutParams().height = parent.getHeight() / totalColumns;
                        view.getLayoutParams().width = view.getLayoutParams().height;
                        break;
                }
                break;
            case Globals.DATASETS_LISTLAYOUT_CARD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_dataset_card, parent, false);
                // The orientation variable is declared in the grid case but is in scope for the
                // whole switch block, so it can be assigned here.
                orientation = Utils.getScreenOrientation(view.getContext());
                switch (orientation) {
                    // Orientations other than portrait and landscape keep the size set in the
                    // layout XML.
                    case Configuration.ORIENTATION_PORTRAIT:
                        // In portrait
                        view.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels;
                        view.getLayoutParams().height = view.getLayoutParams().width;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        // In landscape
                        view.getLayoutParams().height = parent.getHeight();
                        view.getLayoutParams().width = view.getLayoutParams().height;
                        break;
                }
                break;
            case Globals.DATASETS_LISTLAYOUT_BANNER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_dataset_banner, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_dataset, parent, false);
                break;
        }

        return new DatasetViewHolder(view, mLayoutType);
    }

    @Override
    public void onBindViewHolder(final DatasetViewHolder holder, final int position) {

        // Stored on the holder so the listeners below read the dataset of the current binding.
        holder.mDataset = mValues.get(position);

        ODataset dataset = holder.mDataset;
        holder.bindData(dataset, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the position captured when the row was bound before handing the dataset
                // to the listener.
                holder.mDataset.position = position;
                if (null != mListener) {
                    mListener.onClickItem(holder.mDataset);
                }
            }
        });
        holder.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mListener) {
                    mListener.onLongClickItem(holder.mDataset);
                    return true;
                }
                // The long click is consumed even when no listener is set.
                return true;
            }
        });

        holder.mButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onClickEditItem(holder.mDataset);
                }
            }
        });
    }



    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<>(27);
        mSectionPositions = new ArrayList<>(27);

        // First pass: each letter is its own section, while digits and all other characters fold
        // into "#", and a null or empty name gives the "" section. For "apple", "Avocado", "3D",
        // "banana" this yields A, #, B at positions 0, 2, 3.
        for (int i = 0, size = mValues.size(); i < size; i++) {
            String section = "";
            String val = mValues.get(i).name;
            if(null != val && val.length() > 0){
                section = String.valueOf(val.charAt(0)).toUpperCase();
                if(!section.matches("[a-zA-Z0-9]")) {section = "#";}
                if(section.matches("[0-9]")) {section = "#";}
            }
            // Only the first occurrence opens a section, so a letter that shows up again later in
            // the list points back to its earlier position.
            if (!sections.contains(section)) {
                sections.add(section);
                mSectionPositions.add(i);
            }
        }
        // Too few sections: rebuild with digits kept as their own sections
        if(mSectionPositions.size() < 18){
            // For example, 10 letters plus "#" is 11 sections, fewer than 18, so this pass runs
            // again and "3D" now opens a section "3".
            sections = new ArrayList<>(27);
            mSectionPositions = new ArrayList<>(27);
            for (int i = 0, size = mValues.size(); i < size; i++) {
                String section = "";
                String val = mValues.get(i).name;
                if(null != val && val.length() > 0){
                    section = String.valueOf(val.charAt(0)).toUpperCase();
                    if(!section.matches("[a-zA-Z0-9]")) {section = "#";}
                }
                if (!sections.contains(section)) {
                    sections.add(section);
                    mSectionPositions.add(i);
                }
            }
        }
        // The array order matches mSectionPositions, so a section index means the same thing in
        // both.
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Throws if getSections has not yet built the table or if sectionIndex is out of its
        // range.
        return mSectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Each callback receives the dataset currently bound to the tapped holder.
     */
    public interface MyCustomObjectListener {
        void onClickItem(ODataset p);
        void onLongClickItem(ODataset p);
        void onClickEditItem(ODataset p);
    }

}
