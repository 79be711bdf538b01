/*
 * Drives LoginActivity against a local HTTP server. pointAt stores the server's URL as the
 * login_url preference, serve answers every request with a fixed body and records the request
 * body, and @After stops whichever server the test set. login builds the activity and waits until
 * the latest dialog stops showing. relaunched advances the clock 5 s and checks whether the app
 * restarted itself through BeginActivity in a cleared task. status plays the licence status
 * broadcasts the device would send.
 */
package com.dordenix.mdmfr.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dordenix.mdmfr.Host;
import com.dordenix.mdmfr.R;
import com.dordenix.mdmfr.app.AppConfig;
import com.dordenix.mdmfr.app.AppController;
import com.dordenix.mdmfr.managers.LicenseManagerActivity;
import com.scottyab.aescrypt.AESCrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.LoginServer;

/** The licence-key screen, the login and the licence status broadcasts. */
public class LoginTest extends Host {
	private HttpServer server;
	private String request;

	@After
	public void stopServer() {
		// Every test must call pointAt, directly or through serve, before this runs, or server is
		// null.
		server.stop(0);
	}

	private void pointAt(HttpServer server) {
		this.server = server;
		AppController.setStringPreference(app, "login_url",
				"http://localhost:" + server.getAddress().getPort() + "/login");
	}

	/** A login server of this test's: records the request and gives the answer. */
	private void serve(final String answer) throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		pointAt(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	private String answer(String csdk) throws Exception {
		// esdk is encrypted with the app's decryption key, while csdk goes in as given, so a test
		// can send an encrypted Knox key or an empty one.
		return "{\"uid\":\"1\",\"user\":{\"esdk\":\"" + AESCrypt.encrypt(AppConfig.decryptionKey, "ESDK-KEY")
				+ "\",\"csdk\":\"" + csdk + "\"}}";
	}

	/** Opens LoginActivity and waits for the login's answer. */
	private LoginActivity login() throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Up to 200 polls 25 ms apart, about 5 s of real time, let the network thread answer; each
		// idle runs the response on the main thread.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return login;
	}

	/** Lets 5 s pass: whether the app was relaunched through its launcher intent. */
	private boolean relaunched() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent started = nextStarted();
		shadowOf(app).clearNextStartedActivities();
		// Only BeginActivity with flags of exactly NEW_TASK|CLEAR_TASK counts; any extra flag
		// makes this false.
		return started != null && started.getComponent().getClassName().equals(BeginActivity.class.getName())
				&& started.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	private void status(String kind, String status, int errorCode) {
		// For kind "license" this sends action edm.intent.action.license.status with extras
		// edm.intent.extra.license.status and edm.intent.extra.license.errorcode.
		app.sendBroadcast(new Intent("edm.intent.action." + kind + ".status")
				.putExtra("edm.intent.extra." + kind + ".status", status)
				.putExtra("edm.intent.extra." + kind + ".errorcode", errorCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void licenseKeyScreenStoresTheKeyAndOpensTheLogin() throws Exception {
		pointAt(LoginServer.start(0));
		Activity screen = Robolectric.buildActivity(LicenseManagerActivity.class).setup().get();
		screen.findViewById(R.id.license_submit).performClick();
		assertEquals(app.getString(R.string.license_key_empty), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		((EditText) screen.findViewById(R.id.license_key)).setText("ABC");
		screen.findViewById(R.id.license_submit).performClick();
		assertEquals("ABC", AppController.getStringPreference(app, "esdk_key"));
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		// With the key stored, startup goes straight to the login
		grantAdmin();
		Robolectric.buildActivity(StartupActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void loginHasTheDeviceActivateTheDecryptedKeys() throws Exception {
		serve(answer(AESCrypt.encrypt(AppConfig.decryptionKey, "CSDK-KEY")));
		login();
		// The form body must carry exactly these three fields in any order, with the email's @
		// sent as %40.
		assertEquals(new HashSet<String>(Arrays.asList("tag=login", "email=" + AppConfig.loginEmail.replace("@", "%40"),
				"password=" + AppConfig.loginPassword)), new HashSet<String>(Arrays.asList(request.split("&"))));
		List<String> actions = new ArrayList<String>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			actions.add(sent.getAction());
		}
		// Both stand-ins refuse, so a retry follows
		assertEquals(Arrays.asList("edm.intent.action.license.status", "edm.intent.action.knox_license.status"), actions);
		assertTrue(relaunched());
	}

	@Test
	public void licenseStatusDecidesBetweenStartupErrorAndRetry() throws Exception {
		pointAt(LoginServer.start(0));
		login();
		// The result is ignored; the call only clears what the first login started, before the
		// broadcasts are sent.
		relaunched();

		// Error 601 shows the declined toast and starts nothing; the Knox licence's error 201 does
		// relaunch.
		status("license", "fail", 601);
		assertEquals(app.getString(R.string.license_declined), ShadowToast.getTextOfLatestToast());
		assertFalse(relaunched());
		status("knox_license", "fail", 201);
		assertTrue(relaunched());

		// One licence's success alone starts nothing; once both have succeeded, startup opens in a
		// cleared task.
		status("license", "success", 0);
		assertNull(nextStarted());
		status("knox_license", "success", 0);
		Intent startup = nextStarted();
		assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, startup.getFlags());
	}

	@Test
	public void refusalsAndNetworkErrorsRelaunchAtMostSixTimes() throws Exception {
		// The stand-in login server answers without a uid
		pointAt(LoginServer.start(0));
		LoginActivity login = login();
		assertTrue(relaunched());
		// With the server stopped the request fails on the network, which also relaunches and
		// counts as a second attempt.
		server.stop(0);
		login();
		assertTrue(relaunched());
		// The counter is in LoginActivity's own getPreferences file, not the default preferences
		// AppController uses.
		assertEquals(2, login.getPreferences(Activity.MODE_PRIVATE).getInt("RE_TRY_COUNTER", 0));

		// commit writes at once, so the next login already sees a count of 6 and stops
		// relaunching.
		login.getPreferences(Activity.MODE_PRIVATE).edit().putInt("RE_TRY_COUNTER", 6).commit();
		login();
		assertFalse(relaunched());
	}

	@Test
	public void anEmptyKnoxKeyIsSkippedWithoutRetry() throws Exception {
		// The standard licence is active already, so nothing is activated
		EnterpriseDeviceManager.licenseActive = true;
		serve(answer(""));
		login();
		// An empty csdk sends no Knox activation, so no broadcast goes out and no retry follows.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertFalse(relaunched());
	}
}
