/*
 * Covers the News and Media sections: list loading, pull-down reload and pull-up paging, detail
 * pages, album grids, the photo viewer's swipe and pinch, video and audio players, thumbnail
 * caching on external storage, and screens closed while loading. Gestures are built as raw
 * MotionEvent sequences, and every gesture helper ends in the five-argument pinch: tap and drag
 * are single-finger moves, pinch adds a second pointer. openSection signs in and drags Home's
 * section bar to reach a section, and onScreen walks the view tree for a visible TextView with
 * exact text. Many checks read private fields through field, such as newsModels, canMove and the
 * timers, to tell when a reload or animation has finished.
 */
package com.dradetia.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import stubs.SchoolServer;

public class NewsMediaTest extends AppTest {

	@Test
	public void newsListShowsTheNewestNews() {
		openNews();
		assertTrue(phone.texts().contains("New books in the library"));
		// The first page holds ten news models.
		assertEquals(10, ((NewsModel[]) field(phone.top(), "newsModels")).length);
		// Thumbnails land under CommonInfo.imagePath on external storage, as cached checks.
		assertTrue(phone.waitFor(() -> cached("news/thumbnail/news_4001.png"), 10000));
	}

	@Test
	public void pullingNewsDownReloadsIt() {
		openNews();
		Object before = field(phone.top(), "newsModels");
		drag(field(phone.top(), "newsContent"), 0, 400);
		// A new newsModels array and canMove back to true together mean the reload ran and the
		// list takes touches again.
		assertTrue(phone.waitFor(() -> field(phone.top(), "newsModels") != before && (boolean) field(phone.top(), "canMove")
				&& phone.texts().contains("Open Day next Saturday"), 10000));
	}

	@Test
	public void pullingNewsUpAddsOlderNewsOnce() {
		openNews();
		// Two upward drags expect 20 then 25 models: the second page adds 10, the third only 5.
		for (int n : new int[] {20, 25}) {
			drag(field(phone.top(), "newsContent"), 0, -1500);
			// >= lets an early load pass here; the exact count is checked after the loop.
			assertTrue(phone.waitFor(() -> ((NewsModel[]) field(phone.top(), "newsModels")).length >= n, 10000));
		}
		NewsModel[] models = (NewsModel[]) field(phone.top(), "newsModels");
		assertEquals(25, models.length);
		// Ids must run 4001 to 4025 in order, so no page was added twice or out of order.
		for (int i = 0; i < models.length; i++)
			assertEquals(4001 + i, models[i].getId());
	}

	@Test
	public void newsItemOpensItsDetailPage() {
		openNews();
		// Taps the visible text itself, where a user's finger would land.
		tap(onScreen(phone.top().getWindow().getDecorView(), "Photo day"));
		assertTrue(phone.waitFor(News2.class));
		// Opening the detail caches the full-size image for item 4005.
		assertTrue(phone.waitFor(() -> cached("news/news_4005.png"), 10000));
		assertEquals("Photo day", ((TextView) phone.top().findViewById(R.id.news2_title)).getText().toString());
		WebView web = phone.top().findViewById(R.id.news2_description);
		// The description goes through loadDataWithBaseURL, so the shadow's last call holds its
		// HTML.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Class photos are taken on Wednesday."));
	}

	@Test
	public void olderNewsItemIsFetchedForItsDetailPage() {
		openNews();
		drag(field(phone.top(), "newsContent"), 0, -1500);
		// This item lies on an older page, so its detail page has to fetch it.
		assertTrue(phone.waitFor(() -> onScreen(phone.top().getWindow().getDecorView(), "Car park works") != null, 10000));
		tap(onScreen(phone.top().getWindow().getDecorView(), "Car park works"));
		assertTrue(phone.waitFor(News2.class));
		assertTrue(phone.waitFor(() -> phone.texts().contains("Car park works"), 10000));
		WebView web = phone.top().findViewById(R.id.news2_description);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Please use the side gate."));
	}

	@Test
	public void mediaListShowsTheAlbums() {
		openMedia();
		for (String album : new String[] {"Classroom: General English Level A", "Life Club: Puppet Show",
				"Digital Project Work: General English Level A", "Event: School Fair & Picnic"})
			assertTrue(album, phone.texts().contains(album));
	}

	@Test
	public void pullingMediaDownReloadsIt() {
		openMedia();
		Object before = field(phone.top(), "mediaModels");
		drag(field(phone.top(), "mediaContent"), 0, 400);
		assertTrue(phone.waitFor(() -> field(phone.top(), "mediaModels") != before && (boolean) field(phone.top(), "canMove")
				&& phone.texts().contains("Life Club: Puppet Show"), 10000));
	}

