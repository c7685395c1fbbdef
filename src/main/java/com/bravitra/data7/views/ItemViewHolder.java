/*
 * Shows one OItem as a list, grid, card or banner row. The row has a title; an info value drawn as
 * text, checkbox or rating depending on the info field's type; an image loaded off the main
 * thread; and selection and lock overlays. bindData fills the views, cancels any image load still
 * running for the previous item, and starts a new AsyncTask. That task checks a shared memory
 * cache keyed by item uid before decoding the image file. setSelectionMode compares against mItem,
 * so it reads the item the holder was last given.
 */
package com.bravitra.data7.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;

import java.io.File;

@SuppressWarnings("ALL")
public class ItemViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "ItemViewHolder";

    public final View mView;
    public TextView mTitleView;
    public TextView mInfoView;
    public AppCompatCheckBox mInfoCheckboxView;
    public RatingBar mInfoRatingView;
    public ImageView mImageView;
    public OItem mItem;
    private final int mLayoutType;
    private Context mContext;

    private ProgressBar progressBar;
    private Bitmap bitmap;
    private Bitmap cachedBitmap;
    private String imageKey;
    /**
     * The image task of the current bind, kept so that the next bind can cancel it.
     */
    private AsyncTask<Void, Void, Bitmap> buildBitmapFromImageFile;
    private final Animation imageViewAnim01;
    /**
     * Theme-dependent placeholder; it stays null for an unknown theme value.
     */
    private Drawable defaultIcon;
    public FrameLayout mGroupSelection;
    private Animation animation_selection_out;
    private Animation animation_selection_in;
    public CheckBox mCheckBoxSelection;
    private FrameLayout groupLock;

    public ItemViewHolder(View view, int layoutType) {
        super(view);
        mContext = view.getContext();
        mView = view;
        mLayoutType = layoutType;

        mTitleView = view.findViewById(R.id.textViewRendererItemTitle);
        mInfoView = view.findViewById(R.id.textViewRendererItemInfo);
        mInfoCheckboxView = view.findViewById(R.id.checkBoxRendererItemInfo);
        mInfoRatingView = view.findViewById(R.id.ratingBarRendererItemInfo);
        mImageView = view.findViewById(R.id.imageViewRendererItemIcon);
        progressBar = (ProgressBar) view.findViewById(R.id.imageViewRendererItemIconProgressBar);
        progressBar.setVisibility(View.GONE);
        // One fade-in is reused for every loaded image, with its duration replaced by
        // Globals.ANIMATION_DELAY.
        imageViewAnim01 = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        imageViewAnim01.setDuration(Globals.ANIMATION_DELAY);
        switch (MainStatic.sharedPreferences.getString("prefs_theme", "theme1")) {
            case "theme1":
                this.defaultIcon = ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_item01_light, null);
                break;
            case "theme2":
                this.defaultIcon = ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_item01_dark, null);
                break;
        }

        // Selection mode views
        mGroupSelection = view.findViewById(R.id.groupSelection);
        // It must start INVISIBLE, not GONE, because setSelectionMode only shows the group when it
        // finds it INVISIBLE.
        this.mGroupSelection.setVisibility(View.INVISIBLE);
        animation_selection_out = AnimationUtils.loadAnimation(mGroupSelection.getContext(), R.anim.slide_to_right);
        animation_selection_in = AnimationUtils.loadAnimation(mGroupSelection.getContext(), R.anim.slide_from_right);
        mCheckBoxSelection = view.findViewById(R.id.checkboxSelection);

        groupLock = view.findViewById(R.id.groupLock);
        groupLock.setVisibility(View.GONE);
    }

    public void bindData(OItem item, View.OnClickListener listener) {
        // Position
        item.position = getAdapterPosition();

        // Title
        mTitleView.setText(item.rendererTitleValue);

        // Info
        mInfoView.setVisibility(View.GONE);
        mInfoCheckboxView.setVisibility(View.GONE);
        mInfoRatingView.setVisibility(View.GONE);

        // get additional value linked to info view
        OField oField = null;
        // The loop does not stop at a match, so if several fields share the uid, the last one
        // wins.
        for (OField field : item.oFields) {
            if (field.uid == item.dataset.rendererInfoFieldUID) {
                oField = field;
            }
        }

        String fieldType = (oField != null) ? oField.type : "";
        // All three info views were hidden above, so the case chosen here leaves exactly one
        // visible even on a recycled row. When no field matches, the type is empty and plain text
        // is shown.
        switch (fieldType) {

            case "checkbox":
                this.mInfoCheckboxView.setVisibility(View.VISIBLE);
                // Only the value 1 counts as checked.
                if (oField.fieldCheckboxValue == 1) {
                    this.mInfoCheckboxView.setChecked(true);
                } else {
                    this.mInfoCheckboxView.setChecked(false);
                }
                this.mInfoCheckboxView.setText(item.rendererInfoValue);
                break;

            case "rating":
                this.mInfoRatingView.setVisibility(View.VISIBLE);
                // The star count comes from the item and the filled stars from the field, in whole
                // steps. For example, a maximum of 5 with a value of 3 shows three of five stars
                // filled.
                this.mInfoRatingView.setNumStars(item.infoRating_ratingmax);
                this.mInfoRatingView.setStepSize(1.0f);
                this.mInfoRatingView.setRating(oField.fieldRatingValue);
                break;

            default:
                this.mInfoView.setVisibility(View.VISIBLE);
                this.mInfoView.setText(item.rendererInfoValue);
        }

        //Icon
        if (buildBitmapFromImageFile != null) {
            // A cancelled AsyncTask skips onPostExecute, so a slow load for the previous item
            // cannot overwrite this row's image.
            buildBitmapFromImageFile.cancel(true);
        }
        imageKey = String.valueOf(item.uid);
        // The task keeps mItem and the key as they are now, so mItem must be set before bindData runs, as
        // both adapters do.
        buildBitmapFromImageFile =  new buildBitmapFromImageFileTask().execute();


        // This passes the item's own mode flag; see setSelectionMode for when that skips the slide
        // animation.
        setSelectionMode(item.itemLock, item.isSelectionMode);
        mCheckBoxSelection.setChecked(item.isSelected);
        // The checkbox does not handle taps itself; it only mirrors isSelected.
        mCheckBoxSelection.setClickable(false);
    }

    public void setClickListener(View.OnClickListener listener) {
        mView.setOnClickListener(listener);
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        mView.setOnLongClickListener(listener);
    }

    private class buildBitmapFromImageFileTask extends AsyncTask<Void, Void, Bitmap> {

        private final String taskImageKey = imageKey;
        private final OItem taskItem = mItem;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before loading. It shows the spinner and a placeholder, or a
            // blank image for banners, so a recycled row does not show its old picture meanwhile.
            progressBar.setVisibility(View.VISIBLE);
            switch (mLayoutType) {
                case Globals.ITEMS_LISTLAYOUT_LIST:
                case Globals.ITEMS_LISTLAYOUT_GRID:
                case Globals.ITEMS_LISTLAYOUT_CARD:
                    mImageView.setImageDrawable(defaultIcon);
                    break;
                case Globals.ITEMS_LISTLAYOUT_BANNER:
                    mImageView.setImageBitmap(null);
                    break;
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            android.os.Process.setThreadPriority(29);
            // A cache hit by item uid skips the file entirely; the hit is also stored in the
            // holder's cachedBitmap field.
            cachedBitmap = MainStatic.getBitmapFromMemCache(taskImageKey);
            if (cachedBitmap != null) return cachedBitmap;
            String imagePath = null;
            for (OField oField : taskItem.oFields) {
                // The image path comes from the field whose uid matches the dataset's image field;
                // the last match wins.
                if (taskItem.dataset.rendererImageFieldUID == oField.uid) {
                    imagePath = oField.fieldImageUriValue;
                }
            }
            if (imagePath != null && !imagePath.equals("")) {
                try {
                    // The file lives under the app's database files directory, in one folder per
                    // dataset uid and a subfolder per image field uid.
                    String fileDir = Utils.getDirInternalAppDBFiles(mContext) + File.separator + taskItem.dataset.uid + File.separator + taskItem.dataset.rendererImageFieldUID;
                    String fileImageUriValue = fileDir + File.separator + imagePath;
                    File imgFile = new File(fileImageUriValue);
                    // The image is decoded to fit a square whose side is the list row height. It
                    // is then cached under the item uid, so later binds return at the cache check
                    // above.
                    int bitmapHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.list_renderer_height);
                    bitmap = Utils.decodeSampledBitmapFromFile(mContext, imgFile, bitmapHeight, bitmapHeight);
                    MainStatic.addBitmapToMemoryCache(taskImageKey, bitmap);
                    return bitmap;
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Back on the main thread, this hides the spinner and shows the bitmap with a fade, or
            // the same placeholder as before loading.
            progressBar.setVisibility(View.GONE);
            if (result != null) {
                mImageView.setImageBitmap(result);
                mImageView.startAnimation(imageViewAnim01);
            } else {
                switch (mLayoutType) {
                    case Globals.ITEMS_LISTLAYOUT_LIST:
                    case Globals.ITEMS_LISTLAYOUT_GRID:
                    case Globals.ITEMS_LISTLAYOUT_CARD:
                        mImageView.setImageDrawable(defaultIcon);
                        break;
                    case Globals.ITEMS_LISTLAYOUT_BANNER:
                        mImageView.setImageBitmap(null);
                        break;
                }
            }
        }
    }

    /**
     * Set Item animation to selection
     * @param itemLock 1 when the item is locked
     * @param isSelectionMode whether selection mode is active
     */
    public void setSelectionMode(int itemLock, boolean isSelectionMode) {
        // A locked item in selection mode gets the lock overlay and leaves the selection group as
        // it was.
        if (isSelectionMode) {
            if (itemLock == 1) {
                groupLock.setVisibility(View.VISIBLE);
            } else {
                groupLock.setVisibility(View.GONE);
                // The slide-in runs only while mItem.isSelectionMode is still false, that is, when
                // a caller turns selection on before updating the item. bindData passes the item's
                // own flag, so a bind that shows the group does not animate.
                if (mGroupSelection.getVisibility() == View.INVISIBLE) {
                    if (!mItem.isSelectionMode) {
                        mGroupSelection.startAnimation(animation_selection_in);
                    }
                    mGroupSelection.setVisibility(View.VISIBLE);
                }
            }


        } else {
            groupLock.setVisibility(View.GONE);
            if (mGroupSelection.getVisibility() == View.VISIBLE) {
                // The slide-out also needs mItem.isSelectionMode to be false. That holds when
                // bindData hides the group for an item already out of selection mode, so this exit
                // does animate.
                if (!mItem.isSelectionMode) {
                    mGroupSelection.startAnimation(animation_selection_out);
                }
                mGroupSelection.setVisibility(View.INVISIBLE);
            }


        }
    }

    @Override
    public String toString() {
        return super.toString() + " '" + mTitleView.getText() + "'";
    }

}
