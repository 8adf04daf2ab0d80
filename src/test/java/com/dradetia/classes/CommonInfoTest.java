/*
 * Checks which message each showMessage code produces, how getIconForClass maps codes to
 * drawables, and that items marked reviewed come back as old on the next server check.
 */
package com.dradetia.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CommonInfoTest extends AppTest {
	/**
	 * showMessage runs on a worker thread so its runOnUiThread path is used. join ensures the
	 * runnable is posted, and the dialog is read only after phone.step(). Dismissing it matters,
	 * because an identical message still showing would suppress the next one.
	 */
	private String shownFor(int code) throws Exception {
		Thread worker = new Thread(() -> CommonInfo.showMessage(code, ""));
		worker.start();
		worker.join();
		phone.step();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(d).getMessage().toString();
		d.dismiss();
		return message;
	}

	@Test
	public void showMessageTellsTheFaultByItsCode() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		CommonInfo.currentActivity = a;
		// 411 ends in 1, 522 ends in 2, and 201 is the refused-login case.
		assertEquals(a.getString(R.string.no_web_connection), shownFor(411));
		assertEquals(a.getString(R.string.slow_connection), shownFor(522));
		assertEquals(a.getString(R.string.password_incorrect), shownFor(201));
	}

	@Test
	public void iconForClassFallsBackWhenNothingFits() {
		View v = new View(RuntimeEnvironment.getApplication());
		CommonInfo.getIconForClass(v, "B");
		assertEquals(R.drawable.ss_b, shadowOf(v.getBackground()).getCreatedFromResId());
		CommonInfo.getIconForClass(v, "HF_2A");
		assertEquals(R.drawable.hf_2a, shadowOf(v.getBackground()).getCreatedFromResId());
		CommonInfo.getIconForClass(v, "ZZ9");
		assertEquals(R.drawable.book_icon_not_found, shadowOf(v.getBackground()).getCreatedFromResId());
		CommonInfo.getIconForClass(v, null);
		assertEquals(R.drawable.book_icon_not_found, shadowOf(v.getBackground()).getCreatedFromResId());
	}

	@Test
	public void reviewedItemsStayOld() throws Exception {
		DatabaseController.start(RuntimeEnvironment.getApplication());
		// userId 101 and the server address resource point the check at the stub server's data.
		CommonInfo.serverURL = RuntimeEnvironment.getApplication().getString(R.string.url_boston);
		CommonInfo.userId = 101;
		CommonInfo.runNewDataCheck();
		assertTrue(phone.waitFor(() -> CommonInfo.newClasses.length() > 0, 10000));
		int classes = CommonInfo.newClasses.length(), clubs = CommonInfo.newLifeClubs.length(), news = CommonInfo.newNews.length();
		assertTrue(clubs > 0 && news > 0);
		// With an empty database every fetched class counts as new, so none is old yet.
		assertEquals(0, CommonInfo.oldClasses.length());

		CommonInfo.newDataReviewed();
		assertEquals(0, CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length());
		assertEquals(classes, CommonInfo.oldClasses.length());

		// Clearing oldClasses and restarting the check shows the next fetch alone refilling it.
		// The reviewed ids were stored, so all classes come back old and none new.
		CommonInfo.oldClasses = new org.json.JSONArray();
		CommonInfo.runNewDataCheck();
		assertTrue(phone.waitFor(() -> CommonInfo.oldClasses.length() == classes, 10000));
		assertEquals(0, CommonInfo.newClasses.length());
		assertEquals(clubs, CommonInfo.oldLifeClubs.length());
		assertEquals(news, CommonInfo.oldNews.length());
	}
}
