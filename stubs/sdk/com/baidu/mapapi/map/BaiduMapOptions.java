// Stand-in for the Baidu map SDK's BaiduMapOptions: only the starting status is used by the MapView stand-in.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
	MapStatus status = new MapStatus.Builder().build();

	public BaiduMapOptions mapStatus(MapStatus status) { this.status = status; return this; }
	public BaiduMapOptions compassEnabled(boolean enabled) { return this; }
	public BaiduMapOptions mapType(int type) { return this; }
	public BaiduMapOptions zoomControlsEnabled(boolean enabled) { return this; }
	public BaiduMapOptions scaleControlEnabled(boolean enabled) { return this; }
}
