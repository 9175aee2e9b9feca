package in.mellavo.guessup_emoji.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view from (fromX, fromY) to (toX, toY) along a curve bent towards (arcX, arcY),
 * all in pixels relative to the view's place.
 */
public class ArcTranslateAnimation extends Animation {
    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;
    private final float arcX;
    private final float arcY;

    public ArcTranslateAnimation(float fromX, float toX, float fromY, float toY, float arcX, float arcY) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
        this.arcX = arcX;
        this.arcY = arcY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A quadratic Bezier curve with (arcX, arcY) as its control point.
        float rest = 1 - interpolatedTime;
        float x = rest * rest * fromX + 2 * rest * interpolatedTime * arcX + interpolatedTime * interpolatedTime * toX;
        float y = rest * rest * fromY + 2 * rest * interpolatedTime * arcY + interpolatedTime * interpolatedTime * toY;
        t.getMatrix().setTranslate(x, y);
    }
}
