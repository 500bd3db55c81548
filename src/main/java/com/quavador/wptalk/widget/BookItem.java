/*
 * A vertical card for one picture book, with a cover image above a one-line title and fields that
 * hold the book's id, position and other details for the caller. Setting an image path starts a
 * background download of the cover. When it completes on the UI thread, the bytes are decoded into
 * the cover. If the download gave nothing, a bundled drawable chosen by book id is shown instead.
 * Taps and long presses are caught by the view itself and passed on to the book-level listeners
 * along with the id and index.
 */
package com.quavador.wptalk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavador.wptalk.R;
import com.quavador.wptalk.util.UnitUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 绘本
 * 
 */
public class BookItem extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * Shows the loading drawable until a download result replaces it.
	 */
	private ImageView coverImageView;
	private TextView bookTextView;
	
	private int bookIndex;
	private String bookId;
	private String bookImagePath;
	private String bookImageUrl;
	private String bookName;
	private String bookBrief;
	private double bookPrice;
	private int bookMonth;
	
	
	/**
	 * Book-level listeners, kept apart from the View listeners. A null listener means the event is
	 * ignored.
	 */
	private OnClickListener clickListener = null;
	private OnLongClickListener longClickListener = null;

	private String tag = "BookItem";
	
	public BookItem(Context context) {
		super(context);
		initParams();
	}

	public BookItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}

	private void initParams() {
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		
		// The same 25dp value serves as the top padding and also as the title's height.
		int paddingOffset = UnitUtil.dip2px(getContext(), 25);
		setPadding(0, paddingOffset, 0, 0);
		
		coverImageView = new ImageView(getContext());
		
		int imageWidth = UnitUtil.dip2px(getContext(), 130);
		int imageHeight = UnitUtil.dip2px(getContext(), 100);
		LinearLayout.LayoutParams coverLayoutParams = new LayoutParams(
				imageWidth, imageHeight);
		coverLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		coverImageView.setLayoutParams(coverLayoutParams);
		// FIT_XY stretches any cover to exactly 130 by 100 dp, ignoring its aspect ratio.
		coverImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		coverImageView.setImageResource(R.drawable.loading);
		
		addView(coverImageView);
		
		int width = UnitUtil.dip2px(getContext(), 160);
		int height = paddingOffset;
		
		bookTextView = new TextView(getContext());
		LinearLayout.LayoutParams bookTextLayoutParams = new LayoutParams(
				width, height);
		bookTextView.setLayoutParams(bookTextLayoutParams);
		bookTextView.setGravity(Gravity.CENTER);
		bookTextView.setTextColor(Color.BLACK);
		bookTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		
		addView(bookTextView);

		setClickable(true);
		// This object is a View.OnClickListener and not a BookItem.OnClickListener, so this call
		// resolves to View's own setter. The overloads declared below only store the book-level
		// listener.
		setOnClickListener(this);
		
		setLongClickable(true);
		setOnLongClickListener(this);
	}

	public int getBookIndex() {
		return bookIndex;
	}

	public void setBookIndex(int bookIndex) {
		this.bookIndex = bookIndex;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getImagePath() {
		return bookImagePath;
	}

	@SuppressLint("DefaultLocale")
	public void setImagePath(String path) {
		// Each call starts a new download. The path is appended to a fixed base address, so it
		// must be a relative name under that image folder.
		this.bookImagePath = path;
		
		ImageLoader imageLoader = new ImageLoader();
		// The callback runs after the download on the UI thread, so it can update coverImageView
		// directly.
		imageLoader.setOnImageLoad(new ImageLoaderOnLoad() {
			@Override
			public void onPostExecute(byte[] result,String bookId) {
				if (result != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
					coverImageView.setImageBitmap(bitmap);
				} else {
					// fall back to a bundled cover named after the book id
					int resId = getResources().getIdentifier("english_"+bookId.toLowerCase(), "drawable", "com.quavador.wptalk");
					// getIdentifier returns 0 when no drawable has the name, and the loading image
					// is then kept. For example, id "B01" looks up "english_b01".
					if (resId > 0) {
						coverImageView.setImageResource(resId);
					} else {
						coverImageView.setImageResource(R.drawable.loading);
					}
				}
			}
		});
		String imageUrl = "http://books.example/app/student/images/"+path;
		Log.d(tag, "imageUrl="+imageUrl);
		imageLoader.execute(imageUrl);
	}

	public String getImageUrl() {
		return bookImageUrl;
	}

	public void setImageUrl(String bookImageUrl) {
		this.bookImageUrl = bookImageUrl;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
		// The title view shows the new name at once.
		this.bookTextView.setText(bookName);
	}

	public String getBookBrief() {
		return bookBrief;
	}

	public void setBookBrief(String bookBrief) {
		this.bookBrief = bookBrief;
	}

	public double getBookPrice() {
		return bookPrice;
	}

	public void setBookPrice(double bookPrice) {
		this.bookPrice = bookPrice;
	}

	public int getBookMonth() {
		return bookMonth;
	}

	public void setBookMonth(int bookMonth) {
		this.bookMonth = bookMonth;
	}
	
	/**
	 * Stores only the book-level listener. It does not replace the internal View click listener
	 * set in initParams.
	 */
	public void setOnClickListener(OnClickListener l) {
		this.clickListener = l;
	}
	
	public void setOnLongClickListener(OnLongClickListener l) {
		longClickListener = l;
	}

	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(this, bookId, bookIndex);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (longClickListener != null) {
			longClickListener.onLongClick(this, bookId, bookIndex);
		}
		// Returning true marks the long press as consumed, so no click follows it.
		return true;
	}
	
	public interface OnClickListener {
		public void onClick(BookItem bookItem, String bookId, int index);
	}
	
	public interface OnLongClickListener {
		public void onLongClick(BookItem bookItem, String bookId, int index);
	}
	
	/**
	 * A non-static inner task, so it can read the outer bookId. That id is read when the download
	 * finishes, not when it starts, so the fallback cover uses whatever id is set at that moment.
	 */
	private class ImageLoader extends AsyncTask<String, Void, byte[]> {

		private ImageLoaderOnLoad onLoad = null;
		
		@Override
		protected byte[] doInBackground(String... params) {
			String urlString = params[0];
			try {
				URL url = new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				// The connect limit is ten seconds. A failed connection ends in an IOException,
				// which is printed, and a null result.
				conn.setConnectTimeout(10 * 1000);
				// 得到输入流
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					byte[] data = readStream(inputStream);
					inputStream.close();
					return data;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Copies in 1 KB chunks. An error partway through is printed and the bytes read so far are
		 * still returned.
		 */
		private byte[] readStream(InputStream inStream) {
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			try {
				while ((len = inStream.read(buffer)) != -1) {
					outstream.write(buffer, 0, len);
				}
				outstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return outstream.toByteArray();
		};
		
		@Override
		protected void onPostExecute(byte[] result) {
			if (onLoad != null) {
				onLoad.onPostExecute(result, bookId);
			}
			super.onPostExecute(result);
		}
		
		public void setOnImageLoad(ImageLoaderOnLoad listener) {
			this.onLoad = listener;
		}
	}
	
	public interface ImageLoaderOnLoad {
		public void onPostExecute(byte[] result, String bookId);
	}
}
