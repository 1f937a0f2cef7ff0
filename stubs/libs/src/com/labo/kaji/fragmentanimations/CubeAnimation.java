// Stand-in for fragmentanimations' CubeAnimation (com.labo.kaji:fragmentanimations): turns a view
// like a face of a rotating cube. The direction (UP 1, DOWN 2, LEFT 3, RIGHT 4) is where the cube
// turns: with LEFT the entering face comes in from the right and the exiting one leaves to the left.
package com.labo.kaji.fragmentanimations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CubeAnimation extends Animation {
    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int LEFT = 3;
    private static final int RIGHT = 4;

    private final int direction;
    private final boolean enter;
    private final Camera camera = new Camera();
    private int width;
    private int height;

    private CubeAnimation(int direction, boolean enter, long duration) {
        this.direction = direction;
        this.enter = enter;
        setDuration(duration);
    }

    public static CubeAnimation create(int direction, boolean enter, long duration) {
        return new CubeAnimation(direction, enter, duration);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The face's share of the turn still ahead (entering) or done (exiting), 0..1.
        float turned = enter ? 1f - interpolatedTime : interpolatedTime;
        // The entering face starts on the side the cube turns from; the exiting one ends on the side it turns to.
        float sign = (direction == LEFT || direction == UP) == enter ? 1f : -1f;
        boolean horizontal = direction == LEFT || direction == RIGHT;
        float size = horizontal ? width : height;
        float offset = sign * turned * size;
        float degrees = sign * turned * 90f;
        // The face hinges on the cube edge it shares with the other face.
        float pivot = sign > 0 ? 0f : size;

        Matrix matrix = t.getMatrix();
        camera.save();
        if (horizontal) {
            camera.rotateY(-degrees);
        } else {
            camera.rotateX(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();
        if (horizontal) {
            matrix.preTranslate(-pivot, -height / 2f);
            matrix.postTranslate(pivot + offset, height / 2f);
        } else {
            matrix.preTranslate(-width / 2f, -pivot);
            matrix.postTranslate(width / 2f, pivot + offset);
        }
    }
}
