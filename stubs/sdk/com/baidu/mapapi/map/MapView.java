// Stand-in for the Baidu map SDK's MapView: a plain view that draws its BaiduMap's markers and position (flat projection, 256 px per 360 degrees at zoom 0), reports itself loaded once laid out, and turns taps into marker or map clicks.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * No map tiles are drawn and no drag or pinch moves the map, unlike the SDK's MapView: every touch
 * event but the release is swallowed, and a release clicks the topmost marker icon under it, or
 * else the map.
 */
public class MapView extends View {
	private final BaiduMap map;
	private boolean loaded;

	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		map = new BaiduMap(this, options.status);
		setBackgroundColor(Color.rgb(238, 234, 226));
	}

	public BaiduMap getMap() { return map; }
	public void onResume() { }
	public void onPause() { }
	public void onDestroy() { map.clear(); }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (loaded) return;
		loaded = true;
		post(new Runnable() {
			public void run() {
				if (map.loaded != null) map.loaded.onMapLoaded();
			}
		});
	}

	private double scale() {
		return 256 * Math.pow(2, map.status.zoom) / 360;
	}

	private float x(LatLng p) { return (float) (getWidth() / 2.0 + (p.longitude - map.status.target.longitude) * scale()); }
	private float y(LatLng p) { return (float) (getHeight() / 2.0 - (p.latitude - map.status.target.latitude) * scale()); }

	private Rect bounds(Marker m, Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		int cx = Math.round(x(m.position)), by = Math.round(y(m.position));
		return new Rect(cx - w / 2, by - h, cx - w / 2 + w, by);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay o : map.overlays) {
			Marker m = (Marker) o;
			Drawable d = m.icon.drawable(getContext());
			d.setBounds(bounds(m, d));
			d.draw(canvas);
		}
		if (map.myLocationEnabled && map.myLocation != null) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.BLUE);
			LatLng at = new LatLng(map.myLocation.latitude, map.myLocation.longitude);
			canvas.drawCircle(x(at), y(at), 8, p);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() != MotionEvent.ACTION_UP) return true;
		for (int i = map.overlays.size() - 1; i >= 0; i--) {
			Marker m = (Marker) map.overlays.get(i);
			if (bounds(m, m.icon.drawable(getContext())).contains((int) e.getX(), (int) e.getY())) {
				if (map.markerClick != null) map.markerClick.onMarkerClick(m);
				return true;
			}
		}
		if (map.mapClick != null) {
			double s = scale();
			map.mapClick.onMapClick(new LatLng(map.status.target.latitude - (e.getY() - getHeight() / 2.0) / s,
					map.status.target.longitude + (e.getX() - getWidth() / 2.0) / s));
		}
		return true;
	}
}
