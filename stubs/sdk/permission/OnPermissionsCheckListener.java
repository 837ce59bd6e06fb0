// Stand-in for the permission helper library's OnPermissionsCheckListener.
package permission;

import java.util.ArrayList;

public interface OnPermissionsCheckListener {
	void onResult(ArrayList<String> grantedPermissions, ArrayList<String> deniedCanAskPermissions, ArrayList<String> deniedNotAskPermissions);
}
