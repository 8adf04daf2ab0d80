package com.dradetia.classes;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.SchoolServer;

/** Each test runs the app on a fresh phone against a freshly started school server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatusBarShadow.class, qualifiers = "w360dp-h640dp-hdpi")
public abstract class AppTest {
	protected Phone phone;

	@Before
	public void startServer() throws Exception {
		SchoolServer.start();
		phone = new Phone();
	}

	@After
	public void stopServer() {
		CommonInfo.stopNewDataCheck();
		SchoolServer.stop();
	}
}
