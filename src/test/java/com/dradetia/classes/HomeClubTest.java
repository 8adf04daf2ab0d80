/*
 * Drives the whole app through Phone against the stub server: signing in, the Home dashboard
 * header, calendar and club carousel, booking rules, Life Club list and detail, pull-to-refresh,
 * and the section bar between main screens. Helpers find views by type, visibility and title and
 * return null while nothing fits, so waitFor can poll until the screen catches up. Credit figures
 * follow from the server's starting balance of 30.0 and each club's cost.
 */
package com.dradetia.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class HomeClubTest extends AppTest {
	/**
	 * Parallel to BARS: index i of SCREENS is the screen whose section bar has id BARS[i], and
	 * shown() returns that index.
	 */
	private static final Class<?>[] SCREENS = {Home.class, MyClass.class, LifeClub.class, Media.class, News.class};
	private static final int[] BARS = {R.id.home_nav_container, R.id.class_nav_container, R.id.club_nav_container,
			R.id.media_nav_container, R.id.news_nav_container};

	/**
	 * Later helpers assume Home has loaded, so this waits for the first club card, allowing 15 s.
	 */
	private void home() {
		phone.signIn("anna.parent", "apple12");
		assertTrue(phone.waitFor(Home.class));
		assertTrue(phone.waitFor(() -> shown(Home.class, "Story Time Theatre"), 15000));
	}

	/**
	 * Calendar rolls over month ends; on the 30th of a 31-day month, dayIn(3) is 2.
	 */
	private static int dayIn(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	/** Home's calendar panel for the day in that many days. */
	private HomeCalendarDayPanel day(int days) {
		// Panels match by day-of-month text, and only visible ones count, so the target day must
		// be on screen.
		ViewGroup c = phone.top().findViewById(R.id.home_calendar_container);
		for (int i = 0; i < c.getChildCount(); i++)
			if (c.getChildAt(i) instanceof HomeCalendarDayPanel && c.getChildAt(i).getVisibility() == View.VISIBLE
					&& ((HomeCalendarDayPanel) c.getChildAt(i)).getDayString().equals("" + dayIn(days)))
				return (HomeCalendarDayPanel) c.getChildAt(i);
		throw new AssertionError("day not shown: " + dayIn(days));
	}

	/** The club card of Home's carousel (middle) or of the Life Club list with that title. */
	private View card(String title) {
		// On Home only the centred card counts, the one whose position equals the side width; on
		// Life Club any visible card with the title does.
		if (phone.top() instanceof Home) {
			ViewGroup c = phone.top().findViewById(R.id.home_event_container);
			for (int i = 0; i < c.getChildCount(); i++)
				if (c.getChildAt(i) instanceof HomeEventPanel && c.getChildAt(i).getVisibility() == View.VISIBLE
						&& ((HomeEventPanel) c.getChildAt(i)).getPosition() == HomeEventPanel.getPanelSideWidth()
						&& ((HomeEventPanel) c.getChildAt(i)).getBookTitle().equals(title))
					return c.getChildAt(i);
		} else if (phone.top() instanceof LifeClub) {
			ViewGroup c = list();
			for (int i = 0; i < c.getChildCount(); i++)
				if (c.getChildAt(i) instanceof ClubEventPanel && c.getChildAt(i).getVisibility() == View.VISIBLE
						&& ((ClubEventPanel) c.getChildAt(i)).getBookTitle().equals(title))
					return c.getChildAt(i);
		}
		return null;
	}

	private boolean shown(Class<?> screen, String title) {
		return screen.isInstance(phone.top()) && card(title) != null;
	}

	private String status(String title) {
		View v = card(title);
		// The caller must already have that card on screen.
		return v instanceof HomeEventPanel ? ((HomeEventPanel) v).getStatus() : ((ClubEventPanel) v).getStatus();
	}

	private ViewGroup list() {
		return (ViewGroup) ((ViewGroup) phone.top().findViewById(R.id.club_container)).getChildAt(0);
	}

	/**
	 * Tapping a calendar day should bring that day's club to the centre of the carousel, or to the
	 * list on Life Club.
	 */
	private void clubOn(int days, String title) {
		phone.tap(day(days), 5, 5);
		assertTrue(title, phone.waitFor(() -> card(title) != null, 10000));
	}

	/** Taps the card's book icon, checks the question, accepts it and waits for the reply. */
	private void book(String title, String question, String reply) {
		// The first ok confirms the question, the second closes the server's reply dialog.
		View icon = card(title) instanceof HomeEventPanel ? ((HomeEventPanel) card(title)).getBookIcon() : ((ClubEventPanel) card(title)).getBookIcon();
		phone.tap(icon, 5, 5);
		assertTrue(phone.texts(), phone.texts().contains(question));
		ok();
		assertTrue(reply, phone.waitFor(() -> Phone.dialog() != null && phone.texts().contains(reply), 10000));
		ok();
	}

	private void ok() {
		((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.step();
	}

	private String credits() {
		int[] ids = {R.id.home_available_credits, R.id.club_available_credits, R.id.club2_available_credits};
		for (int id : ids)
			if (phone.top().findViewById(id) != null)
				return ((android.widget.TextView) phone.top().findViewById(id)).getText().toString();
		return null;
	}

	/**
	 * Depth-first walk of the whole view tree; any LoadingInfo still attached counts as loading.
	 */
	private boolean loading() {
		java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(phone.top().getWindow().getDecorView()));
		while (!views.isEmpty()) {
			View v = views.pop();
			if (v instanceof LoadingInfo)
				return true;
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					views.push(((ViewGroup) v).getChildAt(i));
		}
		return false;
	}

	private int shown() {
		for (int i = 0; i < SCREENS.length; i++)
			if (SCREENS[i].isInstance(phone.top()))
				return i;
		return -1;
	}

	@Test
	public void dashboardShowsHeaderCalendarClubsMediaAndNews() {
		// A 500 ms poll lets the header count catch up quickly; the finally block restores the
		// shared static.
		int gap = CommonInfo.checkNewDataGap;
		CommonInfo.checkNewDataGap = 500;
		try {
			home();
			// The header's count must equal the sum of the three new-item arrays.
			assertTrue(phone.waitFor(() -> CommonInfo.newClasses.length() > 0 && phone.texts().startsWith("Anna Lee | 30.0 Cr. | "
					+ (CommonInfo.newClasses.length() + CommonInfo.newLifeClubs.length() + CommonInfo.newNews.length()) + " | "), 10000));
		} finally {
			CommonInfo.checkNewDataGap = gap;
		}
		// Days 1, 3 and 6 have clubs in the stub data; 0, 2 and 5 do not.
		assertTrue(day(1).getActivity() && day(3).getActivity() && day(6).getActivity());
		assertFalse(day(0).getActivity() || day(2).getActivity() || day(5).getActivity());
		assertEquals("Joined", status("Story Time Theatre"));
		ViewGroup events = phone.top().findViewById(R.id.home_event_container);
		boolean nextOnRight = false;
		// The next card sits one panel width right of the centre slot.
		for (int i = 0; i < events.getChildCount(); i++)
			nextOnRight |= events.getChildAt(i) instanceof HomeEventPanel
					&& ((HomeEventPanel) events.getChildAt(i)).getBookTitle().equals("Art Studio: Paper Masks")
					&& ((HomeEventPanel) events.getChildAt(i)).getPosition() == HomeEventPanel.getPanelSideWidth() + HomeEventPanel.getPanelWidth();
		assertTrue(nextOnRight);
		assertTrue(phone.waitFor(() -> ((ViewGroup) phone.top().findViewById(R.id.home_media_container)).getChildCount() == 3, 10000));
		assertTrue(phone.waitFor(() -> phone.texts().contains("Open Day next Saturday") && phone.texts().contains("Holiday closing dates"), 10000));
	}

	@Test
	public void calendarDayTapMovesCarouselToThatDaysClub() {
		home();
		clubOn(4, "Science Lab: Volcanoes");
		clubOn(1, "Story Time Theatre");
	}

	@Test
	public void bookCancelAndNotifyFromHomeFollowTheServer() {
		home();
		clubOn(3, "Art Studio: Paper Masks");
		// Booking takes 8 credits, 30.0 - 8 = 22.0; cancelling refunds to 30.0, and asking to be
		// notified costs nothing.
		book("Art Studio: Paper Masks", "8.0 credits will be used", "Your request is done.");
		assertEquals("22.0 Cr.", credits());
		assertEquals("Joined", status("Art Studio: Paper Masks"));
		book("Art Studio: Paper Masks", "Do you want to cancel", "Your request is done.");
		assertEquals("30.0 Cr.", credits());
		clubOn(6, "Cooking Club: Fruit Salad");
		book("Cooking Club: Fruit Salad", "Do you want to be told", "Your request is done.");
		assertEquals("30.0 Cr.", credits());
	}

	@Test
	public void bookingRulesRefuseLateCancelAndMissingCreditsAndQueueFullClubs() {
		home();
		// Cancelling a club under 48 hours away is refused, so it stays Joined.
		book("Story Time Theatre", "Do you want to cancel", "less than 48 hours");
		assertEquals("Joined", status("Story Time Theatre"));
		clubOn(4, "Science Lab: Volcanoes");
		// A full club queues the child but still charges: 30.0 - 6 = 24.0.
		book("Science Lab: Volcanoes", "6.0 credits", "Your child is on the waiting list.");
		assertEquals("Waiting", status("Science Lab: Volcanoes"));
		assertEquals("24.0 Cr.", credits());
		// Dragging the calendar 450 px left brings day 12 on screen; 40 credits exceed the 24
		// left, so the booking is refused.
		phone.drag(phone.top().findViewById(R.id.home_calendar_container), 400, 20, -450, 0);
		clubOn(12, "Robotics Weekend");
		book("Robotics Weekend", "40.0 credits", "There are not enough credits");
		assertEquals("Bookable", status("Robotics Weekend"));
		assertEquals("24.0 Cr.", credits());
	}

	@Test
	public void lifeClubListAndDetailBookWithTheServersCredits() {
		home();
		// A drag of -2w/3 moves two screens right, from Home (0) to Life Club (2).
		phone.drag(phone.top().findViewById(R.id.home_nav_container), 270, 20, -2 * CommonInfo.screenWidth / 3f, 0);
		assertTrue(phone.waitFor(() -> shown(LifeClub.class, "Story Time Theatre"), 15000));
		// Tapping the card at x = 300 opens its detail screen, whose text line is checked.
		phone.tap(card("Art Studio: Paper Masks"), 300, 5);
		assertTrue(phone.waitFor(() -> phone.texts().contains("Ms. Silva | Cost:  | 8.0 Credits | Book"), 15000));
		phone.top().findViewById(R.id.club2_book_icon).performClick();
		phone.step();
		ok();
		assertTrue(phone.waitFor(() -> Phone.dialog() != null && phone.texts().contains("Your request is done."), 10000));
		assertEquals("22.0 Cr.", credits());
		ok();
		// Back on the list, the credits and status must reflect the booking made in the detail.
		phone.top().findViewById(R.id.club2_back_btn).performClick();
		assertTrue(phone.waitFor(LifeClub.class));
		assertEquals("22.0 Cr.", credits());
		assertEquals("Joined", status("Art Studio: Paper Masks"));
	}

	@Test
	public void lifeClubPullDownRefreshesAndPullUpLoadsPastClubs() {
		home();
		phone.drag(phone.top().findViewById(R.id.home_nav_container), 270, 20, -2 * CommonInfo.screenWidth / 3f, 0);
		assertTrue(phone.waitFor(() -> shown(LifeClub.class, "Story Time Theatre"), 15000));
		// meanwhile booked on another phone
		HttpController.bookClub(101, 3004);
		// down to the top of the list, then pulled further
		boolean refreshed = false;
		for (int i = 0; i < 6 && !refreshed; i++) {
			phone.drag(list(), 200, 100, 0, 600);
			refreshed = phone.waitFor(() -> card("Art Studio: Paper Masks") != null && status("Art Studio: Paper Masks").equals("Joined"), 3000);
		}
		assertTrue(refreshed);
		// Pulling up loads past clubs; the detail shows the day zero-padded, e.g. dayIn(-5) = 7
		// gives "07".
		phone.drag(list(), 200, 600, 0, -300);
		assertTrue(phone.waitFor(() -> card("Puppet Show") != null, 10000));
		phone.tap(card("Puppet Show"), 300, 5);
		assertTrue(phone.waitFor(() -> phone.texts().contains("Attended | " + String.format("%02d", dayIn(-5)) + " | Puppet Show"), 15000));
	}

	@Test
	public void sectionBarDragsAndTapsBetweenTheMainScreens() {
		home();
		// Visits every screen by dragging: 0, 2, 4, 1, 3, back to 0. Each drag is (from - to) * w
		// / 3, e.g. 2 to 4 is -2w/3.
		int[] drags = {2, 4, 1, 3, 0};
		for (int to : drags) {
			int from = shown();
			phone.drag(phone.top().findViewById(BARS[from]), 270, 20, (from - to) * CommonInfo.screenWidth / 3f, 0);
			assertTrue(from + " to " + to, phone.waitFor(() -> shown() == to && !loading(), 15000));
		}
		// From Home, right-edge taps step forward to 4; left-edge taps then step back to 0.
		for (int to = 1; to <= 4; to++)
			barTap(to, CommonInfo.screenWidth - 20);
		for (int to = 3; to >= 0; to--)
			barTap(to, 20);
	}

	private void barTap(int to, float x) {
		int from = shown();
		phone.tap(phone.top().findViewById(BARS[from]), x, 5);
		assertTrue(from + " to " + to, phone.waitFor(() -> shown() == to && !loading(), 15000));
	}

	@Test
	public void calendarDayTapWhileTheCarouselSnapsShowsThatDaysClub() throws Exception {
		home();
		// Dragging the carousel a third of the screen left starts a snap.
		phone.drag(card("Story Time Theatre"), 300, 50, -CommonInfo.screenWidth / 3f, 0);
		// a day tapped while the snap's next step waits for the busy main thread
		Thread.sleep(40);
		long t = android.os.SystemClock.uptimeMillis();
		// Raw touch events reach day 4 directly while the snap's next step is still pending; the
		// tapped day must win.
		day(4).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		day(4).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		Thread.sleep(200);
		assertTrue(phone.waitFor(() -> card("Science Lab: Volcanoes") != null, 10000));
	}

	@Test
	public void lifeClubShowsTheWaitingWarningAndANotifiedClubInListAndDetail() {
		home();
		phone.drag(phone.top().findViewById(R.id.home_nav_container), 270, 20, -2 * CommonInfo.screenWidth / 3f, 0);
		assertTrue(phone.waitFor(() -> shown(LifeClub.class, "Science Lab: Volcanoes"), 15000));
		book("Science Lab: Volcanoes", "6.0 credits", "Your child is on the waiting list.");
		// After queueing, the list shows the full-club warning text.
		assertTrue(phone.texts().contains("This club is full. Your child is on the waiting list."));
		book("Cooking Club: Fruit Salad", "Do you want to be told", "Your request is done.");
		assertEquals("Notified", status("Cooking Club: Fruit Salad"));
		phone.tap(card("Cooking Club: Fruit Salad"), 300, 5);
		assertTrue(phone.waitFor(() -> phone.texts().contains("Will notify | Tap to stop"), 15000));
		// In the detail the icon toggles notify off, after which the button reads "Notify me"
		// again.
		phone.top().findViewById(R.id.club2_book_icon).performClick();
		phone.step();
		assertTrue(phone.texts().contains("Do you want to stop being told"));
		ok();
		assertTrue(phone.waitFor(() -> Phone.dialog() != null && phone.texts().contains("Your request is done."), 10000));
		ok();
		assertTrue(phone.texts().contains("Notify me"));
	}

	@Test
	public void lifeClubPullDownOnAnEmptyListCanRefreshAgain() throws Exception {
		home();
		phone.drag(phone.top().findViewById(R.id.home_nav_container), 270, 20, -2 * CommonInfo.screenWidth / 3f, 0);
		assertTrue(phone.waitFor(() -> shown(LifeClub.class, "Story Time Theatre"), 15000));
		Object data = serverData();
		List<JSONObject> clubs = serverList("clubs");
		List<JSONObject> all = new ArrayList<>(clubs);
		// The server answers while holding this lock, so clearing or refilling the list under it
		// never races a request.
		synchronized (data) {
			clubs.clear();
		}
		// An empty list must finish loading without a card, and must still be pullable so the
		// restored clubs appear.
		assertTrue(pullDown(() -> list().getChildCount() == 0 && !loading()));
		synchronized (data) {
			clubs.addAll(all);
		}
		assertTrue(pullDown(() -> card("Story Time Theatre") != null));
	}

	/** Pulls the Life Club list down until cond holds, as often as it takes to reach the top. */
	private boolean pullDown(java.util.function.BooleanSupplier cond) {
		for (int i = 0; i < 6; i++) {
			phone.drag(list(), 200, 100, 0, 600);
			if (phone.waitFor(cond, 3000))
				return true;
		}
		return false;
	}
}
