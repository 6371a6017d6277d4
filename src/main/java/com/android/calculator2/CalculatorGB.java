package com.android.calculator2;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

public class CalculatorGB extends CalculatorActivity {
    private RevealColorView revealView;
    private com.a.a.a_2 currentAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        display = CalculatorHelper.display;

        revealView = new RevealColorView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, CalculatorHelper.display.getHeight() + CalculatorHelper.superText.getHeight());
        revealView.setLayoutParams(lp);
        revealView.setBackgroundResource(android.R.color.transparent);
    }

    @Override
    void resetIdleTimer() {
        if (currentAnimation != null) {
            currentAnimation.c();
        }
    }

    @Override
    void startReveal(final View source, int color, final OnTrigger trigger) {
        // The reveal starts at the center of source, converted from window coordinates into
        // revealView's own coordinates. E.g. a 100x80 button at (40, 600) with revealView at (0,
        // 0) gives (90, 640).
        int[] location = new int[2];
        source.getLocationInWindow(location);
        location[0] += source.getWidth() / 2;
        location[1] += source.getHeight() / 2;
        location[0] -= revealView.getLeft();
        location[1] -= revealView.getTop();

        com.a.a.a_2 radius = revealView.createRevealAnimator(location[0], location[1], color);
        radius.a(10L);

        com.a.a.a_2 alpha = com.a.a.i.a(revealView, "alpha", 1f, 0f);
        alpha.a(10L);
        // The trigger runs from the alpha animator's own callback, not from the set's callback.
        alpha.a(new com.a.a.b_2() {
            @Override
            public void a(com.a.a.a_2 animation) {
                trigger.onTrigger();
            }
        });

        com.a.a.c animationSet = new com.a.a.c();
        animationSet.a(radius).b(alpha);
        animationSet.a(new AccelerateDecelerateInterpolator());
        animationSet.a(new com.a.a.b_2() {
            @Override
            public void b(com.a.a.a_2 animation) {
                currentAnimation = null;
            }
        });
        this.currentAnimation = animationSet;
        animationSet.a();
    }
}
