/*
 * Stand-in for Samsung's ApplicationPolicy (see EnterpriseDeviceManager): answers from the host's
 * package manager, true for an installed package.
 */
package android.app.enterprise;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.dordenix.mdmfr.util.PackageChecker;

import java.io.File;

public class ApplicationPolicy {
	private final Context context;

	ApplicationPolicy(Context context) {
		this.context = context;
	}

	private boolean installed(String packageName) {
		EnterpriseDeviceManager.enforceLicense();
		return PackageChecker.isPackageInstalled(packageName, context);
	}

	public boolean setApplicationNotificationMode(int mode) {
		EnterpriseDeviceManager.enforceLicense();
		return true;
	}

	/**
	 * Disables nothing and only reports whether the package is installed, unlike the real call,
	 * which disables it.
	 */
	public boolean setDisableApplication(String packageName) {
		return installed(packageName);
	}

	public boolean setEnableApplication(String packageName) {
		return installed(packageName);
	}

	/**
	 * Reports only whether the file exists and installs nothing, unlike the real
	 * ApplicationPolicy, which installs the APK at that path.
	 */
	public boolean updateApplication(String apkPath) {
		EnterpriseDeviceManager.enforceLicense();
		return new File(apkPath).exists();
	}

	public boolean uninstallApplication(String packageName, boolean keepData) {
		return installed(packageName);
	}

	public boolean wipeApplicationData(String packageName) {
		return installed(packageName);
	}

	public boolean addHomeShortcut(String packageName, String homePackage) {
		return installed(packageName);
	}

	public boolean deleteHomeShortcut(String packageName, String homePackage) {
		return installed(packageName);
	}

	public boolean setApplicationUninstallationEnabled(String packageName) {
		return installed(packageName);
	}

	/** Force-stops the package. */
	public boolean stopApp(String packageName) {
		if (!installed(packageName)) {
			return false;
		}
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).forceStopPackage(packageName);
		return true;
	}

	/** Starts the package's launcher activity, or the given activity of it. */
	public boolean startApp(String packageName, String activityName) {
		if (!installed(packageName)) {
			return false;
		}
		Intent intent = activityName == null
				? context.getPackageManager().getLaunchIntentForPackage(packageName)
				: new Intent().setClassName(packageName, activityName);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).setPackage(packageName);
		}
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}
}
