/*
 * Builds StartupActivity, BeginActivity and GetAdminActivity on the device Host prepares, changing
 * one thing per test: the SDK version, the registered service, admin status, the licence flag,
 * stored preferences or installed packages. Each test then checks the resulting alert, started
 * intents, broadcast or preferences. Alerts end the start, and missing admin leads to
 * GetAdminActivity. A licensed admin device hands off to a disabler package, and the store is
 * offered when none is installed.
 */
package com.dordenix.mdmfr.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dordenix.mdmfr.Host;
import com.dordenix.mdmfr.R;
import com.dordenix.mdmfr.app.AppController;
import com.dordenix.mdmfr.managers.LicenseManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher, the startup checks and the hand-off. */
public class StartupTest extends Host {
	/**
	 * The package startup prefers when both are installed.
	 */
	private static final String PDP = "com.ospolice.packagedisablerpro";
	private static final String GEARVR = "com.ospolice.packagedisablergearvr";

	/**
	 * setup runs onCreate through onResume, so startup's checks are done when this returns.
	 */
	private StartupActivity startup() {
		return Robolectric.buildActivity(StartupActivity.class).setup().get();
	}

	@Test
	public void launcherOpensStartupAndExitMeLeaves() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest's launcher entry must be BeginActivity.
		assertEquals(BeginActivity.class.getName(), launch.getComponent().getClassName());
		Activity begin = Robolectric.buildActivity(BeginActivity.class, launch).setup().get();
		assertEquals(StartupActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(begin.isFinishing());

		begin = Robolectric.buildActivity(BeginActivity.class,
				new Intent(launch).putExtra("Exit me", true)).setup().get();
		assertNull(nextStarted());
		assertTrue(begin.isFinishing());
	}

	@Test
	public void deviceWithoutEnterpriseSdkIsNotSupported() {
		EnterpriseDeviceManager.sdkVersion = null;
		Activity startup = startup();
		pressAlert(R.string.error_device_not_supported, R.string.error_device_not_supported_message);
		assertTrue(startup.isFinishing());
	}

	@Test
	public void policyManagersNotReadyIsUnknownError() {
		// Removing the service Host registered is reported as an unknown error, not as an
		// unsupported device.
		shadowOf(app).removeSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
		startup();
		pressAlert(R.string.error_unknown, R.string.error_unknown_message);
	}

	@Test
	public void enterpriseSdk3IsTooOld() {
		// Version 3 counts as old firmware, while 4 and Host's default 5 pass this check.
		EnterpriseDeviceManager.sdkVersion = EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_3;
		startup();
		pressAlert(R.string.error_firmware_too_old, R.string.error_firmware_too_old_message);
	}

	@Test
	public void adminIsAskedForAndStartupRunsAgainOnceGranted() {
		EnterpriseDeviceManager.sdkVersion = EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4;
		// Without admin, startup finishes at once and starts GetAdminActivity.
		assertTrue(startup().isFinishing());
		Intent getAdmin = nextStarted();
		assertEquals(GetAdminActivity.class.getName(), getAdmin.getComponent().getClassName());

		Activity granted = Robolectric.buildActivity(GetAdminActivity.class, getAdmin).setup().get();
		Intent request = nextStarted();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(new ComponentName(app, AdminReceiver.class),
				request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// Admin is granted before the result arrives, so the StartupActivity started next passes
		// the admin check.
		grantAdmin();
		shadowOf(granted).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(StartupActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(granted.isFinishing());

		// With admin, an unlicensed device with no stored key goes to the licence-key screen
		startup();
		assertEquals(LicenseManagerActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void refusedAdminEndsTheStart() {
		Activity refused = Robolectric.buildActivity(GetAdminActivity.class).setup().get();
		// Any result but RESULT_OK ends the start without rerunning startup.
		shadowOf(refused).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
		assertNull(nextStarted());
		assertTrue(refused.isFinishing());
	}

	/** An admin device whose licence the test activates, with the given packages installed. */
	private void licensedWith(String... packages) {
		// The flag makes every licence check on the device pass until Host clears it before the
		// next test.
		EnterpriseDeviceManager.licenseActive = true;
		grantAdmin();
		for (String name : packages) {
			shadowOf(app.getPackageManager()).addPackage(name);
		}
	}

	private ShadowActivityManager activityManager() {
		return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
	}

	@Test
	public void licensedDeviceHandsOffToTheDisablerApp() {
		licensedWith(PDP, GEARVR);
		Activity startup = startup();
		assertTrue(AppController.getBooleanPreference(app, "license_ok"));
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the result reach the disabler package even if it is
		// stopped or has never run.
		Intent result = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.pdp.split.result", result.getAction());
		assertEquals("OK", result.getStringExtra("License_Status"));
		assertTrue((result.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
		// On a first run the package is force-stopped, then started.
		assertTrue(activityManager().isPackageForceStopped(PDP));
		assertEquals(PDP, nextStarted().getPackage());
		assertTrue(startup.isFinishing());
		assertTrue(AppController.getBooleanPreference(app, "not_first_time"));
	}

	@Test
	public void laterRunsStartTheGearVrAppWithoutStoppingIt() {
		licensedWith(GEARVR);
		AppController.setBooleanPreference(app, "not_first_time", true);
		startup();
		// With not_first_time already set, the package is started without a force-stop.
		assertFalse(activityManager().isPackageForceStopped(GEARVR));
		assertEquals(GEARVR, nextStarted().getPackage());
	}

	@Test
	public void withoutTheDisablerAppCloseOpensTheStoreAndLeaves() {
		licensedWith();
		Activity startup = startup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Missing Package Disabler Pro", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric gives the newest start first
		Intent exit = nextStarted();
		assertEquals(BeginActivity.class.getName(), exit.getComponent().getClassName());
		// BeginActivity started with "Exit me" finishes at once, which leaves the app.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, exit.getFlags());
		assertTrue(exit.getBooleanExtra("Exit me", false));
		Intent store = nextStarted();
		// The store intent comes second because it was started before the exit intent.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + PDP, store.getDataString());
		assertTrue(startup.isFinishing());
	}
}
