/*
 * Shows a zoomable map image from the assets and opens ResDetailActivity for the region the user
 * taps. If the resource from the "Object" extra is not downloaded yet, it opens the download flow
 * and finishes instead. clickLocked lets one tap start the detail screen and blocks further taps
 * until the activity resumes.
 */
package com.raldelio.yiguanmap.ar;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.raldelio.map.mobile.mapengine.ImageLayer;
import com.raldelio.map.mobile.mapengine.MapFeature;
import com.raldelio.map.mobile.mapengine.widget.MapView;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.util.AppUtils;
import com.raldelio.yiguanmap.util.GeneralUtils;

/**
 * 地图.
 */
public class MapActivity extends ResourceDownloadActivity {

	private ArObjectInfo resource;// 资源
	private MapView mapView;// 地图控件
	private boolean clickLocked = false;// 点击锁定

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// 获得资源
		resource = (ArObjectInfo) this.getIntent()
				.getSerializableExtra("Object");
		// When this check fails, none of the map setup below runs.
		if (!isResourceDownloaded(resource)) {
			// 资源没有下载
			openResourceDownload(resource);
			finish();
		} else {
			mapView = (MapView) findViewById(R.id.mv_main);
			mapView.yInverted = false;
			mapView.getMapScaleBar().setVisible(false);
			mapView.setMaxMapScale(20f);
			// If the image cannot be opened, the error is printed and the map stays empty, but
			// clicks are still handled.
			try {
				MapFeature mapFeature = new ImageLayer(getAssets().open(
						"map/ChinaMap.png"));
				mapView.addElement(mapFeature);
				mapView.setMapExtent(mapFeature.getBounds());
				mapView.requestFit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mapView.setOnMapClickListener(new MapView.OnMapClickListener() {
				@Override
				public void onMapClick(MotionEvent e) {
					handleMapClick(e);
				}
			});
			initBackButton();
			// The hint toast appears 500 ms after setup, once the map is on screen.
			mapView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 停留一段时间后，显示“点击各个行政区，察看简介”信息。
					MapActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.showToast(MapActivity.this,
									"点击各个行政区，察看简介。南海诸岛处也可点击察看哟！");
						}
					});
				}
			}, 500);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the detail screen unlocks clicks, so another region can be opened.
		clickLocked = false;
	}

	/**
	 * 处理地图点击事件.
	 * 
	 * @param e 点击事件
	 */
	private void handleMapClick(MotionEvent e) {
		if (clickLocked) {
			// 忽略已发的请求
			return;
		}
		// Screen coordinates are converted to map coordinates before the region lookup; a tap
		// outside any region yields null and is ignored.
		String regionName = GeneralUtils.findRegionAt(this,
				mapView.toMapX(e.getX()), mapView.toMapY(e.getY()));
		if (regionName != null) {
			// The lock is set before starting the activity, so a quick second tap cannot open a
			// second detail screen.
			clickLocked = true;
			Intent intent = new Intent(this, ResDetailActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("Object", resource);
			intent.putExtras(bundle);
			
			//添加位置信息
			intent.putExtra("Code", regionName.split(",")[0]);
			intent.putExtra("Name", regionName.split(",")[1]);
			
			startActivity(intent);
		}
	}
}
