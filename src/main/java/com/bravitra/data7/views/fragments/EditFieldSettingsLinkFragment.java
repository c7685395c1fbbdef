/*
 * Shows a dialog where the user picks one dataset from the list given in its arguments and sets
 * how many lines to display, then sends both back as JSON. onCreate reads the arguments and keeps
 * a copy of the starting dataset uid. onViewCreated wires the seek bar and buttons, then shows the
 * starting dataset if it is in the list. The select button opens SelectionDatasetFragment and
 * hands it a reference to this dialog. OK stays disabled while no dataset is selected; when an
 * existing field's starting dataset was changed, a confirmation alert comes first. actionOk passes
 * the result to the host activity, which onAttach requires to implement the listener interface.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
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

public class EditFieldSettingsLinkFragment extends DialogFragment {


    private static final String TAG = "FieldSettingsLinkF";

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_DATASETS = "datasets";
    private static final String ARG_SELECTED_DATASET_UID = "selected_dataset_uid";
    private static final String ARG_LINES = "lines";
    private static final String ARG_FIELD_NEW = "field_new";


    /**
     * Datasets offered for selection; the same list is passed on to the selection dialog.
     */
    private ArrayList<ODataset> LIST_DATASETS;
    /**
     * Uid of the dataset selected now; updateSelectedDataset sets it to 0 when nothing is
     * selected.
     */
    private long selected_dataset_uid;
    /**
     * Uid the dialog opened with, never changed afterwards; onClickButtonOk compares it with the
     * current selection, and -1 means there is no stored value to protect.
     */
    private long db_selected_dataset_uid;
    /**
     * Number of displayed lines, one more than the seek bar progress; -1 from the arguments means
     * unset and becomes 2 in onViewCreated.
     */
    private int lines;
    private boolean isFieldNew;


    private TextView mTextViewTitle;
    private Button mButtonOk;
    private Button mButtonCancel;


    private LinearLayout groupRendererDataset;
    /**
     * Loaded once in onViewCreated and replayed on the renderer each time a dataset is selected.
     */
    private Animation slideFromRight;


    private TextView linesViewValue;
    private SeekBar linesSeekBarValue;


    private Button buttonSelectDataset;


    private OnFragmentInteractionListener mListener;





    /**
     * Puts every value in the arguments bundle rather than in fields, so the framework can rebuild
     * the dialog with the same values. Pass -1 as lines to get the default of 2.
     */
    public static EditFieldSettingsLinkFragment newInstance(ArrayList<ODataset> listDatasets, long selectedDatasetUID, int lines, boolean isFieldNew) {
        EditFieldSettingsLinkFragment fragment = new EditFieldSettingsLinkFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_DATASETS, listDatasets);
        args.putLong(ARG_SELECTED_DATASET_UID, selectedDatasetUID);
        args.putInt(ARG_LINES, lines);
        args.putBoolean(ARG_FIELD_NEW, isFieldNew);
        fragment.setArguments(args);
        return fragment;
    }


    public EditFieldSettingsLinkFragment() {
        // Required empty public constructor
    }





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            LIST_DATASETS = getArguments().getParcelableArrayList(ARG_DATASETS);
            selected_dataset_uid = getArguments().getLong(ARG_SELECTED_DATASET_UID);
            lines = getArguments().getInt(ARG_LINES);
            isFieldNew = getArguments().getBoolean(ARG_FIELD_NEW);



            // The snapshot lets OK tell whether the user switched away from the dataset the field
            // started with.
            db_selected_dataset_uid = selected_dataset_uid;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_editfield_settings_link, container, false);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // HIDE THE TITLE BAR
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);



        // The title bar was hidden above, so this text view is the only title shown.
        mTextViewTitle = getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText( getString(R.string.editfield_link_title) );


        // ELEMENTS
        this.linesViewValue = view.findViewById(R.id.linesViewValue);
        this.linesSeekBarValue = view.findViewById(R.id.linesSeekBarValue);
        this.linesSeekBarValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress starts at 0 while lines start at 1; progress 0 gives 1 line and
                // progress 4 gives 5.
                lines = progress + 1;
                linesViewValue.setText(Integer.toString(lines));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });



        // Layout
        this.groupRendererDataset = (LinearLayout) view.findViewById(R.id.linearLayoutRendererDataset);
        // Load & Set Animation -> slide in from the right.
        this.slideFromRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_right);
        this.slideFromRight.setDuration(Globals.ANIMATION_DELAY);
        this.slideFromRight.setInterpolator(new DecelerateInterpolator(1.0f));



        // BUTTONS
        buttonSelectDataset = view.findViewById(R.id.buttonSelectDataset);
        buttonSelectDataset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSelectDataset();
            }
        });
        mButtonOk = view.findViewById(R.id.buttonOk);
        mButtonOk.setEnabled(false); // Disabled until a dataset is selected.
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonOk();
            }
        });
        mButtonCancel = view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });



        // Initialize.
        if(this.lines == -1) {
            // -1 means no value was given; 2 lines is the default.
            this.lines = 2;
        }
        // Converts back to 0-based progress: 2 lines become progress 1. The text is also set
        // directly on the next line, because setProgress does not call the listener when the
        // progress is unchanged.
        this.linesSeekBarValue.setProgress(this.lines - 1);
        this.linesViewValue.setText(Integer.toString(lines));


        ODataset datasetSelected = null;
        // Looks up the starting uid in the list; if none matches, for example uid 0 or -1,
        // datasetSelected stays null. If several match, the last one wins.
        for(ODataset ds : LIST_DATASETS) {
            if(ds.uid == selected_dataset_uid) {
                datasetSelected = ds;
            }
        }
        // Runs after the buttons are bound, because it enables or disables mButtonOk. With null it
        // leaves the dialog with nothing selected and OK disabled.
        updateSelectedDataset( datasetSelected );


    }


    @Override
    public void onStart() {
        super.onStart();

        // Set DIALOG Size.
        Utils.setDialogSizeFromScreen(getDialog(), "default_size");

    }


    /**
     * Update the SELECTED Dataset.
     *
     */
    public void updateSelectedDataset(ODataset ds) {

        // Deselecting resets the uid to 0, hides the renderer and disables OK. Selecting fills and
        // shows the renderer, starts loading its icon and enables OK.
        if(ds == null) {
            // DESELECT


            // RESET UI.
            selected_dataset_uid = 0;
            LinearLayout groupRendererDataset = (LinearLayout) getView().findViewById(R.id.linearLayoutRendererDataset);
            groupRendererDataset.setVisibility(View.INVISIBLE);
            mButtonOk.setEnabled(false);

        }
        else {
            // SELECT


            // Selection.
            selected_dataset_uid = ds.uid;


            // UI
            LinearLayout groupRendererDataset = (LinearLayout) getView().findViewById(R.id.linearLayoutRendererDataset);
            groupRendererDataset.setVisibility(View.VISIBLE);

            TextView mTextViewItemTitle = (TextView) getView().findViewById(R.id.textViewRendererItemTitle);
            mTextViewItemTitle.setText(ds.name);

            TextView mTextViewItemInfo = (TextView) getView().findViewById(R.id.textViewRendererItemInfo);

            // Shows the dataset's item count text as already prepared on the dataset object.
            mTextViewItemInfo.setText(ds.totalItemsForDisplay);

            final ImageView mImageView = (ImageView) getView().findViewById(R.id.imageViewRendererItemIcon);
            final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.imageViewRendererItemIconProgressBar);
            // The spinner stays hidden until the background load starts.
            progressBar.setVisibility(View.GONE);
            // Load & Set Animation -> fade in.
            final Animation amin = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            amin.setDuration(Globals.ANIMATION_DELAY);
            // Load the dataset image in the background.
            AsyncTask<Void, Void, Bitmap> updateImageTask = new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the UI thread before doInBackground, so the spinner is visible for
                    // the whole image load.
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    Bitmap bImage = null;
                    try {
                        String imageUri = ds.imageUri;
                        if(imageUri != null && !imageUri.equals("")) {
                            String directoryPath = Utils.getDirInternalAppDBFiles(getContext())
                                    + File.separator + ds.uid
                            ;

                            String imagePath = directoryPath + File.separator + imageUri;

                            File imageFile = new File(imagePath);

                            int dimens = getContext().getResources().getDimensionPixelOffset(R.dimen.list_renderer_height);
                            bImage = Utils.decodeSampledBitmapFromFile(getContext(),imageFile, dimens, dimens);

                        }
                    }
                    catch (Exception exc) {
                        bImage = null;
                    }
                    return bImage;
                }


                @Override
                protected void onPostExecute(Bitmap image) {
                    // Back on the UI thread: a decoded image fades in; otherwise the placeholder
                    // matching the theme preference is used. A theme value other than theme1 or
                    // theme2 leaves the image view as it was.
                    progressBar.setVisibility(View.GONE);

                    if(image != null) {
                        mImageView.setImageBitmap( image );
                        mImageView.startAnimation(amin);
                    }
                    else {
                        // Set default "blank" image.
                        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
                        switch (theme) {
                            case "theme1":
                                mImageView.setImageDrawable( ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_dataset01_light, null) );
                                break;
                            case "theme2":
                                mImageView.setImageDrawable( ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_dataset01_dark, null) );
                                break;
                        }
                    }
                }
            };
            updateImageTask.execute();

            Button buttonItemEdit = (Button) getView().findViewById(R.id.buttonItemEdit);
            // The renderer is only a preview in this dialog, so its edit button is hidden.
            buttonItemEdit.setVisibility(View.GONE);



            // Animate UI
            groupRendererDataset.startAnimation(slideFromRight);


            mButtonOk.setEnabled(true);
        }
    }




    /**
     * Opens the dataset picker with the current list and selection. This dialog is stored in the
     * picker's rendererFragment, so the picker has a reference back to it.
     */
    public void onClickButtonSelectDataset() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SelectionDatasetFragment selDsFragment = SelectionDatasetFragment.newInstance(
                "action_editfield_link_dataset",
                getString(R.string.editfield_link_dataset_selection_title),
                getString(R.string.editfield_link_dataset_selection_info),
                getString(R.string.editfield_link_dataset_selection_empty),
                LIST_DATASETS,
                selected_dataset_uid
        );
        selDsFragment.rendererFragment = this;
        selDsFragment.show(fm, "DatasetSelectionFragment");
    }



    public void onClickButtonOk() {

        // Confirmation is needed only when the field already exists, a stored uid exists (not -1)
        // and the selection differs from it. Stored 5 and selected 7 asks first; a new field, or
        // reselecting 5, goes straight to actionOk.
        boolean askConfirm = false;

        if(!isFieldNew) {
            if(db_selected_dataset_uid != -1) {
                if(selected_dataset_uid != db_selected_dataset_uid) {
                    // If the selected item has been changed, then we ask for confirmation.
                    askConfirm = true;
                }
            }
        }



        if(askConfirm) {

            // CONFIRM DIALOG
            String prefsTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
            // Light icon is the default, so a theme value other than theme1 or theme2 still gets
            // an icon.
            int iconResource = R.drawable.ic_exclamation02_light;
            switch(prefsTheme) {
                case "theme1":
                    iconResource = R.drawable.ic_exclamation02_light;
                    break;
                case "theme2":
                    iconResource = R.drawable.ic_exclamation02_dark;
                    break;
            }


            // Answering No only closes the alert; the link dialog stays open with its current
            // selection.
            new AlertDialog.Builder(getContext(), 0)
                    .setIcon(iconResource)
                    .setTitle(R.string.popup_confirm_editfieldsettings_link_title)
                    .setMessage(R.string.popup_confirm_editfieldsettings_link_message)
                    .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            actionOk();
                        }
                    })
                    .setNegativeButton(R.string.m_no, null)
                    .show()
            ;

        }
        else {
            actionOk();
        }



    }


    public void onClickButtonCancel() {

        this.dismiss();
    }






    /**
     * Sends {"dataset_uid": selected uid, "displayed_lines": lines} together with rendererFragment
     * as it was set by the caller. A JSONException skips the callback, but the dialog is dismissed
     * in either case.
     */
    private void actionOk() {


        try {

            JSONObject data = new JSONObject();

            data.put("dataset_uid", selected_dataset_uid);

            data.put("displayed_lines", lines);


            // mListener is null after onDetach, so a late OK sends nothing.
            if (mListener != null) {
                mListener.onFragmentInteractionEditFieldLink(rendererFragment, data);
            }

        }
        catch (JSONException exc) {}



        this.dismiss();


    }








    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails here at attach time.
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
        mListener = null;
    }





    /**
     * Public and set by whoever shows this dialog; it is passed back to the listener unchanged and
     * is null if never set.
     */
    public DialogFragment rendererFragment;

    public interface OnFragmentInteractionListener {

        void onFragmentInteractionEditFieldLink(DialogFragment rendererFragment, JSONObject data);

    }



}
