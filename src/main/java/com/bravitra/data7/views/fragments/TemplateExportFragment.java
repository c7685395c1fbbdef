/*
 * Shows a full-size dialog that turns one dataset's definition into a ".tpl" JSON file in the
 * app's external export directory. The dataset comes in through the fragment arguments.
 * onViewCreated loads its fields and wires the file-name box. The export button either asks before
 * overwriting or goes straight to actionExportTemplate, whose AsyncTask builds the JSON, swaps
 * stored uids for field and dataset names, writes the file, and posts progress and log lines back
 * through the activity's UI thread. processComplete ends each run, whether it succeeds, fails or
 * is cancelled: it swaps Cancel for Ok and enables the log viewer, whose text accumulates in
 * logContent during the export.
 */
package com.bravitra.data7.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OFormulaMember;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, as checked in onAttach. Create
 * it through newInstance so the dataset argument is present, because onViewCreated and the export
 * read DATASET directly.
 */
public class TemplateExportFragment extends DialogFragment {
    private static final String TAG = "TemplateExportF";
    private static final String ARG_DATASET = "dataset";
    /**
     * The dataset to export, read from the ARG_DATASET parcelable in onCreate.
     */
    private ODataset DATASET;
    /**
     * Loaded once on the UI thread in onViewCreated. The export loop iterates this list and
     * rewrites the params of link, autolink and numops entries on these same objects.
     */
    private ArrayList<OField> DATA_FIELDS;
    private OnFragmentInteractionListener mListener;
    private Button mButtonCancel, mButtonOk;
    private EditText editTextDatasetName, editTextTotalFields;
    private Button buttonExportTemplate, buttonExportLog;
    private AppCompatEditText editTextFileName;
    private ProgressBar progressBar;
    private TextView textViewProgressInfo, textViewStatusInfo;
    /**
     * Both file objects are set by buildExportTemplateFile before any task starts. The background
     * task, the overwrite dialog and onCancelled all use them.
     */
    private File exportDirectory;
    private File exportTemplateFile;

    /**
     * Kept in step with the edit text by fileNameTextWatcher, with empty text stored as null. The
     * export button reads it to build the file name.
     */
    private String fileNameValue;    // Used to share values between triggering input fragments (editText and input fragment)

