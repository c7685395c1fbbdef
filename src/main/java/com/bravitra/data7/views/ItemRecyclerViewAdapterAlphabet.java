/*
 * Adapts a list of OItem to an IndexFastScrollRecyclerView, choosing one of four row layouts by
 * layout type and sizing grid and card cells as squares from the screen or parent size. As a
 * SectionIndexer, it groups items by the first character of their sort value, or of their title
 * when that is null, and maps each section to the first position where it occurs. getSections
 * builds the position table that getPositionForSection reads, so it must run first. Clicks and
 * long presses go to a single MyCustomObjectListener.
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
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.alphabet.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a OItem.
 */
@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions", "WeakerAccess"})
public class ItemRecyclerViewAdapterAlphabet extends RecyclerView.Adapter<ItemViewHolder> implements SectionIndexer {

    private static final String TAG = "ItemAlphabetRVA";
    // Held by reference, not copied. Each section points at the first item that carries it, so a
    // section groups a contiguous run only when the list is sorted by that value.
    private final List<OItem> mValues;
    private final int mLayoutType;

    public ItemRecyclerViewAdapterAlphabet.MyCustomObjectListener mListener;

    private IndexFastScrollRecyclerView recyclerView;
    // First adapter position of each section, in the same order as the array getSections returns.
    // It is null until getSections has run.
    private ArrayList<Integer> mSectionPositions;

    protected IndexFastScrollRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(IndexFastScrollRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public ItemRecyclerViewAdapterAlphabet(List<OItem> oitem, int layoutType) {
        mValues = oitem;
        mLayoutType = layoutType;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        // The layout type picks the row layout. List and banner keep their inflated sizes, while
        // grid and card override width and height to make squares.
        switch (this.mLayoutType) {
            case Globals.ITEMS_LISTLAYOUT_LIST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_item, parent, false);
                break;
            case Globals.ITEMS_LISTLAYOUT_GRID:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_item_grid, parent, false);

                int screenOrientation02 = Utils.getScreenOrientation(view.getContext());
                switch (screenOrientation02) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        // linear columns count
                        int columns01 = Utils.getTotalColumnsForScreenSize(view.getContext());
                        // square cell whose width is 1/Columns of the screen width in pixels
                        int height = Resources.getSystem().getDisplayMetrics().widthPixels / columns01; // columns
                        // Example: a 1080 px wide screen with 3 columns gives 360 by 360 px cells.
                        view.getLayoutParams().width = height;
                        view.getLayoutParams().height = view.getLayoutParams().width;
                        break;

                    case Configuration.ORIENTATION_LANDSCAPE:
                        // linear columns count
                        int columns02 = Utils.getTotalColumnsForScreenSize(view.getContext());
                        // In landscape, the side comes from the parent's current height instead: a
                        // 900 px tall parent with 3 columns gives 300 px squares. A parent that
                        // has not been laid out yet reports height 0.
                        view.getLayoutParams().height = parent.getHeight() / columns02; // columns
                        view.getLayoutParams().width = view.getLayoutParams().height;
                        break;
                }
                break;
            case Globals.ITEMS_LISTLAYOUT_CARD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_item_card, parent, false);
                int screenOrientation03 = Utils.getScreenOrientation(view.getContext());
                switch (screenOrientation03) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        // square cell using the full screen width
                        view.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels; // width in pixels
                        view.getLayoutParams().height = view.getLayoutParams().width;
                        break;

                    case Configuration.ORIENTATION_LANDSCAPE:
                        // square cell using the full parent height
                        view.getLayoutParams().height = parent.getHeight(); // height in pixels
                        view.getLayoutParams().width = view.getLayoutParams().height;
                        break;
                }
                break;
            case Globals.ITEMS_LISTLAYOUT_BANNER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_item_banner, parent, false);
                break;
        }

        return new ItemViewHolder(view, this.mLayoutType);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.bindData(holder.mItem, null);
        // Same wiring as the plain adapter: the item is read from the holder when the event fires,
        // and long presses are always consumed.
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickItem(holder.mItem);
                }
            }
        });
        holder.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onLongClickItem(holder.mItem);
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    // Interface for communication with the activity.
    public interface MyCustomObjectListener {
        void onClickItem(OItem item);

        void onLongClickItem(OItem item);
    }

    public void setCustomObjectListener(ItemRecyclerViewAdapterAlphabet.MyCustomObjectListener listener) {
        this.mListener = (ItemRecyclerViewAdapterAlphabet.MyCustomObjectListener) listener;
    }


    // Section indexer overriding
    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<>(27);
        mSectionPositions = new ArrayList<>(27);

        for (int i = 0, size = mValues.size(); i < size; i++) {

            String rendererTitleValue = mValues.get(i).sortByFieldValue;
            if (rendererTitleValue == null) { // fall back to the title if sortByFieldValue is null
                rendererTitleValue = mValues.get(i).rendererTitleValue;
            }

            // Items with no usable text share the empty-string section.
            String section = "";
            if (rendererTitleValue != null && rendererTitleValue.length() > 0) {
                section = String.valueOf(rendererTitleValue.charAt(0)).toUpperCase();
                // group all section value that are not letters or numbers under '#'
                if (!section.matches("[a-zA-Z0-9]")) {
                    section = "#";
                }
                // group number sections under '#'
                if (section.matches("[0-9]")) {
                    // Example: titles starting with 7, 9 or ! all land in one '#' section in this
                    // first pass.
                    section = "#";
                }
            }
            // Only the first item of a new section records a position and later repeats are
            // ignored, so the list order decides the section order.
            if (!sections.contains(section)) {
                sections.add(section);
                mSectionPositions.add(i);
            }
        }

        // if list does not contain enough sections (<18) then rebuild them, keeping digits as their own sections
        if (mSectionPositions.size() < 18) {
            // Example: titles 1a, 2b and Apple give only # and A in the first pass, so this pass
            // yields sections 1, 2 and A at positions 0, 1 and 2.
            sections = new ArrayList<>(27);
            mSectionPositions = new ArrayList<>(27);

            for (int i = 0, size = mValues.size(); i < size; i++) {
                String rendererTitleValue = mValues.get(i).sortByFieldValue;
                if (rendererTitleValue == null) { // fall back to the title if sortByFieldValue is null
                    rendererTitleValue = mValues.get(i).rendererTitleValue;
                }
                String section = "";
                if (rendererTitleValue != null && rendererTitleValue.length() > 0) {
                    section = String.valueOf(rendererTitleValue.charAt(0)).toUpperCase();
                    // group all section value that are not letters or numbers under '#'
                    if (!section.matches("[a-zA-Z0-9]")) {
                        section = "#";
                    }
                }
                if (!sections.contains(section)) {
                    sections.add(section);
                    mSectionPositions.add(i);
                }
            }
        }

        // The array index matches mSectionPositions index for index, which getPositionForSection
        // relies on.
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns -1 when there are no sections. Otherwise, the index must lie within the list
        // built by the latest getSections call.
        if (mSectionPositions.size() > 0) {
            return mSectionPositions.get(sectionIndex);
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }
}
