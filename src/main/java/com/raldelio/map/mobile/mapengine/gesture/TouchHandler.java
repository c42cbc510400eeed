/*
 * Turns raw MotionEvents on a MapView into double-tap zoom, one- and two-finger pans, pinch zoom
 * and clicks. onTouchEvent dispatches by masked action to handlers that share mode, moveCount and
 * the tracked points. Down resets them, moves pan or follow the pinch, pointer-up applies the
 * zoom, and up fires the click listener or ends a drag. Each pan delta is the current pointer-0
 * position minus offset, which every move then updates.
 */
package com.raldelio.map.mobile.mapengine.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.raldelio.map.mobile.mapengine.widget.MapView;

public class TouchHandler {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private long lastTapTime = 0;
	private float startSpacing = 0;

	/**
	 * Spacing change, in raw pixels, that makes a two-finger move a pinch; unlike touchSlop it is
	 * not scaled by density.
	 */
	private float pinchThreshold = 30.0f;
	/**
	 * Count of move events, not pixels, before a touch becomes a drag; the constructor scales it,
	 * e.g. density 2.0 gives 6.
	 */
	private int touchSlop = 3;

	private int moveCount = 0;

	private MapView mapView;

	private int mode = NONE;

	public PointF downPoint;
	// drag start point
	public PointF dragStart;
	// pan offset
	public PointF offset;
	// 缩放结束位置
	public PointF pinchCurrent;
	public PointF pinchStart;
	private int pointerId;

	public static int getAction(MotionEvent event) {
		return event.getAction() & MotionEvent.ACTION_MASK;
	}

	public TouchHandler(Context context, MapView view) {
		mapView = view;
		downPoint = new PointF(0, 0);
		dragStart = new PointF(0, 0);
		pinchStart = new PointF(0, 0);
		pinchCurrent = new PointF(0, 0);

		offset = new PointF(0, 0);

		touchSlop = (int) (touchSlop * context.getResources()
				.getDisplayMetrics().density);
	}

	private boolean onCancel() {
		return true;
	}

	private boolean onDown(MotionEvent event) {
		long now = System.currentTimeMillis();
		// 处理双击
		if (now - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
			mapView.zoomCenter(1.5f);
		}
		lastTapTime = now;

		moveCount = 0;
		mode = NONE;

		offset.set(event.getX(), event.getY());
		downPoint.set(event.getX(), event.getY());
		return true;
	}

	private boolean onMove(MotionEvent event) {
		float x = event.getX(0);
		float y = event.getY(0);

		moveCount++;

		// 处理单点拖拽
		if (event.getPointerCount() == 1) {
			// The drag begins on exactly the touchSlop-th move and pans on each later one, e.g.
			// with touchSlop 6, move 6 begins the drag and moves 7 onward pan.
			if (moveCount >= touchSlop) {
				if (moveCount == touchSlop) {
					beginDrag(event);
				} else {
					drag(event);
				}
			}
		}
		// 处理多点
		if (event.getPointerCount() == 2) {
			float newDist = spacing(event);

			// With startSpacing 200 and threshold 30, a spacing of 230 or more, or under 170, is a
			// pinch; otherwise pointer 0's movement pans the map.
			if (newDist >= startSpacing + pinchThreshold
					|| newDist < startSpacing - pinchThreshold) {
				if (mode != ZOOM) {
					mode = ZOOM;
				}
				pinchCurrent.set(event.getX(1), event.getY(1));
				mapView.refresh();

			} else {
				if (moveCount >= touchSlop) {
					if (moveCount == touchSlop) {
						beginDrag(event);
					} else {
						drag(event);
					}
				} else {
					mode = NONE;
				}
			}
		}
		// Makes the next drag delta relative to this event: offset (100,100) and a next event at
		// (104,103) pan by (4,3).
		offset.set(x, y);
		return true;
	}

	private boolean onPointerDown(MotionEvent event) {
		startSpacing = spacing(event);
		pinchStart.set(event.getX(1), event.getY(1));
		pinchCurrent.set(event.getX(1), event.getY(1));
		pointerId = event.getPointerId(1);
		return true;
	}

	private boolean onPointerUp(MotionEvent event) {
		// set zoom level
		float newDist = spacing(event);

		if (newDist >= startSpacing + pinchThreshold
				|| newDist <= startSpacing - pinchThreshold) {
			// Zoom is the ratio of the second finger's final and initial distances from downPoint,
			// e.g. downPoint (100,100), pinchStart (200,100) and pinchCurrent (300,100) give 2
			// about (150,100).
			double currentSpan = Math.sqrt((pinchCurrent.x - downPoint.x)
					* (pinchCurrent.x - downPoint.x) + (pinchCurrent.y - downPoint.y)
					* (pinchCurrent.y - downPoint.y));
			double startSpan = Math.sqrt((pinchStart.x - downPoint.x)
					* (pinchStart.x - downPoint.x) + (pinchStart.y - downPoint.y)
					* (pinchStart.y - downPoint.y));
			mapView.zoomAt((float) (currentSpan / startSpan), new PointF(
					(pinchStart.x + downPoint.x) / 2, (pinchStart.y + downPoint.y) / 2));
		}
		// 修正缩放移动
		if (event.getPointerId(event.getActionIndex()) != pointerId) {
			offset.x += event.getX(1) - event.getX(0);
			offset.y += event.getY(1) - event.getY(0);
		}

		mapView.refresh();
		mode = NONE;
		return true;
	}

	private boolean onUp(MotionEvent event) {
		// moveCount counts every move since down, one- or two-finger, so only a near-still touch
		// is reported as a click.
		if (moveCount < touchSlop) {
			if (mapView.getMapClickListener() != null) {
				mapView.getMapClickListener().onMapClick(event);
			}
		} else {
			// drag
			if (mode == DRAG)
				endDrag(event);
		}
		mode = NONE;
		return true;
	}

	/**
	 * Begins a drag event.
	 */
	private void beginDrag(MotionEvent event) {
		dragStart.set(event.getX(), event.getY());
		mode = DRAG;
	}

	/**
	 * Updates a drag event.
	 */
	private void drag(MotionEvent event) {
		mapView.panBy((event.getX() - offset.x), (event.getY() - offset.y));
		mapView.refresh();
	}

	/**
	 * Ends a drag event.
	 */
	private void endDrag(MotionEvent event) {
		mode = NONE;
		mapView.refresh();
	}

	/**
	 * Determines the space between the first two fingers.
	 * 
	 * @return distance
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Touch event handler; events with three or more pointers are consumed
	 * without handling.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getPointerCount() >= 3) {
			return true;
		}
		switch (getAction(ev)) {
		case MotionEvent.ACTION_DOWN:
			return onDown(ev);
		case MotionEvent.ACTION_POINTER_DOWN:
			return onPointerDown(ev);
		case MotionEvent.ACTION_POINTER_UP:
			return onPointerUp(ev);
		case MotionEvent.ACTION_MOVE:
			return onMove(ev);
		case MotionEvent.ACTION_UP:
			return onUp(ev);
		case MotionEvent.ACTION_CANCEL:
			return onCancel();
		}
		return false;
	}
}
