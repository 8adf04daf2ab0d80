/*
 * Exercises the class-report screens after signing in as anna.parent: MyClass lists reports
 * grouped under month titles, reloads on a pull down and adds older pages on a pull up, and
 * MyClass2 shows one report's detail. Helpers reach MyClass by tapping Home's section bar and read
 * the list through class_container's first child, whose ClassTitle children carry month titles and
 * whose ClassPanel children hold a unit's report rows. Several tests change SchoolServer's data or
 * stop and restart it to drive empty, failed and reloaded lists. unread asks the server directly
 * how many reports it still counts as unread.
 */
package com.dradetia.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.SchoolServer;

public class MyClassTest extends AppTest {
	/** Taps the section bar's item at fraction of its width, once its menu is set up. */
	private void navigate(int bar, int item, float fraction) {
		// The bar's label is filled only once its menu is ready; a tap before that could be lost.
		assertTrue(phone.waitFor(() -> ((TextView) phone.top().findViewById(item)).length() > 0, 15000));
		View nav = phone.top().findViewById(bar);
		// The item is chosen by position: 5/6 of a 720-pixel bar taps x = 600, 10 pixels down.
		phone.tap(nav, nav.getWidth() * fraction, 10);
	}

	private void openMyClass() {
		phone.signIn("anna.parent", "apple12");
		assertTrue(phone.waitFor(Home.class));
		navigate(R.id.home_nav_container, R.id.home_nav_class, 5 / 6f);
		assertTrue(phone.waitFor(MyClass.class));
		// Lesson 48 is the newest report, so seeing it means the first page has arrived.
		assertTrue(phone.waitFor(() -> phone.texts().contains("Unit 8 My Town - Lesson 48"), 15000));
	}

	private ViewGroup content() {
		// The list the other helpers read is class_container's only child used here, index 0.
		return (ViewGroup) ((ViewGroup) phone.top().findViewById(R.id.class_container)).getChildAt(0);
	}

	private List<String> titles() {
		List<String> out = new ArrayList<>();
		ViewGroup c = content();
		for (int i = 0; i < c.getChildCount(); i++)
			if (c.getChildAt(i) instanceof ClassTitle)
				out.add(((ClassTitle) c.getChildAt(i)).getTitle());
		return out;
	}

	private ClassPanel panel(String unit) {
		View v = phone.find(unit);
		// Climbs parents from the text view until a ClassPanel; if the text is missing the loop
		// throws instead of returning.
		while (!(v instanceof ClassPanel))
			v = (View) v.getParent();
		return (ClassPanel) v;
	}

	private static int res(Drawable d) {
		// Icons are compared by the resource id they came from, so the checks don't depend on
		// rendering.
		return shadowOf(d).getCreatedFromResId();
	}

	private static String month(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		// Uses the app's own year-month pattern so the strings match the titles; on the 3rd of a
		// month, month(1) and month(26) fall in different months.
		return new SimpleDateFormat(CommonInfo.yearMonthFormat).format(c.getTime());
	}

