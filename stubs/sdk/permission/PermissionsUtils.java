// Stand-in for the permission helper library's PermissionsUtils: requests the permissions not yet granted through a headless fragment and reports granted, denied and denied-for-good ones.
package permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * If nothing is missing, the listener is called at once; otherwise it is called after the added
 * fragment's request returns, and its granted list then also holds the newly granted permissions.
 */
public class PermissionsUtils {

	public static void checkPermissions(Activity activity, String[] permissions, OnPermissionsCheckListener listener) {
		ArrayList<String> granted = new ArrayList<String>(), denied = new ArrayList<String>();
		for (String p : permissions) {
			if (Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) granted.add(p);
			else denied.add(p);
		}
		if (denied.isEmpty()) {
			listener.onResult(granted, denied, new ArrayList<String>());
			return;
		}
		Request request = new Request();
		request.granted = granted;
		request.listener = listener;
		request.asked = denied.toArray(new String[0]);
		activity.getFragmentManager().beginTransaction().add(request, "permissions").commitAllowingStateLoss();
	}

	public static class Request extends Fragment {
		ArrayList<String> granted;
		OnPermissionsCheckListener listener;
		String[] asked;

		@Override
		public void onCreate(android.os.Bundle state) {
			super.onCreate(state);
			requestPermissions(asked, 1);
		}

		@Override
		public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
			ArrayList<String> canAsk = new ArrayList<String>(), notAsk = new ArrayList<String>();
			for (int i = 0; i < permissions.length; i++) {
				if (results[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]);
				else if (shouldShowRequestPermissionRationale(permissions[i])) canAsk.add(permissions[i]);
				else notAsk.add(permissions[i]);
			}
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			listener.onResult(granted, canAsk, notAsk);
		}
	}
}