	@Test
	public void eachAlbumKindShowsItsGrid() {
		openMedia();
		String[] albums = {"Classroom: General English Level A", "Life Club: Puppet Show",
				"Digital Project Work: General English Level A", "Event: School Fair & Picnic"};
		// Expected tile counts, in the same order as albums.
		int[] sizes = {5, 3, 2, 5};
		for (int i = 0; i < albums.length; i++) {
			tap(onScreen(phone.top().getWindow().getDecorView(), albums[i]));
			assertTrue(phone.waitFor(Media2.class));
			assertTrue(albums[i], phone.waitFor(() -> tiles() > 0, 10000));
			assertEquals(albums[i], sizes[i], tiles());
			// Back returns to Media so the next album's title can be found.
			phone.top().findViewById(R.id.media2_back_btn).performClick();
			assertTrue(phone.waitFor(Media.class));
		}
		// Two of the thumbnails cached while the albums opened are spot-checked.
		assertTrue(phone.waitFor(() -> cached("media/thumbnail/photo_9015.png") && cached("media/thumbnail/photo_9045.png"), 10000));
	}

	@Test
	public void photoViewerSwipesAndZooms() {
		MediaViewerContainer viewer = openViewer(3);
		// Child 3 of the viewer's strip is the page for item 3.
		ImageContainer image = (ImageContainer) field(viewer.getChildAt(3), "imageContainer");
		assertTrue(phone.waitFor(() -> image.getDrawable() != null, 10000));
		// Two fingers 50 pixels apart spreading to 150 should scale by 150 / 50 = 3, read from the
		// matrix's x-scale entry m[0].
		pinch(viewer.getChildAt(3), 50, 150);
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		assertEquals(3f, m[0], 0.01f);
		// A 200-pixel left swipe advances to item 4: its page settles at left 0 while item 3 moves
		// off to the left.
		drag(viewer, -200, 0);
		assertTrue(phone.waitFor(() -> viewer.getChildAt(4).getLeft() == 0 && viewer.getChildAt(3).getLeft() < 0, 5000));
	}

	@Test
	public void videoPlaysFromTheViewer() {
		MediaViewerContainer viewer = openViewer(1);
		// The video item shows its cached thumbnail before it is tapped.
		assertTrue(phone.waitFor(() -> cached("media/video_thumb.png"), 10000));
		tap(viewer.getChildAt(1));
		assertTrue(phone.waitFor(VideoPlayerActivity.class));
		assertPlaying("http://127.0.0.1:8065/files/clip.mp4");
	}

	@Test
	public void audioPlaysFromTheViewer() {
		MediaViewerContainer viewer = openViewer(2);
		tap(viewer.getChildAt(2));
		assertTrue(phone.waitFor(AudioPlayerActivity.class));
		assertPlaying("http://127.0.0.1:8065/files/song.wav");
	}

	private void assertPlaying(String url) {
		ShadowVideoView video = shadowOf((VideoView) phone.top().findViewById(R.id.videoView1));
		assertEquals(url, video.getVideoURIString());
		// START means the player's start was called on the view.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	/** Anna's newest classroom album, with the viewer opened on its item i. */
	private MediaViewerContainer openViewer(int i) {
		openMedia();
		tap(onScreen(phone.top().getWindow().getDecorView(), "Classroom: General English Level A"));
		assertTrue(phone.waitFor(Media2.class));
		assertTrue(phone.waitFor(() -> tiles() == 5, 10000));
		ViewGroup grid = phone.top().findViewById(R.id.media2_content);
		// Grid rows hold three tiles, so item i sits at row i / 3, column i % 3; item 4 is row 1,
		// column 1.
		tap(((ViewGroup) grid.getChildAt(i / 3)).getChildAt(i % 3));
		assertTrue(phone.waitFor(MediaViewer.class));
		// Child i of the returned strip shows item i.
		return (MediaViewerContainer) field(phone.top(), "container");
	}

	private int tiles() {
		ViewGroup grid = phone.top().findViewById(R.id.media2_content);
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++)
			n += ((ViewGroup) grid.getChildAt(i)).getChildCount();
		return n;
	}

	private void openNews() {
		openSection(4, News.class, "Open Day next Saturday");
	}

	private void openMedia() {
		openSection(3, Media.class, "Life Club: Puppet Show");
	}

