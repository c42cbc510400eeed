/*
 * Shows flags grouped by continent: one tab per continent name, each page a ContinentFragment
 * inside a JazzyViewPager. The ArObjectInfo passed as the "Object" extra supplies the relative
 * resource path. initData must run before initFragments, because every fragment's "Path" argument
 * is built from that resource. The fragment list must be filled before initViews gives the adapter
 * to the pager.
 */
package com.raldelio.yiguanmap.ar;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 外国国旗.
 */
public class FlagActivity extends ResourceDownloadActivity {

	/** 各个大洲标签 **/
	private PagerSlidingTabStrip tabStrip;
	/** 标签对应的内容viewPager **/
	private JazzyViewPager viewPager;

	/**
	 * Set by initData from the intent; initFragments dereferences it, so the "Object" extra has to
	 * be present.
	 */
	private ArObjectInfo resource;// 资源

	/** 标签名称 **/
	private String[] continentNames = { "亚洲", "欧洲", "北美洲", "南美洲", "非洲",
			"大洋洲" };
	/** 各标签的内容 **/
	private List<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flags);
		initData();
		initFragments();
		initViews();
		initListeners();
	}

	/**
	 * 初始化内容，每个标签对应一个fragment
	 */
	private void initFragments() {
		// Every fragment gets its own continent name and the same path, formed from the app's data
		// root plus the resource's relative path.
		for (int i = 0; i < continentNames.length; i++) {
			Fragment fragment = new ContinentFragment();
			// 传递标签名称
			Bundle bundle = new Bundle();
			bundle.putString("ContinentName", continentNames[i]);
			bundle.putString("Path", GeneralUtils.getDataRootPath(this)
					+ resource.getRelativePath());
			fragment.setArguments(bundle);// 类型设定
			fragments.add(fragment);
		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tab_continents);
		viewPager = (JazzyViewPager) findViewById(R.id.vp_flags);
		// The adapter serves the fragments already built in initFragments.
		ContinentPagerAdapter adapter = new ContinentPagerAdapter(getSupportFragmentManager());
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
		// 绑定标签和内容viewpager
		tabStrip.setViewPager(viewPager);
		// Styling is applied after the strip is bound to the pager.
		initTabStrip();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The extra must have been put as a serializable ArObjectInfo, or this cast fails.
		resource = (ArObjectInfo) this.getIntent().getSerializableExtra(
				"Object");
	}

	/**
	 * 设置监听器
	 */
	private void initListeners() {
		// Only the back button needs wiring; the tab strip handles page switching itself.
		initBackButton();
	}

	/**
	 * 初始化标签
	 */
	private void initTabStrip() {
		// Colours and sizes come from the flag_* resources, separate from the ones other tab
		// screens use.
		tabStrip.setShouldExpand(true); // 均分标签
		tabStrip.setDividerColor(Color.TRANSPARENT); // 标签之间的颜色
		tabStrip.setUnderlineColor(getResources().getColor(
				R.color.flag_tab_underline));// 下划线颜色
		tabStrip.setUnderlineHeight(getResources().getDimensionPixelSize(
						R.dimen.flag_tab_underline_height)); // 下划线高度
		tabStrip.setIndicatorColor(getResources().getColor(
				R.color.flag_tab_indicator)); // 指示器颜色
		tabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(
						R.dimen.flag_tab_indicator_height)); // 指示器高度
		tabStrip.setTabTypefaceStyle(Typeface.NORMAL);
		tabStrip.setTextColor(getResources().getColor(R.color.flag_tab_text));// 标签文本颜色
		tabStrip.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.flag_tab_text_size));
		tabStrip.setSelectedTextColor(getResources().getColor(
				R.color.flag_tab_text_select));
		tabStrip.setTabBackground(0);
	}

	// 标签适配器
	private class ContinentPagerAdapter extends FragmentPagerAdapter {
		public ContinentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The position indexes continentNames directly, so titles follow the same order as the
			// fragments.
			return continentNames[position];// 标签名称
		}

		@Override
		public int getCount() { // 标签个数
			return continentNames.length;
		}

		@Override
		public Fragment getItem(int position) {
			// 实例化标签对应内容
			Fragment fragment = fragments.get(position);
			// The same instance is returned each time, so a page's arguments are those set in
			// initFragments.
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 将内容对象登记到viewPager
			Object obj = super.instantiateItem(container, position);
			// Registering the page lets JazzyViewPager find it when drawing its transition effect.
			viewPager.setObjectForPosition(obj, position);
			return obj;
		}
	}
}
