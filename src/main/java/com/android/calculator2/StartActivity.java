/*
 * Entry activity that prepares shared state and then hands off to the calculator activity for the
 * platform. Before super.onCreate it loads the saved theme index into ThemeSwitcher. It starts a
 * Branch session, and a successful start begins loading reward credits and generating a short
 * share link. Both results are stored in CalculatorHelper fields from asynchronous callbacks. It
 * marks the first launch in default preferences, starts CalculatorL on Lollipop or newer and
 * CalculatorGB otherwise, and finishes itself.
 */
package com.android.calculator2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import org.json.JSONObject;

public class StartActivity extends Activity {
    private void createShareLink() {
        // The application context is passed, so the Branch instance does not hold on to this
        // short-lived activity.
        final Branch branch = Branch.getInstance(getApplicationContext());
        // The credits are loaded asynchronously and are assigned whatever the error argument
        // holds.
        branch.loadRewards(new Branch.BranchReferralStateChangedListener() {
            @Override
            public void onStateChanged(boolean changed, BranchError error) {
                // The value from branch.getCredits() is stored whenever this callback runs.
                CalculatorHelper.branchCredits = branch.getCredits();
            }
        });
        // These fields describe the shared content attached to the generated link.
        BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier("item/12345")
                .setTitle("Natural Scientific Calculator")
                .setContentDescription("Android's most intuitive calculator. Featuring a brilliant natural display.")
                .setContentImageUrl("https://i.imgur.com/2RYO2cu.png")
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

        LinkProperties linkProperties = new LinkProperties()
                .setChannel("facebook")
                .setFeature("sharing");

        Log.d("BNC", "Loading link");
        // Link generation is asynchronous, so CalculatorHelper.shareLink stays unset until this
        // callback succeeds.
        buo.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(final String url, BranchError error) {
                if (error == null) {
                    Log.d("BNC", "got my Branch link to share: " + url);
                    // shareLink receives the generated link only when no error was reported.
                    CalculatorHelper.shareLink = url;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("NSC", "StartActivity.onStart");
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return the newest launch intent
        // rather than the first one.
        this.setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme index defaults to 0 and is stored before super.onCreate runs.
        SharedPreferences prefs = getSharedPreferences("CalculatorSettings", MODE_PRIVATE);
        ThemeSwitcher.sTheme = prefs.getInt("theme", 0);

        super.onCreate(savedInstanceState);

        // The session is started with the launching intent's data URI, and its result arrives in
        // the listener below.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // On a null error the share link is created; otherwise the text from the error's
                // getMessage() is logged.
                if (error == null) {
                    createShareLink();
                } else {
                    Log.i("MyApp", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);


        Log.d("NSC", "StartActivity.onCreate");
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // A missing flag counts as true, so trialShown is set only on the first launch; the flag
        // is then saved as false with an asynchronous apply.
        if (defaultPrefs.getBoolean("firstStart", true)) {
            CalculatorHelper.trialShown = true;
            // first time task
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putBoolean("firstStart", false);
            editor.apply();
        }

        // The version check picks the calculator whose reveal animation the platform supports.
        if (CompatUtils.isLollipopOrAbove()) {
            Intent i = new Intent(this, CalculatorL.class);
            startActivity(i);
        } else {
            Intent i = new Intent(this, CalculatorGB.class);
            startActivity(i);
        }

        // Finishing removes this activity from the back stack, so pressing Back in the calculator
        // does not return here.
        finish();
    }

}
