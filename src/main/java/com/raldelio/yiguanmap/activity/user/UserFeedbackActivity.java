/*
 * Hosts two feedback tabs, each a FeedbackFragment given its tab index as "Type", in a
 * JazzyViewPager bound to a PagerSlidingTabStrip. Pressing btn_ok takes the text of the fragment
 * on the current page and posts it to the feedback server on a background thread. The server's
 * answer comes back to the main thread through FeedbackHandler, which shows it as a toast.
 * onCreate's order matters: the fragments must exist before initViews builds the adapter.
 */
package com.raldelio.yiguanmap.activity.user;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;
import com.raldelio.yiguanmap.config.ServerUrls;
import com.raldelio.yiguanmap.util.AppUtils;
import com.raldelio.yiguanmap.util.NetUtils;
import com.raldelio.yiguanmap.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserFeedbackActivity extends BaseActivity {

	private PagerSlidingTabStrip tabStrip;// 标签
	private JazzyViewPager viewPager;// 标签对应内容
	/**
	 * The number of titles decides how many fragments are created, and each tab index doubles as
	 * the feedback type sent to the server.
	 */
	private String[] tabTitles = { "提意见", "有错误" };
	private List<Fragment> fragments = new ArrayList<Fragment>(); // 内容列表
	/**
	 * Created with the activity on the main thread, so its messages are handled there.
	 */
	private final FeedbackHandler handler = new FeedbackHandler(this);

	// 提交反馈
	private void submitFeedback() {
		// The page index picks the fragment and is also sent as the type, so the fragment list
		// order must match the tab order.
		int type = viewPager.getCurrentItem();
		String text = ((FeedbackFragment) fragments.get(type)).getText();
		// Only a completely empty string is rejected; text made of spaces is still sent.
		if (text.equals("")) {
			AppUtils.showToast(this, "反馈内容不能为空！");
		} else {
			// The text is percent-encoded, so "=", "&" and the like reach the server as typed.
			text = Uri.encode(text);
			final String url = ServerUrls.feedbackUrl;
			// Example: type 1 and text "a&b" give
			// "f=FeedbackSubmit&type=1&content=a%26b&userName=" followed by the encoded user name.
			final String condition = "f=FeedbackSubmit&type=" + type
					+ "&content=" + text + "&userName="
					+ Uri.encode(UserPrefs.getUserName(this));// 提交条件
			Thread thread = new Thread() {
				// 在新线程申请提交
				@Override
				public void run() {
					// The reply is read as "1" for success, "-1" for failure, and a "0"-prefixed
					// reply whose first two characters are skipped, e.g. "0:busy" shows "busy".
					// Any other reply is shown as is.
					String result = NetUtils.post(url, condition); // 提交反馈
					if (result.equals("1")) {
						// This runs on the worker thread; showMessage only queues a message for
						// the main thread.
						showMessage("提交成功！");
					} else if (result.startsWith("0")) {
						showMessage(result.substring(2));
					} else if (result.equals("-1")) {
						showMessage("提交失败！");
					} else {
						// 查看错误信息
						showMessage(result);
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * 向处理器发送消息
	 */
	private void sendToHandler(String msg, int what) {
		// obtainMessage takes a pooled message already targeted at this handler.
		Message message = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		message.setData(bundle);
		message.what = what;
		handler.sendMessage(message);
	}

	/**
	 * 在主线程显示提示信息
	 */
	private void showMessage(String msg) {
		// what 0 is the only code handleMessage acts on; other codes are ignored.
		sendToHandler(msg, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initFragments();
		initViews();
		initListeners();
	}

	/**
	 * 初始化内容
	 */
	private void initFragments() {
		// Index i becomes the fragment's Type, so tab 0 gets the suggestion layout and tab 1 the
		// error layout.
		for (int i = 0; i < tabTitles.length; i++) {
			Fragment fragment = new FeedbackFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("Type", i);// 传递意见类型
			fragment.setArguments(bundle);// 类型设定
			fragments.add(fragment);
		}
	}

	/**
	 * 初始化其他控件
	 */
	private void initViews() {
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (JazzyViewPager) findViewById(R.id.viewPager);
		// The adapter hands out the fragments built in initFragments rather than creating new
		// ones.
		FeedbackPagerAdapter adapter = new FeedbackPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						super.onPageSelected(position);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						super.onPageScrollStateChanged(state);
					}
				});

		// This must follow setAdapter, because the tab strip reads the titles and count from the
		// pager's adapter.
		tabStrip.setViewPager(viewPager);
		initTabStrip();
	}

	/**
	 * 初始化标签
	 */
	private void initTabStrip() {
		tabStrip.setShouldExpand(true); // 均分标签
		tabStrip.setDividerColor(Color.TRANSPARENT); // 标签之间的颜色
		tabStrip.setUnderlineColor(getResources().getColor(
				R.color.feedback_tab_underline));// 下划线颜色
		tabStrip.setUnderlineHeight(getResources().getDimensionPixelSize(
						R.dimen.feedback_tab_underline_height)); // 下划线高度
		tabStrip.setIndicatorColor(getResources().getColor(
				R.color.feedback_tab_indicator)); // 指示器颜色
		tabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(
						R.dimen.feedback_tab_indicator_height)); // 指示器高度
		tabStrip.setTabTypefaceStyle(Typeface.NORMAL);
		tabStrip.setTextColor(getResources()
				.getColor(R.color.feedback_tab_text));// 标签文本颜色
		tabStrip.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.feedback_tab_text_size));
		tabStrip.setSelectedTextColor(getResources().getColor(
				R.color.feedback_tab_text_select));
		tabStrip.setTabBackground(0);
	}

	/**
	 * 设置监听器
	 */
	private void initListeners() {
		initBackButton();
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitFeedback();
			}
		});
	}

	// 标签适配器
	public class FeedbackPagerAdapter extends FragmentPagerAdapter {
		public FeedbackPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		// 标签名称
		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		// 标签个数
		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		// 实例化标签对应内容
		public Fragment getItem(int position) {
			// FragmentPagerAdapter only calls this when the FragmentManager does not already hold
			// a fragment for the position.
			return fragments.get(position);
		}

		// 将内容对象登记到viewPager
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page object is registered so JazzyViewPager can find it for its transition
			// effect.
			Object obj = super.instantiateItem(container, position);
			viewPager.setObjectForPosition(obj, position);
			return obj;
		}
	}

	// 处理器
	static class FeedbackHandler extends Handler {
		// 弱引用持有FeedbackActivity类的一个实例。
		final WeakReference<UserFeedbackActivity> activityRef;

		/**
		 * Static, holding the activity only weakly, so a queued message does not keep a finished
		 * activity in memory.
		 */
		FeedbackHandler(UserFeedbackActivity activity) {
			activityRef = new WeakReference<UserFeedbackActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Once the activity has been collected the message is dropped without a toast.
			UserFeedbackActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case 0:
					AppUtils.showToast(activity, msg.getData().getString("msg"));
					break;
				default:
					break;
				}
			}
		}
	}

}
