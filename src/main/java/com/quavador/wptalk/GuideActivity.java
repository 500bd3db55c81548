/*
 * Shows the first-run guide as a horizontal gallery: two images, a last page with a button, and a
 * blank sentinel page after it, plus a row of dots marking the current page. The adapter reports
 * one more item than it has entries. Both ways out, the button on the last page and selecting the
 * sentinel, store the current version code, clear the updated flag in ConfigDB and open
 * HomeActivity. The back key is ignored, so these are the only exits.
 */
package com.quavador.wptalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.util.Config;
import com.quavador.wptalk.widget.GuideGallery;

/**
 * 引导Activity
 */
public class GuideActivity extends Activity {

	private LinearLayout linearLayout;
	private GuideGallery gallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_guide);
		super.onCreate(savedInstanceState);

		gallery = (GuideGallery) findViewById(R.id.gallery1);

		linearLayout = (LinearLayout) findViewById(R.id.guideIndex);

		ImageAdapter adapter = new ImageAdapter(this);

		// Adds one dot per real page and none for the sentinel: with a count of 4 this adds 3. The
		// first dot starts as feature_point and the rest as feature_point_cur, matching how
		// onItemSelected marks the current page.
		for (int i = 0; i < adapter.getCount() - 1; i++) {
			ImageView pointView = new ImageView(this);

			if (i == 0) {
				pointView.setImageResource(R.drawable.feature_point);
			} else {
				pointView.setImageResource(R.drawable.feature_point_cur);
			}
			linearLayout.addView(pointView);
		}

		gallery.setAdapter(adapter);

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View imageView,
					int position, long id) {
			}
		});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("GuideActivity", "onItemSelected");

				// The sentinel position has no dot.
				if (position < gallery.getCount() - 1) {
					// The dot index equals the page position, because the dots were added in page
					// order.
					ImageView curPointView = (ImageView) linearLayout.getChildAt(position);

					// Every dot is reset first, so only the selected one keeps feature_point.
					for (int i = 0; i < linearLayout.getChildCount(); i++) {
						((ImageView) linearLayout.getChildAt(i))
								.setImageResource(R.drawable.feature_point_cur);
					}

					curPointView.setImageResource(R.drawable.feature_point);
				} else {
					// Landing on the sentinel ends the guide. Building its view alone does not, as
					// a drag or a layout can do that without the page being reached.
					// 首次引导则更新显示记录
					int currentVersionCode = Config.getAppVersionCode(GuideActivity.this);
					// Same completion steps as the last-page button: it saves the version code and
					// clears the updated flag that DetectActivity reads when choosing this screen.
					ConfigDB config = new ConfigDB(GuideActivity.this);
					config.setVersionCode(currentVersionCode);
					config.setUpdated(false);

					Intent intent = new Intent(GuideActivity.this,
							HomeActivity.class);
					startActivity(intent);
					// finish stops back on the home screen from returning to the guide.
					finish();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.d("GuideActivity", "onNothingSelected");
			}
		});

		// Keeps the pages beside the selected one fully opaque.
		gallery.setUnselectedAlpha(1.0f);
	}

	/**
	 * Empty override: back does nothing, so the guide can only be left through the button or the
	 * sentinel page.
	 */
	@Override
	public void onBackPressed() {
	}

	/*
	 * ImageAdapter
	 */
	class ImageAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Index 2 is a layout id, not a drawable. getView inflates it for the last page and shows
		 * the first two entries as images.
		 */
		private Integer[] imageInteger = { R.drawable.guide01,
				R.drawable.guide02, R.layout.activity_guide_lastpage };

		public ImageAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			// One more than the number of entries: with three entries, positions 0 and 1 are
			// images, 2 is the button page and 3 is the sentinel.
			return imageInteger.length + 1;
		}

		@Override
		public Object getItem(int position) {
			Log.d("GuideActivity", "getItem");

			// getItem and getItemId return null and 0 for every position; pages are told apart
			// only by position, in getView and onItemSelected.
			return null;
		}

		@Override
		public long getItemId(int position) {
			Log.d("GuideActivity", "getItemId");

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Log.d("GuideActivity", "position = " + position);

			// 判断是否为最后一页，如果是则显示跳转到APP的按钮
			if (getCount() - 2 == position) {
				// convertView is ignored, so each call builds a new page.
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout layout = (RelativeLayout) inflater.inflate(
						imageInteger[position], null);
				layout.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

				Button btn = (Button) layout.findViewById(R.id.guidebutton);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 首次引导则更新显示记录
						int currentVersionCode = Config
								.getAppVersionCode(GuideActivity.this);
						ConfigDB config = new ConfigDB(GuideActivity.this);
						config.setVersionCode(currentVersionCode);
						config.setUpdated(false);

						Intent intent = new Intent(GuideActivity.this,
								HomeActivity.class);
						startActivity(intent);
						finish();
					}
				});

				return layout;
			}

			// 最后一页之后的空白页：只生成视图，选中它时才进入APP（见 onItemSelected）
			if (getCount() - 1 == position) {
				// The sentinel is a bare coloured image view with no drawable.
				ImageView imageview = new ImageView(context);
				view = imageview;

				imageview.setBackgroundColor(0xffba0f10);
				imageview.setScaleType(ImageView.ScaleType.FIT_XY);
				imageview.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
			} else {
				ImageView imageview = new ImageView(context);
				view = imageview;

				// Reached only for positions 0 and 1, because the last page returns early and the
				// sentinel takes the branch above.
				imageview.setImageResource(imageInteger[position]);

				imageview.setScaleType(ImageView.ScaleType.FIT_XY);
				imageview.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
			}

			return view;
		}
	}
}
