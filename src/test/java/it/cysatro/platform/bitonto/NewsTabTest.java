/*
 * Robolectric tests for the second tab of the main activity, the news list, and for the news
 * detail screen. The list is checked in three ways: first drawn from a file cache while offline,
 * then reloaded from the server by a pull, and kept unchanged when a reply is rejected or the
 * server is down. An empty server reply is stored as the marker "lista_vuota" and read back on the
 * next start. The detail test covers the shown fields, the share text and a Facebook post made
 * after the stored token has expired. Helpers shared with VetrinaTabTest supply the cache, server
 * and share steps.
 */
package it.cysatro.platform.bitonto;

import static it.cysatro.platform.bitonto.VetrinaTabTest.assertFacebookPost;
import static it.cysatro.platform.bitonto.VetrinaTabTest.bar;
import static it.cysatro.platform.bitonto.VetrinaTabTest.cache;
import static it.cysatro.platform.bitonto.VetrinaTabTest.preview;
import static it.cysatro.platform.bitonto.VetrinaTabTest.pull;
import static it.cysatro.platform.bitonto.VetrinaTabTest.read;
import static it.cysatro.platform.bitonto.VetrinaTabTest.serving;
import static it.cysatro.platform.bitonto.VetrinaTabTest.servingAltered;
import static it.cysatro.platform.bitonto.VetrinaTabTest.share;
import static it.cysatro.platform.bitonto.VetrinaTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import it.cysatro.platform.bitonto.avtivities.NewsDetailActivity;

