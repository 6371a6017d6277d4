/*
 * A single-method callback that the reveal animation calls at the start of its fade.
 */
package com.android.calculator2;

/**
 * Told by Calculator.reveal when the reveal's colour starts to fade, the moment the display is
 * cleared.
 */
public interface AnimatorListenerWrapper {
    void onAnimationStart();
}
