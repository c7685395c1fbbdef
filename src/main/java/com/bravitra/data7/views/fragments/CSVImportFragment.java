/*
 * Lets the user pick a CSV file, or a ZIP holding one, choose an encoding, a separator and two
 * merge options, and then imports the file into the dataset passed in. The header row becomes
 * field definitions and each later row becomes an item; these go into the database either as a new
 * dataset or merged into an existing one. onViewCreated wires the widgets and restores the saved
 * encoding and separator. A picker result goes to actionFileSelection, whose TaskFileSelection
 * stores importCSVUri, importCSVFile and importExtraDataDirectory on the fragment, extracting a
 * ZIP into the app cache first. The Import button starts TaskCSVImport, which reads those fields
 * and the selected encoding and separator, fills DATA_FIELDS, DATA_ITEMS and logContent, and posts
 * every UI change through runOnUiThread. Both tasks hold the fragment only weakly; Ok reports
 * ACTION_IMPORT_COMPLETE to the host activity before dismissing.
 */
package com.bravitra.data7.views.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OCSVEncoding;
import com.bravitra.data7.dao.OCSVSeparator;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OEditFieldOptionsListItem;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.nshmura.snappysmoothscroller.SnapType;
import com.nshmura.snappysmoothscroller.SnappyLinearLayoutManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import net.lingala.zip4j.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws. Create
 * instances through newInstance, because onCreate reads the target dataset from the arguments and
 * onViewCreated dereferences it without a null check.
 */
public class CSVImportFragment extends DialogFragment {

    /**
     * Log tag for per-line import errors and for the parameter dumps printed while merging field
     * parameters.
     */
    private static final String TAG = "CSVImportFragment";

    /**
     * Sent to the listener by onClickButtonOk, which is only visible once an import has finished
     * or been cancelled.
     */
    public static final String ACTION_IMPORT_COMPLETE = "import_complete";

    /**
     * Bundle key that newInstance writes the dataset parcelable under and onCreate reads back.
     */
    private static final String ARG_DATASET = "dataset";

    /**
     * onActivityResult only acts on this request code; results for any other code are passed to
     * super and otherwise ignored.
     */
    static final int RC_FILE_CHOOSER = 1;

    /**
     *  Help
     */
    private static final int HELP_CSV_FILE_INFO = 1;
    /**
     * Each help icon passes one of these ids to onClickButtonHelp, which maps it to a title and
     * content string pair. An id outside the switch there shows the "..." placeholders.
     */
    private static final int HELP_CSV_ENCODING = 2;
    private static final int HELP_CSV_SEPARATOR = 3;
    private static final int HELP_CSV_MERGE_ITEMS = 4;
    private static final int HELP_CSV_MERGE_FIELDS = 5;

    /**
     *  Data
     */
    private ODataset DATASET;
    /**
     * Filled by TaskCSVImport with one OField per header column, in column order. The merge step
     * reads each item's field at the same index i as the CSV field, so this order must match the
     * order of the values in every item.
     */
    private ArrayList<OField> DATA_FIELDS;
    /**
     * Items built from the data rows; before insertion the list may be replaced by a shortened
     * copy holding at most 5 entries.
     */
    private ArrayList<OItem> DATA_ITEMS;
    /**
     * Built by buildListCSVEncodings. Each entry's position equals its index here, in
     * encodingValueEntries and in the spinner, which is how updateCSVEncodingSelection moves the
     * spinner.
     */
    private ArrayList<OCSVEncoding> CSV_ENCODINGS;
    /**
     * The separator choices shown in the horizontal recycler. Each entry's position is its adapter
     * index and is used for notifyItemChanged and smoothScrollToPosition.
     */
    private ArrayList<OCSVSeparator> SEPARATORS;

    /**
     *  Encoding
     */
    private OCSVEncoding ocsvEncoding;
    /**
     * Labels shown by the spinner adapter. encodingValueEntries holds the charset name for the
     * same index, and the spinner listener reads it back by position.
     */
    private String[] encodingDisplayEntries;
    private String[] encodingValueEntries;

    /**
     *  Separator
     */
    private OCSVSeparator ocsvSeparator;

    /**
     * View items
     */
    private EditText editTextDatasetName;
    /**
     * Shows the name of the selected file; cleared whenever a file selection fails or is
     * cancelled.
     */
    private AppCompatEditText editTextFileName;
    private Button buttonFileChooser;
    /**
     * Visible only between TaskFileSelection.onPreExecute and its onPostExecute or onCancelled.
     */
    private ProgressBar progressBarFileSelection;
    private TextView textViewFileInfo;
    private ImageView imageHelpFileInfo;
    private Spinner encodingSpinner;
    private ImageView imageHelpEncoding;
    private LinearLayout separatorLinearLayout;
    private RecyclerView separatorRecyclerView;
    /**
     * Shares the SEPARATORS list, so tint changes made to the separator images appear once the
     * affected positions are notified.
     */
    private CSVSeparatorRecyclerViewAdapter csvSeparatorRecyclerViewAdapter;
    private ImageView imageHelpSeparator;
    private CheckBox checkBoxMergeItems;
    private ImageView imageHelpMergeItems;
    private CheckBox checkBoxMergeParams;
    private ImageView imageHelpMergeParams;
    /**
     * Disabled until a file selection succeeds, and disabled again while an import runs, so two
     * imports cannot start from one click sequence.
     */
    private Button buttonImportCSV;
    /**
     * Enabled after an import finishes or is cancelled; logContent is shown in a dialog from it.
     */
    private Button buttonImportLog;
    private ProgressBar progressBar;
    private TextView textViewProgressInfo;
    private TextView textViewStatusInfo;
    /**
     * buttonOk and buttonCancel swap visibility: Cancel shows during selection and import, Ok
     * shows once the import has ended.
     */
    private Button buttonOk;
    private Button buttonCancel;

    /**
     * Scrolled to the top after setup and to the bottom after a file is selected, so the import
     * controls come into view.
     */
    private ScrollView scrollView;

