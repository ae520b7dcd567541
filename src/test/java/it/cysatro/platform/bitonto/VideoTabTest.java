package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import it.cysatro.platform.bitonto.avtivities.PlayerActivity;

/** Issue 9, Video tab (tab 9): the grid from the server's channels and links, and the player. */
@RunWith(RobolectricTestRunner.class)
public class VideoTabTest {

	// Channel ComuneBitonto (newest first), then the single links watch?v=ID, watch?v=ID&t=N, youtu.be/ID.
	static final String[] TITLES = { "La Cattedrale di San Valentino", "Bitonto, il centro storico",
			"Bitonto, città dell'olio", "Il Torrione angioino", "Il Teatro Traetta" };

	@Test
	public void videoGridShowsChannelAndLinkedVideosTwoToARowAndPullReloads() {
		MainActivity main = Screens.startMain();
		View tab = Screens.tab(main, 9).getView();
		ViewGroup grid = (ViewGroup) tab.findViewById(R.id.video_grid);
		assertTrue(Screens.waitFor(10000, () -> grid.getChildCount() == 3 && thumbnails(grid) == 5));
		assertGrid(grid);
		assertEquals(View.GONE, tab.findViewById(R.id.progressBar1).getVisibility());

		PullToRefreshScrollView ptr = (PullToRefreshScrollView) tab.findViewById(R.id.scrollView1);
		Screens.pull(ptr);
		assertTrue(ptr.isRefreshing());
		assertTrue(Screens.waitFor(10000, () -> !ptr.isRefreshing()));
		assertGrid(grid);
	}

	@Test
	public void aVideoPlaysInTheEmbedPageOfItsId() {
		MainActivity main = Screens.startMain();
		ViewGroup grid = (ViewGroup) Screens.tab(main, 9).getView().findViewById(R.id.video_grid);
		assertTrue(Screens.waitFor(10000, () -> grid.getChildCount() == 3));
		grid.getChildAt(1).findViewById(R.id.box2).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("bitontoVid4", play.getStringExtra("video_id"));

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.youtube.com/embed/bitontoVid4", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aFailedReloadEmptiesTheGridWithoutAMessageAndOfflineNothingLoads() throws Exception {
		View tab = Screens.tab(Screens.startMain(), 9).getView();
		ViewGroup grid = (ViewGroup) tab.findViewById(R.id.video_grid);
		assertTrue(Screens.waitFor(10000, () -> grid.getChildCount() == 3));
		BackendServer.stop();
		PullToRefreshScrollView ptr = (PullToRefreshScrollView) tab.findViewById(R.id.scrollView1);
		Screens.pull(ptr);
		assertTrue(Screens.waitFor(10000, () -> !ptr.isRefreshing()));
		assertEquals(0, grid.getChildCount());
		assertNull(ShadowToast.getTextOfLatestToast());

		Screens.offline();
		View off = Screens.tab(Screens.startMain(), 9).getView();
		assertEquals(View.GONE, off.findViewById(R.id.progressBar1).getVisibility());
		PullToRefreshScrollView offPtr = (PullToRefreshScrollView) off.findViewById(R.id.scrollView1);
		Screens.pull(offPtr);
		assertFalse(offPtr.isRefreshing());
		assertEquals(0, ((ViewGroup) off.findViewById(R.id.video_grid)).getChildCount());
	}

	@Test
	public void aViewMadeAgainShowsTheHeldVideosAndTwoLoadsAddNoneTwice() {
		BackendServer.ensureRunning();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The view is made again while its first load still waits, so a second load starts.
		Screens.remakeView(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":9"));
		ViewGroup grid = (ViewGroup) Screens.tab(main, 9).getView().findViewById(R.id.video_grid);
		assertTrue(Screens.waitFor(10000, () -> thumbnails(grid) == 5));
		assertGrid(grid);

		Screens.remakeView(Screens.tab(main, 9));
		assertGrid((ViewGroup) Screens.tab(main, 9).getView().findViewById(R.id.video_grid));
	}

	static void assertGrid(ViewGroup grid) {
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < TITLES.length; i++) {
			View box = grid.getChildAt(i / 2).findViewById(i % 2 == 0 ? R.id.box1 : R.id.box2);
			assertEquals(TITLES[i], GalleryTabTest.text(box, i % 2 == 0 ? R.id.titolo_1 : R.id.titolo_2));
		}
		assertEquals(View.INVISIBLE, grid.getChildAt(2).findViewById(R.id.box2).getVisibility());
	}

	static int thumbnails(ViewGroup grid) {
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			n += ((ImageView) grid.getChildAt(i).findViewById(R.id.imageView1)).getDrawable() != null ? 1 : 0;
			n += ((ImageView) grid.getChildAt(i).findViewById(R.id.imageView2)).getDrawable() != null ? 1 : 0;
		}
		return n;
	}
}
