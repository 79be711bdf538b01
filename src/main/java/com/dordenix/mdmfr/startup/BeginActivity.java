package com.dordenix.mdmfr.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher screen: opens StartupActivity. Started with the "Exit me" extra, it only
 * finishes, which leaves the app.
 */
public class BeginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getIntent().getBooleanExtra("Exit me", false)) {
			startActivity(new Intent(this, StartupActivity.class));
		}
		finish();
	}
}
