/*
 * Checks MainActivity once AppTest.logIn has opened it: its tabs and title icon for each kind of
 * user, the three ways a session ends, screen rotation and the About item. A session can end
 * through the back key, Model's logout timer or the server losing the session. logIn keeps
 * loginController, so the LoginActivity can receive the result MainActivity finishes with.
 * assertLoggedOut holds the common end state: the activity finishing with RESULT_CODE_LOGOUT and
 * Model's start station cleared.
 */
package com.elrilor.mercure.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.elrilor.mercure.smart.activity.LoginActivity;
import com.elrilor.mercure.smart.activity.MainActivity;

import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends AppTest {

	@Test
	public void userWhoCanAcknowledgeOpensOnTheAlarmsTabWithTheRedIcon() {
		MainActivity main = logIn(OPERATOR, OPERATOR_PASSWORD);

		// The operator gets two tabs and opens on the second, the alarms tab, with the red icon
		// because the server has alarms.
		assertEquals(2, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
		ImageView icon = main.findViewById(R.id.imageViewActionBarTitleIcone);
		assertEquals(R.drawable.notification_alarme_rouge, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(Model.getInstance().isHavingAlarms());
	}

	@Test
	public void userWhoCannotAcknowledgeGetsTheStationsTabAlone() {
		MainActivity main = logIn(VISITOR, VISITOR_PASSWORD);

		TabLayout tabs = main.findViewById(R.id.tabs);
		// The visitor, without the acknowledge right, gets only the stations tab, at index 0.
		assertEquals(1, tabs.getTabCount());
		assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
		assertTrue(texts(tabs).contains("Stations"));
	}

	@Test
	public void backKeyLogsOutRefillsTheFormAndTheSameUserCanLogInAgain() {
		MainActivity main = logIn(OPERATOR, OPERATOR_PASSWORD);
		LoginActivity login = loginController.get();

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertLoggedOut(main);
		// Pausing sends the Disconnect to the server.
		mainController.pause();
		((EditText) login.findViewById(R.id.login_username)).setText("");
		// Hands MainActivity's result code and intent to LoginActivity as the return from the
		// activity it started.
		shadowOf(login).receiveResult(new Intent(login, MainActivity.class), shadowOf(main).getResultCode(),
				shadowOf(main).getResultIntent());
		assertEquals(OPERATOR, ((EditText) login.findViewById(R.id.login_username)).getText().toString());

		// the Disconnect sent on pause reached the server: no "already connected" this time
		waitUntil(() -> ReflectionHelpers.getField(main, "mDisconnectTask") == null);
		// The form was refilled from the result, so a click alone logs in again.
		login.findViewById(R.id.log_in_button).performClick();
		waitForMainIntent(login);
	}

	@Test
	public void logoutTimerEndsTheSession() {
		MainActivity main = logIn(OPERATOR, OPERATOR_PASSWORD);

		// the task Model's logout timer runs after two minutes without a touch
		((Runnable) ReflectionHelpers.callInstanceMethod(Model.getInstance(), "newTimerTask")).run();
		idle();
		assertLoggedOut(main);
	}

	@Test
	public void sessionLostOnTheServerEndsTheSession() {
		MainActivity main = logIn(VISITOR, VISITOR_PASSWORD);

		waitUntil(() -> main.findViewById(R.id.informationsListView).isShown());
		((CookieStore) Model.getInstance().getHttpContext().getAttribute(ClientContext.COOKIE_STORE)).clear();
		main.findViewById(R.id.back_button).performClick();
		waitUntil(main::isFinishing);
		assertLoggedOut(main);
	}

	@Test
	public void turningTheScreenKeepsTheSession() {
		MainActivity main = logIn(VISITOR, VISITOR_PASSWORD);

		RuntimeEnvironment.setQualifiers("+land");
		// The same instance is kept, so the rotation does not recreate the activity, and the
		// session and the server's English locale stay.
		mainController.configurationChange();
		assertSame(main, mainController.get());
		assertFalse(main.isFinishing());
		assertEquals("en", Locale.getDefault().getLanguage());
	}

	@Test
	public void aboutItemShowsTheVersion() {
		MainActivity main = logIn(VISITOR, VISITOR_PASSWORD);

		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertEquals("About", toolbar.getMenu().getItem(0).getTitle().toString());
		// Opens the first menu item, About, as a tap would.
		toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
		String about = readDialogAndTapOk();
		assertTrue(about, about.contains("About") && about.contains("Version 1.20.13"));
	}

	private static void assertLoggedOut(MainActivity main) {
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.RESULT_CODE_LOGOUT, shadowOf(main).getResultCode());
		assertNull(Model.getInstance().getUserStartStation());
	}
}
