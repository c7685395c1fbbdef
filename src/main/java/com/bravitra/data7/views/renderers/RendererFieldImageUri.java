/*
 * Renders an image field row: a thumbnail, a progress bar, a mandatory marker, a hint, and a
 * sliding menu with browse, camera, clear and edit buttons. Browse, camera and edit are handed to
 * the listener, and a newly chosen Uri is applied through updateImage. setFieldValue resolves a
 * stored filename under the app's internal DB directory and decodes a 200x200 sampled thumbnail on
 * an AsyncTask. updateImage asks for confirmation before replacing an existing item's image and
 * copies the source into a cache buffer for new or mass-edit items. updateImageOk then decodes the
 * image and reports the value and Uri through onDataChanged. Locked items hide both the menu and
 * the hint.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.views.fragments.PopupImageFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RendererFieldImageUri
        extends View {

    private static final String TAG = "RendererFieldImageUri";

    /**
     * Stays null until setCustomObjectListener is called, and every callback checks it first.
     */
    public MyCustomObjectListener mListener;
    private View mView;

    /**
     * The filename given to setFieldValue. Null means nothing has been loaded, and updateImage
     * uses this to choose between applying directly, buffering, or asking for confirmation.
     */
    private String value;
    /**
     * File Uri of the current image. It is set while setFieldValue decodes and by updateImageOk,
     * then handed to the popup and to onClickEdit.
     */
    private Uri valueUri;
    private Context mContext;

    public String name;
    public OField oField;
    public OItem oItem;
    public TextView fieldViewName;
    public ImageView fieldViewValue;

    public LinearLayout groupMenu;

    private Animation slide01;
    private Animation slide02;

    public FragmentManager fm;

    // UI
    private ProgressBar progressBar;
    private LinearLayout groupMenuHint;
    public LinearLayout groupMandatory;

    private ImageView buttonBrowse;
    private ImageView buttonCamera;
    private ImageView buttonClear;
    private ImageView buttonEdit;


    public RendererFieldImageUri(
            Context context,
            ViewGroup root,
            OItem item,
            OField field,
            final FragmentManager fm) {

        super(context);

        this.mContext = context;
        mView = LayoutInflater.from(context).inflate(
                R.layout.renderer_field_image,
                root,
                false);
        root.addView(mView);

        // The item's isNew and isMassEdit flags decide how taps and updateImage behave.
        this.oItem = item;
        this.oField = field;
        this.fm = fm;

        mListener = null;

        fieldViewName = mView.findViewById(R.id.viewFieldImageName);
        if (!field.isTitleDisplayed) {
            fieldViewName.setVisibility(GONE);
        }
        fieldViewValue = mView.findViewById(R.id.viewFieldImageValue);
        fieldViewValue.setOnClickListener(fieldImageClickListener);
        fieldViewValue.setOnLongClickListener(fieldImageLongClickListener);

        progressBar = (ProgressBar) mView.findViewById(R.id.viewFieldImageProgressBar);
        progressBar.setVisibility(View.GONE);

        groupMenuHint = mView.findViewById(R.id.groupMenuHint);
        groupMenuHint.setVisibility(GONE);

        buttonBrowse = mView.findViewById(R.id.buttonFieldImageBrowse);
        buttonBrowse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickBrowse(RendererFieldImageUri.this);
                }
            }
        });

        buttonCamera = mView.findViewById(R.id.buttonFieldImageCamera);
        buttonCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickCamera(RendererFieldImageUri.this);
                }
            }
        });

        buttonClear = mView.findViewById(R.id.buttonFieldImageClear);
        buttonClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // A mandatory field cannot be cleared: the user gets a dismiss-only dialog. Other
                // fields go through updateImage(null).
                if (field.isMandatory) {
                    // Theme
                    String appTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
                    int iconId = R.drawable.ic_exclamation02_light;
                    switch (appTheme) {
                        case "theme1":
                            iconId = R.drawable.ic_exclamation02_light;
                            break;
                        case "theme2":
                            iconId = R.drawable.ic_exclamation02_dark;
                            break;
                    }

                    new AlertDialog.Builder(buttonClear.getContext(), 0) // Setting 0 will automatically resolve the theme
                            .setIcon(iconId)
                            .setTitle(R.string.popup_mandatory_empty_title)
                            .setMessage(R.string.popup_mandatory_empty_message)
                            .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();

                } else {

                    // A null Uri removes the image. For an existing item with a stored value this
                    // still goes through the replace confirmation first.
                    updateImage(null);
                }
            }
        });

        buttonEdit = mView.findViewById(R.id.buttonFieldImageEdit);
        buttonEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // valueUri can be null here if no image has been applied yet.
                    mListener.onClickEdit(valueUri, RendererFieldImageUri.this);
                }
            }
        });

        groupMandatory = mView.findViewById(R.id.groupMandatoryImage);
        groupMandatory.setVisibility(View.GONE);

        groupMenu = mView.findViewById(R.id.groupMenuImage);
        groupMenu.setVisibility(View.GONE);

        slide01 = AnimationUtils.loadAnimation(mView.getContext(), R.anim.slide_from_left);
        slide01.setDuration(Globals.ANIMATION_DELAY);
        slide01.setInterpolator(Globals.INTERPOLATOR_EASEOUT_BACK);

        slide02 = AnimationUtils.loadAnimation(mView.getContext(), R.anim.slide_to_left);
        slide02.setDuration(Globals.ANIMATION_DELAY);
        slide02.setInterpolator(Globals.INTERPOLATOR_EASEIN_BACK);

        // Applies the lock state once at construction. The method is public so it can be called
        // again when the lock changes.
        updateFieldStyle();

    }

    public interface MyCustomObjectListener {
        void onDataChanged(long fidField, String fvalue, Uri furi);

        void onClickCamera(final RendererFieldImageUri renderer);

        void onClickBrowse(final RendererFieldImageUri renderer);

        void onClickEdit(final Uri furi, final RendererFieldImageUri renderer);
    }

    private OnClickListener fieldImageClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            // In mass-edit multi-value mode a tap only toggles the menu.
            if (oField.isMassEditMultiValue) {
                if (groupMenu.getVisibility() == View.GONE) {
                    showMenu();
                } else {
                    hideMenu();
                }
                return;
            }


            if (value == null) {
                return;
            }

            // A new item's tap never opens the full-size popup.
            if (oItem.isNew) {
                return;
            }

            // With the menu hidden, a tap opens the full image in PopupImageFragment. With the
            // menu shown, the tap only closes the menu.
            if (groupMenu.getVisibility() == View.GONE) {
                PopupImageFragment pdialog = PopupImageFragment.newInstance(valueUri);
                pdialog.show(fm, "PopupImageFragment");
            } else {
                hideMenu();
            }

        }
    };

    private OnLongClickListener fieldImageLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // A locked item (itemLock == 1) consumes the long click without touching the menu.
            if (oField.item != null) {
                if (oField.item.itemLock == 1) {
                    return true;
                }
            }

            if (groupMenu.getVisibility() == View.GONE) {
                showMenu();
            } else {
                hideMenu();
            }
            return true;
        }
    };

    public void setFieldName(String name) {
        this.name = name;
        fieldViewName.setText(name);
    }

    public void setFieldValue(final String fvalue) {

        this.value = fvalue;
        // Stored on the field before isValueEmpty is recomputed from it on the next line.
        this.oField.fieldImageUriValue = fvalue;
        this.oField.isValueEmpty = this.oField.hasEmptyValue();
        this.oField.isMassEditMultiValue = false;

        updateMandatoryState();

        // onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
        // thread. That is why widgets are only touched in the former two.
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(String... fparams) {
                String filename = fparams[0];

                // A null or empty filename yields no bitmap, so the placeholder is shown and the
                // menu opens.
                if (filename == null || filename.equals("")) {
                    return null;
                }

                try {
                    // The path is built as <internal DB dir>/<dataset uid>/<field uid>/<filename>.
                    // For example, dataset 3, field 12 and "a.jpg" give <dir>/3/12/a.jpg.
                    String dirPath = Utils.getDirInternalAppDBFiles(mContext) + File.separator + oField.dataset.uid + File.separator + oField.uid;
                    String filePath = dirPath + File.separator + filename;

                    File file = new File(filePath);
                    // Assigned before decoding, so valueUri points at the file even when the
                    // decode fails.
                    valueUri = Uri.fromFile(file);

                    // Target size for sampled decoding, which keeps the thumbnail small instead of
                    // loading the full image.
                    final int requiredWidth = 200;
                    final int requiredHeight = 200;

                    return Utils.decodeSampledBitmapFromFile(
                            mContext,
                            file,
                            requiredWidth,
                            requiredHeight);

                } catch (Exception e) {
                    // Any failure while resolving or decoding falls back to the placeholder
                    // branch.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap output) {

                progressBar.setVisibility(View.GONE);

                // On success the bitmap is shown, editing is offered and the menu closes. On
                // failure the placeholder is shown, edit is hidden and the menu opens, unless the
                // item is locked.
                if (output != null) {
                    fieldViewValue.setImageBitmap(output);
                    buttonEdit.setVisibility(View.VISIBLE);
                    hideMenu();
                } else {

                    // Theme
                    String appTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");

                    switch (appTheme) {
                        case "theme1":
                            fieldViewValue.setImageDrawable(ResourcesCompat.getDrawable(fieldViewValue.getResources(), R.drawable.ic_image01_light, null));
                            break;
                        case "theme2":
                            fieldViewValue.setImageDrawable(ResourcesCompat.getDrawable(fieldViewValue.getResources(), R.drawable.ic_image01_dark, null));
                            break;
                    }

                    buttonEdit.setVisibility(View.GONE);
                    showMenu();
                }

            }
        }.execute(fvalue);

    }

    /**
     * Shows the multi-value placeholder, hides edit and opens the menu. Unlike setFieldValue, it
     * does not change isMassEditMultiValue or isValueEmpty.
     */
    public void setFieldMultiValue() {

        // Theme
        String appTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");

        switch (appTheme) {
            case "theme1":
                fieldViewValue.setImageDrawable(ResourcesCompat.getDrawable(fieldViewValue.getResources(), R.drawable.ic_image_multivalue_light, null));
                break;
            case "theme2":
                fieldViewValue.setImageDrawable(ResourcesCompat.getDrawable(fieldViewValue.getResources(), R.drawable.ic_image_multivalue_dark, null));
                break;
        }

        buttonEdit.setVisibility(View.GONE);

        showMenu();
        updateMandatoryState();

    }

    /**
     * The lock check sits here, so every path that opens the menu respects a locked item,
     * including a failed image load.
     */
    private void showMenu() {

        if (oField.item != null) {
            if (oField.item.itemLock == 1) {
                return;
            }
        }

        if (groupMenu.getVisibility() == View.GONE) {
            groupMenu.startAnimation(slide01);
            groupMenu.setVisibility(View.VISIBLE);
        }
    }

    private void hideMenu() {
        if (groupMenu.getVisibility() == View.VISIBLE) {
            groupMenu.startAnimation(slide02);
            groupMenu.setVisibility(View.GONE);
        }
    }

    /**
     * A locked item hides both the menu and the hint; otherwise the hint is made visible.
     */
    public void updateFieldStyle() {
        if (oField.item != null) {
            if (oField.item.itemLock == 1) {
                hideMenu();
                groupMenuHint.setVisibility(GONE);
                return;
            }
        }

        groupMenuHint.setVisibility(VISIBLE);
    }

    /**
     * Only mandatory fields toggle the marker; for others it keeps its current visibility.
     */
    private void updateMandatoryState() {
        if (oField.isMandatory) {
            if (oField.isValueEmpty) {
                groupMandatory.setVisibility(View.VISIBLE);
            } else {
                groupMandatory.setVisibility(View.GONE);
            }
        }
    }


    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

    /**
     * Picks one of three paths. With no stored value the image is applied at once. A new or
     * mass-edit item gets a buffered copy. An existing item with a value needs the user to
     * confirm.
     */
    public void updateImage(final Uri uri) {

        // With nothing stored there is nothing to overwrite, so no confirmation is needed.
        if (value == null) {
            // Update the image
            updateImageOk(uri);
        } else if (oItem.isNew || oItem.isMassEdit) {
            // Creating a new buffered new image

            String bufpath = Utils.getDirExternalAppCache(getContext()) + File.separator + "new_buffer.jpg";
            if (!Utils.createFile(getContext(), bufpath)) {
                Utils.showSnackbarLong(mView, "[ERROR]: could not edit file.");
                return;
            }

            // A null Uri, or a Uri whose path is not an existing file, is passed on unchanged
            // rather than copied.
            if (uri == null) {
                updateImageOk(uri);
            } else {
                // uri.getPath() is used as a local file path, so this copy only applies to
                // file-style Uris.
                File fileExport = new File(uri.getPath());
                if (!fileExport.exists()) {
                    updateImageOk(uri);
                } else {
                    File fileBuf = new File(bufpath);
                    try {
                        Utils.fileCopy(fileExport, fileBuf);
                        Uri buflUri = Uri.fromFile(fileBuf);
                        // After the copy the listener receives the buffer's Uri, not the caller's.
                        updateImageOk(buflUri);
                    } catch (IOException e) {
                        Utils.showSnackbarLong(mView, "ERROR: could not create file.");
                    }
                }

            }

        } else {
            // Theme
            String appTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
            int iconId = R.drawable.ic_exclamation02_light;
            switch (appTheme) {
                case "theme1":
                    iconId = R.drawable.ic_exclamation02_light;
                    break;
                case "theme2":
                    iconId = R.drawable.ic_exclamation02_dark;
                    break;
            }
            // Ask the user to confirm the update in the case of an existing data already set
            new AlertDialog.Builder(buttonClear.getContext(), 0) // Setting 0 will automatically resolve the theme
                    .setIcon(iconId)
                    .setTitle(R.string.popup_replace_field_image_title)
                    .setMessage(R.string.popup_replace_field_image_message)
                    .setPositiveButton(R.string.m_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Update the image
                            updateImageOk(uri);
                        }
                    })
                    .setNegativeButton(R.string.m_no, null)
                    .show();

        }

    }

    private void updateImageOk(Uri furi) {

        // Set before decoding, so onDataChanged reports this Uri even if the decode fails. A null
        // Uri means the image was cleared.
        valueUri = furi;

        new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(Uri... furis) {
                Uri uri = furis[0];

                // A null Uri produces no bitmap, which leads to the placeholder branch for new or
                // mass-edit items.
                if (uri == null) {
                    return null;
                }

                try {

                    final int requiredWidth = 200;
                    final int requiredHeight = 200;

                    return Utils.decodeSampledBitmapFromUri(
                            mContext,
                            uri,
                            requiredWidth,
                            requiredHeight);

                } catch (FileNotFoundException e) {
                    return null;
                }

            }

            @Override
            protected void onPostExecute(Bitmap output) {

                // Each successful update adds the prefix to the stored value. For example, "a.jpg"
                // becomes "new_a.jpg", and a second update makes it "new_new_a.jpg".
                value = "new_" + value;

                // The thumbnail, progress bar and menu are refreshed here only for new or
                // mass-edit items. Other items only get the listener notification below.
                if (oItem.isNew || oItem.isMassEdit) {

                    progressBar.setVisibility(View.GONE);

                    if (output != null) {
                        fieldViewValue.setImageBitmap(output);
                        buttonEdit.setVisibility(View.VISIBLE);
                    } else {
                        // Theme
                        String appTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
                        switch (appTheme) {
                            case "theme1":
                                fieldViewValue.setImageDrawable(ResourcesCompat.getDrawable(fieldViewValue.getResources(), R.drawable.ic_image01_light, null));
                                break;
                            case "theme2":
                                fieldViewValue.setImageDrawable(ResourcesCompat.getDrawable(fieldViewValue.getResources(), R.drawable.ic_image01_dark, null));
                                break;
                        }

                        buttonEdit.setVisibility(View.GONE);
                        showMenu();
                    }
                }

                // Reports the field uid, the prefixed value and valueUri, which is null when the
                // image was cleared.
                if (mListener != null) {
                    mListener.onDataChanged(oField.uid, value, valueUri);
                }

            }

        }.execute(furi);

    }


}
