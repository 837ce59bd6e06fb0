// Stand-in for the Baidu search SDK's GeoCoder: reverse look-ups through android.location.Geocoder, answered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.app.ActivityThread;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * The look-up runs on the calling thread before reverseGeoCode returns, unlike the SDK's
 * asynchronous search; only the listener call is posted to the main thread.
 */
public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() { return new GeoCoder(); }

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) { this.listener = listener; }

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		try {
			List<Address> list = new Geocoder(ActivityThread.currentApplication())
					.getFromLocation(option.location.latitude, option.location.longitude, 1);
			if (list != null && !list.isEmpty()) {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i <= list.get(0).getMaxAddressLineIndex(); i++) text.append(list.get(0).getAddressLine(i));
				result.address = text.toString();
				result.error = SearchResult.ERRORNO.NO_ERROR;
			}
		} catch (Exception e) {
			result.error = SearchResult.ERRORNO.NETWORK_ERROR;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) listener.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}
}
