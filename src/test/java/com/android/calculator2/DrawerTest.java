/*
 * Drives the started calculator under Robolectric to check its side drawer, each screen the drawer
 * opens and the confirmation shown on back. openDrawer and choose work through the static
 * DisplayMessageActivity.drawer, so they only work after AppDriver.start has built the calculator.
 * choose hands back the intent a tap started, and tests pass it to AppDriver.follow to get that
 * screen. texts and content read a laid-out screen back out. Tests that change a setting follow
 * two started activities in turn, a start screen and then a new calculator, to show the change
 * survives the restart.
 */
package com.android.calculator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Drawer labels in list order; choose looks each one up at its index plus one, so this order
     * must match the rows that follow the list's first row.
     */
    static final String[] ITEMS = {"评价应用", "分享应用", "解锁高级版", "应用设置", "切换主题", "关于应用", "发送反馈"};

    /** Long-presses sto and waits for the drawer to slide open. */
    static void openDrawer(Activity calculator) {
        AppDriver.press(calculator, "long:button_sto");
        // Each round calls computeScroll by hand to step the slide, then idles 20 ms; after 100
        // rounds (about 2 s of idle time) it returns without failing, so callers assert
        // isDrawerOpen themselves.
        for (int i = 0; i < 100 && !DisplayMessageActivity.drawer.isDrawerOpen(); i++) {
            DisplayMessageActivity.drawer.getDrawerLayout().computeScroll();
            AppDriver.idle(20);
        }
    }

    /** Opens the drawer, taps the item with that name and returns the intent it started. */
    static Intent choose(Activity calculator, String name) {
        openDrawer(calculator);
        // indexOf gives -1 for a name not in ITEMS, so position becomes 0 and the first row is
        // tapped instead of the test failing here.
        int position = java.util.Arrays.asList(ITEMS).indexOf(name) + 1;
        RecyclerView list = DisplayMessageActivity.drawer.getRecyclerView();
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is scrolled into view and the loop idled before it is looked up.
        list.scrollToPosition(position);
        AppDriver.idle(50);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppDriver.idle(50);
        // Returns null when the click started nothing; reading it also takes the intent off the
        // queue, so each call sees only its own launch.
        return shadowOf(calculator).getNextStartedActivity();
    }

    /**
     * Walks the tree depth first and appends every TextView's text, Buttons included since they
     * are TextViews; other leaf views add nothing, and the same list is returned for chaining.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The view a screen set as its content. */
    static <T extends View> T content(Activity activity, Class<T> type) {
        // The first child of the android.R.id.content frame is the root a screen passed to
        // setContentView; type.cast throws ClassCastException if that root is another kind of
        // view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return type.cast(content.getChildAt(0));
    }

    @Test
    public void longPressOnStoOpensTheDrawerWithItsItems() {
        Activity calculator = AppDriver.start();
        openDrawer(calculator);
        assertTrue(DisplayMessageActivity.drawer.isDrawerOpen());
        List<String> shown = new ArrayList<String>();
        RecyclerView list = DisplayMessageActivity.drawer.getRecyclerView();
        // Positions 0 through ITEMS.length cover the first row plus one row per item, for 8 rows
        // with 7 items.
        for (int position = 0; position <= ITEMS.length; position++) {
            list.scrollToPosition(position);
            AppDriver.idle(20);
            texts(list.findViewHolderForAdapterPosition(position).itemView, shown);
        }
        assertTrue(shown.toString(), shown.contains("科学计算器"));
        for (String item : ITEMS) {
            assertTrue(item, shown.contains(item));
        }
    }

    @Test
    public void rateShareAndFeedbackStartTheirIntents() {
        Activity calculator = AppDriver.start();
        // With no app to open the store link, rate opens nothing and the rate prompt goes on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(choose(calculator, "评价应用"));
        assertFalse(calculator.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        Intent rate = choose(calculator, "评价应用");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market", rate.getData().getScheme());
        // Only a launch that went through sets dontshowagain, so the rate prompt stops only after
        // the store link was really opened.
        assertTrue(calculator.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));

        Intent share = choose(calculator, "分享应用");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://"));

        Intent feedback = choose(calculator, "发送反馈");
        Intent email = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/email", email.getType());
        // The feedback email carries exactly one recipient address.
        assertEquals(1, email.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void settingsComeBackIntoTheCalculator() {
        Activity calculator = AppDriver.start();
        Activity settings = AppDriver.follow(choose(calculator, "应用设置"));
        // The form is read by child index: 0 and 1 are checkboxes, 3 is the text field and 4 is
        // the control that saves; child 2 is left untouched.
        ViewGroup form = content(settings, ViewGroup.class);
        ((CheckBox) form.getChildAt(0)).setChecked(true);
        ((CheckBox) form.getChildAt(1)).setChecked(false);
        ((EditText) form.getChildAt(3)).setText("120");
        // Saving writes CalculatorSettings and finishes the settings screen; the later checks read
        // back degree mode (sin 30 gives 0.5), a 120 ms vibration and no fullscreen flag.
        form.getChildAt(4).performClick();
        SharedPreferences stored = settings.getSharedPreferences("CalculatorSettings", 0);
        assertFalse(stored.getBoolean("useRad", true));
        assertTrue(settings.isFinishing());

        // Settings starts an intermediate screen, which in turn starts the calculator, so both
        // hops are followed to get the restarted calculator.
        Activity start = AppDriver.follow(shadowOf(settings).getNextStartedActivity());
        calculator = AppDriver.follow(shadowOf(start).getNextStartedActivity());
        assertEquals("0.5", EvaluationTest.result(calculator, "button_sin", "button3", "button0"));
        AppDriver.press(calculator, "button_clear");
        Vibrator vibrator = (Vibrator) calculator.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration comes from the clear press just above, with the length typed into the
        // form.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        // A zero result from the mask means FLAG_FULLSCREEN is not set on the restarted window.
        assertEquals(0, calculator.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void aChosenThemeIsAppliedAndKept() {
        Activity calculator = AppDriver.start();
        // The background before switching is kept to prove the theme change altered it.
        int darkBackground = DisplayMessageActivity.inputBackgroundColor;
        Activity themes = AppDriver.follow(choose(calculator, "切换主题"));
        ListView list = content(themes, ListView.class);
        // getView builds row 1 directly, so the click does not depend on the list having laid out
        // its rows.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Activity start = AppDriver.follow(shadowOf(themes).getNextStartedActivity());
        AppDriver.follow(shadowOf(start).getNextStartedActivity());
        assertEquals(1, themes.getSharedPreferences("CalculatorSettings", 0).getInt("theme", 0));
        assertEquals(0xFFFAFAFA, DisplayMessageActivity.inputBackgroundColor);
        assertTrue(darkBackground != DisplayMessageActivity.inputBackgroundColor);

        // Resetting the static field to 0 before a fresh start proves the theme is reloaded from
        // the stored "theme" value and not carried over in memory.
        ThemeSwitcher.sTheme = 0;
        AppDriver.start();
        assertEquals(1, ThemeSwitcher.sTheme);
        assertEquals(0xFFFAFAFA, DisplayMessageActivity.inputBackgroundColor);
    }

    @Test
    public void storeStaysUnpaidUntilTheDonationIsBought() {
        Activity calculator = AppDriver.start();
        Activity store = AppDriver.follow(choose(calculator, "解锁高级版"));
        ViewGroup page = content(store, ViewGroup.class);
        // Child 0 is the status text and child 1 the buy button; with no purchase the status reads
        // not premium and the button only shows an unavailable toast.
        assertEquals(store.getString(roviminteractive.materialcopy.R.string.store_not_premium),
                ((TextView) page.getChildAt(0)).getText().toString());
        ((Button) page.getChildAt(1)).performClick();
        assertEquals(store.getString(roviminteractive.materialcopy.R.string.store_unavailable),
                ShadowToast.getTextOfLatestToast());
        SharedPreferences settings = store.getSharedPreferences("CalculatorSettings", 0);
        assertFalse(settings.getBoolean("isPremium", false));

        // The purchase is set through a static call, so the finally block clears it even when an
        // assertion fails and later tests never see a bought donation.
        try {
            BillingProcessor.setPurchased("donation", true);
            AppDriver.start();
            // Only a fresh start checks the purchase and records isPremium in the same settings
            // file.
            assertTrue(settings.getBoolean("isPremium", false));
        } finally {
            BillingProcessor.setPurchased("donation", false);
        }
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        Activity calculator = AppDriver.start();
        Activity about = AppDriver.follow(choose(calculator, "关于应用"));
        String text = content(about, TextView.class).getText().toString();
        assertTrue(text, text.contains("科学计算器"));
        // Both the app name and the version text must appear in the about screen's single
        // TextView.
        assertTrue(text, text.contains("1.0"));
    }

    @Test
    public void backAsksBeforeLeaving() {
        Activity calculator = AppDriver.start();
        calculator.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the dialog and keeps the calculator running; the positive
        // one at 209 finishes it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(50);
        assertFalse(calculator.isFinishing());

        calculator.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        assertTrue(calculator.isFinishing());
    }
}
