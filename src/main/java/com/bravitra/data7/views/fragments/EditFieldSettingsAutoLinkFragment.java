/*
 * Shows a dialog where the user picks the dataset an auto-link field points to and how many lines
 * it displays, then reports both to the host activity as JSON. newInstance packs the dataset list,
 * the current dataset uid and the line count into the arguments, onCreate reads them back, and
 * onViewCreated builds the views, seeds the seek bar and finds the matching dataset. The select
 * button opens SelectionDatasetFragment with this fragment as its rendererFragment, and
 * updateSelectedDataset redraws the preview, loads the thumbnail on a background task and enables
 * Ok. Ok sends {"dataset_uid", "displayed_lines"} together with rendererFragment to the listener
 * and closes the dialog.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Fragment used to edit the settings of an auto-link field */
public class EditFieldSettingsAutoLinkFragment extends DialogFragment {

    private static final String TAG = "EditFSettingsAutoLinkF";

    /**
     * Candidate datasets: scanned in onViewCreated to find the current choice and handed unchanged
     * to the selection dialog.
     */
    private ArrayList<ODataset> LIST_DATASETS;
    /**
     * Uid of the chosen dataset; updateSelectedDataset sets it to 0 when nothing is selected.
     */
    private long selected_dataset_uid;
    /**
     * Number of displayed lines, counted from 1; a value of -1 from the arguments means unset and
     * becomes 2 in onViewCreated.
     */
    private int lines;

    // Views
    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private SeekBar linesSeekBarValue;
    private TextView linesViewValue;
    private LinearLayout groupRendererDataset;
    private Animation slide01;
    private Button buttonSelectDataset;
    private Button mButtonOk;
    private Button mButtonCancel;
    /**
     * Set by the caller and passed back untouched to the listener on Ok, so the host knows which
     * dialog the settings belong to; it stays null if the caller never sets it.
     */
    public DialogFragment rendererFragment;

    // Listener
    private OnFragmentInteractionListener mListener;

    private static final String ARG_DATASETS = "datasets";
    private static final String ARG_SELECTED_DATASET_UID = "selected_dataset_uid";
    private static final String ARG_LINES = "lines";

    public EditFieldSettingsAutoLinkFragment() { }

    /**
     * Values go through the argument Bundle rather than fields so they are still there when the
     * system recreates the fragment; the dataset list must therefore be parcelable.
     */
    public static EditFieldSettingsAutoLinkFragment newInstance(ArrayList<ODataset> datasets, long selected_dataset_uid, int lines) {
        EditFieldSettingsAutoLinkFragment fragment = new EditFieldSettingsAutoLinkFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_DATASETS, datasets);
        args.putLong(ARG_SELECTED_DATASET_UID, selected_dataset_uid);
        args.putInt(ARG_LINES, lines);
        fragment.setArguments(args);

