/*
 * Sets the view's background to each animated value cast to int, so the animator must produce
 * integer color values, such as those from an ARGB evaluator.
 */
package app.ui.screens;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Applies the animated color as the view's background
 */
public final class ColorAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public ColorAnimatorListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        view.setBackgroundColor((int) valueAnimator.getAnimatedValue());
    }
}
