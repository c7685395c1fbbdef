package com.bravitra.data7.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.IDao;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;

import java.io.File;

/**
 * ==== SearchItemViewHolder ====
 * This viewholder represents a line (an OItem or an ODataset header) in the RecyclerView of SearchListActivity.
 * There is no interaction between the layout and DB.
 *
 */
//this class is inflated by RecyclerAdapter onCreateViewHolder
public class SearchItemViewHolder extends RecyclerView.ViewHolder
{
    // ==== CONST ====
    private static final String TAG="SearchItemVH";


    // ==== VAR ====
    // The object represented by this line
    public OItem mItem;
    public ODataset mDataset;
    public IDao mIDAO;

    // Identify the visible items in layout
    public final View mView; //the view (renderer) of this row
    private Context mContext;

    // Header
    private TextView mTitleViewHeader;
    private TextView mInfoViewHeader;
    private ImageView mImageViewHeader;
    private Button mButtonEdit;
    private ProgressBar progressBarHeader;

    // Renderer
    private TextView mTitleView;
    private TextView mInfoView;
    public CheckBox mInfoCheckboxView;
    public RatingBar mInfoRatingView;
    private ImageView mImageView;
    private ProgressBar progressBar;
    private FrameLayout mGroupSelection;
    private FrameLayout groupLock;

    // Misc
    private final Animation imageViewAnim01;



    // ==== CONSTRUCTOR ====
    public SearchItemViewHolder(View view) {
        super(view);

        // This context is also used by the background tasks for resources and image file paths.
        mContext = view.getContext();

        // Main view
        mView = view; //save a copy here

        // Header (datasets)
        mTitleViewHeader = (TextView) view.findViewById(R.id.textViewRendererItemTitle); //the title element of renderer_layout
        mInfoViewHeader = (TextView) view.findViewById(R.id.textViewRendererItemInfo); //the info element of renderer_layout
        mImageViewHeader = (ImageView) view.findViewById(R.id.imageViewRendererItemIcon); //the icon element of renderer_layout
        mButtonEdit= (Button) view.findViewById(R.id.buttonItemEdit);
        // Null checks are needed because the button and the groups below may be absent, depending
        // on which layout was inflated.
        if(mButtonEdit!=null) mButtonEdit.setVisibility(View.INVISIBLE);
        progressBarHeader = (ProgressBar) view.findViewById(R.id.imageViewRendererItemIconProgressBar); //the progress bar for loading the actual thumbnail

        // Renderer (item)
        mTitleView = (TextView) view.findViewById(R.id.textViewRendererItemTitle); //the title element of renderer_layout
        // These use the same IDs as the header fields, so mTitleView and mTitleViewHeader (and the
        // info and icon views and progress bars) are the same widgets in whichever layout was
        // inflated.
        mInfoView = (TextView) view.findViewById(R.id.textViewRendererItemInfo); //the info element of renderer_layout
        mInfoCheckboxView = (CheckBox) view.findViewById(R.id.checkBoxRendererItemInfo);
        mInfoRatingView = (RatingBar) view.findViewById(R.id.ratingBarRendererItemInfo);
        mImageView = (ImageView) view.findViewById(R.id.imageViewRendererItemIcon); //the icon element of renderer_layout
        progressBar = (ProgressBar) view.findViewById(R.id.imageViewRendererItemIconProgressBar); //the progress bar for loading the actual thumbnail
        mGroupSelection = (FrameLayout) view.findViewById(R.id.groupSelection);
        if(mGroupSelection!=null) mGroupSelection.setVisibility(View.GONE);
        groupLock = (FrameLayout) view.findViewById(R.id.groupLock);
        // Selection and lock groups are always hidden in search results.
        if(groupLock!=null) groupLock.setVisibility(View.GONE);

        // Misc
        imageViewAnim01 = AnimationUtils.loadAnimation(mContext, R.anim.fade_in); /* load a generic animation */
        // One animation instance is shared by the item and dataset image fade-ins.
        imageViewAnim01.setDuration(Globals.ANIMATION_DELAY); //set up timing
    }


