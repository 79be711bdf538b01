/*
 * Stand-in for Samsung's KioskMode (see android.app.enterprise.EnterpriseDeviceManager): every
 * call succeeds on a licensed device.
 */
package android.app.enterprise.kioskmode;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class KioskMode {

	public static KioskMode getInstance(Context context) {
		return new KioskMode();
	}

	public boolean wipeRecentTasks() {
		EnterpriseDeviceManager.enforceLicense();
		return true;
	}

	/** Returns the keys that could not be changed: none. */
	public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
		EnterpriseDeviceManager.enforceLicense();
		return new ArrayList<Integer>();
	}

	public boolean hideStatusBar(boolean hide) {
		EnterpriseDeviceManager.enforceLicense();
		return true;
	}

	public boolean allowMultiWindowMode(boolean allow) {
		EnterpriseDeviceManager.enforceLicense();
		return true;
	}
}
