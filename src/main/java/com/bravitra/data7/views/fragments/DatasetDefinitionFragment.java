/*
 * Shows a dataset's name and icon for editing, alongside its item count and last-update text, in a
 * full-size dialog. The dataset arrives as a parcelable argument, and onCreate turns it into
 * cached display strings. onViewCreated wires the controls and calls updateUIFromODataset to fill
 * them, decoding the stored icon off the main thread. Name edits and image changes are copied back
 * into the same dataset object by updateODatasetFromUI and passed to the host activity, which
 * onAttach requires to implement the listener interface. Gallery picks, camera shots (sent through
 * the crop editor), crop results and clearing all reach the icon through updateImage.
 */
package com.bravitra.data7.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class DatasetDefinitionFragment extends DialogFragment {
    private final static String ARG_DATASET="dataset";
    private static final String TAG = "DatasetDefinitionF";

    /**
     * Dataset being edited; updateODatasetFromUI mutates this same instance, which is also the
     * object passed to the listener.
     */
    private ODataset DATASET;
    /**
     * Set when the name editor is opened and cleared after Globals.ANIMATION_DELAY, so rapid
     * repeated taps open only one editor.
     */
    public boolean isFragmentOpen=false;

    private ProgressBar progressBar;
    public ImageView fieldIconView;
    private ImageView buttonBrowse,buttonCamera,buttonClear,buttonImageEdit;
    /**
     * Uri of the image currently shown, or null; the edit button sends it to the crop editor, and
     * updateODatasetFromUI stores it as imageUri_Uri.
     */
    private Uri fieldIconUri;
    /**
     * Target the camera app writes into; read back when the RC_CAMERA result arrives.
     */
    private Uri activityCameraOutputUri;
    /**
     * Target the crop editor writes into; read back when the RC_EDIT result arrives.
     */
    private Uri activityEditOutputUri;
    private EditText fieldNameView;
    private EditText fieldTotalItemsView;
    private EditText fieldItemLastUpdateView;
    private TextView textViewInfo;

    /**
     * Cached values sit between the dataset and the views; the watcher and image tasks update them
     * first, then copy them into DATASET.
     */
    private String fieldNameValue;
    private String fieldIconValue;
    private String fieldTotalItemsValue;
    private String fieldItemLastUpdateValue;

    /**
     * Items are loaded only to count them for the total-items text.
     */
    private ArrayList<OItem> DATA_ITEMS;
    /**
     * Request codes that onActivityResult uses to tell gallery, camera and crop results apart.
     */
    final static int RC_GALLERY = 1;
    final static int RC_CAMERA = 2;
    final static int RC_EDIT = 3;
    /**
     * While false, the name watcher ignores text changes, so filling the view from data does not
     * count as a user edit.
     */
    private boolean isEdited=false;

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener{
        void onFragmentInteractionDatasetDefinition(DatasetDefinitionFragment fragment, ODataset ods);
    }

    public DatasetDefinitionFragment() {
        // Required empty public constructor
    }

    /**
     * The dataset travels in the arguments bundle, so it is still there when the system recreates
     * the fragment; onCreate reads it back.
     */
    public static DatasetDefinitionFragment newInstance(ODataset ods) {
        DatasetDefinitionFragment fragment = new DatasetDefinitionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATASET, ods);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // actionLoadDataSetItems queries through this helper, so the application is restarted when
        // it is missing.
        if (MainStatic.dbHelper==null) {
            Utils.restartApplication();
        }
        if (getArguments() != null) {
            DATASET = getArguments().getParcelable(ARG_DATASET);
        }
        // Runs before any view exists; it fills only the cached strings, which
        // updateUIFromODataset later copies into the views.
        initLocalData();
    }

    /**
     * Does nothing when DATASET is null, leaving every cached value null.
     */
    private void initLocalData(){
        if (DATASET!=null) {
            fieldNameValue = DATASET.name;
            fieldIconValue = DATASET.imageUri;
            actionLoadDataSetItems();
            fieldTotalItemsValue = "";
            // Picks the plural or singular word by count: three items give "3 " plus the m_items
            // text, one gives "1 " plus m_item, and zero uses the m_empty text alone.
            if (DATA_ITEMS.size() > 1) {
                fieldTotalItemsValue = DATA_ITEMS.size() + " " + getString(R.string.m_items);
            } else if (DATA_ITEMS.size() == 1) {
                fieldTotalItemsValue = DATA_ITEMS.size() + " " + getString(R.string.m_item);
            } else {
                fieldTotalItemsValue = getString(R.string.m_empty);
            }
            fieldItemLastUpdateValue = DATASET.itemLastUpdateDisplay;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dataset_definition, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        ScrollView scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        fieldNameView=view.findViewById(R.id.fieldNameViewValue);
        fieldNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while an editor opened moments ago is still animating in.
                if (isFragmentOpen) return; else isFragmentOpen=true;
                // A mandatory text field, pre-filled with the current name, describes the value
                // for the input dialog.
                final OField fld = new OField();
                fld.name= getResources().getString(R.string.m_name);
                fld.fieldTextValue=DATASET.name;
                fld.type= "text";
                fld.isMandatory=true;
                FragmentManager fragmentManager = getFragmentManager();
                String[] separators={"(",")"};
                final InputTextFragment inputTextFragment = InputTextFragment.newInstance("action_dataset_definition",getResources().getString(R.string.edit),"type_text_no_ocr",fld,separators);
                // The input dialog is given this fragment and the name view as its renderer
                // targets.
                inputTextFragment.rendererFragment = DatasetDefinitionFragment.this;
                inputTextFragment.rendererView=fieldNameView;
                inputTextFragment.show(fragmentManager, "InputTextFragment");
                // Re-enables taps after the animation delay rather than when the editor closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isFragmentOpen=false;
                    }
                }, Globals.ANIMATION_DELAY);
            }
        });

        fieldIconView = view.findViewById(R.id.viewFieldImageValue);
        progressBar =view.findViewById(R.id.viewFieldImageProgressBar);
        progressBar.setVisibility(View.GONE);
        buttonBrowse = view.findViewById(R.id.buttonFieldImageBrowse);
        buttonBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen document's Uri comes back through onActivityResult under RC_GALLERY.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.setType("image/*");
                startActivityForResult(i, RC_GALLERY);
            }
        });
        buttonCamera = view.findViewById(R.id.buttonFieldImageCamera);
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same buffer file in the external app cache is reused for every capture, so a
                // new photo overwrites the last one.
                String fPath=Utils.getDirExternalAppCache(getContext())+ File.separator+"camera_buffer.jpg";
                boolean hasCreated=Utils.createFile(view.getContext(), fPath);

                if (hasCreated) {
                    File fCamera=new File(fPath);
                    // Up to Android Q a plain file Uri is passed to the camera; on later versions
                    // a FileProvider content Uri for the same file is used.
                    if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
                        activityCameraOutputUri = Uri.fromFile(fCamera);
                    }else{
                        activityCameraOutputUri = FileProvider.getUriForFile(getActivity(), "corp.nextgen31.data7.free.provider", fCamera);
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, activityCameraOutputUri);
                    // If no app can handle image capture, nothing is launched and no message is
                    // shown.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(intent, RC_CAMERA);
                    }
                }else{
                    Snackbar.make(view,getString(R.string.m_error), Snackbar.LENGTH_LONG).show();
                }

            }
        });
        buttonClear = view.findViewById(R.id.buttonFieldImageClear);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null Uri skips decoding, so the placeholder is shown and the edit button
                // hidden; a stored image on a saved dataset still asks for confirmation first.
                updateImage(null);
            }
        });
        buttonImageEdit = view.findViewById(R.id.buttonFieldImageEdit);
        buttonImageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit button is visible only after a bitmap decoded, so fieldIconUri normally
                // points at a readable image here.
                actionImageUriEdit(fieldIconUri);
            }
        });

        fieldTotalItemsView=view.findViewById(R.id.fieldTotalItemsViewValue);

        fieldItemLastUpdateView=view.findViewById(R.id.fieldItemLastUpdateViewValue);

        textViewInfo=view.findViewById(R.id.textViewInfo);
        textViewInfo.setText("");

        // Must come after every findViewById above, because it writes into these views.
        updateUIFromODataset();

        //Listeners
        fieldNameView.addTextChangedListener(fieldNameTextWatcher);

        //Default values

        if (fieldNameValue==null || fieldNameValue.equals("")) {
            // Sets the mandatory-name error when the view first appears, since the watcher only
            // reacts to later changes.
            fieldNameView.setError(getString(R.string.db_field_mandatory_message));
        }else{
            fieldNameView.setError(null);
        }

    }


    public void onStart(){
        super.onStart();
        // Called in onStart because the dialog window exists by then; it is resized to full
        // screen.
        Utils.setDialogSizeFromScreen(getDialog(),"full_size");
    }

    /**
     * Copies the cached values into the views. The icon decode is started but not awaited, so the
     * text fields are filled before the image appears.
     */
    private void updateUIFromODataset(){
        // Keeps setText on the name view from reaching the watcher, which would otherwise push an
        // unchanged dataset to the listener.
        isEdited=false;
        fieldNameView.setText(fieldNameValue);

        new AsyncTask<String, Void, Bitmap>(){

            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                // The stored image value is a file name relative to this dataset's folder:
                // "icon.png" resolves to the internal DB files directory, then the dataset uid,
                // then icon.png.
                String fpath=strings[0];
                if (fpath!=null && !fpath.equals("")) {
                    try {
                        String dirPath = Utils.getDirInternalAppDBFiles(getContext())+File.separator+DATASET.uid;
                        dirPath =dirPath+File.separator+fpath;
                        File f=new File(dirPath);
                        // Records the resolved file Uri so the edit button can open the stored
                        // image in the crop editor.
                        fieldIconUri = Uri.fromFile(f);
                        // Decoded at a requested size of 200 by 200; any exception gives null,
                        // which shows the placeholder.
                        return Utils.decodeSampledBitmapFromFile(getContext(),f, 200,200);
                    } catch (Exception e) {
                        return null;
                    }
                }else{
                    return null;
                }
            }

            protected void onPostExecute(Bitmap bitmap) {
                progressBar.setVisibility(View.GONE);
                if (bitmap!=null) {
                    fieldIconView.setImageBitmap(bitmap);
                    buttonImageEdit.setVisibility(View.VISIBLE);
                }else{
                    // Placeholder matches the saved theme; a theme value other than these two
                    // leaves the view's current drawable in place.
                    switch(MainStatic.sharedPreferences.getString("prefs_theme","theme1")){
                        case "theme1":
                            fieldIconView.setImageDrawable(ResourcesCompat.getDrawable(fieldIconView.getResources(), R.drawable.ic_image01_light,null));
                            break;
                        case "theme2":
                            fieldIconView.setImageDrawable(ResourcesCompat.getDrawable(fieldIconView.getResources(), R.drawable.ic_image01_dark,null));
                            break;
                    }
                    buttonImageEdit.setVisibility(View.GONE);
                }

            }
        }.execute(fieldIconValue);

        fieldTotalItemsView.setText(fieldTotalItemsValue);
        fieldItemLastUpdateView.setText(fieldItemLastUpdateValue);

        // Re-enabled right after the text fields are filled; the image task needs no guard because
        // it does not touch the name.
        isEdited=true;
    }

    /**
     * Writes only the name and image fields back; the count and last-update text are display-only.
     */
    private void updateODatasetFromUI(){
        DATASET.name=fieldNameValue;
        DATASET.imageUri=fieldIconValue;
        DATASET.imageUri_Uri=fieldIconUri;
    }
    private final TextWatcher fieldNameTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            // Skips changes made while the views are being filled from data.
            if (!isEdited) return;
            fieldNameValue=fieldNameView.getText().toString();
            // An empty name is stored as null, and the mandatory error is shown for it.
            if (fieldNameValue!=null && fieldNameValue.equals("")) fieldNameValue=null;
            if (fieldNameValue==null || fieldNameValue.equals("")) {
                fieldNameView.setError(getString(R.string.db_field_mandatory_message));
            }else{
                fieldNameView.setError(null);
            }
            // Every keystroke updates the dataset and notifies the host, not only the final value.
            updateODatasetFromUI();
            if (mListener!=null) {
                mListener.onFragmentInteractionDatasetDefinition(DatasetDefinitionFragment.this,DATASET);
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Each request code is checked on its own, and any result that is not RESULT_OK is
        // ignored.
        if (requestCode==RC_GALLERY && resultCode== Activity.RESULT_OK){
            if (data!=null && data.getData()!=null){
                final Uri fUri = data.getData();
                updateImage(fUri);

            }
        }
        if (requestCode==RC_CAMERA && resultCode== Activity.RESULT_OK){
            try{
                // A camera photo goes to the crop editor before being shown.
                actionImageUriEdit(activityCameraOutputUri);
            }catch (Exception ex){
                // If the crop editor cannot be started, the error is shown and the uncropped photo
                // is displayed instead.
                try {
                    Utils.showSnackbarException(getActivity().getCurrentFocus(), ex);
                    updateImage(activityCameraOutputUri);
                }catch (Exception ex1){
                    Utils.showSnackbarException(getActivity().getCurrentFocus(), ex1);
                }
            }
        }
        if (requestCode==RC_EDIT && resultCode== Activity.RESULT_OK){
            try{
                // The cropped file from actionImageUriEdit replaces the icon through the usual
                // confirmation path.
                updateImage(activityEditOutputUri);
            }catch (Exception ex){
                Utils.showSnackbarException(getActivity().getCurrentFocus(), ex);
            }
        }
    }
    /**
     * Replaces the dataset, recomputes the cached strings and refills the views; it needs
     * onViewCreated to have run, since it writes into the views.
     */
    public void refreshData(ODataset ods){
        this.DATASET=ods;
        initLocalData();
        updateUIFromODataset();
    }

    private void actionLoadDataSetItems(){
        // A new dataset has nothing stored yet, so it gets an empty list without a query and shows
        // the m_empty text.
        if (!DATASET.isNew) {
            DATA_ITEMS = MainStatic.dbHelper.getOItemsWithNoFieldsValuesByDataset(DATASET);
        }else{
            DATA_ITEMS = new ArrayList<>();
        }
    }

    /**
     * Accepts a value for a field view; an empty string is stored as null, and views other than
     * the name view are ignored.
     */
    public void updateFieldTextView(View fieldView, String fValue){
        if (fValue!=null && fValue.equals("")) fValue=null;
        EditText v=(EditText) fieldView;
        if (fieldView.getId()==R.id.fieldNameViewValue) {
            fieldNameValue=fValue;
            v.setText(fieldNameValue);
            // setText above still runs the watcher while isEdited holds its previous value, so the
            // new name can reach the listener. After this line the watcher keeps handling typing
            // and later renames.
            isEdited = true;
        }
    }

    /**
     * Opens the crop editor on uriIn with free-form cropping and toolbar colours, writing into a
     * reused edit buffer file in the external cache.
     */
    private void actionImageUriEdit(Uri uriIn){
        String fPath=Utils.getDirExternalAppCache(getContext())+File.separator+"edit_buffer.jpg";
        // If the buffer file cannot be created, no editor opens and an error snackbar appears
        // instead.
        boolean hasCreated=Utils.createFile(getActivity().getWindow().getDecorView().getRootView().getContext(),fPath);

        if (hasCreated) {
            activityEditOutputUri = Uri.fromFile(new File(fPath));
            Intent intent = new Intent(getContext(),UCropActivity.class);
            intent.putExtra(UCrop.EXTRA_INPUT_URI,uriIn);
            intent.putExtra(UCrop.EXTRA_OUTPUT_URI,activityEditOutputUri);
            UCrop.Options options = new UCrop.Options();
            options.setFreeStyleCropEnabled(true);
            options.setToolbarColor(ResourcesCompat.getColor(getContext().getResources(),R.color.colorToolBarBatch,null));
            options.setToolbarTitle(getString(R.string.ucrop_activity_title));
            options.setFreeStyleCropEnabled(true);
            options.setStatusBarColor(ResourcesCompat.getColor(getContext().getResources(),R.color.colorToolBarBatch,null));
            options.setToolbarWidgetColor(Color.WHITE);
            intent.putExtras(options.getOptionBundle());
            startActivityForResult(intent,RC_EDIT);
        }else{
            Utils.showSnackbarError(getActivity().getWindow().getDecorView().getRootView(),getString(R.string.m_error));
        }

    }
    /**
     * Replaces the image at once when no image is stored or the dataset is new; otherwise it asks
     * first, and choosing no keeps the current image.
     */
    public void updateImage(final Uri fUri){
        if (fieldIconValue==null) {
            updateImageOk(fUri);
        }else{
            if (DATASET.isNew){
                updateImageOk(fUri);
            }else{
                int imageDrawable;
                // Picks the warning icon for the saved theme, falling back to the light one for
                // any other value.
                switch(MainStatic.sharedPreferences.getString("prefs_theme","theme1")){
                    case "theme1":
                        imageDrawable=R.drawable.ic_exclamation02_light;
                        break;
                    case "theme2":
                        imageDrawable=R.drawable.ic_exclamation02_dark;
                        break;
                    default:
                        imageDrawable=R.drawable.ic_exclamation02_light;
                }
                new AlertDialog.Builder(buttonClear.getContext(),0)
                        .setIcon(imageDrawable)
                        .setTitle(R.string.popup_replace_field_image_title)
                        .setMessage(R.string.popup_replace_field_image_message)
                        .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                updateImageOk(fUri);
                            }
                        })
                        .setNegativeButton(R.string.m_no,null)
                        .show();
            }

        }
    }
    /**
     * Records the Uri, decodes it in the background, and on completion updates the view, the
     * dataset and the listener in that order.
     */
    private void updateImageOk(Uri fUri){
        fieldIconUri=fUri;
        new AsyncTask<Uri, Void, Bitmap>(){

            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(Uri... uris) {
                Uri uriIn=uris[0];
                if (uriIn!=null) {
                    try {
                        // A missing file gives null, so the placeholder is shown and the edit
                        // button hidden.
                        return Utils.decodeSampledBitmapFromUri(getContext(),uriIn, 200,200);
                    } catch (FileNotFoundException e) {
                        return null;
                    }
                }else{
                    return null;
                }

            }

            protected void onPostExecute(Bitmap bitmap) {
                progressBar.setVisibility(View.GONE);
                if (bitmap!=null) {
                    fieldIconView.setImageBitmap(bitmap);
                    buttonImageEdit.setVisibility(View.VISIBLE);
                }else{
                    switch(MainStatic.sharedPreferences.getString("prefs_theme","theme1")){
                        case "theme1":
                            fieldIconView.setImageDrawable(ResourcesCompat.getDrawable(fieldIconView.getResources(), R.drawable.ic_image01_light,null));
                            break;
                        case "theme2":
                            fieldIconView.setImageDrawable(ResourcesCompat.getDrawable(fieldIconView.getResources(), R.drawable.ic_image01_dark,null));
                            break;
                    }
                    buttonImageEdit.setVisibility(View.GONE);
                }
                // Each finished image pick prefixes the stored name, so "icon.png" becomes
                // "new_icon.png", a second pick gives "new_new_icon.png", and a null name becomes
                // "new_null". The decoded bitmap is shown in the icon view before the listener is notified.
                fieldIconValue="new_"+fieldIconValue;
                updateODatasetFromUI();
                if (mListener!=null) {
                    mListener.onFragmentInteractionDatasetDefinition(DatasetDefinitionFragment.this,DATASET);
                }
            }
        }.execute(fUri);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws
        // immediately.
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
        // Cleared on detach, so any later watcher or image callback finds no listener and skips
        // notifying.
        mListener = null;
    }


    /**
     * Cancelling the dialog triggers no action here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
