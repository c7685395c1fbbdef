/*
 * Holds the views of one dataset row in a RecyclerView and fills them from an ODataset. bindData
 * sets the title, the item count text, the row click listener and the edit button visibility
 * straight away. It then starts an AsyncTask that looks for the row image in MainStatic's memory
 * cache under the dataset uid. On a miss, the task decodes the image from the file named by
 * imageUri inside that dataset's folder in the internal DB files directory. Holders are reused for
 * other rows, so mBoundImageKey records the latest binding, and a result that arrives after the
 * holder was rebound is only cached, not shown. When no bitmap results, the row shows a
 * theme-dependent default icon or an empty image, depending on the layout type.
 */
package com.bravitra.data7.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;

import java.io.File;

public class DatasetViewHolder extends RecyclerView.ViewHolder
{
    private final static String TAG = "DatasetViewHolder";

    private Context mContext;
    public final View mView;
    public TextView mTitleView;
    public TextView mInfoView;
    public ImageView mImageView;
    public final Button mButtonEdit;
    public ODataset mDataset;

    private ProgressBar progressBar;

    // Cache key of the dataset this holder is currently bound to.
    private String mBoundImageKey;

    /**
     * One of the Globals.DATASETS_LISTLAYOUT_* values given by the creator; it only decides what
     * is shown when a dataset has no image.
     */
    private final int mLayoutType;

    //Animation
    private final Animation imageViewAnim01;

    /**
     * Looks up every child view once by id so that binds can reuse them. The fade-in animation is
     * also loaded once and replayed each time an image arrives.
     */
    public DatasetViewHolder(View view, int layoutType)
    {
        super(view);

        mContext = view.getContext();
        mView = view;
        mLayoutType = layoutType;

        //VIEW FIELDS
        mTitleView = view.findViewById(R.id.textViewRendererItemTitle);
        mInfoView = view.findViewById(R.id.textViewRendererItemInfo);
        mImageView = view.findViewById(R.id.imageViewRendererItemIcon);

        //PROGRESS BAR
        progressBar = view.findViewById(R.id.imageViewRendererItemIconProgressBar);
        // Hidden until a bind starts loading an image; onPreExecute shows it and onPostExecute of
        // the current binding hides it.
        progressBar.setVisibility(View.GONE);

        //ANIMATION
        imageViewAnim01 = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        imageViewAnim01.setDuration(Globals.ANIMATION_DELAY);

        //BUTTONS
        mButtonEdit = view.findViewById(R.id.buttonItemEdit);
    }

    /**
     * Must be called on the main thread, because it touches views and an AsyncTask has to be
     * started from the UI thread.
     */
    public void bindData(final ODataset dataset, View.OnClickListener listener)
    {
        mView.setOnClickListener(listener);

        mTitleView.setText(dataset.name);
        mInfoView.setText(dataset.totalItemsForDisplay);

        //CACHE KEY
        final String imageKey = String.valueOf(dataset.uid);
        // Recorded before the task starts so that onPostExecute can tell whether the holder was
        // rebound. Example: the holder is bound to uid 5 and then to uid 9 before the first task
        // ends. The uid 5 task then sees "9" here, caches its bitmap and leaves the views alone.
        mBoundImageKey = imageKey;

        // The image is either taken from the memory cache or decoded from the dataset's internal files directory.
        // The loading is done in an asynchronous manner using an AsyncTask.
        new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(Void... params)
            {
                //TRYING TO GET IMAGE FROM CACHE
                Bitmap bitmap = MainStatic.getBitmapFromMemCache(imageKey);
                // A cache hit returns without touching the disk.
                if (bitmap != null)
                {
                    return bitmap;
                }

                //IMAGE URI NULL
                String imageUri = dataset.imageUri;
                // Null or empty imageUri means the dataset has no image, so null is returned and
                // onPostExecute shows the fallback.
                if (imageUri == null || imageUri.equals(""))
                {
                    return null;
                }

                //IMAGE URI PRESENT
                try
                {
                    // The file path is <internal DB files dir>/<dataset uid>/<imageUri>.
                    String imageUriItemDir = Utils.getDirInternalAppDBFiles(mContext) + File.separator + dataset.uid;
                    String imageUriValueFilePath = imageUriItemDir + File.separator + imageUri;
                    File imageFile = new File(imageUriValueFilePath);

                    //DECODE IMAGE TO BITMAP
                    int resize = mContext.getResources().getDimensionPixelOffset(R.dimen.list_renderer_height);
                    Bitmap imageBitmap = Utils.decodeSampledBitmapFromFile(mContext, imageFile, resize, resize);

                    return imageBitmap;
                }
                catch (Exception ex)
                {
                    // Any exception while building the path or decoding gives null, so the row
                    // falls back to the default image instead of failing.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                if (!imageKey.equals(mBoundImageKey))
                {
                    // A stale result is still cached so that a later bind of that dataset can find
                    // it, but the views now belong to another dataset.
                    MainStatic.addBitmapToMemoryCache(imageKey, bitmap);
                    return;
                }
                progressBar.setVisibility(View.GONE);
                if (bitmap != null)
                {
                    mImageView.setImageBitmap(bitmap);
                    mImageView.startAnimation(imageViewAnim01);
                }
                else
                {
                    // Only used when no bitmap came back.
                    switch (mLayoutType)
                    {
                        case Globals.DATASETS_LISTLAYOUT_LIST:
                        case Globals.DATASETS_LISTLAYOUT_GRID:
                        case Globals.DATASETS_LISTLAYOUT_CARD:

                            // The theme preference defaults to "theme1". A value other than the
                            // two handled here sets no drawable.
                            String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
                            switch (theme)
                            {
                                case "theme1":
                                    mImageView.setImageDrawable(ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_dataset01_light, null));
                                    break;
                                case "theme2":
                                    mImageView.setImageDrawable(ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_dataset01_dark, null));
                                    break;
                            }
                            break;
                        case Globals.DATASETS_LISTLAYOUT_BANNER:
                            // Banner layouts show no placeholder icon; the image is cleared
                            // instead.
                            mImageView.setImageBitmap(null);
                            break;
                    }
                }

                //Adding it to cache
                MainStatic.addBitmapToMemoryCache(imageKey, bitmap);
            }
        }.execute();

        //If it's not editable we hide the button
        if (dataset.isEditable == false)
        {
            // Both branches set visibility on every bind, because a reused holder keeps the state
            // left by its previous dataset.
            mButtonEdit.setVisibility(View.GONE);
        }
        else
        {
            mButtonEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the listener that bindData set, since both act on mView.
     */
    public void setClickListener(View.OnClickListener listener)
    {
        mView.setOnClickListener(listener);
    }

    public void setLongClickListener(View.OnLongClickListener listener)
    {
        mView.setOnLongClickListener(listener);
    }

    @NonNull
    @Override
    public String toString()
    {
        // Adds the row title to the default ViewHolder text for easier reading in logs and
        // debugging.
        return super.toString() + " '" + mTitleView.getText() + "'";
    }
}
