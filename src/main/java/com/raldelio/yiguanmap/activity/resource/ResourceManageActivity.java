/*
 * Hosts two swipeable tabs: a resource list and the download manager. On creation it parses
 * category.xml into chapter and section lists, and reads each section's saved download state from
 * the download database. A broadcast receiver updates the shared FileInfo objects as downloads
 * progress, fail or finish extracting, then asks every fragment to refresh. When started with a
 * "BookID" extra, it switches to the download tab and, depending on that item's state, shows a
 * toast or starts its download.
 */
package com.raldelio.yiguanmap.activity.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;
import com.raldelio.yiguanmap.config.ServerUrls;
import com.raldelio.yiguanmap.download.DownloadDbHelper;
import com.raldelio.yiguanmap.download.FileInfo;
import com.raldelio.yiguanmap.util.GeneralUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 素材界面
 */

public class ResourceManageActivity extends BaseActivity {

    private PagerSlidingTabStrip tabStrip;
    private JazzyViewPager viewPager;
    /**
     * Titles by tab position; getCount uses their length, so they must line up with the fragments
     * list.
     */
    private String[] tabTitles = {"素材列表", "下载管理"};
    private List<ResourceFragment> fragments = new ArrayList<>();
    //素材目录，<CHAPTER>章节  <SECTION>子目录
    private List<Map<String, String>> categories = new ArrayList<>();
    //素材列表，二维链表，第一维用于存储<CHAPTER>，第二维用于存储<SECTION>
    private List<List<FileInfo>> downloadGroups;

    /**
     * Each branch looks the item up by the "notice_file_id" extra and does nothing when it is not
     * found, except "refresh_ui", which only redraws.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileInfo fileInfo;
            if (intent.getAction().equals("action_download_update_progress")) {
                //接收更新进度的广播
                String id = intent.getStringExtra("notice_file_id");
                //文件下载进度
                int progress = (int) intent.getLongExtra("notice_progress", 0);
                fileInfo = findDownloadById(id);
                if (fileInfo != null) {
                    // A progress broadcast leaves states 4 and 0 as they are and moves any other
                    // state to 2. At 100 or more the state becomes 6, so a state-1 item that
                    // reports 100 goes 1 → 2 → 6.
                    if (fileInfo.state != 4 && fileInfo.state != 0) {
                        fileInfo.state = 2;
                    }
                    fileInfo.percent = progress;
                    if (fileInfo.percent >= 100) {
                        fileInfo.state = 6;
                    }
                    refreshFragments();
                }
            } else if (intent.getAction().equals("action_download_error")) {
                String id = intent.getStringExtra("notice_file_id");
                fileInfo = findDownloadById(id);
                if (fileInfo != null) {
                    fileInfo.state = -1;
                    refreshFragments();
                }
            } else if (intent.getAction().equals("refresh_ui")) {
                refreshFragments();
            } else if (intent.getAction().equals("action_unzip_complete")) {
                //接收解压完成的广播
                String id = intent.getStringExtra("notice_file_id");
                fileInfo = findDownloadById(id);
                if (fileInfo != null) {
                    fileInfo.state = 3;
                    // Records the downloaded version as the offline version once extraction is
                    // done.
                    fileInfo.offlineVersion = fileInfo.version;
                    refreshFragments();
                }
            }
        }
    };

    /**
     * Linear search across all chapters that returns the first match; it returns null for a null
     * or empty id, or for an id that is not present.
     */
    private FileInfo findDownloadById(String id) {
        if (id == null || id.equals(""))
            return null;
        for (int i = 0; i < downloadGroups.size(); i++) {
            List<FileInfo> children = downloadGroups.get(i);
            for (FileInfo info : children) {
                if (info.id.equals(id)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * 初始化Fragment列表
     */
    private void initFragments() {
        //加载分类信息
        loadCategories();
        // The add order sets the tab positions: 0 is the list and 1 is download management, the
        // page that onCreate selects with setCurrentItem(1).
        ResourceListFragment fragment = new ResourceListFragment();
        fragments.add(fragment);
        DownloadManageFragment downloadFragment = new DownloadManageFragment();
        fragments.add(downloadFragment);
    }

    /**
     * Parses the file with a pull parser. A chapter tag adds a category map and starts a new inner
     * list, and each later section tag is appended to that list. A section found before any
     * chapter is dropped. Attributes are read by position: chapter id and name; section id, name
     * and size. If parsing throws, the error is printed and the lists keep whatever was parsed up
     * to that point.
     */
    private void loadCategories() {
        downloadGroups = new ArrayList<>();
        DownloadDbHelper downloadDbHelper = DownloadDbHelper.getInstance();
        SQLiteDatabase db = downloadDbHelper.getWritableDatabase(DownloadDbHelper.DB_PASSWORD);
        InputStream inputStream = null;
        try {
            String categoryFilePath;
            categoryFilePath = GeneralUtils.getDataRootPath(this) + "basic/category.xml";
            // 执行解析
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlParser = factory.newPullParser();
            inputStream = new FileInputStream(categoryFilePath);
            xmlParser.setInput(inputStream, "UTF-8");
            int evtType = xmlParser.getEventType();
            List<FileInfo> groupChild = null;
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        String tag = xmlParser.getName();
                        if (tag.equals("chapter")) {
                            String attributeChapterId = xmlParser.getAttributeValue(0);
                            String attributeChapterName = xmlParser.getAttributeValue(1);
                            Map<String, String> groupMap = new HashMap<>();
                            groupMap.put("ID", attributeChapterId);
                            groupMap.put("Name", attributeChapterName);
                            categories.add(groupMap);
                            groupChild = new ArrayList<>();
                            downloadGroups.add(groupChild);
                        } else if (tag.equals("section")) {
                            String attributeSectionID = xmlParser.getAttributeValue(0);
                            String attributeSectionName = xmlParser.getAttributeValue(1);
                            String attributeSectionSize = xmlParser.getAttributeValue(2);
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.id = attributeSectionID;
                            fileInfo.name = attributeSectionName;
                            fileInfo.size = attributeSectionSize;
                            // The download URL is built from the section id, so an id of "12"
                            // gives resourceUrl + "12.zip".
                            fileInfo.url = ServerUrls.resourceUrl + attributeSectionID + ".zip";
                            // Sets the item's saved download state from the database that was
                            // opened above.
                            ResourceDownloadUtil.refreshDownloadState(fileInfo, db);
                            if (groupChild != null) {
                                groupChild.add(fileInfo);
                            }
                        }
                        break;
                }
                evtType = xmlParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the stream and then the database whether or not parsing failed; the database is
        // opened only for this load.
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException ignored) {
        }
        db.close();
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (JazzyViewPager) findViewById(R.id.viewPager);

        ResourcePagerAdapter adapter = new ResourcePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                super.onPageScrollStateChanged(i);
            }
        });
        tabStrip.setViewPager(viewPager);
        styleTabs();
    }