	/** Anna's unread reports of the last 14 days, as the server counts them. */
	private static int unread() throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:8065/NotificationService.svc/Notifications?studentid=101&username=anna.parent").openStream()) {
			// cr in the JSON reply is the unread count.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("cr");
		}
	}

	@Test
	public void listGroupsReportsByMonthWithIcons() {
		openMyClass();
		// the first page holds the reports of 1 to 26 days ago, newest first
		List<String> months = new ArrayList<>(List.of(month(1)));
		// A second title is expected only when 26 days back crosses into the previous month.
		if (!month(26).equals(month(1)))
			months.add(month(26));
		assertEquals(months, titles());
		assertTrue(phone.texts().contains("Workbook - Pages 48-49: circle the new words"));
		// In a panel's first child each row holds the status icon at 0 and a view whose background
		// is checked at 1.
		ViewGroup newest = (ViewGroup) ((ViewGroup) panel("Unit 8 My Town - Lesson 48").getChildAt(0)).getChildAt(0);
		ViewGroup middle = (ViewGroup) ((ViewGroup) panel("Unit 8 My Town - Lesson 48").getChildAt(0)).getChildAt(1);
		// Newest row shows class_empty, the middle row class_tick, and Lesson 47's middle row
		// class_cross, as the server's data sets them.
		assertEquals(R.drawable.class_empty, res(((ImageView) newest.getChildAt(0)).getDrawable()));
		assertEquals(R.drawable.ss_a, res(newest.getChildAt(1).getBackground()));
		assertEquals(R.drawable.class_tick, res(((ImageView) middle.getChildAt(0)).getDrawable()));
		middle = (ViewGroup) ((ViewGroup) panel("Unit 8 My Town - Lesson 47").getChildAt(0)).getChildAt(1);
		assertEquals(R.drawable.class_cross, res(((ImageView) middle.getChildAt(0)).getDrawable()));
	}

	@Test
	public void pullDownRefreshesTheList() {
		openMyClass();
		ClassPanel before = panel("Unit 8 My Town - Lesson 48");
		// Dragging 300 pixels down from near the top pulls the Loading... header into view.
		phone.drag(content(), 100, 100, 0, 300);
		assertTrue(phone.texts().contains("Loading..."));
		// A new ClassPanel object for the same unit proves the list was rebuilt, not merely left
		// in place.
		assertTrue(phone.waitFor(() -> phone.find("Unit 8 My Town - Lesson 48") != null
				&& panel("Unit 8 My Town - Lesson 48") != before, 15000));
		// the header springs back out of sight
		View header = phone.find("Loading...");
		// The header lives in an AbsoluteLayout, so a negative y puts it above the visible area.
		assertTrue(phone.waitFor(() -> ((AbsoluteLayout.LayoutParams) header.getLayoutParams()).y < 0, 10000));
	}

	@Test
	public void pullUpLoadsOlderReports() {
		openMyClass();
		int shown = titles().size();
		// Up to five 600-pixel upward drags, each waiting two seconds, stop as soon as a new month
		// title appears.
		for (int i = 0; i < 5 && titles().size() == shown; i++) {
			phone.drag(content(), 100, 700, 0, -600);
			phone.waitFor(() -> titles().size() > shown, 2000);
		}
		// the next page holds the reports of 31 to 103 days ago
		assertEquals(month(103), titles().get(titles().size() - 1));
		// Unit 5 Lesson 40 belongs to that older page.
		assertTrue(phone.waitFor(() -> phone.texts().contains("Unit 5 Weather - Lesson 40"), 10000));
	}

	@Test
	public void reportDetailShowsItAndMarksItRead() throws Exception {
		openMyClass();
		// Each detail opened marks one report read, so the count goes 3, 2, 1.
		assertEquals(3, unread());
		// A tap at 100,50 inside the panel opens its report's detail.
		phone.tap(panel("Unit 8 My Town - Lesson 48"), 100, 50);
		assertTrue(phone.waitFor(MyClass2.class));
		assertTrue(phone.waitFor(() -> phone.texts().contains("There is / There are"), 15000));
		String texts = phone.texts();
		// texts joins the on-screen strings with " | ", so these checks also fix the order of
		// sections.
		assertTrue(texts, texts.contains("Workbook | Detail - Pages 48-49: circle the new words | Teacher's comment - Neat work, well done!"));
		assertTrue(texts, texts.contains("Online activities | Listen and Match | Online lessons | Unit 8 My Town Practice (60%)"));
		assertTrue(texts, texts.contains("Covered in class | Vocabulary | bakery"));
		assertEquals(2, unread());

		phone.top().findViewById(R.id.class2_back_btn).performClick();
		assertTrue(phone.waitFor(MyClass.class));
		phone.tap(panel("Puppet Show - Life Club"), 100, 50);
		assertTrue(phone.waitFor(MyClass2.class));
		assertTrue(phone.waitFor(() -> phone.texts().contains("Category | Drama | Topic | Making sock puppets"), 15000));
		assertEquals(1, unread());
	}

	@Test
	public void listThatFailedLoadsOnReturnAndScrolls() {
		phone.signIn("anna.parent", "apple12");
		assertTrue(phone.waitFor(Home.class));
		// Home has asked for its media before the connection goes
		assertTrue(phone.waitFor(() -> CommonInfo.hasMediaData, 15000));
		// Stopping now makes MyClass's list request fail after Home already has its media.
		SchoolServer.stop();
		navigate(R.id.home_nav_container, R.id.home_nav_class, 5 / 6f);
		assertTrue(phone.waitFor(MyClass.class));
		assertTrue(phone.waitFor(() -> phone.texts().contains("Nothing to show yet."), 15000));
		SchoolServer.start();
		// The failed requests may leave several dialogs; all are dismissed so the taps reach the
		// nav bar.
		while (Phone.dialog() != null)
			Phone.dialog().dismiss();
		// 1/12 of the class nav bar's width taps its home item.
		navigate(R.id.class_nav_container, R.id.class_nav_home, 1 / 12f);
		assertTrue(phone.waitFor(Home.class));
		navigate(R.id.home_nav_container, R.id.home_nav_class, 5 / 6f);
		assertTrue(phone.waitFor(MyClass.class));
		assertTrue(phone.waitFor(() -> phone.find("Unit 8 My Town - Lesson 48") != null, 15000));
		// The list loaded on return must scroll: after an upward drag the first report is no
		// longer found.
		phone.drag(content(), 100, 700, 0, -600);
		assertTrue(phone.waitFor(() -> phone.find("Unit 8 My Town - Lesson 48") == null, 5000));
	}

	@Test
	public void reloadedEmptyListShowsNoDataAndPullsAgain() throws Exception {
		openMyClass();
		// serverList hands back SchoolServer's own report list, so clearing it empties the next
		// reply.
		serverList("reports").clear();
		phone.drag(content(), 100, 100, 0, 300);
		assertTrue(phone.waitFor(() -> phone.texts().contains("Nothing to show yet."), 15000));
		// After start the next pull must show the reports again.
		SchoolServer.start();
		phone.drag(content(), 100, 100, 0, 300);
		assertTrue(phone.waitFor(() -> phone.find("Unit 8 My Town - Lesson 48") != null, 15000));
	}

	@Test
	public void reportWithoutTeachersCommentShowsAllSections() throws Exception {
		openMyClass();
		// The report with lid 5001, the one tapped below, loses its first homework item's Comment
		// field.
		for (JSONObject r : serverList("reports"))
			if (r.getInt("lid") == 5001)
				r.getJSONArray("homework").getJSONObject(0).remove("Comment");
		phone.tap(panel("Unit 8 My Town - Lesson 48"), 100, 50);
		assertTrue(phone.waitFor(MyClass2.class));
		assertTrue(phone.waitFor(() -> phone.texts().contains("There is / There are"), 15000));
		// Without a comment, Online activities follows the homework detail directly, so the later
		// sections still render.
		assertTrue(phone.texts().contains("Workbook | Detail - Pages 48-49: circle the new words | Online activities"));
	}

	@Test
	public void reportLeftBeforeItLoadsStartsNoTimer() throws Exception {
		openMyClass();
		// the page is paused and closed before its detail reaches the screen
		ActivityController<MyClass2> left = Robolectric.buildActivity(MyClass2.class,
				new Intent(phone.top(), MyClass2.class).putExtra("ClassId", 5001)).create().start().resume().pause().stop().destroy();
		// firstRun turning false marks the load as handled; fTimer must stay null, so no timer
		// started for a destroyed screen.
		assertTrue(phone.waitFor(() -> !(boolean) field(left.get(), "firstRun"), 15000));
		assertNull(field(left.get(), "fTimer"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void monthTitlesAreNotCutOnADenseScreen() {
		// A 360x640 dp xxxhdpi screen with native graphics gives real text metrics, where titles
		// could be clipped.
		openMyClass();
		ViewGroup c = content();
		int seen = 0;
		for (int i = 0; i < c.getChildCount(); i++)
			if (c.getChildAt(i) instanceof ClassTitle) {
				TextView t = (TextView) ((ClassTitle) c.getChildAt(i)).getChildAt(0);
				// Each title's text view must be at least one line tall.
				assertTrue(t.getLineHeight() <= t.getHeight());
				seen++;
			}
		// Fails if no titles were found, so the loop cannot pass empty.
		assertTrue(seen > 0);
	}
}
