/*
 * Shows a full-screen dialog that writes one dataset's fields and items to a CSV file in the app's
 * export directory, and can also pack that file and the copied item images into a ZIP.
 * onViewCreated loads the fields, and the items when none were passed in. It restores the last
 * encoding and separator from shared preferences and wires the inputs; the export button is
 * enabled only while the file name is non-empty. An export click builds the target paths and asks
 * before overwriting existing outputs. It then starts TaskExportCSV, which writes a header row and
 * one line per item on a worker thread and posts progress and log text to the UI thread.
 * Cancelling deletes the outputs, and finishing enables the open and log buttons.
 */
package com.bravitra.data7.views.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OCSVEncoding;
import com.bravitra.data7.dao.OCSVSeparator;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.nshmura.snappysmoothscroller.SnapType;
import com.nshmura.snappysmoothscroller.SnappyLinearLayoutManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host context must implement OnFragmentInteractionListener, or onAttach throws. The instance
 * holds the state shared by the UI and the background task: the chosen encoding and separator, the
 * target File objects, the open writer, the ZIP flag and the log text.
 */
public class CSVExportFragment extends DialogFragment
{
    private static final String TAG = "CSVExportFragment";

    /**
     * Bundle keys used by newInstance and read back in onCreate. The item list may be null; in
     * that case onViewCreated loads the items from the database.
     */
    private static final String ARG_DATASET = "dataset";
    public static final String ARG_ITEMS = "items";

    /**
     * Dataset being exported, read from the arguments in onCreate. Its name seeds the default file
     * name and fills the read-only dataset name field.
     */
    private ODataset DATASET;
    private ArrayList<OItem> DATA_ITEMS;

    /**
     * Field definitions that form the header row. The header loop in the task may rewrite their
     * type and params in place (numops to numeric, autolink to text) before writing, and it does
     * not save that change.
     */
    private ArrayList<OField> DATA_FIELDS;
    /**
     * Opened by the background task on exportCSVFile with the selected charset. It is closed after
     * the last item, and closeOutputStreamWriter closes it on failure or cancellation.
     */
    private OutputStreamWriter outputStreamWriter;

    /**
     * Two entries built by buildListCSVEncodings. Each entry's position equals its spinner index
     * and its index in encodingValueEntries and encodingDisplayEntries. updateCSVEncodingSelection
     * and the spinner listener both depend on this match.
     */
    private ArrayList<OCSVEncoding> CSV_ENCODINGS;
    private String[] encodingValueEntries;
    private String[] encodingDisplayEntries;
    /**
     * Current encoding choice. It is not null once onViewCreated has run, because an unknown code
     * falls back to the first entry.
     */
    private OCSVEncoding ocsvEncoding;
    private Spinner encodingSpinner;
    /**
     * Help topic codes passed to onClickButtonHelp; any other value shows placeholder text.
     */
    private static final int HELP_CSV_ENCODING = 2;

    /**
     * Built by buildListCSVSeparators. Each entry's position is also its adapter index, which
     * notifyItemChanged and smoothScrollToPosition use.
     */
    private ArrayList<OCSVSeparator> CSV_SEPARATORS;
    private OCSVSeparator ocsvSeparator;
    private LinearLayout separatorLinearLayout;
    private RecyclerView separatorRecyclerView;
    private CSVSeparatorRecyclerViewAdapter csvSeparatorRecyclerViewAdapter;
    private static final int HELP_CSV_SEPARATOR = 3;
    private static final int HELP_CSV_ZIPFILE = 4;

    private TextView textViewStatusInfo;

    private ImageView imageHelpEncoding;
    private ImageView imageHelpSeparator;
    private ImageView imageHelpZIPFile;

    private ProgressBar progressBar;
    private EditText editTextDatasetName;
    private AppCompatEditText editTextFileName;
    private EditText editTextTotalFields;
    private EditText editTextTotalItems;
    private Button buttonExportCSV;
    private Button buttonExportOpen;
    private Button buttonExportLog;
    private CheckBox checkBoxZIPFile;

    private TextView textViewProgressInfo;

    private Button mButtonOk;
    private Button mButtonCancel;

    /**
     * Blocks a second InputTextFragment from opening on rapid repeated taps. It is set on the
     * first tap and cleared after Globals.ANIMATION_DELAY.
     */
    public boolean isFragmentOpen = false;

    /**
     * Target paths set by buildExportCSVFiles from the escaped file name. exportZIPFile is
     * assigned only while the ZIP option is on, and every read of it in this class is guarded by
     * isZIPFileOn.
     */
    private File exportDirectory;
    private File exportExtraDataDirectory;
    private File exportCSVFile;
    private File exportZIPFile;
    private OnFragmentInteractionListener mListener;
    /**
     * The most recent export task. Its status decides whether Cancel and a dialog cancel stop the
     * task or close the dialog.
     */
    private TaskExportCSV taskExportCSVFile;

    /**
     * Raw text of the file name field, kept in sync by fileNameTextWatcher and null when the field
     * is empty. Escaping into a usable file name happens later in buildExportCSVFiles.
     */
    private String fileNameValue;

    private boolean isZIPFileOn;

    /**
     * Passed to MainStatic.temporizationUI after each exported item and at the start of
     * processComplete.
     */
    private long animationDuration = 100;
    /**
     * Set when deleting old outputs fails or when the export throws. The overwrite path then skips
     * starting the task, and onCancelled uses it to choose its status message.
     */
    private boolean isExportKO = false;
    /**
     * Text shown by the log button. It is reset to an empty string at the start of each export and
     * extended only by updateLog, whose background callers post it through runOnUiThread.
     */
    private String logContent;

    public CSVExportFragment()
    {
        // empty constructor...
    }

