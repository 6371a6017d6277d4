/*
 * Builds a one-line screen in code that shows the app name and the installed version name. It
 * takes its theme from ThemeSwitcher before the activity is created.
 */
package com.android.calculator2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import roviminteractive.materialcopy.R;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window and its views are built with
        // it.
        ThemeSwitcher.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version is left blank instead of stopping the
            // screen.
            version = "";
        }
        TextView text = new TextView(this);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, version));
        setContentView(text);
    }
}
