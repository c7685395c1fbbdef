// Stand-in for com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer of Firebase ML Kit
// (com.google.firebase:firebase-ml-vision), which is not served: runs Tesseract (tess4j over Debian's
// libtesseract and tessdata) on the image. The work is posted to the main thread, where the task's
// listeners run too (under Robolectric: when the main looper idles).
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import net.sourceforge.tess4j.Tesseract;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class FirebaseVisionTextRecognizer {
    private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

    public Task<FirebaseVisionText> processImage(final FirebaseVisionImage image) {
        final TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        TaskExecutors.MAIN_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Tesseract tesseract = new Tesseract();
                    tesseract.setDatapath(TESSDATA);
                    tesseract.setLanguage("eng+fra");
                    source.setResult(new FirebaseVisionText(tesseract.doOCR(toBufferedImage(image.getBitmap()))));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    // ARGB pixels drawn over white (transparent areas read as paper)
    private static BufferedImage toBufferedImage(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        argb.setRGB(0, 0, w, h, pixels, 0, w);
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(argb, 0, 0, Color.WHITE, null);
        g.dispose();
        return rgb;
    }
}
