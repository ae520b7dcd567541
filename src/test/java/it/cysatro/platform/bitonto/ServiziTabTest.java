/*
 * Tests the services tab (pager position 6) and ServiceDetailActivity. Each test starts
 * MainActivity through Screens and waits for the tab's list to fill. It then checks the rows, the
 * cache file under files/Bitonto/service_cache, pull-to-refresh, and what happens on server
 * failure, malformed replies and offline starts. The detail tests follow a row tap's Intent into
 * the detail screen and check the photo saved in Pictures/Bitonto, the share Intent and the
 * Facebook post logged under that tag. The helpers at the end unwrap the list, find action bar
 * buttons, list saved photos and read cache files through FileManager.
 */
package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.cysatro.platform.bitonto.avtivities.ServiceDetailActivity;
import it.cysatro.platform.bitonto.models.Service;
import it.cysatro.platform.bitonto.utils.FileManager;

/** Tab 6 "Servizi Utili" and the service detail screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiziTabTest {

	/**
	 * The expected description of the first service row; the list, the detail screen and the share
	 * text all have to show it unchanged.
	 */
	private static final String ANAGRAFE = "Carta d'identità, certificati di residenza e stato di famiglia. Sportello aperto dal lunedì al venerdì.";

	@Test
	public void servicesLoadOverHttpsIntoRowsAndCacheAndPullReloads() {
		MainActivity main = Screens.startMain();
		final ListView list = list(main);
		// Counts children of the inner ListView: child 0 is not a service row, and the first
		// service is at child 1. The wait ends only when its preview image has loaded as well.
		assertTrue(Screens.waitFor(10000, () -> list.getChildCount() == 5
				&& ((ImageView) list.getChildAt(1).findViewById(R.id.img_servizi_preview)).getDrawable() != null));
		assertEquals("Anagrafe", text(list.getChildAt(1), R.id.txt_servizi_title));
		assertEquals(ANAGRAFE, text(list.getChildAt(1), R.id.txt_servizi_description));
		View ptr = Screens.tab(main, 6).getView().findViewById(R.id.pullToRefresh_list);
		// A non-empty sub text under the pull header shows that a load finished and set the label.
		assertTrue(text(ptr, R.id.pull_to_refresh_sub_text).length() > 0);
		final File cache = new File(main.getFilesDir(), "Bitonto/service_cache/service.json");
		assertTrue(read(cache).contains("\"Tributi\""));

		// Deleting the cache first means only a new request started by the pull can make the file
		// exist again.
		assertTrue(cache.delete());
		Screens.pull(ptr);
		assertTrue(Screens.waitFor(10000, () -> cache.exists()));
	}

	@Test
	public void rowOpensDetailThatSharesSavedPhotoAndPostsToFacebook() {
		MainActivity main = Screens.startMain();
		final ListView list = list(main);
		assertTrue(Screens.waitFor(10000, () -> list.getChildCount() == 5));
		// Position 1 and child 1 must match, so the adapter resolves the same service that is
		// shown.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		// Robolectric only records the started Intent, so the detail activity is built by hand
		// from it.
		Intent fired = shadowOf(main).getNextStartedActivity();
		final ServiceDetailActivity detail = Robolectric.buildActivity(ServiceDetailActivity.class, fired).setup().get();

		assertEquals("Anagrafe", text(detail, R.id.service_detatail_title_txt));
		assertEquals(ANAGRAFE, text(detail, R.id.servizi_detail_description_txt));
		// The detail saves its full photo as one file under Pictures/Bitonto; later asserts rely
		// on exactly one file being there.
		assertTrue(Screens.waitFor(10000, () -> saved().length == 1));
		assertNotNull(((ImageView) detail.findViewById(R.id.servizi_detail_image_full)).getDrawable());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.image_shadow).getVisibility());

		Intent send = share(detail);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("Servizio sponsorizzata tramite : Bitonto\n\nAnagrafe\n\n" + ANAGRAFE, send.getStringExtra(Intent.EXTRA_TEXT));
		// The shared stream must point at that same saved file.
		assertEquals(Uri.fromFile(saved()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));

		View fb = actionBarButton(detail, R.id.fb_share);
		assertEquals(View.VISIBLE, fb.getVisibility());
		fb.performClick();
		// A Facebook tap stores an access token in the activity's private preferences and logs the
		// post, which posted() gathers.
		assertNotNull(detail.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));
		assertTrue(posted().contains("name=Anagrafe"));
	}

	/** The mended share: a tap before the photo is saved does nothing, and the photo is still saved and shared. */
	@Test
	public void shareBeforePhotoIsSavedWaitsForIt() {
		MainActivity main = Screens.startMain();
		final ListView list = list(main);
		assertTrue(Screens.waitFor(10000, () -> list.getChildCount() == 5));
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		Intent fired = shadowOf(main).getNextStartedActivity();
		// A photo address no cache holds yet, loaded only once the image loader resumes.
		Service service = (Service) fired.getSerializableExtra("service_item");
		// Writing the changed Service back into the Intent is what makes the detail screen load
		// the uncached address.
		service.setPhotoUrl(service.getPhotoUrl() + "?nuova");
		fired.putExtra("service_item", service);
		// With the ImageLoader singleton paused, the photo cannot be saved before the tap below.
		ImageLoader.getInstance().pause();
		ServiceDetailActivity detail;
		try {
			detail = Robolectric.buildActivity(ServiceDetailActivity.class, fired).setup().get();
			View shareButton = actionBarButton(detail, R.id.ab_btn_share);
			assertEquals(View.VISIBLE, shareButton.getVisibility());
			shareButton.performClick();
			// No chooser started: the tap did nothing.
			assertNull(shadowOf(detail).getNextStartedActivity());
		} finally {
			// Resumed in finally so that a failed assert does not leave the shared loader paused
			// for later tests.
			ImageLoader.getInstance().resume();
		}
		assertTrue(Screens.waitFor(10000, () -> saved().length == 1));
		assertEquals(Uri.fromFile(saved()[0]), share(detail).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void serverFailureKeepsRowsAndOfflineStartShowsCacheOrEmptyLabel() throws Exception {
		MainActivity main = Screens.startMain();
		final ListView list = list(main);
		assertTrue(Screens.waitFor(10000, () -> list.getChildCount() == 5));
		// With the back-end stopped, the pull fails with the server toast but keeps the rows
		// already shown.
		BackendServer.stop();
		Screens.pull(Screens.tab(main, 6).getView().findViewById(R.id.pullToRefresh_list));
		assertTrue(Screens.waitFor(10000, () -> "Impossibile contattare il server".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Anagrafe", text(list.getChildAt(1), R.id.txt_servizi_title));

		// Offline: the cached list is shown with no request.
		Screens.offline();
		// A new MainActivity with no network must fill its list from the cache alone, within a
		// shorter wait.
		final ListView cached = list(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertTrue(Screens.waitFor(2000, () -> cached.getChildCount() == 5));
		assertEquals("Tributi", text(cached.getChildAt(2), R.id.txt_servizi_title));

		// After an empty reply the cache holds the marker, and the empty label shows.
		write(new File(main.getFilesDir(), "Bitonto/service_cache/service.json"), "lista_vuota");
		MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idled before the tab is reached so the cached load has finished when the label is read.
		Screens.idle();
		View label = Screens.tab(empty, 6).getView().findViewById(R.id.textView1);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals(2, list(empty).getChildCount());
	}

	/** A malformed refresh leaves the shown rows alone; a view created again shows the cache once. */
	@Test
	public void malformedRefreshKeepsRowsAndRecreatedViewShowsCacheOnce() throws Exception {
		MainActivity main = Screens.startMain();
		final ListView list = list(main);
		assertTrue(Screens.waitFor(10000, () -> list.getChildCount() == 5));
		// The second entry has only an id, so the whole reply must fail: the same toast appears
		// and the five children stay.
		VetrinaTabTest.serving("www.services-host.example/api/v1/YOUR_API_KEY/services",
				"[{\"id\":\"9\",\"title\":\"Nuovo\",\"description\":\"d\",\"photo_url\":\"/p\",\"photo_preview_url\":\"/p\"},{\"id\":\"10\"}]",
				() -> {
					Screens.pull(Screens.tab(main, 6).getView().findViewById(R.id.pullToRefresh_list));
					assertTrue(Screens.waitFor(10000, () -> "Impossibile contattare il server".equals(ShadowToast.getTextOfLatestToast())));
				});
		assertEquals(5, list.getCount());
		assertEquals("Anagrafe", text(list.getChildAt(1), R.id.txt_servizi_title));

		// Offline, the recreated view can take its rows only from the cache; getCount staying at 5
		// shows the cache is added once and not on top of the rows already held.
		Screens.offline();
		Screens.remakeView(Screens.tab(main, 6));
		assertEquals(5, list(main).getCount());
	}

	static ListView list(MainActivity main) {
		// The pull-to-refresh wrapper holds the ListView; getRefreshableView unwraps it.
		return ((PullToRefreshListView) Screens.tab(main, 6).getView().findViewById(R.id.pullToRefresh_list)).getRefreshableView();
	}

	static View actionBarButton(ServiceDetailActivity detail, int id) {
		return detail.getSupportActionBar().getCustomView().findViewById(id);
	}

	/** Taps share and returns the Intent the chooser carries. */
	static Intent share(ServiceDetailActivity detail) {
		actionBarButton(detail, R.id.ab_btn_share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Condividi con:", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The share Intent the chooser wraps.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** JPEGs saved for sharing in Pictures/Bitonto. */
	static File[] saved() {
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bitonto").listFiles();
		// listFiles gives null when the folder does not exist yet, so the result is an empty array
		// until the first photo is saved.
		return files == null ? new File[0] : files;
	}

	static String posted() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) {
			// One log message per line, so contains() checks can match a single message.
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String read(File f) {
		return new FileManager().readFromFile(f);
	}

	static void write(File f, String text) {
		// Arguments are content, directory, file name; the directory is passed without a trailing
		// separator.
		new FileManager().writeToFile(text, f.getParent(), f.getName());
	}
}
