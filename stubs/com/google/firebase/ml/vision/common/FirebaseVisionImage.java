// Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImage of Firebase ML Kit
// (com.google.firebase:firebase-ml-vision), which is not served: holds the Bitmap to recognize.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public class FirebaseVisionImage {
    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