/** Tab 2 "News": the news list and the news detail with sharing. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

	@Test
	public void listShowsCachedThenServerNewsAndPullReloads() throws Exception {
		// The cache is written before the activity starts, so the offline start can only show this
		// one item.
		cache("news_cache/news.json", "[{\"id\":\"9\",\"title\":\"Mercato settimanale\",\"description\":\"Il mercato si sposta in piazza.\","
				+ "\"cover_url\":\"/uploads/infos/cover.png\",\"cover_preview_url\":\"/uploads/infos/preview.png\",\"date\":\"03-11-2014\"}]");
		NetworkInfo net = Screens.offline();
		MainActivity main = Screens.startMain();
		// The tab's view is rebuilt so that it reads the cache written above.
		Screens.remakeView(Screens.tab(main, 2));
		PullToRefreshBase<?> ptr = news(main);
		ListView list = (ListView) ptr.getRefreshableView();
		assertEquals(1, items(list));
		// The date "03-11-2014" becomes the badge "03\nNov", with the day on the first line and
		// the short month on the second.
		assertRow(row(list, 1), "Mercato settimanale", "Il mercato si sposta in piazza.", "03\nNov");

		// Screens.online takes back the NetworkInfo that offline returned.
		Screens.online(net);
		pull(ptr);
		// The test waits for both the three server items and the preview image of the first row.
		assertTrue(Screens.waitFor(10000, () -> items(list) == 3 && preview(row(list, 1)) != null));
		assertRow(row(list, 1), "Riapre il Torrione Angioino",
				"Dopo i lavori di restauro il Torrione Angioino torna visitabile dal martedì alla domenica.", "12\nMag");
		assertRow(row(list, 3), "Consiglio comunale convocato",
				"Il consiglio comunale è convocato in seduta ordinaria per l'approvazione del bilancio.", "14\nFeb");
		assertFalse(ptr.isRefreshing());
		// The new cache is saved so that the failed refresh below can be checked to leave the file
		// exactly as it was.
		String cached = read("news_cache/news.json");
		assertTrue(cached.contains("Raccolta differenziata"));

		// A reply whose first item lacks its date fails as a whole: the list and the cache stay.
		servingAltered("www.portal.example/api/v1/YOUR_API_KEY/infos", "\"date\"", "\"data\"", () -> pull(ptr));
		assertTrue(Screens.waitFor(10000, () -> !ptr.isRefreshing()));
		assertEquals("Impossibile contattare il server", ShadowToast.getTextOfLatestToast());
		assertEquals(3, items(list));
		assertRow(row(list, 3), "Consiglio comunale convocato",
				"Il consiglio comunale è convocato in seduta ordinaria per l'approvazione del bilancio.", "14\nFeb");
		// A rejected reply does not touch the file on disk.
		assertEquals(cached, read("news_cache/news.json"));
	}

	@Test
	public void newsDetailSharesTheSavedImageAndPostsOnFacebook() throws Exception {
		MainActivity main = Screens.startMain();
		ListView list = (ListView) news(main).getRefreshableView();
		// The list loads from the server after startup, so the test waits until all three items
		// are there.
		assertTrue(Screens.waitFor(10000, () -> items(list) == 3));
		// Position 2 is the second news item, because position 0 is the header.
		list.performItemClick(row(list, 2), 2, 0);
		Intent fired = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), fired.getComponent().getClassName());

		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, fired).setup().get();
		String description = "Dal 1 aprile cambia il calendario della raccolta porta a porta nel centro storico.";
		assertEquals("Raccolta differenziata: nuovo calendario", text(detail, R.id.txt_title));
		assertEquals(description, text(detail, R.id.servizi_detail_description_txt));
		assertEquals("28 Marzo 2014", text(detail, R.id.textView1));
		// The shadow view turns visible only once the full image has loaded. That is when the
		// image drawable is checked.
		assertTrue(Screens.waitFor(10000, () -> detail.findViewById(R.id.image_shadow).getVisibility() == View.VISIBLE));
		assertNotNull(((ImageView) detail.findViewById(R.id.servizi_detail_image_full)).getDrawable());

		Intent send = share(detail);
		// The shared text is the fixed prefix, a blank line, then the description.
		assertEquals("News sponsorizzata tramite : Bitonto\n\n" + description, send.getStringExtra(Intent.EXTRA_TEXT));

		// A stored token that has expired: sign in again, then post once.
		detail.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "scaduto").putLong("access_expires", 1).commit();
		bar(detail, R.id.fb_share).performClick();
		assertFacebookPost(detail, "name=Raccolta differenziata: nuovo calendario");
		// Exactly one stream.publish dialog is logged, so the post is not repeated after signing
		// in again.
		assertEquals(1, ShadowLog.getLogsForTag("Facebook").stream().filter(i -> i.msg.startsWith("dialog stream.publish")).count());
	}

	@Test
	public void emptyReplyIsCachedAndTheNextStartShowsNoElementsThenFailureToasts() throws Exception {
		// The server returns an empty array. The list must show the no-elements view and cache the
		// marker.
		serving("www.portal.example/api/v1/YOUR_API_KEY/infos", "[]", () -> {
			MainActivity main = Screens.startMain();
			View empty = ((View) news(main).getParent()).findViewById(R.id.no_elem);
			assertTrue(Screens.waitFor(10000, () -> empty.getVisibility() == View.VISIBLE));
			// An empty list is cached as the marker string, not as "[]".
			assertEquals("lista_vuota", read("news_cache/news.json"));
		});
		// The next start reads the marker back (offline, so only the cache speaks).
		NetworkInfo net = Screens.offline();
		// The second start is offline, so the empty view can only come from the cached marker.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshBase<?> ptr = news(next);
		View empty = ((View) ptr.getParent()).findViewById(R.id.no_elem);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// The marker gives zero items; items already leaves out the header and footer.
		assertEquals(0, items((ListView) ptr.getRefreshableView()));

		// The server is stopped before going online, so the pull reaches the network and fails.
		BackendServer.stop();
		Screens.online(net);
		ShadowToast.reset();
		pull(ptr);
		// The test waits until exactly one toast has been shown, so a failed pull does not toast
		// twice.
		assertTrue(Screens.waitFor(10000, () -> ShadowToast.shownToastCount() == 1));
		assertEquals("Impossibile contattare il server", ShadowToast.getTextOfLatestToast());
		assertFalse(ptr.isRefreshing());
		assertEquals(View.VISIBLE, empty.getVisibility());
		// The failure leaves both the empty view and the cached marker.
		assertEquals("lista_vuota", read("news_cache/news.json"));
	}

	static PullToRefreshBase<?> news(MainActivity main) {
		// Tab 2's pull-to-refresh list, shared by the tests above.
		return (PullToRefreshBase<?>) Screens.tab(main, 2).getView().findViewById(R.id.pullToRefresh_list);
	}

	static int items(ListView list) {
		// Counts only data rows. An adapter of 4 with one header and no footer gives 3.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row at a list position; position 0 is the pull-to-refresh header. */
	static View row(ListView list, int position) {
		// getChildAt works on visible children, so the first visible position is subtracted.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void assertRow(View row, String title, String description, String badge) {
		// The three text views are the title, the description and the date badge.
		assertEquals(title, text(row, R.id.txt_title));
		assertEquals(description, text(row, R.id.txt_description));
		assertEquals(badge, text(row, R.id.textView1));
	}
}
