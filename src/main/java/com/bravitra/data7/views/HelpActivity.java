/*
 * Shows the app help page from a local asset in a WebView. The page is picked by the language
 * preference, and the theme preference is passed to it as a query value. The toolbar's back arrow
 * and the system back both lead to actionBack, which closes this screen and opens the settings
 * screen with a fade.
 */
package com.bravitra.data7.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal", "ConstantConditions", "ResultOfMethodCallIgnored"})
public class HelpActivity extends AppCompatActivity {

    private static final String TAG = "HelpActivity";
    private Toolbar toolbar;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the language stored in preferences after a configuration change, so the app
        // locale follows the preference again.
        MainStatic.updateLocaleFromPreference(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // initialize the toolbar
        initToolBar();

        WebView webViewHelp = findViewById(R.id.webView);
        WebSettings webSettings = webViewHelp.getSettings();
        webSettings.setJavaScriptEnabled(true); // allow js
        webViewHelp.setWebChromeClient(new WebChromeClient());

        // Theme index passed to the page: theme2 gives 1, while theme1 and any unknown value give
        // 0.
        int theme=0;
        switch (MainStatic.sharedPreferences.getString("prefs_theme", "theme1")) {
            case "theme1":
                theme = 0;
                break;
            case "theme2":
                theme = 1;
                break;
        }

        String language = MainStatic.sharedPreferences.getString("prefs_language", "language_us");
        if (language == null || language.equals("")) language = "language_us";
        // Only language_fr selects the French page; language_us, language_system and any other
        // value load desc_US. Example: theme2 with language_fr loads help/desc_FR.html with the
        // query theme=1.
        switch (language) {
            case "language_us":
                language = "US";
                webViewHelp.loadUrl("file:///android_asset/help/desc_" + language + ".html?theme=" + theme );
                break;
            case "language_fr":
                language = "FR";
                webViewHelp.loadUrl("file:///android_asset/help/desc_" + language + ".html?theme=" + theme );
                break;
            case "language_system":
                language = "US";
                webViewHelp.loadUrl("file:///android_asset/help/desc_" + language + ".html?theme=" + theme );
                break;
            default:
                language = "US";
                webViewHelp.loadUrl("file:///android_asset/help/desc_" + language + ".html?theme=" + theme );
        }
    }

    @Override
    public void onBackPressed() {
        actionBack();
    }

    /**
     * Back to the settings screen
     */
    private void actionBack() {
        // finish activity and open the settings
        this.finish();
        // Because this activity is finished first, pressing back from the newly started settings
        // screen does not return here.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    public void initToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.help_activity_title));
        TextView subtitle = findViewById(R.id.toolbar_subtitle);
        subtitle.setText("");

        // The navigation arrow goes through onBackPressed, so toolbar back and system back behave
        // the same.
        toolbar.setNavigationIcon(R.drawable.ic_back01_dark);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

}
