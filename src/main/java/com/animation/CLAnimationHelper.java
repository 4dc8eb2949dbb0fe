package com.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides and fades views, calling an optional block when the animation ends.
 */
public class CLAnimationHelper {

    private static final int DURATION = 300;

    public interface CLAnimationDoneBlock {
        public void animDone();
    }

    // Slides the view in from the bottom of its parent.
    public void popFromBottom(View view, CLAnimationDoneBlock block) {
        run(view, new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0), View.VISIBLE, block);
    }

    // Slides the view out downwards and leaves it hidden.
    public void popAwayToBottom(View view, CLAnimationDoneBlock block) {
        run(view, new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1.0f), View.GONE, block);
    }

    public void fadeIn(View view) {
        run(view, new AlphaAnimation(0.0f, 1.0f), View.VISIBLE, null);
    }

    // Runs the given animation and leaves the view GONE.
    public void fadeOut(View view, AlphaAnimation animation) {
        run(view, animation, View.GONE, null);
    }

    private void run(final View view, Animation animation, final int endVisibility, final CLAnimationDoneBlock block) {
        if (animation.getDuration() == 0) {
            animation.setDuration(DURATION);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(endVisibility);
                if (block != null) {
                    block.animDone();
                }
            }
            public void onAnimationRepeat(Animation animation) { }
        });
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }
}
