/*
 * Runs the color reveal on Lollipop and newer using the platform circular reveal. reveal() builds
 * a temporary colored View in the window's decor overlay that spans from the window top to the
 * bottom of the superText line. It grows that view as a circle from the pressed view's center,
 * then fades it out, telling the listener when the fade begins. When the set ends, the view is
 * removed from the overlay. currentAnimator tracks the set so cancelAnimation can end it early.
 */
package com.android.calculator2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroupOverlay;
import android.view.animation.AccelerateDecelerateInterpolator;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CalculatorL extends CalculatorActivity {
    /**
     * Holds the running reveal set; it is cleared in the set's end listener, so it is non-null
     * only while a reveal is in progress.
     */
    private Animator currentAnimator;

    @Override
    void cancelAnimation() {
        if (currentAnimator != null) {
            // end() fires the set's end listener, so the temporary overlay view is removed at once
            // rather than left on screen.
            currentAnimator.end();
        }
    }


    @Override
    public void reveal(final View source, int color, final AnimatorListenerWrapper listener) {
        // The decor view's overlay draws above all window content without changing the layout, so
        // the reveal view needs no layout params.
        final ViewGroupOverlay overlay =
                (ViewGroupOverlay) getWindow().getDecorView().getOverlay();

        Rect displayBounds = new Rect();
        Rect superTextBounds = new Rect();

        CalculatorHelper.display.getGlobalVisibleRect(displayBounds);
        CalculatorHelper.superText.getGlobalVisibleRect(superTextBounds);

        // Stretching the display rectangle down to the bottom of superText makes one rectangle
        // that covers both the display and the output line.
        displayBounds.bottom = superTextBounds.bottom;

        final View revealView = new View(this);
        // Bounds are set by hand because overlay children are never laid out; the top stays 0, so
        // the view spans from the window top to the superText bottom.
        revealView.setBottom(displayBounds.bottom);
        revealView.setLeft(0);
        revealView.setRight(displayBounds.right);
        revealView.setBackgroundColor(color);
        overlay.add(revealView);

        int[] location = new int[2];
        source.getLocationInWindow(location);
        location[0] += source.getWidth() / 2;
        location[1] += source.getHeight() / 2;
        // With left and top both 0, the center stays in window coordinates; a 120x120 key at (600,
        // 1400) gives (660, 1460).
        location[0] -= revealView.getLeft();
        location[1] -= revealView.getTop();
        // The radius is the larger of the distances from the center to the top-left and top-right
        // corners. With right 1080 and center (200, 500), these are about 538.5 and 1012.1, so
        // 1012.1 is used.
        float finalRadius = (float) Math.max(
                Math.sqrt(Math.pow(revealView.getLeft() - location[0], 2)
                        + Math.pow(revealView.getTop() - location[1], 2)),
                Math.sqrt(Math.pow(revealView.getRight() - location[0], 2)
                        + Math.pow(revealView.getTop() - location[1], 2)));
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                revealView, location[0], location[1], 0f, finalRadius);
        circularReveal.setDuration(250L);

        // With only one value given, the fade runs from the view's current alpha, which is 1, down
        // to 0.
        Animator fadeOut = ObjectAnimator.ofFloat(revealView, View.ALPHA, 0f);
        // The fade length comes from the platform's medium animation time, while the reveal uses a
        // fixed 250 ms.
        fadeOut.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        fadeOut.addListener(new AnimatorListenerAdapter() {
            // The fade starts only after the reveal ends, so the listener runs while the area is
            // fully colored.
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }
        });

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(circularReveal).before(fadeOut);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the view here keeps each reveal from leaving another opaque view in the
                // overlay.
                overlay.remove(revealView);
                currentAnimator = null;
            }
        });
        this.currentAnimator = animationSet;
        animationSet.start();
    }
}
