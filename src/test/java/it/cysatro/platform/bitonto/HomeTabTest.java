/*
 * Tests the Home tab of MainActivity and the full-screen InfoDetailActivity map under Robolectric,
 * driving both through their real views and checking text, started intents, map markers, polylines
 * and toasts. Network state is switched through the ConnectivityManager shadow, device position
 * through the LocationManager shadow, and address lookups through PiazzaGeocoder, which the
 * class-level @Config installs. The info card and routes arrive asynchronously, so results are
 * polled with Screens.waitFor rather than read at once. The app's cache file is compared byte for
 * byte with the response stored at SHOPS.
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
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import it.cysatro.platform.bitonto.avtivities.InfoDetailActivity;

/** Tab 0 "Home" (InfoActivity) and its full-screen map (InfoDetailActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTabTest.PiazzaGeocoder.class)
public class HomeTabTest {

	/**
	 * Path of the stored shops response. Tests read it directly, either to compare it with the
	 * app's cache file or to build an edited cache.
	 */
	static final String SHOPS = "stubs/data/www.platform.example/api/v1/YOUR_APP_ID/shops";
	/**
	 * The f suffix gives float values widened to double, matching the float extras the expand
	 * intent carries; assertNear's 1e-4 tolerance absorbs the widening difference.
	 */
	static final double HALL_LAT = 41.1087f, HALL_LNG = 16.6912f;
	/**
	 * Device position, far enough from the hall that the route's first point, last point and
	 * camera midpoint can each be told apart.
	 */
	static final double BARI_LAT = 41.1171, BARI_LNG = 16.8719;
	/**
	 * Toast expected whenever a route cannot be requested, whether because there is no position or
	 * because the device is offline.
	 */
	static final String UNAVAILABLE = "La funzionalità 'Calcolo del percorso' non è disponibile";

	// ---- one test per job ----

	@Test
	public void infoCardShowsDefaultsThenServerDataAndCachesItForTheNextStart() throws Exception {
		// Only builds the path. The offline first start must not create the file.
		File cache = cacheFile();
		// With no network and no cache, the first start can only show the card's built-in values.
		setOnline(false);
		View first = home(Screens.startMain()).getView();
		assertEquals("Palazzo di Città", text(first, R.id.title_txt));
		assertEquals("Bitonto - Corso Vittorio Emanuele II, 41 - 70032 - BA", text(first, R.id.direzione_txt));
		assertEquals("Lunedì - Venerdì\n9:00 - 12:00 / 16:00 - 18:00 (martedì e giovedì)", text(first, R.id.orologio_txt));
		assertFalse(cache.exists());

		// The second start loads the server card in the background, so the new title and the
		// written cache are polled together before anything else is read.
		setOnline(true);
		final View second = home(Screens.startMain()).getView();
		assertTrue(Screens.waitFor(10000, () -> "Comune di Bitonto".equals(text(second, R.id.title_txt)) && cache.exists()));
		assertEquals("Bitonto - Corso Vittorio Emanuele II, 41 - 70032-BA", text(second, R.id.direzione_txt));
		assertEquals("Lunedì - Venerdì\n09:00 - 13:0016:00 - 18:00", text(second, R.id.orologio_txt));
		assertTrue(text(second, R.id.descrizione).startsWith("Bitonto, la città degli ulivi"));
		// cover.png is 120 px wide (the bundled default 160), logo.png 64 px
		assertTrue(Screens.waitFor(10000, () -> bitmapWidth(second, R.id.img_info_cover) == 120 && bitmapWidth(second, R.id.logo_space) == 64));
		// The cache must hold exactly the served bytes, not a re-serialised form of them.
		assertEquals(read(new File(SHOPS)), read(cache));

		// The third start is offline, so the server values it shows immediately, with no waiting,
		// must come from the cache written by the second start.
		setOnline(false);
		View third = home(Screens.startMain()).getView();
		assertEquals("Comune di Bitonto", text(third, R.id.title_txt));
		assertEquals("Bitonto - Corso Vittorio Emanuele II, 41 - 70032-BA", text(third, R.id.direzione_txt));
	}

	@Test
	public void contactRowsDialMailOpenLinksAndTheAddressRowScrollsToTheMap() {
		MainActivity main = Screens.startMain();
		// loaded waits for the server card, so every row carries server values before it is
		// tapped.
		View v = loaded(home(main));
		// tap stores the started intent in lastIntent, so the next line checks the action of this
		// same dial intent.
		assertEquals("tel:080 0000001", tap(main, v, R.id.phone_area).getDataString());
		assertEquals(Intent.ACTION_DIAL, lastIntent.getAction());

		// Mail opens a chooser. The ACTION_SEND intent it wraps is read back from EXTRA_INTENT.
		Intent chooser = tap(main, v, R.id.mail_area);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Invia email con :", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("urp@comune.bitonto.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		assertEquals("https://www.facebook.example/comunedibitonto", tap(main, v, R.id.fb_area).getDataString());
		assertEquals("https://twitter.example/comunebitonto", tap(main, v, R.id.twitter_area).getDataString());
		assertEquals("http://www.comune.bitonto.example", tap(main, v, R.id.site_area).getDataString());
		// At this point lastIntent is the intent started by the site row.
		assertEquals(Intent.ACTION_VIEW, lastIntent.getAction());

		ScrollView scroll = (ScrollView) v.findViewById(R.id.scrollView1);
		assertEquals(0, scroll.getScrollY());
		// Idling the main looper for a second lets the posted scroll run. computeScroll then
		// advances the scroller before scrollY is read.
		v.findViewById(R.id.direzione_area).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		scroll.computeScroll();
		// The target offset is the map container's Y inside the scroll content, truncated to int.
		assertEquals((int) v.findViewById(R.id.map_container).getY(), scroll.getScrollY());
	}

	@Test
	public void mapGetsTheTownHallAndThePositionAndTheCarButtonDrawsTheRoute() {
		// Set before the activity starts, as the GPS provider's last known location.
		devicePosition(BARI_LAT, BARI_LNG);
		Fragment home = home(Screens.startMain());
		View v = loaded(home);
		final GoogleMap map = map(home);
		Marker hall = map.getMarkers().get(0);
		// Exactly one marker exists, the hall. The device position appears only as my-location.
		assertEquals(1, map.getMarkers().size());
		assertEquals("Comune di Bitonto", hall.getTitle());
		assertEquals("Corso Vittorio Emanuele II, 41", hall.getSnippet());
		assertNear(HALL_LAT, HALL_LNG, hall.getPosition());
		assertNear(BARI_LAT, BARI_LNG, myLocation(map));

		v.findViewById(R.id.percorso_btn).performClick();
		// The start toast appears at once on click. The polyline arrives later, so it is polled.
		assertEquals("Calcolo del percorso avviato", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.waitFor(10000, () -> map.getPolylines().size() == 1));
		assertEquals("Calcolo del percorso terminato", ShadowToast.getTextOfLatestToast());
		Polyline route = map.getPolylines().get(0);
		assertEquals(home.getResources().getColor(R.color.polyline), route.getColor());
		// The route runs from the device (first point) to the hall (last point).
		assertNear(BARI_LAT, BARI_LNG, route.getPoints().get(0));
		assertNear(HALL_LAT, HALL_LNG, route.getPoints().get(route.getPoints().size() - 1));
		// The camera centres on the midpoint, (41.1171 + 41.1087) / 2 = 41.1129 and (16.8719 +
		// 16.6912) / 2 = 16.78155.
		assertNear((BARI_LAT + HALL_LAT) / 2, (BARI_LNG + HALL_LNG) / 2, map.getCameraPosition().target);
	}

	@Test
	public void expandOpensTheDetailMapWhereTheStartIsLocatedTypedRoutedAndCleared() {
		devicePosition(BARI_LAT, BARI_LNG);
		MainActivity main = Screens.startMain();
		// The captured expand intent is reused below to build the detail activity with the same
		// extras.
		Intent expand = tap(main, loaded(home(main)), R.id.expand_btn);
		assertEquals(InfoDetailActivity.class.getName(), expand.getComponent().getClassName());
		// Exact comparison with delta 0 works because the extra holds the same float value.
		assertEquals(41.1087f, expand.getFloatExtra("azienda_lat", 0), 0);
		assertEquals(16.6912f, expand.getFloatExtra("azienda_lng", 0), 0);
		assertEquals("Comune di Bitonto", expand.getStringExtra("azienda_name"));
		assertEquals("Corso Vittorio Emanuele II, 41 - 70032 Bitonto", expand.getStringExtra("azienda_address"));

		InfoDetailActivity detail = Robolectric.buildActivity(InfoDetailActivity.class, expand).setup().get();
		final GoogleMap map = detailMap(detail);
		assertEquals("Comune di Bitonto", map.getMarkers().get(0).getTitle());
		assertEquals("Corso Vittorio Emanuele II, 41 - 70032 Bitonto", map.getMarkers().get(0).getSnippet());
		EditText bar = (EditText) detail.findViewById(R.id.address_bar);
		// The bar opens with the current-position label while my-location is the device.
		assertEquals("Posizione Corrente", bar.getText().toString());
		assertNear(BARI_LAT, BARI_LNG, myLocation(map));

		// Focus is set on the view and recorded in the activity shadow, so the activity reports
		// the bar as focused when the key event arrives.
		bar.requestFocus();
		shadowOf(detail).setCurrentFocus(bar);
		bar.setText("piazza cavour");
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter geocodes the typed text. The bar takes the returned address line and my-location
		// moves to the returned coordinates.
		assertEquals("Piazza Cavour, 70032 Bitonto BA", bar.getText().toString());
		assertNear(41.1096, 16.6889, myLocation(map));

		detail.findViewById(R.id.map_route).performClick();
		assertEquals("Calcolo del percorso avviato", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.waitFor(10000, () -> map.getPolylines().size() == 1));
		// The route now starts at the typed place instead of the device.
		assertNear(41.1096, 16.6889, map.getPolylines().get(0).getPoints().get(0));

		// Locating again restores the device position and the label, and removes the existing
		// route.
		detail.findViewById(R.id.map_localizza).performClick();
		assertEquals("Posizione Corrente", bar.getText().toString());
		assertNear(BARI_LAT, BARI_LNG, myLocation(map));
		assertEquals(0, map.getPolylines().size());

		View reset = detail.findViewById(R.id.reset_form);
		// The reset control starts hidden. After text is typed and reset is clicked, the bar is
		// empty and the control is hidden again.
		assertEquals(View.GONE, reset.getVisibility());
		bar.setText("via");
		reset.performClick();
		assertEquals("", bar.getText().toString());
		assertEquals(View.GONE, reset.getVisibility());

		// Collapse finishes the activity. A fresh instance then checks that Back finishes too.
		detail.findViewById(R.id.map_collapse).performClick();
		assertTrue(detail.isFinishing());
		InfoDetailActivity again = Robolectric.buildActivity(InfoDetailActivity.class, expand).setup().get();
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	// ---- rules and error paths ----

	@Test
	public void emptyCachedValuesHideRowsAFailedLoadKeepsTheCacheAndTheNextResumeRefills() throws Exception {
		File cache = cacheFile();
		cache.getParentFile().mkdirs();
		// The phone and one social link are blanked and the title is changed, so values read from
		// the cache can be told apart from server values.
		String cached = read(new File(SHOPS)).replace("\"080 0000001\"", "\"\"")
				.replace("\"https://twitter.example/comunebitonto\"", "\"\"").replace("Comune di Bitonto", "Comune (copia)");
		Files.write(cache.toPath(), cached.getBytes(StandardCharsets.UTF_8));
		// The backend is brought up and then stopped, so the startup load fails.
		BackendServer.ensureRunning();
		BackendServer.stop();

		// The controller is kept so the same activity can be paused and resumed later.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		View v = home(c.get()).getView();
		// A failed load changes nothing that could be polled, so every queued task is run to
		// completion before the checks.
		drainTasks();
		assertEquals("Comune (copia)", text(v, R.id.title_txt));
		// Rows whose cached value is empty are hidden, while the other rows stay visible.
		assertEquals(View.GONE, v.findViewById(R.id.phone_area).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.twitter_area).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.fb_area).getVisibility());
		// A failed load leaves the cache file untouched.
		assertEquals(cached, read(cache));

		BackendServer.ensureRunning();
		// Resuming starts a new load, which now reaches the server.
		c.pause().resume();
		assertTrue(Screens.waitFor(10000, () -> "Comune di Bitonto".equals(text(v, R.id.title_txt))));
		assertEquals(View.VISIBLE, v.findViewById(R.id.phone_area).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.twitter_area).getVisibility());
		assertEquals("080 0000001", text(v, R.id.txt_phone));
		// The cache rewrite is polled separately from the on-screen update.
		assertTrue(Screens.waitFor(5000, () -> read(cache).contains("\"080 0000001\"")));
	}

	@Test
	public void withoutAPositionTheMapCentresOnTheHallAndRouteFailuresToast() throws Exception {
		BackendServer.ensureRunning();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Fragment home = home(c.get());
		View v = loaded(home);
		final GoogleMap map = map(home);
		// No position was set, so the map has no my-location.
		assertNull(map.getMyLocation());
		// Without a position, the camera centres on the hall at zoom 8.5.
		assertEquals(8.5f, map.getCameraPosition().zoom, 0);
		assertNear(HALL_LAT, HALL_LNG, map.getCameraPosition().target);
		v.findViewById(R.id.percorso_btn).performClick();
		assertEquals(UNAVAILABLE, ShadowToast.getTextOfLatestToast());

		devicePosition(BARI_LAT, BARI_LNG);
		// Pause and resume let the map pick up the position set just above.
		c.pause().resume();
		assertTrue(Screens.waitFor(10000, () -> map.getMyLocation() != null));
		assertNear(BARI_LAT, BARI_LNG, myLocation(map));

		// Even with a known position, being offline gives the same unavailable toast.
		setOnline(false);
		v.findViewById(R.id.percorso_btn).performClick();
		assertEquals(UNAVAILABLE, ShadowToast.getTextOfLatestToast());

		setOnline(true);
		// Online but with the backend stopped, the request starts and then ends in a failure toast
		// with no polyline.
		BackendServer.stop();
		v.findViewById(R.id.percorso_btn).performClick();
		assertEquals("Calcolo del percorso avviato", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.waitFor(10000, () -> "Percorso non calcolato".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, map.getPolylines().size());
	}

	@Test
	public void detailAddressBarKeepsTheStartWhenNothingIsFoundAndTellsWhenOffline() {
		devicePosition(BARI_LAT, BARI_LNG);
		MainActivity main = Screens.startMain();
		Intent expand = tap(main, loaded(home(main)), R.id.expand_btn);
		InfoDetailActivity detail = Robolectric.buildActivity(InfoDetailActivity.class, expand).setup().get();
		GoogleMap map = detailMap(detail);
		EditText bar = (EditText) detail.findViewById(R.id.address_bar);
		bar.requestFocus();
		shadowOf(detail).setCurrentFocus(bar);
		// The lookup finds nothing for text without "cavour", so the bar text and my-location stay
		// unchanged.
		bar.setText("via che non esiste");
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("via che non esiste", bar.getText().toString());
		assertNear(BARI_LAT, BARI_LNG, myLocation(map));

		setOnline(false);
		// When offline, Enter replaces the text with a notice and shows the reset control.
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Indirizzo non disponibile", bar.getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.reset_form).getVisibility());
		detail.findViewById(R.id.map_route).performClick();
		assertEquals(UNAVAILABLE, ShadowToast.getTextOfLatestToast());
		// Tapping the bar clears it without moving my-location.
		bar.performClick();
		assertEquals("", bar.getText().toString());
		assertNear(BARI_LAT, BARI_LNG, myLocation(map));
	}

	@Test
	public void detailWithoutCoordinatesPlacesNoMarkerAndStillTakesAnAddress() {
		// The intent carries only a name and no coordinate extras.
		Intent i = new Intent(ctx(), InfoDetailActivity.class).putExtra("azienda_name", "Comune di Bitonto");
		InfoDetailActivity detail = Robolectric.buildActivity(InfoDetailActivity.class, i).setup().get();
		GoogleMap map = detailMap(detail);
		assertEquals(0, map.getMarkers().size());
		EditText bar = (EditText) detail.findViewById(R.id.address_bar);
		bar.requestFocus();
		shadowOf(detail).setCurrentFocus(bar);
		bar.setText("piazza cavour");
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Even without the hall marker, a found address still moves my-location.
		assertNear(41.1096, 16.6889, myLocation(map));
	}

	// ---- helpers ----

	/** Geocoder stand-in that knows one place: Piazza Cavour in Bitonto. */
	@Implements(Geocoder.class)
	public static class PiazzaGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Matches any name containing "cavour", lowercased with Italian rules. Anything else
			// returns an empty list, which the app treats as no match. max is not used.
			if (!name.toLowerCase(Locale.ITALY).contains("cavour")) {
				return Collections.emptyList();
			}
			Address a = new Address(Locale.ITALY);
			a.setAddressLine(0, "Piazza Cavour, 70032 Bitonto BA");
			a.setLatitude(41.1096);
			a.setLongitude(16.6889);
			return Collections.singletonList(a);
		}
	}

	/**
	 * Set by tap, so a test can check the most recent started intent again without tapping a
	 * second time.
	 */
	private Intent lastIntent;

	private Intent tap(MainActivity main, View v, int id) {
		v.findViewById(id).performClick();
		// getNextStartedActivity takes the next queued intent off the queue, so each tap returns
		// what its own click started, or null if nothing was started.
		lastIntent = shadowOf(main).getNextStartedActivity();
		return lastIntent;
	}

	private static Context ctx() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	private static Fragment home(MainActivity main) {
		// Position 0 of the pager is Home.
		return Screens.tab(main, 0);
	}

	/** The Home view once the server's card has arrived. */
	private static View loaded(Fragment home) {
		final View v = home.getView();
		// The title switching to the server value marks the card as loaded.
		assertTrue(Screens.waitFor(10000, () -> "Comune di Bitonto".equals(text(v, R.id.title_txt))));
		return v;
	}

	private static GoogleMap map(Fragment home) {
		// The Home map is a child fragment of the tab, unlike the detail map, which the activity's
		// own manager holds.
		return ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.emergenze_map)).getMap();
	}

	private static GoogleMap detailMap(InfoDetailActivity detail) {
		return ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.full_map)).getMap();
	}

	private static LatLng myLocation(GoogleMap map) {
		return new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int bitmapWidth(View v, int id) {
		Object d = ((ImageView) v.findViewById(id)).getDrawable();
		// Returns 0 when there is no bitmap drawable, so a waitFor on the width keeps polling
		// until the loaded image is set.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static File cacheFile() {
		return new File(ctx().getFilesDir(), "Bitonto/info_cache/info.json");
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// An unreadable or missing file gives null, which compares unequal to any content.
			return null;
		}
	}

	private static void assertNear(double lat, double lng, LatLng p) {
		// Each axis may differ by up to 1e-4 degrees.
		assertEquals(lat, p.latitude, 1e-4);
		assertEquals(lng, p.longitude, 1e-4);
	}

	/**
	 * The active network captured on first use, so going online later puts the same NetworkInfo
	 * back.
	 */
	private NetworkInfo network;

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			// Captured only while it is still null, so a later call after going offline cannot
			// capture a null network.
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	private static void devicePosition(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
		// Stored as the GPS provider's last known location, which the app reads when it starts or
		// resumes.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Waits until every AsyncTask queued so far has run, then runs their results on the main looper. */
	private static void drainTasks() {
		final AtomicBoolean done = new AtomicBoolean();
		// This works because the serial executor runs one task at a time in submission order, so
		// the flag is set only after every earlier task has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		assertTrue(Screens.waitFor(20000, done::get));
		Screens.idle();
	}
}
