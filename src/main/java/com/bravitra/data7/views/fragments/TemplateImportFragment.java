/*
 * Imports a JSON dataset template into an existing dataset from a full-screen dialog. The user
 * picks a file with ACTION_GET_CONTENT, and actionFileSelection copies it to the app cache in a
 * background task, storing it in importTemplateFile and enabling the import button. After a
 * confirmation popup, actionImport runs a second task that parses the template and resolves link
 * targets by dataset name. It then inserts, updates and optionally deletes database fields,
 * rewrites numeric-operation formulas, and replaces the dataset's params. Progress and a detailed
 * log (logContent) are written back on the UI thread, and the OK button reports
 * ACTION_IMPORT_COMPLETE to the host activity.
 */
package com.bravitra.data7.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OFormulaMember;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a context that implements OnFragmentInteractionListener, otherwise onAttach
 * throws; create it through newInstance so the target dataset is present in the arguments.
 */
public class TemplateImportFragment extends DialogFragment {

    private static final String TAG = "TemplateImportF";
    /**
     * Host callback set in onAttach and cleared in onDetach; onClickButtonOk checks it for null
     * before calling it.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * Argument key under which newInstance stores the target dataset as a Parcelable and onCreate
     * reads it back.
     */
    private static final String ARG_DATASET = "dataset";
    /**
     * Sent to the listener whenever OK is pressed, which can follow a successful import, an import
     * that ended in a caught error, or a cancelled import.
     */
    public static final String ACTION_IMPORT_COMPLETE = "import_complete";


    /**
     * Target dataset read from the arguments; its params are replaced and saved at the end of the
     * import, and its fields are read and changed through MainStatic.dbHelper.
     */
    private ODataset DATASET;
    /**
     * Cached copy of the chosen file, assigned by the file selection task and read by the import
     * task; the import button stays disabled until a selection succeeds, so the import never
     * starts before this is set.
     */
    private File importTemplateFile;
    private EditText editTextDatasetName; // Dataset name
    private AppCompatEditText editTextFileName; // Name of selected file
    private Button buttonFileChooser; // Choose a file from device storage
    private ProgressBar progressBarFileSelection; // Progressbar file selection - Spinner
    private CheckBox checkBoxDeleteDatasetExtraFields; // If 'ON', delete dataset fields not present in template
    private Button buttonImportTemplate; // Start the import
    private Button buttonImportLog; // Detail log
    private ProgressBar progressBar; // Progressbar
    private TextView textViewProgressInfo; // Text under progressbar
    private TextView textViewStatusInfo; // Status info
    private Button buttonOk; // Button pressed when import is complete
    private Button buttonCancel; // Button pressed when import hasn't started yet
    private ScrollView scrollView;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult, so results
     * for other requests are ignored.
     */
    static final int RC_FILE_CHOOSER = 1;
    /**
     * Set false when a file copy succeeds or an import starts, and true in processComplete.
     */
    boolean isImportComplete;
    /**
     * Reset to an empty string by a successful file selection and again by the import task's
     * onPreExecute, before any updateLog call; every append happens on the UI thread through
     * runOnUiThread, so appends never interleave.
     */
    private String logContent; // Content of the import log (detailed description of what happens)
    /**
     * Copy of the checkbox state, kept so the background task can decide about deletions without
     * reading the view.
     */
    private boolean isDeleteDatasetExtraFieldsOn; // Status of the checkbox : delete data and metadata of extra fields
    /**
     * Kept so onCancel and the Cancel button can check its status and cancel it while it runs.
     */
    private AsyncTask taskImportTemplateFile;
    private AsyncTask<Object, Void, Object[]> taskFileSelection;
    /**
     * Set true right after the file bytes are read; the import's catch block shows the file-access
     * message when an exception happens while this is still false.
     */
    private boolean isFileAccessOK = false; // Used on error, to identify the origin
    /**
     * Set true once every template field has been parsed; an exception after the read but before
     * this gives the file-format message.
     */
    private boolean isFileFormatOK = false; // Used on error, to identify the origin
    /**
     * Reset at the start of each field's iteration in the link-resolution loop and set when a
     * field's linked dataset is not found, which drops that field.
     */
    private boolean isFieldTemplateKO = false;


    public TemplateImportFragment() {
        // Required empty public constructor
    }


