// Stand-in for the Leonids ParticleSystem: a small own implementation. Each particle is an
// ImageView of the drawable added to the activity's content FrameLayout at the emitter's
// centre, moved outward at a random speed and angle within the set ranges, turned, pulled by
// the acceleration, faded over the second half of its life and removed when its time to live
// has passed. Speeds are in dp per millisecond, accelerations in dp per millisecond squared,
// angles in degrees (0 = right, 90 = down), rotation speed in degrees per second.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final int drawableResId;
    private final long timeToLive;
    private final float density;
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private float speedMin;
    private float speedMax;
    private int minAngle;
    private int maxAngle = 360;
    private float rotationSpeed;
    private float acceleration;
    private int accelerationAngle;
    private int alive;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableResId = drawableResId;
        this.timeToLive = timeToLive;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax,
            int minAngle, int maxAngle) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    /** Emits particlesPerSecond particles from the emitter's centre for emittingTime ms. */
    public void emit(final View emitter, int particlesPerSecond, int emittingTime) {
        final ViewGroup parent = activity.findViewById(android.R.id.content);
        if (emitter == null || parent == null || particlesPerSecond <= 0) {
            return;
        }
        long interval = 1000L / particlesPerSecond;
        long count = Math.max(1L, (long) particlesPerSecond * emittingTime / 1000L);
        for (long i = 0; i < count; i++) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    spawn(parent, emitter);
                }
            }, i * interval);
        }
    }

    private void spawn(final ViewGroup parent, View emitter) {
        if (alive >= maxParticles || activity.isFinishing()) {
            return;
        }
        // Each particle here is its own ImageView added to the content layout, whereas Leonids
        // draws all of a system's particles on one field view that it adds to the parent.
        final ImageView particle = new ImageView(activity);
        particle.setImageResource(drawableResId);
        Drawable d = particle.getDrawable();
        int w = d != null ? Math.max(d.getIntrinsicWidth(), 0) : 0;
        int h = d != null ? Math.max(d.getIntrinsicHeight(), 0) : 0;

        int[] e = new int[2];
        int[] p = new int[2];
        emitter.getLocationInWindow(e);
        parent.getLocationInWindow(p);
        final float x0 = e[0] - p[0] + emitter.getWidth() / 2f - w / 2f;
        final float y0 = e[1] - p[1] + emitter.getHeight() / 2f - h / 2f;

        float speed = (speedMin + random.nextFloat() * (speedMax - speedMin)) * density;
        double angle = Math.toRadians(minAngle + random.nextInt(maxAngle - minAngle + 1));
        final float vx = (float) (speed * Math.cos(angle));
        final float vy = (float) (speed * Math.sin(angle));
        double accAngle = Math.toRadians(accelerationAngle);
        final float ax = (float) (acceleration * density * Math.cos(accAngle));
        final float ay = (float) (acceleration * density * Math.sin(accAngle));
        final float rotation0 = random.nextInt(360);

        particle.setTranslationX(x0);
        particle.setTranslationY(y0);
        particle.setRotation(rotation0);
        parent.addView(particle, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
        alive++;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                particle.setTranslationX(x0 + vx * t + ax * t * t / 2f);
                particle.setTranslationY(y0 + vy * t + ay * t * t / 2f);
                particle.setRotation(rotation0 + rotationSpeed * t / 1000f);
                float half = timeToLive / 2f;
                // Every particle fades over the second half of its life in this stub, whereas
                // Leonids changes alpha only when setFadeOut or an alpha modifier is set and
                // otherwise keeps particles fully opaque.
                particle.setAlpha(t < half ? 1f : Math.max(0f, (timeToLive - t) / half));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean removed;

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!removed) {
                    removed = true;
                    parent.removeView(particle);
                    alive--;
                }
            }
        });
        animator.start();
    }
}
