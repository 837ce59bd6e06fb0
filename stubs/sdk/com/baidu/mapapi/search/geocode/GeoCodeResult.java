// Stand-in for the Baidu search SDK's GeoCodeResult (address to point; the GeoCoder stand-in makes only reverse look-ups).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public abstract class GeoCodeResult extends SearchResult {
	public abstract String getAddress();
}
