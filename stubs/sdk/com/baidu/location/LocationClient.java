// Stand-in for the Baidu location SDK's LocationClient: reports Android's last known fix (LocationManager), the address from android.location.Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) { this.context = context; }
	public void registerLocationListener(BDLocationListener l) { listeners.add(l); }
	public void unRegisterLocationListener(BDLocationListener l) { listeners.remove(l); }
	public void setLocOption(LocationClientOption option) { this.option = option; }
	public void stop() { started = false; }

	/**
	 * Reports once, from the last known fix, whatever the scan span. Baidu's client locates afresh
	 * and keeps reporting at the scan span when that is 1000 ms or more.
	 */
	public void start() {
		started = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!started) return;
				BDLocation loc = locate();
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) l.onReceiveLocation(loc);
			}
		});
	}

	/** 61 a GPS fix, 161 a network fix, 167 when location access is refused, 67 when there is no fix at all. */
	private BDLocation locate() {
		BDLocation loc = new BDLocation();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String p : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			}
		} catch (SecurityException e) {
			loc.locType = 167;
			return loc;
		}
		if (best == null) {
			loc.locType = 67;
			return loc;
		}
		loc.locType = LocationManager.GPS_PROVIDER.equals(best.getProvider()) ? 61 : 161;
		loc.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(best.getTime()));
		loc.coorType = option.coorType;
		loc.latitude = best.getLatitude();
		loc.longitude = best.getLongitude();
		loc.speed = best.getSpeed() * 3.6f;
		loc.direction = best.getBearing();
		loc.radius = best.getAccuracy();
		if (option.needAddress && Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(loc.latitude, loc.longitude, 1);
				if (list != null && !list.isEmpty()) {
					Address a = list.get(0);
					loc.addr = a.getAddressLine(0);
					loc.province = a.getAdminArea();
					loc.city = a.getLocality();
					loc.district = a.getSubLocality();
					loc.street = a.getThoroughfare();
					loc.streetNumber = a.getSubThoroughfare();
				}
			} catch (Exception e) {
				// no address: the fix is reported without one
			}
		}
		return loc;
	}
}
