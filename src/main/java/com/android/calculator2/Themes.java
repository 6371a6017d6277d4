/*
 * Lists the theme names from resources. A tap sets the static index at once, stores it under
 * "theme" and restarts the app, so the calculator is rebuilt in the new theme.
 */
package com.android.calculator2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import roviminteractive.materialcopy.R;

/**
 * Lists the app's themes; the chosen one is stored under "theme" and the calculator comes back in
 * it.
 */
public class Themes extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeSwitcher.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.theme_names)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is set before the restart so that activities created right away
                // already use the new theme.
                ThemeSwitcher.sTheme = position;
                getSharedPreferences("CalculatorSettings", MODE_PRIVATE).edit().putInt("theme", position).commit();
                Settings.restartCalculator(Themes.this);
            }
        });
        setContentView(list);
    }
}