        return fragment;
    }

    /** ----------------------------------------------------------------------------------------------------------------------------
     Interaction with the activity
     --------------------------------------------------------------------------------------------------------------------------- */

    // Interface that will allow the mainActivity (or whatever container activity) to implement actions
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionEditFieldAutoLink(DialogFragment dialogFragment, JSONObject jsonObject);
    }

    // attach the "OnFragmentInteractionListener" that must be implemented in the MainActivity to allow interaction with the Activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the only receiver of the result, so attaching to a context that
        // does not implement the listener fails at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (EditFieldSettingsAutoLinkFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    // detach the listener
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onClickButtonOk, which checks for null, does not call an activity the
        // fragment has left.
        mListener = null;
    }

    /** ----------------------------------------------------------------------------------------------------------------------------
     Launching display methods
     use onViewCreated() instead if you need to change views content
     --------------------------------------------------------------------------------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            LIST_DATASETS = getArguments().getParcelableArrayList(ARG_DATASETS);
            selected_dataset_uid = getArguments().getLong(ARG_SELECTED_DATASET_UID);
            lines = getArguments().getInt(ARG_LINES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate  layout
        return inflater.inflate(R.layout.fragment_editfield_settings_autolink, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes the window's title bar; the layout supplies its own title view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Titles
        mTextViewTitle = (TextView) getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(getString(R.string.editfield_autolink_title));

        // Input view with value
        linesViewValue = view.findViewById(R.id.linesViewValue);
        linesSeekBarValue = (SeekBar) view.findViewById(R.id.linesSeekBarValue);
        linesSeekBarValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar is 0-based and the line count 1-based: progress 0 gives 1 line,
                // progress 3 gives 4. This also runs for the setProgress call below, keeping lines
                // and its label in step.
                lines = progress + 1;  // Shift by 1 - る(#^.^#)る
                linesViewValue.setText(Integer.toString(lines));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Group selected dataset view
        groupRendererDataset = (LinearLayout) view.findViewById(R.id.linearLayoutRendererDataset);

        // Slide in animation
        slide01 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_right);
        slide01.setDuration(Globals.ANIMATION_DELAY);
        slide01.setInterpolator(new DecelerateInterpolator(1));

        // Choice button Select dataset
        buttonSelectDataset = (Button) view.findViewById(R.id.buttonSelectDataset);
        buttonSelectDataset.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onClickButtonSelectDataset();
            }
        });

        // Button "Ok" & "Cancel"
        mButtonOk = (Button) view.findViewById(R.id.buttonOk);
        // Stays disabled until updateSelectedDataset gets a non-null dataset, so Ok can only send
        // a real selection.
        mButtonOk.setEnabled(false);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonOk();
            }
        });
        mButtonCancel = (Button) view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });

        // Update view
        if (lines == -1) { lines = 2; } // 2 lines by default
        // Example: lines -1 becomes 2, so the seek bar is set to progress 1 and the label shows
        // "2".
        linesSeekBarValue.setProgress(lines - 1); // Shift by 1 - る(#^.^#)る
        linesViewValue.setText(Integer.toString(lines));
        ODataset datasetSelected = null;
        // Linear search by uid; if several datasets share the uid the last one wins, and if none
        // matches datasetSelected stays null.
        for (ODataset dataset : LIST_DATASETS) {
            if (dataset.uid == selected_dataset_uid) { datasetSelected = dataset; }
        }
        // A null here resets selected_dataset_uid to 0, hides the preview and keeps Ok disabled.
        updateSelectedDataset(datasetSelected);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the dialog is sized again each time it becomes visible.
        Utils.setDialogSizeFromScreen(getDialog(), "default_size");
    }

    /** ----------------------------------------------------------------------------------------------------------------------------
     Update view
     --------------------------------------------------------------------------------------------------------------------------- */
    public void updateSelectedDataset(ODataset selectedDataset) {

        // Empty selection: INVISIBLE hides the preview but keeps its space in the layout, so the
        // dialog does not change size.
        if (selectedDataset == null) {
            selected_dataset_uid = 0;
            ((LinearLayout) getView().findViewById(R.id.linearLayoutRendererDataset)).setVisibility(View.INVISIBLE);
            mButtonOk.setEnabled(false);
        } else {

            // Stored before the views are filled, so a later Ok or a new selection dialog sees the
            // new uid.
            selected_dataset_uid = selectedDataset.uid;
            ((LinearLayout) getView().findViewById(R.id.linearLayoutRendererDataset)).setVisibility(View.VISIBLE);

            // Always update view on UI thread !!!
            // Get views
            TextView mTextViewItemTitle = (TextView) getView().findViewById(R.id.textViewRendererItemTitle);
            TextView mTextViewItemInfo = (TextView) getView().findViewById(R.id.textViewRendererItemInfo);
            ImageView mImageViewItemIcon = (ImageView) getView().findViewById(R.id.imageViewRendererItemIcon);
            // Declared final because the background task below reads it from its callbacks.
            final ProgressBar progressBarViewItemIcon = (ProgressBar) getView().findViewById(R.id.imageViewRendererItemIconProgressBar);
            Button mButtonItemEdit = (Button) getView().findViewById(R.id.buttonItemEdit);

            // Set Text info
            mTextViewItemTitle.setText(selectedDataset.name);
            mTextViewItemInfo.setText(selectedDataset.totalItemsForDisplay);

            // Get Image from path (for thumbnails)
            progressBarViewItemIcon.setVisibility(View.GONE); // By default, the ProgressBar is invisible until needed
            final ImageView mImageView = mImageViewItemIcon;
            // Loaded once per call and played only when a thumbnail was decoded, not for the
            // default icon.
            final Animation imageViewAnim01 = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in); imageViewAnim01.setDuration(Globals.ANIMATION_DELAY);
            // onPreExecute shows the spinner on the UI thread, doInBackground decodes the file off
            // it, and onPostExecute puts the result or a themed default icon back on the UI
            // thread.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected void onPreExecute(){
                    super.onPreExecute();
                    progressBarViewItemIcon.setVisibility(View.VISIBLE);
                }
                @Override
                protected Bitmap doInBackground(Void... params) {

                    String thumbnail_uri = selectedDataset.imageUri;

                    // A null or empty image uri skips disk access and falls through to the default
                    // icon.
                    if (thumbnail_uri != null && !thumbnail_uri.equals("")) {
                        // Any exception while building the path or decoding yields null, which
                        // also leads to the default icon.
                        try {
                            // get image path
                            String dirDatasetPath = Utils.getDirInternalAppDBFiles(getContext()) + File.separator + selectedDataset.uid;
                            // The thumbnail lives at <internal db dir>/<dataset uid>/<imageUri>.
                            String imagePath = dirDatasetPath + File.separator + thumbnail_uri;
                            // The bitmap is decoded with list_renderer_height as both target width
                            // and height, so it is sampled for a square list icon rather than
                            // loaded at full size.
                            File imageFile = new File(imagePath);
                            // get dimension & size for scaling
                            int listRendererHeight =  getContext().getResources().getDimensionPixelOffset(R.dimen.list_renderer_height);
                            // Build bitmap
                            return Utils.decodeSampledBitmapFromFile(getContext(), imageFile, listRendererHeight, listRendererHeight);
                        }
                        catch (Exception e) { return null; }
                    } else {
                        // No image uri set for this dataset.
                        return null;
                    }
                }
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Hidden whether or not decoding succeeded.
                    progressBarViewItemIcon.setVisibility(View.GONE);
                    if (bitmap != null) {
                        mImageView.setImageBitmap(bitmap);
                        mImageView.startAnimation(imageViewAnim01);
                    } else {
                        // Default icon
                        String theme = MainStatic.sharedPreferences.getString("prefs_theme",  "theme1");
                        // "theme1" gets the light icon and "theme2" the dark one; with no default
                        // branch any other stored theme leaves the image view as it was.
                        switch (theme){
                            case "theme1":
                                mImageView.setImageDrawable(ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_dataset01_light, null));
                                break;
                            case "theme2":
                                mImageView.setImageDrawable(ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_dataset01_dark, null));
                        }
                    }
                }
            }.execute();

            // Button item edit
            mButtonItemEdit.setVisibility(View.GONE);

            // Update groups
            groupRendererDataset.startAnimation(slide01);

            // Enable button Ok (if a dataset is selected)
            mButtonOk.setEnabled(true);
        }

    }

    /** ----------------------------------------------------------------------------------------------------------------------------
     UI Actions
     --------------------------------------------------------------------------------------------------------------------------- */
    // Button Selection dataset
    public void onClickButtonSelectDataset() {
        // The selection dialog is shown by the activity's fragment manager, not this fragment's
        // child manager.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // The selection dialog gets an action key, its title, info and empty-list texts, the full
        // dataset list and the current uid, which may be 0.
        SelectionDatasetFragment dialogFragment = SelectionDatasetFragment.newInstance(
                "action_editfield_autolink_dataset",
                getString(R.string.editfield_autolink_dataset_selection_title),
                getString(R.string.editfield_autolink_dataset_selection_info),
                getString(R.string.editfield_autolink_dataset_selection_empty),
                LIST_DATASETS,
                selected_dataset_uid
        );

        // Gives the selection dialog a reference back to this fragment so the choice can be
        // returned to it.
        dialogFragment.rendererFragment = this;
        dialogFragment.show(fragmentManager, "DatasetSelectionFragment");
    }

    // Button Ok
    public void onClickButtonOk() {
        try {
            JSONObject jsonSettings = new JSONObject();
            // Ok is only enabled after a non-null dataset was applied, so this is the chosen
            // dataset's uid.
            jsonSettings.put("dataset_uid", selected_dataset_uid);
            // Sent 1-based, as shown in the label.
            jsonSettings.put("displayed_lines", lines);

            // Send to listener (to mainActivity and the use of another fragment)
            if (mListener != null) {
                // Sends rendererFragment, not this dialog, as the first argument.
                mListener.onFragmentInteractionEditFieldAutoLink(rendererFragment, jsonSettings);
            }
        } catch (JSONException ignored) { }

        // Runs even when the JSON could not be built or no listener is attached, so the dialog
        // always closes.
        dismiss();
    }

    // Button Cancel
    public void onClickButtonCancel() {
        // Closes without calling the listener, so nothing is reported.
        dismiss();
    }
}
