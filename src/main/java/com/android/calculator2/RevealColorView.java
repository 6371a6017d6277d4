package com.android.calculator2;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * The color reveal view used in GB calculator.
 * <p/>
 * To use the RevealColorView, create an instance and put it in your hierarchy over the view
 * you plan to reveal. It is invisible by default.
 * Once you need to begin the reveal you can call
 * {@link #createRevealAnimator(int, int, int)}
 * which gives you back an animator you can start in whatever way you please.
 */

public class RevealColorView extends ViewGroup {

    private ShapeDrawable circleDrawable;
    private View circle;

    public RevealColorView(Context context) {
        this(context, null);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor no circle is created.
        if (!isInEditMode()) {
            circle = new View(context);
            addView(circle);
            circleDrawable = new ShapeDrawable(new OvalShape());
            CompatUtils.setBackground(circle, circleDrawable);

            com.nineoldandroids.view.ViewHelper.setAlpha(this, 0f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        circle.layout(l, t, l + circle.getMeasuredWidth(), t + circle.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The circle is a quarter of the diagonal; it is scaled up by up to 8 when revealing.
        final int circleSize =
                (int) (2 * (float) Math.sqrt(width * width + height * height) / 8);

        // E.g. a 300x400 view has a 500 px diagonal, which gives a 125 px circle.
        final int size = MeasureSpec.makeMeasureSpec(circleSize, MeasureSpec.EXACTLY);
        circle.measure(size, size);
    }

    /**
     * Creates an animator which will circularly reveal a new background
     * color over the existing color.
     *
     * @param centerX X coord on the view from which we should start the reveal
     * @param centerY Y coord on the view from which we should start the reveal
     * @param newColor The color which will be revealed
     * @return The animator which will drive the reveal. Start it using one of the various animator
     * APIs
     */
    public com.nineoldandroids.animation.Animator createRevealAnimator(int centerX, int centerY, int newColor) {
        com.nineoldandroids.view.ViewHelper.setAlpha(this, 1);
        CompatUtils.setLayerType(circle, View.LAYER_TYPE_SOFTWARE);

        // Apply the color change
        circleDrawable.getPaint().setColor(newColor);

        // computeRadiusRatio is 0.5 at the center and 1 at a corner, so the scale runs from 4 to
        // 8. A 125 px circle scaled by 8 is 1000 px across, with a radius equal to the diagonal.
        // That is enough to cover the view from a corner; at the center, a scale of 4 reaches
        // every corner.
        final float maxScale = (8) * computeRadiusRatio(centerX, centerY);

        positionCircle(circle, centerX, centerY, 0f);
        final com.nineoldandroids.animation.ObjectAnimator scaleX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(circle, "scaleX", 0f, maxScale);
        final com.nineoldandroids.animation.ObjectAnimator scaleY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(circle, "scaleY", 0f, maxScale);
        final com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
        set.playTogether(scaleX, scaleY);

        set.setInterpolator(new AccelerateDecelerateInterpolator());
        return set;
    }

    private void positionCircle(View v, int centerX, int centerY, float scale) {
        // These are halves of the circle's laid-out size, and both are 0 before the first layout.
        // With a 125 px circle and center (300, 200), the values passed are 238 and 138.
        final int width = v.getWidth() / 2;
        final int height = v.getHeight() / 2;

        com.nineoldandroids.view.ViewHelper.setTranslationX(v, centerX - width);
        com.nineoldandroids.view.ViewHelper.setTranslationY(v, centerY - height);
        com.nineoldandroids.view.ViewHelper.setPivotX(v, width);
        com.nineoldandroids.view.ViewHelper.setPivotY(v, height);
        com.nineoldandroids.view.ViewHelper.setScaleX(v, scale);
        com.nineoldandroids.view.ViewHelper.setScaleY(v, scale);
    }

    private float computeRadiusRatio(int centerX, int centerY) {
        final float halfWidth = getWidth() / 2f,
                halfHeight = getHeight() / 2f;
        // This is half the diagonal, the distance from the center to any corner.
        final float maxRadius = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);

        final float xOffset = halfWidth - centerX;
        final float yOffset = halfHeight - centerY;
        final float remainingRadius = (float) Math.sqrt(xOffset * xOffset + yOffset * yOffset);

        // E.g. for a 300x400 view, a touch at (0, 0) is 250 from the center with a maximum of 250,
        // which gives 1.0. A touch at the center gives 0.5.
        return (remainingRadius / maxRadius * 0.5f + 0.5f);
    }
}
