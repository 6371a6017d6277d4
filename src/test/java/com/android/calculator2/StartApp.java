/*
 * Runs under the JUnit runner like any test but asserts nothing, so it passes whenever starting,
 * pressing and saving the screenshot don't throw; its results appear only on standard output.
 */
package com.android.calculator2;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: runs the app from StartActivity under Robolectric,
 * presses the keys named in -Dkeys (view id names, comma-separated, "long:" for a long press),
 * prints the display's text after = and the output line, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        Activity calculator = AppDriver.start();
        // The empty default skips pressing, since splitting "" would give one empty id.
        String keys = System.getProperty("keys", "");
        if (!keys.isEmpty()) {
            AppDriver.press(calculator, keys.split(","));
        }
        System.out.println("started: " + calculator.getClass().getSimpleName());
        System.out.println("display: " + DisplayMessageActivity.calculatorDisplay.getInput());
        System.out.println("output: " + AppDriver.output(calculator));
        AppDriver.screenshot(calculator, "target/screen.png");
    }
}
