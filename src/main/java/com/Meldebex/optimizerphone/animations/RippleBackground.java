/*
 * Adds one solid circle view filling this layout on the first startRippleAnimation call. It then
 * loops a scale-and-fade animation on that circle with no end.
 */
package com.Meldebex.optimizerphone.animations;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A circle that grows and fades out again and again behind the overlay's app icon.
 */
public class RippleBackground extends RelativeLayout
{
    private View ripple;

    public RippleBackground(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void startRippleAnimation()
    {
        // The ripple field prevents a second circle and animator from stacking up when the call
        // repeats. Nothing here ever stops the animation or removes the view.
        if (ripple != null) return;
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(0xFF00BCD4);
        ripple = new View(getContext());
        ripple.setBackgroundDrawable(circle);
        // The circle is added as the last child, so it draws over children already present unless
        // they have elevation. Its scaling centres on the view, the default pivot.
        addView(ripple, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Each 1.5 s cycle grows the circle from 30% to full size while alpha falls from 1 to 0,
        // so it ends invisible. It then restarts small and opaque.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(ripple,
                PropertyValuesHolder.ofFloat("scaleX", 0.3f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.3f, 1f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }
}
