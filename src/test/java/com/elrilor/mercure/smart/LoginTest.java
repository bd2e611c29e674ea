/*
 * Exercises LoginActivity's form against a server that reports French, for each failure the login
 * path can meet and for what a successful login leaves behind. Each test types into the form with
 * AppTest.typeAndLogIn and either waits for the MainActivity intent or reads the dialog that
 * shows. Some tests replace the server AppTest started so that it reports another language or
 * admits fewer users. The last two tests check which stored login the form is refilled from and
 * whether its password is kept.
 */
package com.elrilor.mercure.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elrilor.mercure.smart.activity.LoginActivity;
import com.elrilor.mercure.smart.activity.MainActivity;
import com.elrilor.mercure.smart.db.LoginContextDataSource;
import com.elrilor.mercure.smart.view.FormatHelper;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import operationweb.OperationWebServer;

public class LoginTest extends AppTest {

	@Override
	protected String language() {
		return "fr-FR";
	}

	@Test
	public void goodFormConnectsAppliesTheServerLanguageAndOpensMain() {
		LoginActivity login = startLogin();
		typeAndLogIn(login, address(), OPERATOR, OPERATOR_PASSWORD, false);

		Intent main = waitForMainIntent(login);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Model keeps the typed address with "/Operation.Web" appended.
		assertEquals(address() + "/Operation.Web", Model.getInstance().getUri());
		assertEquals("fr", Model.getInstance().getApplicationLocale().getLanguage());
		// 86400000 ms is one day after the epoch. With +0000 the date shows day before month, as
		// French does; with -0500 the same instant is shown five hours earlier, on the evening
		// before.
		assertEquals("02/01/1970 00:00:00", FormatHelper.deserializeJsonDate("/Date(86400000+0000)/"));
		assertEquals("01/01/1970 19:00:00", FormatHelper.deserializeJsonDate("/Date(86400000-0500)/"));
		assertTrue(Model.getInstance().getUserCanAck() && Model.getInstance().getUserCanSetValue());
	}

	@Test
	public void serverLanguageWithoutCountryAndWithoutOwnDateFormatStillLogsIn() throws Exception {
		// The server started before the test is replaced by one whose language has no country
		// part.
		server.stop();
		server = new OperationWebServer(0, 5, "nl");
		LoginActivity login = startLogin();
		typeAndLogIn(login, address(), OPERATOR, OPERATOR_PASSWORD, false);

		waitForMainIntent(login);
		assertEquals("nl", Model.getInstance().getApplicationLocale().getLanguage());
		// Only the two-digit year is checked, leaving the date pattern open.
		assertTrue(FormatHelper.deserializeJsonDate("/Date(86400000+0000)/").contains("70"));
	}

	@Test
	public void formErrorsShowOnTheFieldsAndNothingIsSent() {
		LoginActivity login = startLogin();
		EditText address = login.findViewById(R.id.login_address);
		EditText user = login.findViewById(R.id.login_username);
		EditText password = login.findViewById(R.id.login);

		// With all fields empty, each field gets the required error and none is sent.
		typeAndLogIn(login, "", "", "", false);
		assertEquals("This field is required", address.getError().toString());
		assertEquals("This field is required", user.getError().toString());
		assertEquals("This field is required", password.getError().toString());

		// "short" has five characters, which both length checks reject; focus goes to the first
		// field in error, the address.
		typeAndLogIn(login, "not an address", "short", "short", false);
		assertEquals("This address is not valid", address.getError().toString());
		assertEquals("This user name is too short", user.getError().toString());
		assertEquals("This password is too short", password.getError().toString());
		assertTrue(address.hasFocus());

		idle();
		// No progress view shows and no activity is asked for, so nothing left the form.
		assertEquals(View.GONE, login.findViewById(R.id.login_status).getVisibility());
		assertNull(shadowOf(login).getNextStartedActivityForResult());
	}

