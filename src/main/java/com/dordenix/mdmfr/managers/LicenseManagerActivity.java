/*
 * Wires one click handler onto the submit button. An empty field stops at a toast, so no key is
 * saved and nothing starts. A non-empty key is saved before LoginActivity starts, and finish takes
 * this screen off the back stack.
 */
package com.dordenix.mdmfr.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dordenix.mdmfr.R;
import com.dordenix.mdmfr.app.AppController;
import com.dordenix.mdmfr.startup.LoginActivity;

/**
 * Asks for the Enterprise license key, stores it as "esdk_key" and opens LoginActivity.
 */
public class LicenseManagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license_manager);
		final EditText keyField = findViewById(R.id.license_key);
		findViewById(R.id.license_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = keyField.getText().toString();
				// Only the empty string is refused; the text is not trimmed, so spaces alone count
				// as a key.
				if (key.isEmpty()) {
					Toast.makeText(LicenseManagerActivity.this, R.string.license_key_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				AppController.setStringPreference(LicenseManagerActivity.this, "esdk_key", key);
				startActivity(new Intent(LicenseManagerActivity.this, LoginActivity.class));
				finish();
			}
		});
	}
}