    /**
     *  Listeners
     */
    // Encoding
    private AdapterView.OnItemSelectedListener spinnerEncodingListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes encodingValueEntries, so the charset name, not the label,
            // reaches updateCSVEncodingSelection and the saved preference. When that method calls
            // setSelection itself, this listener fires again with a position that already matches.
            String encodingType = encodingValueEntries[parent.getSelectedItemPosition()];
            updateCSVEncodingSelection(encodingType);
        }
        // Nothing selected leaves the previous ocsvEncoding in place.
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     *  Task
     */
    private TaskCSVImport taskImportCSVFile;
    /**
     * Set by TaskFileSelection from the MIME type the content resolver reports, not from the file
     * extension; it only chooses the file information text shown afterwards.
     */
    private boolean isZIPFile = false;
    /**
     * The Uri TaskCSVImport opens: the picked content Uri for a plain CSV, or a file Uri to the
     * extracted CSV for a ZIP.
     */
    private Uri importCSVUri;
    /**
     * Set only for ZIP input: the path where the extracted CSV is expected, whether or not it
     * exists.
     */
    private File importCSVFile;
    /**
     * Folder next to the extracted CSV that has the CSV's base name; image_uri cell values are
     * resolved as paths inside it. It stays null until a ZIP has been selected.
     */
    private File importExtraDataDirectory;
    /**
     * Built by updateLog and shown by the log dialog. It starts null and becomes "" in
     * TaskFileSelection.onPostExecute; Import is only enabled there or after an earlier import, so
     * updateLog never meets a null here.
     */
    private String logContent;
    /**
     * Set when the header is missing or empty or a column definition is invalid.
     * TaskCSVImport.onCancelled uses it to choose between the incorrect format message and the
     * plain cancel message.
     */
    private boolean isImportKO = false;
    /**
     * Per-column and per-row error flags; each is reset at the start of its loop iteration and
     * decides whether that column stops the import or that row is skipped.
     */
    private boolean isFieldCSVKO = false;
    private boolean isItemCSVKO = false;
    /**
     * True only between processComplete and the next file selection or import start.
     */
    boolean isImportComplete = false;

    /**
     * Mirrors checkBoxMergeItems. Off means every imported item is inserted as new; on means items
     * are matched to existing ones by title value.
     */
    private boolean isMergeItemsOn;
    /**
     * Mirrors checkBoxMergeParams. On means parameters derived from the CSV are written into
     * existing fields that have the same name and type.
     */
    private boolean isMergeParamsOn;

    /**
     *  Dialog
     */

    public CSVImportFragment() {
        // Required empty public constructor
    }

    /**
     * Only the dataset goes into the arguments; every other piece of state is rebuilt in
     * onViewCreated.
     */
    public static CSVImportFragment newInstance(ODataset dataset) {
        CSVImportFragment fragment = new CSVImportFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATASET, dataset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments survive re-creation of the fragment, so the dataset is read from them
            // rather than kept in a field set by newInstance.
            DATASET = getArguments().getParcelable(ARG_DATASET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_csvimport, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dialog
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        editTextDatasetName = view.findViewById(R.id.editTextDatasetName);
        // Requires DATASET to be non-null, which holds when the fragment was built through
        // newInstance.
        editTextDatasetName.setText(DATASET.name);

        editTextFileName = view.findViewById(R.id.editTextFileName);
        editTextFileName.setText("");
        // Must run after editTextFileName is assigned, because updateFieldStyle sets its compound
        // drawable.
        updateFieldStyle();

        buttonFileChooser = view.findViewById(R.id.buttonFileChooser);
        buttonFileChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonFileChooser();
            }
        });
        buttonFileChooser.setEnabled(true);

        progressBarFileSelection = view.findViewById(R.id.progressBarFileSelection);
        progressBarFileSelection.setVisibility(View.INVISIBLE);

        textViewFileInfo = view.findViewById(R.id.textViewFileInfo);
        textViewFileInfo.setText("");

        imageHelpFileInfo = view.findViewById(R.id.imageFileInfoHelp);
        imageHelpFileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonHelp(HELP_CSV_FILE_INFO);
            }
        });

        /**
         *  Encoding
         */
        buildListCSVEncodings();

        // The adapter reads encodingDisplayEntries, so buildListCSVEncodings has to run first.
        encodingSpinner = getView().findViewById(R.id.spinnerEncoding);
        ArrayAdapter<String> encodingSpinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_righticon_item, encodingDisplayEntries);
        encodingSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encodingSpinner.setAdapter(encodingSpinnerArrayAdapter);
        encodingSpinner.setOnItemSelectedListener(spinnerEncodingListener);

        // The saved preference wins; a missing one defaults to UTF-8. An unknown saved value falls
        // back to the first entry inside updateCSVEncodingSelection, and that entry is saved over
        // it.
        String encodingDefaultValue = MainStatic.sharedPreferences.getString("prefs_csv_encoding", null);

        if (encodingDefaultValue == null) {
            encodingDefaultValue = "UTF-8";
        }

        // Needs encodingSpinner already assigned, because updateCSVEncodingSelection compares and
        // sets the spinner position.
        updateCSVEncodingSelection(encodingDefaultValue);

        imageHelpEncoding = view.findViewById(R.id.imageEncodingHelp);
        imageHelpEncoding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonHelp(HELP_CSV_ENCODING);
            }
        });

        /**
         *  Separators
         */
        separatorLinearLayout = getView().findViewById(R.id.separatorLinearLayout);

        separatorRecyclerView = getView().findViewById(R.id.separatorRecyclerView);
        separatorRecyclerView.setHasFixedSize(true);

        // Horizontal list that snaps the tapped separator to the centre with a decelerating
        // scroll.
        SnappyLinearLayoutManager layoutManager = new SnappyLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSnapType(SnapType.CENTER);
        layoutManager.setSnapInterpolator(new DecelerateInterpolator());
        separatorRecyclerView.setLayoutManager(layoutManager);

        OverScrollDecoratorHelper.setUpOverScroll(separatorRecyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);

        // SEPARATORS must exist before the adapter is created and before
        // updateCSVSeparatorSelection, which reads both the list and
        // separatorRecyclerView.getAdapter().
        buildListCSVSeparators();

        // Both the tap listener and the saved preference go through updateCSVSeparatorSelection,
        // so selection, tint and persistence follow a single path.
        csvSeparatorRecyclerViewAdapter = new CSVSeparatorRecyclerViewAdapter(SEPARATORS);
        csvSeparatorRecyclerViewAdapter.setCustomObjectListener(new CSVSeparatorRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onClickItem(OCSVSeparator item) {
                // Only the type string is passed; the method looks the entry up again in
                // SEPARATORS.
                updateCSVSeparatorSelection(item.type);
            }

            @Override
            public void onLongClickItem(OCSVSeparator item) {

            }
        });
        separatorRecyclerView.setAdapter(csvSeparatorRecyclerViewAdapter);

        // A missing preference defaults to "semicolon"; an unknown value falls back to the first
        // entry, which is also semicolon.
        String separatorDefaultValue = MainStatic.sharedPreferences.getString("prefs_csv_separator", null);
        if (separatorDefaultValue == null) {
            separatorDefaultValue = "semicolon";
        }
        updateCSVSeparatorSelection(separatorDefaultValue);

        imageHelpSeparator = view.findViewById(R.id.imageSeparatorHelp);
        imageHelpSeparator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonHelp(HELP_CSV_SEPARATOR);
            }
        });

        separatorLinearLayout.setVisibility(View.VISIBLE);

        /**
         *  Merge
         */
        checkBoxMergeItems = view.findViewById(R.id.checkBoxMergeItems);
        checkBoxMergeItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMergeItemsSelect();
            }
        });
        // setChecked does not trigger the click listener, so the boolean is set by hand to match;
        // the checkbox text changes only on the first click.
        checkBoxMergeItems.setChecked(false);
        isMergeItemsOn = false;

        imageHelpMergeItems = view.findViewById(R.id.imageMergeItemsHelp);
        imageHelpMergeItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonHelp(HELP_CSV_MERGE_ITEMS);
            }
        });

        checkBoxMergeParams = view.findViewById(R.id.checkBoxMergeParams);
        checkBoxMergeParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMergeParamsSelect();
            }
        });
        // Parameter merging starts on, and its boolean is set alongside for the same reason as the
        // items checkbox.
        checkBoxMergeParams.setChecked(true);
        isMergeParamsOn = true;

        imageHelpMergeParams = view.findViewById(R.id.imageMergeFieldsHelp);
        imageHelpMergeParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonHelp(HELP_CSV_MERGE_FIELDS);
            }
        });

        /**
         *  Progress
         */
        buttonImportCSV = view.findViewById(R.id.buttonImportCSV);
        buttonImportCSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonImportCSV();
            }
        });
        // Stays disabled until TaskFileSelection.onPostExecute succeeds.
        buttonImportCSV.setEnabled(false);

        buttonImportLog = view.findViewById(R.id.buttonLog);
        buttonImportLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onClickButtonImportLog();

            }
        });
        // Enabled only once an import ends, since the log is empty before that.
        buttonImportLog.setEnabled(false);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        textViewProgressInfo = view.findViewById(R.id.textViewProgressInfo);
        textViewProgressInfo.setText("");

        textViewStatusInfo = view.findViewById(R.id.textViewStatusInfo);
        textViewStatusInfo.setText("");

        /**
         *  Buttons
         */
        buttonOk = view.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonOk();
            }
        });
        // Ok appears only when an import completes or is cancelled; until then Cancel is the way
        // out.
        buttonOk.setVisibility(View.GONE);

        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonCancel();
            }
        });
        buttonCancel.setVisibility(View.VISIBLE);

        // Brings the dialog content back to the top after all views are set.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Chooses the field indicator drawable from the "prefs_theme" preference. Any value other than
     * theme2 keeps the light drawable set as the default before the switch.
     */
    public void updateFieldStyle() {
        final String themeDefaultValue = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int fieldStyle = R.drawable.ic_fieldindicator01_light; // theme1

        switch (themeDefaultValue) {
            case "theme1":
                fieldStyle = R.drawable.ic_fieldindicator01_light;
                break;
            case "theme2":
                fieldStyle = R.drawable.ic_fieldindicator01_dark;
                break;
        }

        // The drawable is wrapped and its tint list cleared before it is set on the file name
        // field.
        Drawable fieldDrawable = ResourcesCompat.getDrawable(this.getResources(), fieldStyle, null);
        Drawable wrappedDrawable = DrawableCompat.wrap(fieldDrawable);
        DrawableCompat.setTintList(wrappedDrawable, null);

        editTextFileName.setCompoundDrawablesWithIntrinsicBounds(fieldDrawable, null, null, null);
    }

    /**
     * encodingCount sizes both arrays, so adding an encoding means raising it as well, otherwise
     * the extra entry's index falls outside the arrays. Positions are assigned 0 and 1 in
     * insertion order.
     */
    private void buildListCSVEncodings() {

        /**
         *  Encodings
         */
        CSV_ENCODINGS = new ArrayList<>();

        // Number of encodings added below; it must match the count of entries built.
        int encodingCount = 2;
        int curEncodingPosition = 0;

        encodingValueEntries = new String[encodingCount];
        encodingDisplayEntries = new String[encodingCount];

        // UTF-8
        OCSVEncoding ocsvEncoding = new OCSVEncoding();
        ocsvEncoding.position = curEncodingPosition;
        ocsvEncoding.type = "UTF-8";
        ocsvEncoding.name = getString(R.string.csv_encoding_utf8);
        CSV_ENCODINGS.add(ocsvEncoding);

        encodingValueEntries[curEncodingPosition] = ocsvEncoding.type;
        encodingDisplayEntries[curEncodingPosition] = ocsvEncoding.name;

        // Advances to the slot of the next encoding, so position, list index and array index stay
        // equal.
        curEncodingPosition++;

        // Latin1
        ocsvEncoding = new OCSVEncoding();
        ocsvEncoding.position = curEncodingPosition;
        ocsvEncoding.type = "ISO-8859-1";
        ocsvEncoding.name = getString(R.string.csv_encoding_latin1);
        CSV_ENCODINGS.add(ocsvEncoding);

        encodingValueEntries[curEncodingPosition] = ocsvEncoding.type;
        encodingDisplayEntries[curEncodingPosition] = ocsvEncoding.name;
    }

    /**
     * Scans every entry without breaking, selecting the one whose type equals the argument. A call
     * with "ISO-8859-1" selects position 1; a call with "windows-1252" finds nothing, falls back
     * to UTF-8 at index 0 and saves "UTF-8" as the preference. Every call, including those coming
     * from the spinner listener, writes the preference.
     */
    private void updateCSVEncodingSelection(String encodingType) {

        boolean isSelectionFound = false;
        for (OCSVEncoding encoding : CSV_ENCODINGS) {
            if (encoding.type.equals(encodingType)) {
                ocsvEncoding = encoding;
                isSelectionFound = true;
            }
        }

        // Fallback makes ocsvEncoding non-null after any call, which getCSVEncoding and the import
        // report rely on.
        if (!isSelectionFound) {
            ocsvEncoding = CSV_ENCODINGS.get(0);
        }

        // Saved before the spinner is moved, so the preference holds the resolved type even when
        // the argument was unknown.
        MainStatic.saveStringSharedPreferences("prefs_csv_encoding", ocsvEncoding.type);

        // only on a change: the spinner's listener calls back here
        if (encodingSpinner.getSelectedItemPosition() != ocsvEncoding.position) encodingSpinner.setSelection(ocsvEncoding.position);
    }

    /**
     * Maps the selected type name to a StandardCharsets constant; any other type decodes as UTF-8.
     */
    private Charset getCSVEncoding() {

        Charset csvEncoding;

        switch (ocsvEncoding.type) {

            case "UTF-8":
                csvEncoding = StandardCharsets.UTF_8;
                break;

            case "ISO-8859-1":
                csvEncoding = StandardCharsets.ISO_8859_1;
                break;

            default:
                csvEncoding = StandardCharsets.UTF_8;
                break;
        }

        return csvEncoding;
    }

    /**
     * Two separators at positions 0 and 1. Each image comes from OCSVSeparator.getThemeDrawable,
     * so the tint applied on selection acts on these drawables.
     */
    private void buildListCSVSeparators() {

        /**
         *  CSV Separators
         */
        SEPARATORS = new ArrayList<>();

        // Semicolon ;
        OCSVSeparator ocsvSeparator = new OCSVSeparator();
        ocsvSeparator.position = 0;
        ocsvSeparator.type = "semicolon";
        ocsvSeparator.name = getString(R.string.csv_separator_semicolon);
        ocsvSeparator.image = OCSVSeparator.getThemeDrawable(getContext(), "semicolon");
        SEPARATORS.add(ocsvSeparator);

        // Comma ,
        ocsvSeparator = new OCSVSeparator();
        ocsvSeparator.position = 1;
        ocsvSeparator.type = "comma";
        ocsvSeparator.name = getString(R.string.csv_separator_comma);
        ocsvSeparator.image = OCSVSeparator.getThemeDrawable(getContext(), "comma");
        SEPARATORS.add(ocsvSeparator);
    }

    /**
     * Selects by type with a fallback to the first entry, saves the preference, then repaints. The
     * selected image gets the list selection color through a mutated wrapper, while the others
     * have their filter cleared. Every changed position is notified and the list scrolls to the
     * selection. The adapter must already be set on separatorRecyclerView, since getAdapter() is
     * dereferenced.
     */
    private void updateCSVSeparatorSelection(String separatorType) {

        boolean isSelectionFound = false;
        for (OCSVSeparator separator : SEPARATORS) {
            if (separator.type.equals(separatorType)) {
                ocsvSeparator = separator;
                isSelectionFound = true;
            }
        }

        if (!isSelectionFound) {
            ocsvSeparator = SEPARATORS.get(0);
        }

        MainStatic.saveStringSharedPreferences("prefs_csv_separator", ocsvSeparator.type);

        Drawable wrappedDrawable = DrawableCompat.wrap(ocsvSeparator.image);
        // mutate gives this drawable its own state, so the color filter does not spread to other
        // users of the same drawable resource.
        wrappedDrawable = wrappedDrawable.mutate();
        wrappedDrawable.setColorFilter(ResourcesCompat.getColor(getContext().getResources(), R.color.colorListSelection, null), PorterDuff.Mode.SRC_IN);

        separatorRecyclerView.getAdapter().notifyItemChanged(ocsvSeparator.position);

        // Clears the highlight from every separator except the selected one, so at most one image
        // is tinted after each call.
        for (OCSVSeparator imageCompared : SEPARATORS) {
            if (!imageCompared.type.equals(ocsvSeparator.type)) {
                Drawable wrappedImgDrawable = DrawableCompat.wrap(imageCompared.image);
                wrappedImgDrawable.clearColorFilter();
                separatorRecyclerView.getAdapter().notifyItemChanged(imageCompared.position);
            }
        }

        // With the snapping layout manager this centres the selected separator.
        separatorRecyclerView.smoothScrollToPosition(ocsvSeparator.position);
    }

    /**
     * Called for every split and every cell unquote during the import: ";" for semicolon, "," for
     * comma, ";" for any other type.
     */
    private String getCSVSeparator() {

        String csvSeparator;

        switch (ocsvSeparator.type) {

            case "semicolon":
                csvSeparator = ";";
                break;

            case "comma":
                csvSeparator = ",";
                break;

            default:
                csvSeparator = ";";
                break;
        }

        return csvSeparator;
    }

    /**
     * Appends without adding a line break, so callers prepend "\n" themselves. The tasks post it
     * through runOnUiThread or call it from their main-thread callbacks, so logContent is only
     * changed on the main thread.
     */
    private void updateLog(String message) {
        logContent = logContent.concat(message);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. Adding the
     * separator stops "/x/data" from matching "/x/data2/a.png". Example: directory "/cache/books"
     * and value "../other.png" give "/cache/other.png", which does not start with "/cache/books/",
     * so the result is false. A null directory or an IOException also gives false.
     */
    private static boolean isFileInDirectory(File directory, File file) {
        if (directory == null) {
            return false;
        }
        try {
            // Trailing separator so a sibling directory that shares the name as a prefix does not
            // count as inside.
            String directoryPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(directoryPath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizes the dialog window in onStart, because the window is attached by then.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    /**
     * Back press or an outside touch: a running import is interrupted and the dialog closes as
     * well.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if ((taskImportCSVFile != null) && (taskImportCSVFile.getStatus() == AsyncTask.Status.RUNNING)) {
            taskImportCSVFile.cancel(true);
        }
    }

    /**
     *     Click Events
     */
    public void onClickButtonFileChooser() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(Uri.parse(Utils.getDirExternalAppExport(getContext())), "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Both common CSV MIME names plus ZIP; TaskFileSelection then branches on
        // "application/zip".
        String[] mimetypes = {"text/csv", "text/comma-separated-values", "application/zip"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

        // The result comes back to this fragment's onActivityResult with RC_FILE_CHOOSER.
        startActivityForResult(intent, RC_FILE_CHOOSER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, null data or a null Uri leaves every selection field and control as
        // it was.
        switch (requestCode) {

            case RC_FILE_CHOOSER: {
                if (resultCode == AppCompatActivity.RESULT_OK) {

                    // File was selected
                    if (data != null) {
                        // Only a single Uri is read; a multi-selection result with null getData()
                        // is ignored.
                        if (data.getData() != null) {
                            actionFileSelection(data.getData());
                        }
                    }
                }
                break;
            }
        }
    }

    public void onMergeItemsSelect() {

        // Runs after the click has toggled the checkbox, so isChecked is the new state.
        if (checkBoxMergeItems.isChecked()) {
            checkBoxMergeItems.setText(getResources().getString(R.string.csvimport_mergeitems_on));
            isMergeItemsOn = true;
        } else {
            checkBoxMergeItems.setText(getResources().getString(R.string.csvimport_mergeitems_off));
            isMergeItemsOn = false;
        }
    }

    public void onMergeParamsSelect() {

        if (checkBoxMergeParams.isChecked()) {
            checkBoxMergeParams.setText(getResources().getString(R.string.csvimport_mergeparams_on));
            isMergeParamsOn = true;
        } else {
            checkBoxMergeParams.setText(getResources().getString(R.string.csvimport_mergeparams_off));
            isMergeParamsOn = false;
        }
    }

    /**
     * The chooser is disabled while the task runs, so two selections cannot overwrite the shared
     * Uri and file fields at once. The task enables it again on success, on failure and on cancel
     * while the fragment is still attached.
     */
    private void actionFileSelection(Uri stream) {

        buttonFileChooser.setEnabled(false);
        new TaskFileSelection(this).execute(stream);
    }

    /**
     * The reference is kept so Cancel and onCancel can stop the task, and so the task can cancel
     * itself through fragment.taskImportCSVFile.
     */
    public void onClickButtonImportCSV() {

        buttonImportCSV.setEnabled(false);
        taskImportCSVFile = new TaskCSVImport(this);
        taskImportCSVFile.execute();
    }

    /**
     * Called from TaskCSVImport.onPostExecute, which also runs when doInBackground caught an error
     * and returned normally. In that case the error texts set by the catch stay on screen while
     * the bar reads 100. A cancelled task never reaches here.
     */
    public void processComplete() {

        // Delay
        MainStatic.temporizationUI(Globals.ANIMATION_DELAY_SHORT);

        // Update UI
        buttonOk.setVisibility(View.VISIBLE);
        buttonCancel.setVisibility(View.GONE);
        textViewFileInfo.setText("");
        buttonImportCSV.setEnabled(false);
        // Progress is set to 100 even though the bar was made invisible at completion.
        progressBar.setProgress(100);
        buttonImportLog.setEnabled(true);
        isImportComplete = true;
    }

    /**
     * Title and content default to "..." for ids missing from the switch.
     */
    public void onClickButtonHelp(int id) {

        String title = "...";
        String content = "...";

        switch (id) {

            case HELP_CSV_FILE_INFO:
                title = getContext().getResources().getString(R.string.csvimport_fileinfo_helptitle);
                content = getContext().getResources().getString(R.string.csvimport_fileinfo_helpcontent);
                break;

            case HELP_CSV_ENCODING:
                title = getContext().getResources().getString(R.string.csvimport_encoding_helptitle);
                content = getContext().getResources().getString(R.string.csvimport_encoding_helpcontent);
                break;

            case HELP_CSV_SEPARATOR:
                title = getContext().getResources().getString(R.string.csvimport_separator_helptitle);
                content = getContext().getResources().getString(R.string.csvimport_separator_helpcontent);
                break;

            case HELP_CSV_MERGE_ITEMS:
                title = getContext().getResources().getString(R.string.csvimport_mergeitems_helptitle);
                content = getContext().getResources().getString(R.string.csvimport_mergeitems_helpcontent);
                break;

            case HELP_CSV_MERGE_FIELDS:
                title = getContext().getResources().getString(R.string.csvimport_mergeparams_helptitle);
                content = getContext().getResources().getString(R.string.csvimport_mergeparams_helpcontent);
                break;
        }

        // The help dialog is shown through the activity's fragment manager, not through a child
        // manager of this dialog.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        HelpInlineFragment helpInlineFragment = HelpInlineFragment.newInstance(title, content);
        helpInlineFragment.show(fm, "HelpInlineFragment");
    }

    public void onClickButtonImportLog() {

        final String themeDefaultValue = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int dialogIcon = -1;

        switch (themeDefaultValue) {
            case "theme1":
                dialogIcon = R.drawable.ic_info01_light;
                break;
            case "theme2":
                dialogIcon = R.drawable.ic_info01_dark;
                break;
        }

        // The message is the whole accumulated logContent; the positive button only closes the
        // dialog.
        new AlertDialog.Builder(getContext(), 0)
                .setIcon(dialogIcon)
                .setTitle(getContext().getResources().getString(R.string.csvimport_popup_log_title))
                .setMessage(logContent)
                .setPositiveButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NOP
                    }
                }).show();
    }

    /**
     * The listener is null after onDetach, so a late click only dismisses.
     */
    public void onClickButtonOk() {

        // Interface
        if (mListener != null) {
            mListener.onFragmentInteractionImportCSV(ACTION_IMPORT_COMPLETE);
        }

        // Close dialog
        dismiss();
    }

    public void onClickButtonCancel() {

        // While an import runs Cancel only stops it, and the dialog stays open so onCancelled can
        // show the status and enable the log; otherwise it closes the dialog.
        if ((taskImportCSVFile != null) && (taskImportCSVFile.getStatus() == AsyncTask.Status.RUNNING)) {
            taskImportCSVFile.cancel(true);
        } else {
            // Close dialog
            dismiss();
        }
    }

    /**
     *  Interface
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Implemented by the host activity; the only action sent is ACTION_IMPORT_COMPLETE.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionImportCSV(String action);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time when the host does not implement the listener, rather than
        // silently dropping the completion callback.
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
        // Cleared so a callback after detach does not reach a dead activity.
        mListener = null;
    }

    /**
     *   Task
     */
    private static class TaskFileSelection extends AsyncTask<Object, Void, Object[]> {

        /**
         * Weak references let the dialog and activity be collected while the task still runs;
         * every callback re-checks for null, removing and detached before touching views.
         */
        private WeakReference<CSVImportFragment> fragmentReference;
        private WeakReference<Context> contextReference;

        TaskFileSelection(CSVImportFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
            // The context is captured on the main thread at construction; doInBackground casts it
            // to Activity, so the fragment must be attached to an activity here.
            contextReference = new WeakReference<>(fragment.getContext());
        }

        @Override
        protected void onPreExecute() {

            CSVImportFragment fragment = fragmentReference.get();
            // The spinner is shown only while the fragment is still in place.
            if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {

                fragment.progressBarFileSelection.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Object[] doInBackground(Object... params) {

            CSVImportFragment fragment = fragmentReference.get();
            Context context = contextReference.get();
            // The screen may turn or close while this runs, so its activity is used, not the fragment's.
            final Activity activity = (Activity) context;

            // The fragment being gone gives null, so onPostExecute skips every UI change.
            if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {

                // A collected context also ends the task with null, which resets the controls in
                // onPostExecute.
                if (context == null) {
                    return null;
                }

                // Variables
                boolean isDataDirectoryOK = false;

                // Input files selection completed
                Uri stream = (Uri) params[0];

                // Defaults that are returned unchanged when the query finds no value.
                String fileName = "";
                String fileSize = "";

                try {

                    // Retrieve file properties from Uri
                    ContentResolver contentResolver = activity.getContentResolver();
                    // ContentResolver.getType returns null when the provider reports no type;
                    // mimeType.equals then throws into the outer catch, which shows the file
                    // selection error and cancels.
                    String mimeType = contentResolver.getType(stream);
                    // A null projection returns every column; only OpenableColumns.DISPLAY_NAME
                    // and SIZE are read.
                    Cursor c = activity.getContentResolver().query(stream, null, null, null, null);

                    // Fetch display informations
                    int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);

                    // Only the first row of the cursor is read.
                    c.moveToFirst();
                    fileName = c.getString(nameIndex);

                    // SIZE can be null when the provider does not know it; the text "Unknown" is
                    // kept in that case.
                    if (!c.isNull(sizeIndex)) {
                        fileSize = c.getString(sizeIndex);
                    } else {
                        fileSize = "Unknown";
                    }

                    c.close();

                    // ZIP File
                    if (mimeType.equals("application/zip")) {
                        fragment.isZIPFile = true;
                    } else {
                        fragment.isZIPFile = false;
                    }

                    // Not a ZIP file: show an information popup about the file format
                    if (!fragment.isZIPFile) {

                        // Uri
                        fragment.importCSVUri = stream;

                        // The popup is built on the main thread, since dialogs cannot be shown
                        // from this background thread; the task goes on without waiting for it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                final String themeDefaultValue = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
                                int dialogIcon = -1;

                                switch (themeDefaultValue) {
                                    case "theme1":
                                        dialogIcon = R.drawable.ic_info01_light;
                                        break;
                                    case "theme2":
                                        dialogIcon = R.drawable.ic_info01_dark;
                                        break;
                                }

                                // Built on the captured activity context; a theme value other than
                                // the two known ones leaves dialogIcon at -1.
                                new AlertDialog.Builder(context, 0)
                                        .setIcon(dialogIcon)
                                        .setTitle(R.string.popup_import_csvfile_title)
                                        .setMessage(R.string.popup_import_csvfile_message)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // NOP
                                            }
                                        }).show();
                            }
                        });
                    }
                    // If it's a ZIP file, extract it
                    else {

                        try {

                            // Create temporary file based on Uri
                            fileName = new File(fileName).getName();
                            // fileName was just cut to its last path segment, so the copy is
                            // written directly inside the app cache directory whatever the
                            // provider reports as display name.
                            String tempZipFilePath = Utils.getDirExternalAppCache(context) + File.separator + fileName;
                            try {
                                // A false return is turned into a RuntimeException with an empty
                                // message, so both failure kinds share one catch.
                                boolean isCreateFileSuccess = Utils.createFileFromUri(activity, stream, tempZipFilePath);
                                if (!isCreateFileSuccess) {
                                    throw new RuntimeException("");
                                }
                            } catch (Exception e) {
                                // An empty message selects the snackbar without extra detail; any
                                // other message is shown on a second line.
                                if (e.getMessage().equals("")) {
                                    Utils.showSnackbarError(fragment.getView(), activity.getString(R.string.csvimport_error_copyzipfile));
                                } else {
                                    Utils.showSnackbarError(fragment.getView(), activity.getString(R.string.csvimport_error_copyzipfile)
                                            + "\n" + e.getMessage());
                                }
                                // Cancelling makes AsyncTask call onCancelled instead of
                                // onPostExecute, which resets the controls and shows the cancel
                                // status.
                                cancel(true);
                                return null;
                            }

                            // Unzip file
                            File inputZipFile = new File(tempZipFilePath);
                            // Extraction goes into the cache directory that holds the copied ZIP,
                            // so entries sit beside it and can replace files with the same names.
                            File outputDirectory = new File(inputZipFile.getParent());
                            try {
                                ZipFile zipFile = new ZipFile(inputZipFile.getPath());
                                // zip4j writes every entry of the archive, subfolders included,
                                // under the output path.
                                zipFile.extractAll(outputDirectory.getPath());
                            } catch (Exception e) {
                                Utils.showSnackbarError(fragment.getView(), activity.getString(R.string.csvimport_error_extractzipfile)
                                        + "\n" + e.getMessage());
                                cancel(true);
                                return null;
                            }

                            // Check ZIP file content
                            String csvImportFilePath = outputDirectory.getPath() + File.separator + fileName.substring(0, fileName.lastIndexOf(".")) + ".csv";
                            // The expected CSV has the ZIP's base name: "books.zip" leads to
                            // "<cache>/books.csv". A name with no dot gives lastIndexOf -1,
                            // substring throws, and the inner catch reports the ZIP error code.
                            fragment.importCSVFile = new File(csvImportFilePath);
                            if (fragment.importCSVFile.exists()) {

                                // Check if an extra data directory exist for that file
                                String csvExtraDataFolderPath = fragment.importCSVFile.getParent() + File.separator
                                        + fragment.importCSVFile.getName().substring(0, fragment.importCSVFile.getName().lastIndexOf("."));
                                // Same folder and base name without extension: "<cache>/books.csv"
                                // leads to "<cache>/books", which holds the files that image_uri
                                // values name.
                                fragment.importExtraDataDirectory = new File(csvExtraDataFolderPath);
                                // .data directory found
                                if (fragment.importExtraDataDirectory.exists() && fragment.importExtraDataDirectory.isDirectory()) {
                                    isDataDirectoryOK = true;
                                }
                            }

                            // Uri
                            fragment.importCSVUri = Uri.fromFile(fragment.importCSVFile);

                        } catch (Exception e) {
                            // Covers failures after the copy and the extraction, such as a name
                            // without an extension.
                            Utils.showSnackbarError(fragment.getView(), activity.getString(R.string.error_code_message)
                                    + "\n" + activity.getString(R.string.error_code) + " " + Globals.ERRORCODE_DATASETACTIVITY_csvImportZIPFile);
                            cancel(true);
                            return null;
                        }
                    }

                } catch (Exception e) {
                    // Outer catch for the query, cursor and MIME steps, including a null cursor or
                    // a null MIME type.
                    Utils.showSnackbarError(fragment.getView(), activity.getString(R.string.csvimport_error_fileselection)
                            + "\n" + activity.getString(R.string.error_code) + " " + Globals.ERRORCODE_DATASETACTIVITY_csvImportFile);
                    cancel(true);
                    return null;
                }

                // Index 0 is the display name, 1 the size text, 2 a Boolean for the data
                // directory; onPostExecute reads indexes 0 and 2.
                return new Object[]{fileName, fileSize, isDataDirectoryOK};
            }

            // Reached when the fragment is gone before the background work starts.
            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after any cancel(true) in doInBackground and restores the
            // chooser and import controls.
            super.onCancelled();

            CSVImportFragment fragment = fragmentReference.get();
            if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {

                // Update UI
                fragment.editTextFileName.setText("");
                fragment.buttonFileChooser.setEnabled(true);
                fragment.progressBarFileSelection.setVisibility(View.INVISIBLE);
                fragment.buttonImportCSV.setEnabled(false);
                fragment.buttonImportLog.setEnabled(false);
                fragment.progressBar.setVisibility(View.INVISIBLE);

                fragment.textViewProgressInfo.setText("");
                // The status text comes from the view's resources, so it needs no context from the
                // task.
                fragment.textViewStatusInfo.setText(fragment.textViewStatusInfo.getResources().getString(R.string.templateimport_cancel));

                fragment.buttonOk.setVisibility(View.GONE);
                fragment.buttonCancel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Object[] objects) {

            CSVImportFragment fragment = fragmentReference.get();
            if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {

                // Null comes from a gone context or fragment; the controls reset without any
                // status text.
                if (objects == null) { // File selection failed
                    fragment.editTextFileName.setText("");
                    fragment.buttonFileChooser.setEnabled(true);
                    fragment.progressBarFileSelection.setVisibility(View.INVISIBLE);
                    fragment.buttonImportCSV.setEnabled(false);
                    fragment.buttonImportLog.setEnabled(false);
                    fragment.progressBar.setVisibility(View.INVISIBLE);

                    fragment.textViewProgressInfo.setText("");
                    fragment.textViewStatusInfo.setText("");

                    fragment.buttonOk.setVisibility(View.GONE);
                    fragment.buttonCancel.setVisibility(View.VISIBLE);
                }
                else { // File selected
                    String fileName = String.valueOf(objects[0]);
                    // Unboxes the Boolean written at index 2.
                    boolean isDataDirectoryOK = (boolean) objects[2];

                    fragment.progressBarFileSelection.setVisibility(View.INVISIBLE);
                    fragment.buttonFileChooser.setEnabled(true);

                    // The ZIP message takes precedence: a ZIP shows it whether or not the data
                    // directory was found.
                    if (fragment.isZIPFile) {
                        fragment.textViewFileInfo.setText(fragment.textViewFileInfo.getResources().getString(R.string.csvimport_zip_ok));
                    } else if (isDataDirectoryOK) {
                        fragment.textViewFileInfo.setText(fragment.textViewFileInfo.getResources().getString(R.string.csvimport_data_dir_ok));
                    } else {
                        fragment.textViewFileInfo.setText(fragment.textViewFileInfo.getResources().getString(R.string.csvimport_data_dir_ko));
                    }

                    // The only success path that enables Import, so an import always follows a
                    // completed selection.
                    fragment.buttonImportCSV.setEnabled(true);
                    fragment.editTextFileName.setText(fileName);

                    fragment.textViewProgressInfo.setText("");

                    // The log starts fresh for each selected file, which is also where logContent
                    // first becomes non-null.
                    fragment.logContent = "";

                    // Plain CSV files never set the flag, so their log always begins with this
                    // hint.
                    if (!isDataDirectoryOK) {
                        fragment.updateLog(fragment.textViewStatusInfo.getResources().getString(R.string.csvimport_data_dir_ko_hint) + "\n");
                    }

                    fragment.buttonImportLog.setEnabled(false);
                    fragment.textViewStatusInfo.setText("");

                    fragment.buttonOk.setVisibility(View.GONE);
                    fragment.buttonCancel.setVisibility(View.VISIBLE);
                    fragment.isImportComplete = false;

                    // Scrolls down to show the Import button that was just enabled.
                    fragment.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        }
    }

    /**
     * Runs the whole import with no parameters and a result of null. Cancellation is cooperative:
     * the task cancels itself through fragment.taskImportCSVFile on a bad header or column, then
     * returns at the next isCancelled check. A user cancel via cancel(true) is also picked up at
     * these checks.
     */
    private static class TaskCSVImport extends AsyncTask<Object, Void, Object> {

        /**
         * Weak references, re-checked in every callback, as in TaskFileSelection.
         */
        private WeakReference<CSVImportFragment> fragmentReference;
        private WeakReference<Context> contextReference;

        TaskCSVImport(CSVImportFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
            contextReference = new WeakReference<>(fragment.getContext());
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            CSVImportFragment fragment = fragmentReference.get();
            Context context = contextReference.get();
            // The screen may turn or close while this runs, so its activity is used, not the fragment's.
            final Activity activity = (Activity) context;

            // Nothing runs when the fragment is gone, and onPostExecute then skips processComplete
            // as well.
            if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {

                if (context == null) {
                    return null;
                }

                // Variables
                int currentLine = 0;
                int currentColumn = 0;

                try {

                    /**
                     *  Import - Start
                     */
                    fragment.isImportKO = false;
                    // runOnUiThread only posts, so background work goes on at once; log lines
                    // appear in posting order.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            fragment.progressBar.setVisibility(View.VISIBLE);
                            fragment.textViewProgressInfo.setText(activity.getString(R.string.csvimport_processing_file));
                            fragment.updateLog(activity.getString(R.string.csvimport_processing_file));
                        }
                    });

                    // The charset comes from the selected encoding. InputStreamReader does not
                    // strip a UTF-8 byte order mark, so one would stay at the start of the header
                    // line.
                    InputStreamReader inputStreamReader = new InputStreamReader(activity.getContentResolver().openInputStream(fragment.importCSVUri), fragment.getCSVEncoding());
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String headerLine;
                    // Every data row is held in memory before any field is built, because deriving
                    // field parameters scans whole columns.
                    ArrayList<String> rows = new ArrayList<>();
                    try {

                        /**
                         *    Row 1 - Fields
                         */
                        headerLine = reader.readLine();
                        // A read error here or later falls through to the outer catch with this
                        // line number.
                        currentLine = 1;
                        // An empty file has no header: the task flags the format error and cancels
                        // itself, and the isCancelled check below returns after the finally block
                        // closes the reader.
                        if (headerLine == null) {
                            fragment.isImportKO = true;
                            // fragment.taskImportCSVFile is this task, so this is a self-cancel
                            // that leads to onCancelled with isImportKO set.
                            fragment.taskImportCSVFile.cancel(true);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog("\n" + activity.getString(R.string.csvimport_error_no_field));
                                }
                            });
                        }

                        // Returning from inside the try still runs the finally block, so the
                        // stream is closed.
                        if (fragment.taskImportCSVFile.isCancelled()) {
                            return null;
                        }

                        // Remaining rows hold the item values
                        String line;
                        // Only exactly empty lines are skipped, so a trailing newline adds no
                        // item, while a line holding only spaces is kept and later fails the
                        // column count check.
                        while ((line = reader.readLine()) != null) {
                            // Ignore empty lines
                            if (!line.equals("")) {
                                rows.add(line);
                            }
                        }
                    } finally {
                        // Closing the BufferedReader also closes the wrapped reader and stream;
                        // the second close has no further effect.
                        reader.close();
                        inputStreamReader.close();
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            fragment.updateLog(activity.getString(R.string.csvimport_done));
                            fragment.textViewProgressInfo.setText(activity.getString(R.string.csvimport_processing_fields));
                            fragment.updateLog("\n" + activity.getString(R.string.csvimport_processing_fields));
                        }
                    });

                    // The header is split with the same separator as the data rows.
                    String[] columns = Utils.getArrayStringsFromCSV(headerLine, fragment.getCSVSeparator());

                    // No columns is treated like a missing header: the error texts are set and the
                    // task cancels itself.
                    if (columns.length == 0) {
                        fragment.isImportKO = true;
                        fragment.taskImportCSVFile.cancel(true);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                fragment.progressBar.setVisibility(View.INVISIBLE);
                                fragment.textViewProgressInfo.setText(activity.getString(R.string.m_error));
                                fragment.textViewStatusInfo.setText(activity.getString(R.string.csvimport_error));
                                fragment.updateLog("\n" + activity.getString(R.string.csvimport_error_no_field));
                            }
                        });
                    }

                    // Catches a cancel from the user or from the check above before any field is
                    // built.
                    if (fragment.taskImportCSVFile.isCancelled()) {
                        return null;
                    }

                    /**
                     *  Fields properties
                     */
                    fragment.DATA_FIELDS = new ArrayList<>();
                    // Default list display fields, chosen from the first suitable columns and used
                    // only when the dataset has no items yet.
                    OField rendererTitleField = null;
                    OField rendererInfoField = null;
                    OField rendererIconField = null;

                    // Reset for each column; only a link column with a found dataset sets it, and
                    // the link parameters read it in the same iteration.
                    long datasetUID = -1;

                    for (int i = 0; i < columns.length; i++) {

                        // One-based for messages; a final copy is needed so the posted runnables
                        // can use it.
                        currentColumn = i + 1;
                        final int fIndexColumn = currentColumn;
                        fragment.isFieldCSVKO = false;
                        datasetUID = -1;

                        /**
                         *  Extract info
                         */
                        String csvField = Utils.stringFromCSV(columns[i], fragment.getCSVSeparator());

                        String fieldName = "";
                        String fieldType = "";

                        // An empty header cell stops the import at that column.
                        if ((csvField == null) || csvField.equals("")) {

                            fragment.isFieldCSVKO = true;
                            currentLine = 1;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    String errorMsgKO = activity.getString(R.string.csvimport_error_field_empty);
                                    fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_error_x), 1, fIndexColumn, errorMsgKO));
                                }
                            });
                        } else {

                            // Field name and type
                            fieldName = csvField.substring(0, csvField.lastIndexOf("("));

                            // The header cell has the form "Name (type)" or "Name (type@Dataset)".
                            // For "Author (X@Writers)", lastIndexOf("(") gives the name "Author "
                            // and the raw type "X@Writers)". A cell without "(" makes lastIndexOf
                            // -1, so substring(0, -1) throws into the outer catch.
                            fieldType = csvField.substring(csvField.lastIndexOf("(") + 1, csvField.length());
                            // Drops the last character, which is the closing parenthesis in the
                            // expected form.
                            fieldType = fieldType.substring(0, fieldType.length() - 1);

                            // The part after the first "@" names the dataset a link column points
                            // to; the part before it stays as the type name.
                            if (fieldType.contains("@")) {

                                String fieldDatasetName = fieldType.substring(fieldType.indexOf("@") + 1, fieldType.length());
                                fieldType = fieldType.substring(0, fieldType.indexOf("@"));

                                final String fFieldName = fieldName;
                                final String fDatasetName = fieldDatasetName;
                                final String fFieldTypeCSV = fieldType;

                                // The CSV type name is translated first; only a translated "link"
                                // type with a non-empty dataset name triggers the lookup.
                                String linkedFieldType = OField.getTypeFromTypeName(context, fieldType);

                                if (linkedFieldType.equals("link") && (fieldDatasetName != null) && !fieldDatasetName.equals("")) {

                                    try {

                                        // Dataset names match after trimming and lower-casing, and
                                        // with no break the last matching dataset in the list sets
                                        // datasetUID.
                                        for (ODataset dataset : MainStatic.dbHelper.getODatasets()) {
                                            boolean isMatch = dataset.name.trim().toLowerCase().equals(fieldDatasetName.trim().toLowerCase());
                                            if (isMatch) {
                                                datasetUID = dataset.uid;
                                            }
                                        }
                                        // No match is reported through the catch below, which
                                        // marks the column invalid and logs the dataset, field and
                                        // type names.
                                        if (datasetUID == -1) {
                                            throw new Exception("Dataset not found!");
                                        }
                                    } catch (Exception e) {
                                        fragment.isFieldCSVKO = true;
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                String errorMsgKO = String.format(activity.getString(R.string.csvimport_error_dataset_not_found_x),
                                                        fDatasetName,
                                                        fFieldName,
                                                        fFieldTypeCSV);
                                                fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_error_x), 1, fIndexColumn, errorMsgKO));
                                            }
                                        });
                                    }
                                }
                            }

                            // Trimming drops the space before the parenthesis, so "Author "
                            // becomes "Author".
                            fieldName = fieldName.trim();
                            fieldType = OField.getTypeFromTypeName(context, fieldType.trim());

                            // Verify name and type
                            if ((fieldName == null) || fieldName.equals("")) {
                                fragment.isFieldCSVKO = true;
                                currentLine = 1;
                                Log.i(TAG, "IMPORT CSV ERROR (line " + currentLine + ", column " + currentColumn + "): Field name is incorrect.");
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        String errorMsgKO = activity.getString(R.string.csvimport_error_field_type_ko);
                                        fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_error_x), 1, fIndexColumn, errorMsgKO));
                                    }
                                });
                            }
                            // Stops before validating the type when a cancel arrived meanwhile.
                            if (fragment.taskImportCSVFile.isCancelled()) { return null; }
                            // Only these translated types are accepted; any other name stops the
                            // import at this column.
                            switch (fieldType) {

                                case "text":
                                case "textarea":
                                case "date":
                                case "year":
                                case "checkbox":
                                case "list":
                                case "list_multi":
                                case "link":
                                case "numeric":
                                case "rating":
                                case "image_uri":
                                    break;

                                default:
                                    fragment.isFieldCSVKO = true;
                                    currentLine = 1;
                                    Log.i(TAG, "IMPORT CSV ERROR (line " + currentLine + ", column " + currentColumn + "): Field type unknown.");
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            String errorMsgKO = activity.getString(R.string.csvimport_error_field_unknown);
                                            fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_error_x), 1, fIndexColumn, errorMsgKO));
                                        }
                                    });
                                    break;
                            }
                        }

                        // The first invalid column ends the loop; since the task has cancelled
                        // itself, the next isCancelled check returns.
                        if (fragment.isFieldCSVKO) {
                            fragment.isImportKO = true;
                            fragment.taskImportCSVFile.cancel(true);
                            Log.i(TAG, "[IMPORT CSV ERROR] Import cancelled.");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog("\n" + activity.getString(R.string.csvimport_error_field_level));
                                }
                            });
                            break;
                        }

                        // Each field is created against the target dataset with a fresh
                        // definition, and is appended in column order.
                        OField field = OField.createNewOField(fragment.DATASET, fieldName, fieldType);
                        OField.updateOFieldPropertiesFromParams(context, field);
                        fragment.DATA_FIELDS.add(field);

                        // Default parameter blocks per type; most of them are replaced below by
                        // values derived from the column, while year keeps its default block.
                        switch (fieldType) {

                            case "checkbox":
                                field.params.getJSONObject("params").put("checkbox_values", OField.BuildDefaultParamsCheckBoxValues(context));
                                break;
                            case "list":
                            case "list_multi":
                                field.params.getJSONObject("params").put("list_values", new JSONObject().put("items", new JSONArray()));
                                break;
                            case "year":
                                field.params.getJSONObject("params").put("year_values", OField.BuildDefaultParamsYearValues());
                                break;
                            case "numeric":
                                field.params.getJSONObject("params").put("numeric_values", OField.BuildDefaultParamsNumericValues());
                                break;
                            case "link":
                                field.params.getJSONObject("params").put("link_values", OField.BuildDefaultParamsLinkValues(field));
                                break;
                            case "rating":
                                field.params.getJSONObject("params").put("rating_values", OField.BuildDefaultParamsRatingValues());
                                break;
                            case "textarea":
                                field.params.getJSONObject("params").put("textarea_values", OField.BuildDefaultParamsTextAreaValues());
                                break;
                        }

                        // Derive field parameters from the column values
                        switch (field.type) {

                            // The first value in the column becomes the checked label "1", the
                            // first different value becomes the unchecked label "0", and later
                            // values are ignored. Example: "yes", "no", "yes", "maybe" give
                            // checked "yes" and unchecked "no". Missing labels fall back to the
                            // default strings.
                            case "checkbox": {
                                String checkedValue = null;
                                String uncheckedValue = null;
                                for (int r = 0; r < rows.size(); r++) {
                                    // Rows with too few cells for column i are skipped; each row
                                    // is split again for every column, so this costs rows times
                                    // columns splits.
                                    if (Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator()).length <= i) { continue; }
                                    String value = Utils.formatStringForValue(Utils.stringFromCSV(Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator())[i], fragment.getCSVSeparator()), true);
                                    if (checkedValue == null) {
                                        checkedValue = value;
                                    } else if (!checkedValue.equals(value) && (uncheckedValue == null)) {
                                        uncheckedValue = value;
                                    }
                                }
                                if (checkedValue == null) {
                                    checkedValue = activity.getString(R.string.checkbox_default_checked);
                                }
                                if (uncheckedValue == null) {
                                    uncheckedValue = activity.getString(R.string.checkbox_default_unchecked);
                                }
                                JSONObject checkboxValues = new JSONObject();
                                checkboxValues.put("1", checkedValue);
                                checkboxValues.put("0", uncheckedValue);
                                field.params.getJSONObject("params").put("checkbox_values", checkboxValues);
                                break;
                            }

                            // Collects distinct non-empty values, each under a fresh uid. Example:
                            // "red", "blue", "red", "" give two items. HashMap order decides the
                            // item order in JSON, which need not follow row order.
                            case "list": {
                                HashMap<Long, String> listValues = new HashMap<>();
                                for (int r = 0; r < rows.size(); r++) {
                                    if (Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator()).length <= i) { continue; }
                                    String value = Utils.formatStringForValue(Utils.stringFromCSV(Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator())[i], fragment.getCSVSeparator()), true);
                                    // containsValue scans the map, so the distinct check is linear
                                    // per value.
                                    if ((value != null) && !value.equals("") && !listValues.containsValue(value)) {
                                        listValues.put(Utils.createUUID(), value);
                                    }
                                }
                                JSONObject listParams = new JSONObject();
                                JSONArray listItems = new JSONArray();
                                for (Long uid : listValues.keySet()) {
                                    JSONObject listItem = new JSONObject();
                                    listItem.put("uid", uid.longValue());
                                    listItem.put("name", listValues.get(uid));
                                    listItems.put(listItem);
                                }
                                listParams.put("items", listItems);
                                field.params.getJSONObject("params").put("list_values", listParams);
                                break;
                            }

                            // Each cell is split on the trimmed multi-value separator, then every
                            // part is trimmed and normalised before distinct non-empty parts are
                            // added under fresh uids.
                            case "list_multi": {
                                HashMap<Long, String> listValues = new HashMap<>();
                                for (int r = 0; r < rows.size(); r++) {
                                    if (Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator()).length <= i) { continue; }
                                    // Splitting uses the same trimmed separator as
                                    // setFieldValueFromString uses for the item values, so list
                                    // entries match the parsed values.
                                    String[] multiValues = Utils.getArrayStringsFromMultivalue(Utils.stringFromCSV(Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator())[i], fragment.getCSVSeparator()), Globals.FIELD_MULTI_DISPLAY_SEPARATOR.trim());
                                    for (int m = 0; m < multiValues.length; m++) {
                                        multiValues[m] = Utils.stringFromMultivalue(multiValues[m].trim(), Globals.FIELD_MULTI_DISPLAY_SEPARATOR.trim(), true);
                                    }
                                    for (int m = 0; m < multiValues.length; m++) {
                                        String value = multiValues[m];
                                        if ((value != null) && !value.equals("") && !listValues.containsValue(multiValues[m])) {
                                            listValues.put(Utils.createUUID(), multiValues[m]);
                                        }
                                    }
                                }
                                JSONObject listParams = new JSONObject();
                                JSONArray listItems = new JSONArray();
                                for (Long uid : listValues.keySet()) {
                                    JSONObject listItem = new JSONObject();
                                    listItem.put("uid", uid.longValue());
                                    listItem.put("name", listValues.get(uid));
                                    listItems.put(listItem);
                                }
                                listParams.put("items", listItems);
                                field.params.getJSONObject("params").put("list_values", listParams);
                                break;
                            }

                            // datasetUID comes from the header lookup in this iteration; a failed
                            // lookup has already stopped the import before this point.
                            case "link": {
                                JSONObject linkValues = new JSONObject();
                                linkValues.put("dataset_uid", datasetUID);
                                field.params.getJSONObject("params").put("link_values", linkValues);
                                break;
                            }

                            case "rating": {
                                // Max stars taken from the first value written as "stars<separator>max"
                                int maxStars = -1;
                                // Scans rows until one value yields a maximum; cells that do not
                                // parse leave it at -1 and the scan goes on.
                                for (int r = 0; r < rows.size(); r++) {
                                    if (Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator()).length <= i) { continue; }
                                    String value = Utils.stringFromCSV(Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator())[i], fragment.getCSVSeparator());
                                    try {
                                        // Limit -1 keeps trailing empty parts. A cell without the
                                        // separator has no index 1, and that exception, like a
                                        // null cell or a non-number, is swallowed. Example: "3"
                                        // followed by the separator and "10" gives a maximum of
                                        // 10.
                                        maxStars = Integer.parseInt(value.split(Globals.FIELD_MULTI_DISPLAY_SEPARATOR.trim(), -1)[1].trim());
                                    } catch (Exception e) { /* NOP */ }
                                    if (maxStars > -1) {
                                        break;
                                    }
                                }
                                JSONObject ratingValues = new JSONObject();
                                // Stored as a string, with 5 stars when no cell held a maximum.
                                ratingValues.put("max_stars", Integer.toString(maxStars == -1 ? 5 : maxStars));
                                field.params.getJSONObject("params").put("rating_values", ratingValues);
                                break;
                            }

                            case "numeric": {
                                // Unit taken from the first value holding a space
                                String unit = null;
                                // The unit is everything after the first space of the first value
                                // containing one. Example: "12.5 kg" gives "kg", but "1 000 m"
                                // gives "000 m". Later values do not change it.
                                for (int r = 0; r < rows.size(); r++) {
                                    if (Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator()).length <= i) { continue; }
                                    String value = Utils.formatStringForValue(Utils.stringFromCSV(Utils.getArrayStringsFromCSV(rows.get(r), fragment.getCSVSeparator())[i], fragment.getCSVSeparator()), true);
                                    if ((unit == null) && (value != null)) {
                                        try {
                                            // A value without a space leaves the unit null, and
                                            // the scan goes on to the next row.
                                            if (value.indexOf(" ") != -1) {
                                                unit = value.substring(value.indexOf(" ") + 1);
                                            }
                                        } catch (Exception e) { /* NOP */ }
                                    }
                                }
                                if (unit == null) {
                                    unit = "";
                                }
                                JSONObject numericValues = new JSONObject();
                                numericValues.put("unit", unit);
                                field.params.getJSONObject("params").put("numeric_values", numericValues);
                                break;
                            }
                        }

                        // The title is the first titleable column; an info field is only looked
                        // for after the title is found, so it always comes from a later column.
                        // The icon is picked on its own and may be the same field as the title or
                        // info.
                        if (rendererTitleField == null) {
                            if (OField.FIELD_TYPES_TITLEABLE.indexOf(field.type) >= 0) {
                                rendererTitleField = field;
                            }
                        } else if (rendererInfoField == null) {
                            if (OField.FIELD_TYPES_INFOABLE.indexOf(field.type) >= 0) {
                                rendererInfoField = field;
                            }
                        }
                        // Independent of title and info: the first iconizable column wins.
                        if (rendererIconField == null) {
                            if (OField.FIELD_TYPES_ICONIZABLE.indexOf(field.type) >= 0) {
                                rendererIconField = field;
                            }
                        }

                        final String fName = field.name;
                        final String fType = field.getType();

                        // Logs the name and type of each accepted column in order.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_field_identified_x), fName, fType));
                            }
                        });
                        if (fragment.taskImportCSVFile.isCancelled()) {
                            return null;
                        }
                    }
                    /**
                     *  Row 2 to n - Values
                     */
                    if (fragment.taskImportCSVFile.isCancelled()) { return null; }

                    // Display fields are written only when the dataset has no items, so a
                    // populated dataset keeps its list settings. A JSONException, for example from
                    // a missing "list_fields" object, leaves that setting unchanged.
                    if (fragment.DATASET.totalItems == 0) {
                        if (rendererTitleField != null) {
                            try {
                                // The uid written is the new CSV field's; for an existing dataset
                                // the merge step below rewrites it to the matching field's uid.
                                fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").put("field_title", rendererTitleField.uid);
                                fragment.DATASET.rendererTitleFieldUID = fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_title");
                            } catch (JSONException e) { /* NOP */ }
                        }
                        if (rendererInfoField != null) {
                            try {
                                fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").put("field_info", rendererInfoField.uid);
                                fragment.DATASET.rendererInfoFieldUID = fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_info");
                            } catch (JSONException e) { /* NOP */ }
                        }
                        if (rendererIconField != null) {
                            try {
                                fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").put("field_icon", rendererIconField.uid);
                                fragment.DATASET.rendererImageFieldUID = fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_icon");
                            } catch (JSONException e) { /* NOP */ }
                        }
                    }

                    if (fragment.taskImportCSVFile.isCancelled()) { return null; }

                    // Field definitions are complete at this point; item rows follow.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            fragment.textViewProgressInfo.setText(activity.getString(R.string.csvimport_processing_items));
                            fragment.updateLog("\n" + activity.getString(R.string.csvimport_processing_items));
                        }
                    });

                    fragment.DATA_ITEMS = new ArrayList<>();
                    currentLine = 1;

                    for (int k = 0; k < rows.size(); k++) {

                        currentLine++;

                        /**
                         *   Item - Values
                         */
                        fragment.isItemCSVKO = false;
                        // Extract values
                        String[] rowColumns = Utils.getArrayStringsFromCSV(rows.get(k), fragment.getCSVSeparator());
                        // A row must have exactly one cell per field. Example: with three fields,
                        // "a;b" is skipped and logged as an ignored line. The column in the
                        // message is the last one set earlier, not one from this row.
                        if (rowColumns.length != fragment.DATA_FIELDS.size()) {
                            fragment.isItemCSVKO = true;
                            Log.i(TAG, "IMPORT CSV ERROR (line " + currentLine + "): Item number of Fields doesn't match.");
                            final int fIndexLine = currentLine;
                            final int fIndexColumn = currentColumn;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    String errorMsgKO = activity.getString(R.string.csvimport_error_fields_number);
                                    fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_error_x), fIndexLine, fIndexColumn, errorMsgKO));
                                }
                            });
                        }

                        // Filled only for valid rows; an invalid row creates no item.
                        ArrayList<OField> itemFields = new ArrayList<>();
                        if (!fragment.isItemCSVKO) {

                            for (int j = 0; j < fragment.DATA_FIELDS.size(); j++) {

                                currentColumn = j + 1;
                                fragment.isFieldCSVKO = false;
                                OField csvField;
                                OField dataField = fragment.DATA_FIELDS.get(j);
                                csvField = new OField();
                                // Each item gets its own OField carrying the shared definition, so
                                // values set here do not touch DATA_FIELDS.
                                OField.copyOFieldDefinition(dataField, csvField);

                                // Field value
                                String fieldValue = Utils.stringFromCSV(rowColumns[j], fragment.getCSVSeparator());
                                // String-valued types parse the cell, splitting multiple values on
                                // the trimmed display separator.
                                if (OField.FIELD_TYPES_STRING.contains(csvField.type)) {
                                    csvField.setFieldValueFromString(MainStatic.dbHelper, Globals.FIELD_MULTI_DISPLAY_SEPARATOR.trim(), fieldValue, true);
                                }

                                // Image and other DBFiles
                                if (OField.FIELD_TYPES_DBFILES.contains(csvField.type)) {

                                    String fieldFilePath = "";

                                    switch (csvField.type) {

                                        // The cell holds a path relative to
                                        // importExtraDataDirectory. Without that directory the
                                        // path is "", which does not exist, so the value is
                                        // emptied and a warning is logged while the row is kept.
                                        case "image_uri":
                                            fieldFilePath = fieldValue;
                                            if ((fieldFilePath != null) && !fieldFilePath.equals("")) {

                                                // Relative paths are joined onto the directory, and
                                                // the containment check below rejects any that
                                                // resolve outside it.
                                                String imageFilePath = (fragment.importExtraDataDirectory == null) ? "" : fragment.importExtraDataDirectory.getPath() + File.separator + fieldFilePath;
                                                File imageFile = new File(imageFilePath);

                                                // Both existence and containment are required.
                                                // "photos/a.png" under the data folder passes, while
                                                // "../a.png" fails and takes the warning branch.
                                                if (imageFile.exists() && isFileInDirectory(fragment.importExtraDataDirectory, imageFile)) {
                                                    // Mark the value as a new file and keep the source file reference
                                                    csvField.setFieldValueFromString(MainStatic.dbHelper,
                                                            Globals.FIELD_MULTI_VALUES_SEPARATOR,
                                                            "new_" + fieldFilePath,
                                                            false);
                                                    // The source file's Uri is stored next to the "new_"
                                                    // value.
                                                    csvField.setFieldDBFilesValue(Uri.fromFile(imageFile));
                                                } else {

                                                    // The field's value is cleared and no file is
                                                    // attached; the item is still created.
                                                    csvField.setFieldValueFromString(MainStatic.dbHelper, Globals.FIELD_MULTI_VALUES_SEPARATOR, "", false);
                                                    csvField.setFieldDBFilesValue(null);

                                                    Log.i(TAG, "IMPORT CSV ERROR (line " + currentLine + ", column " + currentColumn + "): Image file not found.");
                                                    final int fIndexLine = currentLine;
                                                    final int fIndexColumn = currentColumn;
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            String errorMsgKO = activity.getString(R.string.csvimport_error_image);
                                                            fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_warning_x), fIndexLine, fIndexColumn, errorMsgKO));
                                                        }
                                                    });
                                                }
                                            } else {
                                                // An empty cell attaches no file and logs nothing.
                                                csvField.setFieldDBFilesValue(null);
                                            }
                                            break;
                                    }
                                }
                                itemFields.add(csvField);
                            }

                            // The item is built from the per-row field copies for the target
                            // dataset.
                            OItem recordItem = OItem.createNewOItem(MainStatic.dbHelper, fragment.DATASET, null, itemFields);
                            // The title value is copied from the field whose uid matches the
                            // chosen title field; without a title field nothing is assigned here.
                            for (int l = 0; l < itemFields.size(); l++) {
                                OField fieldItem = itemFields.get(l);
                                if ((rendererTitleField != null) && (fieldItem.uid == rendererTitleField.uid)) {
                                    recordItem.rendererTitleValue = fieldItem.getFieldStringValue(Globals.FIELD_MULTI_VALUES_SEPARATOR, 2, false);
                                }
                            }
                            fragment.DATA_ITEMS.add(recordItem);

                            final String fName = recordItem.rendererTitleValue;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_item_processed_x), fName));
                                }
                            });
                        } else {
                            // Rows with a wrong cell count are reported by their line number and
                            // skipped.
                            final int fCurrentLine = currentLine;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_line_ignored_x), fCurrentLine));
                                }
                            });
                        }
                    }
                    /**
                     *  Update DB
                     */
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            fragment.textViewProgressInfo.setText(activity.getString(R.string.csvimport_updating_db));
                            fragment.updateLog("\n" + activity.getString(R.string.csvimport_updating_db));
                        }
                    });

                    // An existing dataset merges fields by name and type and then inserts or
                    // merges items; a new dataset is inserted with all its fields and items.
                    if (!fragment.DATASET.isNew) {

                        // Existing fields
                        ArrayList<OField> fieldsToInsert = new ArrayList<>();
                        ArrayList<OField> fieldsToUpdate = new ArrayList<>();
                        // Existing fields are loaded once and compared with every CSV field.
                        ArrayList<OField> fDatasetFields = MainStatic.dbHelper.getOFieldsByDataset(fragment.DATASET);

                        // A CSV field matches an existing one when their names match after
                        // trimming and lower-casing and their types are equal. Example: CSV
                        // "price" of type numeric matches "Price" of type numeric, while "Price"
                        // of type text does not and is inserted as a separate field.
                        for (int i = 0; i < fragment.DATA_FIELDS.size(); i++) {

                            OField fieldToIns = fragment.DATA_FIELDS.get(i);
                            boolean isNewField = true;
                            boolean isFieldToBeUpdatedNeeded = false;

                            for (OField field : fDatasetFields) {

                                // Cross-check field with csv field
                                boolean isFieldNameExistSame = fieldToIns.name.trim().toLowerCase().equals(field.name.trim().toLowerCase());
                                if (isFieldNameExistSame) {

                                    // Cross check field type
                                    boolean isFieldTypeExistSame = fieldToIns.type.equals(field.type);
                                    // A same-name field with a different type counts as no match,
                                    // so the CSV field goes into fieldsToInsert.
                                    if (isFieldTypeExistSame) {

                                        // Rendering fields
                                        if (rendererTitleField != null) {
                                            // The CSV field's uid was new, so any display field
                                            // pointing at it is remapped to the existing field's
                                            // uid before copyOFieldDefinition overwrites that uid
                                            // below.
                                            if (rendererTitleField.uid == fieldToIns.uid) {
                                                rendererTitleField.uid = field.uid;
                                                try {
                                                    fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").put("field_title", rendererTitleField.uid);
                                                    fragment.DATASET.rendererTitleFieldUID = fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_title");
                                                } catch (JSONException e) { /* NOP */ }
                                            }
                                        }
                                        if (rendererInfoField != null) {
                                            if (rendererInfoField.uid == fieldToIns.uid) {
                                                rendererInfoField.uid = field.uid;
                                                try {
                                                    fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").put("field_info", rendererInfoField.uid);
                                                    fragment.DATASET.rendererInfoFieldUID = fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_info");
                                                } catch (JSONException e) { /* NOP */ }
                                            }
                                        }
                                        if (rendererIconField != null) {
                                            if (rendererIconField.uid == fieldToIns.uid) {
                                                rendererIconField.uid = field.uid;
                                                try {
                                                    fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").put("field_icon", rendererIconField.uid);
                                                    fragment.DATASET.rendererImageFieldUID = fragment.DATASET.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_icon");
                                                } catch (JSONException e) { /* NOP */ }
                                            }
                                        }

                                        // Checkbox, numeric, link and rating parameters are
                                        // replaced by those derived from the CSV. List types are
                                        // merged by name instead. Other types keep their stored
                                        // parameters, and the field is updated only when a case
                                        // here sets the flag.
                                        if (fragment.isMergeParamsOn) {
                                            switch (field.type) {

                                                case "checkbox":
                                                    Log.d(TAG, "-DB params=" + field.params.toString());
                                                    Log.d(TAG, "-CSV params=" + fieldToIns.params.toString());
                                                    field.params.getJSONObject("params").put("checkbox_values", fieldToIns.params.getJSONObject("params").getJSONObject("checkbox_values"));
                                                    isFieldToBeUpdatedNeeded = true;
                                                    break;

                                                case "list":
                                                case "list_multi":
                                                    try {
                                                        // A JSONException anywhere in the list merge is
                                                        // swallowed, leaving the stored list as it was.
                                                        JSONObject dbListParams = field.params.getJSONObject("params").getJSONObject("list_values");
                                                        JSONArray dbItems = dbListParams.getJSONArray("items");
                                                        ArrayList<OEditFieldOptionsListItem> dbListItems = new ArrayList<>();

                                                        for (int y = 0; y < dbItems.length(); y++) {
                                                            JSONObject item = (JSONObject) dbItems.get(y);
                                                            OEditFieldOptionsListItem listItem = new OEditFieldOptionsListItem();
                                                            listItem.uid = item.getLong("uid");
                                                            listItem.name = item.getString("name");
                                                            dbListItems.add(listItem);
                                                        }

                                                        // List from csv
                                                        JSONObject csvListParams = fieldToIns.params.getJSONObject("params").getJSONObject("list_values");
                                                        // CSV list entries carry the uids created during
                                                        // column scanning.
                                                        JSONArray csvItems = csvListParams.getJSONArray("items");
                                                        ArrayList<OEditFieldOptionsListItem> csvListItems = new ArrayList<>();

                                                        for (int z = 0; z < csvItems.length(); z++) {
                                                            JSONObject item = (JSONObject) csvItems.get(z);
                                                            OEditFieldOptionsListItem listItem = new OEditFieldOptionsListItem();
                                                            listItem.uid = item.getLong("uid");
                                                            listItem.name = item.getString("name");
                                                            csvListItems.add(listItem);
                                                        }

                                                        // Update from imported CSV file
                                                        for (OEditFieldOptionsListItem csvListItem : csvListItems) {
                                                            // Matches an existing list value
                                                            boolean valueFound = false;
                                                            // List names are compared exactly, with case, unlike
                                                            // field names. Example: stored [Red] and CSV [Red,
                                                            // Blue, red] append Blue and red with their CSV
                                                            // uids, while Red keeps its stored uid.
                                                            for (OEditFieldOptionsListItem dbValueList1 : dbListItems) {
                                                                if (csvListItem.name.equals(dbValueList1.name)) {
                                                                    valueFound = true;
                                                                }
                                                            }
                                                            // It's a new value, add it
                                                            if (!valueFound) {
                                                                dbListItems.add(csvListItem);
                                                                isFieldToBeUpdatedNeeded = true;
                                                            }
                                                        }

                                                        // List from database
                                                        JSONObject newDbListParams = field.params.getJSONObject("params").getJSONObject("list_values");
                                                        // Writes the merged list back; with org.json,
                                                        // putting the same key again replaces the earlier
                                                        // "items" value.
                                                        JSONArray newDbItems = new JSONArray();

                                                        for (int z = 0; z < dbListItems.size(); z++) {
                                                            OEditFieldOptionsListItem dbValueList2 = dbListItems.get(z);
                                                            JSONObject item = new JSONObject();
                                                            item.put("uid", dbValueList2.uid);
                                                            item.put("name", dbValueList2.name);
                                                            newDbItems.put(item);
                                                        }

                                                        newDbListParams.put("items", newDbItems);
                                                        field.params.getJSONObject("params").put("list_values", newDbListParams);

                                                    } catch (JSONException e) { /* NOP */ }
                                                    break;

                                                case "numeric":
                                                    Log.d(TAG, "-DB params=" + field.params.toString());
                                                    Log.d(TAG, "-CSV params=" + fieldToIns.params.toString());
                                                    field.params.getJSONObject("params").put("numeric_values",
                                                            fieldToIns.params.getJSONObject("params").getJSONObject("numeric_values"));
                                                    isFieldToBeUpdatedNeeded = true;
                                                    break;

                                                case "link":
                                                    Log.d(TAG, "-DB params=" + field.params.toString());
                                                    Log.d(TAG, "-CSV params=" + fieldToIns.params.toString());
                                                    field.params.getJSONObject("params").put("link_values",
                                                            fieldToIns.params.getJSONObject("params").getJSONObject("link_values"));
                                                    isFieldToBeUpdatedNeeded = true;
                                                    break;

                                                case "rating":
                                                    Log.d(TAG, "-DB params=" + field.params.toString());
                                                    Log.d(TAG, "-CSV params=" + fieldToIns.params.toString());
                                                    field.params.getJSONObject("params").put("rating_values",
                                                            fieldToIns.params.getJSONObject("params").getJSONObject("rating_values"));
                                                    isFieldToBeUpdatedNeeded = true;
                                                    break;
                                            }
                                        }

                                        // The stored definition, uid and merged parameters
                                        // included, replaces the CSV one, so the later field
                                        // update and the items address the existing field.
                                        OField.copyOFieldDefinition(field, fieldToIns);
                                        fieldToIns.isNew = false;
                                        isNewField = false;

                                        // Update new values to Fields Items
                                        for (int j = 0; j < fragment.DATA_ITEMS.size(); j++) {
                                            // For each item, the value at index i is saved as a
                                            // string along with its file Uri, the field is given
                                            // the merged definition, and then the value is parsed
                                            // again and the Uri restored, so the item's value now
                                            // refers to the existing field's definition.
                                            OItem itemUpd = fragment.DATA_ITEMS.get(j);
                                            OField fieldUpd= itemUpd.oFields.get(i);
                                            // Backup value as String
                                            String fieldValue = fieldUpd.getFieldStringValue(Globals.FIELD_MULTI_VALUES_SEPARATOR, 0, true);
                                            // Backup dbfiles
                                            Uri dbFilesUri = fieldUpd.getFieldDBFilesValue();

                                            // Update Fields parameters
                                            OField.copyOFieldDefinition(fieldToIns, fieldUpd);

                                            // Restore values
                                            fieldUpd.setFieldValueFromString(MainStatic.dbHelper, Globals.FIELD_MULTI_VALUES_SEPARATOR, fieldValue, true);
                                            // Restore dbfiles
                                            fieldUpd.setFieldDBFilesValue(dbFilesUri);
                                        }
                                    }
                                }
                            }
                            // New fields get their names normalised by formatStringForValue;
                            // matched fields are written back only when their parameters changed.
                            if (isNewField) {
                                fieldToIns.name = Utils.formatStringForValue(fieldToIns.name, true);
                                fieldsToInsert.add(fieldToIns);
                            } else {
                                if (isFieldToBeUpdatedNeeded) {
                                    // Save new parameters
                                    fieldsToUpdate.add(fieldToIns);
                                }
                            }
                        }

                        // Updates to existing fields run before new fields are inserted.
                        if (fieldsToUpdate.size() > 0) {

                            final int fTotalFields = fieldsToUpdate.size();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_updating_fields), fTotalFields));
                                }
                            });

                            // Update field definition
                            MainStatic.dbHelper.updateFields(fieldsToUpdate);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog(activity.getString(R.string.csvimport_done));
                                }
                            });
                        }

                        // Inserts the CSV fields that matched nothing in the dataset.
                        if (fieldsToInsert.size() > 0) {

                            final int fTotalFields = fieldsToInsert.size();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_inserting_fields), fTotalFields));
                                }
                            });

                            // Insert new field if any
                            MainStatic.dbHelper.insertFields(fieldsToInsert);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog(activity.getString(R.string.csvimport_done));
                                }
                            });
                        }

                        // Without item merging every row is inserted as a new item, even when a
                        // title matches an existing one.
                        if (!fragment.isMergeItemsOn) {

                            // Limit items (demo version): at most 5 items per dataset
                            boolean isDemoVersionLimitReached = false;
                            // The stored item count is read from the database, not from
                            // DATASET.totalItems.
                            long itemsCount = MainStatic.dbHelper.getDatasetTotalItems(fragment.DATASET);
                            // Import
                            if (fragment.DATA_ITEMS.size() > 5) {
                                // First cut: at most 5 imported items.
                                fragment.DATA_ITEMS = new ArrayList<>(fragment.DATA_ITEMS.subList(0, 5));
                                isDemoVersionLimitReached = true;
                            }
                            // Dataset
                            if ((fragment.DATA_ITEMS.size() + itemsCount) > 5) {
                                // Second cut to the remaining room. Example: 8 imported and 2
                                // stored give 5 and then 3; with 5 stored items the list becomes
                                // empty.
                                fragment.DATA_ITEMS = new ArrayList<>(fragment.DATA_ITEMS.subList(0, 5 - (int) itemsCount));
                                isDemoVersionLimitReached = true;
                            }

                            final int fTotalItems = fragment.DATA_ITEMS.size();
                            final boolean fisDemoLimit = isDemoVersionLimitReached;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (fisDemoLimit) {
                                        fragment.updateLog("\n" + activity.getString(R.string.csvimport_demo_item_limit));
                                    }
                                    fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_inserting_items), fTotalItems));
                                }
                            });

                            MainStatic.dbHelper.insertItems(fragment.DATA_ITEMS);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.textViewProgressInfo.setText("");
                                    fragment.updateLog(activity.getString(R.string.csvimport_done));
                                }
                            });
                        } else {

                            // Step 1 - Create lists
                            ArrayList<OItem> datasetItemsNotExist = new ArrayList<>();
                            // Matched unlocked items go to an update, unmatched items to an
                            // insert, and matched locked items are only logged.
                            ArrayList<OItem> datasetItemsExist = new ArrayList<>();
                            // Read only for items that matched, and every match assigns it before
                            // that read.
                            boolean isItemLocked = false;

                            // Select existing dataset items
                            ArrayList<OItem> oItems = MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(fragment.DATASET);

                            // Step 2 - Cross check

                            // Parse imported items
                            for (OItem newItem : fragment.DATA_ITEMS) {

                                // Compare with existing items from dataset in database
                                boolean itemExists = false;
                                // Matching compares title values. With no break the last stored
                                // item that matches gives its id, uid and lock state; stored items
                                // with a null title never match.
                                for (OItem oItem : oItems) {
                                    // Compare title field value
                                    if (oItem.rendererTitleValue != null) {
                                        // An imported item with a null title matches nothing here
                                        // and is inserted as new.
                                        if (oItem.rendererTitleValue.equals(newItem.rendererTitleValue)) {
                                            newItem.id = oItem.id;
                                            newItem.uid = oItem.uid;
                                            isItemLocked = (oItem.itemLock == 1);
                                            itemExists = true;
                                        }
                                    }
                                }
                                // Taking the stored id and uid makes updateItems overwrite that
                                // stored item.
                                if (itemExists) {
                                    if (isItemLocked) {
                                        final String fLockedName = newItem.rendererTitleValue;
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_item_locked), fLockedName));
                                            }
                                        });
                                    } else {
                                        datasetItemsExist.add(newItem);
                                    }
                                } else {
                                    datasetItemsNotExist.add(newItem);
                                }
                            }

                            // Limit items (demo version): at most 5 items per dataset
                            boolean isDemoVersionLimitReached = false;
                            // Caps new items by the number of stored items. Example: 3 stored and
                            // 4 new give 5 - 3 = 2 inserts.
                            if (oItems.size() > 5) {
                                datasetItemsNotExist = new ArrayList<>(datasetItemsNotExist.subList(0, 5));
                                isDemoVersionLimitReached = true;
                            }
                            // The room left is computed from all stored items, locked ones
                            // included.
                            if ((datasetItemsNotExist.size() + oItems.size()) > 5) {
                                datasetItemsNotExist = new ArrayList<>(datasetItemsNotExist.subList(0, 5 - oItems.size()));
                                isDemoVersionLimitReached = true;
                            }

                            final int fTotalNew = datasetItemsNotExist.size();
                            final boolean fisDemoLimitReached = isDemoVersionLimitReached;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (fisDemoLimitReached) {
                                        fragment.updateLog("\n" + activity.getString(R.string.csvimport_demo_item_limit));
                                    }
                                    fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_inserting_items), fTotalNew));
                                }
                            });

                            // Insert new items
                            MainStatic.dbHelper.insertItems(datasetItemsNotExist);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog(activity.getString(R.string.csvimport_done));
                                }
                            });

                            // Logs how many matched unlocked items will be overwritten.
                            final int fTotalExisting = datasetItemsExist.size();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_updating_items), fTotalExisting));
                                }
                            });

                            // Update existing items
                            boolean isResultOk = MainStatic.dbHelper.updateItems(datasetItemsExist);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (isResultOk) {
                                        fragment.updateLog(activity.getString(R.string.csvexport_done));
                                    } else {
                                        fragment.progressBar.setVisibility(View.INVISIBLE);
                                        fragment.textViewProgressInfo.setText(activity.getString(R.string.m_error));
                                        fragment.textViewStatusInfo.setText(activity.getString(R.string.csvimport_error));
                                        fragment.updateLog(activity.getString(R.string.m_error));
                                    }
                                }
                            });
                        }
                    } else {

                        // Order for a new dataset: the dataset row, then all CSV fields, then the
                        // items.
                        final String fName = fragment.DATASET.name;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_inserting_dataset_x), fName));
                            }
                        });

                        // Insert dataset
                        MainStatic.dbHelper.insertODataset(fragment.DATASET);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                fragment.updateLog(activity.getString(R.string.csvimport_done));
                            }
                        });
                        // Insert field definition
                        final int fTotalFields = fragment.DATA_FIELDS.size();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_inserting_fields), fTotalFields));
                            }
                        });
                        // Every CSV field is new here, so no merge by name or type takes place.
                        MainStatic.dbHelper.insertFields(fragment.DATA_FIELDS);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                fragment.updateLog(activity.getString(R.string.csvimport_done));
                            }
                        });

                        // Insert items, limited to 5 (demo version)
                        boolean isDemoVersionLimitReached = false;
                        // A new dataset starts empty, so only the cap of 5 on the imported list
                        // applies.
                        if (fragment.DATA_ITEMS.size() > 5) {
                            isDemoVersionLimitReached = true;
                            fragment.DATA_ITEMS = new ArrayList<>(fragment.DATA_ITEMS.subList(0, 5));
                        }

                        final int fTotalItems = fragment.DATA_ITEMS.size();
                        final boolean fisDemoLimitReached = isDemoVersionLimitReached;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (fisDemoLimitReached) {
                                    fragment.updateLog("\n" + activity.getString(R.string.csvimport_demo_item_limit));
                                }
                                fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_inserting_items), fTotalItems));
                            }
                        });

                        // Items are inserted after their fields.
                        MainStatic.dbHelper.insertItems(fragment.DATA_ITEMS);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                fragment.textViewProgressInfo.setText("");
                                fragment.updateLog(activity.getString(R.string.csvimport_done));
                            }
                        });
                    }

                    /**
                     *  Import - Complete
                     */
                    final String fName = fragment.DATASET.name;
                    // Posted last, so on the main thread it follows every earlier progress message
                    // and appends a summary of separator, encoding and target dataset.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            fragment.progressBar.setVisibility(View.INVISIBLE);
                            fragment.textViewProgressInfo.setText("");
                            fragment.textViewStatusInfo.setText(activity.getString(R.string.csvimport_complete));

                            fragment.updateLog("\n" + "\n" + activity.getString(R.string.csvimport_import_report));
                            // Uses the display names of the separator and encoding that were
                            // selected during this import.
                            fragment.updateLog("\n" + "  -" + activity.getString(R.string.csvimport_separator) + ": " + fragment.ocsvSeparator.name);
                            fragment.updateLog("\n" + "  -" + activity.getString(R.string.csvimport_encoding) + ": " + fragment.ocsvEncoding.name);
                            fragment.updateLog("\n" + "  -" + String.format(activity.getString(R.string.csvimport_import_to_dataset), fName));
                        }
                    });

                } catch (Exception e) {
                    // Any exception in the import ends up here, including IO, JSON and index
                    // errors, and is reported with the last line and column reached. The method
                    // then returns normally, so onPostExecute and processComplete still run.
                    final String errorMsgKO = activity.getString(R.string.csvimport_error_unknown);
                    final int fCurrentLine = currentLine;
                    final int fCurrentColumn = currentColumn;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            fragment.progressBar.setVisibility(View.INVISIBLE);
                            fragment.textViewProgressInfo.setText(activity.getString(R.string.m_error));
                            fragment.textViewStatusInfo.setText(activity.getString(R.string.csvimport_error));
                            fragment.updateLog("\n" + String.format(activity.getString(R.string.csvimport_error_x), fCurrentLine, fCurrentColumn, errorMsgKO));
                        }
                    });
                }
                // Null is returned on success and on caught errors alike; the result is not read.
                return null;
            }

            // Reached only when the fragment is gone before the import starts.
            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after a user cancel or a self-cancel on a format error,
            // instead of onPostExecute.
            super.onCancelled();

            CSVImportFragment fragment = fragmentReference.get();
            if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {

                // Update UI
                fragment.buttonOk.setVisibility(View.VISIBLE);
                fragment.buttonCancel.setVisibility(View.GONE);
                fragment.textViewFileInfo.setText("");
                fragment.buttonImportCSV.setEnabled(true);
                fragment.progressBar.setVisibility(View.INVISIBLE);
                fragment.buttonImportLog.setEnabled(true);

                // A self-cancel from a format error sets isImportKO, while a user cancel leaves it
                // false; Import is enabled again so the user can retry.
                if (fragment.isImportKO) {
                    fragment.textViewStatusInfo.setText(fragment.textViewStatusInfo.getResources().getString(R.string.csvimport_incorrect_file_format));
                } else {
                    fragment.textViewStatusInfo.setText(fragment.textViewStatusInfo.getResources().getString(R.string.csvimport_cancel));
                }
            }
        }

        /**
         * Import is already disabled by the click handler; this switches the controls to their
         * busy state.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CSVImportFragment fragment = fragmentReference.get();
            if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {

                // Update UI
                fragment.buttonCancel.setVisibility(View.VISIBLE);
                fragment.buttonOk.setVisibility(View.GONE);
                fragment.progressBar.setVisibility(View.VISIBLE);
                fragment.textViewProgressInfo.setText("");
                fragment.buttonImportLog.setEnabled(false);

                fragment.textViewStatusInfo.setText(fragment.getResources().getString(R.string.m_processing));

                // Cleared at the start, so it can only become true again through processComplete.
                fragment.isImportComplete = false;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // Not called after a cancel; AsyncTask calls onCancelled in that case.
            super.onPostExecute(o);

            CSVImportFragment fragment = fragmentReference.get();
            if (fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {

                // Cached files are reset before the completion UI is shown, and only while the
                // fragment is still in place.
                MainStatic.dbHelper.resetCacheFiles();
                fragment.processComplete();
            }
        }
    }
}
