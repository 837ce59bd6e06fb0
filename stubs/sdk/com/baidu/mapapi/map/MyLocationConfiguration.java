// Stand-in for the Baidu map SDK's MyLocationConfiguration (the stand-in map draws the device's position as a dot).
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	public enum LocationMode { NORMAL }

	public MyLocationConfiguration(LocationMode mode, boolean direction, BitmapDescriptor icon) {
	}
}
