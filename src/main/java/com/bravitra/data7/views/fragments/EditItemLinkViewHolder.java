/*
 * Holds and fills one row of the linked-items list: a title, one info widget chosen by the type of
 * the dataset's info field, an image, and the delete and move buttons that the adapter wires up.
 * bindData sets the texts and starts a background task that looks up the image in the shared
 * memory cache by item uid, or decodes it from the app's internal files and caches it. The holder
 * keeps only its latest task and cancels the previous one when rebound. A progress bar and a
 * fallback icon show while loading, and onItemSelected and onItemClear tint and clear the row
 * background around a drag.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchHelperViewHolder;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EditItemLinkViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    private static final String TAG = "EditFieldLinkViewH";

    private Context mContext;

    public final View mView;

    /**
     * Fixed at 0 in the constructor; it decides which placeholder branch the image task takes.
     */
    private final int mLayoutType;

    public final TextView mTitleView;
    public final TextView mInfoView;
    public CheckBox mInfoCheckboxView;
    public RatingBar mInfoRatingView;

    /**
     * Latest image task, cancelled on rebind so an earlier item's image is not shown in this row.
     */
    private AsyncTask<Void, Void, Bitmap> buildBitmapFromImageFile;
    public final ImageView mImageView;
    private ProgressBar progressBar;
    private final Animation imageViewAnim01;
    private Drawable defaultIcon;
    private Bitmap cachedBitmap;
    private String imageKey;
    private Bitmap bitmap;

    public final ImageButton mImageButtonDelete;
    public final ImageButton mImageButtonMoveOrder;

    // The bound data.
    public OItem mItem;


    public EditItemLinkViewHolder(View view) {
        super(view);
        mContext = view.getContext();
        mView = view;

        mLayoutType = 0;

        mTitleView = (TextView) view.findViewById(R.id.textViewRendererItemTitle);
        mInfoView = (TextView) view.findViewById(R.id.textViewRendererItemInfo);
        mInfoCheckboxView = (CheckBox) view.findViewById(R.id.checkBoxRendererItemInfo);
        mInfoRatingView = (RatingBar) view.findViewById(R.id.ratingBarRendererItemInfo);

        mImageView = (ImageView) view.findViewById(R.id.imageViewRendererItemIcon);
        progressBar = (ProgressBar) view.findViewById(R.id.imageViewRendererItemIconProgressBar);
        progressBar.setVisibility(View.GONE);
        imageViewAnim01 = AnimationUtils.loadAnimation(mContext,R.anim.fade_in);
        imageViewAnim01.setDuration(Globals.ANIMATION_DELAY);
        Resources resources = mImageView.getResources();

        // Default icon depends on the theme
        switch(MainStatic.sharedPreferences.getString("prefs_theme", "theme1")) {
            case "theme1":
                defaultIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_item01_light, null);
                break;
            case "theme2":
                defaultIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_item01_dark, null);
                break;
        }

        mImageButtonDelete = (ImageButton) view.findViewById(R.id.imageButtonDelete);
        mImageButtonMoveOrder = (ImageButton) view.findViewById(R.id.imageButtonMoveOrder);
    }

    public void bindData(final OItem item, View.OnClickListener onClickListener) {
        // The adapter passes null, which leaves the row itself without a click action.
        mView.setOnClickListener(onClickListener);
        mTitleView.setText(item.rendererTitleValue);

        // All three info widgets are hidden first, since a recycled holder may still show the one
        // chosen for an earlier item.
        mInfoView.setVisibility(View.GONE);
        mInfoCheckboxView.setVisibility(View.GONE);
        mInfoRatingView.setVisibility(View.GONE);

        // get info field
        OField fieldInfo = null;
        // The last field whose uid matches the dataset's info field uid wins; with no match
        // fieldType stays empty and the default text view is used.
        for(OField field : item.oFields) {
            if(field.uid==item.dataset.rendererInfoFieldUID) fieldInfo=field;
        }

        String fieldType = "";
        if(fieldInfo!=null) {
            fieldType = fieldInfo.type;
        }

        switch(fieldType) {
            case "checkbox":
                mInfoCheckboxView.setVisibility(View.VISIBLE);

                // Only a value of 1 checks the box; 0 or any other number leaves it unchecked.
                if(fieldInfo.fieldCheckboxValue ==1) mInfoCheckboxView.setChecked(true);
                else mInfoCheckboxView.setChecked(false);

                mInfoCheckboxView.setText(item.rendererInfoValue);

                break;

            case "rating":
                mInfoRatingView.setVisibility(View.VISIBLE);

                try {
                    // Reads params.rating_values.max_stars from the field's JSON, a string parsed
                    // as the star count. A missing key throws JSONException, which leaves the
                    // rating bar visible with whatever stars and rating it had before.
                    JSONObject ratingValues = fieldInfo.params.getJSONObject("params").getJSONObject("rating_values");
                    int max_stars = Integer.parseInt(ratingValues.getString("max_stars"));
                    mInfoRatingView.setNumStars(max_stars);
                    mInfoRatingView.setStepSize((float) 1.0);
                    mInfoRatingView.setRating(fieldInfo.fieldRatingValue);
                } catch(JSONException e) {}

                break;

            default:
                mInfoView.setVisibility(View.VISIBLE);
                mInfoView.setText(item.rendererInfoValue);
                break;
        }


        // The uid string is the memory cache key, so every holder showing the same item shares one
        // cached bitmap.
        imageKey = String.valueOf(item.uid);

        // cancel(false) does not interrupt a decode that is already running, but a cancelled
        // AsyncTask skips onPostExecute, so the old task cannot overwrite this item's image.
        if(buildBitmapFromImageFile!=null) buildBitmapFromImageFile.cancel(false);
        // imageKey and mItem must be set before this line, because the new task copies them in its
        // field initialisers.
        buildBitmapFromImageFile = new buildBitmapFromImageFileTask().execute();
    }

    @Override
    public String toString() {
        return super.toString() + " '" + mTitleView.getText() + "'";
    }

    /**
     * Used to update the UI on item move by drag & drop
     */
    @Override
    public void onItemSelected() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = itemView.getContext().getTheme();
        // The colour comes from the theme attribute renderer_moving_bg, so each theme sets its own
        // drag highlight.
        theme.resolveAttribute(R.attr.renderer_moving_bg, typedValue, true);
        itemView.setBackgroundColor(typedValue.data);
    }

    /**
     * Used to update the UI after item move by drag & drop
     */
    @Override
    public void onItemClear() {
        // 0 is a fully transparent colour, which removes the drag highlight.
        itemView.setBackgroundColor(0);
    }

    private class buildBitmapFromImageFileTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Copies taken when the task is created, so a later rebind that changes imageKey or mItem
         * does not change what this task loads or caches.
         */
        private final String taskImageKey = imageKey;
        private final OItem taskItem = mItem;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Runs on the UI thread before the background work, so the progress bar and
            // placeholder appear at once.
            progressBar.setVisibility(View.VISIBLE);

            // layouts 0 to 2 show the default icon, layout 3 shows only the image
            switch (mLayoutType) {
                case Globals.ITEMS_LISTLAYOUT_LIST:
                case Globals.ITEMS_LISTLAYOUT_GRID:
                case Globals.ITEMS_LISTLAYOUT_CARD:
                    mImageView.setImageDrawable(defaultIcon);
                    break;
                case Globals.ITEMS_LISTLAYOUT_BANNER:
                    mImageView.setImageBitmap(null);
                    break;
                default:
                    break;

            }
        }

        @Override
        protected Bitmap doInBackground(Void... s) {

            // low priority background thread
            android.os.Process.setThreadPriority(29);

            // A cache hit returns without touching the disk.
            cachedBitmap = MainStatic.getBitmapFromMemCache(taskImageKey);
            if(cachedBitmap!=null) return cachedBitmap;

            String imageFileName=null;
            // The file name comes from the item's field whose uid equals the dataset's image field
            // uid; the last match wins, and no match leaves it null.
            for(OField field : taskItem.oFields) {
                if(taskItem.dataset.rendererImageFieldUID==field.uid) {
                    imageFileName = field.fieldImageUriValue;
                }
            }

            // build the bitmap
            if(imageFileName != null && !imageFileName.equals("")) {
                try {
                    String imageCacheDirPath = Utils.getDirInternalAppDBFiles(mContext)+ File.separator + taskItem.dataset.uid+ File.separator + taskItem.dataset.rendererImageFieldUID;
                    String filepath = imageCacheDirPath + File.separator + imageFileName;
                    File file = new File(filepath);

                    // A square whose sides both equal the row height is passed to the sampled
                    // decode as the target width and height.
                    int widthImageView =  mContext.getResources().getDimensionPixelOffset(R.dimen.list_renderer_height);
                    int heightImageView = widthImageView;

                    bitmap = Utils.decodeSampledBitmapFromFile(mContext, file, widthImageView, heightImageView);

                    // cache the bitmap
                    MainStatic.addBitmapToMemoryCache(taskImageKey, bitmap);

                    return bitmap;
                } catch (Exception e) {
                    // Any failure while decoding or caching yields null, so onPostExecute falls
                    // back to the placeholder.
                    return null;
                }

            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(Bitmap bm) {

            progressBar.setVisibility(View.GONE);

            // A loaded bitmap fades in; null falls back to the same placeholder choice as
            // onPreExecute.
            if(bm!=null) {
                mImageView.setImageBitmap(bm);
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
                    default:
                        break;
                }
            }
        }
    }


}
