/*
 * Fetches license keys from the login server, decrypts them and starts activation, then waits for
 * license status broadcasts before handing off to StartupActivity. The response handler and the
 * receiver share errorMessage, and on any failure they post retryRunnable to the shared handler.
 * Each retry relaunches the app in a fresh task, with a persisted counter that limits how many
 * relaunches happen. The activation flags are static on AppController, so they survive those
 * relaunches.
 */
package com.dordenix.mdmfr.startup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dordenix.mdmfr.R;
import com.dordenix.mdmfr.app.AppConfig;
import com.dordenix.mdmfr.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private String errorMessage = "";

	private Handler handler = new Handler();

	/**
	 * The counter comes from this activity's preferences and starts at 0. It is incremented and
	 * saved before each relaunch while it is at most 5, so counts 0 through 5 allow six
	 * relaunches, and later posts do nothing.
	 */
	private Runnable retryRunnable = new Runnable() {

		public void run() {
			SharedPreferences preferences = LoginActivity.this.getPreferences(MODE_PRIVATE);
			int retryCounter = preferences.getInt("RE_TRY_COUNTER", 0);
			if (retryCounter <= 5) {
				SharedPreferences.Editor editor = preferences.edit();
				retryCounter++;
				editor.putInt("RE_TRY_COUNTER", retryCounter);
				editor.apply();

				// Refresh Activity
				Intent launchIntent = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				// NEW_TASK with CLEAR_TASK discards the current task, including this activity, so
				// the app restarts from its launcher entry.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(launchIntent);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(launchIntent);
			}
		}
	};

	private ProgressDialog progressDialog;
	Context context;

	/**
	 * progressDialog is built in onCreate, so this and hideProgress must not run before it exists.
	 */
	private void showProgress() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/*
 * Sends the login request and activates the received license keys
 */
	private void requestLogin(final Context context) {
		progressDialog.setMessage("Logging in ...");
		showProgress();

		StringRequest strReq = new StringRequest(Request.Method.POST,
				AppConfig.getLoginUrl(context), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				hideProgress();

				try {
					JSONObject jObj = new JSONObject(response);

					// getString and getJSONObject throw JSONException when "uid", "user", "esdk"
					// or "csdk" is missing; the outer catch turns that into "License not found"
					// and schedules a retry.
					String uid = jObj.getString("uid");

					if (uid != null) {
						JSONObject user = jObj.getJSONObject("user");
						String esdkLicense = user.getString("esdk");
						String csdkLicense = user.getString("csdk");

						try {
							String esdk = com.scottyab.aescrypt.AESCrypt.decrypt(AppConfig.decryptionKey, esdkLicense);
							EnterpriseLicenseManager enterpriseLicenseManager =
									EnterpriseLicenseManager.getInstance(getApplicationContext());
							if (!(esdk == null || esdk.isEmpty())) {
								// Activation runs only when allowing status bar expansion fails,
								// so a success there is taken as a license already in effect. The
								// activation result arrives later through licenseReceiver, not
								// here.
								if (!EnterprisePolicyHelper.getInstance().enableStatusBarExpansion())
									enterpriseLicenseManager.activateLicense(esdk);
							} else {
								errorMessage = "Standard license key error";
								handler.postDelayed(retryRunnable, 5 * 1000);
							}
						} catch (Exception e1) {
							errorMessage = "License key error";
							handler.postDelayed(retryRunnable, 5 * 1000);
						}

						// The Knox key is handled only when AppController.knoxCustomEnabled is
						// set, and an empty csdk field is skipped without a retry.
						if (AppController.knoxCustomEnabled) {
							if (csdkLicense != null && !csdkLicense.isEmpty()) {
								try {
									String csdk = com.scottyab.aescrypt.AESCrypt.decrypt(AppConfig.decryptionKey, csdkLicense);
									com.a.a.c.a.a.a(getApplicationContext());
									if (csdk == null || csdk.isEmpty()) {
										errorMessage = "Knox License key error";
										handler.postDelayed(retryRunnable, 5 * 1000);
									}
								} catch (Exception ex) {
									errorMessage = "Knox key error";
									handler.postDelayed(retryRunnable, 5 * 1000);
								}
							}
						} else {
							// In this branch the response must also carry "error_msg"; if it does
							// not, the JSONException reaches the outer catch and the message
							// becomes "License not found".
							String errorMsg = jObj.getString("error_msg");
							Toast.makeText(getApplicationContext(),
									errorMsg, Toast.LENGTH_LONG).show();
							errorMessage = "Knox Custom not enabled";
							handler.postDelayed(retryRunnable, 5 * 1000);
						}
					}

				} catch (JSONException e) {
					// JSON error
					errorMessage = "License not found";
					handler.postDelayed(retryRunnable, 5 * 1000);
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				errorMessage = "License Error check internet connection";
				handler.postDelayed(retryRunnable, 5 * 1000);
				hideProgress();
			}
		}) {

			// Volley calls this while building the form-encoded POST body, so the AppConfig values
			// are read when the request is sent.
			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to login url
				Map<String, String> params = new HashMap<String, String>();
				params.put("tag", "login");
				params.put("email", AppConfig.loginEmail);
				params.put("password", AppConfig.loginPassword);

				return params;
			}

		};

		AppController.getInstance().addToRequestQueue(strReq, "req_login");
	}

	private void hideProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		// The receiver is registered before requestLogin sends the request, so status broadcasts
		// caused by activation are not missed.
		IntentFilter filters = new IntentFilter();
		filters.addAction("edm.intent.action.knox_license.status");
		filters.addAction("edm.intent.action.license.status");
		registerReceiver(licenseReceiver, filters);
		// The returned manager is discarded; the call only obtains the instance early.
		EnterpriseLicenseManager.getInstance(getApplicationContext());

		progressDialog = new ProgressDialog(LoginActivity.this);
		progressDialog.setCancelable(false);

		requestLogin(this);

		// Finish this screen after 30 seconds unless the app controller reports it as visible
		new CountDownTimer(30000, 1000) {

			public void onTick(long millisUntilFinished) {
			}

			// After thirty seconds the activity finishes itself unless AppController reports an
			// activity as visible. onPause and onResume below keep that state current.
			public void onFinish() {
				if (!AppController.isActivityVisible()) {
					finish();
				}
			}
		}.start();

	}

	/**
	 * Both license broadcasts follow the same rules. Error code 601 goes to
	 * AppController.handleLicenseError and returns at once. Any other nonzero code records a
	 * message and retries after five seconds. A "success" status sets the matching AppController
	 * flag and schedules a relaunch after one second.
	 */
	BroadcastReceiver licenseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("edm.intent.action.license.status")) {
				Bundle extras = intent.getExtras();
				String status = extras.getString("edm.intent.extra.license.status");
				int errorCode = extras.getInt("edm.intent.extra.license.errorcode");
				if (errorCode == 601) {
					AppController.handleLicenseError(context);
					return;
				} else if (errorCode != EnterpriseLicenseManager.ERROR_NONE) {
					errorMessage = "Enterprise License error code : " + errorCode;
					handler.postDelayed(retryRunnable, 5 * 1000);
				}
				if (status != null && status.contentEquals("success")) {
					AppController.elmLicenseActivated = true;
					handler.postDelayed(retryRunnable, 1000);
				}
			} else if (action.equals("edm.intent.action.knox_license.status")) {
				Bundle extras = intent.getExtras();
				String status = extras.getString("edm.intent.extra.knox_license.status");
				int errorCode = extras.getInt("edm.intent.extra.knox_license.errorcode");
				if (errorCode == 601) {
					AppController.handleLicenseError(context);
					return;
				} else if (errorCode != 0) {
					errorMessage = "Knox Enterprise License error code : " + errorCode;
					handler.postDelayed(retryRunnable, 5 * 1000);
				}
				if (status != null && status.contentEquals("success")) {
					AppController.knoxLicenseActivated = true;
					handler.postDelayed(retryRunnable, 1000);
				}
			}

			// This is checked on every broadcast, so the second success starts StartupActivity in
			// a cleared task, whichever license comes second.
			if (AppController.elmLicenseActivated && AppController.knoxLicenseActivated) {
				Intent startupIntent = new Intent(getApplicationContext(),
						StartupActivity.class);
				startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(startupIntent);
			}

		}
	};

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, so the failure is only logged.
			unregisterReceiver(licenseReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppController.activityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppController.activityResumed();

	}


}
