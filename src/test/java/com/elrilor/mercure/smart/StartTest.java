/*
 * Checks that a fresh LoginActivity shows its form with the address field focused, and that the
 * remember checkbox, the log-in button and the version text follow one another, one text per line.
 */
package com.elrilor.mercure.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elrilor.mercure.smart.activity.LoginActivity;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void launcherActivityShowsTheLoginForm() {
		LoginActivity login = startLogin();

		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
		assertTrue(login.findViewById(R.id.login_address).hasFocus());
		String form = texts(login.getWindow().getDecorView());
		assertTrue(form, form.contains("Server address") && form.contains("User name") && form.contains("Password"));
		assertTrue(form, form.contains("Remember password\nLog in\nV1.20.13"));
	}
}
