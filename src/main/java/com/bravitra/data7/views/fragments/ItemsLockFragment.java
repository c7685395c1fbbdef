/*
 * Shows a full-screen dialog for one dataset that reports how many of its items are locked and
 * unlocked, and lets the user lock or unlock all of them at once. onCreate reads the dataset from
 * the arguments, and onViewCreated binds the views and calls actionRefresh, which reloads the
 * items from MainStatic.dbHelper and fills the two count fields. Each lock or unlock button asks
 * for confirmation first; on Yes, actionLockItems disables the buttons and runs the database
 * update on an AsyncTask, posting progress and status text to the UI thread. When the task ends
 * and the fragment is still added, processComplete re-enables the buttons and refreshes the counts
 * so they match the database. The host context must implement OnFragmentInteractionListener or
 * onAttach throws.
 */
package com.bravitra.data7.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemsLockFragment extends DialogFragment {

    private static final String TAG = ItemsLockFragment.class.getSimpleName();
    /**
     * Passed to MainStatic.temporizationUI each time a lock or unlock run completes.
     */
    private long animationDuration = 100;
    private static final String ARG_DATASET = "dataset";

    /**
     * Set only from the arguments in onCreate; onViewCreated reads its name and every database
     * call receives it, so it must be non-null by then.
     */
    private ODataset DATASET;
    /**
     * Replaced by a fresh database read on every actionRefresh, so it reflects the state after the
     * last lock or unlock run.
     */
    private ArrayList<OItem> DATA_ITEMS;

    private EditText editTextDatasetName;
    private Button buttonLockItems;
    private Button buttonUnlockItems;
    private EditText editTextTotalItemsLocked;
    private EditText editTextTotalItemsUnlocked;
    private ProgressBar progressBar;
    private TextView textViewProgressInfo;
    private TextView textViewStatusInfo;
    private Button mButtonCancel;
    private Button mButtonOk;

    // The Listener which communicates with activity
    private OnFragmentInteractionListener mListener;

    // AsyncTask
    private AsyncTask taskExportCSVFile;


    //=========================================================================
    // STATIC METHODS
    //=========================================================================
    /**
     * Method newInstance.
     *
     * @param dataset ODataset
     * @param items ArrayList
     *
     */
    public static ItemsLockFragment newInstance(ODataset dataset,
                                                ArrayList<OItem> items) {

        // The dataset goes into the arguments bundle as a Parcelable so the framework can rebuild
        // the fragment with it; onCreate reads it back under ARG_DATASET.
        ItemsLockFragment fragment = new ItemsLockFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATASET, dataset );
        fragment.setArguments(args);
        return fragment;
    }


    //=========================================================================
    // CALLBACKS
    //=========================================================================
    /**
     * Method onCreate.
     *
     * @param savedInstanceState Bundle
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Arguments exist when the fragment is built through newInstance; without them DATASET
        // stays null.
        if (getArguments() != null) {
            DATASET = getArguments().getParcelable(ARG_DATASET);
        }

    }

    /**
     * Method onCreateView.
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     *
     * @return View
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_itemslock, container, false);

    }

    /**
     * Method onViewCreated.
     *
     * @param view View
     * @param savedInstanceState Bundle
     *
     */
    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Drops the dialog's title bar so the inflated layout fills the dialog window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ScrollView scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        editTextDatasetName = view.findViewById(R.id.editTextDatasetName);
        editTextDatasetName.setText(DATASET.name);

        editTextTotalItemsLocked = view.findViewById(R.id.fieldTotalItemsLockedViewValue);
        // Both count fields start empty and are filled by actionRefresh at the end of this method.
        editTextTotalItemsLocked.setText("");
        editTextTotalItemsUnlocked = view.findViewById(R.id.fieldTotalItemsUnlockedViewValue);
        editTextTotalItemsUnlocked.setText("");

        buttonLockItems = view.findViewById(R.id.buttonLockItems);
        buttonLockItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonLockItems();
            }
        });

        buttonUnlockItems = view.findViewById(R.id.buttonUnlockItems);
        buttonUnlockItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonUnlockItems();
            }
        });

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // Hidden until a lock or unlock run starts; onPreExecute makes it visible.
        progressBar.setVisibility(View.INVISIBLE);

        textViewProgressInfo = view.findViewById(R.id.textViewProgressInfo);
        textViewProgressInfo.setText("");
        textViewStatusInfo = view.findViewById(R.id.textViewStatusInfo);
        textViewStatusInfo.setText("");

        mButtonOk = view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonOk();
            }
        });

        mButtonCancel = view.findViewById(R.id.buttonCancel);
        // Cancel stays hidden, so OK is the only in-layout way to close the dialog.
        mButtonCancel.setVisibility(View.GONE);

        // refresh
        actionRefresh();

    }

    /**
     * Method onStart.
     *
     */
    @Override
    public void onStart() {

        // Sizing is applied in onStart, so the full-size setting is reapplied each time the dialog
        // becomes visible.
        super.onStart();

        // Wrap Dialog to Screen
        Utils.setDialogSizeFromScreen(this.getDialog(), "full_size");

    }

    /**
     * Method onCancel.
     *
     * @param dialog DialogInterface
     *
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);

        // the running task is left to finish
        if (taskExportCSVFile != null) {
            if (taskExportCSVFile.getStatus() == AsyncTask.Status.RUNNING) {
            }
        }

    }


    //=========================================================================
    // CUSTOM METHODS
    //=========================================================================
    /**
     * Actions to Execute : refresh fields info.
     *
     */
    private void actionRefresh() {

        // get items for the this dataset
        DATA_ITEMS = MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(DATASET);

        // count items locked and put the result in a text
        int countItemsLock = 0;
        int countItemsUnLock = 0;
        // Each item lands in exactly one count: itemLock equal to 1 counts as locked and any other
        // value as unlocked, so the two totals always add up to the number of items loaded.
        Iterator<OItem> iteratorItems = DATA_ITEMS.iterator();
        while (iteratorItems.hasNext()) {
            OItem itemTmp = iteratorItems.next();
            if (itemTmp.itemLock == 1) countItemsLock += 1;
            else countItemsUnLock += 1;
        }

        // locked
        String resultTextLock;
        // The plural string is used only above 1, so 0 and 1 both take the singular form; for
        // items with lock values 1, 0, 1 the locked text uses the plural string with 2 and the
        // unlocked text the singular string with 1.
        if (countItemsLock > 1) resultTextLock = String.format(
                getResources().getString(R.string.itemslock_locked_items_x), countItemsLock);
        else resultTextLock = String.format(
                getResources().getString(R.string.itemslock_locked_item_x), countItemsLock);
        editTextTotalItemsLocked.setText(resultTextLock);

        // unlocked
        String resultTextUnlock;
        // Same plural rule as the locked count; a dataset with no items shows the singular form
        // with 0 in both fields.
        if (countItemsUnLock > 1) resultTextUnlock = String.format(
                getResources().getString(R.string.itemslock_unlocked_items_x), countItemsUnLock);
        else resultTextUnlock = String.format(
                getResources().getString(R.string.itemslock_unlocked_item_x), countItemsUnLock);
        editTextTotalItemsUnlocked.setText(resultTextUnlock);

    }

    /**
     * Method onClickButtonLockItems.
     *
     */
    public void onClickButtonLockItems() {

        // data
        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        // prefs_theme falls back to theme1 when unset; only theme2 picks the dark icon, and any
        // other value gets the light one.
        int icon_id = R.drawable.ic_exclamation02_light;

        // get current theme
        switch (theme) {
            case "theme1" :
                icon_id = R.drawable.ic_exclamation02_light;
                break;
            case "theme2" :
                icon_id = R.drawable.ic_exclamation02_dark;
                break;
            default :
                icon_id = R.drawable.ic_exclamation02_light;
                break;
        }

        // message
        AlertDialog.Builder messageBox = new AlertDialog.Builder(getContext(), 0);
        messageBox.setIcon(icon_id);
        messageBox.setTitle(R.string.popup_lock_items_title);
        messageBox.setMessage(R.string.popup_lock_items_message);
        // Nothing changes until the user confirms; Yes starts a locking run with
        // actionLockItems(true).
        messageBox.setPositiveButton(R.string.m_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        actionLockItems(true);
                    }
                }
        );
        // A null listener makes No simply close the alert with no further action.
        messageBox.setNegativeButton(R.string.m_no, null);
        // show returns at once; the database update starts only from the Yes callback.
        messageBox.show();

    }

    /**
     * Method onClickButtonUnlockItems.
     *
     */
    public void onClickButtonUnlockItems() {

        // data
        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int icon_id = R.drawable.ic_exclamation02_light;

        // get current theme
        switch (theme) {
            case "theme1" :
                icon_id = R.drawable.ic_exclamation02_light;
                break;
            case "theme2" :
                icon_id = R.drawable.ic_exclamation02_dark;
                break;
            default :
                icon_id = R.drawable.ic_exclamation02_light;
                break;
        }

        // message
        AlertDialog.Builder messageBox = new AlertDialog.Builder(getContext(), 0);
        messageBox.setIcon(icon_id);
        messageBox.setTitle(R.string.popup_unlock_items_title);
        messageBox.setMessage(R.string.popup_unlock_items_message);
        messageBox.setPositiveButton(R.string.m_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Same confirmation flow as locking, but false makes the run unlock every
                        // item of the dataset.
                        actionLockItems(false);
                    }
                }
        );
        messageBox.setNegativeButton(R.string.m_no, null);
        messageBox.show();

    }

    /**
     * Runs one lock or unlock pass over the whole dataset in the background; isLocking picks
     * which, and is also used at the end to pick the completion message.
     */
    private void actionLockItems(final boolean isLocking) {

        // Both buttons stay disabled until processComplete, so a second run cannot start while one
        // is still writing.
        buttonLockItems.setEnabled(false);
        buttonUnlockItems.setEnabled(false);
        // The task may outlive this fragment (back or a rotation), so it keeps the activity.
        final Activity activity = getActivity();

        // asyncTask
        taskExportCSVFile = new AsyncTask() {

            // Runs on the UI thread before the background work, while the fragment is still
            // attached, which is why it can call getResources directly.
            @Override
            protected void onPreExecute() {

                super.onPreExecute();

                // OK is disabled for the duration of the run and only re-enabled in
                // processComplete.
                mButtonOk.setEnabled(false);

                // begin
                progressBar.setProgress(0);
                progressBar.setMax(100);
                progressBar.setVisibility(View.VISIBLE);
                textViewProgressInfo.setText(getResources().getString(R.string.m_processing));
                textViewStatusInfo.setText(getResources().getString(R.string.m_processing));

            }

            // Runs off the UI thread, so every view change here is posted through
            // activity.runOnUiThread instead of touching the views directly.
            @Override
            protected Object doInBackground(Object[] objects) {

                // status start
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        // Replaces the processing text set in onPreExecute with the
                        // csvexport_processing string.
                        textViewProgressInfo.setText(activity.getString(R.string.csvexport_processing));
                    }
                });

                // lock or unlock all items of the dataset
                MainStatic.dbHelper.itemsLockByDataset(DATASET, isLocking);

                // status end
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted after the database call returns, so the completion text is shown
                        // only once the update has been written.
                        progressBar.setVisibility(View.INVISIBLE);
                        textViewProgressInfo.setText("");
                        if (isLocking) textViewStatusInfo.setText(
                                activity.getString(R.string.itemslock_lock_complete));
                        else textViewStatusInfo.setText(
                                activity.getString(R.string.itemslock_unlock_complete));
                    }
                });

                // The result carries nothing; onPostExecute receives null.
                return null;

            }

            // Runs on the UI thread after doInBackground returns; the isAdded check keeps
            // processComplete from touching views and resources once the fragment has left its
            // activity.
            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);

                // processing is complete, shown only while the dialog is still there
                if (isAdded()) processComplete();

            }

        };
        // The task handle is kept in taskExportCSVFile so onCancel can look at its status.
        taskExportCSVFile.execute();

    }

    /**
     * Called only from onPostExecute, and only while the fragment is still added.
     */
    public void processComplete() {

        MainStatic.temporizationUI(animationDuration);

        // buttons View
        mButtonOk.setVisibility(View.VISIBLE);
        mButtonCancel.setVisibility(View.GONE);

        // buttons Enable
        mButtonOk.setEnabled(true);
        // Restores the buttons disabled at the start of actionLockItems, allowing another run.
        buttonLockItems.setEnabled(true);
        buttonUnlockItems.setEnabled(true);

        // progress bar
        progressBar.setProgress(100);

        // refresh
        actionRefresh();

    }

    /**
     * Method onClickButtonOk.
     *
     */
    public void onClickButtonOk() {

        // Closing does not undo anything; the lock state was already written by the background
        // task.
        dismiss();

    }


    //=========================================================================
    // INTERFACE CALLBACKS COMMUNICATION
    //=========================================================================
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // A host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else  throw new RuntimeException(context.toString() +
                " must implement OnFragmentInteractionListener");

    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Cleared on detach so the fragment keeps no reference to a host it has left.
        mListener = null;

    }

    /**
     * Interface OnFragmentInteractionListener, implemented by the host activity.
     *
     */
    public interface OnFragmentInteractionListener {

        /**
         * Callback the host activity must provide.
         */
        void onFragmentInteractionItemsLock();

    }

}
