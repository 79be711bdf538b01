/*
 * launch sets up the device and the login URL, starts the launcher intent, and then calls step
 * until about 80 turns in a row pass with nothing happening. step turns each started intent into
 * an activity in the task list, or answers or prints it. It also presses OK on each new alert,
 * prints new toasts and broadcasts, and closes activities that finish. The dialogs, toasts and
 * broadcasts counters hold how much of Robolectric's ever-growing lists was already handled, so
 * each item is reported once.
 */
package com.dordenix.mdmfr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dordenix.mdmfr.app.AppController;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.LoginServer;

/**
 * The start, not a test: boots the app under Robolectric as its host and plays the system and
 * the user, printing each screen, alert, toast, broadcast and intent to another app.
 * Run: mvn test -Dtest=Launch [-Ddevice=knox|old|none|unready] [-Dadmin=grant|deny]
 * [-Dkey=TEXT] [-Dlogin=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();
	private int dialogs, toasts, broadcasts;

	@Test
	public void launch() throws Exception {
		// The device: the Samsung framework stand-in, with no service at all for "unready"
		String device = System.getProperty("device", "knox");
		// Any other value, knox and unready included, leaves sdkVersion as the class has it.
		if (device.equals("none")) {
			EnterpriseDeviceManager.sdkVersion = null;
		} else if (device.equals("old")) {
			EnterpriseDeviceManager.sdkVersion = EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_3;
		}
		if (!device.equals("unready")) {
			shadowOf(app).setSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE,
					new EnterpriseDeviceManager(app));
		}
		String login = System.getProperty("login");
		HttpServer server = null;
		// Without -Dlogin, an in-process LoginServer on a system-chosen free port answers, and the
		// URL points at its /login path.
		if (login == null) {
			server = LoginServer.start(0);
			login = "http://localhost:" + server.getAddress().getPort() + "/login";
		}
		// AppConfig.getLoginUrl prefers this preference over the string resource.
		AppController.setStringPreference(app, "login_url", login);

		// NEW_TASK is required when starting an activity from the application context rather than
		// from an activity.
		app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Runs until nothing has happened for 40 s of the device's clock
		for (int quiet = 0; quiet < 80; quiet++) {
			if (step()) {
				quiet = 0;
			} else if (quiet % 10 == 9) {
				// Every tenth quiet turn moves the device clock 5 s so delayed posts fire; eight
				// such turns make the 40 s.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			} else {
				// The other turns sleep in real time, giving background threads such as network
				// requests time to answer.
				Thread.sleep(100);
			}
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** One turn of the system: returns whether anything happened. */
	private boolean step() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean acted = false;
		List<Intent> started = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			// Robolectric gives the newest start first
			started.add(0, intent);
		}
		for (int i = started.size() - 1; i >= 0; i--) {
			// A NEW_TASK|CLEAR_TASK start drops the task, and the starts before it
			if ((started.get(i).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				// Keeps the latest clearing start and those after it. Earlier starts of this turn
				// are dropped unstarted, and every open activity is closed.
				started = started.subList(i, started.size());
				for (ActivityController<? extends Activity> c : task) {
					close(c);
				}
				task.clear();
				break;
			}
		}
		for (Intent intent : started) {
			start(intent);
			acted = true;
		}
		// getShownDialogs holds every dialog shown since the start, so the counter skips those
		// already handled.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs < shown.size(); dialogs++) {
			AlertDialog alert = (AlertDialog) shown.get(dialogs);
			CharSequence title = shadowOf(alert).getTitle();
			System.out.println("alert: " + (TextUtils.isEmpty(title) ? "" : title + ": ") + shadowOf(alert).getMessage());
			Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			// Only a visible positive button is pressed; an alert without one is printed and left
			// showing.
			if (ok != null && ok.getVisibility() == View.VISIBLE) {
				System.out.println("press: " + ok.getText());
				ok.performClick();
			}
			acted = true;
		}
		for (; toasts < shadowOf(app).getShownToasts().size(); toasts++) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			acted = true;
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++) {
			System.out.println("broadcast: " + sent.get(broadcasts).getAction() + " " + sent.get(broadcasts).getExtras());
			acted = true;
		}
		// Walking backwards keeps the remaining indexes valid while finished activities are
		// removed.
		for (int i = task.size() - 1; i >= 0; i--) {
			if (task.get(i).get().isFinishing()) {
				System.out.println("closed: " + task.get(i).get().getClass().getSimpleName());
				close(task.remove(i));
				acted = true;
			}
		}
		return acted;
	}

	private void start(Intent intent) {
		ComponentName component = intent.getComponent();
		// The admin request opens no screen. Granting marks the requested component active, and
		// the result goes to the newest activity of the task, taken to be the one that asked.
		if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())) {
			// The system's admin request, answered as the user chose
			boolean grant = !"deny".equals(System.getProperty("admin"));
			System.out.println("admin request: " + (grant ? "granted" : "denied"));
			if (grant) {
				shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(
						(ComponentName) intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
			}
			shadowOf(task.get(task.size() - 1).get()).receiveResult(intent,
					grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		} else if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			System.out.println("other app: " + intent);
		} else {
			System.out.println("screen: " + component.getShortClassName());
			try {
				// setup runs create, start and resume, so intents the screen starts in onCreate
				// are collected on a later turn.
				ActivityController<? extends Activity> c = Robolectric.buildActivity(
						Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
				task.add(c);
				// On any screen with a license_key field, the -Dkey text is typed and submit
				// pressed.
				String key = System.getProperty("key");
				EditText field = c.get().findViewById(R.id.license_key);
				if (field != null && key != null) {
					System.out.println("type: '" + key + "' and press " + c.get().<Button>findViewById(R.id.license_submit).getText());
					field.setText(key);
					c.get().findViewById(R.id.license_submit).performClick();
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void close(ActivityController<? extends Activity> c) {
		// Skips activities already destroyed so each is torn down once.
		if (!c.get().isDestroyed()) {
			c.pause().stop().destroy();
		}
	}
}
