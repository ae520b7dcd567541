/*
 * Exercises the events tab, pager page 7, and EventiDetailActivity against the stub back end. A
 * shadowed Geocoder resolves only names containing "Roma". Tests reach the detail screen through
 * openFirstEvent, which taps the first grid cell and rebuilds the Intent the tab fired, optionally
 * changing its Event first. click and type run the main looper after each action, so the
 * assertions see its effects. The tests cover grid loading and caching under
 * files/Bitonto/eventi_cache, the flipper pages, the map's locate, geocode, route and clear
 * controls, calendar and share Intents, and the server-failure and offline paths.
 */
package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import it.cysatro.platform.bitonto.avtivities.EventiDetailActivity;
import it.cysatro.platform.bitonto.models.Event;

/** Tab 7 "Eventi" and the event detail screen (poster, map, details). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EventiTabTest.RomaGeocoder.class)
public class EventiTabTest {

	/**
	 * Description of the first stub event, checked on the details page, in the calendar Intent and
	 * in the share text.
	 */
	private static final String CONCERTO = "Concerto della banda cittadina con musiche della tradizione pugliese.";

	/** The geocoder knows one street of Bitonto. */
	@Implements(Geocoder.class)
	public static class RomaGeocoder {
		/**
		 * Ignores max and returns an empty list for names without "Roma", which is the no-match
		 * case that mapErrorPaths relies on.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			if (name.contains("Roma")) {
				Address a = new Address(Locale.ITALY);
				a.setAddressLine(0, "Via Roma 1, 70032 Bitonto BA");
				a.setLatitude(41.1000);
				a.setLongitude(16.7000);
				found.add(a);
			}
			return found;
		}
	}

	@Test
	public void eventsLoadIntoCellsAndCacheAndPullReloads() {
		MainActivity main = Screens.startMain();
		final GridView grid = grid(main);
		// Three cells with the third one's preview drawn means the reply and its images have all
		// been shown.
		assertTrue(Screens.waitFor(10000, () -> grid.getChildCount() == 3
				&& ((ImageView) grid.getChildAt(2).findViewById(R.id.seminari_img_preview)).getDrawable() != null));
		assertEquals("Concerto in Piazza Cavour", ServiziTabTest.text(grid.getChildAt(0), R.id.seminari_event_title));
		// The cell shows the date as dd-MM-yyyy, while the details page spells out the month.
		assertEquals("21-06-2014", ServiziTabTest.text(grid.getChildAt(0), R.id.seminari_event_data));
		View ptr = Screens.tab(main, 7).getView().findViewById(R.id.grid_event);
		// A non-empty sub text shows the load has set the refresh header's label.
		assertTrue(ServiziTabTest.text(ptr, R.id.pull_to_refresh_sub_text).length() > 0);
		final File cache = new File(main.getFilesDir(), "Bitonto/eventi_cache/eventi.json");
		assertTrue(ServiziTabTest.read(cache).contains("\"Mostra fotografica al Torrione\""));

		// Deleting the cache first makes its return prove that the pull reloaded from the server.
		assertTrue(cache.delete());
		Screens.pull(ptr);
		assertTrue(Screens.waitFor(10000, () -> cache.exists()));
	}

	@Test
	public void cellOpensPosterThatFlipsToDetailsAndMapAndBack() {
		EventiDetailActivity detail = openFirstEvent();
		ViewFlipper flipper = (ViewFlipper) detail.findViewById(R.id.ViewFlipper1);
		// Child 0 is the poster, 1 the map and 2 the details, as the steps below confirm.
		assertEquals(0, flipper.getDisplayedChild());

		click(detail, R.id.event1_btn_detail);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("21 Giugno 2014", ServiziTabTest.text(detail, R.id.event3_data_txt));
		assertEquals("Piazza Cavour, Bitonto", ServiziTabTest.text(detail, R.id.event3_address_txt));
		assertEquals("Concerto in Piazza Cavour", ServiziTabTest.text(detail, R.id.event3_event_title_txt));
		assertEquals(CONCERTO, ServiziTabTest.text(detail, R.id.event3_description));
		final ImageView preview = (ImageView) detail.findViewById(R.id.event3_cover_event_img);
		assertTrue(Screens.waitFor(10000, () -> preview.getDrawable() != null));

		// Each pair is a button and the flipper child it must show. Back from the details returns
		// to the poster, and the map and details buttons on each page jump straight to their page.
		int[][] steps = { { R.id.event3_btn_back_event, 0 }, { R.id.event1_btn_map, 1 }, { R.id.event2_btn_map, 0 },
				{ R.id.event1_btn_detail, 2 }, { R.id.event3_btn_map, 1 } };
		for (int[] step : steps) {
			click(detail, step[0]);
			assertEquals(step[1], flipper.getDisplayedChild());
		}
	}

	@Test
	public void mapLocatesGeocodesRoutesAndClears() {
		EventiDetailActivity detail = openFirstEvent();
		GoogleMap map = map(detail);
		// The event's marker is placed on opening, with its title and address taken from the
		// event.
		Marker marker = map.getMarkers().get(0);
		assertEquals("Concerto in Piazza Cavour", marker.getTitle());
		assertEquals("Piazza Cavour, Bitonto", marker.getSnippet());
		assertEquals(41.1079, marker.getPosition().latitude, 1e-4);
		click(detail, R.id.event1_btn_map);
		EditText address = (EditText) detail.findViewById(R.id.event2_address_etxt);

		// No fix yet: locate only asks for one.
		click(detail, R.id.event2_localizza_btn);
		assertNull(map.getMyLocation());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.1150);
		here.setLongitude(16.6800);
		here.setTime(System.currentTimeMillis());
		// simulateLocation feeds the shadow LocationManager, and idle lets the app's listener take
		// the fix before locate is tapped again.
		shadowOf((LocationManager) detail.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Screens.idle();
		click(detail, R.id.event2_localizza_btn);
		assertEquals(41.1150, map.getMyLocation().getLatitude(), 1e-6);
		// With a fix, locate shows it as the start point and puts "Posizione Corrente" in the
		// address field.
		assertEquals("Posizione Corrente", address.getText().toString());

		// Enter geocodes through RomaGeocoder: the field takes the found address line, and the
		// start point moves from the GPS fix to its coordinates.
		type(address, "Via Roma 1");
		assertEquals("Via Roma 1, 70032 Bitonto BA", address.getText().toString());
		assertEquals(41.1000, map.getMyLocation().getLatitude(), 1e-6);

		click(detail, R.id.event2_percorso_btn);
		// The route arrives asynchronously, so this polls until the single polyline is drawn.
		assertTrue(Screens.waitFor(10000, () -> map.getPolylines().size() == 1));
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		// The route starts at the geocoded address, not at the earlier GPS fix.
		assertEquals(41.1000, route.get(0).latitude, 1e-5);
		assertEquals(16.6899, route.get(route.size() - 1).longitude, 1e-4);

		View clear = detail.findViewById(R.id.event2_cancella_etxt);
		// The clear control shows while the field holds text and hides once it empties the field.
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", address.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
	}

	@Test
	public void calendarShareAndFacebook() {
		EventiDetailActivity detail = openFirstEvent();
		// The calendar Intent is an all-day insert carrying title, description and place;
		// beginTime is compared only to the day.
		click(detail, R.id.event3_add_event_calendar_btn);
		Intent cal = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, cal.getAction());
		assertEquals("vnd.android.cursor.item/event", cal.getType());
		assertEquals("Concerto in Piazza Cavour", cal.getStringExtra("title"));
		assertEquals(CONCERTO, cal.getStringExtra("description"));
		assertEquals("Piazza Cavour, Bitonto", cal.getStringExtra("eventLocation"));
		assertTrue(cal.getBooleanExtra("allDay", false));
		assertEquals("21-06-2014", new SimpleDateFormat("dd-MM-yyyy").format(cal.getLongExtra("beginTime", 0)));

		// Share needs the poster saved first, so this waits for the one saved file that is then
		// attached as EXTRA_STREAM.
		assertTrue(Screens.waitFor(10000, () -> ServiziTabTest.saved().length == 1));
		View share = detail.getSupportActionBar().getCustomView().findViewById(R.id.ab_btn_share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals("Condividi con:", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The text puts the place in upper case and the date as on the cell, with the description
		// after a blank line.
		assertEquals("Evento sponsorizzato tramite : Bitonto\n presso PIAZZA CAVOUR, BITONTO in data 21-06-2014\n\n" + CONCERTO,
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(ServiziTabTest.saved()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));

		detail.getSupportActionBar().getCustomView().findViewById(R.id.fb_share).performClick();
		// The Facebook button leaves an access token in the activity's preferences, and the post's
		// caption repeats the place and date.
		assertNotNull(detail.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));
		assertTrue(ServiziTabTest.posted().contains("caption=presso PIAZZA CAVOUR, BITONTO in data 21-06-2014"));
	}

	/** A poster that cannot be saved leaves share doing nothing; an event with no address shares and posts. */
	@Test
	public void shareWithoutSavedPosterOrAddress() throws Exception {
		// A plain file named Bitonto, where the app's Pictures subfolder would go, keeps the
		// poster from being saved.
		File blocked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bitonto");
		blocked.getParentFile().mkdirs();
		assertTrue(blocked.createNewFile());
		EventiDetailActivity detail = openFirstEvent(e -> e.setAddress(null));
		final ImageView poster = (ImageView) detail.findViewById(R.id.event1_image_full_size);
		assertTrue(Screens.waitFor(10000, () -> poster.getDrawable() != null));
		// The failed save shows this toast, and share then starts no activity.
		assertEquals("Impossibile condividere i contenuti...", ShadowToast.getTextOfLatestToast());
		detail.getSupportActionBar().getCustomView().findViewById(R.id.ab_btn_share).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());

		// With the blocker gone and no address, the text keeps both spaces around the empty place,
		// as in "presso  in data".
		assertTrue(blocked.delete());
		detail = openFirstEvent(e -> e.setAddress(null));
		assertTrue(Screens.waitFor(10000, () -> ServiziTabTest.saved().length == 1));
		detail.getSupportActionBar().getCustomView().findViewById(R.id.ab_btn_share).performClick();
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("presso  in data 21-06-2014"));
		detail.getSupportActionBar().getCustomView().findViewById(R.id.fb_share).performClick();
		assertTrue(ServiziTabTest.posted().contains("caption=presso  in data 21-06-2014"));
	}

	@Test
	public void mapErrorPaths() {
		EventiDetailActivity detail = openFirstEvent();
		GoogleMap map = map(detail);
		click(detail, R.id.event1_btn_map);
		EditText address = (EditText) detail.findViewById(R.id.event2_address_etxt);

		// No start point yet: no route.
		click(detail, R.id.event2_percorso_btn);
		assertEquals("La funzionalità 'Calcolo del percorso' non è disponibile", ShadowToast.getTextOfLatestToast());
		// An address with no match leaves the map and the text as they were.
		type(address, "Vicolo Inesistente");
		assertEquals("Vicolo Inesistente", address.getText().toString());
		assertNull(map.getMyLocation());

		// With no active network, even a known street gives "Indirizzo non disponibile" in the
		// field.
		shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		type(address, "Via Roma 1");
		assertEquals("Indirizzo non disponibile", address.getText().toString());
		// Resetting the toasts makes the next assertion prove that a new toast was shown.
		ShadowToast.reset();
		click(detail, R.id.event2_percorso_btn);
		assertEquals("La funzionalità 'Calcolo del percorso' non è disponibile", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverFailureKeepsCellsAndOfflineStartShowsCacheOrEmptyLabel() throws Exception {
		MainActivity main = Screens.startMain();
		final GridView grid = grid(main);
		assertTrue(Screens.waitFor(10000, () -> grid.getChildCount() == 3));
		View ptr = Screens.tab(main, 7).getView().findViewById(R.id.grid_event);
		// An event with an empty latitude fails the reply as a whole: the cells stay.
		VetrinaTabTest.servingAltered("www.eventhost.example/api/v1/YOUR_API_KEY/events", "\"41\\.1079\"", "\"\"", () -> {
			Screens.pull(ptr);
			assertTrue(Screens.waitFor(10000, () -> "Impossibile contattare il server".equals(ShadowToast.getTextOfLatestToast())));
		});
		// The adapter still holds the three earlier events after the failed reload.
		assertEquals(3, grid.getAdapter().getCount());
		ShadowToast.reset();
		// With the server stopped, the pull fails with the same toast, and the cells keep their
		// content.
		BackendServer.stop();
		Screens.pull(ptr);
		assertTrue(Screens.waitFor(10000, () -> "Impossibile contattare il server".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Concerto in Piazza Cavour", ServiziTabTest.text(grid.getChildAt(0), R.id.seminari_event_title));

		Screens.offline();
		// Offline, a fresh MainActivity fills its grid from the cache written by the earlier load.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.remakeView(Screens.tab(again, 7));
		final GridView cached = grid(again);
		assertTrue(Screens.waitFor(2000, () -> cached.getChildCount() == 3));
		assertEquals(3, cached.getAdapter().getCount());
		assertEquals("Mostra fotografica al Torrione", ServiziTabTest.text(cached.getChildAt(1), R.id.seminari_event_title));

		// sezione_vuota is the cached marker for an empty event list; read offline, it shows
		// no_elem and no cells.
		ServiziTabTest.write(new File(main.getFilesDir(), "Bitonto/eventi_cache/eventi.json"), "sezione_vuota");
		MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.idle();
		assertEquals(View.VISIBLE, Screens.tab(empty, 7).getView().findViewById(R.id.no_elem).getVisibility());
		assertEquals(0, grid(empty).getChildCount());
	}

	static GridView grid(MainActivity main) {
		// The grid sits inside the pull-to-refresh wrapper and is taken out through
		// getRefreshableView.
		return ((PullToRefreshGridView) Screens.tab(main, 7).getView().findViewById(R.id.grid_event)).getRefreshableView();
	}

	static EventiDetailActivity openFirstEvent() {
		return openFirstEvent(e -> { });
	}

	/** Taps the first cell of the Eventi tab and starts the detail screen from the Intent it fires, its event changed first. */
	static EventiDetailActivity openFirstEvent(Consumer<Event> change) {
		MainActivity main = Screens.startMain();
		final GridView grid = grid(main);
		assertTrue(Screens.waitFor(10000, () -> grid.getChildCount() == 3));
		// getNextStartedActivity then returns the Intent the cell's click fired, without the
		// activity being started.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		Intent fired = shadowOf(main).getNextStartedActivity();
		Event event = (Event) fired.getSerializableExtra("event_item");
		change.accept(event);
		// Putting the event back under the same key makes sure the detail screen receives the
		// changed event.
		fired.putExtra("event_item", event);
		return Robolectric.buildActivity(EventiDetailActivity.class, fired).setup().get();
	}

	static GoogleMap map(EventiDetailActivity detail) {
		return ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.emergenze_map)).getMap();
	}

	/** Types text in the field and presses Enter. */
	static void type(EditText field, String text) {
		field.requestFocus();
		// Robolectric's activity reports as current focus only what it is told.
		shadowOf((Activity) field.getContext()).setCurrentFocus(field);
		field.setText(text);
		// setText alone starts no search; the Enter key press does, and idle runs what that press
		// posts.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Screens.idle();
	}

	static void click(EventiDetailActivity detail, int id) {
		// Running the looper after the click makes page changes and toasts visible at once.
		detail.findViewById(id).performClick();
		Screens.idle();
	}
}
