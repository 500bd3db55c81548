/*
 * A view animation that turns the view about the vertical axis, interpolating the angle between
 * two values and pivoting around a given point, using a Camera created in initialize.
 */
package com.quavador.wptalk.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 绕Y轴的3D旋转动画，从 fromDegrees 转到 toDegrees，旋转中心为 (centerX, centerY)
 */
public class Rotate3d extends Animation {

	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private Camera camera;

	public Rotate3d(float fromDegrees, float toDegrees, float centerX, float centerY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// applyTransformation uses this Camera, which exists only once initialize has run.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in interpolatedTime: from 0 to 90 at 0.5 gives 45 degrees.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// 以 (centerX, centerY) 为中心旋转
		matrix.preTranslate(-centerX, -centerY);
		// With the preTranslate above, this moves the pivot to the origin for the camera rotation
		// and back, so the view turns around (centerX, centerY) rather than its top-left corner.
		matrix.postTranslate(centerX, centerY);
	}
}
