/*
 * Drives the documents tab of a started MainActivity against the stub back end. It covers the
 * cards laid out two per row, the pull-to-refresh that rewrites newsletter_cache/newsletter.json,
 * and downloads into newsletter_cache/Docs with their progress area in the action bar's custom
 * view. It also covers the offline, server-down and cached-catalogue cases. File helpers come from
 * StaffTabTest and screen helpers from Screens. Each test starts its own activity, so no state
 * carries over between them through the UI.
 */
package it.cysatro.platform.bitonto;

import static it.cysatro.platform.bitonto.StaffTabTest.appFile;
import static it.cysatro.platform.bitonto.StaffTabTest.text;
import static it.cysatro.platform.bitonto.StaffTabTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.artifex.mupdfdemo.MuPDFActivity;
import it.cysatro.platform.bitonto.utils.FileManager;

/** Comune.doc (tab 5): the catalogue grid and the PDF downloads. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTabTest {

	/** The card rows of tab 5 once the three sample documents are shown (two rows). */
	private static ViewGroup cardRows(MainActivity main) {
		// Screens.tab(main, 5) gives the fragment on pager page 5; waitFor returns false after its
		// timeout, which the assert turns into a failure.
		final ViewGroup rows = (ViewGroup) Screens.tab(main, 5).getView().findViewById(R.id.scrollable_area);
		assertTrue(Screens.waitFor(10000, () -> rows.getChildCount() == 2));
		return rows;
	}

	private static View downloadArea(MainActivity main) {
		return main.getSupportActionBar().getCustomView().findViewById(R.id.download_area);
	}

	@Test
	public void documentsTabShowsCardsTwoToARowAndPullReloads() {
		MainActivity main = Screens.startMain();
		ViewGroup rows = cardRows(main);
		View first = rows.getChildAt(0);
		View second = rows.getChildAt(1);
		// The first row carries the first two documents; the three samples fill it and half of the
		// second row.
		assertEquals("Regolamento TARI 2014", text(first, R.id.TextView04));
		assertEquals("0.0Mb", text(first, R.id.TextView03));
		assertEquals("Guida ai servizi comunali", text(first, R.id.newsletter_title_doc));
		assertEquals("Modulo richiesta carta d'identità", text(second, R.id.TextView04));
		// With an odd number of documents, the last row's second slot stays invisible rather than
		// gone.
		assertEquals(View.INVISIBLE, second.findViewById(R.id.doc2).getVisibility());
		// ImageView06 is the card's downloaded mark, hidden while the PDF is absent from Docs.
		assertEquals(View.GONE, first.findViewById(R.id.ImageView06).getVisibility());
		ImageView cover = (ImageView) first.findViewById(R.id.ImageView05);
		assertTrue(Screens.waitFor(5000, () -> cover.getDrawable() != null));

		File cache = appFile("newsletter_cache/newsletter.json");
		assertTrue(new FileManager().readFromFile(cache).contains("Regolamento TARI 2014"));
		// Deleting the cache first makes its reappearance prove that the pull did a fresh server
		// load.
		assertTrue(cache.delete());
		Screens.pull(Screens.tab(main, 5).getView().findViewById(R.id.ScrollView1));
		assertTrue(Screens.waitFor(10000, cache::exists));
		// The reload still yields two rows, so it replaces the cards rather than adding to them.
		assertEquals(2, rows.getChildCount());
	}

	@Test
	public void tappedCardDownloadsIntoDocsWithActionBarProgressThenOpensInViewerAndOfflineShowsToast() {
		MainActivity main = Screens.startMain();
		View first = cardRows(main).getChildAt(0);
		View bar = downloadArea(main);
		File pdf = appFile("newsletter_cache/Docs/1_regolamento_tari_2014.pdf");
		first.findViewById(R.id.doc1).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The title is the document name in upper case with .pdf added: "Regolamento TARI 2014"
		// becomes "REGOLAMENTO TARI 2014.pdf".
		assertEquals("Download di REGOLAMENTO TARI 2014.pdf", text(bar, R.id.download_title));
		// While it runs, MainActivity hides the area on the Mappa tab and shows it on the others.
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(3, false);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		pager.setCurrentItem(6, false);
		assertEquals(View.VISIBLE, bar.getVisibility());
		pager.setCurrentItem(5, false);

		View check = first.findViewById(R.id.ImageView06);
		assertTrue(Screens.waitFor(10000, () -> check.getVisibility() == View.VISIBLE));
		// Checking the exact length shows the whole file was written, not just part of it.
		assertEquals(596, pdf.length());
		// A finished download leaves the area invisible; a cancelled one, in the next test, leaves
		// it gone.
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// With the PDF now in Docs, the same tap opens it in the viewer instead of downloading
		// again.
		first.findViewById(R.id.doc1).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pdf), view.getData());

		Screens.offline();
		// Offline, a tap on a card not yet downloaded only shows the toast, and the progress area
		// stays invisible.
		first.findViewById(R.id.doc2).performClick();
		assertEquals("Connessione internet non disponibile...riprovare più tardi!!!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void cancelledOrFailedDownloadLeavesDocsEmptyAndServerDownGivesToast() throws Exception {
		MainActivity main = Screens.startMain();
		View card = cardRows(main).getChildAt(0).findViewById(R.id.doc2);
		View bar = downloadArea(main);
		File pdf = appFile("newsletter_cache/Docs/2_guida_servizi_comunali.pdf");
		card.performClick();
		bar.findViewById(R.id.cancel_download_btn).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		// A condition that never holds makes this a plain one-second wait, giving background work
		// time to run before the file check.
		Screens.waitFor(1000, () -> false);
		assertFalse(pdf.exists());
		assertEquals(View.GONE, card.findViewById(R.id.news_letter_check_icon).getVisibility());

		// With the server stopped, the download starts, fails, and leaves no file behind.
		BackendServer.stop();
		card.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(Screens.waitFor(10000, () -> bar.getVisibility() == View.INVISIBLE));
		assertEquals("Errore durante il download del documento...riprovare.", ShadowToast.getTextOfLatestToast());
		assertFalse(pdf.exists());

		// The catalogue reload fails too, with a toast different from the download error.
		Screens.pull(Screens.tab(main, 5).getView().findViewById(R.id.ScrollView1));
		assertTrue(Screens.waitFor(10000,
				() -> "Impossibile contattare il server".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void cachedCatalogueShowsOfflineWithSizeInMbAndCachedEmptyMarkerShowsEmptyText() {
		// lista_vuota is what the app caches for an empty catalogue; read offline, it makes
		// textView1 visible.
		write("newsletter_cache/newsletter.json", "lista_vuota");
		Screens.offline();
		View tab = Screens.tab(Screens.startMain(), 5).getView();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.textView1).getVisibility());

		// Offline start reads this cached JSON; one document gives one row whose second slot is
		// invisible.
		write("newsletter_cache/newsletter.json", "[{\"id\":\"7\",\"name\":\"Bilancio 2014\",\"pdf_url\":\"/c/7/bilancio.pdf\","
				+ "\"cover_url\":\"/c/cover.png\",\"pdf_file_size\":\"2600\"}]");
		tab = Screens.tab(Screens.startMain(), 5).getView();
		View row = ((ViewGroup) tab.findViewById(R.id.scrollable_area)).getChildAt(0);
		assertEquals("Bilancio 2014", text(row, R.id.TextView04));
		// pdf_file_size 2600 divided by 1024 is 2.539..., shown as 2.53Mb, so the value is cut,
		// not rounded, to two decimals.
		assertEquals("2.53Mb", text(row, R.id.TextView03));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.doc2).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.textView1).getVisibility());
	}

	@Test
	public void downloadEndingAfterTheTabIsGoneStillLandsInDocs() {
		MainActivity main = Screens.startMain();
		View card = cardRows(main).getChildAt(0).findViewById(R.id.doc1);
		Fragment docs = Screens.tab(main, 5);
		card.performClick();
		// Removing the fragment during the download shows that the file still arrives whole
		// without the tab.
		main.getSupportFragmentManager().beginTransaction().remove(docs).commitNow();
		assertTrue(Screens.waitFor(10000, () -> downloadArea(main).getVisibility() == View.INVISIBLE));
		assertEquals(596, appFile("newsletter_cache/Docs/1_regolamento_tari_2014.pdf").length());
	}

	@Test
	public void serverLoadDeletesDownloadedPdfsNoLongerInTheCatalogue() {
		// Seeds Docs with a catalogued file and one absent from the catalogue; the server load
		// must delete only the second.
		write("newsletter_cache/Docs/1_regolamento_tari_2014.pdf", "%PDF");
		File stale = appFile("newsletter_cache/Docs/9_bando_scaduto.pdf");
		write("newsletter_cache/Docs/9_bando_scaduto.pdf", "%PDF");
		View first = cardRows(Screens.startMain()).getChildAt(0);
		assertTrue(Screens.waitFor(10000, () -> !stale.exists()));
		assertTrue(appFile("newsletter_cache/Docs/1_regolamento_tari_2014.pdf").exists());
		// A file already in Docs, even a four-byte one, marks its card as downloaded.
		assertEquals(View.VISIBLE, first.findViewById(R.id.ImageView06).getVisibility());
	}
}
