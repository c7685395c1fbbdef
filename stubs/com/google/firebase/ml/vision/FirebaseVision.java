// Stand-in for com.google.firebase.ml.vision.FirebaseVision of Firebase ML Kit
// (com.google.firebase:firebase-ml-vision), which is not served: hands out the on-device text
// recognizer, whose work goes to Tesseract.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public class FirebaseVision {
    private static final FirebaseVision INSTANCE = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return new FirebaseVisionTextRecognizer();
    }
}