    /**
     * Packs the dataset and the item list as parcelables. A null item list makes onViewCreated
     * load and sort the items from the database.
     */
    public static CSVExportFragment newInstance(ODataset dataset, ArrayList<OItem> data_items)
    {
        CSVExportFragment fragment = new CSVExportFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATASET, dataset);
        args.putParcelableArrayList(ARG_ITEMS, data_items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Arguments are read only when present. Without them DATASET stays null, and
            // onViewCreated dereferences it.
            DATASET = getArguments().getParcelable(ARG_DATASET);
            DATA_ITEMS = getArguments().getParcelableArrayList(ARG_ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_csvexport, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        // Removes the dialog window's title bar so only the inflated layout shows.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // retrieve, if needed, items...
        if (DATA_ITEMS == null)
        {
            // Items loaded here are sorted with OItem.sortItemsByDatasetParams; items passed as
            // arguments are written in the order given.
            DATA_ITEMS = MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(DATASET);
            OItem.sortItemsByDatasetParams(DATA_ITEMS);
        }

        // note: value for editTextFileName field should be set before creating the "TextWatcher"!!
        DATA_FIELDS = MainStatic.dbHelper.getOFieldsByDataset(DATASET);
        ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        editTextFileName = (AppCompatEditText)view.findViewById(R.id.editTextFileName);
        // Default name, e.g. dataset "Books" gives "Books_export". It is set before the
        // TextWatcher is attached so it does not trigger validation.
        fileNameValue = DATASET.name + "_export";
        editTextFileName.setText(fileNameValue);
        editTextFileName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap while the flag is set is ignored, so two editors cannot stack.
                if (isFragmentOpen)
                {
                    return;
                }
                isFragmentOpen = true;

                // Wraps the current file name as a mandatory text OField so InputTextFragment can
                // edit it like a dataset field.
                OField tmpField = new OField();
                tmpField.name = getResources().getString(R.string.m_name);
                tmpField.fieldTextValue = fileNameValue;
                tmpField.type = "text";
                tmpField.isMandatory = true;

                FragmentManager fm = getFragmentManager();
                InputTextFragment etf = InputTextFragment.newInstance("action_csv_export", getResources().getString(R.string.edit), "type_text_no_ocr", tmpField, null);
                // The editor receives this fragment and the file name view as its targets.
                // updateFieldTextView is the public method here that accepts text for that view.
                etf.rendererFragment = CSVExportFragment.this;
                etf.rendererView = editTextFileName;
                etf.show(fm, "InputTextFragment");

                // Re-allows opening the editor once the dialog animation delay has passed.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isFragmentOpen = false;
                    }
                }, Globals.ANIMATION_DELAY);
            }
        });
        // Needs editTextFileName to be assigned already, since it sets that view's left drawable.
        updateFieldStyle();

        editTextDatasetName = (EditText)view.findViewById(R.id.editTextDatasetName);
        editTextDatasetName.setText(DATASET.name);

        // Chooses the plural, singular or empty text. For example, 3 fields give "3 " plus
        // m_fields, 1 gives "1 " plus m_field, and 0 gives m_no_field alone. Items use the same
        // rule below.
        int totalFields = DATA_FIELDS.size();
        String fieldsText;
        if (totalFields > 1) { fieldsText = DATA_FIELDS.size() + " " + getString(R.string.m_fields); }
        else if (totalFields == 1) { fieldsText = DATA_FIELDS.size() + " " + getString(R.string.m_field); }
        else { fieldsText = "" + getString(R.string.m_no_field); }
        editTextTotalFields = (EditText)view.findViewById(R.id.editTextDatasetTotalFields);
        editTextTotalFields.setText(fieldsText);

        int totalItems = DATA_ITEMS.size();
        String itemsText;
        if (totalItems > 1) { itemsText = DATA_ITEMS.size() + " " + getString(R.string.m_items); }
        else if (totalItems == 1) { itemsText = DATA_ITEMS.size() + " " + getString(R.string.m_item); }
        else { itemsText = "" + getString(R.string.m_no_item); }
        editTextTotalItems = (EditText)view.findViewById(R.id.editTextDatasetTotalItems);
        editTextTotalItems.setText(itemsText);

        // Must run before the adapter is built, because the spinner shows encodingDisplayEntries,
        // which this call fills.
        buildListCSVEncodings();

        encodingSpinner = (Spinner)getView().findViewById(R.id.spinnerEncoding);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_righticon_item, encodingDisplayEntries);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encodingSpinner.setAdapter(arrayAdapter);
        encodingSpinner.setOnItemSelectedListener(spinnerEncodingListener);

        // UTF-8 is used when no choice has been saved yet. The selection call below writes the
        // value back to preferences either way.
        String defaultValueCSVEncoding = MainStatic.sharedPreferences.getString("prefs_csv_encoding", null);
        if (defaultValueCSVEncoding == null)
        {
            defaultValueCSVEncoding = "UTF-8";
        }
        // Also moves the spinner to the matching position, so the adapter must already be set.
        updateCSVEncodingSelection(defaultValueCSVEncoding);

        imageHelpEncoding = (ImageView)view.findViewById(R.id.imageEncodingHelp);
        imageHelpEncoding.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickButtonHelp(HELP_CSV_ENCODING);
            }
        });

        separatorLinearLayout = (LinearLayout)getView().findViewById(R.id.separatorLinearLayout);
        separatorRecyclerView = (RecyclerView)getView().findViewById(R.id.separatorRecyclerView);
        // Horizontal list whose scroll settles with a selected item centred.
        separatorRecyclerView.setHasFixedSize(true);
        SnappyLinearLayoutManager layoutManager = new SnappyLinearLayoutManager(getContext());
        layoutManager.setOrientation(SnappyLinearLayoutManager.HORIZONTAL);
        layoutManager.setSnapType(SnapType.CENTER);
        layoutManager.setSnapInterpolator(new DecelerateInterpolator());
        separatorRecyclerView.setLayoutManager(layoutManager);
        OverScrollDecoratorHelper.setUpOverScroll(separatorRecyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);

        // Builds the entries the adapter below displays; their positions must match the adapter
        // indices.
        buildListCSVSeparators();

        csvSeparatorRecyclerViewAdapter = new CSVSeparatorRecyclerViewAdapter(CSV_SEPARATORS);
        csvSeparatorRecyclerViewAdapter.setCustomObjectListener(new CSVSeparatorRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onClickItem(OCSVSeparator objectOCSVSeparator)
            {
                updateCSVSeparatorSelection(objectOCSVSeparator.type);
            }

            @Override
            public void onLongClickItem(OCSVSeparator objectOCSVSeparator) { }
        });
        separatorRecyclerView.setAdapter(csvSeparatorRecyclerViewAdapter);

        String defaultValueCSVSeparator = MainStatic.sharedPreferences.getString("prefs_csv_separator", null);
        if (defaultValueCSVSeparator == null)
        {
            defaultValueCSVSeparator = "semicolon";
        }
        // Runs after setAdapter because updateCSVSeparatorSelection calls
        // getAdapter().notifyItemChanged, which needs an adapter. Semicolon is the default when
        // nothing has been saved.
        updateCSVSeparatorSelection(defaultValueCSVSeparator);

        imageHelpSeparator = (ImageView)view.findViewById(R.id.imageSeparatorHelp);
        imageHelpSeparator.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickButtonHelp(HELP_CSV_SEPARATOR);
            }
        });
        separatorLinearLayout.setVisibility(View.VISIBLE);

        checkBoxZIPFile = (CheckBox)view.findViewById(R.id.checkBoxZIPFile);
        checkBoxZIPFile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onZIPFileSelect();
            }
        });
        // setChecked does not fire the click listener, so the flag is set directly. Each opening
        // starts with ZIP output on.
        checkBoxZIPFile.setChecked(true);
        isZIPFileOn = true;

        imageHelpZIPFile = (ImageView)view.findViewById(R.id.imageZIPFileHelp);
        imageHelpZIPFile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickButtonHelp(HELP_CSV_ZIPFILE);
            }
        });

        buttonExportCSV = (Button)view.findViewById(R.id.buttonExportCSV);
        buttonExportCSV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickButtonExportCSV();
            }
        });

        buttonExportOpen = (Button)view.findViewById(R.id.buttonOpen);
        buttonExportOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickButtonExportOpen();
            }
        });
        // Open and log stay hidden or disabled until processComplete shows the result of an
        // export.
        buttonExportOpen.setVisibility(View.GONE);
        buttonExportOpen.setEnabled(false);

        buttonExportLog = (Button)view.findViewById(R.id.buttonLog);
        buttonExportLog.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickButtonExportLog();
            }
        });
        buttonExportLog.setEnabled(false);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // A maximum of 100 makes the progress value a percentage.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);

        textViewProgressInfo = (TextView)view.findViewById(R.id.textViewProgressInfo);
        textViewProgressInfo.setText("");

        textViewStatusInfo = (TextView)view.findViewById(R.id.textViewStatusInfo);
        textViewStatusInfo.setText("");

        mButtonOk = (Button)view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickButtonOk();
            }
        });
        // Ok replaces Cancel only when an export ends; before that, Cancel closes the dialog.
        mButtonOk.setVisibility(View.GONE);

        mButtonCancel = (Button)view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickButtonCancel();
            }
        });
        mButtonCancel.setVisibility(View.VISIBLE);

        scrollView.smoothScrollTo(0, 0);

        // Attached after the initial setText, so the default name did not fire it. The check below
        // does the same validation once by hand for the starting value.
        editTextFileName.addTextChangedListener(fileNameTextWatcher);
        if (fileNameValue == null || fileNameValue.equals(""))
        {
            editTextFileName.setError(getString(R.string.db_field_mandatory_message));
            updateUIInputStatus(false);
        }
        else
        {
            editTextFileName.setError(null);
            updateUIInputStatus(true);
        }
    }

    /**
     * Picks the field indicator icon and tint colour from the "prefs_theme" preference. "theme2"
     * gets the dark icon, and "theme1" or any unknown value gets the light one. The tinted
     * drawable is placed on the left of the file name field.
     */
    public void updateFieldStyle()
    {
        Drawable drawableIndicator;
        String prefsTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int colorFilterNewId;
        switch (prefsTheme)
        {
            case "theme1":
                drawableIndicator = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_fieldindicator01_light, null);
                colorFilterNewId = R.color.color_action_theme1;
                break;
            case "theme2":
                drawableIndicator = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_fieldindicator01_dark, null);
                colorFilterNewId = R.color.color_action_theme2;
                break;
            default:
                drawableIndicator = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_fieldindicator01_light, null);
                colorFilterNewId = R.color.color_action_theme1;
                break;
        }
        drawableIndicator = DrawableCompat.wrap(drawableIndicator);
        DrawableCompat.setTint(drawableIndicator, ResourcesCompat.getColor(getResources(), colorFilterNewId, null));

        editTextFileName.setCompoundDrawablesWithIntrinsicBounds(drawableIndicator, null, null, null);
    }

    /**
     * Fills the list and both parallel arrays with UTF-8 at index 0 and ISO-8859-1 at index 1.
     * Adding an encoding means growing both arrays and adding a matching case in getCSVEncoding.
     */
    private void buildListCSVEncodings()
    {
        CSV_ENCODINGS = new ArrayList<>();
        encodingValueEntries = new String[2];
        encodingDisplayEntries = new String[2];

        OCSVEncoding ocsvEncoding1 = new OCSVEncoding();
        ocsvEncoding1.position = 0;
        ocsvEncoding1.type = "UTF-8";
        ocsvEncoding1.name = getString(R.string.csv_encoding_utf8);
        CSV_ENCODINGS.add(ocsvEncoding1);
        encodingValueEntries[0] = ocsvEncoding1.type;
        encodingDisplayEntries[0] = ocsvEncoding1.name;

        // note: ISO-8859-1 == latin1!
        OCSVEncoding ocsvEncoding2 = new OCSVEncoding();
        ocsvEncoding2.position = 1;
        ocsvEncoding2.type = "ISO-8859-1";
        ocsvEncoding2.name = getString(R.string.csv_encoding_latin1);
        CSV_ENCODINGS.add(ocsvEncoding2);
        encodingValueEntries[1] = ocsvEncoding2.type;
        encodingDisplayEntries[1] = ocsvEncoding2.name;
    }

    /**
     * Looks up the code by type; if several entries matched, the last would win. With no match,
     * such as an unexpected stored value, the first entry (UTF-8) is used. The result is always
     * saved, so an unknown stored value is replaced on the next opening.
     */
    private void updateCSVEncodingSelection(String codeEncoding)
    {
        OCSVEncoding tmpOCSVEncoding = null;
        for (OCSVEncoding objectOCSVEncoding : CSV_ENCODINGS)
        {
            if (objectOCSVEncoding.type.equals(codeEncoding))
            {
                tmpOCSVEncoding = objectOCSVEncoding;
            }
        }
        if (tmpOCSVEncoding == null)
        {
            tmpOCSVEncoding = CSV_ENCODINGS.get(0);
        }
        ocsvEncoding = tmpOCSVEncoding;

        // saves this new CSV encoding selection for future use...
        MainStatic.saveStringSharedPreferences("prefs_csv_encoding", ocsvEncoding.type);

        // and select corresponding spinner position, only on a change (its listener calls back here)...
        if (encodingSpinner.getSelectedItemPosition() != ocsvEncoding.position) encodingSpinner.setSelection(ocsvEncoding.position);
    }

    /**
     * Maps the selected type to a Charset; any type other than the two listed gives UTF-8. For
     * example, "é" becomes two bytes in UTF-8 and one byte in ISO-8859-1.
     */
    private Charset getCSVEncoding()
    {
        Charset newCSVEncoding;
        switch (ocsvEncoding.type)
        {
            case "UTF-8":
                newCSVEncoding = StandardCharsets.UTF_8;
                break;
            case "ISO-8859-1":
                newCSVEncoding = StandardCharsets.ISO_8859_1;
                break;
            default:
                newCSVEncoding = StandardCharsets.UTF_8;
                break;
        }
        return newCSVEncoding;
    }

    /**
     * Two entries, semicolon at position 0 and comma at 1, each with a theme-dependent icon from
     * OCSVSeparator.getThemeDrawable.
     */
    private void buildListCSVSeparators()
    {
        CSV_SEPARATORS = new ArrayList<>();

        OCSVSeparator objectOCSVSeparator1 = new OCSVSeparator();
        objectOCSVSeparator1.position = 0;
        objectOCSVSeparator1.type = "semicolon";
        objectOCSVSeparator1.name = getString(R.string.csv_separator_semicolon);
        objectOCSVSeparator1.image = OCSVSeparator.getThemeDrawable(getContext(), objectOCSVSeparator1.type);
        CSV_SEPARATORS.add(objectOCSVSeparator1);

        OCSVSeparator objectOCSVSeparator2 = new OCSVSeparator();
        objectOCSVSeparator2.position = 1;
        objectOCSVSeparator2.type = "comma";
        objectOCSVSeparator2.name = getString(R.string.csv_separator_comma);
        objectOCSVSeparator2.image = OCSVSeparator.getThemeDrawable(getContext(), objectOCSVSeparator2.type);
        CSV_SEPARATORS.add(objectOCSVSeparator2);
    }

    /**
     * Looks up the separator by type and falls back to the first entry (semicolon) when nothing
     * matches. It saves the choice, tints the chosen icon, clears the others' tint, and asks the
     * adapter to rebind each changed position so the new colours show.
     */
    private void updateCSVSeparatorSelection(String codeSeparator)
    {
        OCSVSeparator tmpOCSVSeparator = null;
        for (OCSVSeparator objectOCSVSeparator : CSV_SEPARATORS)
        {
            if (objectOCSVSeparator.type.equals(codeSeparator))
            {
                tmpOCSVSeparator = objectOCSVSeparator;
            }
        }
        if (tmpOCSVSeparator == null)
        {
            tmpOCSVSeparator = CSV_SEPARATORS.get(0);
        }
        ocsvSeparator = tmpOCSVSeparator;

        // saves this new CSV separator selection for future use...
        MainStatic.saveStringSharedPreferences("prefs_csv_separator", ocsvSeparator.type);

        // change the selected image color...
        Drawable selectedImage = DrawableCompat.wrap(ocsvSeparator.image);
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        selectedImage = selectedImage.mutate();
        selectedImage.setColorFilter(ResourcesCompat.getColor(getContext().getResources(), R.color.colorListSelection, null), PorterDuff.Mode.SRC_IN);
        // Forces a rebind of the selected row so the new colour filter is displayed.
        separatorRecyclerView.getAdapter().notifyItemChanged(ocsvSeparator.position);

        // and reset colors for others...
        for (OCSVSeparator objectOCSVSeparator : CSV_SEPARATORS)
        {
            if (!objectOCSVSeparator.type.equals(ocsvSeparator.type))
            {
                Drawable notSelectedImage = DrawableCompat.wrap(objectOCSVSeparator.image);
                notSelectedImage.clearColorFilter();
                separatorRecyclerView.getAdapter().notifyItemChanged(objectOCSVSeparator.position);
            }
        }

        // and scroll to corresponding "separatorRecyclerView" position...
        separatorRecyclerView.smoothScrollToPosition(ocsvSeparator.position);
    }

    /**
     * Any type other than "comma", including an unexpected one, yields ";". This string is used
     * both as the cell delimiter and as the argument to Utils.stringForCSV.
     */
    private String getCSVSeparator()
    {
        String newCSVSeparator;
        switch (ocsvSeparator.type) // note: semicolon is our default...
        {
            case "comma":
                newCSVSeparator = ",";
                break;
            default:
                newCSVSeparator = ";";
                break;
        }

        return newCSVSeparator;
    }

    /**
     * Reads the checkbox state after the click, then updates its label and the flag.
     * buildExportCSVFiles and the task read the flag when an export runs.
     */
    public void onZIPFileSelect()
    {
        if (checkBoxZIPFile.isChecked())
        {
            checkBoxZIPFile.setText(getResources().getString(R.string.csvexport_zipfile_on));
            isZIPFileOn = true;
        }
        else
        {
            checkBoxZIPFile.setText(getResources().getString(R.string.csvexport_zipfile_off));
            isZIPFileOn = false;
        }
    }

    /**
     * Runs after every edit. Empty text becomes null, and the export button is enabled only for a
     * non-empty name. onClickButtonExportCSV relies on fileNameValue being current, so this
     * listener must stay attached.
     */
    private TextWatcher fileNameTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable)
        {
            fileNameValue = editTextFileName.getText().toString();
            if ( (fileNameValue != null) && (fileNameValue.equals("")) )
            {
                fileNameValue = null;
            }
            if ( (fileNameValue == null) || (fileNameValue.equals("")) )
            {
                editTextFileName.setError(getString(R.string.db_field_mandatory_message));
                updateUIInputStatus(false);
            }
            else
            {
                editTextFileName.setError(null);
                updateUIInputStatus(true);
            }
        }
    };

    /**
     * Maps the selected spinner index to its encoding code through the parallel array; for
     * example, index 1 gives "ISO-8859-1".
     */
    private AdapterView.OnItemSelectedListener spinnerEncodingListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            String tmp = encodingValueEntries[parent.getSelectedItemPosition()];
            updateCSVEncodingSelection(tmp);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };

    /**
     * Only the export button follows input validity; the other buttons are driven by the export
     * lifecycle.
     */
    private void updateUIInputStatus(boolean isValid)
    {
        if (isValid)
        {
            buttonExportCSV.setEnabled(true);
        }
        else
        {
            buttonExportCSV.setEnabled(false);
        }
    }

    private void updateLog(String addContent)
    {
        logContent += addContent;
    }

    /**
     * Checks for null and ignores any exception, so the failure and cancel paths can always call
     * it and continue their cleanup.
     */
    private void closeOutputStreamWriter()
    {
        try
        {
            if (outputStreamWriter != null)
            {
                outputStreamWriter.close();
            }
        }
        catch (Exception e) { /* IGNORE and nothing to do... */ }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Resizes the dialog on every start, so it fills the screen again after returning to the
        // app.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    /**
     * Fires when the dialog is cancelled by back or an outside tap. cancel(true) lets AsyncTask
     * interrupt the worker; the item loop also checks isCancelled after each item.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        super.onCancel(dialog);
        if ( (taskExportCSVFile != null) && (taskExportCSVFile.getStatus() == AsyncTask.Status.RUNNING) )
        {
            taskExportCSVFile.cancel(true);
        }
    }

    /**
     * An empty string becomes null before escaping. setText then triggers fileNameTextWatcher,
     * which updates fileNameValue and the export button. Views other than the file name field are
     * ignored.
     */
    public void updateFieldTextView(View view, String text)
    {
        if ( (text != null) && (text.equals("")) )
        {
            text = null;
        }
        switch (view.getId())
        {
            case R.id.editTextFileName:
                String validText = Utils.escapeStringAsFilename(text);
                editTextFileName.setText(validText);
                break;
        }
    }

    /**
     * The name check repeats the button's disabled state, so a call made while the name is empty
     * does nothing.
     */
    public void onClickButtonExportCSV()
    {
        if ( (fileNameValue == null) || (fileNameValue.equals("")) )
        {
            // nothing to do...
            return;
        }

        // note: to use with "logContent"...
        logContent = "";

        // initialisations...
        buildExportCSVFiles();
        // Asks for confirmation when the CSV file, the image folder or, with ZIP on, the ZIP file
        // already exists. Answering No leaves the files and the UI untouched.
        if ( (exportCSVFile.exists()) || (exportExtraDataDirectory.exists()) || ( (isZIPFileOn) && (exportZIPFile.exists()) ) )
        {
            String prefsTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
            int iconID;
            switch (prefsTheme)
            {
                case "theme1":
                    iconID = R.drawable.ic_exclamation02_light;
                    break;
                case "theme2":
                    iconID = R.drawable.ic_exclamation02_dark;
                    break;
                default:
                    iconID = R.drawable.ic_exclamation02_light;
                    break;
            }
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setIcon(iconID)
                    .setTitle(R.string.popup_files_overwrite_title)
                    .setMessage(R.string.popup_files_overwrite_message).setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Runs on the UI thread after Yes. The CSV file, the ZIP file when
                            // enabled, and the image folder are each deleted in their own try
                            // block. A failure marks isExportKO, reports the error and calls
                            // processComplete, which enables the log button so the message can be
                            // read.
                            isExportKO = false;
                            try
                            {
                                exportCSVFile.delete();
                                if (isZIPFileOn)
                                {
                                    exportZIPFile.delete();
                                }
                            }
                            catch (final Exception ex)
                            {
                                isExportKO = true;
                                final String errorMessage = ex.getMessage() + "\n" + Utils.getStringStackTraceFromException(ex);
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        textViewProgressInfo.setText(getResources().getString(R.string.m_error));
                                        textViewStatusInfo.setText(getResources().getString(R.string.templateexport_error));
                                        updateLog("\n" + String.format(getResources().getString(R.string.templateexport_error_x), errorMessage));
                                        processComplete();
                                    }
                                });
                            }

                            try
                            {
                                if (exportExtraDataDirectory.exists())
                                {
                                    Utils.fileDeleteRecursive(exportExtraDataDirectory);
                                }
                            }
                            catch (final Exception ex)
                            {
                                isExportKO = true;
                                final String errorMessage = ex.getMessage() + "\n" + Utils.getStringStackTraceFromException(ex);
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        textViewProgressInfo.setText(getResources().getString(R.string.m_error));
                                        textViewStatusInfo.setText(getResources().getString(R.string.templateexport_error));
                                        updateLog("\n" + String.format(getResources().getString(R.string.templateexport_error_x), errorMessage));
                                        processComplete();
                                    }
                                });
                            }

                            // The export starts only when neither deletion step threw.
                            if (!isExportKO)
                            {
                                actionExportCSV();
                            }
                        }
                    })
                    .setNegativeButton(R.string.m_no, null)
                    .show();
        }
        else
        {
            actionExportCSV();
        }
    }

    /**
     * Builds all targets from one escaped base name inside Utils.getDirExternalAppExport. For
     * example, "Books_export" gives Books_export.csv, a Books_export image folder and, with ZIP
     * on, Books_export.zip, all next to each other.
     */
    private void buildExportCSVFiles()
    {
        String fileNameStringCorrect = Utils.escapeStringAsFilename(fileNameValue);
        String exportFileName = fileNameStringCorrect + ".csv";

        exportDirectory = new File(Utils.getDirExternalAppExport(getContext()));
        exportCSVFile = new File(Utils.getDirExternalAppExport(getContext()) + File.separator + exportFileName);
        exportExtraDataDirectory = new File(Utils.getDirExternalAppExport(getContext()) + File.separator + fileNameStringCorrect);

        // if pref enabled, builds the ZIP file path...
        if (isZIPFileOn)
        {
            String exportZIPName = fileNameStringCorrect + ".zip";
            exportZIPFile = new File(Utils.getDirExternalAppExport(getContext()) + File.separator + exportZIPName);
        }
    }

    /**
     * Disables export so a second task cannot start. onCancelled re-enables it, and
     * processComplete keeps it disabled.
     */
    private void actionExportCSV()
    {
        // here, export file doesn't exist!
        buttonExportCSV.setEnabled(false);

        taskExportCSVFile = new TaskExportCSV(CSVExportFragment.this);
        taskExportCSVFile.execute();
    }

    /**
     * Static with weak references so the running task does not keep the fragment alive. Each
     * callback returns early when the fragment is gone, removing or detached. doInBackground runs
     * on a worker thread and the other callbacks run on the UI thread.
     */
    private static class TaskExportCSV extends AsyncTask<Object, Void, Object>
    {
        private WeakReference<CSVExportFragment> fragmentReference;
        private WeakReference<Context> contextReference;

        TaskExportCSV(CSVExportFragment context)
        {
            fragmentReference = new WeakReference<>(context);
            // The fragment's context is captured here while the fragment is attached;
            // doInBackground later casts it to Activity to post UI work.
            contextReference = new WeakReference<>(context.getContext());
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Resets the UI for a new run: Cancel visible, Ok hidden, progress at 0 and visible,
            // and the open and log buttons hidden or disabled.
            final CSVExportFragment fragment = fragmentReference.get();
            if ( (fragment == null) || (fragment.isRemoving()) || (fragment.isDetached()) )
            {
                return;
            }

            fragment.mButtonCancel.setVisibility(View.VISIBLE);
            fragment.mButtonOk.setVisibility(View.GONE);

            fragment.progressBar.setProgress(0);
            fragment.progressBar.setMax(100);
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.textViewProgressInfo.setText(fragment.getResources().getString(R.string.m_processing));

            fragment.buttonExportOpen.setVisibility(View.GONE);
            fragment.buttonExportOpen.setEnabled(false);
            fragment.buttonExportLog.setEnabled(false);
            fragment.textViewStatusInfo.setText(fragment.getResources().getString(R.string.m_processing));
        }

        @Override
        protected Object doInBackground(Object... voids)
        {
            // Runs off the UI thread, so every view and log change below is posted with
            // runOnUiThread.
            final CSVExportFragment fragment = fragmentReference.get();
            if ( (fragment == null) || (fragment.isRemoving()) || (fragment.isDetached()) )
            {
                return null;
            }

            Context context = contextReference.get();
            // The screen may turn or close while this runs, so its activity is used, not the fragment's.
            final Activity activity = (Activity) context;
            if (context == null)
            {
                return null;
            }

            try
            {
                // Cleared at the start of each run, so onCancelled reflects only this run.
                fragment.isExportKO = false;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fragment.progressBar.setVisibility(View.VISIBLE);
                        fragment.textViewProgressInfo.setText(activity.getString(R.string.csvexport_processing));
                        fragment.updateLog(activity.getString(R.string.csvexport_processing));
                    }
                });

                int i, k;
                // The mkdirs result is ignored and exists() decides. Each directory and the CSV
                // file are created in turn and checked, and any failure throws into the catch
                // below.
                File appRootDirectory = new File(Utils.getDirExternalApp(context));
                appRootDirectory.mkdirs();
                if (!appRootDirectory.exists())
                {
                    // fails the export!
                    throw new RuntimeException("Cannot create directory \"NextGen31/Data7\"!!");
                }
                // An empty .nomedia file asks Android's media scanner to skip this folder, so
                // copied images are not indexed into galleries. createNewFile returns false
                // without error if the file already exists.
                File tmpFile = new File(Utils.getDirExternalApp(context) + File.separator + ".nomedia");
                tmpFile.createNewFile();
                fragment.exportDirectory.mkdirs();
                if (!fragment.exportDirectory.exists())
                {
                    // fails the export!
                    throw new RuntimeException("Cannot create export directory!!");
                }
                fragment.exportExtraDataDirectory.mkdirs();
                if (!fragment.exportExtraDataDirectory.exists())
                {
                    // fails the export!
                    throw new RuntimeException("Cannot create export \"data\" directory!!");
                }
                fragment.exportCSVFile.createNewFile();
                if (!fragment.exportCSVFile.exists())
                {
                    // fails the export!
                    throw new RuntimeException("Cannot create export \"CSV\" file!!");
                }
                // and open file for writing data...
                fragment.outputStreamWriter = new OutputStreamWriter(new FileOutputStream(fragment.exportCSVFile), fragment.getCSVEncoding());

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fragment.textViewProgressInfo.setText(activity.getString(R.string.csvexport_processing_fields));
                        fragment.updateLog("\n" + activity.getString(R.string.csvexport_processing_fields));
                    }
                });

                // Writes the header row, one cell per entry of DATA_FIELDS.
                for (i = 0; i < fragment.DATA_FIELDS.size(); i++)
                {
                    final OField objectOField = fragment.DATA_FIELDS.get(i);

                    // import "migration"...
                    switch (objectOField.type)
                    {
                        // Moves the unit from params.params.numops_values.unit to
                        // params.params.numeric_values.unit. If any key is missing, the
                        // JSONException is swallowed but the type is still changed to numeric.
                        case "numops":
                            objectOField.type = "numeric";
                            try
                            {
                                String numops_unit = objectOField.params.getJSONObject("params").getJSONObject("numops_values").getString("unit");
                                objectOField.params.getJSONObject("params").remove("numops_values");
                                JSONObject jsonObject_numeric = new JSONObject();
                                jsonObject_numeric.put("unit", numops_unit);
                                objectOField.params.getJSONObject("params").put("numeric_values", jsonObject_numeric);
                            }
                            catch (JSONException e) { /* IGNORE and nothing to do... */ }
                            break;
                        case "autolink":
                            objectOField.type = "text";
                            break;
                    }

                    String fieldName = objectOField.getName();
                    String fieldType = OField.getTypeNameFromType(context, objectOField.type);
                    String linkDatasetName = "";
                    switch (objectOField.type)
                    {
                        // Link fields add "@" and the linked dataset's name. Missing link params
                        // or an unknown dataset uid leave the suffix empty.
                        case "link":
                            try
                            {
                                long datasetUID = objectOField.params.getJSONObject("params").getJSONObject("link_values").getLong("dataset_uid");
                                ODataset tmp = MainStatic.dbHelper.getODatasetByUID(datasetUID);
                                if (tmp != null)
                                {
                                    linkDatasetName = "@" + tmp.name;
                                }
                            }
                            catch (JSONException e) { /* IGNORE and nothing to do... */ }
                            break;
                    }
                    // For example, a field "Author" with type name "Link" pointing at dataset
                    // "People" gives "Author(Link@People)", and a plain field "Title" with type
                    // name "Text" gives "Title(Text)".
                    String fieldToExport = fieldName + "(" + fieldType + linkDatasetName + ")";
                    fragment.outputStreamWriter.append(Utils.stringForCSV(fieldToExport, fragment.getCSVSeparator()));
                    // The separator goes only between cells, so 3 fields give "a;b;c" with no
                    // trailing separator.
                    if (i < fragment.DATA_FIELDS.size() - 1)
                    {
                        fragment.outputStreamWriter.append(fragment.getCSVSeparator());
                    }

                    // Copied into final locals so the posted runnable reads this field's values
                    // even after the loop moves on.
                    final String fName = objectOField.name;
                    final String fType = objectOField.getType();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            fragment.updateLog("\n" + String.format(activity.getString(R.string.csvexport_field_identified), fName, fType));
                        }
                    });
                }
                // Ends the header row with "\n" on every platform; item rows end the same way.
                fragment.outputStreamWriter.append("\n");

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fragment.textViewProgressInfo.setText(activity.getString(R.string.csvexport_processing_items));
                        fragment.updateLog("\n" + activity.getString(R.string.csvexport_processing_items));
                    }
                });

                for (i = 0; i < fragment.DATA_ITEMS.size(); i++)
                {
                    OItem objectOItem = fragment.DATA_ITEMS.get(i);
                    // A 1-based index for the progress text and log, so the first item shows as 1.
                    final int fIndexItem = i + 1;
                    final String fName = objectOItem.rendererTitleValue;
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            fragment.textViewProgressInfo.setText(activity.getString(R.string.csvexport_processing_item) + " " + fIndexItem);
                            fragment.updateLog("\n" + String.format(activity.getString(R.string.csvexport_processing_item_x), fIndexItem, fName));
                        }
                    });

                    // items having a field of an unsupported type are not exported
                    boolean hasUnsupportedField = false;
                    // The whole row is built in memory first, so an item skipped for an
                    // unsupported field leaves nothing partial in the file.
                    String dataLine = "";
                    // Cells follow the item's own oFields list while the header follows
                    // DATA_FIELDS. Columns line up only when both lists have the same order and
                    // length.
                    for (k = 0; k < objectOItem.oFields.size(); k++)
                    {
                        OField objectOField = objectOItem.oFields.get(k);

                        switch (objectOField.type)
                        {
                            case "text":
                            case "textarea":
                            case "checkbox":
                            case "date":
                            case "year":
                            case "list":
                            case "list_multi":
                            case "link":
                            case "autolink":
                            case "rating":
                            case "numeric":
                            case "numops":
                                // Each supported type is converted to text by the field itself,
                                // with Globals.FIELD_MULTI_DISPLAY_SEPARATOR joining multiple
                                // values, and then escaped for the chosen separator.
                                dataLine += Utils.stringForCSV(objectOField.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 1, true), fragment.getCSVSeparator());
                                break;
                            // Copies the stored image from <internal db files>/<dataset
                            // uid>/<field uid>/<stored name> into the image folder under a new
                            // "i<uuid>.jpg" name. The cell holds that new name, or is empty when
                            // the field has no image, so each export gives the same image a new
                            // name.
                            case "image_uri":
                                String exportImageUriName = "";
                                if (objectOField.fieldImageUriValue != null)
                                {
                                    File srcImageToExport;
                                    exportImageUriName = "i" + Utils.createUUID() + ".jpg";
                                    String exportImageUriPath = fragment.exportExtraDataDirectory.getAbsolutePath() + File.separator + exportImageUriName;
                                    File exportImageUri = new File(exportImageUriPath);

                                    String srcImageUriPath = Utils.getDirInternalAppDBFiles(context) + File.separator + objectOField.dataset.uid + File.separator + objectOField.uid + File.separator + objectOField.fieldImageUriValue;
                                    srcImageToExport = new File(srcImageUriPath);
                                    Utils.fileCopy(srcImageToExport, exportImageUri);
                                }
                                dataLine += Utils.stringForCSV(exportImageUriName, fragment.getCSVSeparator());
                                break;
                            // Any other type marks the whole item as skipped; the loop still
                            // finishes building the discarded row.
                            default:
                                hasUnsupportedField = true;
                                break;
                        }
                        // Separators are added between cells only, matching the header layout.
                        if (k < objectOItem.oFields.size() - 1)
                        {
                            dataLine += fragment.getCSVSeparator();
                        }
                    }
                    dataLine += "\n";
                    if (!hasUnsupportedField)
                    {
                        fragment.outputStreamWriter.append(dataLine);
                    }

                    // Checked once per item after its row is written. After the return, AsyncTask
                    // calls onCancelled instead of onPostExecute, and onCancelled removes the
                    // outputs.
                    if (fragment.taskExportCSVFile.isCancelled())
                    {
                        fragment.closeOutputStreamWriter();
                        return null;
                    }

                    MainStatic.temporizationUI(fragment.animationDuration);

                    final int fi = i;
                    // Percentage based on the index of the item just written. For 4 items it posts
                    // 0, 25, 50 and 75, and processComplete sets 100. The loop body runs only when
                    // the list is non-empty, so the division never sees zero.
                    final int progress = fi * 100/fragment.DATA_ITEMS.size();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            fragment.progressBar.setProgress(progress);
                            // Appended without a newline, so the done text ends the item's own log
                            // line.
                            fragment.updateLog(activity.getString(R.string.csvexport_done));
                        }
                    });
                }
                // Flushed and closed before zipping so the archive receives the complete CSV file.
                fragment.outputStreamWriter.flush();
                fragment.outputStreamWriter.close();

                if (fragment.isZIPFileOn)
                {
                    // The first instance adds the CSV file. The second opens the archive the first
                    // one wrote and adds the image folder to it.
                    ZipFile zipFile = new ZipFile(fragment.exportZIPFile.getPath());
                    zipFile.addFile(fragment.exportCSVFile);
                    zipFile = new ZipFile(fragment.exportZIPFile.getPath());
                    zipFile.addFolder(fragment.exportExtraDataDirectory);
                }

                // Posts the final status and a report listing the separator, the encoding and the
                // output paths, with the ZIP path only when ZIP is on.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fragment.progressBar.setVisibility(View.INVISIBLE);
                        fragment.textViewProgressInfo.setText("");
                        fragment.textViewStatusInfo.setText(activity.getString(R.string.csvexport_complete));

                        fragment.updateLog("\n\n" + activity.getString(R.string.csvexport_export_report));
                        fragment.updateLog("\n  -" + activity.getString(R.string.csvexport_separator) + ": " + fragment.ocsvSeparator.name);
                        fragment.updateLog("\n  -" + activity.getString(R.string.csvexport_encoding) + ": " + fragment.ocsvEncoding.name);
                        fragment.updateLog("\n  -" + String.format(activity.getString(R.string.csvexport_export_to_file), fragment.exportCSVFile.getPath()));
                        if (fragment.isZIPFileOn)
                        {
                            fragment.updateLog("\n  -" + String.format(activity.getString(R.string.csvexport_export_to_zipfile), fragment.exportZIPFile.getPath()));
                        }
                    }
                });

            }
            catch (final Exception ex)
            {
                fragment.isExportKO = true;
                fragment.closeOutputStreamWriter();
                final String errorMessage = ex.getMessage() + "\n" + Utils.getStringStackTraceFromException(ex);
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fragment.progressBar.setVisibility(View.INVISIBLE);
                        fragment.textViewProgressInfo.setText(activity.getString(R.string.m_error));
                        fragment.textViewStatusInfo.setText(activity.getString(R.string.csvexport_error));
                        fragment.updateLog("\n" + String.format(activity.getString(R.string.csvexport_error_x), errorMessage));
                    }
                });
                return null;
            }

            return null;
        }

        /**
         * Called on the UI thread instead of onPostExecute after cancel. The CSV file, image
         * folder and ZIP file are each deleted in their own try block so one failure does not stop
         * the rest. Export is re-enabled so the user can retry.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            final CSVExportFragment fragment = fragmentReference.get();
            if ( (fragment == null) || (fragment.isRemoving()) || (fragment.isDetached()) )
            {
                return;
            }

            try
            {
                // delete the CSV file...
                fragment.exportCSVFile.delete();
            }
            catch (Exception e) { /* IGNORE and nothing to do... */ }

            try
            {
                // delete the extra data directory...
                Utils.fileDeleteRecursive(fragment.exportExtraDataDirectory);
            }
            catch (Exception e) { /* IGNORE and nothing to do... */ }

            if (fragment.isZIPFileOn)
            {
                try
                {
                    // delete the ZIP file...
                    fragment.exportZIPFile.delete();
                }
                catch (Exception e) { /* IGNORE and nothing to do... */ }
            }

            // updates UI...
            fragment.mButtonOk.setVisibility(View.VISIBLE);
            fragment.mButtonCancel.setVisibility(View.GONE);
            fragment.buttonExportCSV.setEnabled(true);
            fragment.progressBar.setVisibility(View.INVISIBLE);
            fragment.textViewProgressInfo.setText("");
            // A failed run shows the incorrect-format text; a plain cancel shows the cancel text.
            if (fragment.isExportKO)
            {
                fragment.textViewStatusInfo.setText(fragment.textViewStatusInfo.getResources().getString(R.string.csvexport_incorrect_file_format));
            }
            else
            {
                fragment.textViewStatusInfo.setText(fragment.textViewStatusInfo.getResources().getString(R.string.csvexport_cancel));
            }
        }

        /**
         * Reached after both a successful and a failed doInBackground, since both return null;
         * processComplete sets the same end state for both.
         */
        @Override
        protected void onPostExecute(Object o)
        {
            super.onPostExecute(o);

            final CSVExportFragment fragment = fragmentReference.get();
            if ( (fragment == null) || (fragment.isRemoving()) || (fragment.isDetached()) )
            {
                return;
            }

            // updates UI...
            fragment.processComplete();
        }
    }

    /**
     * Shared end state: Ok replaces Cancel, export stays disabled, and the progress bar is set to
     * 100 even after a failure. The open and log buttons become available.
     */
    public void processComplete()
    {
        MainStatic.temporizationUI(animationDuration);
        mButtonOk.setVisibility(View.VISIBLE);
        mButtonCancel.setVisibility(View.GONE);
        buttonExportCSV.setEnabled(false);
        progressBar.setProgress(100);

        buttonExportOpen.setVisibility(View.VISIBLE);
        buttonExportOpen.setEnabled(true);
        buttonExportLog.setEnabled(true);
    }

    public void onClickButtonExportOpen()
    {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(exportCSVFile.getName());
        if (extension != null)
        {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null)
        {
            mimeType = "*/*";
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(exportCSVFile), mimeType);
        try
        {
            if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0)
            {
                startActivity(intent);
            }
            else
            {
                Utils.showSnackbarLong(getView(), getString(R.string.csvexport_error_noclient));
            }
        }
        catch (Exception e)
        {
            Utils.showSnackbarLong(getView(), getString(R.string.csvexport_error_noclient));
        }
    }

    /**
     * Looks up the title and text for the topic code and shows them in a HelpInlineFragment on the
     * activity's fragment manager.
     */
    public void onClickButtonHelp(int typeHelp)
    {
        String helpTitle;
        String helpMessage;

        switch (typeHelp)
        {
            case HELP_CSV_ENCODING:
                helpTitle = getContext().getResources().getString(R.string.csvexport_encoding_helptitle);
                helpMessage = getContext().getResources().getString(R.string.csvexport_encoding_helpcontent);
                break;
            case HELP_CSV_SEPARATOR:
                helpTitle = getContext().getResources().getString(R.string.csvexport_separator_helptitle);
                helpMessage = getContext().getResources().getString(R.string.csvexport_separator_helpcontent);
                break;
            case HELP_CSV_ZIPFILE:
                helpTitle = getContext().getResources().getString(R.string.csvexport_zipfile_helptitle);
                helpMessage = getContext().getResources().getString(R.string.csvexport_zipfile_helpcontent);
                break;
            default:
                helpTitle = "...";
                helpMessage = "...";
                break;
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        HelpInlineFragment helpFrag = HelpInlineFragment.newInstance(helpTitle, helpMessage);
        helpFrag.show(fm, "HelpInlineFragment");
    }

    /**
     * Shows the accumulated logContent in an alert whose icon follows the theme. The positive
     * button only closes the alert.
     */
    public void onClickButtonExportLog()
    {
        String prefsTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int iconID;
        switch (prefsTheme)
        {
            case "theme1":
                iconID = R.drawable.ic_info01_light;
                break;
            case "theme2":
                iconID = R.drawable.ic_info01_dark;
                break;
            default:
                iconID = -1;
                break;
        }

        // popup with Log content...
        new AlertDialog.Builder(getContext())
                .setIcon(iconID)
                .setTitle(getContext().getResources().getString(R.string.csvimport_popup_log_title))
                .setMessage(logContent)
                .setPositiveButton(getResources().getString(R.string.dismiss),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                .show();
    }

    /**
     * Closes the dialog; the output files are left in place.
     */
    public void onClickButtonOk()
    {
        dismiss();
    }

    /**
     * While an export runs, Cancel stops it and the dialog stays open to show the result;
     * otherwise it closes the dialog.
     */
    public void onClickButtonCancel()
    {
        if ( (taskExportCSVFile != null) && (taskExportCSVFile.getStatus() == AsyncTask.Status.RUNNING) )
        {
            taskExportCSVFile.cancel(true);
        }
        else
        {
            dismiss();
        }
    }

    /**
     * Requires the host to implement OnFragmentInteractionListener and throws a RuntimeException
     * naming the context otherwise.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener)context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropped on detach so the host is not referenced after the fragment leaves it.
        mListener = null;
    }

    /**
     * Callback the host must provide; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteractionExportCSV();
    }
}
