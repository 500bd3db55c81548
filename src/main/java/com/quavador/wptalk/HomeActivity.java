/*
 * Builds the app's home screen: a title bar with a centred logo, an auto-starting two-image banner
 * with page-indicator dots, and a two-column grid of course books. The course list comes from a
 * local JSON cache when one exists; it is fetched over HTTP only when the cache is empty and the
 * network is up, and a successful fetch is rendered and then cached. An update check runs on every
 * launch that has a network. When the server reports a higher version, UpdateManager downloads the
 * APK. Tapping a book opens BookSimpleActivity with its bookId.
 */
package com.quavador.wptalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.quavador.wptalk.bean.BookArray;
import com.quavador.wptalk.bean.BookObject;
import com.quavador.wptalk.common.Constants;
import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.database.CourseListDB;
import com.quavador.wptalk.http.HttpCourseList;
import com.quavador.wptalk.http.HttpGetLatestVersion;
import com.quavador.wptalk.util.Config;
import com.quavador.wptalk.util.UnitUtil;
import com.quavador.wptalk.widget.BookItem;
import com.quavador.wptalk.widget.FlingGallery;
import com.umeng.analytics.MobclickAgent;
import com.winupon.andframe.bigapple.utils.Validators;
import com.winupon.andframe.bigapple.utils.update.UpdateManager;
import com.winupon.andframe.bigapple.utils.update.helper.UpdateConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * pageNumber is the banner page whose indicator dot is highlighted. It starts at 0 to match the
 * first dot drawn as current.
 */
public class HomeActivity extends BaseActivity {
    private LinearLayout flashSwitchImage;
    private TableLayout homeTableLayout;
    private LinearLayout switchImageLayout;
    private CourseListDB courseList;
    private ProgressDialog loadingDialog = null;
    private BookArray bookArr = null;

    private String tag = "HomeActivity";


    private int pageNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout already exists when the
        // base class's onCreate runs.
        setContentView(R.layout.activity_home);
        super.onCreate(savedInstanceState);

