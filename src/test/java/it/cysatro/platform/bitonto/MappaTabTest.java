/*
 * Robolectric tests for the third tab of the main activity, driven through real views, the action
 * bar and a local backend. startMappa opens the tab and waits until both downloads are cached as
 * cat.json and sedi.json; most tests then read the venue order through ids. FixedGeocoder replaces
 * Geocoder for the whole class, so address search and reverse lookup always give fixed results.
 * The tests cover the list and its file cache, the map pins and info window, text search, the
 * three sorts, the category popup, the venue detail screen, and failed, offline or malformed
 * refreshes.
 */
package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import it.cysatro.platform.bitonto.avtivities.InfoDetailActivity;
import it.cysatro.platform.bitonto.avtivities.SediDetailActivity;
import it.cysatro.platform.bitonto.models.Sedi;

/** Mappa tab (tab 3): venue list and map, search and sorts, category popup, venue detail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MappaTabTest.FixedGeocoder.class)
public class MappaTabTest {

	/** Geocoder for these tests: any name is found near Piazza Cavour, any point is in Via Repubblica. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		/**
		 * Ignores both the name and the max count and always returns a one-element list. Any typed
		 * address therefore moves the reference point to 41.1105, 16.6890.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Arrays.asList gives a fixed-size list, so the code under test can read it but not
			// add to it.
			return Arrays.asList(address(41.1105, 16.6890, "Piazza Cavour"));
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// The coordinates are kept as given, so reverse lookup never moves the point that the
			// distances are measured from.
			return Arrays.asList(address(lat, lng, "Via Repubblica"));
		}

		/**
		 * Line indexes 0 and 1 are set in order. Both tests that read the address bar expect these
		 * two lines.
		 */
		private static Address address(double lat, double lng, String street) {
			Address a = new Address(Locale.ITALY);
			a.setLatitude(lat);
			a.setLongitude(lng);
			a.setAddressLine(0, street);
			a.setAddressLine(1, "70032 Bitonto BA");
			return a;
		}
	}

	/**
	 * Set by startMappa or directly by a test. ab and the started-activity checks read it, so
	 * every test assigns it before using them.
	 */
	private MainActivity main;

	@Test
	public void listLoadsCategoriesAndVenuesCachesThemAndRefreshes() {
		Fragment f = startMappa();
		// The default order is the server's order. Venues 1 to 4 have categories 1, 2, 3, 1, and
		// the later sorts are worked out from these.
		assertEquals("3,1,2,4", ids(f));
		// Adapter index 1 is the second venue, because the wrapped adapter has no header row.
		View row = adapter(f).getView(1, null, list(f));
		assertEquals("Cattedrale di San Valentino", text(row, R.id.nome_sede));
		assertEquals("Monumenti", text(row, R.id.categoria));
		assertEquals("Piazza Cattedrale, Bitonto", text(row, R.id.indirizzo));
		// With no device location, no distance is shown. The view stays INVISIBLE rather than
		// GONE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.distance).getVisibility());
		final ImageView preview = (ImageView) row.findViewById(R.id.preview);
		// The preview image loads asynchronously, so the test waits for a drawable instead of
		// checking at once.
		assertTrue(Screens.waitFor(10000, () -> preview.getDrawable() != null));
		assertTrue(read(cache("sedi.json")).contains("Torrione Angioino"));
		assertTrue(read(cache("cat.json")).contains("Uffici comunali"));

		// Pull to refresh downloads and writes both again.
		cache("sedi.json").delete();
		// Both cache files are deleted, so their return after the pull proves that the refresh
		// rewrote them both.
		cache("cat.json").delete();
		final PullToRefreshListView ptr = (PullToRefreshListView) f.getView().findViewById(R.id.pullToRefresh_list);
		Screens.pull(ptr);
		// The test also waits for isRefreshing to end, so the ids check below reads the list after
		// the refresh has finished.
		assertTrue(Screens.waitFor(10000, () -> cache("sedi.json").exists() && cache("cat.json").exists()
				&& !ptr.isRefreshing()));
		assertEquals("3,1,2,4", ids(f));

		// The next start shows the cached venues at once, offline too.
		Screens.offline();
		// A fresh activity with no network has only the files on disk. The same order proves that
		// it was read from the cache.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("3,1,2,4", ids(Screens.tab(main, 3)));
	}

	@Test
	public void mapHasOnePinPerVenueAndItsInfoWindowOpensTheDetail() {
		Fragment f = startMappa();
		// The same action bar button toggles between list and map. Its icon shows the view it will
		// switch to next.
		ImageView flip = (ImageView) ab(R.id.show_map_list_btn);
		flip.performClick();
		ViewFlipper vf = (ViewFlipper) f.getView().findViewById(R.id.ViewFlipper1);
		// Child 1 of the flipper is the map and child 0 is the list.
		assertEquals(1, vf.getDisplayedChild());
		assertEquals(R.drawable.nav_show_list_btn, shadowOf(flip.getDrawable()).getCreatedFromResId());
		// One marker per venue: four venues give four markers.
		assertEquals(4, map(f).getMarkers().size());
		// Venues 1 to 4 have categories 1, 2, 3, 1 and these the pin ids 1, 2, 3.
		int[] pins = { R.drawable.sedi_t1_pin_2_mappa, R.drawable.sedi_t1_pin_6_mappa, R.drawable.sedi_t1_pin_1_mappa,
				R.drawable.sedi_t1_pin_2_mappa };
		for (int i = 0; i < pins.length; i++) {
			// Labels are found by their text, which is the venue id, so i + 1 goes from "1" to
			// "4".
			TextView label = label(f, String.valueOf(i + 1));
			assertEquals(pins[i], shadowOf(label.getCompoundDrawables()[0]).getCreatedFromResId());
		}

		label(f, "1").performClick();
		// In the map fragment's view, child 0 holds the pin labels and child 1, when present, is
		// the open info window.
		ViewGroup frame = (ViewGroup) mapFragment(f).getView();
		View window = frame.getChildAt(1);
		assertEquals("Cattedrale di San Valentino", text(window, R.id.txt_title));
		// The category name is shown in parentheses in the info window, but without them in the
		// list row.
		assertEquals("(Monumenti)", text(window, R.id.txt_category_name));
		assertEquals("Piazza Cattedrale, Bitonto", text(window, R.id.address));
		final ImageView preview = (ImageView) window.findViewById(R.id.preview);
		assertTrue(Screens.waitFor(10000, () -> preview.getDrawable() != null));
		// The window is looked up again after the image has loaded, so the click goes to the view
		// that is child 1 now.
		window = frame.getChildAt(1);
		window.performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(SediDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail receives the whole Sedi object as the serializable extra "sede_item".
		assertEquals("1", ((Sedi) detail.getSerializableExtra("sede_item")).getId());

		// A second tap on the same pin closes its window; the button flips back to the list.
		label(f, "1").performClick();
		// Only the label container is left, so the info window has been removed from the frame.
		assertEquals(1, frame.getChildCount());
		flip.performClick();
		assertEquals(0, vf.getDisplayedChild());
		assertEquals(R.drawable.nav_show_map_btn, shadowOf(flip.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void searchBarFiltersByTextAndSortsByCategoryNameAndDistance() {
		// The location must be set before the tab starts, so that the localizzati button finds a
		// last known position.
		putDeviceAt(41.1070, 16.6935);
		Fragment f = startMappa();
		View bar = f.getView().findViewById(R.id.include1);
		ab(R.id.filtra_btn).performClick();
		// The filter button shows the search bar that holds the text field, the sort buttons and
		// the address field.
		assertEquals(View.VISIBLE, bar.getVisibility());

		EditText text = (EditText) bar.findViewById(R.id.text_bar);
		// Matching ignores case and also checks the category name. "monum" finds the Monumenti
		// venues 1 and 4, and "CAVOUR" finds venue 4 by its address.
		String[][] searches = { { "monum", "1,4" }, { "cattedrale", "1" }, { "CAVOUR", "4" } };
		for (String[] s : searches) {
			text.setText(s[0]);
			// The filter can apply asynchronously, so each search waits up to 5 seconds for the
			// expected ids.
			assertTrue(s[0], waitForIds(f, s[1]));
			// Clearing the text must bring back the full list in the default order before the next
			// search.
			bar.findViewById(R.id.reset_txt_form).performClick();
			assertEquals("", text.getText().toString());
			assertTrue(waitForIds(f, "3,1,2,4"));
		}

		bar.findViewById(R.id.tipo_btn).performClick();
		// Sorting by category groups venues by categories 1, 2, 3, 1, giving 1 and 4 (category 1),
		// then 2, then 3.
		assertEquals("1,4,2,3", ids(f));
		bar.findViewById(R.id.nome_btn).performClick();
		assertEquals("1,2,4,3", ids(f));

		EditText address = (EditText) bar.findViewById(R.id.address_bar);
		bar.findViewById(R.id.localizzati_btn).performClick();
		// The sort now goes from the device at 41.1070, 16.6935, nearest first. The reverse lookup
		// fills the address field.
		assertEquals("2,3,1,4", ids(f));
		assertEquals("Via Repubblica, 70032 Bitonto BA", address.getText().toString());
		TextView km = (TextView) adapter(f).getView(0, null, list(f)).findViewById(R.id.distance);
		assertEquals(View.VISIBLE, km.getVisibility());
		// The nearest venue is between 0.10 and 0.19 km away. The text is a number with two
		// decimals followed by " Km".
		assertTrue(km.getText().toString(), km.getText().toString().matches("0\\.1\\d Km"));

		address.setText("piazza cavour");
		address.requestFocus();
		// Robolectric needs the current focus set by hand for the Enter key to reach the address
		// field as a key event on the activity.
		shadowOf(main).setCurrentFocus(address);
		address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// FixedGeocoder puts any typed name at 41.1105, 16.6890. Venue 4, the one found by
		// "CAVOUR", comes first, and the rest follow by distance from that point.
		assertEquals("4,1,3,2", ids(f));
		// After the lookup, the field is rewritten with the geocoded address lines, not the user's
		// lowercase text.
		assertEquals("Piazza Cavour, 70032 Bitonto BA", address.getText().toString());
	}

	@Test
	public void categoryPopupSelectsSeveralCategoriesForListAndMap() {
		Fragment f = startMappa();
		// The map is shown first, so the marker counts below reflect the popup's filter on the map
		// too.
		ab(R.id.show_map_list_btn).performClick();
		ab(R.id.img_btn_filter_sedi).performClick();
		PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup content is a ScrollView holding one LinearLayout. Each row is a ViewGroup
		// whose last child is the name TextView.
		LinearLayout rows = (LinearLayout) ((ScrollView) popup.getContentView()).getChildAt(0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			names.add(((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
		}
		// Row 0 is the "all venues" entry, followed by the categories in the order shown.
		assertEquals(Arrays.asList("TUTTE LE SEDI", "Monumenti", "Musei", "Uffici comunali"), names);

		rows.getChildAt(1).performClick();
		// Row 1, Monumenti, keeps venues 1 and 4. The selections add up, they do not replace each
		// other.
		assertEquals("1,4", ids(f));
		assertEquals(2, map(f).getMarkers().size());
		rows.getChildAt(3).performClick();
		// Adding row 3, Uffici comunali, brings in venue 3 without reordering the ones already
		// kept, so the order is "1,4,3".
		assertEquals("1,4,3", ids(f));
		assertEquals(3, map(f).getMarkers().size());
		rows.getChildAt(0).performClick();
		// Row 0 clears the category selection and brings back all four venues and pins.
		assertEquals("3,1,2,4", ids(f));
		assertEquals(4, map(f).getMarkers().size());
	}

	@Test
	public void venueDetailShowsContactsNotesMapRouteAndExpand() {
		putDeviceAt(41.1070, 16.6935);
		Fragment f = startMappa();
		// Position 2 skips the pull-to-refresh header at position 0, so it is the second venue,
		// venue 1.
		list(f).performItemClick(null, 2, 0);
		final Activity d = Robolectric.buildActivity(SediDetailActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertEquals("Cattedrale di San Valentino", text(d, R.id.title));
		assertEquals("Monumenti", text(d, R.id.title_category));
		assertTrue(text(d, R.id.descrizione).startsWith("Cattedrale romanica"));
		assertEquals("Piazza Cattedrale, Bitonto", text(d, R.id.textView1));
		assertTrue(Screens.waitFor(10000, () -> ((ImageView) d.findViewById(R.id.photo)).getDrawable() != null
				&& ((ImageView) d.findViewById(R.id.icon_category)).getDrawable() != null));

		ViewGroup contacts = (ViewGroup) d.findViewById(R.id.contacs_list);
		assertEquals(2, contacts.getChildCount());
		contacts.getChildAt(0).findViewById(R.id.contacts_row_container).performClick();
		// The mail row starts a chooser, and the ACTION_SEND intent is read from its EXTRA_INTENT.
		Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "cattedrale@bitonto.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		contacts.getChildAt(1).findViewById(R.id.contacts_row_container).performClick();
		Intent dial = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The phone number goes into a tel: URI as it is, including the space.
		assertEquals("tel:080 0000011", dial.getData().toString());
		ViewGroup notes = (ViewGroup) d.findViewById(R.id.notes_list);
		// There are two note rows, and the note under test is at index 1.
		assertEquals(2, notes.getChildCount());
		assertEquals("Chiusa durante le funzioni", text(notes.getChildAt(1), R.id.nota));

		final GoogleMap map = ((SupportMapFragment) ((SediDetailActivity) d).getSupportFragmentManager()
				.findFragmentById(R.id.emergenze_map)).getMap();
		assertEquals(1, map.getMarkers().size());
		assertEquals(41.1093, map.getMarkers().get(0).getPosition().latitude, 1e-4);
		// With location granted, the map's own location layer reports the device position set by
		// putDeviceAt.
		assertEquals(41.1070, map.getMyLocation().getLatitude(), 1e-9);

		d.findViewById(R.id.percorso_btn).performClick();
		// The route is computed asynchronously. One polyline and the completion toast show that it
		// finished.
		assertTrue(Screens.waitFor(10000, () -> map.getPolylines().size() == 1));
		assertEquals("Calcolo del percorso terminato", ShadowToast.getTextOfLatestToast());

		d.findViewById(R.id.expand_btn).performClick();
		Intent expand = shadowOf(d).getNextStartedActivity();
		assertEquals(InfoDetailActivity.class.getName(), expand.getComponent().getClassName());
		// The expanded map receives coordinates as floats, so they are compared with a 1e-4
		// tolerance.
		assertEquals(41.1093f, expand.getFloatExtra("azienda_lat", 0), 1e-4);
		assertEquals(16.6906f, expand.getFloatExtra("azienda_lng", 0), 1e-4);
		assertEquals("Cattedrale di San Valentino", expand.getStringExtra("azienda_name"));
		assertEquals("Piazza Cattedrale, Bitonto", expand.getStringExtra("azienda_address"));
	}

	@Test
	public void cachedEmptyListMarkerShowsNoVenuesAndKeepsThePopupShut() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		for (String name : new String[] { "cat.json", "sedi.json" }) {
			File file = new File(app.getFilesDir(), "Bitonto/sedi_cache/" + name);
			// The cache directory may not exist in a fresh test environment, so it is created
			// first.
			file.getParentFile().mkdirs();
			try (FileWriter w = new FileWriter(file)) {
				w.write("lista_vuota");
			}
		}
		// Offline mode keeps a download from replacing the marker.
		Screens.offline();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment f = Screens.tab(main, 3);
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.no_elem).getVisibility());
		ab(R.id.img_btn_filter_sedi).performClick();
		// With no categories the filter button is not selected and no popup is created at all.
		// getLatestPopupWindow stays null.
		assertFalse(ab(R.id.img_btn_filter_sedi).isSelected());
		assertNull(shadowOf((Application) app).getLatestPopupWindow());
	}

	@Test
	public void failedRefreshKeepsTheListAndOfflineRefreshOnlyStops() throws Exception {
		Fragment f = startMappa();
		final PullToRefreshListView ptr = (PullToRefreshListView) f.getView().findViewById(R.id.pullToRefresh_list);
		// With the server stopped, the pull starts a request that fails instead of one that is
		// refused at once.
		BackendServer.stop();
		Screens.pull(ptr);
		// The online pull shows the refreshing state right away and clears it only after the
		// failure.
		assertTrue(ptr.isRefreshing());
		assertTrue(Screens.waitFor(10000, () -> !ptr.isRefreshing()));
		assertEquals("Impossibile contattare il server", ShadowToast.getTextOfLatestToast());
		assertEquals("3,1,2,4", ids(f));
		// After a failed refresh the category filter button stays visible and the earlier venues
		// are kept.
		assertEquals(View.VISIBLE, ab(R.id.img_btn_filter_sedi).getVisibility());

		Screens.offline();
		// The toast history is cleared, so the null below proves that the offline pull showed no
		// toast of its own.
		ShadowToast.reset();
		Screens.pull(ptr);
		// The offline pull stops at once and never enters the refreshing state.
		assertFalse(ptr.isRefreshing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailWithoutPositionCentresOnTheVenueAndHasNoRoute() {
		Fragment f = startMappa();
		// Position 1, after the header, is the first venue in the default order, venue 3.
		list(f).performItemClick(null, 1, 0);
		Activity d = Robolectric.buildActivity(SediDetailActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		GoogleMap map = ((SupportMapFragment) ((SediDetailActivity) d).getSupportFragmentManager()
				.findFragmentById(R.id.emergenze_map)).getMap();
		// With no device location, the camera centres on the venue itself at zoom 8.5.
		assertEquals(8.5f, map.getCameraPosition().zoom, 0);
		assertEquals(41.1087, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals("Ufficio Relazioni con il Pubblico", text(d, R.id.title));
		assertEquals(0, ((ViewGroup) d.findViewById(R.id.notes_list)).getChildCount());

		d.findViewById(R.id.percorso_btn).performClick();
		// Without a device position the route button only toasts that routing is not available.
		assertEquals("La funzionalità 'Calcolo del percorso' non è disponibile", ShadowToast.getTextOfLatestToast());
		Screens.offline();
		ShadowToast.reset();
		d.findViewById(R.id.percorso_btn).performClick();
		// Pending tasks are run before the check, so any late work after the offline click would
		// show up here.
		Screens.idle();
		assertEquals("La funzionalità 'Calcolo del percorso' non è disponibile", ShadowToast.getTextOfLatestToast());
		assertEquals(0, map.getPolylines().size());
	}

	@Test
	public void malformedRefreshKeepsTheShownVenues() throws Exception {
		Fragment f = startMappa();
		// The venues reply is replaced by one item with only an id. The refresh must fail with the
		// server toast.
		VetrinaTabTest.serving("www.cityguide.example/api/v1/APP_ID_PLACEHOLDER/venues", "[{\"id\":\"9\"}]", () -> {
			Screens.pull(f.getView().findViewById(R.id.pullToRefresh_list));
			assertTrue(Screens.waitFor(10000, () -> "Impossibile contattare il server".equals(ShadowToast.getTextOfLatestToast())));
		});
		// The rejected reply leaves the four venues already shown.
		assertEquals("3,1,2,4", ids(f));
	}

	@Test
	public void infoWindowShowsAddressAgainAfterAVenueWithout() throws Exception {
		// The server's real venues reply is read from disk, so only the address of venue 1 is
		// blanked and everything else stays the same.
		String venues = read(new File("stubs/data/www.cityguide.example/api/v1/APP_ID_PLACEHOLDER/venues"));
		VetrinaTabTest.serving("www.cityguide.example/api/v1/APP_ID_PLACEHOLDER/venues",
				venues.replace("\"Piazza Cattedrale, Bitonto\"", "\"\""), () -> {
					Fragment f = startMappa();
					ab(R.id.show_map_list_btn).performClick();
					ViewGroup frame = (ViewGroup) mapFragment(f).getView();
					label(f, "1").performClick();
					// A blank address hides the address view of the info window.
					assertEquals(View.INVISIBLE, frame.getChildAt(1).findViewById(R.id.address).getVisibility());
					label(f, "3").performClick();
					// The next window, for venue 3, must show its address again, which checks that
					// the hidden state is not carried over.
					assertEquals(View.VISIBLE, frame.getChildAt(1).findViewById(R.id.address).getVisibility());
				});
	}

	// Starts the app, opens tab 3 and waits until both downloads have been cached.
	private Fragment startMappa() {
		main = Screens.startMain();
		Fragment f = Screens.tab(main, 3);
		// The test waits up to 15 seconds. The tests only start after both downloads have been
		// written to disk.
		assertTrue(Screens.waitFor(15000, () -> cache("cat.json").exists() && cache("sedi.json").exists()));
		return f;
	}

	private View ab(int id) {
		// The buttons live in the action bar's custom view, not in the fragment.
		return main.getSupportActionBar().getCustomView().findViewById(id);
	}

	private static ListView list(Fragment f) {
		return ((PullToRefreshListView) f.getView().findViewById(R.id.pullToRefresh_list)).getRefreshableView();
	}

	private static ListAdapter adapter(Fragment f) {
		// The pull-to-refresh list wraps the adapter in a HeaderViewListAdapter. Unwrapping it
		// makes index 0 the first venue.
		return ((HeaderViewListAdapter) list(f).getAdapter()).getWrappedAdapter();
	}

	// The venue ids in the order the list shows them.
	private static String ids(Fragment f) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter(f).getCount(); i++) {
			// The first id has no leading comma, so four venues give "3,1,2,4".
			sb.append(i == 0 ? "" : ",").append(((Sedi) adapter(f).getItem(i)).getId());
		}
		return sb.toString();
	}

	private static boolean waitForIds(final Fragment f, final String ids) {
		// Compares the whole string, so order and count must both match.
		return Screens.waitFor(5000, () -> ids.equals(ids(f)));
	}

	private static SupportMapFragment mapFragment(Fragment f) {
		// The map is a child fragment of the tab, so it is looked up in the tab's child manager.
		return (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.full_sedi_map);
	}

	private static GoogleMap map(Fragment f) {
		return mapFragment(f).getMap();
	}

	// The map's clickable label of the venue with that id.
	private static TextView label(Fragment f, String id) {
		ViewGroup labels = (ViewGroup) ((ViewGroup) mapFragment(f).getView()).getChildAt(0);
		for (int i = 0; i < labels.getChildCount(); i++) {
			TextView label = (TextView) labels.getChildAt(i);
			if (label.getText().toString().equals(id)) {
				return label;
			}
		}
		// Throwing makes a missing pin fail the test here and not later as a null.
		throw new AssertionError("no pin " + id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static File cache(String name) {
		// The same path under the app files directory that the tab writes its venue and category
		// caches to.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bitonto/sedi_cache/" + name);
	}

	private static String read(File file) {
		try {
			// Checked IOException is wrapped as an AssertionError, so the helper can be called
			// inside lambdas.
			return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static void putDeviceAt(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted before the fix is set.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		// The fix gets the current time instead of the default of 0, the epoch.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}
}
