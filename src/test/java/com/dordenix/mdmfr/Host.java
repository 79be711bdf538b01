/*
 * Runs newDevice before each test of every subclass. Each test therefore starts from SDK version
 * 5, an inactive licence, cleared licence flags and no cached EnterprisePolicyHelper, whatever the
 * previous test left in these statics. The device field keeps that test's manager so tests can
 * inspect what the app set on it.
 */
package com.dordenix.mdmfr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dordenix.mdmfr.app.AppController;
import com.dordenix.mdmfr.startup.AdminReceiver;
import com.dordenix.mdmfr.startup.EnterprisePolicyHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The host's part for the tests: a new supported Samsung device stand-in, unlicensed, registered
 * as "enterprise_policy", and the process-wide state of the app cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected EnterpriseDeviceManager device;

	@Before
	public void newDevice() throws Exception {
		EnterpriseDeviceManager.sdkVersion = EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5;
		EnterpriseDeviceManager.licenseActive = false;
		AppController.elmLicenseActivated = false;
		AppController.knoxLicenseActivated = false;
		// Clearing the helper's private static by reflection makes the next getInstance build a
		// new one, which sees this test's service settings.
		Field instance = EnterprisePolicyHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		device = new EnterpriseDeviceManager(app);
		shadowOf(app).setSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE, device);
	}

	protected void grantAdmin() {
		// Marks AdminReceiver active in the shadow DevicePolicyManager, as if the user had
		// accepted the admin request.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
	}

	protected Intent nextStarted() {
		// Each call removes and returns one started intent, newest first, or null when none is
		// left.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Asserts the shown alert's title and message, and presses its OK. */
	protected void pressAlert(int title, int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(title), shadowOf(alert).getTitle().toString());
		assertEquals(app.getString(message), shadowOf(alert).getMessage().toString());
		// The click runs the alert's listener; idling the main looper then runs what it posted, so
		// callers can check finishes and starts.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