    private void initBaseView() {
        initBackButton();
    }

    /**
     * 样式化tabs
     */
    private void styleTabs() {
        tabStrip.setShouldExpand(true);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setUnderlineColor(getResources().getColor(R.color.feedback_tab_underline));
        tabStrip.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen.feedback_tab_underline_height));
        tabStrip.setIndicatorColor(getResources().getColor(R.color.feedback_tab_indicator));
        tabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.feedback_tab_indicator_height));
        tabStrip.setTabTypefaceStyle(Typeface.NORMAL);
        tabStrip.setTextColor(getResources().getColor(R.color.feedback_tab_text));
        tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.feedback_tab_text_size));
        tabStrip.setSelectedTextColor(getResources().getColor(R.color.feedback_tab_text_select));
        tabStrip.setTabBackground(0);
    }

    /**
     * Called from the receiver after a FileInfo changes, and from nowhere else in this class.
     */
    private void refreshFragments() {
        for (ResourceFragment f : fragments) {
            f.refresh();
        }
    }

    public List<Map<String, String>> getCategories() {
        return categories;
    }

    public List<List<FileInfo>> getDownloadGroups() {
        return downloadGroups;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_manage);
        // initFragments must come before initViewPager, because the pager adapter reads the
        // fragments list.
        initFragments();
        initViewPager();
        initBaseView();
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("action_download_update_progress");
        downloadFilter.addAction("action_download_error");
        downloadFilter.addAction("refresh_ui");
        downloadFilter.addAction("action_unzip_complete");
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(downloadReceiver, downloadFilter);
        //判断是否是打开某个图书馆的下载页面
        String id = getIntent().getStringExtra("BookID");
        if (id != null) {
            // The tab switch is posted with a 500 ms delay rather than applied at once.
            tabStrip.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(1);
                }
            }, 500);
            // The lookup runs after loadCategories has filled downloadGroups; an unknown id stops
            // here, after the tab switch has already been scheduled.
            final FileInfo fileInfo = findDownloadById(id);
            if (fileInfo == null) {
                return;
            }
            // State 2 only shows a toast and state 3 only reports it is downloaded; any other
            // state starts the download, behind the activation check, after 500 ms.
            if (fileInfo.state == 2) {
                Toast.makeText(this, "正在下载中……", Toast.LENGTH_SHORT).show();
            } else if (fileInfo.state == 3) {
                Toast.makeText(this, "已下载", Toast.LENGTH_SHORT).show();
            } else {
                //最后开始执行下载
                tabStrip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ResourceDownloadUtil.checkRegistrationAndDownload(ResourceManageActivity.this, fileInfo);
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

    public class ResourcePagerAdapter extends FragmentPagerAdapter {
        public ResourcePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Besides the normal fragment lookup, records the object for its position in the
         * JazzyViewPager.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            viewPager.setObjectForPosition(obj, position);

            return obj;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