    // ==== LAYOUT BIND ====
    public void bindDataItem(OItem mItem, View.OnClickListener mOnClickListener)
    {
        //link layout to listener
        mView.setOnClickListener(mOnClickListener);

        //set title and info
        mTitleView.setText(mItem.rendererTitleValue);
        // All three info widgets are hidden first because holders are reused across rows; the
        // switch below shows exactly one.
        mInfoView.setVisibility(View.GONE);
        mInfoCheckboxView.setVisibility(View.GONE);
        mInfoRatingView.setVisibility(View.GONE);

        //-> get associated layout. Look for a field matching that ID
        OField mInfoField = null;
        // If several fields share the UID, the last one wins. If none matches, mInfoField stays
        // null.
        for(OField mField : mItem.oFields) {
            if (mField.uid == mItem.dataset.rendererInfoFieldUID) {
                mInfoField = mField;
            }
        }
        //-> set layout according to field type
        String mInfoFieldType = "";
        // A null field yields "", which falls to the default text branch, so the rating and
        // checkbox branches always have a non-null mInfoField.
        if(mInfoField!=null) mInfoFieldType = mInfoField.type;
        switch(mInfoFieldType){
            default:
                mInfoView.setVisibility(View.VISIBLE); //textview default
                mInfoView.setText(mItem.rendererInfoValue);
                break;

            case "rating":
                mInfoRatingView.setVisibility(View.VISIBLE);
                mInfoRatingView.setNumStars(mItem.infoRating_ratingmax);
                // The star count comes from the item's rating maximum, and step 1 snaps the
                // display to whole stars.
                mInfoRatingView.setStepSize(1);
                mInfoRatingView.setRating(mInfoField.fieldRatingValue);
                break;

            case "checkbox":
                mInfoCheckboxView.setVisibility(View.VISIBLE);
                // Only a stored value of 1 counts as checked; every other value shows unchecked.
                if(mInfoField.fieldCheckboxValue==1) mInfoCheckboxView.setChecked(true);
                else mInfoCheckboxView.setChecked(false);
                mInfoCheckboxView.setText(mItem.rendererInfoValue);
                break;
        }

        //image
        final String imageKey = String.valueOf(mItem.uid);
        new AsyncTask<Void,Void,Bitmap>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(Void... strings) {
                // The memory cache is checked on the worker thread before any file access.
                final Bitmap mBitmapHit = MainStatic.getBitmapFromMemCache(imageKey);
                if (mBitmapHit != null) return mBitmapHit; //fetch from cache

                //-> it's not cached, need load it up (from the item this task was started for)
                OItem mHolderItem = mItem;
                String mImageUri = null;
                for(OField mField : mHolderItem.oFields) {
                    if (mHolderItem.dataset.rendererImageFieldUID == mField.uid) {
                        mImageUri = mField.fieldImageUriValue;
                    }
                }
                if (mImageUri != null && !mImageUri.equals("")) {
                    try {
                        // The image path is <db files dir>/<dataset uid>/<image field uid>/<image
                        // uri>, for example dataset 3, field 7 and "a.jpg" give .../3/7/a.jpg.
                        String mDirPath = Utils.getDirInternalAppDBFiles(mContext) + File.separator + mHolderItem.dataset.uid + File.separator + mHolderItem.dataset.rendererImageFieldUID;
                        String mImagePath = mDirPath + File.separator + mImageUri;
                        File mFile = new File(mImagePath);
                        // The bitmap is decoded against a square bound of the row height.
                        int mImageHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.list_renderer_height);
                        return Utils.decodeSampledBitmapFromFile(mContext, mFile, mImageHeight, mImageHeight);
                    }catch(Exception e){
                        // Any file or decode error returns null, which shows the theme placeholder
                        // instead.
                        return null;
                    }
                } else return null;
            }

