/*
 * Runs the home screen. onCreate builds the views, shows any banner list already cached in
 * ConfigValue.imgList and registers the broadcast receiver. onResume fetches the list when that
 * cache is empty, starts the five-second auto-scroll, and shows the punch state and the new-order
 * prompt. ready() turns the list into ImageViews, and showBannerImage() adds one dot per page plus
 * the pager adapter, so imageViewList and points must stay the same length. Buttons require login
 * first, afterwork() posts the off-duty request, and two back presses within three seconds reset
 * shared ConfigValue state and exit.
 */
package com.telvolio.yysfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telvolio.yysfc.activity.MessageActivity;
import com.telvolio.yysfc.activity.MineActivity;
import com.telvolio.yysfc.activity.OrderActivity;
import com.telvolio.yysfc.activity.SelectLocaleActivity;
import com.telvolio.yysfc.activity.UserLogin;
import com.telvolio.yysfc.activity.WebViewActivity;
import com.telvolio.yysfc.adapter.SlideImageAdapter;
import com.telvolio.yysfc.application.SixApplication;
import com.telvolio.yysfc.base.BaseActivity;
import com.telvolio.yysfc.base.TitleView;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.http.StringRequestByPost;
import com.telvolio.yysfc.http.VolleyRequest;
import com.telvolio.yysfc.model.LocaleListModel;
import com.telvolio.yysfc.model.MainImageListModel;
import com.telvolio.yysfc.model.MainImageModel;
import com.telvolio.yysfc.model.OutPutParamer;
import com.telvolio.yysfc.model.UserInfor;
import com.telvolio.yysfc.util.AppManager;
import com.telvolio.yysfc.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 司机端主界面
 * 
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	// for receive customer msg from jpush server
	private MessageReceiver mMessageReceiver;
	/**
	 * MessageReceiver matches only this action. The receiver is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.mant.sixcardriver.MESSAGE_RECEIVED_ACTION";
	/**
	 * Static, so it is shared by every instance. It is true from onResume until onPause.
	 */
	public static boolean isForeground = false;
	private Context context;
	/**
	 * Created lazily in startBanner, so it exists before rollBanner first runs.
	 */
	Handler handler;
	LinearLayout mine;
	private TextView punch_text, after_work;

	private ViewPager viewPager;// banner图
	private String imageUrl;// banner图片
	private ImageView[] points;
	/**
	 * ready() appends to this list and nothing here clears it. Its size drives the dot count and
	 * the wrap point in nextPage.
	 */
	private ArrayList<ImageView> imageViewList = new ArrayList<ImageView>();

	private StringRequestByPost request;
	private DisplayImageOptions options;
	/**
	 * Starts at 0, so the first back press always finds more than 3000 ms elapsed and only shows
	 * the toast.
	 */
	private long myExitTime;
	/**
	 * ready() overwrites this with width / 1.2, e.g. width 1080 gives 900.
	 */
	private int pagerH = 120;// 图片高
	private int width = 320;
	private int pageIndexImage = 0;

	/**
	 * Each run re-posts itself after 5000 ms, so the loop continues until removeCallbacks in
	 * stopBanner or startBanner.
	 */
	public Runnable rollBanner = new Runnable() {
		@Override
		public void run() {
			nextPage();
			handler.postDelayed(rollBanner, 5000);// 每隔5s 自动滚动一次
		}
	};
	// 未接单显示
	private TextView mMessagePrompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;
		initView();
		// A list cached by an earlier fetch is shown at once. Otherwise onResume calls getImage.
		if (ConfigValue.imgList != null && ConfigValue.imgList.size() > 0)
			ready(ConfigValue.imgList);
		// 极光推送
		registerMessageReceiver();
		// 检查版本

		checkVersion();

	}

	private void initView() {
		TitleView tv = findViewById(R.id.title);
		mine = tv.findViewById(R.id.title_left_ll);
		viewPager = findViewById(R.id.main_tabpager);
		punch_text = findViewById(R.id.punch_text);
		after_work = findViewById(R.id.after_work);
		mMessagePrompt = findView(R.id.tvNewOrderCount);
		findViewById(R.id.punch_in).setOnClickListener(this);
		findViewById(R.id.record).setOnClickListener(this);
		findViewById(R.id.message).setOnClickListener(this);
		mine.setOnClickListener(this);
		// The same placeholder is used for an empty URI, loading and failure. RGB_565 uses 2 bytes
		// per pixel instead of 4, and images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.null_image_bg)
				.showImageOnLoading(R.mipmap.null_image_bg)
				.showImageOnFail(R.mipmap.null_image_bg)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Registered at runtime, so the receiver only works while this activity is alive.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * 获取图片
	 */
	private void getImage() {
		request = new StringRequestByPost("http://203.0.113.1/mobile/index.php?act=index&op=index", null,
				new StringRequestByPost.OnHaveResultListener() {
					@Override
					public void onNetError(VolleyError error) {
						Util.showToast(context, "");
					}

					@Override
					public void onGetOutPutParames(OutPutParamer out) {
						// A null datas means no usable reply. An empty E means no error text, and
						// the body is then checked for an error field.
						if (out.getDatas() == null) {
							Util.showToast(context, "");
						} else if (out.getE().equals("")) {
							String json = out.getDatas();
							if (json.contains("error")) {
								Util.showToast(context, Util.error(json));
							} else {
								try {
									MainImageListModel ml = gson
											.fromJson(
													json,
													new TypeToken<MainImageListModel>() {
													}.getType());
									// Caches the list globally so later onCreate and onResume
									// calls skip the fetch.
									ConfigValue.imgList = new ArrayList<MainImageModel>();
									ConfigValue.imgList.addAll(ml.getAdv_list());
									ready(ml.getAdv_list());

								} catch (JsonSyntaxException e) {
									e.printStackTrace();
									Log.e("", "json" + json);
								}
							}
						} else {
							Util.showToast(context, out.getE());
						}
					}
				});
		VolleyRequest.addRequest(request);

	}

	private void ready(List<MainImageModel> list) {
		// Takes element 0 of Util.getDisplay as the width. The int cast truncates, e.g. 1000 / 1.2
		// gives 833.
		width = Util.getDisplay(this)[0];
		pagerH = (int) (width / 1.2);
		for (MainImageModel m : list) {
			imageUrl = m.getImage();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					width, pagerH);
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setLayoutParams(layoutParams);
			ImageLoader.getInstance().displayImage(imageUrl, image, options);
			image.setTag(m.getLink_url());
			image.setOnClickListener(new ImageClickListener());
			imageViewList.add(image);
		}
		showBannerImage();
	}

	private void showBannerImage() {
		if (imageViewList != null && imageViewList.size() > 0) {
			// Sets the shared flag to 2 only when at least one page exists.
			ConfigValue.first = 2;
			int length = imageViewList.size();
			// 显示小圆点
			points = new ImageView[length];
			ViewGroup group = findViewById(R.id.viewGroup);
			for (int i = 0; i < length; i++) {
				ImageView imageView = new ImageView(context);
				// Each dot is 18 by 18 px with 30 px side padding. Only dot 0 starts white.
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(18, 18);
				imageView.setLayoutParams(layoutParams);
				imageView.setPadding(30, 0, 30, 0);
				// 将新创建的imageview作为数组的类型的值
				points[i] = imageView;
				// 实现分页切换背景切换，第一张默认为选中状态，其余的为未选中状态
				if (i == 0)
				{
					points[i].setBackgroundResource(R.mipmap.dot_white);
				} else {
					points[i].setBackgroundResource(R.mipmap.dot_gray);
				}
				group.addView(points[i]);
			}
			SlideImageAdapter adapter = new SlideImageAdapter(this,
					imageViewList);
			viewPager.setAdapter(adapter);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, pagerH);
			viewPager.setLayoutParams(lp);
			viewPager.setOnPageChangeListener(new ImagePageChangeListener());
			viewPager.setCurrentItem(0);
		}
		// Runs even when there are no images, so a loading dialog never stays open on an empty
		// list.
		Util.dismissLoadingDialog();
	}

	private void startBanner() {
		if (handler == null) {
			handler = new Handler();
		}
		// Removing before posting keeps repeated onResume calls from stacking several scroll
		// loops.
		handler.removeCallbacks(rollBanner);
		// post runs rollBanner at once, so the pager advances one page right after each resume.
		handler.post(rollBanner);
	}

	private void stopBanner() {
		if (handler != null) {
			handler.removeCallbacks(rollBanner);
		}
	}

	private void nextPage() {
		if (imageViewList != null && imageViewList.size() > 0) {
			pageIndexImage = viewPager.getCurrentItem();
			pageIndexImage++;
			// Wraps around, e.g. with 3 images the index goes from 2 to 3 and is reset to 0.
			if (pageIndexImage > imageViewList.size() - 1) {
				pageIndexImage = 0;
			}
			viewPager.setCurrentItem(pageIndexImage);
		}
	}

	/**
	 * 顶部图片点击事件
	 */
	private class ImageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Util.toIntent(context, WebViewActivity.class, "imageUrl",
					(String) v.getTag());
		}
	}

	private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int index) {
			viewPager.setCurrentItem(index);
			// Marks the selected dot white and every other dot gray.
			for (int i = 0; i < points.length; i++) {
				points[index].setBackgroundResource(R.mipmap.dot_white);
				if (index != i) {
					points[i].setBackgroundResource(R.mipmap.dot_gray);
				}
			}
		}

	}

	@Override
	protected void onPause() {
		// Cleared before JPushInterface.onPause, the reverse of the order in onResume.
		isForeground = false;
		JPushInterface.onPause(context);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Scrolling stops in onStop, not onPause, so it keeps running while the screen is only
		// partly hidden.
		stopBanner();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
		// Fetches again on every resume while the cache is still empty, e.g. after a failed
		// request.
		if (ConfigValue.imgList == null || ConfigValue.imgList.size() < 1) {
			getImage();

		}

		startBanner();
		// 判断是否下班，显示再司机主页面显示哪个站点下班
		if ("1".equals(getPunch())) {
			after_work.setText("");
			if (ConfigValue.localeModel != null)
				punch_text.setText("" + ConfigValue.localeModel.getSitename()
						+ ")");
		} else {
			after_work.setText("");
			punch_text.setText("");
		}

		JPushInterface.onResume(context);

		// The prompt shows only while the application-wide newOrderId is non-empty.
		mMessagePrompt
				.setVisibility(TextUtils.isEmpty(((SixApplication) getApplication()).newOrderId) ? View.GONE
						: View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_ll:
			// Every button sends a user who is not logged in to UserLogin first.
			if (!getIsLogin()) {
				Util.toIntent(MainActivity.this, UserLogin.class);
			} else {
				Util.toIntent(MainActivity.this, MineActivity.class);
			}
			break;
		case R.id.punch_in:
			if (!getIsLogin()) {
				Util.toIntent(MainActivity.this, UserLogin.class);
			} else {
				Util.toIntent(context, SelectLocaleActivity.class);
			}

			break;
		case R.id.record:
			if (!getIsLogin()) {
				Util.toIntent(MainActivity.this, UserLogin.class);
			} else {
				// A punch value of "0" means the driver has already left the station. Any other
				// value sends the off-duty request.
				if (getPunch().equals("0")) {
					Util.showToast(context, "您已退出报站");
				} else {
					afterwork();

				}
			}

			break;
		case R.id.message:
			if (!getIsLogin()) {
				Util.toIntent(MainActivity.this, UserLogin.class);
			} else {
				
				// A pending order opens OrderActivity with from=2, no ringtone and its id. The id
				// is then cleared and the prompt hidden, so the next tap opens MessageActivity.
				if (!TextUtils.isEmpty(((SixApplication) getApplication()).newOrderId)) {
					Intent intent = new Intent(context,OrderActivity.class);
					
					Bundle b= new Bundle();
					b.putInt("from",2);
					b.putBoolean("isRingTone",false);
					b.putString("order_id", ((SixApplication) getApplication()).newOrderId);
					intent.putExtras(b);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					mMessagePrompt.setVisibility(View.GONE);
					((SixApplication) getApplication()).newOrderId =null;
				
				} else {
					Util.toIntent(context, MessageActivity.class);
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Reads getTs_id from ConfigValue.localeModel, so that model must be non-null here. On success
	 * it sets PUNCH to "0", replaces the model with an empty one and clears both labels.
	 */
	public void afterwork() {
		Util.showLoadingDialog(context, "");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", getKey());
		map.put("", ConfigValue.localeModel.getTs_id());
		request = new StringRequestByPost("http://203.0.113.1/mobile/index.php?act=member_order&op=off_work", map,
				new StringRequestByPost.OnHaveResultListener() {

					@Override
					public void onGetOutPutParames(OutPutParamer out) {
						Util.dismissLoadingDialog();
						if (out.getDatas() == null) {
							Util.showToast(context, "");
						} else if (out.getE().equals("")) {
							String json = out.getDatas();
							if (json.contains("error")) {
								// An error reply whose extracted text is empty logs the user out
								// and opens the login screen. Any other error text is shown as a
								// toast.
								if (Util.error(json).equals("")) {
									Util.showMyToast(context, "");
									backLogin();
									Util.toIntent(context, UserLogin.class);
								} else
									Util.showToast(context, Util.error(json));
							} else {
								Util.setKeyValue(context, "PUNCH", "0");
								ConfigValue.localeModel = new LocaleListModel();
								after_work.setText("");
								punch_text.setText("");

							}
						} else {
							Util.showToast(context, out.getE());
						}
					}

					@Override
					public void onNetError(VolleyError error) {
						Util.dismissLoadingDialog();
						Util.showToast(context, "");
					}
				});
		VolleyRequest.addRequest(request);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Presses at t and t+2000 ms exit the app. Presses at t and t+4000 ms only show the
			// toast again and reset the timestamp.
			if ((System.currentTimeMillis() - myExitTime) > 3000) {
				Util.showToast(this, "再按一次退出程序");
				myExitTime = System.currentTimeMillis();
			} else {
				// Resets user, images, first flag and PUNCH before exit, so the next start sees a
				// logged-out, off-duty state.
				ConfigValue.userModel = new UserInfor();
				ConfigValue.imgList = new ArrayList<MainImageModel>();
				ConfigValue.first = 1;
				Util.setKeyValue(context, "PUNCH", "0");
				AppManager.getAppManager().appExit(this);
			}
		} else
			return super.onKeyDown(keyCode, event);
		// Back is always consumed here. Other keys go to the superclass.
		return true;
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On this action the receiver empties both punch labels.
			if (MESSAGE_RECEIVED_ACTION.equals(action)) {
				after_work.setText("");
				punch_text.setText("");
			}
		}
	}

}
