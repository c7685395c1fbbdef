/*
 * Shows a field whose value is a list of linked items, inflating its own layout into the given
 * parent and driving a vertical RecyclerView inside it. The constructor wires up the layout, and
 * setFieldValue builds a new ItemRecyclerViewAdapter over the supplied items. setFieldValue also
 * toggles the empty-value label and caps the list height by the field's "displayed_lines" setting.
 * Item clicks travel from the adapter through this class to the listener registered with
 * setCustomObjectListener.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.views.ItemRecyclerViewAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RendererFieldAutoLink extends View {
    private static final String TAG = "RendererFieldAutoLink";

    private View mView;
    public FrameLayout fieldLayoutValue;

    public TextView fieldViewName;
    public RecyclerView fieldViewValue;
    public TextView fieldViewEmptyValue;
    public TextView fieldViewMultiValue;
    public MyCustomObjectListener mListener;
    public String name;

    public OField oField;
    public OItem oItem;
    public ArrayList<OItem> DATA_ITEMS;

    private ItemRecyclerViewAdapter recyclerViewAdapter;

    public RendererFieldAutoLink(Context context, ViewGroup viewGroup, OItem oItem, OField oField, FragmentManager fragmentManager) {
        super(context);
        // The layout is inflated without attaching it and then added explicitly, so the visible
        // content lives in viewGroup while this View object itself is never attached.
        mView = LayoutInflater.from(context).inflate(R.layout.renderer_field_autolink, viewGroup, false);
        viewGroup.addView(mView);

        this.oItem = oItem;
        this.oField = oField;
        this.mListener = null;

        // Get references to UI elements
        this.fieldViewName = mView.findViewById(R.id.viewFieldAutoLinkName);
        // Fields configured without a title hide the name label entirely (GONE), so it takes no
        // space.
        if (!oField.isTitleDisplayed) this.fieldViewName.setVisibility(View.GONE);
        this.fieldLayoutValue = mView.findViewById(R.id.layoutFieldAutoLinkValue);
        this.fieldViewValue = mView.findViewById(R.id.viewFieldAutoLinkValue);
        this.fieldViewValue.setLayoutManager(new LinearLayoutManager(context));
        this.fieldViewEmptyValue = mView.findViewById(R.id.viewFieldAutoLinkEmptyValue);
        this.fieldViewEmptyValue.setVisibility(View.GONE);
        this.fieldViewMultiValue = mView.findViewById(R.id.viewFieldAutoLinkMultiValue);

    }

    public void setFieldName(String name) {
        this.name = name;
        this.fieldViewName.setText(name);
    }

    public void setFieldValue(String value, ArrayList<OItem> dataItems ) {

        // A null item list is replaced by an empty one, so the size checks and the adapter below
        // always get a non-null list.
        this.DATA_ITEMS = new ArrayList<>();
        if (dataItems != null)this.DATA_ITEMS = dataItems;

        if (this.DATA_ITEMS.size() == 0)
            this.fieldViewEmptyValue.setVisibility(View.VISIBLE);
        else
            this.fieldViewEmptyValue.setVisibility(View.GONE);

        this.fieldViewMultiValue.setVisibility(View.GONE);

        // set up the RecyclerView
        this.recyclerViewAdapter = new ItemRecyclerViewAdapter(this.DATA_ITEMS, 0);
        // A click is forwarded only when a listener has been registered, because mListener starts
        // as null; long clicks are ignored.
        this.recyclerViewAdapter.setCustomObjectListener(new ItemRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onClickItem(OItem oItem) {
                if (mListener != null) mListener.onItemClick(oItem);
            }
            @Override
            public void onLongClickItem(OItem oItem) {
            }
        });
        this.fieldViewValue.setAdapter(this.recyclerViewAdapter);

        // handle size of recyclerview
        final int displayedLinesStep = (int) getResources().getDimension(R.dimen.list_renderer_height_margin);
        JSONObject jsonObjectAutolinkValues;
        // Defaults to 2 when params lack "params.autolink_values.displayed_lines"; the
        // JSONException is swallowed so a missing key keeps this default.
        int displayedLines = 2;
        try {
            jsonObjectAutolinkValues = this.oField.params.getJSONObject("params").getJSONObject("autolink_values");
            displayedLines = jsonObjectAutolinkValues.getInt("displayed_lines");
        } catch (JSONException ignored) {
        }
        int displayedLinesMax = displayedLinesStep * displayedLines;
        // Longer lists get a fixed height of step × lines and scroll. For example, with 2 lines
        // and 5 items the frame is 2 steps tall, while with 2 items it wraps its content.
        if (this.DATA_ITEMS.size() > displayedLines) {
            fieldLayoutValue.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    displayedLinesMax
            ));
        } else {
            fieldLayoutValue.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }
    }

    public void setFieldMultiValue() {
        String multiValue = this.fieldViewMultiValue.getContext().getResources().getString(R.string.m_multi_value);
        this.fieldViewMultiValue.setText(multiValue);
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

    public interface MyCustomObjectListener {
        void onItemClick(OItem item);
    }
}
