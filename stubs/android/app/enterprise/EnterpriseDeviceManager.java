/*
 * Stand-in for Samsung's Enterprise device framework (android.app.enterprise), which only Samsung
 * devices carry. It keeps the device's state on the host side: the Enterprise SDK version
 * (null: no Enterprise SDK) and whether the device's Enterprise license is active. The license
 * starts inactive; only a test's own call may set it.
 */
package android.app.enterprise;

import android.content.Context;
import android.os.Handler;

public class EnterpriseDeviceManager {
	public static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";

	public enum EnterpriseSdkVersion {
		ENTERPRISE_SDK_VERSION_2, ENTERPRISE_SDK_VERSION_2_1, ENTERPRISE_SDK_VERSION_2_2,
		ENTERPRISE_SDK_VERSION_3, ENTERPRISE_SDK_VERSION_4, ENTERPRISE_SDK_VERSION_5
	}

	public static EnterpriseSdkVersion sdkVersion = EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5;
	public static boolean licenseActive = false;

	private final Context context;
	private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();

	public EnterpriseDeviceManager(Context context) {
		this.context = context;
	}

	public static EnterpriseDeviceManager create(Context context, Handler handler) {
		return new EnterpriseDeviceManager(context);
	}

	/** Every policy call of an unlicensed device throws, as the device does. */
	public static void enforceLicense() {
		if (!licenseActive) {
			throw new SecurityException("Enterprise license not active");
		}
	}

	public EnterpriseSdkVersion getEnterpriseSdkVer() {
		return sdkVersion;
	}

	public ApplicationPolicy getApplicationPolicy() {
		return new ApplicationPolicy(context);
	}

	public RestrictionPolicy getRestrictionPolicy() {
		return restrictionPolicy;
	}

	public DeviceInventory getDeviceInventory() {
		return new DeviceInventory();
	}
}
