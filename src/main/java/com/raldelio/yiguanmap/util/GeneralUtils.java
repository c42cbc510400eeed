/*
 * Static helpers that read the app's data folder (category XML, book JSON, flag CSV), find which
 * region a point falls in from polygons stored in a SQLite table, send a scanned AR object to a
 * screen chosen by its type, and build window and dialog chrome. getDataRootPath is the shared
 * root that most file readers append relative paths to. getBookName builds on loadBooks, and
 * setStatusBarColor builds on getStatusBarHeight. Most failures are caught inside: readers then
 * return null or whatever they had collected. handleObjectScan talks back to the scanning activity
 * only by setting its launchPending, launchBlocked and lastChangeTime fields.
 */
package com.raldelio.yiguanmap.util;

import android.app.Activity;
import com.raldelio.yiguanmap.download.Logger;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raldelio.yiguanmap.MyApplication;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.resource.ResourceManageActivity;
import com.raldelio.yiguanmap.ar.ArObjectInfo;
import com.raldelio.yiguanmap.ar.FlagActivity;
import com.raldelio.yiguanmap.ar.MapActivity;
import com.raldelio.yiguanmap.ar.ObjectScanActivity;
import com.raldelio.yiguanmap.ar.ResDetailActivity;
import com.raldelio.yiguanmap.ar.ResVideoPlayerActivity;
import com.raldelio.yiguanmap.model.ADInfo;
import com.raldelio.yiguanmap.model.BookInfo;
import com.raldelio.yiguanmap.model.FlagInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GeneralUtils {
	/**
	 * get status bar Height
	 */
	public static int getStatusBarHeight(Activity activity) {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0;
		int statusBarHeight = 0;
		try {
			// Loads the platform's internal dimen class by reflection and reads its
			// status_bar_height field to get a resource id, then turns that id into pixels with
			// this activity's resources; any failure along the way leaves the result at 0.
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = activity.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}

	/**
	 * Streams category.xml with a pull parser and stops at the first object tag whose id matches
	 * ignoring case, so "Obj_1" finds "obj_1". The returned info keeps the file's spelling of the
	 * id. Returns null when nothing matches, when the file is missing, or when parsing fails,
	 * including a page attribute that is not an integer.
	 */
	public static ArObjectInfo findObjectById(Activity activity, String id) {
		String path = getDataRootPath(activity) + "basic/category.xml";
		try (FileInputStream in = new FileInputStream(path)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(in, "UTF-8");

			int eventType = xmlPullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (xmlPullParser.getName().equals("object")) {
							String objectId = xmlPullParser.getAttributeValue(null, "id");
							if (objectId.toLowerCase().equals(id.toLowerCase())) {
								ArObjectInfo info = new ArObjectInfo();
								info.setId(xmlPullParser.getAttributeValue(null, "id"));
								info.setName(xmlPullParser.getAttributeValue(null, "name"));
								info.setPage(Integer.parseInt(xmlPullParser.getAttributeValue(null, "page")));
								info.setType(xmlPullParser.getAttributeValue(null, "type"));
								info.setSrc(xmlPullParser.getAttributeValue(null, "src"));
								return info;
							}
						}
						break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (Exception e) {
			Logger.verbose(e.toString());
		}
		return null;
	}

	/**
	 * Callers append relative paths straight onto this string without adding a separator of their
	 * own.
	 */
	public static String getDataRootPath(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + context.getResources().getString(R.string.path_data_base);
	}

	/**
	 * Opens map/region.db and walks every row of the coordinate table, turning each geometry into
	 * longitude and latitude lists for the hit test. The result is "code,name" of the first region
	 * that contains (x, y), or null if none does or the database does not open.
	 */
	public static String findRegionAt(Context context, float x, float y) {
		//查询出当前位置属于哪个省级区域
		String argument = null;
		DatabaseHelper dbHelper = new DatabaseHelper(context, "map/region.db");
		if (dbHelper.open() == null) {
			dbHelper.close();
			return argument;
		}

		Cursor cursor = dbHelper.query("coordinate", "quHuaDaiMa,shengJi,coordinate", "", null);
		while (cursor != null && cursor.moveToNext()) {
			String code = cursor.getString(0);
			String name = cursor.getString(1);
			String geometry = cursor.getString(2);
			// Keeps the text from two characters after the first 'C' up to two characters before
			// the end, then splits it on spaces into "lon,lat" pairs.
			String[] points = geometry.substring(geometry.indexOf("C") + 2, geometry.length() - 2).split(" ");
			ArrayList<Double> lons = new ArrayList<>();
			ArrayList<Double> lats = new ArrayList<>();
			// 区划代码900000的坐标不放大，其余放大8倍
			int scale = 8;
			if (code.equals("900000"))
				scale = 1;
			for (int index = 0; index < points.length; index++) {
				String point = points[index].trim();
				lons.add(Double.parseDouble(point.split(",")[0]) * scale);
				lats.add(Double.parseDouble(point.split(",")[1]) * scale);
				// 第一个点加入两次
				if (index == 0) {
					lons.add(Double.parseDouble(point.split(",")[0]) * scale);
					lats.add(Double.parseDouble(point.split(",")[1]) * scale);
				}
			}
			// 用第一个点闭合区域
			lons.add(Double.parseDouble(lons.get(0).toString()));
			lats.add(Double.parseDouble(lats.get(0).toString()));

			// The first region hit wins; the break skips the remaining rows, and the cursor and
			// database are still closed below.
			if (BezierRegion.hitTest(x, y, lons, lats)) {
				argument = code + "," + name;
				break;
			}
		}
		if (cursor != null)
			cursor.close();

		dbHelper.close();
		return argument;
	}

	/**
	 * Linear search over loadBooks using an exact, case-sensitive id match; returns null when the
	 * books cannot be loaded or no id matches.
	 */
	public static String getBookName(Context context, String bookId) {
		List<BookInfo> list = loadBooks(context);
		if (list != null) {
			for (BookInfo bookInfo : list) {
				if (bookInfo.getId().equals(bookId))
					return bookInfo.getName();
			}
		}
		return null;
	}

	/**
	 * Keeps the CSV rows whose first column equals code. For example, with code "11" the row "11,
	 * Foo, a.png" gives name "Foo" and imagePath rootPath + "flags/a.png". The returned list is
	 * never null. An error, such as a matching row with fewer than three columns, ends the read
	 * and keeps the rows gathered so far.
	 */
	public static List<FlagInfo> loadFlagList(Context context, String code, String rootPath) {
		List<FlagInfo> flagInfos = new ArrayList<>();
		try {
			String path = rootPath + "data.csv";
			FileInputStream fis;
			fis = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				String[] arr = line.trim().split(",");
				if (arr[0].trim().equals(code)) {
					FlagInfo flagInfo = new FlagInfo();
					flagInfo.name = arr[1].trim();
					flagInfo.imagePath = rootPath + "flags/" + arr[2].trim();
					flagInfos.add(flagInfo);
				}
			}
			br.close();
			isr.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flagInfos;
	}

	/**
	 * 4.4及以上的状态栏颜色设置
	 */
	public static void setStatusBarColor(Activity activity, int color) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Window window = activity.getWindow();
			// The translucent flag lets content draw under the status bar. A view of status-bar
			// height is added to the decor view to paint that strip, and the content root is
			// padded below it.
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			View view = new View(activity);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
			view.setLayoutParams(p);
			// The color argument is a color resource id, not a color value.
			view.setBackgroundColor(activity.getResources().getColor(color));
			ViewGroup decorView = (ViewGroup) window.getDecorView();
			decorView.addView(view);
			ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
			// This needs setContentView to have run already, so that the content frame has a first
			// child to adjust.
			contentView = (ViewGroup) contentView.getChildAt(0);
			contentView.setFitsSystemWindows(true);
			contentView.setClipToPadding(true);
		}
	}

	/**
	 * Opens the screen for the object's type when its resource file exists. Otherwise it asks
	 * whether to go to the resource download page. An unrecognised type opens nothing.
	 */
	public static void handleObjectScan(final ObjectScanActivity activity, final ArObjectInfo objectInfo) {

		String path = getDataRootPath(activity) + objectInfo.getSrc();
		if (new File(path).exists()) {
			// launchPending is raised before the type is checked and is lowered again only when
			// the type matches no screen.
			activity.launchPending = true;
			Intent intent = new Intent();
			if (objectInfo.getType().equals("info")) {
				intent.setClass(activity, ResDetailActivity.class);
			} else if (objectInfo.getType().equals("mp4")) {
				intent.setClass(activity, ResVideoPlayerActivity.class);
			} else if (objectInfo.getType().equals("map")) {
				intent.setClass(activity, MapActivity.class);
			} else if (objectInfo.getType().equals("flags")) {
				intent.setClass(activity, FlagActivity.class);
			} else {
				activity.launchPending = false;
				return;
			}

			Bundle bundle = new Bundle();
			// The whole object is passed to the chosen screen as a serializable extra under the
			// key "Object".
			bundle.putSerializable("Object", objectInfo);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		} else {
			// launchBlocked stays set while the dialog is up. Only the cancel button clears it;
			// confirming leaves it set and also raises launchPending.
			activity.launchBlocked = true;
			new AlertDialog.Builder(activity).setTitle("提示").setCancelable(false)
					.setMessage("\u5f53\u524d\u6ca1\u6709\u7d20\u6750\uff0c\u5c06\u8df3\u8f6c\u5230\u7d20\u6750\u4e0b\u8f7d\u9875\u9762…")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							activity.launchPending = true;
							Intent intent = new Intent(activity, ResourceManageActivity.class);
							intent.putExtra("BookID",
									objectInfo.getId().substring(0, objectInfo.getId().lastIndexOf("_")));
							activity.startActivity(intent);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cancelling clears both flags and stamps lastChangeTime with the current time
					// on the activity.
					activity.launchPending = false;
					activity.launchBlocked = false;
					activity.lastChangeTime = System.currentTimeMillis();
				}
			}).show();
		}

	}

	/**
	 * Shows a bottom-anchored dialog stretched to the full display width with a transparent
	 * background. The window attributes are changed after show(). The exit button calls exitApp
	 * without dismissing the dialog.
	 */
	public static void showExitDialog(final Context ctx) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View contentView = inflater.inflate(R.layout.dialog_exit_app, null);
		final Dialog dialog = new Dialog(ctx, R.style.customDlg);
		dialog.setContentView(contentView);
		dialog.show();
		Window win = dialog.getWindow();
		win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		win.setGravity(Gravity.BOTTOM);
		win.setWindowAnimations(R.style.mypopwindow_anim_style);
		Display display = win.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = display.getWidth();
		win.setAttributes(lp);
		contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		contentView.findViewById(R.id.btn_exit_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyApplication.getInstance().exitApp();
			}
		});
	}

	public static List<ADInfo> loadAds(Context context) {

		List<ADInfo> list = null;
		try {
			InputStream is;
			is = context.getAssets().open("ad/ad.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "utf-8");
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<ArrayList<ADInfo>>() {
			}.getType());
			for (ADInfo info : list) {
				info.setPic("file:///android_asset/ad/" + info.getPic());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Same parsing as loadAds, but reads book.json from the data folder and prefixes each pic with
	 * that book folder path, so "c.png" becomes bookPath + "c.png". Returns null on failure, which
	 * getBookName checks for.
	 */
	public static List<BookInfo> loadBooks(Context context) {

		List<BookInfo> list = null;
		try {
			String bookPath = GeneralUtils.getDataRootPath(context) + "/basic/book/";
			String filename = bookPath + "book.json";
			FileInputStream is;
			is = new FileInputStream(filename);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "utf-8");
			Gson gson = new Gson();
			list = gson.fromJson(json, new TypeToken<ArrayList<BookInfo>>() {
			}.getType());
			for (BookInfo info : list) {
				info.setPic(bookPath + info.getPic());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
