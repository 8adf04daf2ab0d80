/*
 * Gives each Robolectric test on a 360x640 dp hdpi configuration a newly started stub school
 * server and a new Phone. Teardown stops the new-data timer before the server, so the static
 * daemon timer does not keep polling into the next test. The reflection helpers reach into the
 * server's private data so tests can change what it serves.
 */
package com.dradetia.classes;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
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

	/** The running school server's data, which it locks while it answers a request. */
	protected static Object serverData() throws Exception {
		// "data" is static, hence get(null); callers synchronize on the returned object when they
		// change its lists.
		Field f = SchoolServer.class.getDeclaredField("data");
		f.setAccessible(true);
		return f.get(null);
	}

	/** The running server's list of that name ("news", "reports"...), to change what it serves. */
	@SuppressWarnings("unchecked")
	protected static List<JSONObject> serverList(String name) throws Exception {
		return (List<JSONObject>) field(serverData(), name);
	}

	/** The value of o's own field of that name, private or not. */
	protected static Object field(Object o, String name) {
		// Only fields declared on o's own class are found, not inherited ones. A lookup failure
		// becomes an AssertionError so the test fails.
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
