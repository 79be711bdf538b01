/*
 * Gates the app on device support, device admin rights and license state, then hands off to the
 * next screen. onCreate checks, in order, that the SDK is present, that the policy helper is
 * ready, the SDK version and then admin status. Each failed check shows an alert whose OK button
 * finishes this activity. With admin rights, a failed status bar call routes to login or license
 * entry, while a successful one reports the license to the companion package and starts it.
 */
package com.dordenix.mdmfr.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dordenix.mdmfr.R;
import com.dordenix.mdmfr.app.AppController;
import com.dordenix.mdmfr.managers.LicenseManagerActivity;
import com.dordenix.mdmfr.util.PackageChecker;

import java.lang.reflect.Method;

public class StartupActivity extends Activity {
	private final DialogHelper dialogHelper = new DialogHelper();

	/**
	 * Probe to try and work out whether the device supports the Samsung Enterprise SDK
	 * 
	 * returns whether the Enterprise SDK is supported
	 */
	private boolean isEnterpriseSdkAvailable() {
		// Reflection lets this check run on devices that lack the enterprise classes. A missing
		// class or method, or any failure inside create or getEnterpriseSdkVer, returns false;
		// create is passed a null Handler.
		try {
			Class<?> klass = getClassLoader().loadClass("android.app.enterprise.EnterpriseDeviceManager");
			Method create = klass.getMethod("create", Context.class, Handler.class);
			Object edm = create.invoke(null, StartupActivity.this, null);
			Method edmGetVer = klass.getMethod("getEnterpriseSdkVer");
			if (edmGetVer == null || edmGetVer.invoke(edm) == null) {
				return false;
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
	/**
	 * Close opens the package's store page, then starts BeginActivity with CLEAR_TOP and the "Exit
	 * me" extra, and finishes this activity.
	 */
	public void showMissingPackageDialog(){
		new AlertDialog.Builder(this)
				.setTitle("Missing Package Disabler Pro")
				.setMessage("Please install PDP from play store")
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ospolice.packagedisablerpro"));

						startActivity(intent);
						Intent exitIntent =
								new Intent(context, BeginActivity.class);
						exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						exitIntent.putExtra("Exit me", true);
						startActivity(exitIntent);
						finish();
					}
				}).show();
	}
	Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Check that we are running on an EMM supported device
		if (!isEnterpriseSdkAvailable()) {
			dialogHelper.showAlert(this, getString(R.string.error_device_not_supported),
					getString(R.string.error_device_not_supported_message), false);
			return;
		}
		// Check that the policy managers are available and the SDK version is supported
		EnterprisePolicyHelper enterprisePolicyHelper = EnterprisePolicyHelper.getInstance();
		// isReady is false when the constructor's lookups failed, in which case the later policy
		// calls would fail.
		if (enterprisePolicyHelper == null || !enterprisePolicyHelper.isReady()) {
			dialogHelper.showAlert(this, getString(R.string.error_unknown),
					getString(R.string.error_unknown_message), false);
			return;
		} else if (!enterprisePolicyHelper.isEnterpriseSdkSupported()) {
			dialogHelper.showAlert(this, getString(R.string.error_firmware_too_old),
					getString(R.string.error_firmware_too_old_message), false);
			return;
		} else {

			Log.d("PDP", "Getting admin permissions");
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
					getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName cn = new ComponentName(this, AdminReceiver.class);
			boolean adminActive = devicePolicyManager.isAdminActive(cn);
			if (adminActive) {
				Log.d("PDP", "We have admin");
				// A failure to allow status bar expansion is read as the license not being active
				// yet. With a stored esdk_key, LoginActivity fetches and activates the keys;
				// otherwise LicenseManagerActivity asks for a key. Only the LoginActivity branch
				// finishes this activity.
				if(!enterprisePolicyHelper.enableStatusBarExpansion()){
					if (!AppController.getStringPreference(this, "esdk_key").isEmpty()) {
						startActivity(new Intent(getApplicationContext(),
								LoginActivity.class));
						finish();
					}
					else{
						Intent intent = new Intent(context,LicenseManagerActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
				else{
					boolean pdpInstalled = PackageChecker.isPackageInstalled("com.ospolice.packagedisablerpro", this);
					boolean pdpgearvrInstalled = PackageChecker.isPackageInstalled("com.ospolice.packagedisablergearvr", this);

					if(pdpInstalled || pdpgearvrInstalled ) {
						AppController.setBooleanPreference(context, "license_ok", true);
						Intent intent = new Intent();
						intent.setAction("com.pdp.split.result");
						// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in
						// packages that are stopped or have never been launched.
						intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						intent.putExtra("License_Status", "OK");
						sendBroadcast(intent);
						try {
							// When both packages are installed, the non-Gear VR one wins. On the
							// first run, while not_first_time is unset, the package is stopped
							// before it is started with a null activity name.
							if (pdpInstalled) {
								if (!AppController.getBooleanPreference(context, "not_first_time"))
									EnterprisePolicyHelper.getInstance().stopApp("com.ospolice.packagedisablerpro");
								EnterprisePolicyHelper.getInstance().startApp("com.ospolice.packagedisablerpro", null);
							} else {
								if (!AppController.getBooleanPreference(context, "not_first_time"))
									EnterprisePolicyHelper.getInstance().stopApp("com.ospolice.packagedisablergearvr");
								EnterprisePolicyHelper.getInstance().startApp("com.ospolice.packagedisablergearvr", null);
							}
							AppController.setBooleanPreference(context, "not_first_time", true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						finish();
					}else{
						showMissingPackageDialog();
					}
				}

			} else {
				Log.d("PDP", "We need admin");
				// Without admin rights, GetAdminActivity takes over and this activity finishes.
				startActivity(new Intent(getApplicationContext(),
						GetAdminActivity.class));
				finish();
			}
		}
	}
}
