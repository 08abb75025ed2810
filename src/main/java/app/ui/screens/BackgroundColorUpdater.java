/*
 * Applies each animation frame's value to the held view as its background color, so the animator
 * must produce Integer color values.
 */
package app.ui.screens;

import android.animation.ValueAnimator;
import android.view.View;

public final class BackgroundColorUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public BackgroundColorUpdater(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        this.view.setBackgroundColor((Integer) animation.getAnimatedValue());
    }
}
