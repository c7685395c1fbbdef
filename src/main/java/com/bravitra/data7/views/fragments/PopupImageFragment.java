/*
 * Shows one image file in a full-screen dialog with a black background. newInstance keeps only the
 * path of the given Uri, and onCreate rebuilds a Uri from that path. onViewCreated decodes the
 * file on an AsyncTask through Utils.decodeSampledBitmapFromFile, passing the screen width and
 * height, and shows a progress bar while it runs. On success the bitmap goes into the
 * TouchImageView with a fade-in; a tap on the image dismisses the dialog. onActivityCreated sizes
 * the window, paints it black and sets its animation style.
 */
package com.bravitra.data7.views.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.R;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.TouchImageView;

import java.io.File;

public class PopupImageFragment extends DialogFragment {

    private static final String TAG = "ImagePopupF";

    private static final String ARG_IMAGE_URI = "image_uri";

    /**
     * Holds only a path, with no scheme, because it is rebuilt from the stored path string.
     */
    private Uri imageUri;
    private Animation imageViewAnim01;

    private TouchImageView imageView;
    private ProgressBar progressBar;


    //=========================================================================
    // STATIC METHODS
    //=========================================================================
    /**
     * Method newInstance.
     */
    public static PopupImageFragment newInstance(Uri imageUri) {

        PopupImageFragment fragmentInstance = new PopupImageFragment();

        //Bundle
        Bundle args = new Bundle();
        // Only getPath is stored, so the scheme and authority are dropped; a file Uri with path
        // /pictures/a.jpg is kept as "/pictures/a.jpg", which doInBackground later opens as a
        // plain File.
        args.putString(ARG_IMAGE_URI, imageUri.getPath());

        fragmentInstance.setArguments(args);

        return fragmentInstance;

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

        if (getArguments() != null) {

            // Parsing a bare path gives a Uri whose getPath returns that same path.
            imageUri = Uri.parse(getArguments().getString(ARG_IMAGE_URI));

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_image_popup, container, false);

    }

    /**
     * Method onViewCreated.
     *
     * @param view View
     * @param savedInstanceState Bundle
     *
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        progressBar = view.findViewById(R.id.imageViewRendererItemIconProgressBar);
        // Hidden until the background load starts in onPreExecute.
        progressBar.setVisibility(View.GONE);

        // animation
        imageViewAnim01 = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
        // The fade-in length comes from Globals.ANIMATION_DELAY instead of the value defined in
        // the animation resource.
        imageViewAnim01.setDuration(Globals.ANIMATION_DELAY);

        // image
        imageView = (TouchImageView) view.findViewById(R.id.image);

        // A tap anywhere on the image closes the dialog.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickButtonCancel();
            }

        });

        // read file and update image view
        if (imageUri != null) {

            new AsyncTask<Void, Void, android.graphics.Bitmap>() {

                @Override
                protected void onPreExecute() {

                    super.onPreExecute();
                    progressBar.setVisibility(View.VISIBLE);

                }

                @Override
                protected android.graphics.Bitmap doInBackground(Void... params) {

                    android.graphics.Bitmap bitmap;

                    try {

                        // The file is read from the stored path, and the current screen size is
                        // passed as the target width and height for decoding.
                        File imageFile = new File(imageUri.getPath());
                        Point currentScreendimantion = Utils.getScreenSize();
                        bitmap = Utils.decodeSampledBitmapFromFile(getContext(), imageFile,
                                currentScreendimantion.x, currentScreendimantion.y);
                        return bitmap;

                    } catch (Exception e){
                        // Any failure while reading or decoding yields null, which onPostExecute
                        // treats as nothing to show.
                        return null;
                    }

                }

                @Override
                protected void onPostExecute(final android.graphics.Bitmap bitmap) {

                    // Hidden whether or not decoding succeeded.
                    progressBar.setVisibility(View.GONE);

                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        // The fade-in starts only after the bitmap is set, so it never plays on an
                        // empty view.
                        imageView.startAnimation(imageViewAnim01);
                    }

                }

            }.execute();

        }

    }

    /**
     * Method onStart.
     *
     */
    @Override
    public void onStart() {

        super.onStart();
    }

    /**
     * Method onActivityCreated.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        //data
        final Dialog dialog = getDialog();

        // getDialog is null when the fragment is not shown as a dialog, so the window settings are
        // applied only when there is one.
        if (dialog != null)
        {

            // dialog resize
            Utils.setDialogSizeFromScreen(this.getDialog(), "full_size");

            // dialog background black
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

            // Applies the ImagePopupDialogAnimation style as the window's enter and exit
            // animations.
            dialog.getWindow().getAttributes().windowAnimations = R.style.ImagePopupDialogAnimation;

        }

    }


    //=========================================================================
    // CUSTOM METHODS
    //=========================================================================
    /**
     * Method onClickButtonCancel.
     *
     */
    public void onClickButtonCancel() {

        // Called from the image tap; closes the popup.
        dismiss();

    }

}
