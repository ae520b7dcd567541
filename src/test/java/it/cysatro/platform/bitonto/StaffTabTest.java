/*
 * Tests the staff tab (pager position 4), the staff detail screen and the CV download. Staff rows
 * are children of a plain ViewGroup, not an adapter list, and the services above them are paged by
 * a DynamicPagerAdapter. openDetail taps a row and builds StaffDetailActivity from the Intent it
 * records. The detail puts its contact rows in R.id.value: the CV row first, then mails, then
 * phones. The CV downloads into staff_cache/Docs and a later tap opens it in MuPDFActivity. The
 * cache, empty-marker and malformed-reply cases write files through FileManager, or swap the
 * served body with VetrinaTabTest.serving.
 */
package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.viewpagerindicator.CirclePageIndicator;
import it.cysatro.platform.bitonto.adapters.DynamicPagerAdapter;
import it.cysatro.platform.bitonto.avtivities.StaffDetailActivity;
import it.cysatro.platform.bitonto.utils.FileManager;

/** Comune.info (tab 4): the staff list, the person detail and the CV download. */
@RunWith(RobolectricTestRunner.class)
public class StaffTabTest {

	/** files/Bitonto/NAME, where the app keeps its caches and downloaded PDFs. */
	static File appFile(String name) {
		Context app = RuntimeEnvironment.getApplication();
		// The folder name comes from the app_name string resource, not from a literal.
		return new File(app.getFilesDir(), app.getString(R.string.app_name) + "/" + name);
	}

