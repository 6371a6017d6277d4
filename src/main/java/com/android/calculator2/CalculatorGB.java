/*
 * Adds a circular color reveal over the calculator display on platforms without the Lollipop
 * reveal animation. onCreate waits until the display has been laid out, then adds a
 * RevealColorView whose height is the display's plus the superText line's. reveal() starts the
 * circle at the center of the pressed view, grows it and then fades the whole reveal view out. The
 * listener is told when the fade starts. The running set is kept in currentAnimation so that
 * cancelAnimation can end it.
 */
package com.android.calculator2;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

public class CalculatorGB extends CalculatorActivity {
    private RevealColorView revealView;
    /**
     * Set only while a reveal runs; the set's end listener clears it, so cancelAnimation does
     * nothing once the animation has finished.
     */
    private com.nineoldandroids.animation.Animator currentAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        display = CalculatorHelper.display;

        revealView = new RevealColorView(this);
        revealView.setBackgroundResource(android.R.color.transparent);
        // The heights are known once the views are laid out: the reveal view is then laid over the
        // display and the output line.
        CalculatorHelper.display.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, CalculatorHelper.display.getHeight() + CalculatorHelper.superText.getHeight());
                addContentView(revealView, lp);
            }
        });
    }

    @Override
    void cancelAnimation() {
        if (currentAnimation != null) {
            // end() jumps to the final values and fires the end callbacks, so the reveal view
            // finishes transparent and currentAnimation becomes null.
            currentAnimation.end();
        }
    }

    @Override
    void reveal(final View source, int color, final AnimatorListenerWrapper listener) {
        int[] location = new int[2];
        source.getLocationInWindow(location);
        // Moves from the source's top-left corner to its center; a 100x100 button at (300, 900)
        // gives (350, 950).
        location[0] += source.getWidth() / 2;
        location[1] += source.getHeight() / 2;
        // Subtracting the reveal view's left and top turns the window point into the reveal view's
        // own coordinates, which createRevealAnimator expects.
        location[0] -= revealView.getLeft();
        location[1] -= revealView.getTop();

        com.nineoldandroids.animation.Animator radius = revealView.createRevealAnimator(location[0], location[1], color);
        radius.setDuration(10L);

        com.nineoldandroids.animation.Animator alpha = com.nineoldandroids.animation.ObjectAnimator.ofFloat(revealView, "alpha", 1f, 0f);
        alpha.setDuration(10L);
        // The listener runs from the alpha animator's own callback, not from the set's callback.
        alpha.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                listener.onAnimationStart();
            }
        });

        com.nineoldandroids.animation.AnimatorSet animationSet = new com.nineoldandroids.animation.AnimatorSet();
        // The circle grows first and the fade only starts after it, so the listener runs while the
        // color fully covers the view.
        animationSet.play(radius).before(alpha);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                // Cleared here so that a later cancelAnimation does not end a set that has already
                // finished.
                currentAnimation = null;
            }
        });
        this.currentAnimation = animationSet;
        animationSet.start();
    }
}
