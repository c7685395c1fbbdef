/*
 * Startup screen that opens the database and leads to the dataset list once storage access is
 * settled. onCreate initializes Firebase, applies the preferred theme and language, and stores the
 * preferences, application context and DBHelper in MainStatic for the rest of the app. If the
 * database cannot be opened, a fatal-error layout with an exit button is shown and nothing else is
 * scheduled. Otherwise onResume posts the logo animation after 200 ms and the permission check
 * after 2000 ms. startCheck then either finishes this activity and opens DatasetListActivity, or
 * waits for onRequestPermissionsResult to grant access or offer a retry.
 */
package com.bravitra.data7;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.bravitra.data7.utils.DBHelper;
import com.bravitra.data7.views.DatasetListActivity;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult tells requests apart
     * by permissions[0], not by these codes.
     */
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 2;

    private Animation anim01, anim02, anim03, anim04;
    private long animDuration;
    private Handler handler;
    /**
     * Gates both the rest of onCreate and onResume; while false, handler and anim01 are never
     * created, so onResume must return before touching them.
     */
    private boolean isDBCheckComplete = false;

    private Runnable startAnimationThread = new Runnable() {
        public void run() {
            startAnimation();
        }
    };

    /**
     * Set by startCheck and cleared only once storage permission is granted. While true, onResume
     * schedules nothing, so returning from the system permission dialog does not replay the
     * animation or queue a second check.
     */
    private boolean isChecking = false;
    private Runnable startCheckThread = new Runnable() {
        public void run() {
            startCheck();
        }
    };

    @Override
    public Resources.Theme getTheme() {
        // Applies the theme chosen in preferences every time the theme is requested.
        return MainStatic.getActivityAndFragmentTheme(super.getTheme());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the stored language so a configuration change does not replace the language
        // chosen in preferences.
        MainStatic.updateLocaleFromPreference(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FirebaseApp.initializeApp(this);
        // An empty builder enables no detections, so this replaces the VM policy with one that
        // checks nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        MainStatic.updateActivityTheme(MainActivity.this);
        super.onCreate(savedInstanceState);

        // Activity-private preferences; every MainStatic preference reader and writer uses this
        // one object.
        MainStatic.sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        MainStatic.context = getApplicationContext();

        // Updates both the application and activity Resources so strings loaded later from either
        // use the stored language.
        MainStatic.updateLocaleFromPreference2(getApplicationContext().getResources(), getResources());

        setContentView(R.layout.activity_main);

        // open the database
        MainStatic.dbHelper = DBHelper.getInstance(MainActivity.this);
        // A null DBHelper is treated as fatal: only the error layout and its exit button are
        // shown.
        if (MainStatic.dbHelper == null) {
            isDBCheckComplete = false;
            LinearLayout errorLayout = findViewById(R.id.layout_fatalerror);
            Button exitButton = findViewById(R.id.button_exit);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.finish();
                }
            });
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            isDBCheckComplete = true;
        }

        // Returning here leaves handler and anim01 null, which is why onResume checks the same
        // flag first.
        if (!isDBCheckComplete)
            return;

        // animation
        animDuration = 1000;

        ImageView icon_anim = (ImageView) findViewById(R.id.imageViewCompanyLogo);
        // Hidden until startAnimation so the logo does not appear before it slides in.
        icon_anim.setVisibility(View.INVISIBLE);

        anim01 = AnimationUtils.loadAnimation(icon_anim.getContext(), R.anim.slide_from_right);
        // The animation is started 200 ms after resume and then waits this 1200 ms offset, so the
        // slide begins about 1400 ms after resume; the check follows at 1000 + 1000 = 2000 ms.
        anim01.setStartOffset(animDuration + 200);

        // Setup handler for UI updates
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isDBCheckComplete)
            return;

        if (isChecking)
            return;

        // Clearing pending runs before posting keeps repeated resumes from queuing duplicate
        // animations or checks.
        handler.removeCallbacks(startAnimationThread);
        handler.removeCallbacks(startCheckThread);
        handler.postDelayed(startAnimationThread, 200);

        // Execute the tasks after the loading display
        handler.postDelayed(startCheckThread, animDuration + 1000);
    }

    private void startAnimation() {
        ImageView icon_anim = (ImageView) findViewById(R.id.imageViewCompanyLogo);
        icon_anim.setVisibility(View.VISIBLE);
        icon_anim.startAnimation(anim01);
    }

    private void startCheck() {
        // If permission is still missing, isChecking stays true and the flow continues from
        // onRequestPermissionsResult.
        isChecking = true;
        if (isStoragePermissionGranted()) {
            isChecking = false;

            // start DatasetListActivity
            startActivity();
        }
    }

    /**
     * Prompts only on API levels 23 to 29; every other level returns true at once. There, a
     * missing WRITE_EXTERNAL_STORAGE grant triggers a request and returns false, and the answer
     * arrives later in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // Android 13 and above
            return true;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {  // Android 11 to 12
            return true;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6 to 10
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        else { // Android 5.1 and below
            return true;
        }
    }

    /**
     * Same pattern for CAMERA: from API 23 a missing grant is requested and false returned; below
     * 23 the answer is always true.
     */
    public boolean isCameraPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        else { // Android 5.1 and below
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // It may sometimes be cancelled
        if (grantResults == null || grantResults.length == 0)
            return;

        // Stays empty for any other permission, so the message then starts with a space.
        String m_permission_label = "";
        // Only the first permission is examined, which matches the single-permission requests made
        // in this class.
        switch (permissions[0]) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                m_permission_label = getResources().getString(R.string.m_storage);
                break;
            case Manifest.permission.CAMERA:
                m_permission_label = getResources().getString(R.string.m_camera);
                break;
        }

        // Granted: startCheck runs again, finds the permission and moves on to the dataset list.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCheck();
        }
        else {
            // The indefinite Snackbar stays until the user acts; its retry button calls
            // startCheck, which asks for the permission again.
            Snackbar.make(
                    findViewById(R.id.imageViewAppLogo),
                    m_permission_label + " " + getResources().getString(R.string.permission_denied),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getResources().getString(R.string.try_again),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startCheck();
                                }
                            })
                    .show();
        }
    }

    /**
     * finish comes first so this screen is not kept behind the dataset list, and the fade replaces
     * the default transition.
     */
    private void startActivity() {
        finish();
        Intent intent = new Intent(this, DatasetListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

}
