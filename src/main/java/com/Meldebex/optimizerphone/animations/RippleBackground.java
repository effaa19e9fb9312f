package com.Meldebex.optimizerphone.animations;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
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
        if (ripple == null) {
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(0xFF00BCD4);
            ripple = new View(getContext());
            ripple.setBackgroundDrawable(circle);
            addView(ripple, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(1f, 0f));
        for (Animation animation : set.getAnimations()) {
            animation.setRepeatCount(Animation.INFINITE);
        }
        set.setDuration(1500);
        ripple.startAnimation(set);
    }
}
