/*
 * Tests the product grid on tab 1, its category filter popup in the action bar, and
 * VetrinaDetailActivity with its share and Facebook post. The grid is a PullToRefreshBase, and
 * grid() reaches it through Screens.tab, so every lookup also idles. It also holds helpers other
 * test classes call. serving overwrites a file under stubs/data with a given body for the length
 * of a step and always restores it afterwards. cache and read work on files under files/Bitonto.
 * pull sends a drag long enough to start a refresh. open, rows and click drive the filter popup.
 * share and assertFacebookPost check what a detail screen's action bar buttons produce.
 */
package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import it.cysatro.platform.bitonto.avtivities.VetrinaDetailActivity;

/** Tab 1 "Vetrina": the product grid, its category filter and the product detail with sharing. */
@RunWith(RobolectricTestRunner.class)
public class VetrinaTabTest {

	/**
	 * A one-product array in the served format, written as the cache before any network load.
	 */
	static final String CACHED = "[{\"id\":\"9\",\"name\":\"Vino rosso\",\"description\":\"Bottiglia da 75 cl.\","
			+ "\"price\":\"8.00\",\"cover_preview_url\":\"/uploads/products/preview.png\","
			+ "\"cover_url\":\"/uploads/products/cover.png\",\"category\":\"Vino\"}]";

	@Test
	public void gridShowsCachedThenServerProductsAndPullReloads() throws Exception {
		// Written before the activity starts and while offline, so the cache is the only source of
		// products.
		cache("vetrina_cache/vetrina.json", CACHED);
		NetworkInfo net = Screens.offline();
		MainActivity main = Screens.startMain();
		// A view made again reads the cache again, in place of the products it holds.
		Screens.remakeView(Screens.tab(main, 1));
		PullToRefreshBase<?> ptr = grid(main);
		AbsListView grid = (AbsListView) ptr.getRefreshableView();
		// The adapter holds just the cached product.
		assertEquals(1, grid.getAdapter().getCount());
		// The cell shows the price string with " €" appended.
		assertCell(grid.getChildAt(0), "Vino rosso", "8.00 €");

		Screens.online(net);
		pull(ptr);
		// Waits for the three served products and for the first cell's preview image.
		assertTrue(Screens.waitFor(10000, () -> grid.getAdapter().getCount() == 3 && preview(grid.getChildAt(0)) != null));
		assertCell(grid.getChildAt(0), "Olio extravergine di oliva", "12.50 €");
		assertCell(grid.getChildAt(2), "Olive da tavola", "5.00 €");
		// The spinner has stopped once the reply is handled.
		assertFalse(ptr.isRefreshing());
		assertTrue(read("vetrina_cache/vetrina.json").contains("Taralli al finocchio"));
		// A reply whose first product lacks its price fails as a whole: the grid keeps its products.
		servingAltered("www.shop.example/api/v1/YOUR_APP_ID/products", "\"price\"", "\"prezzo\"", () -> pull(ptr));
		assertTrue(Screens.waitFor(10000, () -> !ptr.isRefreshing()));
		assertEquals("Impossibile contattare il server", ShadowToast.getTextOfLatestToast());
		assertEquals(3, grid.getAdapter().getCount());
		assertCell(grid.getChildAt(2), "Olive da tavola", "5.00 €");

		// A load that fails while Home is on screen leaves the cached products filterable.
		BackendServer.stop();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the filter button while the server is down, then checks that the category
		// progress bar has stopped showing.
		assertTrue(Screens.waitFor(10000, () -> bar(next, R.id.img_btn_filter).getVisibility() == View.VISIBLE));
		grid(next);
		assertNotEquals(View.VISIBLE, bar(next, R.id.cat_pb_vetrina).getVisibility());
	}