	/** Signs Anna in and drags Home's section bar left by n items, to the screen showing text. */
	private void openSection(int n, Class<? extends Activity> screen, String text) {
		phone.signIn("anna.parent", "apple12");
		assertTrue(phone.waitFor(Home.class));
		// Waits for Home's media and news so its section bar is ready and its loads don't overlap
		// the section's.
		assertTrue(phone.waitFor(() -> CommonInfo.hasMediaData && phone.texts().contains("Open Day"), 15000));
		// Each item is a third of the screen width: on a 1080-pixel screen n = 4 drags by -1440.
		drag(phone.top().findViewById(R.id.home_nav_container), -n * Math.round(CommonInfo.screenWidth / 3f), 0);
		assertTrue(phone.waitFor(screen));
		assertTrue(phone.waitFor(() -> phone.texts().contains(text), 10000));
	}

	private static boolean cached(String name) {
		// isFile is false while the file is missing or is a directory.
		return new File(Environment.getExternalStorageDirectory(), CommonInfo.imagePath + name).isFile();
	}

	/** The view on the screen showing text. */
	private static View onScreen(View v, String text) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Prunes views that are hidden, start below the root's bottom or end above its top, and so
		// skips their children too.
		if (v.getVisibility() != View.VISIBLE || at[1] >= v.getRootView().getHeight() || at[1] + v.getHeight() <= 0)
			return null;
		// Exact match, so a longer title sharing the same start is not taken.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = onScreen(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	private void tap(View v) {
		// With no movement, pinch sends the up only 60 ms after the down.
		drag(v, 0, 0);
	}

	/** A finger put on v's middle (its left edge for the section bar), moved by dx, dy, held, lifted. */
	private void drag(Object view, float dx, float dy) {
		pinch((View) view, dx, dy, 0, 0);
	}

	private void pinch(View v, float d0, float d1) {
		pinch(v, 0, 0, d0, d1);
	}

	/** One finger (two d0 apart when d0 > 0, spreading to d1) on v, moved by dx, dy. */
	private void pinch(View v, float dx, float dy, float d0, float d1) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The section bar is grabbed 20 pixels from its left edge, every other view at its centre.
		float x = at[0] + (v.getId() == R.id.home_nav_container ? 20 : v.getWidth() / 2f), y = at[1] + v.getHeight() / 2f;
		Activity a = phone.top();
		long t = SystemClock.uptimeMillis();
		// second puts pointer index 1 into the action bits for the second finger's down and up.
		int n = d0 > 0 ? 2 : 1, second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		a.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 1, x, y, d0));
		if (n == 2)
			a.dispatchTouchEvent(touch(t, 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, d0));
		// Ten moves 50 ms apart cover the distance in equal steps; a pinch moves even with dx = dy
		// = 0 because the spread changes.
		for (int i = 1; i <= 10 && (dx != 0 || dy != 0 || n == 2); i++)
			a.dispatchTouchEvent(touch(t, 10 + i * 50, MotionEvent.ACTION_MOVE, n, x + dx * i / 10, y + dy * i / 10, d0 + (d1 - d0) * i / 10));
		if (n == 2)
			a.dispatchTouchEvent(touch(t, 1000, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, d1));
		// A moved or pinching gesture lifts at 2000 ms, long after the last move at 510 ms, so it
		// ends held still; a plain tap lifts at 60 ms.
		a.dispatchTouchEvent(touch(t, n == 2 || dx != 0 || dy != 0 ? 2000 : 60, MotionEvent.ACTION_UP, 1, x + dx, y + dy, d1));
		// Lets work posted by the gesture run before the caller checks.
		phone.step();
	}

	private static MotionEvent touch(long t, long dt, int action, int n, float x, float y, float d) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = x;
			// Two fingers sit d apart vertically around y; a single finger gets y - d/2, which is
			// y when d = 0.
			pc[i].y = y + (i == 0 ? -d / 2 : d / 2);
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		// Down time t and event time t + dt, so every event of one gesture shares its down time.
		return MotionEvent.obtain(t, t + dt, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void albumThumbnailsLoadWithoutSdCardInsideTheirTiles() {
		// With external storage unmounted thumbnails cannot be cached, yet must still show.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		openMedia();
		MediaPanel p = ((MediaPanel[]) field(phone.top(), "mediaPanels"))[0];
		assertTrue(phone.waitFor(() -> p.getImage1().getImageContainer().getDrawable() != null, 10000));
		View image = p.getImage2().getImageContainer();
		// The second image must sit inset within its tile: left above 0, right and bottom inside
		// the tile's size.
		assertTrue(image.getLeft() > 0 && image.getRight() < p.getImage2().getWidth() && image.getBottom() < p.getImage2().getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void corruptCachedThumbnailIsDownloadedAgain() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), CommonInfo.imagePath + "media/thumbnail");
		dir.mkdirs();
		// For each name under stubs/files, writes a cached thumbnail of the same name holding only
		// these four bytes.
		for (String name : new File("stubs/files").list())
			Files.write(new File(dir, name).toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		openMedia();
		MediaPanel p = ((MediaPanel[]) field(phone.top(), "mediaPanels"))[0];
		// Under native graphics the bad files fail to decode, so a drawable can only come from a
		// fresh download.
		assertTrue(phone.waitFor(() -> p.getImage1().getImageContainer().getDrawable() != null, 10000));
	}

	@Test
	public void pullingMediaDownToAnEmptyListShowsTheNotice() throws Exception {
		openMedia();
		Object data = serverData();
		// Clearing under the serverData lock keeps SchoolServer from answering mid-change.
		synchronized (data) {
			serverList("albums").clear();
		}
		drag(field(phone.top(), "mediaContent"), 0, 400);
		// Besides the notice, canMove must be back and mediaTimer null, so no animation is left
		// running.
		assertTrue(phone.waitFor(() -> phone.texts().contains("Nothing to show yet.") && (boolean) field(phone.top(), "canMove")
				&& field(phone.top(), "mediaTimer") == null, 10000));
		// An upward pull on the empty list must not leave a timer either.
		drag(field(phone.top(), "mediaContent"), 0, -400);
		assertTrue(phone.waitFor(() -> field(phone.top(), "mediaTimer") == null, 10000));
	}

	@Test
	public void cachedAlbumMissingAFieldShowsTheNotice() throws Exception {
		// Fetches the album list, strips one field from the first album and stores it as the
		// cached list, so Media starts from an entry it cannot read.
		JSONObject albums = new JSONObject(HttpController.getJsonData("http://127.0.0.1:8065/MediaService.svc/LatestAlbums/?contactId=101"));
		albums.getJSONArray("Albums").getJSONObject(0).remove("NumberOfMediaSinceLastVisitDate");
		DatabaseController.insertMediaList(101, albums.toString());
		// The expected result is the empty notice rather than a crash.
		openSection(3, Media.class, "Nothing to show yet.");
	}

	@Test
	public void albumLeftWhileLoadingLeavesNoTimer() throws Exception {
		openMedia();
		Object data = serverData();
		Activity album;
		// the server answers the album only once the screen is closed
		synchronized (data) {
			// Holding the lock while tapping and going back delays the album's reply until Media2
			// is closed.
			tap(onScreen(phone.top().getWindow().getDecorView(), "Life Club: Puppet Show"));
			album = phone.top();
			assertTrue(album instanceof Media2);
			phone.back();
		}
		((Thread) field(album, "thread")).join(10000);
		phone.step();
		assertTrue(album.isDestroyed() && !(boolean) field(album, "firstRun"));
		// The late result must start no timer.
		assertEquals(null, field(album, "fTimer"));
	}

	@Test
	public void viewerTouchedWhileSettlingMovesFromTheNewTouch() {
		MediaViewerContainer viewer = openViewer(3);
		drag(viewer, -200, 0);
		// The swipe leaves a settle animation running.
		assertTrue(field(viewer, "timer") != null);
		float x = CommonInfo.screenWidth - 20, y = viewer.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		Activity a = phone.top();
		// A new finger lands 20 pixels from the right edge while the strip is still settling.
		a.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 1, x, y, 0));
		// That down alone must stop the settle timer.
		assertTrue(phone.waitFor(() -> field(viewer, "timer") == null, 5000));
		a.dispatchTouchEvent(touch(t, 50, MotionEvent.ACTION_MOVE, 1, x - 10, y, 0));
		a.dispatchTouchEvent(touch(t, 100, MotionEvent.ACTION_MOVE, 1, x - 20, y, 0));
		a.dispatchTouchEvent(touch(t, 150, MotionEvent.ACTION_UP, 1, x - 20, y, 0));
		assertTrue(phone.waitFor(() -> field(viewer, "timer") == null, 5000));
		// The short drag from the new touch still leaves item 4 current.
		assertEquals(4, field(viewer, "currentIndex"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoClearedByTheViewerDrawsWhenDraggedBackIntoView() {
		MediaViewerContainer viewer = openViewer(3);
		ImageContainer image = (ImageContainer) field(viewer.getChildAt(4), "imageContainer");
		assertTrue(phone.waitFor(() -> image.getDrawable() != null, 10000));
		// Swiping right returns to item 2, leaving item 4 two pages away.
		drag(viewer, 200, 0);
		assertTrue(phone.waitFor(() -> field(viewer, "timer") == null && (int) field(viewer, "currentIndex") == 2, 5000));
		// a finger drags the strip a screen and a half to the left, so photo 4 shows again
		float x = CommonInfo.screenWidth / 2f, y = viewer.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		Activity a = phone.top();
		a.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 1, x, y, 0));
		for (int i = 1; i <= 3; i++)
			a.dispatchTouchEvent(touch(t, i * 50, MotionEvent.ACTION_MOVE, 1, x - i * CommonInfo.screenWidth / 2f, y, 0));
		phone.step();
		assertTrue(viewer.getChildAt(4).getLeft() < CommonInfo.screenWidth);
		View decor = a.getWindow().getDecorView();
		// Draws the whole window into a bitmap so the returning page goes through the real draw
		// path.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		// Lifts where the last move ended.
		a.dispatchTouchEvent(touch(t, 200, MotionEvent.ACTION_UP, 1, x - 1.5f * CommonInfo.screenWidth, y, 0));
		phone.step();
	}

	@Test
	public void shortPullReloadsAndAnEmptyListShowsNoData() throws Exception {
		openNews();
		serverList("news").clear();
		// down until the top button is wholly in view and says release, short of its height more
		drag(field(phone.top(), "newsContent"), 0, 1.8f * (int) field(phone.top(), "clickMoreHeight"));
		assertTrue(phone.waitFor(() -> phone.texts().contains("Nothing to show yet."), 10000));
		SchoolServer.start();
		// After start a full pull must bring the list back.
		drag(field(phone.top(), "newsContent"), 0, 400);
		assertTrue(phone.waitFor(() -> phone.texts().contains("Open Day next Saturday"), 10000));
	}

	@Test
	public void newsImagesShowOnPanelsThatHadNone() {
		phone.signIn("anna.parent", "apple12");
		assertTrue(phone.waitFor(Home.class));
		assertTrue(phone.waitFor(() -> CommonInfo.hasMediaData && phone.texts().contains("Open Day"), 15000));
		// the first page, as Home keeps it for News, names no images
		String list = DatabaseController.getNewsList(CommonInfo.userId, false);
		// Blanks every img value in the stored list, so the first panels are built with no image.
		DatabaseController.insertNewsList(CommonInfo.userId, list.replaceAll("\"img\":\"[^\"]*\"", "\"img\":\"\""));
		// The same drag openSection makes, done by hand because the stored list had to change
		// first.
		drag(phone.top().findViewById(R.id.home_nav_container), -4 * Math.round(CommonInfo.screenWidth / 3f), 0);
		assertTrue(phone.waitFor(News.class));
		assertTrue(phone.waitFor(() -> phone.texts().contains("Open Day next Saturday"), 10000));
		// older news with images come into the panels that showed the first page
		for (int n : new int[] {20, 25}) {
			drag(field(phone.top(), "newsContent"), 0, -1500);
			assertTrue(phone.waitFor(() -> ((NewsModel[]) field(phone.top(), "newsModels")).length >= n, 10000));
		}
		ViewGroup content = (ViewGroup) field(phone.top(), "newsContent");
		// Every visible NewsPanel must have laid out its image container; a width of 0 means it
		// never took its image.
		assertTrue(phone.waitFor(() -> {
			for (int i = 0; i < content.getChildCount(); i++)
				if (content.getChildAt(i) instanceof NewsPanel && content.getChildAt(i).getVisibility() == View.VISIBLE
						&& ((View) field(content.getChildAt(i), "imageContainer")).getWidth() == 0)
					return false;
			return true;
		}, 5000));
	}

	@Test
	public void newsDetailLeftBeforeItLoadsStartsNoTimer() {
		openNews();
		// the page is paused and closed before its content reaches the screen
		ActivityController<News2> left = Robolectric.buildActivity(News2.class,
				new Intent(phone.top(), News2.class).putExtra("NewsId", 4005)).create().start().resume().pause().stop().destroy();
		// firstRun turning false marks the content as handled after destroy; fTimer must stay
		// null.
		assertTrue(phone.waitFor(() -> !(boolean) field(left.get(), "firstRun"), 10000));
		assertNull(field(left.get(), "fTimer"));
	}
}
