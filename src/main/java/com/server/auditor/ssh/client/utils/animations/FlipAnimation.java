package com.server.auditor.ssh.client.utils.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips between two views in one place, such as an attach and a detach button: the one shown is
 * hidden and the other shown, and the container turns the new face in.
 */
public class FlipAnimation extends Animation {
    private final View firstView;
    private final View secondView;
    private final Camera camera = new Camera();
    private boolean flipped;
    private float centerX;
    private float centerY;

    public FlipAnimation(View firstView, View secondView) {
        this.firstView = firstView;
        this.secondView = secondView;
        setDuration(300);
    }

    /**
     * Runs when the animation is started on its container (and again by the framework on the same
     * start); the two views swap once.
     */
    @Override
    public void reset() {
        super.reset();
        if (!flipped) {
            flipped = true;
            boolean firstShown = firstView.getVisibility() == View.VISIBLE;
            firstView.setVisibility(firstShown ? View.GONE : View.VISIBLE);
            secondView.setVisibility(firstShown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(90 * (1 - interpolatedTime));
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