        //初始化参数
        initParams();
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_tip)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        exitApp();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    private void initParams() {
        titleTopTextView.setText(R.string.english_name);
        backTopButton.setVisibility(View.INVISIBLE);

        // The logo is drawn as the title's left compound drawable, and its bounds shift it right.
        // If the display width can't be read, dw stays 0 and the fixed offset of 100 px is used.
        Drawable drawable = getResources().getDrawable(R.drawable.logo);
        int dw = 0;
        try {
            dw = this.getDisplayWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int padding = UnitUtil.dip2px(this, 50);
        int logoLeft = 100;
        if (dw != 0)
            logoLeft = dw/2 - padding - drawable.getMinimumWidth()-60;

        drawable.setBounds(logoLeft, 0, logoLeft + drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        titleTopTextView.setCompoundDrawables(drawable, null, null, null);

        flashSwitchImage = (LinearLayout) findViewById(R.id.flashSwitchImage);
        if (dw != 0) {
            ViewGroup.LayoutParams lp = flashSwitchImage.getLayoutParams();
            // Keeps the banner at a 480:200 aspect ratio, with +0.5 rounding to the nearest pixel.
            // For example, dw = 720 gives 300.5, which becomes 300 px.
            lp.height = (int) (dw / 480.0f * 200.0f + 0.5);
            flashSwitchImage.setLayoutParams(lp);
        }

        FlingGallery gallery = new FlingGallery(this) {

            @Override
            public void setCurrentPageNumber(int position) {
                if (pageNumber != position) {
                    ImageView prePoint = (ImageView) switchImageLayout
                            .getChildAt(pageNumber);
                    ImageView curPoint = (ImageView) switchImageLayout
                            .getChildAt(position);
                    pageNumber = position;

                    if (prePoint != null && curPoint != null) {
                        prePoint.setImageResource(R.drawable.feature_point);
                        curPoint.setImageResource(R.drawable.feature_point_cur);
                    }
                }
            }
        };


        gallery.setBaseAdapter(new BaseAdapter() {

            private final int imgs[] = { R.drawable.turn_1,
                    R.drawable.turn_2 };

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = new ImageView(HomeActivity.this);
                imageView.setImageResource(imgs[position]);
                imageView.setBackgroundResource(android.R.color.transparent);
                return imageView;
            }

            @Override
            public long getItemId(int position) {
                // Each item's id is its drawable resource id, not its position.
                return imgs[position];
            }

            @Override
            public Object getItem(int position) {
                return imgs[position];
            }

            @Override
            public int getCount() {
                return imgs.length;
            }

        });
        gallery.setAutoStart(true);

        switchImageLayout = new LinearLayout(this);
        // The dot strip is 30 px tall and pinned to the bottom of the banner. It holds one dot per
        // adapter item, so the dot count follows imgs.length.
        RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30);
        rLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        switchImageLayout.setLayoutParams(rLp);
        switchImageLayout.setGravity(Gravity.CENTER);
        switchImageLayout.setOrientation(LinearLayout.HORIZONTAL);


        for (int i = 0; i < gallery.getBaseAdapter().getCount(); i++) {
            ImageView point = new ImageView(this);
            if (i == 0) {
                point.setImageResource(R.drawable.feature_point_cur);
            } else {
                point.setImageResource(R.drawable.feature_point);
            }
            switchImageLayout.addView(point);
        }
        gallery.addView(switchImageLayout);
        flashSwitchImage.addView(gallery);



        //获取线上数据
        homeTableLayout = (TableLayout) findViewById(R.id.homeTableLayout);
        courseList = new CourseListDB(this);
        String jsonCourseList = courseList.getCourseList();
        // A non-empty cache is parsed. If it is not valid JSON, bookArr stays null and an untitled
        // error dialog (title -1) is shown instead of the grid.
        if (!Validators.isEmpty(jsonCourseList)) {
            try {
                JSONArray courseArr = new JSONArray(jsonCourseList);
                bookArr = new BookArray(courseArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (bookArr != null) {
                setBookData(bookArr);
            } else {
                showCourseErrorDialog(-1, R.string.error_course_message);
            }

        }

        // With no network, nothing is fetched and only cached books, if any, are shown. With a
        // network, the course list is still fetched only when the cache is empty, so an existing
        // cache is not refreshed here.
        boolean isNetWorkOk = isNetworkStateNormal(this);
        if (isNetWorkOk) {
            getLatestVersion();
            //如果本地没有缓存，则获取
            if (Validators.isEmpty(jsonCourseList)) {
                getCourseList();
            }
        }
    }

    private void getCourseList() {
        // Shows a blocking loading dialog while the request runs. The result is cached only after
        // it has parsed and rendered without an exception. On any failure, including a null or
        // non-array result, an error dialog is shown and nothing is stored.
        Log.d(tag, "getCourseList");
        final HttpCourseList courseListAjax = new HttpCourseList();
        courseListAjax
                .setOnTaskExecute(new HttpCourseList.OnTaskExecute() {
                    @Override
                    public void onPreExecute() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onPostExecute(String result) {
                        hideLoadingDialog();
                        try {
                            JSONArray courseArr = new JSONArray(result);
                            bookArr = new BookArray(courseArr);
                            setBookData(bookArr);
                            courseList.setCourseList(result);

                        } catch (Exception e) {
                            showCourseErrorDialog(-1,
                                    R.string.error_course_message);
                            e.printStackTrace();
                        }
                    }
                });
        courseListAjax.execute();
    }

    public void setBookData(BookArray  courseArr) {
        // Rebuilds the grid from scratch; removeAllViews makes repeated calls replace the old rows
        // rather than append to them.
        this.bookArr = courseArr;

        homeTableLayout.removeAllViews();
        for (int i=0; i<bookArr.length(); ++i) {
            final BookObject course = bookArr.getBook(i);
            Log.d(tag, String.format("bookId=%s, bookName=%s", course.getBookId(), course.getBookName()));

            final BookItem bookItem = new BookItem(this);
            bookItem.setBookIndex(i);
            bookItem.setBookId(course.getBookId());
            bookItem.setImagePath(course.getImageUrl());
            bookItem.setOnClickListener(new BookItem.OnClickListener() {
                @Override
                public void onClick(BookItem v, String bookId, int bookIndex) {
                    // Taps do nothing without a network. Otherwise an analytics event carrying the
                    // bookId is logged before navigating.
                    if (isNetworkStateNormal(HomeActivity.this)) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("bookId", bookId);
                        MobclickAgent.onEvent(HomeActivity.this, "to_ware_simple", map);

                        Log.d(tag, "button clicked, bookId=" + bookId);
                        gotoBookSimpleActivity(bookId);
                    }
                }
            });


            // Books fill rows two at a time: an even index opens a new TableRow and the next odd
            // index joins it. For example, 5 books give row indexes 0,0,1,1,2, so 3 rows with the
            // last holding one book.
            int childIndex = i / 2;

            Log.d(tag, "childIndex: " + childIndex);
            if (i%2 == 0) {
                TableRow tableRow = new TableRow(this);
                TableLayout.LayoutParams lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(lp);

                homeTableLayout.addView(tableRow);
            }

            TableRow tableRow = (TableRow) homeTableLayout.getChildAt(childIndex);
            tableRow.addView(bookItem);
        }
    }


    private void gotoBookSimpleActivity(String bookId) {
        // The detail screen identifies the book only by the "bookId" extra.
        Intent intent = new Intent(this, BookSimpleActivity.class);
        intent.putExtra("bookId", bookId);
        startActivity(intent);
    }


    private void showCourseErrorDialog(int titleId, int messageId) {
        // The dialog cannot be dismissed by back or outside touch; its OK button just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(messageId).setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // -1 means no title, which is how every call in this screen uses it.
        if (titleId != -1) {
            builder.setTitle(titleId);
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showLoadingDialog() {
        // The null guard stops a second dialog from stacking if this is called while one is
        // showing. hideLoadingDialog resets the field, so the next call creates a fresh dialog.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(getString(R.string.now_loading_courses));
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    private void getLatestVersion() {
        final HttpGetLatestVersion versionAjax = new HttpGetLatestVersion();

        versionAjax.setOnTaskExecute(new HttpGetLatestVersion.OnTaskExecute() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(String result) {
                try {
                    // A missing "version" or "apkUrl" key, or a non-JSON result, throws
                    // JSONException, which is logged and skips the update.
                    JSONObject jsonObject = new JSONObject(result);
                    String version = jsonObject.getString("version");
                    String appVersion = Config.getAppVersion(HomeActivity.this);
                    boolean needUpdate = false;
                    try {
                        // Both versions are compared as floats; for example, server "2.1" against
                        // app "2.0" sets needUpdate. If either string is not a number, the
                        // exception is logged and no update is offered.
                        float vs = Float.parseFloat(version);
                        float cur = Float.parseFloat(appVersion);
                        if (vs > cur) {
                            needUpdate = true;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (needUpdate) {
                        String apkUrl = jsonObject.getString("apkUrl");
                        UpdateConfig uc = new UpdateConfig();
                        uc.setApkUrl(apkUrl);
                        uc.setSavePath(Constants.UPDATE_APK_PATH);
                        uc.setSaveFileName(Constants.WPENG_APK);
                        UpdateManager updateManager = new UpdateManager(HomeActivity.this, uc);
                        updateManager.setUpdateSuccessListener(new UpdateManager.UpdateSuccessListener() {
                            @Override
                            public void successCallback() {
                                // Records in ConfigDB that an update finished, once UpdateManager
                                // reports success.
                                new ConfigDB(HomeActivity.this).setUpdated(true);
                            }
                        });
                        updateManager.doUpdate();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        versionAjax.execute();
    }

}
