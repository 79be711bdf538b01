package com.dordenix.mdmfr.startup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.dordenix.mdmfr.R;

/**
 * Asks the system to make AdminReceiver a device admin. Once granted, the startup checks run
 * again; if refused, this screen just finishes.
 */
public class GetAdminActivity extends Activity {
	private static final int REQUEST_ADMIN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class));
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_explanation));
		startActivityForResult(intent, REQUEST_ADMIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ADMIN && resultCode == RESULT_OK) {
			startActivity(new Intent(this, StartupActivity.class));
		}
		finish();
	}
}
