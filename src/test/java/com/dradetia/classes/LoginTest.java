package com.dradetia.classes;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {
	@Test
	public void goodPasswordReachesHomeWithNameAndCredits() {
		phone.signIn("anna.parent", "apple12");
		assertTrue(phone.waitFor(Home.class));
		assertTrue(phone.waitFor(() -> phone.texts().contains("Anna Lee") && phone.texts().contains("30.0"), 10000));
	}
}
