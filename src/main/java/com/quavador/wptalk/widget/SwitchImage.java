/*
 * Cycles through a fixed number of pictures in one ImageView, with a row of dots over the image's
 * bottom edge, one per picture and the current one highlighted. initParams chooses the picture
 * source from imageSource, sets resLength, builds the dots and shows picture 0. turnImage then
 * moves position by -1, 0 or +1 with wrap-around and hands the picture and both dots to
 * DownLoadImage. A thread started on attach posts a +1 turn to the UI thread every five seconds
 * until detach interrupts it, and a horizontal fling turns one step either way.
 */
package com.quavador.wptalk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavador.wptalk.R;
import com.quavador.wptalk.util.DownLoadImage;

public class SwitchImage extends HorizontalScrollView implements
		GestureDetector.OnGestureListener, View.OnTouchListener {
	private GestureDetector mGestureDetector;
	private AnimationDrawable frameAnimation; // 图像滚动动画
	private LinearLayout pointLayout;
	private ImageView imageView;
	private String tag = "SwitchImage";
	/**
	 * Filled only when imageSource is 1.
	 */
	private String[] imageSrcs;
	/**
	 * Count of pictures and dots; the initial 2 is kept only in mode 2, since modes 1 and 3
	 * overwrite it.
	 */
	private int resLength = 2;
	/**
	 * Index of the shown picture; turnImage keeps it within 0..resLength-1 whenever resLength is
	 * positive.
	 */
	private int position = 0;
	/**
	 * Replaced on every attach and interrupted on detach, so each attach has its own timer thread.
	 */
	private Thread timerThread;

	/**
	 * 该控件支持三种方式的图片滚动<p></p>
	 * 一：imageSource=1的时候支持网络图片<br>
	 * 二：imageSource=2的时候支持本地资源文件的图片<br> 
	 * 三：imageSource=3的时候支持Frame动画
	 */
	private int imageSource = 3;

	public SwitchImage(Context context) {
		super(context);
		initParams();
	}

	public SwitchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}

	public SwitchImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initParams();
	}

	// 初始化参数
	private void initParams() {
		// 设置滚动窗口的手势监听器
		setOnTouchListener(this);
		mGestureDetector = new GestureDetector(this);

		// 对布局框架的参数设置
		RelativeLayout layout = new RelativeLayout(getContext());

		// 图像 Image 的参数
		final int imageFrameId = 100;
		imageView = new ImageView(getContext());
		// The id lets pointLayout align its bottom edge with the image inside the RelativeLayout.
		imageView.setId(imageFrameId);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(layoutParams);
		layout.addView(imageView);

		// Field initializers such as imageSource=3 have already run when the constructor calls
		// this, and nothing in the class reassigns imageSource, so this branch and the one in
		// turnImage always match.
		if (1 == imageSource) { // 网络图片的使用
			imageSrcs = getImageSrc();
			resLength = imageSrcs.length;
		} else if (2 == imageSource) { // 本地资源文件的图片使用,沿用 resLength 的初始值
		} else if (3 == imageSource) { // Frame 动画
			// The drawable must be an AnimationDrawable or the cast throws; its frame count sets
			// how many dots are built.
			imageView.setImageResource(R.drawable.flag);
			frameAnimation = (AnimationDrawable) imageView.getDrawable();
			resLength = frameAnimation.getNumberOfFrames();
		}

		// 图像小圆点的参数
		pointLayout = new LinearLayout(getContext());
		// The 30 is in pixels; with ALIGN_BOTTOM the dot row lies over the bottom 30 px of the
		// image.
		RelativeLayout.LayoutParams point_layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 30);
		point_layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageFrameId);
		point_layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pointLayout.setLayoutParams(point_layoutParams);
		pointLayout.setGravity(Gravity.CENTER);
		pointLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Dot i stands for picture i, and only dot 0 starts highlighted to match position 0.
		for (int i = 0; i < resLength; i++) {
			ImageView child_point_view = new ImageView(getContext());
			if (0 == i) {
				child_point_view.setImageResource(R.drawable.feature_point_cur);
			} else {
				child_point_view.setImageResource(R.drawable.feature_point);
			}
			pointLayout.addView(child_point_view);
		}
		layout.addView(pointLayout);
		addView(layout);

		// Shows the first picture; the timer thread runs while the widget is attached.
		turnImage(0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		timerThread = new Thread(runnable);
		timerThread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Assumes an earlier attach set timerThread. The interrupt ends the loop: a wait in
		// progress throws, and an interrupt that lands while posting leaves the flag set so the
		// next wait throws at once.
		timerThread.interrupt();
		super.onDetachedFromWindow();
	}

	// 每隔 5 秒自动翻到下一张图片
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			while (true) {
				// Inside the anonymous class, post resolves to the enclosing view's method, since
				// Runnable has none.
				synchronized (this) {
					try {
						// Waits on the Runnable's own monitor, which only serves as a 5 second
						// delay before moving forward one picture. The turn runs on the UI thread,
						// as a fling does.
						wait(5000L);
						post(turnNext);
					} catch (InterruptedException e) {
						// detached: the thread ends
						return;
					}
				}
			}
		}
	};

	private Runnable turnNext = new Runnable() {
		@Override
		public void run() {
			// Always steps forward; position and the dots change inside turnImage, on the UI
			// thread.
			turnImage(1);
		}
	};

	// 获取图片资源
	private String[] getImageSrc() {
		// Six fixed addresses; in mode 1 their count becomes resLength and turnImage indexes them
		// by position.
		return new String[] {
				"http://files.example/appstore/upload/indexFile/402881993F530FDF013F57027B19004F.jpg",
				"http://files.example/appstore/upload/indexFile/402881993F8D6CC1013F990C401C02F4.jpg",
				"http://files.example/appstore/upload/indexFile/FF8080813C957A79013C95920FDB002D.jpg",
				"http://files.example/appstore/upload/indexFile/402881993F530FDF013F5705A9370054.jpg",
				"http://files.example/appstore/upload/indexFile/402881993F530FDF013F57066A330056.jpg",
				"http://files.example/appstore/upload/indexFile/FF8080813C957A79013C9591915E002B.jpg", };
	}

	/**
	 * position+turnDiraction>size-1:position=0<br>
	 * position+turnDiraction<0:position=size-1<br>
	 * description:翻页处理方向，turnDiraction=1时position++;turnDiraction=-1时position--;
	 * turnDiraction=0时只显示当前图片
	 */
	private void turnImage(int turnDiraction) {
		Log.d(tag, "turnImage:" + turnDiraction);
		// Read before position changes, so this is the dot being left; with turnImage(0) the old
		// and new dots are the same view.
		View view = pointLayout.getChildAt(position); // 获取当前已经显示的小圆点的
		position += turnDiraction;
		// Wrap-around: with 6 pictures, 5+1=6 becomes 0 and 0-1=-1 becomes 5.
		if (position < 0) {
			position = resLength - 1;
		} else if (position > resLength - 1) {
			position = 0;
		}
		View current = pointLayout.getChildAt(position); // 获取下一个需要显示的小圆点
		ImageView oldPoint = (ImageView) view;
		ImageView newPoint = (ImageView) current;
		if (1 == imageSource) { // 用于网络图片的显示
			// Each mode passes one source, an address in mode 1, a resource id in mode 2, a bitmap
			// in mode 3, and leaves the other two as 0 or null.
			new DownLoadImage(imageView, turnDiraction, getContext(), 0, null,
					oldPoint, newPoint).execute(imageSrcs[position]);
		} else if (2 == imageSource) { // 用于本地资源文件的显示
			// Builds the name from position+1, so position 0 looks up turn_1; getIdentifier
			// returns 0 when no such drawable exists.
			int resId = getResources().getIdentifier("turn_"+(position+1),
					"drawable", "com.quavador.wptalk");
			Log.d(tag, "turnImage resIds:"+resId+" position:"+position);
			new DownLoadImage(imageView, turnDiraction, getContext(), resId, null,
					oldPoint, newPoint).execute();
		} else if (3 == imageSource) { // 用于Frame 动画
			// Each frame must be a BitmapDrawable or this cast throws.
			BitmapDrawable bitmapDrawable = (BitmapDrawable) frameAnimation
					.getFrame(position);
			Bitmap bitmap = bitmapDrawable.getBitmap();
			new DownLoadImage(imageView, turnDiraction, getContext(), 0, bitmap,
					oldPoint, newPoint).execute();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		Log.d(tag, "onWindowFocusChanged");
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.d(tag, "onDown");
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.d(tag, "onFling e1.x=" + e1.getX() + ", e2.x=" + e2.getX());
		// Only the start and end x count: a finger moving left steps back one picture, moving
		// right steps forward, equal x does nothing.
		if (e1.getX() - e2.getX() > 0) { // 图像向左翻
			turnImage(-1);
		} else if (e2.getX() - e1.getX() > 0) { // 图像向右翻
			turnImage(1);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.d(tag, "onLongPress");
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.d(tag, "onScroll e1.x=" + e1.getX() + ", e2.x=" + e2.getX());
		if (e1.getX() - e2.getX() > 0) {
		} else if (e2.getX() - e1.getX() > 0) {
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.d(tag, "onShowPress");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(tag, "onSingleTapUp");
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(tag, "onTouch");
		// Returns false for the down event, as onDown does, so that event reaches onTouchEvent.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.d(tag, "onTouchEvent");
		// Consuming every event keeps each gesture coming to this view and skips the scroll view's
		// own dragging, so pictures change only through turnImage.
		return true;
	}

}
