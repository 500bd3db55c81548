/*
 * Loads a bitmap for an ImageView off the UI thread and then shows it. doInBackground returns a
 * bitmap given to the constructor as is, or otherwise downloads and decodes the first URL passed
 * to execute. onPostExecute sets the result on the view, falls back to a resource when it is null,
 * and then either marks a pair of indicator dots or starts an animation.
 */
package com.quavador.wptalk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.quavador.wptalk.R;
import com.quavador.wptalk.anim.Rotate3d;

import java.io.InputStream;
import java.net.URL;

public class DownLoadImage extends AsyncTask<String, Void, Bitmap> {

	ImageView imageView;
	int direction;
	Context context;
	int resId;
	Bitmap bitmap;

	// 滑动指示点
	ImageView view, curView;

	public DownLoadImage(ImageView imageView, int direction, Context context,
			int resId, Bitmap bitmap, ImageView view, ImageView curView) {
		this.imageView = imageView;
		this.direction = direction;
		this.context = context;
		this.resId = resId;
		this.bitmap = bitmap;
		this.view = view;
		this.curView = curView;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		if (bitmap != null)
			return bitmap;
		if (params != null && params.length > 0) {
			String para = params[0];
			try {
				URL url = new URL(para);
				InputStream inputStream = url.openStream();
				// The stream is closed in finally even if decoding throws; a decode that fails
				// without throwing yields null, and so do any exception and empty params.
				try {
					return BitmapFactory.decodeStream(inputStream);
				} finally {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("DownLoadImage", String.valueOf(e.getMessage()));
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// With no bitmap, resId replaces the image only when it is positive, so 0 leaves the
			// current image in place.
			if (resId > 0)
				imageView.setImageResource(resId);
		}

		// When both indicator views are given, view gets the plain dot, curView gets the current
		// dot and no animation runs; otherwise the image is animated.
		if (view != null && curView != null) {
			view.setImageResource(R.drawable.feature_point);
			curView.setImageResource(R.drawable.feature_point_cur);
		} else {
			setImageAnimation();
		}
	}

	/**
	 * Starts a 1000 ms Rotate3d about the view's centre: -90 and 0 with an accelerating curve when
	 * direction is not negative, 90 and 0 with a decelerating curve otherwise; fillAfter keeps the
	 * last frame.
	 */
	private void applyRotation() {
		// Find the center of image
		final float centerX = imageView.getWidth() / 2.0f;
		final float centerY = imageView.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		Rotate3d rotation;
		if (direction >= 0) {
			rotation = new Rotate3d(-90, 0, centerX, centerY);
			rotation.setFillAfter(true);
			rotation.setDuration(1000);
			rotation.setInterpolator(new AccelerateInterpolator());
			imageView.startAnimation(rotation);
		} else {
			rotation = new Rotate3d(90, 0, centerX, centerY);
			rotation.setFillAfter(true);
			rotation.setDuration(1000);
			rotation.setInterpolator(new DecelerateInterpolator());
			imageView.startAnimation(rotation);
		}
	}

	private void setImageAnimation() {
		Animation animation;
		if (direction >= 0) {
			animation = AnimationUtils.loadAnimation(context, R.anim.hold);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setInterpolator(new AccelerateInterpolator());
			imageView.startAnimation(animation);
		} else {
			animation = AnimationUtils.loadAnimation(context, R.anim.hold);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setInterpolator(new AccelerateInterpolator());
			imageView.startAnimation(animation);
		}
	}

}
