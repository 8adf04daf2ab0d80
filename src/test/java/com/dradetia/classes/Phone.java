/*
 * Runs the app's activities under Robolectric on a hand-kept back stack of ActivityControllers:
 * step() runs the main looper's pending work, builds each activity the app asked to start through
 * start(), and tears down the ones that finished. start() follows the intent flags CLEAR_TOP and
 * REORDER_TO_FRONT, and leaveTop() follows NO_HISTORY. waitFor() repeats step() on the wall clock,
 * so the app's worker threads can finish in real time while the test waits for a condition. The
 * constructor resets the app's static state, so it must run before launch(). texts(), find() and
 * tappable() walk the visible views of the top screen and of the dialog showing on top.
 */
package com.dradetia.classes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host that a phone would be for the app under Robolectric: it starts the activities the app
 * asks for (with their intent flags), finishes what the app finishes, runs the main looper while
 * the app's threads work, and reads what a screen shows.
 */
public class Phone {
	/**
	 * Controllers in the order they were pushed, with the top screen last. Only start(), remove()
	 * and leaveTop() move activities through their lifecycles; tests read this list directly, for
	 * example to see that it is empty after the app closes.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents that leave the app, such as the browser. */
	public final List<Intent> outside = new ArrayList<>();
	/** Activities in the order they were reached. */
	public final List<String> reached = new ArrayList<>();
	/**
	 * The application shadow records every startActivity call made in this app; step() drains
	 * those intents into start().
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	public Phone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process: the app's own static state starts over.
		CommonInfo.stopNewDataCheck();
		CommonInfo.command = "";
		CommonInfo.mode = "normal";
		CommonInfo.serverURL = "";
		CommonInfo.userName2 = "";
		CommonInfo.classData = CommonInfo.clubData = CommonInfo.newsData = CommonInfo.mediaData = "";
		CommonInfo.hasMediaData = false;
		CommonInfo.newClasses = new JSONArray();
		CommonInfo.newLifeClubs = new JSONArray();
		CommonInfo.newNews = new JSONArray();
		CommonInfo.oldClasses = new JSONArray();
		CommonInfo.oldLifeClubs = new JSONArray();
		CommonInfo.oldNews = new JSONArray();
		// These three fields are private and static, so reflection clears them; set(null, null)
		// works here only because they are static.
		for (String name : new String[] {"helper", "dataBase", "context"}) {
			Field f = DatabaseController.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// opened here on this app, so that a timer left by the last test's start screen cannot
		// reopen the last test's database for this one
		DatabaseController.start(app);
	}

	/** Opens the app as the launcher does. */
	public Phone launch() {
		// The launcher intent names a component of this package, so start() builds it rather than
		// filing it under outside.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return this;
	}

	/** Opens the app and signs in on its login screen as a student of the server's data. */
	public Phone signIn(String user, String password) {
		launch();
		// Any screen the app shows before the login screen is followed by the steps inside
		// waitFor, for up to 15 seconds.
		if (!waitFor(LoginPage.class))
			throw new AssertionError("no login screen: " + reached);
		((android.widget.EditText) top().findViewById(R.id.user_name)).setText(user);
		((android.widget.EditText) top().findViewById(R.id.password)).setText(password);
		// The click only sends the login; the reply and the next screen arrive in later steps, so
		// the caller has to wait for them.
		top().findViewById(R.id.login_button).performClick();
		return this;
	}

	public Activity top() {
		// Null when no screen is open; screen.isInstance(null) is false, so waitFor(Class) keeps
		// waiting.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the phone until cond holds; false after ms milliseconds. */
	public boolean waitFor(BooleanSupplier cond, long ms) {
		// The deadline uses the wall clock, because the condition may depend on the app's own
		// threads, which run in real time. The 20 ms sleep gives those threads time between
		// passes. An interrupt counts the same as a timeout.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			step();
			if (cond.getAsBoolean())
				return true;
			// This is checked after the condition, so a pass that ends past the deadline still
			// tests cond once more.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public boolean waitFor(Class<? extends Activity> screen) {
		return waitFor(() -> screen.isInstance(top()), 15000);
	}

	public void step() {
		// The first idle runs posted work, such as the click that View posts on ACTION_UP. Idling
		// again after each start lets the new screen's posted work run, and that work may start
		// further screens, which the loop also picks up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			start(next);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Walking from the top down keeps the indexes of entries not yet visited valid as finished
		// ones are removed.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).get().isFinishing())
				remove(i);
		}
	}

	/** A finger on v at (x, y), lifted at once. */
	public void tap(View v, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		// Both events share downTime t, and the up comes 50 ms later, so the view reads a tap and
		// not a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		step();
	}

