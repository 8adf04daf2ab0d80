/*
 * Exercises DatabaseController on a database opened before each test: storing a login reply, cache
 * freshness against CommonInfo.gapTime, and round-tripping text with apostrophes.
 */
package com.dradetia.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseControllerTest extends AppTest {
	/**
	 * A successful login reply; the tests remove the tc or notifications key to see which keys
	 * insertUser requires.
	 */
	private static final String REPLY = "{\"successful\":true,\"sid\":7,\"tc\":{\"accepted\":true,\"ver\":\"2.0\"},"
			+ "\"course\":{\"id\":3,\"type\":\"SS\",\"level\":\"A\",\"school\":\"BOS\"},"
			+ "\"profile\":{\"name\":\"Kim\",\"country\":\"US\",\"credits\":4.5,\"linkedstudents\":[]},\"notifications\":{}}";

	@Before
	public void openDatabase() {
		DatabaseController.start(RuntimeEnvironment.getApplication());
	}

	@Test
	public void insertUserNeedsEveryKeyButTerms() {
		// Success stores the user as sid, "||", login name, and copies profile and course values
		// into CommonInfo.
		assertTrue(DatabaseController.insertUser(REPLY, "kim", "http://127.0.0.1:8065/"));
		assertEquals("7||kim", DatabaseController.getCurrentUserId());
		assertEquals(4.5, CommonInfo.credits, 0);
		assertEquals("A", CommonInfo.courseLevel);

		// Without notifications the insert fails, and the earlier user stays current.
		assertFalse(DatabaseController.insertUser(REPLY.replace("\"notifications\":{}", "\"x\":{}"), "lee", ""));
		assertEquals("7||kim", DatabaseController.getCurrentUserId());
		// Without tc it still succeeds, and the terms version falls back to "1.0".
		assertTrue(DatabaseController.insertUser(REPLY.replace("\"tc\":{\"accepted\":true,\"ver\":\"2.0\"},", ""), "kim", ""));
		assertEquals("1.0", CommonInfo.tcVersion);
	}

	@Test
	public void staleCacheIsRefusedOnlyWhenAsked() {
		DatabaseController.insertNewsList(7, "{\"news\":[]}");
		assertEquals("{\"news\":[]}", DatabaseController.getNewsList(7, true));
		// A negative gap makes every cached entry count as stale. The finally block restores 10
		// because the static value is shared with later tests.
		CommonInfo.gapTime = -1;
		try {
			// Only when freshness is asked for is stale data refused with "dataNotAvailable"; an
			// unknown user gives "dataNotFound".
			assertEquals("dataNotAvailable", DatabaseController.getNewsList(7, true));
			assertEquals("{\"news\":[]}", DatabaseController.getNewsList(7, false));
		} finally {
			CommonInfo.gapTime = 10;
		}
		assertEquals("dataNotFound", DatabaseController.getNewsList(8, false));
	}

	@Test
	public void apostrophesSurviveTheCache() {
		DatabaseController.insertLifeClubDetail(7, 5, "{\"title\":\"Kim's club\"}");
		assertEquals("{\"title\":\"Kim's club\"}", DatabaseController.getLifeClubDetail(7, 5));
		DatabaseController.insertTermsAndConditions("<p>Parents' terms</p>", "2.0");
		assertEquals("<p>Parents' terms</p>", DatabaseController.getTermsAndConditions("2.0"));
	}
}