    /**
     * Packs the dataset into the arguments Bundle, which the framework restores when it recreates
     * the fragment, so onCreate can read it again.
     */
    public static TemplateImportFragment newInstance(ODataset dataset) {
        TemplateImportFragment fragment = new TemplateImportFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATASET, dataset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments DATASET stays null and onViewCreated fails on DATASET.name, so
            // this fragment relies on newInstance.
            DATASET = getArguments().getParcelable(ARG_DATASET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_templateimport, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Layout
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        scrollView = view.findViewById(R.id.scrollView);
        // Adds the over-scroll effect to the scroll view that holds the form.
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);


        // Dataseet name
        editTextDatasetName = view.findViewById(R.id.editTextDatasetName);
        // Shows the name of the dataset that the template will be applied to.
        editTextDatasetName.setText(DATASET.name);


        // Name of selected file
        editTextFileName = view.findViewById(R.id.editTextFileName);
        editTextFileName.setText("");
        // Sets the theme-dependent indicator icon on the file name field.
        updateFieldStyle();


        // Choose a file from device storage
        buttonFileChooser = view.findViewById(R.id.buttonFileChooser);
        buttonFileChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonFileChooser();
            }
        });
        // Initial state: the chooser is enabled, import and log stay disabled until a file copy
        // succeeds, OK is hidden and Cancel is shown.
        buttonFileChooser.setEnabled(true);


        // Progressbar file selection
        progressBarFileSelection = view.findViewById(R.id.progressBarFileSelection);
        progressBarFileSelection.setVisibility(View.INVISIBLE);


        // CheckBox : if ON delete extra fields data and metadata
        checkBoxDeleteDatasetExtraFields = view.findViewById(R.id.checkBoxDeleteExtraFields);
        checkBoxDeleteDatasetExtraFields.setOnClickListener(new View.OnClickListener() { // Listener on status change
            @Override
            public void onClick(View view) {
                onDeleteDatasetExtraFieldsSelect();
            }
        });
        // The checkbox starts off and the flag below mirrors it; onDeleteDatasetExtraFieldsSelect
        // keeps the two in sync on every click.
        checkBoxDeleteDatasetExtraFields.setChecked(false);
        isDeleteDatasetExtraFieldsOn = false;


        // Start the import
        buttonImportTemplate = view.findViewById(R.id.buttonImportTemplate);
        buttonImportTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonImportTemplate();
            }
        });
        // Only the file selection task's onPostExecute enables this button, so an import cannot
        // start before a file has been copied.
        buttonImportTemplate.setEnabled(false);


        // Detail log
        buttonImportLog = view.findViewById(R.id.buttonLog);
        buttonImportLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonImportLog();
            }
        });
        // The log stays unavailable until an import has finished, failed or been cancelled.
        buttonImportLog.setEnabled(false);


        // Progressbar : the import operation
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);


        // Text under progressbar
        textViewProgressInfo = view.findViewById(R.id.textViewProgressInfo);
        textViewProgressInfo.setText("");


        // Status info
        textViewStatusInfo = view.findViewById(R.id.textViewStatusInfo);
        textViewStatusInfo.setText("");


        // Button pressed when import is complete
        buttonOk = view.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonOk();
            }
        });
        // OK and Cancel swap visibility: Cancel while nothing is done or an import runs, OK once
        // the import has ended.
        buttonOk.setVisibility(View.GONE);


        // Button pressed when import hasn't started yet
        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonCancel();
            }
        });
        buttonCancel.setVisibility(View.VISIBLE);

    } // onViewCreated


    // Update the style of the editTextFileName component according to the app theme
    public void updateFieldStyle() {
        // Any theme value other than "theme2", including the default "theme1", gives the light
        // icon.
        String sTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int resIcon = -1;
        switch (sTheme) {
            case "theme2": resIcon = R.drawable.ic_fieldindicator01_dark;
            break;
            default: resIcon = R.drawable.ic_fieldindicator01_light;
        }
        Drawable iconInput = ResourcesCompat.getDrawable(getResources(), resIcon, null);
        // The drawable is wrapped and its tint list cleared, so the icon shows its own colors
        // instead of a tint applied to the field.
        iconInput = DrawableCompat.wrap(iconInput);
        DrawableCompat.setTintList(iconInput, null);
        editTextFileName.setCompoundDrawablesWithIntrinsicBounds(iconInput, null, null, null);
    }


    // Update detailed log content
    private void updateLog(String message) {
        // Appends with no separator; callers add a leading "\n" where a new line is wanted, and
        // all calls come from the UI thread.
        logContent = logContent.concat(message);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Sizes the dialog from the screen dimensions on every start, so it fills the screen after
        // a rotation too.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }


    // Define what to do if dialog is cancelled (back button, touch outside, ...)
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside cancels a running import, which makes the task run onCancelled
        // instead of onPostExecute; when no import is running the dialog simply closes.
        if (taskImportTemplateFile != null && taskImportTemplateFile.getStatus() == AsyncTask.Status.RUNNING) { taskImportTemplateFile.cancel(true); }
    }


    // Launch the file chooser
    public void onClickButtonFileChooser() {

        // Set the initial directory of the file chooser = internal storage root
        String rootPth = Environment.getExternalStorageDirectory().getPath();


        Intent intent = new Intent();
        intent.setDataAndType(Uri.parse(rootPth), "*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chosen URI comes back in onActivityResult under RC_FILE_CHOOSER.
        startActivityForResult(intent, RC_FILE_CHOOSER);

    } // onClickButtonFileChooser


    // Retrieve the file from the file chooser
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for this request with a non-null URI starts a copy; a chooser
        // closed without a selection leaves the current file and state unchanged.
        if (requestCode == RC_FILE_CHOOSER) {
            if (resultCode == Activity.RESULT_OK) { // Select a file is successful
                if (data != null && data.getData() != null) { // always check result code before processing the data
                    android.net.Uri uri = data.getData();

                    actionFileSelection(uri);

                }
            }
        }
    } // onActivityResult


    // Change text of deletedatasetextrafields checkbox
    public void onDeleteDatasetExtraFieldsSelect() {

        // The label and the isDeleteDatasetExtraFieldsOn flag follow the checked state; the flag
        // is read later by the import task to decide whether to delete fields.
        if (checkBoxDeleteDatasetExtraFields.isChecked()) {
            checkBoxDeleteDatasetExtraFields.setText(getResources().getString(R.string.templateimport_deletefields_on));
            isDeleteDatasetExtraFieldsOn = true;
        } else {
            checkBoxDeleteDatasetExtraFields.setText(getResources().getString(R.string.templateimport_deletefields_off));
            isDeleteDatasetExtraFieldsOn = false;
        }

    } // onDeleteDatasetExtraFieldsSelect


    // Display a pop-up to confirm the import operation
    public void onClickButtonImportTemplate() {

        // Picks the warning icon for the theme; an unknown theme falls back to the light icon.
        int resIcon = -1;
        String sTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        switch (sTheme) {
            case "theme1": resIcon = R.drawable.ic_exclamation02_light; break;
            case "theme2": resIcon = R.drawable.ic_exclamation02_dark; break;
            default: resIcon = R.drawable.ic_exclamation02_light;
        }

        // Only the positive button starts actionImport; the negative button just closes the popup
        // and leaves the form as it was.
        new AlertDialog.Builder(getContext(), 0)
                .setIcon(resIcon)
                .setTitle(R.string.popup_import_template_dataset_title)
                .setMessage(R.string.popup_import_template_dataset_message)
                .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        actionImport();
                    }})
                .setNegativeButton(R.string.m_no, null).show();

    }


    // Copy the selected file to the app cache
    private void actionFileSelection(Uri uri) {

        // Disabled so a second selection cannot start while this copy runs; onPostExecute and
        // onCancelled both enable it again.
        buttonFileChooser.setEnabled(false);


        // The task may outlive this fragment (back or a rotation), so it keeps the activity.
        final Activity activity = getActivity();
        taskFileSelection = new AsyncTask<Object, Void, Object[]>() {

            @Override
            protected void onPreExecute() {
                progressBarFileSelection.setVisibility(View.VISIBLE);
            }

            @Override
            protected Object[] doInBackground(Object... params) {

                // The single parameter is the URI given to execute at the end of
                // actionFileSelection.
                Uri uri = (Uri)params[0];
                Object[] outParams = new Object[2];
                String uriFilename = "";
                long uriFilesize = 0;

                try {

                    // Identify filename and filesize of the selected file
                    activity.getContentResolver().getType(uri);

                    // Reads the display name and size columns from the provider's first row; a
                    // null cursor or an unreadable column throws into the catch below.
                    Cursor returnCursor = activity.getContentResolver().query(uri, null, null, null, null);
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    returnCursor.moveToFirst();
                    uriFilename = returnCursor.getString(nameIndex);
                    uriFilesize = returnCursor.getLong(sizeIndex);
                    returnCursor.close();


                    // Create a physical copy of the selected file
                    String tmpFilepath = Utils.getDirExternalAppCache(activity) + File.separator + "template_file." + "." + "tpl";
                    // Copies the content behind the URI into the cache file; a false result is
                    // turned into an exception so that it follows the same failure path as the
                    // others.
                    boolean isCopyFileSuccessfull = Utils.createFileFromUri(activity, uri,tmpFilepath);
                    if (!isCopyFileSuccessfull) {
                        throw new Exception("Cannot create TMPFILE: " + tmpFilepath);
                    }
                    // Assigned here on the background thread and read later by the import task.
                    importTemplateFile = new File(tmpFilepath);
                    if (!importTemplateFile.exists()) {
                        throw new Exception("File not found: " + importTemplateFile.getAbsolutePath());
                    }


                } catch (Exception e) {

                    // Any failure shows a snackbar and cancels this task, so onCancelled resets
                    // the form instead of onPostExecute unpacking a null result.
                    Snackbar.make(textViewStatusInfo, activity.getString(R.string.templateimport_error_fileselection), Snackbar.LENGTH_LONG).show();
                    taskFileSelection.cancel(true);
                    return null;

                }

                // The result array holds the display name at index 0 and the size at index 1, and
                // onPostExecute unpacks it in that order.
                outParams[0] = uriFilename;
                outParams[1] = uriFilesize;

                return outParams;

            } // doInBackground

            @Override
            protected void onPostExecute(Object[] outParams) {

                // Runs only when doInBackground returned the array, since a cancelled task goes to
                // onCancelled instead.
                String uriFilename = String.valueOf(outParams[0]);
                long uriFilesize = (long)outParams[1];

                progressBarFileSelection.setVisibility(View.INVISIBLE);
                buttonFileChooser.setEnabled(true);
                // The import becomes possible only from this point on.
                buttonImportTemplate.setEnabled(true);

                editTextFileName.setText(uriFilename);
                textViewProgressInfo.setText("");

                // Clears the log and the previous outcome, so a new file starts a fresh import
                // cycle even after an earlier import has completed.
                logContent = "";
                buttonImportLog.setEnabled(false);

                textViewStatusInfo.setText("");
                buttonOk.setVisibility(View.GONE);
                buttonCancel.setVisibility(View.VISIBLE);

                isImportComplete = false;

                // Scrolls to the bottom so the import controls and status are visible.
                scrollView.fullScroll(View.FOCUS_DOWN); // Scroll down the scrollview

            } // onPostExecute

            @Override
            protected void onCancelled() {
                super.onCancelled();

                // Returns the form to its no-file state: the name is cleared, the chooser is
                // enabled again and import and log are disabled.
                editTextFileName.setText("");
                buttonFileChooser.setEnabled(true);
                progressBarFileSelection.setVisibility(View.INVISIBLE);

                buttonImportTemplate.setEnabled(false);
                buttonImportLog.setEnabled(false);

                progressBar.setVisibility(View.INVISIBLE);
                textViewProgressInfo.setText("");
                textViewStatusInfo.setText("");
                buttonOk.setVisibility(View.GONE);
                buttonCancel.setVisibility(View.VISIBLE);

            } // onCancelled

        }; // AsyncTask

        taskFileSelection.execute(uri);

    } // actionFileSelection


    // Import the template file
    private void actionImport() {

        // Disabled to prevent a second start; only onCancelled enables it again, while after
        // completion a new file selection is needed to enable it.
        buttonImportTemplate.setEnabled(false);


        // The task may outlive this fragment (back or a rotation), so it keeps the activity.
        final Activity activity = getActivity();
        // Raw AsyncTask with no parameters that runs the whole pipeline in doInBackground; views
        // are touched only through activity.runOnUiThread because doInBackground is not on the UI
        // thread.
        taskImportTemplateFile = new android.os.AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                try {

                    // Read the file and create the fields list
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                            textViewProgressInfo.setText(activity.getString(R.string.templateimport_processing_file));
                            updateLog(activity.getString(R.string.templateimport_processing_file));
                        }
                    });

                    // Reads the cached copy into a single buffer sized by available() and decodes
                    // it as UTF-8; any failure before isFileAccessOK is set is reported as a
                    // file-access error.
                    FileInputStream fileInputStream = new FileInputStream(importTemplateFile);
                    int size = fileInputStream.available();
                    byte[] buffer = new byte[size];
                    fileInputStream.read(buffer);
                    fileInputStream.close();
                    isFileAccessOK = true;
                    String jsonFile = new String(buffer, "UTF-8");

                    // The file must be an object with a "dataset_template" object holding a
                    // "params" object and a "fields" array; a missing key throws a JSONException,
                    // which is reported as a format error.
                    JSONObject json = new JSONObject(jsonFile).getJSONObject("dataset_template");

                    JSONObject params2 = json.getJSONObject("params");

                    ArrayList<OField> fields = new ArrayList<>();
                    JSONArray jsonFields = json.getJSONArray("fields");
                    JSONObject jsonField;
                    for (int i=0; i<jsonFields.length(); i++) {
                        jsonField = jsonFields.getJSONObject(i);

                        // Each field entry must carry id, uid, name, type, template and a params
                        // object, otherwise the whole import stops with a format error.
                        OField field = new OField();
                        field.id = jsonField.getInt("id");
                        field.uid = jsonField.getLong("uid");
                        field.name = jsonField.getString("name");
                        field.type = jsonField.getString("type");
                        field.template = jsonField.getInt("template");

                        // The template params are wrapped under a "params" key to match the shape
                        // of database fields, for example {"link_values":{...}} becomes
                        // {"params":{"link_values":{...}}}.
                        field.params = new JSONObject();
                        field.params.put("params", jsonField.getJSONObject("params"));

                        fields.add(field);

                    }

                    isFileFormatOK = true;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateLog(activity.getString(R.string.templateimport_done));
                            textViewProgressInfo.setText(activity.getString(R.string.templateimport_processing));
                        }
                    });


                    // Stop here if the import was cancelled
                    if (taskImportTemplateFile.isCancelled()) return null;


                    // List fields of the template (ignore fields linked to unknown datasets)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            textViewProgressInfo.setText(activity.getString(R.string.templateexport_processing_fields));
                            updateLog("\n" + activity.getString(R.string.templateexport_processing_fields));
                        }
                    });
                    // Walks backwards so that fields.remove(i) only shifts entries already
                    // visited; removing index 3 of 5 leaves indexes 0 to 2 in place for the next
                    // iterations.
                    for (int i = fields.size() - 1; i>-1; i--) {

                        isFieldTemplateKO = false;
                        String fieldName;

                        OField field = fields.get(i);
                        // Only link and autolink fields need resolving; every other type passes
                        // through the switch unchanged and is kept.
                        switch (field.type) {
                            case "link":
                            case "autolink":
                                // In the template, dataset_uid holds the linked dataset's name,
                                // which is looked up among local datasets and replaced with the
                                // local uid, for example "Clients" becomes the uid of the local
                                // dataset named "Clients".
                                fieldName = "link".equals(field.type)?
                                        field.params.getJSONObject("params").getJSONObject("link_values").getString("dataset_uid"):
                                        field.params.getJSONObject("params").getJSONObject("autolink_values").getString("dataset_uid");
                                ODataset fieldDataset = MainStatic.dbHelper.getODatasetByName(fieldName);
                                if (fieldDataset != null) {
                                    if ("link".equals(field.type)) {
                                        field.params.getJSONObject("params").getJSONObject("link_values").put("dataset_uid", fieldDataset.uid);
                                    } else {
                                        field.params.getJSONObject("params").getJSONObject("autolink_values").put("dataset_uid", fieldDataset.uid);
                                    }
                                } else {
                                    // With no local dataset of that name the field cannot be
                                    // linked, so it is logged and removed from the list below.
                                    isFieldTemplateKO = true;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            updateLog("\n" + String.format(activity.getString(R.string.templateimport_field_param_dataset_not_found), fieldName));
                                        }
                                    });
                                }
                                break;
                        }


                        if (!isFieldTemplateKO) {


                            final String f = field.name;
                            // The display type is computed here on the background thread, so the
                            // runnable only formats the log line.
                            final String typeDisplay = OField.getTypeDisplayFromType(activity, field.getType());
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    updateLog("\n" + String.format(activity.getString(R.string.templateimport_field_identified_x), f, typeDisplay));
                                }
                            });

                        } else { // Remove field from the list of fields to import

                            final String f = field.name;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    updateLog("\n" + String.format(activity.getString(R.string.templateimport_field_ignored_x), f));
                                }
                            });
                            fields.remove(i);

                        }

                    } // Resolve the datasets linked by the template fields



                    // Update SQL database (dataset, field, ...) using the fields template + dataset template + other info (name, ...)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            textViewProgressInfo.setText(activity.getString(R.string.templateimport_updating_db));
                            updateLog("\n" + activity.getString(R.string.templateimport_updating_db));
                        }
                    });

                    // Template fields are sorted into three batches that are written to the
                    // database in the order insert, update, delete.
                    ArrayList<OField> fieldsInsert = new ArrayList<OField>();
                    ArrayList<OField> fieldsUpdate = new ArrayList<OField>();
                    ArrayList<OField> fieldsDelete = new ArrayList<OField>();


                    // Process fields (create / update)
                    ArrayList<OField> fieldsDB = MainStatic.dbHelper.getOFieldsByDataset(DATASET);
                    for (int i=0; i < fields.size(); i++) {
                        OField field = fields.get(i);
                        boolean fExists = false;
                        for (OField fieldInDb : fieldsDB) {
                            // A template field matches a database field only when both name and
                            // type are equal, so a field with the same name but a new type is
                            // inserted as a new field.
                            if (field.name.equals(fieldInDb.name) && field.type.equals(fieldInDb.type)) {

                                // If the database holds several fields with the same name and
                                // type, only the first is updated and flagged present; the others
                                // stay unflagged.
                                if (! fExists) {
                                    fieldInDb.isPresentInTemplate = true;
                                    // The template params replace the database field's params as a
                                    // whole; no keys are merged.
                                    fieldInDb.params = field.params;
                                    fieldsUpdate.add(fieldInDb);
                                }

                                fExists = true;
                            }
                        }
                        if (! fExists) {
                            // The name is formatted by Utils.formatStringForValue before creation,
                            // while the matching above used the raw template name.
                            field.name = Utils.formatStringForValue(field.name, true);
                            // The new field is built for DATASET from the name and type alone; of
                            // the template's other values only params are carried over.
                            OField fieldNew = OField.createNewOField(DATASET, field.name, field.type);
                            fieldNew.params = field.params;

                            fieldsInsert.add(fieldNew);
                        }
                    } // Identify new fields + get fields to update



                    // Deletions happen only with the checkbox on; candidates are database fields
                    // not flagged as present by the matching loop above.
                    if (isDeleteDatasetExtraFieldsOn) {
                        for (OField fieldInDb : fieldsDB) {
                            if (! fieldInDb.isPresentInTemplate) {
                                fieldsDelete.add(fieldInDb);

                                final String f = fieldInDb.name;
                                final String fieldType = fieldInDb.getType();
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        updateLog("\n" + String.format(activity.getString(R.string.templateimport_deleting_field_x), f, fieldType));
                                    }
                                });

                            }
                        }
                    }



                    // INSERT fields in DB
                    if (fieldsInsert.size() > 0) {
                        final int total = fieldsInsert.size();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateLog("\n" + String.format(activity.getString(R.string.templateimport_inserting_fields), total));
                            }
                        });

                        // All new fields are inserted in one call after the log line has been
                        // posted.
                        MainStatic.dbHelper.insertFields(fieldsInsert);

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateLog(activity.getString(R.string.templateimport_done));
                            }
                        });
                    }


                    // UPDATE fields in DB
                    if (fieldsUpdate.size() > 0) {
                        final int total = fieldsUpdate.size();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateLog("\n" + String.format(activity.getString(R.string.templateimport_updating_fields), total));
                            }
                        });

                        // All matched fields are written back with their new params in one call.
                        MainStatic.dbHelper.updateFields(fieldsUpdate);

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateLog(activity.getString(R.string.csvimport_done));
                            }
                        });
                    }


                    // DELETE fields
                    if (fieldsDelete.size() > 0) {
                        final int total = fieldsDelete.size();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateLog("\n" + String.format(activity.getString(R.string.templateimport_deleting_fields), total));
                            }
                        });

                        for (OField f : fieldsDelete) {
                            // Fields whose template value is 1 go through unlinkFieldFromDataset
                            // and the others through removeFieldFromDataset, and the log reports
                            // the first as unlinked and the second as deleted.
                            if (f.template == 1) {
                                MainStatic.dbHelper.unlinkFieldFromDataset(f);

                                // LOG
                                final String fieldName = f.name;
                                final String fieldType = f.type;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        updateLog("\n" + String.format(activity.getString(R.string.templateimport_unlinked_field_x), fieldName, fieldType));
                                    }
                                });

                            } else {
                                MainStatic.dbHelper.removeFieldFromDataset(f);

                                // LOG
                                final String fieldName = f.name;
                                final String fieldType = f.type;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        updateLog("\n" + String.format(activity.getString(R.string.templateimport_deleted_field_x), fieldName, fieldType));
                                    }
                                });

                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                textViewProgressInfo.setText("");
                            }
                        });
                    }




                    // Update fields settings (params & other additional characteristics)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            textViewProgressInfo.setText(activity.getString(R.string.templateimport_updating_fields_settings));
                            updateLog("\n" + activity.getString(R.string.templateimport_updating_fields_settings));
                        }
                    });

                    // Get a fresh list of fields (db) to identify UIDs
                    ArrayList<OField> fieldsDB2 = MainStatic.dbHelper.getOFieldsByDataset(DATASET);
                    OField field;
                    for (int i=0; i < fieldsDB2.size(); i++) {
                        field = fieldsDB2.get(i);

                        switch (field.type) {

                            // Numeric-operation fields have their formula parsed into members
                            // against the fresh field list, rebuilt from those members, written
                            // back into numops_values and saved one field at a time.
                            case "numops": // Numeric operations

                                String numopsFormula = field.params.getJSONObject("params").getJSONObject("numops_values").getString("formula");
                                java.util.List<OFormulaMember> listFormulaMembers = OFormulaMember.getFormulaMembersFromFormulaBasedOnName(numopsFormula, fieldsDB2);
                                numopsFormula = OFormulaMember.getFormulaFromFormulaMembers(listFormulaMembers);
                                field.params.getJSONObject("params").getJSONObject("numops_values").put("formula", numopsFormula);
                                MainStatic.dbHelper.updateOField(field);

                                // LOG
                                final String fieldName = field.name;
                                final String fieldType = field.type;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        updateLog("\n" + String.format(activity.getString(R.string.templateimport_updating_field_x), fieldName, fieldType));
                                    }
                                });

                                break;

                        }

                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            textViewProgressInfo.setText("");
                            updateLog(activity.getString(R.string.templateimport_done));
                        }
                    });



                    // UPDATE dataset params
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateLog("\n" + activity.getString(R.string.templateimport_updating_dataset_settings));
                        }
                    });

                    // Gather UIDs of fields in order to valuate fields_title, fields_info and fields_icon properly
                    try {
                        final String fName = params2.getJSONObject("list_fields").getString("field_title");
                        OField f = MainStatic.dbHelper.getOFieldByDatasetByName(DATASET, fName);
                        if (f != null) {
                            params2.getJSONObject("list_fields").put("field_title", f.uid);
                        } else { // Field no more exists in database
                            params2.getJSONObject("list_fields").put("field_title", "");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    updateLog("\n" + String.format(activity.getString(R.string.templateimport_field_param_field_not_found), fName));
                                }
                            });
                        }
                    } catch (JSONException e) {
                        params2.getJSONObject("list_fields").put("field_title", "");
                    }

                    try {
                        final String fName = params2.getJSONObject("list_fields").getString("field_info");
                        OField f = MainStatic.dbHelper.getOFieldByDatasetByName(DATASET, fName);
                        if (f != null) {
                            params2.getJSONObject("list_fields").put("field_info", f.uid);
                        } else { // Field no more exists in database
                            params2.getJSONObject("list_fields").put("field_info", "");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    updateLog("\n" + String.format(activity.getString(R.string.templateimport_field_param_field_not_found), fName));
                                }
                            });
                        }
                    } catch (JSONException e) {
                        params2.getJSONObject("list_fields").put("field_info", "");
                    }

                    try {
                        final String fName = params2.getJSONObject("list_fields").getString("field_icon");
                        OField f = MainStatic.dbHelper.getOFieldByDatasetByName(DATASET, fName);
                        if (f != null) {
                            params2.getJSONObject("list_fields").put("field_icon", f.uid);
                        } else { // Field no more exists in database
                            params2.getJSONObject("list_fields").put("field_icon", "");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    updateLog("\n" + String.format(activity.getString(R.string.templateimport_field_param_field_not_found), fName));
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // With org.json, putting null removes the field_icon key, where the title
                        // and info cases store an empty string.
                        params2.getJSONObject("list_fields").put("field_icon", null);
                    }


                    // Get list of fields from dataset template and update dataset model with current database
                    JSONArray jsonIds = new JSONArray();
                    // Makes an independent copy of the current params through a string round trip,
                    // so the layout array below can be edited on its own.
                    JSONObject jsonParams = new JSONObject(DATASET.params.getJSONObject("params").toString());
                    // The current item_layout holds field uids, which is why entries are compared
                    // with getLong.
                    JSONArray jsonFieldIds = jsonParams.getJSONArray("item_layout");

                    JSONArray jsonNewFieldIds = params2.getJSONArray("item_layout");
                    // The template's item_layout lists field names; each name that matches a local
                    // field adds its uid when it is missing, for example current [11,12] with
                    // template names whose uids are 12 and 15 gives [11,12,15].
                    for (int i=0; i<jsonNewFieldIds.length(); i++) {
                        String fName = (String)jsonNewFieldIds.getString(i);
                        OField f = MainStatic.dbHelper.getOFieldByDatasetByName(DATASET, fName);
                        // Names with no local field are skipped without a log line.
                        if (f != null) { // Field exists in database

                            boolean isFieldAlreadyInTemplate = false;
                            for (int j=0; j<jsonFieldIds.length(); j++) {
                                if (f.uid == jsonFieldIds.getLong(j)) { // Field already in template
                                    isFieldAlreadyInTemplate = true;
                                }
                            }
                            // New field : insert it in dataset
                            if (! isFieldAlreadyInTemplate) { jsonFieldIds.put(f.uid); }

                        }
                    }
                    // The merged uid list replaces the template's name list, so the saved layout
                    // keeps the current order and adds new fields at the end.
                    params2.put("item_layout", jsonFieldIds);


                    // The dataset's whole params object is replaced by the template params; apart
                    // from the merged item_layout, keys found only in the old params are not kept.
                    DATASET.params.put("params", params2);
                    MainStatic.dbHelper.updateODataset(DATASET);

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateLog(activity.getString(R.string.csvimport_done));
                        }
                    });



                    // End of import process - Display the name of the updated dataset
                    final String fName = DATASET.name;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            textViewProgressInfo.setText("");
                            textViewStatusInfo.setText(activity.getString(R.string.templateimport_complete));
                            updateLog("\n" + String.format(activity.getString(R.string.templateimport_import_to_dataset), fName));
                        }
                    });


                } catch (Exception e) {

                    final String msgTextViewProgressInfo; // Text under progressbar
                    final String msgTextViewStatusInfo; // Status info
                    final String msgLog;

                    // The message is chosen by the first flag still false: file access, then file
                    // format, otherwise a general error; every case logs the exception text.
                    if (! isFileAccessOK) { // Error : cannot read the file
                        msgTextViewProgressInfo = activity.getString(R.string.m_error);
                        msgTextViewStatusInfo = activity.getString(R.string.templateimport_error_file_access);
                        msgLog = "\n" + String.format(activity.getString(R.string.templateimport_error_x), e.getMessage());
                    } else if (! isFileFormatOK) { // Error : wrong file format = cannot extract fields from file
                        msgTextViewProgressInfo = activity.getString(R.string.m_error);
                        msgTextViewStatusInfo = activity.getString(R.string.templateimport_error_file_format);
                        msgLog = "\n" + String.format(activity.getString(R.string.templateimport_error_x), e.getMessage());
                    } else { // Other error
                        msgTextViewProgressInfo = activity.getString(R.string.m_error);
                        msgTextViewStatusInfo = activity.getString(R.string.templateimport_error);
                        msgLog = "\n" + String.format(activity.getString(R.string.templateimport_error_x), e.getMessage());
                    }

                    // The error is shown on the UI thread and doInBackground still returns
                    // normally, so onPostExecute runs processComplete and the form ends in its
                    // completed state.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            // Message
                            progressBar.setVisibility(View.INVISIBLE);
                            textViewProgressInfo.setText(msgTextViewProgressInfo);
                            textViewStatusInfo.setText(msgTextViewStatusInfo);
                            updateLog(msgLog);

                        }
                    });

                }

                return null;

            } // doInBackground

            // Runs on the UI thread before doInBackground, so the log is empty before any runnable
            // appends to it.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                buttonCancel.setVisibility(View.VISIBLE);
                buttonOk.setVisibility(View.GONE);

                progressBar.setVisibility(View.VISIBLE);
                textViewProgressInfo.setText("");

                logContent = ""; // Initialize log content
                buttonImportLog.setEnabled(false);

                textViewStatusInfo.setText(getResources().getString(R.string.m_processing));

                isImportComplete = false;

            } // onPreExecute

            // Runs after success or after a caught error, and never after a cancellation.
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Finalize the import : change progressbar and button positions, add an option to display the detailed log
                processComplete();
            }

            // Shows OK, enables import again so the same cached file can be re-imported, and keeps
            // the partial log available.
            @Override
            protected void onCancelled() {
                super.onCancelled();

                buttonOk.setVisibility(View.VISIBLE);
                buttonCancel.setVisibility(View.GONE);

                buttonImportTemplate.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);

                buttonImportLog.setEnabled(true);

                textViewStatusInfo.setText(activity.getString(R.string.templateimport_cancel));

            } // onCancelled

        }; // AsyncTask

        // execute uses AsyncTask's serial executor, so this task and the file selection task never
        // run at the same time.
        taskImportTemplateFile.execute();

    } // actionImport


    // Finalize the import : change progressbar and button positions, add an option to display the detailed log
    public void processComplete() {


        // Wait some time (duration of animation) before showing the log button + display user information
        MainStatic.temporizationUI(Globals.ANIMATION_DELAY_SHORT);


        // Display button ok
        buttonOk.setVisibility(View.VISIBLE);
        // OK replaces Cancel, so from now on the dialog is closed through onClickButtonOk, which
        // notifies the listener.
        buttonCancel.setVisibility(View.GONE);


        // Disable import button
        buttonImportTemplate.setEnabled(false);


        progressBar.setProgress(100);


        // Display detailed log button
        buttonImportLog.setEnabled(true);


        // Marks the end of the import cycle; a new file selection or a new import start sets it
        // back to false.
        isImportComplete = true;


    }


    // Open a message with the detailed content of import log
    public void onClickButtonImportLog() {

        // Picks the info icon for the theme before showing the log.
        int resIcon = -1;
        String sTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        switch (sTheme) {
            case "theme1": resIcon = R.drawable.ic_info01_light; break;
            case "theme2": resIcon = R.drawable.ic_info01_dark; break;
        }

        // Shows the accumulated logContent as the message; dismissing only closes the popup and
        // changes nothing in the form.
        new AlertDialog.Builder(getContext(), 0)
                .setIcon(resIcon)
                .setTitle(getContext().getResources().getString(R.string.csvimport_popup_log_title))
                .setMessage(logContent)
                .setPositiveButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }}).show();

    }


    // Notify the listener and dismiss the dialog
    public void onClickButtonOk() {
        // The listener is null after onDetach, so the check keeps dismissing possible without a
        // host.
        if (mListener != null) {
            mListener.onFragmentInteractionImportTemplate(ACTION_IMPORT_COMPLETE);
        }
        dismiss();
    }


    // Forced finish of the import operation = cancel the async task
    public void onClickButtonCancel() {

        // While an import runs, Cancel cancels it and leaves the dialog open on its cancelled
        // state; at any other time Cancel closes the dialog without notifying the listener.
        if (taskImportTemplateFile != null && taskImportTemplateFile.getStatus() == AsyncTask.Status.RUNNING) { // forced stop = cancel current async task

            taskImportTemplateFile.cancel(true);
        } else {
            dismiss();
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that lacks the interface fails at once with a RuntimeException.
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
        // Cleared so that no callback reaches an activity this fragment is no longer attached to.
        mListener = null;
    }


    /**
     * Callback to the host activity; the action string passed by this fragment is
     * ACTION_IMPORT_COMPLETE, sent from onClickButtonOk.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionImportTemplate(String action);
    }


}
