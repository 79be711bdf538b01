/*
 * Reports whether the package manager knows a package, treating NameNotFoundException from
 * getPackageInfo as not installed.
 */
package com.dordenix.mdmfr.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
