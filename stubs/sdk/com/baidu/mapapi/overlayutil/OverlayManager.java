// Stand-in for the Baidu map demo's overlayutil.OverlayManager: puts a list of overlays on a map and fits the view to its markers.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	private final BaiduMap map;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap map) { this.map = map; }

	public abstract List<OverlayOptions> getOverlayOptions();

	public final void addToMap() {
		for (OverlayOptions o : getOverlayOptions()) overlays.add(map.addOverlay(o));
	}

	public void zoomToSpan() {
		List<LatLng> points = new ArrayList<LatLng>();
		for (Overlay o : overlays)
			if (o instanceof Marker) points.add(((Marker) o).getPosition());
		if (!points.isEmpty()) map.setMapStatus(MapStatusUpdateFactory.newLatLngSpan(points));
	}
}
