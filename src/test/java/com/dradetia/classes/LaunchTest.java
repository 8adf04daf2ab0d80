/*
 * Checks that launching with SchoolServer stopped ends on LoginPage showing its login text, with
 * ParentPageManager the first screen reached.
 */
package com.dradetia.classes;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.SchoolServer;

public class LaunchTest extends AppTest {
	@Test
	public void withNoServerTheAppSettlesOnLogin() {
		SchoolServer.stop();
		phone.launch();
		assertTrue(phone.waitFor(LoginPage.class));
		assertTrue(phone.texts().contains(phone.top().getString(R.string.login_login)));
		assertTrue(phone.reached.toString(), phone.reached.get(0).equals("ParentPageManager"));
	}
}
