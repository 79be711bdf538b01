/*
 * Keeps process-wide state in statics. onCreate stores the Application object so getInstance can
 * hand it out. addToRequestQueue builds the Volley queue from the application context on first
 * use, then tags and queues each request. The preference helpers read and write the default
 * SharedPreferences, giving "" or false for an unset key. The licence and visibility flags are
 * plain statics that other classes set and read, so they live as long as the process and carry
 * over between tests run in one.
 */
package com.dordenix.mdmfr.app;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dordenix.mdmfr.R;

/**
 * The application: holds the Volley request queue, the preference helpers and the state that
 * the startup and login screens share.
 */
public class AppController extends Application {
	/**
	 * Null until onCreate has run, so getInstance gives null before that.
	 */
	private static AppController instance;
	private static boolean activityVisible;
	private RequestQueue requestQueue;

	/** This app activates both the standard and the Knox license. */
	public static boolean knoxCustomEnabled = true;
	public static boolean elmLicenseActivated = false;
	public static boolean knoxLicenseActivated = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static AppController getInstance() {
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> request, String tag) {
		// Created lazily; every later request joins this same queue.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		// The tag lets Volley's cancelAll(tag) find the request later.
		request.setTag(tag);
		requestQueue.add(request);
	}

	public static String getStringPreference(Context context, String key) {
		// An unset key gives "", which AppConfig.getLoginUrl takes as the cue to use the string
		// resource.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	public static void setStringPreference(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static boolean getBooleanPreference(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
	}

	public static void setBooleanPreference(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	/**
	 * Error 601: the user declined the license agreement, so activation is not retried.
	 */
	public static void handleLicenseError(Context context) {
		Toast.makeText(context, R.string.license_declined, Toast.LENGTH_LONG).show();
	}
}