    public boolean isFragmentOpen = false;  // Used to block controls while fragment is opening (call this only when an input fragment is called)
    /**
     * Runs on every change to the box, including the setText done by updateFieldTextView. It
     * mirrors the text into fileNameValue and enables the export button only while the name is
     * non-empty.
     */
    private TextWatcher fileNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable editable) {
            fileNameValue = editTextFileName.getText().toString();
            // Empty text becomes null, so after this line fileNameValue is either null or a
            // non-empty string.
            if(fileNameValue != null && fileNameValue.equals("")) fileNameValue = null;
            if(fileNameValue == null || fileNameValue.equals("")) {
                editTextFileName.setError(getString(R.string.db_field_mandatory_message));
                updateUIInputStatus(false);
            }  else {
                editTextFileName.setError(null);
                updateUIInputStatus(true);
            }
        }
    };

    /**
     * The value passed to MainStatic.temporizationUI after each field and in processComplete.
     */
    private long animationDuration = 100;
    /**
     * Opened in doInBackground on the target file, then closed there, either after writing or in
     * the final cleanup.
     */
    private OutputStreamWriter outputStreamWriter;
    /**
     * Set by the background thread and by the overwrite dialog. It decides whether the file is
     * written and whether onCancelled shows the error text or the cancel text.
     */
    private boolean isExportKO = false;
    /**
     * Reset to "" at the start of each export. updateLog appends to it on the UI thread, and the
     * log popup shows it.
     */
    private String logContent;
    /**
     * A new task is made for each export. It is kept so that onCancel, the Cancel button and the
     * task itself can cancel it.
     */
    private AsyncTask<Void, Void, Void> taskExportTemplateFile;
    /**
     * The root object of the file; after a successful build it holds a single "dataset_template"
     * key.
     */
    private JSONObject joExportTemplate;


    public TemplateExportFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the dataset as a parcelable argument, so it is restored with the fragment rather than
     * held only in a field.
     */
    public static TemplateExportFragment newInstance(ODataset dataset) {
        TemplateExportFragment fragment = new TemplateExportFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATASET, dataset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            DATASET = getArguments().getParcelable(ARG_DATASET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_templateexport, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set dialog style
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Load fields
        DATA_FIELDS = MainStatic.dbHelper.getOFieldsByDataset(DATASET);

        // Scroll view
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        // Field selector
        editTextFileName = view.findViewById(R.id.editTextFileName);
        // The default name is "template_" plus the dataset name; a dataset named Birds gives
        // "template_Birds". buildExportTemplateFile later escapes it and appends ".tpl".
        fileNameValue = "template_" + DATASET.name;
        editTextFileName.setText(fileNameValue);
        // Tapping the box opens InputTextFragment with the current name. The entered value comes
        // back through updateFieldTextView, using rendererFragment and rendererView.
        editTextFileName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Prevent multiple touches on UI while fragment is opening
                if(isFragmentOpen == true) {
                    return;
                } else {
                    // Set before the input dialog opens, and cleared by the delayed Runnable below
                    // after Globals.ANIMATION_DELAY, so further taps in that window return at
                    // once.
                    isFragmentOpen = true;
                }
                // Load current field selector as OField object
                OField fieldFileName = new OField();
                // A throwaway mandatory text OField carries the current name into the input
                // dialog.
                fieldFileName.name = getResources().getString(R.string.m_name);
                fieldFileName.fieldTextValue = fileNameValue;
                fieldFileName.type = "text";
                fieldFileName.isMandatory = true;

                // Show input fragment
                FragmentManager fm = getFragmentManager();
                InputTextFragment inputTextFragment = InputTextFragment.newInstance("action_template_export", getResources().getString(R.string.edit), "type_text_no_ocr", fieldFileName, null);
                // The input fragment gets this fragment and the edit text so it can call
                // updateFieldTextView with the right view.
                inputTextFragment.rendererFragment = TemplateExportFragment.this;
                inputTextFragment.rendererView = editTextFileName;
                inputTextFragment.show(fm, "InputTextFragment");
                // Reset touch flag to prevent double clicking
                new Handler().postDelayed(new Runnable() { public void run() { isFragmentOpen = false; } }, Globals.ANIMATION_DELAY);
            }
        });
        // Applies the theme-dependent left icon now that editTextFileName is bound, since
        // updateFieldStyle uses it.
        updateFieldStyle();

        // Data set name
        editTextDatasetName = (EditText) view.findViewById(R.id.editTextDatasetName);
        editTextDatasetName.setText(DATASET.name);

        // Data set total fields
        editTextTotalFields = (EditText) view.findViewById(R.id.editTextDatasetTotalFields);
        String tempValue;
        // Count label: 3 fields read "3 " plus m_fields, exactly 1 uses the singular m_field, and
        // 0 shows m_no_field.
        if(DATA_FIELDS.size() > 1) {
            tempValue = DATA_FIELDS.size() + " " + getString(R.string.m_fields);
        } else if(DATA_FIELDS.size() == 1) {
            tempValue = DATA_FIELDS.size() + " " + getString(R.string.m_field);
        } else {
            tempValue = getString(R.string.m_no_field);
        }
        editTextTotalFields.setText(tempValue);

        // Export button
        buttonExportTemplate = (Button) view.findViewById(R.id.buttonExportTemplate);
        buttonExportTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonExportTemplate();
            }
        });

        // Log button
        buttonExportLog = (Button) view.findViewById(R.id.buttonLog);
        buttonExportLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickButtonExportLog();
            }
        });
        // The log stays unavailable until processComplete enables it, since logContent is only set
        // when an export starts.
        buttonExportLog.setEnabled(false);

        // Progress
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // The bar shows a percentage and stays hidden until a task's onPreExecute shows it.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        textViewProgressInfo = (TextView)view.findViewById(R.id.textViewProgressInfo);
        textViewProgressInfo.setText("");
        textViewStatusInfo = (TextView)view.findViewById(R.id.textViewStatusInfo);
        textViewStatusInfo.setText("");

        // Ok button
        mButtonOk = (Button) view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonOk();
            }
        });
        // Ok only appears after processComplete, where it replaces Cancel.
        mButtonOk.setVisibility(View.GONE);

        // Cancel button
        mButtonCancel = (Button) view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonCancel();
            }
        });
        mButtonCancel.setVisibility(View.VISIBLE);

        // Link text watchers
        editTextFileName.addTextChangedListener(fileNameTextWatcher);

        // Update UI based on input status
        if(fileNameValue == null || fileNameValue.equals("")) {
            // Reached only when the starting name is empty. The watcher was attached after the
            // initial setText, so it did not run for the default name, and this block sets the
            // error hint and button state for that starting value.
            editTextFileName.setError(getString(R.string.db_field_mandatory_message));
            updateUIInputStatus(false);
        } else {
            // With a starting name present, any error is cleared and export is enabled; the
            // watcher handles every later edit.
            editTextFileName.setError(null);
            updateUIInputStatus(true);
        }
    }

    /**
     * Picks the left icon and tint from the "prefs_theme" preference. "theme2" uses the dark icon
     * and the theme2 action colour; "theme1" and any unknown value fall back to the light icon and
     * the theme1 colour.
     */
    public void updateFieldStyle() {
        // Get current theme
        String currentTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        // Get left drawable in EditText
        int iconResourceLeft;
        int drawableColor;
        switch(currentTheme) {
            case "theme1":
                iconResourceLeft = R.drawable.ic_fieldindicator01_light;
                drawableColor = R.color.color_action_theme1;
                break;
            case "theme2":
                iconResourceLeft = R.drawable.ic_fieldindicator01_dark;
                drawableColor = R.color.color_action_theme2;
                break;
            default:
                iconResourceLeft = R.drawable.ic_fieldindicator01_light;
                drawableColor = R.color.color_action_theme1;
                break;
        }
        Drawable drawableLeft = ResourcesCompat.getDrawable(getResources(), iconResourceLeft, null);
        // Update drawable color
        Drawable drawableLeftWrap = DrawableCompat.wrap(drawableLeft);
        DrawableCompat.setTint(drawableLeftWrap, ResourcesCompat.getColor(getResources(), drawableColor, null));
        // Update left drawable
        editTextFileName.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
    }

    /**
     * Only toggles the export button; the rule for a valid name lives in the callers.
     */
    private void updateUIInputStatus(boolean isInputOK) {
        if(isInputOK == true) {
            // Enable export button
            buttonExportTemplate.setEnabled(true);
        } else {
            // Disable export button
            buttonExportTemplate.setEnabled(false);
        }
    }

    // Update log output
    private void updateLog(String sInfo) {
        // Requires logContent to be non-null, which holds once onClickButtonExportTemplate has
        // reset it. Every caller runs on the UI thread, so entries keep the order in which they
        // were posted.
        logContent = logContent.concat(sInfo);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks Utils.setDialogSizeFromScreen for its "full_size" mode on each start, once the
        // dialog window exists.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Cancelling the dialog, for example with back, also cancels a running export. That routes
        // through the task's onCancelled, which deletes the file.
        if(taskExportTemplateFile != null && taskExportTemplateFile.getStatus() == AsyncTask.Status.RUNNING)
            taskExportTemplateFile.cancel(true);
    }

    // Forwarded function for input data from InputText class
    public void updateFieldTextView(View rendererView, String inputValue) {
        // Called by InputTextFragment with the view it was given. Empty input becomes null before
        // the name is escaped, and setText then fires fileNameTextWatcher, which updates
        // fileNameValue and the export button.
        if(inputValue != null && inputValue.equals("")) inputValue = null;
        // Update specific field icon based on caller
        switch(rendererView.getId()) {
            case R.id.editTextFileName:
                String inputValueLegal = Utils.escapeStringAsFilename(inputValue);  /*Remove all not allowed chars in filename*/
                editTextFileName.setText(inputValueLegal);
                break;
            default:
                break;
        }
    }

    /** User Interaction **/
    public void onClickButtonExportTemplate() {
        // Guards against a click while no name is set; the button is normally disabled in that
        // state.
        if(fileNameValue == null || fileNameValue.equals("")) return;
        // Clear log
        logContent = "";
        // Create export file object
        buildExportTemplateFile();
        // If filename exists - Warn about overwriting existing file
        if(exportTemplateFile.exists()) {
            // Prepare popup icon based on current theme
            int drawableIcon = -1;
            String currentTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
            // "theme2" gets the dark warning icon; anything else gets the light one.
            switch(currentTheme) {
                case "theme1": drawableIcon = R.drawable.ic_exclamation02_light; break;
                case "theme2": drawableIcon = R.drawable.ic_exclamation02_dark; break;
                default: drawableIcon = R.drawable.ic_exclamation02_light; break;
            }

            // The confirmation is asynchronous: the export starts only from the Yes handler, and
            // No just closes the popup without touching the file.
            new AlertDialog.Builder(getContext(), 0)
                    .setIcon(drawableIcon)
                    .setTitle(R.string.popup_file_overwrite_title)
                    .setMessage(R.string.popup_file_overwrite_message)
                    .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reset first so a failure left over from an earlier run does not
                            // block this one.
                            isExportKO = false;
                            // The catch branch runs when delete throws. It reports the error on
                            // the UI thread and finishes through processComplete without starting
                            // the task.
                            try {
                                // Delete file
                                exportTemplateFile.delete();
                            } catch (Exception ex) {
                                isExportKO = true;
                                final String fErrorMessage = ex.getMessage() + "\n" + Utils.getStringStackTraceFromException(ex);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        textViewProgressInfo.setText(getResources().getString(R.string.m_error));
                                        textViewStatusInfo.setText(getResources().getString(R.string.templateexport_error));
                                        updateLog("\n" + String.format(getResources().getString(R.string.templateexport_error_x), fErrorMessage));
                                        processComplete();
                                    }
                                });
                            }
                            // Process result
                            if(!isExportKO) {
                                // isExportKO is set in the catch before this check, so a failed
                                // delete skips the export.
                                actionExportTemplate();
                            }
                        }
                    })
                    .setNegativeButton(R.string.m_no, null)
                    .show();
        } else {
            // Export
            actionExportTemplate();
        }
    }

    /**
     * Only builds File objects; nothing is created on disk until the task runs. Escaping happens
     * before ".tpl" is added, so the extension itself is never escaped.
     */
    private void buildExportTemplateFile() {
        String sFileName = Utils.escapeStringAsFilename(fileNameValue);
        sFileName += ".tpl";
        // Create directory
        String sPathSrc = Utils.getDirExternalAppExport(getContext());
        // Kept so the task can call mkdirs on it before creating the file.
        exportDirectory = new File(sPathSrc);
        // Create file object
        String sPath = sPathSrc + File.separator + sFileName;
        exportTemplateFile = new File(sPath);
    }

    private void actionExportTemplate() {
        // Disabled for the run. processComplete leaves it disabled, so another export needs an
        // edit of the name, which re-enables it through the watcher.
        buttonExportTemplate.setEnabled(false);
        // The task may outlive this fragment (back or a rotation), so it keeps the activity.
        final Activity activity = getActivity();
        // Trigger AyncTask to perform actions outside UI thread
        taskExportTemplateFile = new AsyncTask<Void, Void, Void>() {
            // Runs on the UI thread before doInBackground and resets the state left by a previous
            // run: Cancel shown, Ok hidden, progress at 0.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Update UI
                mButtonCancel.setVisibility(View.VISIBLE);
                mButtonOk.setVisibility(View.GONE);
                progressBar.setProgress(0);
                progressBar.setMax(100);
                progressBar.setVisibility(View.VISIBLE);
                textViewProgressInfo.setText(getResources().getString(R.string.m_processing));
                buttonExportLog.setEnabled(false);
                textViewStatusInfo.setText(getResources().getString(R.string.m_processing));
            }

            // Runs on a worker thread, so every view or log change is posted through
            // activity.runOnUiThread.
            @Override
            protected Void doInBackground(Void... voids2) {
                // Init dataset definition object
                joExportTemplate = new JSONObject();

                // There are two error layers. A JSONException while building the template is
                // caught inside and cancels the task, so onCancelled deletes the file. Any other
                // exception, including file errors, lands in the outer catch, and the task ends
                // through onPostExecute.
                try {
                    // Cleared again on the worker side before any step can fail.
                    isExportKO = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first status message, which is also the first log line since
                            // logContent was just reset to "".
                            progressBar.setVisibility(View.VISIBLE);
                            textViewProgressInfo.setText(activity.getString(R.string.templateexport_processing));
                            updateLog(activity.getString(R.string.templateexport_processing));
                        }
                    });
                    // Create app dir
                    String sPath = Utils.getDirExternalApp(activity);
                    // mkdirs returns false when the directory already exists, so success is judged
                    // afterwards by exists() rather than by its result.
                    File directoryApp = new File(sPath);
                    boolean mkDirsApp = directoryApp.mkdirs();
                    if(!directoryApp.exists()) {
                        throw new RuntimeException("Cannot create directory \"ExampleDev/Data7\"!!");
                    }
                    // Create .nomedia file to hide folder contents
                    String sPathNoMediaFile = Utils.getDirExternalApp(activity) + File.separator + ".nomedia";
                    File nomediaFile = new File(sPathNoMediaFile);
                    // createNewFile does nothing and returns false when the .nomedia file is
                    // already there.
                    nomediaFile.createNewFile();
                    // Create directory
                    boolean mkDirsExport = exportDirectory.mkdirs();
                    // Create empty file
                    exportTemplateFile.createNewFile();
                    // Open file
                    outputStreamWriter = new OutputStreamWriter(new FileOutputStream(exportTemplateFile));

                    /////////////// OGGETTO TEMPLATE
                    try {
                        // The dataset part of the template: its name, a fresh uid, a timestamp,
                        // params with uids replaced by names, and the field list.
                        JSONObject joDatasetTemplate = new JSONObject();

                        // Load fields for current dataset
                        final ArrayList<OField> FIELDS = MainStatic.dbHelper.getOFieldsByDataset(DATASET);

                        joDatasetTemplate.put("name", DATASET.name);
                        // A new uid is written rather than the dataset's own. A second createUUID
                        // value is then read as milliseconds for last_update and formatted with
                        // Globals.DATE_FORMAT_FILE_NAME.
                        joDatasetTemplate.put("uid", Utils.createUUID());
                        long timeIdTemp = Utils.createUUID();
                        Date dateTemp = new Date();
                        dateTemp.setTime(timeIdTemp);
                        joDatasetTemplate.put("last_update", Utils.getStringFromDate(dateTemp, Globals.DATE_FORMAT_FILE_NAME));

                        // Round-tripping through a string makes joParamsTemplate a separate copy,
                        // so the replacements below leave DATASET.params untouched.
                        String sJsonParams = DATASET.params.getJSONObject("params").toString();
                        JSONObject joParamsTemplate = new JSONObject(sJsonParams);
                        // params.list_fields.field_title
                        try {
                            // Each of the three list_fields entries gets the same treatment: the
                            // stored uid is looked up and replaced by that field's name. An
                            // unknown uid gives put with null, which in org.json removes the key.
                            // A missing or non-numeric entry throws JSONException, swallowed here,
                            // so the value stays as it was.
                            long uid = joParamsTemplate.getJSONObject("list_fields").getLong("field_title");
                            OField oField = MainStatic.dbHelper.getOFieldByUID(uid);
                            if(oField != null) joParamsTemplate.getJSONObject("list_fields").put("field_title", oField.name);
                            else joParamsTemplate.getJSONObject("list_fields").put("field_title", null);
                        } catch (JSONException jsonEx) {}
                        // params.list_fields.field_info
                        try {
                            long uid = joParamsTemplate.getJSONObject("list_fields").getLong("field_info");
                            OField oField = MainStatic.dbHelper.getOFieldByUID(uid);
                            if(oField != null) joParamsTemplate.getJSONObject("list_fields").put("field_info", oField.name);
                            else joParamsTemplate.getJSONObject("list_fields").put("field_info", null);
                        } catch (JSONException jsonEx) {}
                        // params.list_fields.field_icon
                        try {
                            long uid = joParamsTemplate.getJSONObject("list_fields").getLong("field_icon");
                            OField oField = MainStatic.dbHelper.getOFieldByUID(uid);
                            if(oField != null) joParamsTemplate.getJSONObject("list_fields").put("field_icon", oField.name);
                            else joParamsTemplate.getJSONObject("list_fields").put("field_icon", null);
                        } catch (JSONException jsonEx) {}
                        // params.item_layout
                        JSONArray jaItemLayout = new JSONArray();
                        // Unlike list_fields, a missing item_layout array throws into the
                        // JSONException handler and aborts the export. Entries whose uid does not
                        // resolve are dropped: uids [11, 12, 13] with 12 unknown give a two-name
                        // array.
                        JSONArray joItemLayout = joParamsTemplate.getJSONArray("item_layout");
                        for(int i=0 ; i<joItemLayout.length() ; i++) {
                            long uid = joItemLayout.getLong(i);
                            OField oField = MainStatic.dbHelper.getOFieldByUID(uid);
                            if(oField != null) jaItemLayout.put(oField.name);
                        }
                        // Replaces the array of uids with the array of names.
                        joParamsTemplate.put("item_layout", jaItemLayout);

                        // Assemble params
                        joDatasetTemplate.put("params", joParamsTemplate);

                        ///////////////////////////////////////////////
                        // FIELD TEMPLATE
                        ///////////////////////////////////////////////
                        activity.runOnUiThread(new Runnable() { @Override public void run() {
                            textViewProgressInfo.setText(activity.getString(R.string.templateexport_processing_fields));
                            // Log lines after the first start with "\n", so each entry sits on its
                            // own line.
                            updateLog("\n" + activity.getString(R.string.templateexport_processing_fields));
                        }});
                        JSONArray jaFieldsTemplate = new JSONArray();
                        // For all fields in dataset
                        for(int i=0 ; i<DATA_FIELDS.size() ; i++) {
                            // A one-based index for display, so the first field shows as 1.
                            final int fIndexItem = i+1;
                            OField field = DATA_FIELDS.get(i);
                            // Show screen processing
                            final String fName = field.name;
                            activity.runOnUiThread(new Runnable() { @Override public void run() {
                                textViewProgressInfo.setText(activity.getString(R.string.templateexport_processing_field) + " " + fIndexItem);
                                updateLog("\n" + String.format(activity.getString(R.string.templateexport_processing_field_x), fIndexItem, fName));
                            }});

                            // Create item object
                            JSONObject joFieldTemplate = new JSONObject();

                            // id and uid are copied as stored; type drives the switch below.
                            joFieldTemplate.put("id", field.id);
                            joFieldTemplate.put("uid", field.uid);
                            joFieldTemplate.put("name", field.name);
                            joFieldTemplate.put("type", field.type);
                            joFieldTemplate.put("template", field.template);
                            // Process specific field types to change parameters
                            switch(field.type) {
                                // Link fields store the target dataset's uid, which is replaced by
                                // that dataset's name in the field's own params; those params are
                                // copied into the template below. If the lookup returns null,
                                // reading its name throws a NullPointerException, which the outer
                                // catch reports.
                                case "link":
                                    // Change stored dataset ID with dataset name
                                    long linkDatasetUid = field.params.getJSONObject("params").getJSONObject("link_values").getLong("dataset_uid");
                                    ODataset linkDataset = MainStatic.dbHelper.getODatasetByUID(linkDatasetUid);
                                    field.params.getJSONObject("params").getJSONObject("link_values").put("dataset_uid", linkDataset.name);
                                    break;
                                // The same substitution for autolink fields, under
                                // autolink_values.
                                case "autolink":
                                    long autolinkDatasetUid = field.params.getJSONObject("params").getJSONObject("autolink_values").getLong("dataset_uid");
                                    ODataset autolinkDataset = MainStatic.dbHelper.getODatasetByUID(autolinkDatasetUid);
                                    field.params.getJSONObject("params").getJSONObject("autolink_values").put("dataset_uid", autolinkDataset.name);
                                    break;
                                // The formula is parsed against FIELDS, the list read fresh above.
                                // It is rebuilt by
                                // OFormulaMember.getFormulaFromFormulaMembersBasedOnName and
                                // stored back in the field's params.
                                case "numops":
                                    // Formula - Replace format
                                    String formulaOriginal = field.params.getJSONObject("params").getJSONObject("numops_values").getString("formula");
                                    // Parse formula to acquire formula members
                                    java.util.List<OFormulaMember> formulaMembersTmp = OFormulaMember.getFormulaMembersFromFormula(formulaOriginal, FIELDS);
                                    // Compile formula with template syntax
                                    String formulaTemplate = OFormulaMember.getFormulaFromFormulaMembersBasedOnName(formulaMembersTmp);
                                    // Store formula
                                    field.params.getJSONObject("params").getJSONObject("numops_values").put("formula", formulaTemplate);
                                    break;
                                default:
                                    break;
                            }
                            // Save params
                            joFieldTemplate.put("params", field.params.get("params"));
                            // Add field to main array of complete dataset
                            jaFieldsTemplate.put(joFieldTemplate);
                            // Temporization for UI refresh
                            if(!taskExportTemplateFile.isCancelled()) {
                                // A cancel request only skips this delay and the progress post.
                                // The loop carries on through the remaining fields, the file is
                                // still written, and onCancelled then deletes it.
                                MainStatic.temporizationUI(animationDuration);
                                // Update progress
                                final int fProgressStep = (100 * i) / DATA_FIELDS.size();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(fProgressStep);
                                        // Appends templateexport_done right after the field's
                                        // processing line, so each field makes one log entry.
                                        updateLog(activity.getString(R.string.templateexport_done));
                                    }
                                });
                            }
                        }
                        // Add fields to dataset template
                        joDatasetTemplate.put("fields", jaFieldsTemplate);

                        // Add to template file
                        joExportTemplate.put("dataset_template", joDatasetTemplate);
                    } catch (JSONException e) {
                        // Self-cancelling here means onCancelled runs instead of onPostExecute.
                        // With isExportKO true, it keeps the error text, deletes the file and
                        // calls processComplete.
                        isExportKO = true;
                        final String fErrorMessage = e.getMessage() + "\n" + Utils.getStringStackTraceFromException(e);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                                textViewProgressInfo.setText(activity.getString(R.string.m_error));
                                textViewStatusInfo.setText(activity.getString(R.string.templateexport_error));
                                updateLog("\n" + String.format(activity.getString(R.string.templateexport_error_x), fErrorMessage));
                            }
                        });
                        taskExportTemplateFile.cancel(true);
                    }

                    //////////////////////////////////////////////////////////////////
                    // Write file
                    if(!isExportKO) {
                        // Writes the whole JSON on one line with JSONObject.toString. Flush and
                        // close happen before the success message is posted.
                        outputStreamWriter.write(joExportTemplate.toString());
                        outputStreamWriter.flush();
                        outputStreamWriter.close();
                        // Update UI
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                                textViewProgressInfo.setText("");
                                textViewStatusInfo.setText(activity.getString(R.string.templateexport_complete));
                                // getName gives only the file name, such as "template_Birds.tpl",
                                // not the full path.
                                updateLog("\n" + String.format(activity.getString(R.string.templateexport_export_to_file), exportTemplateFile.getName()));
                            }
                        });
                    }
                } catch (final Exception ex) {
                    // This path does not cancel the task, so onPostExecute still runs
                    // processComplete while the error texts stay on screen.
                    isExportKO = true;
                    final String fErrorMessage = ex.getMessage() + "\n" + Utils.getStringStackTraceFromException(ex);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            textViewProgressInfo.setText(activity.getString(R.string.m_error));
                            textViewStatusInfo.setText(activity.getString(R.string.templateexport_error));
                            updateLog("\n" + String.format(activity.getString(R.string.templateexport_error_x), fErrorMessage));
                        }
                    });
                }
                // The writer is left open when the JSON or another step failed; closing twice does nothing.
                try { if (outputStreamWriter != null) outputStreamWriter.close(); } catch (Exception ex) {}

                return null;
            }

            // Runs on the UI thread once doInBackground returns on a cancelled task, whether the
            // user or the JSON error path cancelled it. Deleting the file means no half-written or
            // unwanted template stays behind.
            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Delete file
                try { exportTemplateFile.delete(); } catch (Exception ex) {}
                // Update UI
                if(isExportKO) textViewStatusInfo.setText(activity.getString(R.string.templateexport_error));
                else textViewStatusInfo.setText(activity.getString(R.string.templateexport_cancel));
                // Without this, a cancelled run would never reach the end state, because
                // onPostExecute is skipped after cancel.
                processComplete();
            }

            // The normal end, also reached after the outer catch. The status text set in
            // doInBackground is left as it is.
            @Override
            protected void onPostExecute(Void voids2) {
                // Process complete actions
                processComplete();
            }
        };
        // Uses AsyncTask.execute, so the work runs on AsyncTask's default executor.
        taskExportTemplateFile.execute();
    }

    /**
     * The shared end state for every path, and it must run on the UI thread, as each caller does.
     * Export stays disabled and the log becomes readable.
     */
    public void processComplete() {
        MainStatic.temporizationUI(animationDuration);
        mButtonOk.setVisibility(View.VISIBLE);
        mButtonCancel.setVisibility(View.GONE);
        buttonExportTemplate.setEnabled(false);
        progressBar.setProgress(100);
        buttonExportLog.setEnabled(true);
    }

    public void onClickButtonExportLog() {
        // Prepare popup icon based on current theme
        int drawableIcon = -1;
        // Only "theme1" and "theme2" choose an icon; any other value leaves the initial -1.
        String currentTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        switch(currentTheme) {
            case "theme1":
                drawableIcon = R.drawable.ic_info01_light;
                break;
            case "theme2":
                drawableIcon = R.drawable.ic_info01_dark;
                break;
        }

        // Shows the logContent gathered during the last export.
        new AlertDialog.Builder(getContext(), 0)
                .setIcon(drawableIcon)
                .setTitle(getContext().getResources().getString(R.string.csvimport_popup_log_title))
                .setMessage(logContent)
                .setPositiveButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .show();
    }

    public void onClickButtonOk() {
        dismiss();
    }

    /**
     * While the task runs, Cancel only requests cancellation, and the dialog stays open until
     * onCancelled swaps Cancel for Ok. Otherwise it closes the dialog.
     */
    public void onClickButtonCancel() {
        // cancel(true) also interrupts the worker thread.
        if(taskExportTemplateFile != null && taskExportTemplateFile.getStatus() == AsyncTask.Status.RUNNING)
            taskExportTemplateFile.cancel(true);
        else
            dismiss();
    }

    /********************************************************/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host activity does not implement the callback
        // interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        mListener = null;
    }

    /**
     * The callback the host must provide; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteractionExportTemplate();
    }
}
