/*
 * Builds its form in code: two check boxes and a number field, each seeded from the stored value
 * or its default. Apply writes all three keys in one commit and then restarts the app through
 * restartCalculator, which Themes also uses. Pressing Apply on an unchanged form stores the values
 * it was seeded with.
 */
package com.android.calculator2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import roviminteractive.materialcopy.R;

/**
 * Edits the settings Calculator.onCreate reads from "CalculatorSettings": "statusOn", "useRad" and
 * "vibDur". Apply stores them and brings the calculator back with them.
 */
public class Settings extends Activity {
    CheckBox statusOn;
    CheckBox useRad;
    EditText vibDur;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeSwitcher.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        // Declared final so the click listener below can read it.
        final SharedPreferences settings = getSharedPreferences("CalculatorSettings", MODE_PRIVATE);

        statusOn = new CheckBox(this);
        statusOn.setText(R.string.setting_status_bar);
        statusOn.setChecked(settings.getBoolean("statusOn", false));
        useRad = new CheckBox(this);
        useRad.setText(R.string.setting_radians);
        useRad.setChecked(settings.getBoolean("useRad", true));
        TextView vibLabel = new TextView(this);
        vibLabel.setText(R.string.setting_vibration);
        vibDur = new EditText(this);
        // The numeric keyboard limits typing to digits, the form that Integer.parseInt reads
        // below.
        vibDur.setInputType(InputType.TYPE_CLASS_NUMBER);
        vibDur.setText(String.valueOf(settings.getInt("vibDur", DisplayMessageActivity.defaultVibration)));
        Button apply = new Button(this);
        apply.setText(R.string.settings_apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String duration = vibDur.getText().toString();
                settings.edit()
                        .putBoolean("statusOn", statusOn.isChecked())
                        .putBoolean("useRad", useRad.isChecked())
                        .putInt("vibDur", duration.isEmpty() ? DisplayMessageActivity.defaultVibration
                                : Integer.parseInt(duration))
                        .commit();
                // The restart comes after the commit, so the new calculator reads the values just
                // written.
                restartCalculator(Settings.this);
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusOn);
        layout.addView(useRad);
        layout.addView(vibLabel);
        layout.addView(vibDur);
        layout.addView(apply);
        setContentView(layout);
    }

    /**
     * Starts the app anew from StartActivity, in place of the calculator and this screen, so the
     * calculator's onCreate applies the stored theme and settings.
     */
    static void restartCalculator(Activity activity) {
        Intent intent = new Intent(activity, StartActivity.class);
        // CLEAR_TASK removes every activity in the task, including the old calculator, before
        // StartActivity begins. It has effect only together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Finishing the caller as well also closes the screen that asked for the restart.
        activity.finish();
    }
}