            @Override
            protected void onPostExecute(Bitmap mBitmap) {
                if (mItem != SearchItemViewHolder.this.mItem) return; // the row shows another item now
                progressBar.setVisibility(View.GONE);

                if (mBitmap != null) {
                    //-> put it in Dmem
                    MainStatic.addBitmapToMemoryCache(imageKey, mBitmap);

                    //-> put in screen
                    mImageView.setImageBitmap(mBitmap);
                    mImageView.startAnimation(imageViewAnim01);
                } else {
                    // The placeholder is set only for theme1 and theme2; any other stored theme
                    // leaves the image view as it was.
                    switch (MainStatic.sharedPreferences.getString("prefs_theme", "theme1")) {
                        case "theme1":
                            mImageView.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_item01_light, null));
                            break;
                        case "theme2":
                            mImageView.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_item01_dark, null));
                            break;
                    }
                }

                //-> put it in internal cache
                MainStatic.addBitmapToMemoryCache(imageKey, mBitmap);
            }
        }.execute();
    }

    public void bindDataDataset(ODataset mDataset, View.OnClickListener mOnClickListener)
    {
        //link layout to listener
        mView.setOnClickListener(mOnClickListener);

        //set title and info
        mTitleViewHeader.setText(mDataset.name);
        // Dataset headers never show info text; it is cleared because the widget may hold a
        // previous row's text.
        mInfoViewHeader.setText("");

        //image
        final String imageKey = String.valueOf(mDataset.uid);
        new AsyncTask<String,Void,Bitmap>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBarHeader.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                final Bitmap mBitmapHit = MainStatic.getBitmapFromMemCache(imageKey);
                if (mBitmapHit != null) return mBitmapHit; //fetch from cache

                //-> it's not cached, need load it up (from the dataset this task was started for)
                ODataset mHolderDataset = mDataset;
                String mImageUri = mHolderDataset.imageUri;
                if (mImageUri != null && !mImageUri.equals("")) {
                    try {
                        // The dataset image path is <db files dir>/<dataset uid>/<image uri>, with
                        // no field folder unlike item images.
                        String mDirPath = Utils.getDirInternalAppDBFiles(mContext) + File.separator + mHolderDataset.uid;
                        String mImagePath = mDirPath + File.separator + mImageUri;
                        File mFile = new File(mImagePath);
                        int mImageHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.list_renderer_height);
                        return Utils.decodeSampledBitmapFromFile(mContext, mFile, mImageHeight, mImageHeight);
                    }catch(Exception e){
                        return null;
                    }
                } else return null;
            }

            @Override
            protected void onPostExecute(Bitmap mBitmap) {
                if (mDataset != SearchItemViewHolder.this.mDataset) return; // the row shows another dataset now
                progressBarHeader.setVisibility(View.GONE);

                if (mBitmap != null) {
                    mImageViewHeader.setImageBitmap(mBitmap);
                    mImageViewHeader.startAnimation(imageViewAnim01);
                } else {
                    switch (MainStatic.sharedPreferences.getString("prefs_theme", "theme1")) {
                        case "theme1":
                            mImageViewHeader.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_dataset01_light, null));
                            break;
                        case "theme2":
                            mImageViewHeader.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_dataset01_dark, null));
                            break;
                    }
                }

                //-> put it in Dmem/internal cache
                MainStatic.addBitmapToMemoryCache(imageKey, mBitmap);
            }
        }.execute();

        //background
        TypedValue mTypedValue = new TypedValue();
        // This resolves the theme attribute with references followed, so mTypedValue.data holds
        // the final color value.
        mContext.getTheme().resolveAttribute(R.attr.search_header01_bg, mTypedValue, true);
        mView.setBackgroundColor(mTypedValue.data);
    }

    @Override
    public String toString() {
        // mTitleView is the same widget as the header title, so this also works for dataset rows.
        return super.toString() + " '" + mTitleView.getText() + "'"; //human readable form
    }
}
