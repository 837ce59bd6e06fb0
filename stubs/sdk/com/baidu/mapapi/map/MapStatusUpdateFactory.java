// Stand-in for the Baidu map SDK's MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate newLatLng(LatLng target) {
		return new MapStatusUpdate(new MapStatus.Builder().target(target).build(), null);
	}

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status, null);
	}

	/** Centres the points and zooms so that all of them are in the view. */
	public static MapStatusUpdate newLatLngSpan(List<LatLng> points) {
		return new MapStatusUpdate(null, points);
	}
}
