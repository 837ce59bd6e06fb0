// Stand-in for the phone's geocoding service: every android.location.Geocoder answers with the nearest of the places a test gives it.
package stubs.location;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class Geocoding {
	public static final List<Address> places = new ArrayList<Address>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int max) {
		List<Address> near = new ArrayList<Address>(places);
		near.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
		return near.subList(0, Math.min(max, near.size()));
	}
}
