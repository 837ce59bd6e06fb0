// Stand-in for the Baidu map SDK's MapStatusUpdate: a change of centre/zoom, or a span of points to fit in the view.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapStatusUpdate {
	private final MapStatus status;
	private final List<LatLng> span;

	MapStatusUpdate(MapStatus status, List<LatLng> span) {
		this.status = status;
		this.span = span;
	}

	MapStatus apply(MapStatus cur, int width, int height) {
		if (span == null)
			return new MapStatus(status.target != null ? status.target : cur.target, Float.isNaN(status.zoom) ? cur.zoom : status.zoom);
		double n = -90, s = 90, e = -180, w = 180;
		for (LatLng p : span) {
			n = Math.max(n, p.latitude); s = Math.min(s, p.latitude);
			e = Math.max(e, p.longitude); w = Math.min(w, p.longitude);
		}
		double degrees = Math.max(Math.max(n - s, e - w), 1e-6);
		float zoom = (float) Math.floor(Math.log(Math.min(width, height) * 360 / 256.0 / degrees) / Math.log(2));
		return new MapStatus(new LatLng((n + s) / 2, (e + w) / 2), Math.max(3, Math.min(21, zoom)));
	}
}
