package com.elrilor.mercure.smart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elrilor.mercure.smart.activity.LoginActivity;
import com.elrilor.mercure.smart.activity.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import operationweb.OperationWebServer;

/**
 * Runs the app as a user would: LoginActivity in Robolectric, the form typed in, against the
 * server stand-in on a free loopback port, fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final String OPERATOR = "operator1";
	public static final String OPERATOR_PASSWORD = "password1";
	public static final String VISITOR = "visitor01";
	public static final String VISITOR_PASSWORD = "password2";

	protected OperationWebServer server;
	protected ActivityController<LoginActivity> loginController;
	protected ActivityController<MainActivity> mainController;

	@Before
	public void startServer() throws Exception {
		server = new OperationWebServer(0, 5, language());
	}

	protected String language() {
		return "en-US";
	}

	@After
	public void stopAll() {
		// MainActivity polls the alarm count every 30 s from onStart on.
		java.util.Timer poll = mainController == null ? null : ReflectionHelpers.getField(mainController.get(), "timer");
		if (poll != null) {
			poll.cancel();
		}
		Model.getInstance().reset();
		server.stop();
	}

	protected String address() {
		return "127.0.0.1:" + server.getPort();
	}

	protected LoginActivity startLogin() {
		loginController = Robolectric.buildActivity(LoginActivity.class).setup();
		return loginController.get();
	}

	/** Types the form and taps "Log in". */
	protected void typeAndLogIn(LoginActivity login, String address, String user, String password, boolean remember) {
		((EditText) login.findViewById(R.id.login_address)).setText(address);
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login)).setText(password);
		((CheckBox) login.findViewById(R.id.login_remember_password)).setChecked(remember);
		login.findViewById(R.id.log_in_button).performClick();
	}

	/** Logs in from a new LoginActivity and opens the MainActivity it asks for. */
	protected MainActivity logIn(String user, String password) {
		LoginActivity login = startLogin();
		typeAndLogIn(login, address(), user, password, true);
		Intent main = waitForMainIntent(login);
		mainController = Robolectric.buildActivity(MainActivity.class, main).setup();
		idle();
		return mainController.get();
	}

	protected Intent waitForMainIntent(LoginActivity login) {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(login).peekNextStartedActivityForResult() == null ? null
				: shadowOf(login).getNextStartedActivityForResult().intent) != null);
		return started[0];
	}

	/** Lets background requests end and their results reach the main thread, up to 10 s. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The main looper's clock follows the time waited, so delayed posts come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alert dialog shown last, once it is there. */
	public static AlertDialog waitForDialog() {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Reads the dialog that shows, then taps its OK button as a user would. */
	public static String readDialogAndTapOk() {
		AlertDialog dialog = waitForDialog();
		String text = texts(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return text;
	}

	/** Every text of a view and its children that is not hidden, one per line. */
	public static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			all.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	public static String texts(AlertDialog dialog) {
		return texts(dialog.getWindow().getDecorView());
	}
}
