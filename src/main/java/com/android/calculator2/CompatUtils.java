/*
 * Puts three platform calls behind SDK_INT checks so that callers need no version tests. They are
 * a Lollipop query, the background setter that changed name in Jelly Bean, and layer types, which
 * exist only from Honeycomb on.
 */
package com.android.calculator2;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls that differ between platform versions.
 */
public class CompatUtils {

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Sets the view's layer type (1 is software) where the platform has layers.
     */
    public static void setLayerType(View view, int layerType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On earlier versions nothing is called, and the view keeps its default drawing.
            view.setLayerType(layerType, null);
        }
    }
}
