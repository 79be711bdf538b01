package com.dordenix.mdmfr.startup;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that GetAdminActivity asks the system to activate.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