	/** A finger on v at (x, y), moved by (dx, dy) while the screen follows, held still so nothing flings, lifted. */
	public void drag(View v, float x, float y, float dx, float dy) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 30 ms apart, each a further tenth of the way, then an eleventh 200 ms later
		// at the same end point (k stays 10). The velocity at the lift is therefore zero. With dx
		// = -120 the moves reach -12, -24, ..., -120, then -120 again. idleFor advances the looper
		// clock, so uptimeMillis grows between events.
		for (int i = 1; i <= 11; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(i < 11 ? 30 : 200));
			int k = Math.min(i, 10);
			v.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * k / 10, y + dy * k / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		step();
	}

	/** The back key, as the phone hands it to the top screen. */
	public void back() {
		Activity a = top();
		// Both events are needed: Activity's default handling starts tracking the key on the down
		// and calls onBackPressed on the up.
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		step();
	}

	private void remove(int i) {
		// Only a removed top is paused and stopped here, and then the screen below it is restarted
		// and resumed. An entry below the top was already stopped by leaveTop, so it is only
		// destroyed.
		boolean wasTop = i == stack.size() - 1;
		ActivityController<? extends Activity> c = stack.remove(i);
		if (wasTop)
			c.pause().stop();
		c.destroy();
		if (wasTop && !stack.isEmpty())
			stack.get(stack.size() - 1).restart().resume();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		ComponentName cn = intent.getComponent();
		// An intent with no explicit component is only recorded, even one this app could answer.
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			outside.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The loop keeps the last match, so if the class is on the stack twice, the topmost
		// instance is used.
		int found = -1;
		for (int i = 0; i < stack.size(); i++)
			if (cls.isInstance(stack.get(i).get()))
				found = i;
		// With CLEAR_TOP, the found entry and everything above it are destroyed, and then a fresh
		// instance is built below. Example: stack [Home, SettingsPage, TermsAndConditions2] with a
		// CLEAR_TOP intent for Home gives found = 0, all three are destroyed, and a new Home is
		// pushed.
		if (found >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// The cleared activities are finished without the ones below the top resuming.
			stack.get(stack.size() - 1).pause().stop();
			while (stack.size() > found)
				stack.remove(stack.size() - 1).destroy();
		} else if (found >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			// With REORDER_TO_FRONT, the existing instance is moved to the top and resumed; no new
			// instance is made, and the new intent is not handed to it.
			ActivityController<? extends Activity> c = stack.remove(found);
			leaveTop();
			stack.add(c);
			c.restart().resume();
			reached.add(cls.getSimpleName());
			return;
		}
		leaveTop();
		// setup() takes the new activity through create, start, resume and visible. reached
		// records every start, including repeats.
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		reached.add(cls.getSimpleName());
	}

	private void leaveTop() {
		if (stack.isEmpty())
			return;
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		// The leaving screen is dropped if it is finishing or was started with NO_HISTORY;
		// otherwise it is only paused and stopped, to be resumed by remove() later.
		if (c.get().isFinishing() || (c.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
		} else {
			c.pause().stop();
		}
	}

	/** The dialog showing on top, or null. */
	public static Dialog dialog() {
		// getShownDialogs keeps every dialog shown so far, including dismissed ones, so the walk
		// starts from the newest and returns the first one still showing.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	/** The texts a person sees on the top screen and its dialog. */
	public String texts() {
		return texts(top());
	}

	public String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		if (a != null)
			collect(a.getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d != null)
			collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Leaving out a view that is not VISIBLE also leaves out its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0)
				t = ((TextView) v).getHint();
			if (t != null && t.length() > 0)
				sb.append(t).append(" | ");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Finds the visible view showing text, on the top screen or its dialog. */
	public View find(String text) {
		Dialog d = dialog();
		View v = d == null ? null : find(d.getWindow().getDecorView(), text);
		// The dialog is searched first, so text shown on both gives the dialog's view.
		return v != null ? v : find(top().getWindow().getDecorView(), text);
	}

	/** The view showing text, or the parent that takes its tap. */
	public View tappable(String text) {
		View v = find(text);
		// The text must be shown, and it or one of its ancestors must have a click listener; the
		// climb stops at the first one that does.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		return v;
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// The whole text must match exactly. Hints are not compared, and the first match in
		// depth-first child order wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Saves a picture of a screen and the dialog on top (needs the native graphics mode). */
	public File screenshot(Activity a, File dir, String name) throws Exception {
		View decor = a.getWindow().getDecorView();
		// The screen must already be laid out, because createBitmap rejects a width or height of
		// 0.
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		Dialog d = dialog();
		if (d != null)
			d.getWindow().getDecorView().draw(new Canvas(b));
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