	@Test
	public void filterPopupShowsOnlyTheChosenCategory() {
		MainActivity main = Screens.startMain();
		AbsListView grid = (AbsListView) grid(main).getRefreshableView();
		// The filter is tested on the three served products.
		assertTrue(Screens.waitFor(10000, () -> grid.getAdapter().getCount() == 3));
		View button = bar(main, R.id.img_btn_filter);
		TextView selected = (TextView) bar(main, R.id.txt_filter_selected);

		PopupWindow popup = open(button);
		// Each row text is followed by "|"; every category appears once, after "Tutti".
		assertEquals("Tutti|Olio|Prodotti da forno|", rows(popup));
		click(popup, "Olio");
		assertTrue(Screens.waitFor(2000, () -> grid.getAdapter().getCount() == 2));
		// The selected label shows the chosen category in capitals.
		assertEquals("OLIO", selected.getText().toString());
		assertFalse(popup.isShowing());
		// Two oil products remain, and the second cell is the table olives.
		assertCell(grid.getChildAt(1), "Olive da tavola", "5.00 €");

		// A category picked after another filters the whole list, not the last result.
		click(open(button), "Prodotti da forno");
		assertTrue(Screens.waitFor(2000, () -> grid.getAdapter().getCount() == 1));
		assertCell(grid.getChildAt(0), "Taralli al finocchio", "3.20 €");
		click(open(button), "Tutti");
		assertTrue(Screens.waitFor(2000, () -> grid.getAdapter().getCount() == 3));
		assertEquals("TUTTI", selected.getText().toString());

		popup = open(button);
		// A second tap on the button closes the open popup and clears its selected state.
		button.performClick();
		assertFalse(popup.isShowing());
		assertFalse(button.isSelected());
	}

	@Test
	public void productDetailSharesTheSavedCoverAndPostsOnFacebook() throws Exception {
		MainActivity main = Screens.startMain();
		AbsListView grid = (AbsListView) grid(main).getRefreshableView();
		assertTrue(Screens.waitFor(10000, () -> grid.getAdapter().getCount() == 3));
		// Position 0 is the first product cell; its Intent is recorded and built by hand below.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent fired = shadowOf(main).getNextStartedActivity();
		assertEquals(VetrinaDetailActivity.class.getName(), fired.getComponent().getClassName());

		VetrinaDetailActivity detail = Robolectric.buildActivity(VetrinaDetailActivity.class, fired).setup().get();
		assertEquals("Olio extravergine di oliva", text(detail, R.id.vetrina_detatail_title_txt));
		assertEquals("12.50 €", text(detail, R.id.textView1));
		String description = "Olio extravergine delle cultivar Cima di Bitonto e Coratina, spremitura a freddo. Bottiglia da 1 litro.";
		assertEquals(description, text(detail, R.id.vetrina_detail_description_txt));
		assertTrue(Screens.waitFor(10000, () -> detail.findViewById(R.id.image_shadow).getVisibility() == View.VISIBLE));
		assertNotNull(((ImageView) detail.findViewById(R.id.vetrina_detail_image_full)).getDrawable());

		Intent send = share(detail);
		// The product share text ends with a price line that the services share text does not
		// have.
		assertEquals("Prodotto sponsorizzato tramite : Bitonto\n\nOlio extravergine di oliva\n\n" + description
				+ "\n\nAl prezzo di : 12.50 €", send.getStringExtra(Intent.EXTRA_TEXT));

		bar(detail, R.id.fb_share).performClick();
		assertFacebookPost(detail, "name=Olio extravergine di oliva");
	}

	@Test
	public void emptyReplyIsCachedAsMarkerReadBackAsEmptyAndFailureToasts() throws Exception {
		// An empty array reply must leave the marker in the cache and show the no_elem view.
		serving("www.shop.example/api/v1/YOUR_APP_ID/products", "[]", () -> {
			MainActivity main = Screens.startMain();
			View empty = ((View) grid(main).getParent()).findViewById(R.id.no_elem);
			assertTrue(Screens.waitFor(10000, () -> empty.getVisibility() == View.VISIBLE));
			assertEquals("lista_vuota", read("vetrina_cache/vetrina.json"));
		});
		NetworkInfo net = Screens.offline();
		// Offline, this activity can only read back the marker, and it shows the grid as empty
		// with the filter button invisible.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshBase<?> ptr = grid(next);
		View empty = ((View) ptr.getParent()).findViewById(R.id.no_elem);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.INVISIBLE, bar(next, R.id.img_btn_filter).getVisibility());

		// Offline a pull only stops the spinner.
		ShadowToast.reset();
		pull(ptr);
		assertFalse(ptr.isRefreshing());
		assertEquals(0, ShadowToast.shownToastCount());

		BackendServer.stop();
		Screens.online(net);
		pull(ptr);
		// The server failure gives exactly one toast, and the cached marker is left as it was.
		assertTrue(Screens.waitFor(10000, () -> ShadowToast.shownToastCount() == 1));
		assertFalse(ptr.isRefreshing());
		assertEquals("Impossibile contattare il server", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("lista_vuota", read("vetrina_cache/vetrina.json"));
	}

	// --- helpers, shared with NewsTabTest ---

	interface Step {
		void run() throws Exception;
	}