	static void write(String name, String content) {
		File f = appFile(name);
		// The parent is passed with a trailing "/" before the file name.
		new FileManager().writeToFile(content, f.getParent() + "/", f.getName());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static ViewGroup staffRows(MainActivity main) {
		final ViewGroup rows = (ViewGroup) Screens.tab(main, 4).getView().findViewById(R.id.lista_dipendenti);
		// Each caller expects the three people of the served reply; if they are not there within
		// 10 s the assert fails.
		assertTrue(Screens.waitFor(10000, () -> rows.getChildCount() == 3));
		return rows;
	}

	/** Taps row i of the staff tab and starts the detail screen from the Intent it fires. */
	private static StaffDetailActivity openDetail(MainActivity main, int i) {
		staffRows(main).getChildAt(i).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The row click must target the detail activity; the activity is then built by hand from
		// the recorded Intent.
		assertEquals(StaffDetailActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(StaffDetailActivity.class, intent).setup().get();
	}

	@Test
	public void staffTabShowsServicesFourToAPageAndOneRowPerPersonAndPullReloads() {
		MainActivity main = Screens.startMain();
		View tab = Screens.tab(main, 4).getView();
		ViewGroup rows = staffRows(main);
		View row = rows.getChildAt(1);
		assertEquals("Vito Lorusso", text(row, R.id.txt_name_dipendente));
		assertEquals("Dirigente servizi demografici", text(row, R.id.txt_rule_dipendente));
		assertEquals("vito@comune.bitonto.example", text(row, R.id.txt_mail_dipendente));
		ImageView photo = (ImageView) row.findViewById(R.id.img_photo_dipendente);
		// Photos load asynchronously, so this waits for a drawable instead of reading it at once.
		assertTrue(Screens.waitFor(5000, () -> photo.getDrawable() != null));

		assertEquals(View.VISIBLE, tab.findViewById(R.id.service_pager_area).getVisibility());
		ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
		DynamicPagerAdapter pages = (DynamicPagerAdapter) pager.getAdapter();
		// Services are laid out four slots to a page. Page 0 shows its fourth check, and page 1
		// holds the remainder with its second check hidden.
		assertEquals(2, pages.getCount());
		assertEquals("Polizia Locale", text(pages.getView(0), R.id.serv4));
		assertEquals(View.VISIBLE, pages.getView(0).findViewById(R.id.ck_4).getVisibility());
		assertEquals("Servizi Sociali", text(pages.getView(1), R.id.serv1));
		assertEquals(View.INVISIBLE, pages.getView(1).findViewById(R.id.ck_2).getVisibility());

		File cache = appFile("staff_cache/staff.json");
		assertTrue(new FileManager().readFromFile(cache).contains("Maria Saracino"));
		assertTrue(cache.delete());
		// The pull is sent to ScrollView1, the tab's pull-to-refresh view. The rewritten cache and
		// the unchanged row and page counts show that a reload replaces the content instead of
		// adding to it.
		Screens.pull(tab.findViewById(R.id.ScrollView1));
		assertTrue(Screens.waitFor(10000, cache::exists));
		assertEquals(3, rows.getChildCount());
		assertEquals(2, pages.getCount());
		assertFalse(text(tab, R.id.pull_to_refresh_sub_text).isEmpty());
		((CirclePageIndicator) tab.findViewById(R.id.indicator)).setCurrentItem(1);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void rowOpensDetailWithMailAndPhoneRowsInExpandablePanel() {
		MainActivity main = Screens.startMain();
		StaffDetailActivity d = openDetail(main, 1);
		assertEquals("Vito Lorusso", text(d.getWindow().getDecorView(), R.id.name_dipendente));
		assertEquals("Dirigente servizi demografici", text(d.getWindow().getDecorView(), R.id.rule_label));
		assertEquals("Vito Lorusso, dirigente servizi demografici del Comune di Bitonto.",
				text(d.getWindow().getDecorView(), R.id.description));
		ImageView photo = (ImageView) d.findViewById(R.id.detail_photo);
		assertTrue(Screens.waitFor(5000, () -> photo.getDrawable() != null));

		ViewGroup value = (ViewGroup) d.findViewById(R.id.value);
		assertEquals(4, value.getChildCount()); // CV, one mail, two phones
		// Child 1 is the mail row, and its click opens a chooser around an ACTION_SEND of type
		// message/rfc822.
		value.getChildAt(1).findViewById(R.id.txt_contact).performClick();
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("vito@comune.bitonto.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Child 3 is the second phone. Its number goes into a tel: URI with its space kept.
		value.getChildAt(3).findViewById(R.id.txt_contact).performClick();
		Intent dial = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:080 0000112"), dial.getData());

		ImageView handle = (ImageView) d.findViewById(R.id.tasto_di_estensione);
		// The handle toggles its selected state on each tap, expanding and collapsing the panel.
		handle.performClick();
		assertTrue(handle.isSelected());
		handle.performClick();
		assertFalse(handle.isSelected());

		// Exactly three rows (CV, mail, phone): the handle is taken away.
		StaffDetailActivity anna = openDetail(main, 0);
		// Three rows only, so the handle is removed and findViewById finds nothing.
		assertEquals(3, ((ViewGroup) anna.findViewById(R.id.value)).getChildCount());
		assertNull(anna.findViewById(R.id.tasto_di_estensione));
	}

	@Test
	public void cvDownloadsIntoDocsThenOpensInViewerAndOfflineShowsToast() {
		StaffDetailActivity d = openDetail(Screens.startMain(), 1);
		View cv = ((ViewGroup) d.findViewById(R.id.value)).getChildAt(0);
		ViewSwitcher ws = (ViewSwitcher) cv.findViewById(R.id.ViewSwitcher1);
		View check = cv.findViewById(R.id.cecchk_doc);
		File pdf = appFile("staff_cache/Docs/cv_vito_lorusso.pdf");

		NetworkInfo net = Screens.offline();
		// Offline, the tap gives the no-connection toast without starting a download, and the
		// switcher stays on child 0.
		cv.performClick();
		assertEquals("Connessione internet non disponibile...", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ws.getDisplayedChild());
		// Restores the same NetworkInfo object that offline() removed.
		Screens.online(net);

		cv.performClick();
		// While downloading, the switcher shows child 1 with the file name. When the download ends
		// it goes back to child 0 and the check mark appears.
		assertEquals(1, ws.getDisplayedChild());
		assertEquals("cv_vito_lorusso.pdf", text(cv, R.id.titolo_doc_dwn));
		assertTrue(Screens.waitFor(10000, () -> check.getVisibility() == View.VISIBLE));
		assertEquals(0, ws.getDisplayedChild());
		// The whole served document has been written to the Docs folder.
		assertEquals(606, pdf.length());

		// Once the file exists, a tap opens the viewer with a file URI instead of downloading
		// again.
		cv.performClick();
		Intent view = shadowOf(d).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pdf), view.getData());
	}

	@Test
	public void cachedStaffShowsOfflineAndCachedEmptyMarkerShowsEmptyText() {
		// The empty marker together with no network means the tab has only the cache to go on, and
		// it shows the empty text.
		write("staff_cache/staff.json", "lista_vuota");
		Screens.offline();
		View tab = Screens.tab(Screens.startMain(), 4).getView();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.textView1).getVisibility());

		// One person with empty mail and phone lists and no services: one row, no empty text, and
		// the services area gone.
		write("staff_cache/staff.json", "{\"services\":[],\"lawyer_collaborators\":[{\"name\":\"Anna De Palma\","
				+ "\"role\":\"Segretario generale\",\"emails\":[],\"phones\":[],\"description\":\"\","
				+ "\"curriculum_url\":\"/c/missing.png\",\"curriculum_file_size\":\"0\",\"photo_url\":\"\",\"photo_preview_url\":\"\"}]}");
		tab = Screens.tab(Screens.startMain(), 4).getView();
		ViewGroup rows = (ViewGroup) tab.findViewById(R.id.lista_dipendenti);
		assertEquals(1, rows.getChildCount());
		assertEquals("Anna De Palma", text(rows, R.id.txt_name_dipendente));
		assertEquals(View.GONE, tab.findViewById(R.id.textView1).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.service_pager_area).getVisibility());
	}

	@Test
	public void malformedRefreshKeepsRowsOpeningTheirOwnPerson() throws Exception {
		MainActivity main = Screens.startMain();
		staffRows(main);
		// The reply's only person has just a name, so the refresh must fail as a whole. Row 1 must
		// still open the person it showed before.
		VetrinaTabTest.serving("www.staffdirectory.example/api/v1/YOUR_APP_ID/lawyer",
				"{\"services\":[],\"lawyer_collaborators\":[{\"name\":\"Nuovo\"}]}", () -> {
					Screens.pull(Screens.tab(main, 4).getView().findViewById(R.id.ScrollView1));
					assertTrue(Screens.waitFor(10000, () -> "Impossibile contattare il server".equals(ShadowToast.getTextOfLatestToast())));
				});
		StaffDetailActivity d = openDetail(main, 1);
		assertEquals("Vito Lorusso", text(d.getWindow().getDecorView(), R.id.name_dipendente));
	}

	@Test
	public void cvDownloadCancelledOrFailedLeavesDocsEmptyAndServerDownGivesToast() throws Exception {
		MainActivity main = Screens.startMain();
		StaffDetailActivity d = openDetail(main, 1);
		View cv = ((ViewGroup) d.findViewById(R.id.value)).getChildAt(0);
		ViewSwitcher ws = (ViewSwitcher) cv.findViewById(R.id.ViewSwitcher1);
		File pdf = appFile("staff_cache/Docs/cv_vito_lorusso.pdf");
		cv.performClick();
		// Cancelling mid-download sends the switcher back to child 0.
		cv.findViewById(R.id.canc_dwn).performClick();
		assertEquals(0, ws.getDisplayedChild());
		// An always-false condition makes a one-second pause that keeps idling, so a cancelled
		// task that was still running could finish and leave a file.
		Screens.waitFor(1000, () -> false);
		assertFalse(pdf.exists());
		assertEquals(View.GONE, cv.findViewById(R.id.cecchk_doc).getVisibility());

		// With the back-end stopped the download fails: error toast, switcher back to child 0, and
		// no partial file.
		BackendServer.stop();
		cv.performClick();
		assertEquals(1, ws.getDisplayedChild());
		assertTrue(Screens.waitFor(10000, () -> ws.getDisplayedChild() == 0));
		assertEquals("Errore durante il download del documento...riprovare.", ShadowToast.getTextOfLatestToast());
		assertFalse(pdf.exists());

		View tab = Screens.tab(main, 4).getView();
		// A failed pull keeps all three rows.
		Screens.pull(tab.findViewById(R.id.ScrollView1));
		assertTrue(Screens.waitFor(10000,
				() -> "Impossibile contattare il server".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(3, ((ViewGroup) tab.findViewById(R.id.lista_dipendenti)).getChildCount());
	}
}
