// Stand-in for com.yalantis.ucrop.UCropActivity of the uCrop library (com.github.yalantis:ucrop), which is
// not served: instead of a crop screen it copies the image at UCrop.EXTRA_INPUT_URI to UCrop.EXTRA_OUTPUT_URI
// unchanged and finishes with RESULT_OK and the output Uri, as uCrop returns it.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri inputUri = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri outputUri = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (InputStream in = getContentResolver().openInputStream(inputUri);
             OutputStream out = getContentResolver().openOutputStream(outputUri)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, outputUri));
        } catch (IOException e) {
            Log.e("UCropActivity", "copy failed", e);
        }
        finish();
    }
}