	@Test
	public void serverRefusalsShowTheirOwnLoginErrorDialog() throws Exception {
		// Set up with 1 as its second argument, this server lets the operator in and then turns
		// the visitor away with the maximum-users message.
		server.stop();
		server = new OperationWebServer(0, 1, "en-US");
		LoginActivity login = startLogin();

		typeAndLogIn(login, address(), OPERATOR, "wrongpassword", false);
		assertTrue(readDialogAndTapOk().contains("Wrong user name or password."));

		// The first successful login keeps its session open because MainActivity is never started,
		// so the same user's second attempt is refused as already connected.
		typeAndLogIn(login, address(), OPERATOR, OPERATOR_PASSWORD, false);
		waitForMainIntent(login);
		typeAndLogIn(login, address(), OPERATOR, OPERATOR_PASSWORD, false);
		assertTrue(readDialogAndTapOk().contains("This user is already connected."));

		typeAndLogIn(login, address(), VISITOR, VISITOR_PASSWORD, false);
		assertTrue(readDialogAndTapOk().contains("The maximum number of connected users is reached."));
		assertNull(shadowOf(login).getNextStartedActivityForResult());
	}

	@Test
	public void noServerShowsTheTimeoutDialogAndNoNetworkTheNetworkDialog() throws Exception {
		// Binding port 0 picks a free port; closing the socket at once leaves nothing listening
		// there, so the login gets no answer.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		LoginActivity login = startLogin();
		typeAndLogIn(login, "127.0.0.1:" + closedPort, OPERATOR, OPERATOR_PASSWORD, false);
		assertTrue(readDialogAndTapOk().contains("The server does not answer."));

		ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app shows its own dialog and the progress view ends hidden.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		typeAndLogIn(login, address(), OPERATOR, OPERATOR_PASSWORD, false);
		assertTrue(readDialogAndTapOk().contains("No network connection is available."));
		assertFalse(login.findViewById(R.id.login_status).isShown());
	}

	@Test
	public void successfulLoginIsRememberedWithThePasswordOnlyWhenAsked() {
		LoginActivity login = startLogin();
		typeAndLogIn(login, address(), OPERATOR, OPERATOR_PASSWORD, true);
		waitForMainIntent(login);

		LoginActivity next = startLogin();
		// The refill takes the address as Model stored it, with "/Operation.Web" appended, and the
		// password because "remember" was ticked.
		assertEquals(address() + "/Operation.Web", ((EditText) next.findViewById(R.id.login_address)).getText().toString());
		assertEquals(OPERATOR, ((EditText) next.findViewById(R.id.login_username)).getText().toString());
		assertEquals(OPERATOR_PASSWORD, ((EditText) next.findViewById(R.id.login)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.login_remember_password)).isChecked());

		// This second login does not ask to remember, so the next form gets the user name, an
		// empty password and an unticked box, with focus on the password field.
		typeAndLogIn(next, address(), VISITOR, VISITOR_PASSWORD, false);
		waitForMainIntent(next);

		LoginActivity third = startLogin();
		assertEquals(VISITOR, ((EditText) third.findViewById(R.id.login_username)).getText().toString());
		assertEquals("", ((EditText) third.findViewById(R.id.login)).getText().toString());
		assertFalse(((CheckBox) third.findViewById(R.id.login_remember_password)).isChecked());
		assertTrue(third.findViewById(R.id.login).hasFocus());
	}

	@Test
	public void formIsFilledFromTheMostRecentSavedLogin() {
		// The rows are inserted out of time order (1000, 3000, 500), so the form must pick the one
		// with the largest timestamp, not the last inserted; LoginContext's order puts that one
		// first.
		LoginContextDataSource saved = new LoginContextDataSource(RuntimeEnvironment.getApplication());
		saved.open();
		saved.insert("old.example:8443/Operation.Web", "olduser01", "", 1000L);
		saved.insert(address() + "/Operation.Web", VISITOR, VISITOR_PASSWORD, 3000L);
		saved.insert("older.example:8443/Operation.Web", "olderuser", "", 500L);
		saved.close();

		LoginActivity login = startLogin();
		assertEquals(VISITOR, ((EditText) login.findViewById(R.id.login_username)).getText().toString());
		assertEquals(VISITOR_PASSWORD, ((EditText) login.findViewById(R.id.login)).getText().toString());
	}
}
