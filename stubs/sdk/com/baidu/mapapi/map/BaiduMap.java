// Stand-in for the Baidu map SDK's BaiduMap: holds the overlays, status, device position and listeners that its MapView draws and calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnMapLoadedCallback { void onMapLoaded(); }
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView view;
	final List<Overlay> overlays = new ArrayList<Overlay>();
	MapStatus status;
	MyLocationData myLocation;
	boolean myLocationEnabled;
	OnMarkerClickListener markerClick;
	OnMapLoadedCallback loaded;
	OnMapClickListener mapClick;

	BaiduMap(MapView view, MapStatus start) {
		this.view = view;
		status = new MapStatus(start.target != null ? start.target : new LatLng(0, 0), Float.isNaN(start.zoom) ? 12 : start.zoom);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
	public void setOnMapLoadedCallback(OnMapLoadedCallback l) { loaded = l; }
	public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }
	/**
	 * The configuration is dropped, while Baidu uses it for the location marker's mode and icon.
	 */
	public void setMyLocationConfigeration(MyLocationConfiguration c) { }
	public MapStatus getMapStatus() { return status; }

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
		view.invalidate();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = options.create();
		overlays.add(o);
		view.invalidate();
		return o;
	}

	public void clear() {
		overlays.clear();
		view.invalidate();
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.apply(status, view.getWidth(), view.getHeight());
		view.invalidate();
	}

	/**
	 * Jumps to the new status at once, while Baidu animates the change.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}
}
