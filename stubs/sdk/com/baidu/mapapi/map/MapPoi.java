// Stand-in for the Baidu map SDK's MapPoi: a named place on the map (the stand-in map draws none, so none is ever clicked).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public abstract class MapPoi {
	public abstract String getName();
	public abstract LatLng getPosition();
}