	/** Lets the back-end answer this body for the path while the step runs. */
	static void serving(String path, String body, Step step) throws Exception {
		// The path is relative to the working directory, under stubs/data. A missing file throws
		// before anything is written.
		Path file = Paths.get("stubs/data", path);
		byte[] saved = Files.readAllBytes(file);
		// The original bytes are written back in finally, so a failing step still leaves the file
		// as it was for later tests.
		Files.write(file, body.getBytes(StandardCharsets.UTF_8));
		try {
			step.run();
		} finally {
			Files.write(file, saved);
		}
	}

	static File appFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bitonto/" + name);
	}

	static void cache(String name, String body) throws Exception {
		File f = appFile(name);
		// Cache folders may not exist before the app runs, so they are created first.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(appFile(name).toPath()), StandardCharsets.UTF_8);
	}

	/** Serves the path's own body with the first match of the pattern replaced while the step runs. */
	static void servingAltered(String path, String regex, String by, Step step) throws Exception {
		// replaceFirst takes a regular expression and changes only its first match. For example,
		// replacing "\"price\"" with "\"prezzo\"" renames the key in the first product alone.
		String body = new String(Files.readAllBytes(Paths.get("stubs/data", path)), StandardCharsets.UTF_8);
		serving(path, body.replaceFirst(regex, by), step);
	}

	/** A finger drags the list down from its top and lets go. */
	static void pull(View ptr) {
		// The second and third points lie beyond the touch slop from y=20, so the gesture counts
		// as a drag. The jump to 1200 is then far enough to trigger a refresh.
		int slop = ViewConfiguration.get(ptr.getContext()).getScaledTouchSlop();
		float x = ptr.getWidth() / 2f;
		float[] ys = { 20, 22 + slop, 24 + slop, 1200 };
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			// Moves are 20 ms apart and the release comes at t+100, so the gesture has a plausible
			// timeline.
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, ys[i], 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ys[3], 0));
		// Idling right away lets the refresh the release started run its queued work.
		Screens.idle();
	}

	static PullToRefreshBase<?> grid(MainActivity main) {
		return (PullToRefreshBase<?>) Screens.tab(main, 1).getView().findViewById(R.id.grid_event);
	}

	static View bar(Activity a, int id) {
		// Only works for ActionBarActivity screens; any other activity throws ClassCastException
		// here.
		return ((android.support.v7.app.ActionBarActivity) a).getSupportActionBar().getCustomView().findViewById(id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static Object preview(View row) {
		return ((ImageView) row.findViewById(R.id.preview)).getDrawable();
	}

	static void assertCell(View cell, String title, String price) {
		assertEquals(title, text(cell, R.id.titolo));
		assertEquals(price, text(cell, R.id.prezzo));
	}

	static PopupWindow open(View button) {
		button.performClick();
		// Robolectric records the latest PopupWindow shown in the application; it must be showing
		// and the button selected.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(button.isSelected());
		return popup;
	}

	static ViewGroup list(PopupWindow popup) {
		// The popup's content view holds the rows in its first child.
		return (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
	}

	static String rows(PopupWindow popup) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list(popup).getChildCount(); i++) {
			s.append(((TextView) list(popup).getChildAt(i)).getText()).append('|');
		}
		return s.toString();
	}

	static void click(PopupWindow popup, String row) {
		// Every row whose text matches is clicked, not just the first; with no match nothing is
		// clicked.
		for (int i = 0; i < list(popup).getChildCount(); i++) {
			if (((TextView) list(popup).getChildAt(i)).getText().toString().equals(row)) {
				list(popup).getChildAt(i).performClick();
			}
		}
	}

	/** Taps the share button; returns the ACTION_SEND inside the chooser, checked against the saved JPEG. */
	static Intent share(Activity detail) {
		bar(detail, R.id.ab_btn_share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// EXTRA_STREAM carries a file URI, so its path names the saved JPEG directly.
		File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bitonto"),
				jpeg.getParentFile());
		// The saved file must have the .jpeg suffix and be non-empty.
		assertTrue(jpeg.getName().endsWith(".jpeg") && jpeg.length() > 0);
		return send;
	}

	static void assertFacebookPost(Activity detail, String part) {
		assertNotNull(detail.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));
		boolean posted = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) {
			// Any Facebook-tag log message counts if it begins as a stream.publish dialog and
			// contains the expected part.
			posted |= item.msg.startsWith("dialog stream.publish") && item.msg.contains(part);
		}
		assertTrue(posted);
	}
}
