/*
 * Shapes the device that Host registers by toggling the static licence flag, adding packages or
 * removing the service, then fetches EnterprisePolicyHelper. Each test checks the call's answer
 * and, where it matters, its effect on the device. Each test gets a fresh helper because Host
 * clears the cached one before every test.
 */
package com.dordenix.mdmfr.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.enterprise.EnterpriseDeviceManager;

import com.dordenix.mdmfr.Host;

import org.junit.Test;

import java.io.File;

/** The policy calls answer "OK" or "Failed" from the device. */
public class EnterprisePolicyHelperTest extends Host {

	@Test
	public void policyCallsAnswerFromTheDevice() {
		EnterpriseDeviceManager.licenseActive = true;
		// Only installed packages succeed, because the device's application policy checks the
		// package manager.
		shadowOf(app.getPackageManager()).addPackage("com.example.app");
		EnterprisePolicyHelper helper = EnterprisePolicyHelper.getInstance();
		assertEquals("OK", helper.disableApplication("com.example.app"));
		assertEquals("Failed", helper.disableApplication("com.example.unknown"));
		assertEquals("OK", helper.allowSVoice(false));
		// The restriction policy's flag shows the call reached the device, not just that it
		// answered.
		assertFalse(device.getRestrictionPolicy().sVoiceAllowed);
		assertEquals("OK", helper.hideStatusBar(true, app));
	}

	@Test
	public void unlicensedDeviceFailsAndKeepsTheApk() throws Exception {
		EnterprisePolicyHelper helper = EnterprisePolicyHelper.getInstance();
		File apk = File.createTempFile("update", ".apk");
		assertEquals("Failed", helper.updateApplication(apk.getPath()));
		// A failed update leaves the file in place; the licensed one below removes it.
		assertTrue(apk.exists());
		assertEquals("Failed", helper.allowFactoryReset(false));
		assertEquals("Failed", helper.hideStatusBar(true, app));

		EnterpriseDeviceManager.licenseActive = true;
		assertEquals("OK", helper.updateApplication(apk.getPath()));
		assertFalse(apk.exists());
	}

	@Test
	public void negativeHardwareKeyFails() {
		EnterpriseDeviceManager.licenseActive = true;
		EnterprisePolicyHelper helper = EnterprisePolicyHelper.getInstance();
		// The two calls differ only in the sign of the key code.
		assertEquals("Failed", helper.allowHardwareKey(true, -1, app));
		assertEquals("OK", helper.allowHardwareKey(true, 3, app));
	}

	@Test
	public void startAndStopThrowFromAHelperThatIsNotReady() {
		// Without the service, the helper is built not ready, and startApp and stopApp then throw
		// NullPointerException rather than answer Failed.
		shadowOf(app).removeSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
		EnterprisePolicyHelper helper = EnterprisePolicyHelper.getInstance();
		assertFalse(helper.isReady());
		try {
			helper.startApp("com.example.app", null);
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			helper.stopApp("com.example.app");
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
