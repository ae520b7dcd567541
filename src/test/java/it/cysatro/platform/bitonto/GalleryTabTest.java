/*
 * Tests the gallery tab, pager page 8, together with PhotosActivity and FullScreenViewerActivity,
 * against the stub back end, whose album reply is the file ALBUMS names. The album ListView wraps
 * the app's adapter in a HeaderViewListAdapter, with the refresh header at position 0. The helpers
 * therefore count and build rows through the wrapped adapter and click at position i + 1. Caches
 * are read from files/Bitonto/gallery_cache: galleries.json for the list and one album<code>.json
 * file per album.
 */
package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import it.cysatro.platform.bitonto.avtivities.FullScreenViewerActivity;
import it.cysatro.platform.bitonto.avtivities.PhotosActivity;
import it.cysatro.platform.bitonto.models.Gallery;

/** Issue 9, Galleria tab: the album list (tab 8), an album's photos, the full-screen viewer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTabTest {

	/**
	 * Dropping the stubs/data/ prefix gives the path that VetrinaTabTest.serving overrides.
	 */
	static final String ALBUMS = "stubs/data/www.gallery-host.example/api/v1/YOUR_APP_KEY/image_galleries";

	@Test
	public void albumsTabListsServerAlbumsCachesThemAndRefreshes() throws Exception {
		MainActivity main = Screens.startMain();
		View tab = Screens.tab(main, 8).getView();
		ListView list = list(tab);
		// Waiting for both three albums and a gone progress bar makes sure the load has finished.
		assertTrue(Screens.waitFor(10000, () -> albums(list) == 3 && gone(tab, R.id.progressBar1)));

		View row = row(list, 0);
		assertEquals("Centro storico", text(row, R.id.txt_title));
		assertEquals("Contiene 4 foto", text(row, R.id.txt_description));
		// The date badge shows the day and the abbreviated month on two lines.
		assertEquals("15\nMar", text(row, R.id.textView1));
		assertEquals(View.VISIBLE, row.findViewById(R.id.freccia).getVisibility());
		// The arrow appears only on albums with photos; the third album is the empty one.
		assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.freccia).getVisibility());
		// The cache holds the server reply byte for byte.
		assertEquals(new String(Files.readAllBytes(new File(ALBUMS).toPath()), StandardCharsets.UTF_8), read(galleriesCache()));
		assertEquals(View.GONE, tab.findViewById(R.id.no_elem).getVisibility());

		click(list, 2);
		// Tapping the empty album opens nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		click(list, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotosActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Centro storico", ((Gallery) open.getSerializableExtra("album")).getName());

		// The reload lists the empty album first: the recycled rows show the arrow only for albums with photos.
		JSONArray served = new JSONArray(read(new File(ALBUMS)));
		PullToRefreshListView ptr = (PullToRefreshListView) tab.findViewById(R.id.pullToRefresh_list);
		// Serves the albums reordered as third, first, second, only while the pull runs.
		VetrinaTabTest.serving(ALBUMS.substring("stubs/data/".length()), new JSONArray().put(served.get(2)).put(served.get(0)).put(served.get(1)).toString(), () -> {
			Screens.pull(ptr);
			// The pull sets refreshing at once, so waiting for it to clear waits for the reload to
			// end.
			assertTrue(ptr.isRefreshing());
			assertTrue(Screens.waitFor(10000, () -> !ptr.isRefreshing()));
		});
		assertEquals(3, albums(list));
		// Child 0 is the refresh header, so child 1 is the empty album, now first, and child 3 is
		// the album served second before.
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.freccia).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.freccia).getVisibility());
		assertFalse(((TextView) ptr.findViewById(R.id.pull_to_refresh_sub_text)).getText().toString().isEmpty());
	}

	@Test
	public void albumShowsHeaderAndThumbnailsThreeToARowAndCachesThem() throws Exception {
		PhotosActivity photos = openAlbum(Screens.startMain(), 0);
		ViewGroup area = (ViewGroup) photos.findViewById(R.id.scrollable_area);
		// The area holds a header plus one row per three photos, so four photos give two rows and
		// three children in all.
		assertTrue(Screens.waitFor(10000, () -> area.getChildCount() == 3));
		View header = area.getChildAt(0);
		assertEquals("Centro storico", text(header, R.id.txt_title));
		assertEquals("L'album contiene 4 foto", text(header, R.id.txt_description));
		assertEquals("15\nMar", text(header, R.id.textView1));
		assertEquals(View.VISIBLE, area.getChildAt(1).findViewById(R.id.photo_box3).getVisibility());
		// The second photo row holds one photo, with its second slot invisible.
		assertEquals(View.INVISIBLE, area.getChildAt(2).findViewById(R.id.photo_box2).getVisibility());
		assertTrue(Screens.waitFor(10000, () -> ((ImageView) area.getChildAt(2).findViewById(R.id.photo_1)).getDrawable() != null));
		assertEquals(View.GONE, photos.findViewById(R.id.progressBar1).getVisibility());
		Gallery album = (Gallery) photos.getIntent().getSerializableExtra("album");
		// The album cache stores the server reply, including its image_assets_paths list.
		assertTrue(read(albumCache(album)).contains("\"image_assets_paths\""));
	}

	@Test
	public void viewerStepsSharesPostsAndCloses() throws Exception {
		PhotosActivity photos = openAlbum(Screens.startMain(), 0);
		ViewGroup area = (ViewGroup) photos.findViewById(R.id.scrollable_area);
		assertTrue(Screens.waitFor(10000, () -> area.getChildCount() == 3));
		area.getChildAt(1).findViewById(R.id.photo_box2).performClick();
		Intent open = shadowOf(photos).getNextStartedActivity();
		// photo_box2 of the first photo row is the second photo, passed to the viewer as
		// zero-based position 1.
		assertEquals(1, open.getIntExtra("position", -1));
		FullScreenViewerActivity viewer = Robolectric.buildActivity(FullScreenViewerActivity.class, open).setup().get();
		TextView label = (TextView) viewer.findViewById(R.id.txt_position);
		View back = viewer.findViewById(R.id.back), forward = viewer.findViewById(R.id.forward);
		// The label counts from 1, so position 1 reads "Foto 2 di 4"; back hides on the first
		// photo and forward on the last.
		assertEquals("Foto 2 di 4", label.getText().toString());
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals("Foto 1 di 4", label.getText().toString());
		assertEquals(View.INVISIBLE, back.getVisibility());
		for (int i = 0; i < 3; i++) {
			forward.performClick();
		}
		assertEquals("Foto 4 di 4", label.getText().toString());
		assertEquals(View.INVISIBLE, forward.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());

		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// Waits until all four pager pages hold their image before sharing.
		assertTrue(Screens.waitFor(10000, () -> pageImagesLoaded(pager) == 4));
		viewer.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("Immagine pubblicata tramite : Bitonto \n\n", send.getStringExtra(Intent.EXTRA_TEXT));
		File saved = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bitonto"), saved.getParentFile());
		// The shared image is written under Pictures/Bitonto with a .jpeg name and non-empty
		// content.
		assertTrue(saved.getName().endsWith(".jpeg") && saved.length() > 0);

		viewer.findViewById(R.id.fb_share).performClick();
		assertTrue(viewer.getPreferences(Context.MODE_PRIVATE).getString("access_token", null) != null);
		// The last Facebook-tagged log line records the dialog the post opened; it must name the
		// shown photo's original image.
		String posted = ShadowLog.getLogsForTag("Facebook").get(ShadowLog.getLogsForTag("Facebook").size() - 1).msg;
		assertTrue(posted, posted.startsWith("dialog stream.publish")
				&& posted.contains("picture=http://www.photoplatform.example/uploads/image_assets/4/original.png"));

		// The close button on a page finishes the viewer.
		pager.getChildAt(0).findViewById(R.id.btnClose).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void offlineTheCachedAlbumsAndPhotosAreShownWithoutLoading() throws Exception {
		PhotosActivity online = openAlbum(Screens.startMain(), 1);
		// Opening album 1 online writes its cache, which the offline part below reads.
		assertTrue(Screens.waitFor(10000, () -> albumCache((Gallery) online.getIntent().getSerializableExtra("album")).exists()));

		Screens.offline();
		MainActivity main = Screens.startMain();
		Screens.remakeView(Screens.tab(main, 8));
		View tab = Screens.tab(main, 8).getView();
		assertEquals(3, albums(list(tab)));
		assertEquals("Festa patronale", text(row(list(tab), 1), R.id.txt_title));
		PhotosActivity photos = openAlbum(main, 1);
		ViewGroup area = (ViewGroup) photos.findViewById(R.id.scrollable_area);
		// Offline, the cached album of three photos gives a header and one full row, with no
		// progress bar.
		assertEquals(2, area.getChildCount());
		assertEquals("L'album contiene 3 foto", text(area.getChildAt(0), R.id.txt_description));
		assertEquals(View.GONE, photos.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void cachedEmptyListMarkerShowsTheNoAlbumsText() throws Exception {
		// What onPostExecute writes after an empty server reply.
		galleriesCache().getParentFile().mkdirs();
		Files.write(galleriesCache().toPath(), "lista_vuota".getBytes(StandardCharsets.UTF_8));
		Screens.offline();
		View tab = Screens.tab(Screens.startMain(), 8).getView();
		assertEquals(0, albums(list(tab)));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.no_elem).getVisibility());
		assertEquals("Nessun album disponibile", text(tab, R.id.no_elem));
	}

	@Test
	public void serverDownShowsTheToastAndKeepsListAndCache() throws Exception {
		MainActivity main = Screens.startMain();
		View tab = Screens.tab(main, 8).getView();
		// Waiting for the cache file too makes sure read sees the first load's reply.
		assertTrue(Screens.waitFor(10000, () -> albums(list(tab)) == 3 && galleriesCache().exists()));
		String cached = read(galleriesCache());
		PullToRefreshListView ptr = (PullToRefreshListView) tab.findViewById(R.id.pullToRefresh_list);
		// A reply whose first album lacks its size fails as a whole: the list stays.
		VetrinaTabTest.servingAltered("www.gallery-host.example/api/v1/YOUR_APP_KEY/image_galleries", "\"size\"", "\"taglia\"", () -> {
			Screens.pull(ptr);
			assertTrue(Screens.waitFor(10000, () -> !ptr.isRefreshing()));
		});
		assertEquals("Impossibile contattare il server", ShadowToast.getTextOfLatestToast());
		assertEquals(3, albums(list(tab)));
		ShadowToast.reset();
		// With the server stopped, the next pull fails outright instead of getting a bad reply.
		BackendServer.stop();

		Screens.pull(ptr);
		assertTrue(Screens.waitFor(10000, () -> !ptr.isRefreshing()));
		assertEquals("Impossibile contattare il server", ShadowToast.getTextOfLatestToast());
		assertEquals(3, albums(list(tab)));
		// A failed reload leaves the cached file as it was.
		assertEquals(cached, read(galleriesCache()));

		ShadowToast.reset();
		PhotosActivity photos = openAlbum(main, 0);
		assertTrue(Screens.waitFor(10000, () -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Impossibile contattare il server", ShadowToast.getTextOfLatestToast());
		// With the server down, opening an album shows the toast and leaves the photo area empty.
		assertEquals(0, ((ViewGroup) photos.findViewById(R.id.scrollable_area)).getChildCount());
		assertEquals(View.GONE, photos.findViewById(R.id.progressBar1).getVisibility());
	}

	// Taps album i of the Galleria tab and starts the PhotosActivity it asks for.
	static PhotosActivity openAlbum(MainActivity main, int i) {
		Fragment tab = Screens.tab(main, 8);
		// Waits for three albums so the tap lands on a loaded row.
		assertTrue(Screens.waitFor(10000, () -> albums(list(tab.getView())) == 3));
		click(list(tab.getView()), i);
		return Robolectric.buildActivity(PhotosActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static ListView list(View tab) {
		return ((PullToRefreshListView) tab.findViewById(R.id.pullToRefresh_list)).getRefreshableView();
	}

	static int albums(ListView list) {
		// Counts only the app's albums; the refresh header is not part of the wrapped adapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	// The row the list shows for album i (the refresh header takes list position 0).
	static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row, apart from what the list is
		// showing.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
	}

	static void click(ListView list, int i) {
		// Passes no view; the list's click handling gets the position shifted by one for the
		// header and the matching id.
		list.performItemClick(null, i + 1, list.getAdapter().getItemId(i + 1));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static boolean gone(View parent, int id) {
		return parent.findViewById(id).getVisibility() == View.GONE;
	}

	static int pageImagesLoaded(ViewPager pager) {
		int n = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Only pages the pager has created as children are counted.
			n += ((ImageView) pager.getChildAt(i).findViewById(R.id.imgDisplay)).getDrawable() != null ? 1 : 0;
		}
		return n;
	}

	static File galleriesCache() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bitonto/gallery_cache/galleries.json");
	}

	static File albumCache(Gallery album) {
		// Each album has its own cache file, named from its unique album code.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bitonto/gallery_cache/album" + album.getUniqueAlbumCode() + ".json");
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
