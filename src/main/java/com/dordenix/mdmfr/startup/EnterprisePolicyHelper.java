package com.dordenix.mdmfr.startup;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;
import android.os.Handler;

import com.dordenix.mdmfr.app.AppController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to wrap common usage of the EnterpriseDeviceManager and policy packages.
 */
public class EnterprisePolicyHelper {
	/**
	 * Created on first use and then kept. If setup failed, the same failed instance is returned
	 * for the life of the process.
	 */
	private static EnterprisePolicyHelper instance = null;
	private EnterpriseDeviceManager enterpriseManager = null;
	private ApplicationPolicy applicationPolicy = null;
	private RestrictionPolicy restrictionPolicy = null;
	private DeviceInventory deviceInventory = null;
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	public static int MODE_NONE = 0;
	final Handler handler = new Handler();

	/**
	 * Any failure during setup is swallowed. Fields after the failing call stay null: if
	 * getApplicationPolicy throws, restrictionPolicy and deviceInventory stay null too. isReady
	 * reports this.
	 */
	private EnterprisePolicyHelper() {
		try {
			enterpriseManager = (EnterpriseDeviceManager) AppController.
					getInstance().
					getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);

			applicationPolicy = enterpriseManager.getApplicationPolicy();
			restrictionPolicy = enterpriseManager.getRestrictionPolicy();
			deviceInventory = enterpriseManager.getDeviceInventory();
		}catch (Throwable t){
		}
	}

	public static EnterprisePolicyHelper getInstance() {
		if (instance == null) {
			instance = new EnterprisePolicyHelper();
		}
		return instance;
	}

	/**
	 * Check if the Enterprise managers are up and initialized.
	 *
	 * @return true if ready, otherwise false.
	 */
	public boolean isReady() {
		// deviceInventory is not part of this check.
		return enterpriseManager != null && applicationPolicy != null && restrictionPolicy != null;
	}

	/**
	 * Set the notification mode for applications.
	 *
	 * @param mode
	 * @return true if successful, otherwise false.
	 */
	public boolean setNotificationMode(int mode) {
		return applicationPolicy.setApplicationNotificationMode(mode);
	}

	/**
	 * Check whether the device's Enterprise SDK version is newer than version 3.
	 *
	 * @return true if supported, otherwise false.
	 */
	public boolean isEnterpriseSdkSupported() {
		boolean isSupported = false;
		if (enterpriseManager != null) {
			// Versions 2, 2.1, 2.2 and 3 are rejected, and any other value counts as supported.
			switch (enterpriseManager.getEnterpriseSdkVer()) {
				case ENTERPRISE_SDK_VERSION_2:
				case ENTERPRISE_SDK_VERSION_2_1:
				case ENTERPRISE_SDK_VERSION_2_2:
				case ENTERPRISE_SDK_VERSION_3:
					break;
				default:
					isSupported = true;
			}
		}
		return isSupported;
	}

	/**
	 * Disable the given application
	 *
	 * @param packageName Package name of the application to disable.
	 * @return A result indicator.
	 */
	public String disableApplication(String packageName) {
		// The wrappers return "OK" or "Failed" rather than throwing. Any exception, including one
		// caused by a null policy after failed setup, also yields "Failed".
		String result = "Failed";

		try {
			result = applicationPolicy.setDisableApplication(packageName) ? "OK" : "Failed";
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Enable the given application
	 *
	 * @param packageName Package name of the application to enable.
	 * @return A result indicator.
	 */
	public String enableApplication(String packageName) {
		String result = "Failed";

		try {
			result = applicationPolicy.setEnableApplication(packageName) ? "OK" : "Failed";
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Update an application
	 *
	 * @param apkPath (String) path to apk.
	 * @return A result indicator.
	 */
	public String updateApplication(String apkPath) {
		String result;

		try {
			result = applicationPolicy.updateApplication(apkPath) ? "OK" : "Failed";
			// The APK file is deleted only after a successful update, so after a failed update it
			// is still there for another attempt.
			if (result.contentEquals("OK")) {
				File apkFile = new File(apkPath);
				if (apkFile.exists()) {
					apkFile.delete();
				}
			}
		} catch (Exception e) {
			result = "Failed";
		}

		return result;
	}

	/**
	 * Uninstall an application
	 *
	 * @param packageName Package name of the application to uninstall.
	 * @param keepData    Whether to keep the data.
	 * @return A result indicator.
	 */
	public String uninstallApplication(String packageName, boolean keepData) {
		String result = "Failed";

		try {
			result = applicationPolicy.uninstallApplication(packageName, keepData) ? "OK" : "Failed";
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Wipe the given application's data.
	 *
	 * @param packageName Package name of the application to wipe.
	 * @return A result indicator.
	 */
	public String wipeApplicationData(String packageName) {
		String result = "Failed";

		try {
			result = applicationPolicy.wipeApplicationData(packageName) ? "OK" : "Failed";
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Wipe recent running tasks.
	 *
	 * @return A result indicator.
	 */
	public String wipeRecentTasks(Context c) {
		// KioskMode.getInstance runs outside the try, so a failure there reaches the caller.
		KioskMode km = KioskMode.getInstance(c);
		String result = "Failed";
		try {
			result = km.wipeRecentTasks() ? "OK" : "Failed";
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Enable/Disable the factory reset function of the device
	 *
	 * @return A result indicator.
	 */
	public String allowFactoryReset(boolean allow) {
		String result = "Failed";

		try {
			result = restrictionPolicy.allowFactoryReset(allow) ? "OK" : "Failed";
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Enable/disable the S Voice
	 *
	 * @param enabled True/False.
	 * @return A result indicator.
	 */
	public String allowSVoice(boolean enabled) {
		String result = "Failed";

		try {
			result = restrictionPolicy.allowSVoice(enabled) ? "OK" : "Failed";
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyPackageListPolicy(String packageName, int value, List<String> list) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyAppList(List<String> apps) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyBooleanPolicy(boolean enabled) {

		return "Failed";
	}

	/**
	 * Enable StatusBar Expansion
	 */
	public boolean enableStatusBarExpansion() {
		// This counts as success unless the call throws; the boolean the policy returns is not
		// used. Callers treat false as "license not active yet" and start activation.
		boolean isSuccessful = true;
		try {
			restrictionPolicy.allowStatusBarExpansion(true);
		} catch (Exception e) {
			isSuccessful = false;
		}
		return isSuccessful;
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyNoArgPolicyE() {

		return "Failed";
	}

	/**
	 * Hide/unhide a hardware key.
	 *
	 * @param enable    True to enable, false to disable.
	 * @param key       The HARD_KEY_XXX key.
	 * @param activityContext Activity Context
	 * @return A result indicator.
	 */
	public String allowHardwareKey(boolean enable, int key, Context activityContext) {
		String result;
		// A negative key fails without calling KioskMode.
		if (key < 0) {
			result = "Failed";
		} else {
			boolean isSuccessful = false;
			KioskMode km = KioskMode.getInstance(activityContext);
			try {
				List<Integer> keys = new ArrayList<Integer>();
				keys.add(key);
				List<Integer> failedKeys = km.allowHardwareKeys(keys, enable);
				// Any returned list, empty or not, counts as success; only null counts as failure.
				if (failedKeys != null) {
					isSuccessful = true;
				} else {
					isSuccessful = false;
				}
			} catch (Exception e) {
				isSuccessful = false;
			}
			result = isSuccessful ? "OK" : "Failed";
		}

		return result;
	}

	/**
	 * Hide/show the status bar
	 *
	 * @param hide True to hide, false to show.
	 * @param c    Context
	 * @return A result indicator.
	 */
	public String hideStatusBar(boolean hide, Context c) {
		boolean result = false;
		try {
			result = KioskMode.getInstance(c).hideStatusBar(hide);
		} catch (Exception e) {
		}
		return result ? "OK" : "Failed";
	}

	/**
	 * Enable multiple Windows
	 *
	 * @param enable True to allow, false to disallow.
	 * @param c      Context
	 * @return A result indicator.
	 */
	public String allowMultiWindowMode(boolean enable, Context c) {
		KioskMode km = KioskMode.getInstance(c);
		String result = "Failed";
		try {
			result = km.allowMultiWindowMode(enable) ? "OK" : "Failed";
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Add an application shortcut to the HOME
	 *
	 * @param packageName     package name of the application to want to add as Home shortcut.
	 * @param activityClasses Activity class of the application (not passed on).
	 * @return A result indicator.
	 */
	public String addHomeShortcut(String packageName, String activityClasses) {
		boolean result = false;

		try {
			result = applicationPolicy.addHomeShortcut(packageName, null);
		} catch (Exception e) {
		}

		return result ? "OK" : "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyListPolicyF(List<String> list) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyFlagPolicyF(boolean policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyStringPolicyF(String policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyNoArgPolicyF() {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyFlagPolicyG(boolean policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyStringPolicyG(String policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyNoArgPolicyG() {

		return "Failed";
	}

	/**
	 * Delete an added application shortcut from HOME
	 *
	 * @param packageName     package name of the application to remove shortcut from HOME shortcut.
	 * @param activityClasses Activity class of the application.
	 * @return A result indicator.
	 */
	public String deleteHomeShortcut(String packageName, String activityClasses) {
		boolean result = false;

		try {
			result = applicationPolicy.deleteHomeShortcut(packageName, activityClasses);
		} catch (Exception e) {
		}

		return result ? "OK" : "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyFlagPolicyI(boolean policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyStringListPolicy(List<String> policy) {

		return "Failed";
	}

	/**
	 * Start the application
	 *
	 * @param packageName  package name of the application to start.
	 * @param activityName activity of the application to start.
	 * @return A result indicator.
	 */
	public String startApp(String packageName, String activityName) {

		// Unlike most wrappers this has no catch, so an exception, including one from a null
		// policy after failed setup, reaches the caller. StartupActivity wraps its calls in a try.
		return (applicationPolicy.startApp(packageName, activityName)) ? "OK" :  "Failed";
	}

	/**
	 * Stop the application
	 *
	 * @param packageName package name of the application to stop.
	 * @return A result indicator.
	 */
	public String stopApp(String packageName) {

		// As with startApp, exceptions are not caught here.
		return (applicationPolicy.stopApp(packageName)) ? "OK" : "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyListPolicyC(List<String> policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyFlagPolicyC(boolean policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyFlagPolicyH(boolean policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyListPolicyD(List<String> policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyIntPolicy(int policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyListPolicyE(List<String> policy) {

		return "Failed";
	}

	/**
	 * Not implemented.
	 *
	 * @return Always "Failed".
	 */
	public String applyFlagPolicyE(boolean policy) {

		return "Failed";
	}

	/**
	 * Set Specific Application's Uninstallation State
	 *
	 * @param packageName the package name of the targeted application.
	 * @return A result indicator.
	 */
	public String setUninstallationEnabled(String packageName) {
		boolean isAllowed = false;
		try {
			// The policy's return value is ignored, so "OK" only means that the call did not
			// throw.
			applicationPolicy.setApplicationUninstallationEnabled(packageName);
			isAllowed = true;
		} catch (Exception e) {
			isAllowed = false;
		}
		return isAllowed ? "OK" : "Failed";
	}

}
