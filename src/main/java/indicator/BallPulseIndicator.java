/*
 * Animates three pulsing dots. createAnimators makes one looping animator per dot; each writes
 * that dot's scale into the shared scales array and requests a redraw, and draw reads the array to
 * size each circle.
 */
package indicator;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import com.wang.avi.Indicator;

public class BallPulseIndicator extends Indicator {
    /**
     * Holds one scale per dot, indexed like the animators. Each starts at full size, so the dots
     * can be drawn before any animation runs.
     */
    private float[] scales = {1.0f, 1.0f, 1.0f};

    // Draws three dots in a row, 4px apart, each scaled by its current animated value.
    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Subtracts two gaps and divides the rest by three diameters. In a 100×100 area, radius =
        // 92/6 ≈ 15.33.
        float radius = (Math.min(getWidth(), getHeight()) - 8.0f) / 6.0f;
        float startX = (getWidth() / 2) - (4.0f + (2.0f * radius));
        float centerY = getHeight() / 2;
        for (int i = 0; i < 3; i++) {
            canvas.save();
            float index = i;
            // Each step moves one diameter plus one gap. With width 100 the centres land at 15.33,
            // 50 and 84.67, so the middle dot is centred.
            float x = (startX + (2.0f * radius * index)) + (index * 4.0f);
            canvas.translate(x, centerY);
            canvas.scale(scales[i], scales[i]);
            canvas.drawCircle(0.0f, 0.0f, radius, paint);
            canvas.restore();
        }
    }

    @Override
    public ArrayList<ValueAnimator> createAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        // Staggered starts make the dots pulse one after another, from left to right.
        int[] delays = {120, 240, 360};
        for (int i = 0; i < 3; i++) {
            ValueAnimator animator = ValueAnimator.ofFloat(new float[]{1.0f, 0.3f, 1.0f});
            animator.setDuration(750);
            // The pulse repeats until stopped.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setStartDelay(delays[i]);
            final int index = i;
            addUpdateListener(animator, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    BallPulseIndicator.this.scales[index] = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                    BallPulseIndicator.this.postInvalidate();
                }
            });
            animators.add(animator);
        }
        return animators;
    }
}
