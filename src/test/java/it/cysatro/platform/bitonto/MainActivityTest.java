/*
 * Checks MainActivity's shell behaviour: the notification consent dialog and what each answer
 * stores in the "GCMShared" preferences and on the push backend, the action-bar tools shown for
 * each tab, Back clearing the shared pictures directory, and rebuilding tabs after recreation. A
 * stored answer counts only when its appVersion equals VERSION_CODE. assertNextStartAsks and
 * assertNextStartAsksNothing reset the dialog shadow, start a fresh MainActivity and check whether
 * the dialog returns. The posted registration is read back by listing DEVICES over HTTP.
 */
package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.gcm.GCMRegistrar;

import it.cysatro.platform.bitonto.avtivities.DocumentiActivity;
import it.cysatro.platform.bitonto.gcm.UUIDGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * List endpoint that posted reads to find the stored device form.
	 */
	private static final String DEVICES = "http://push.example/api/v1/YOUR_APP_KEY/gcm_devices";
	private static final int VERSION_CODE = 1; // android:versionCode in the manifest

	@Test
	public void consentRegistersPostsTheDeviceAndStoresTheId() throws Exception {
		Screens.startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Registrazione notifiche", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("L'applicazione BITONTO vuole tenerti aggiornato"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final SharedPreferences gcm = gcmPrefs();
		// Registration completes in the background, so the stored id is polled.
		assertTrue(Screens.waitFor(10000, () -> gcm.contains("registration_id")));
		String id = gcm.getString("registration_id", null);
		assertEquals(VERSION_CODE, gcm.getInt("appVersion", -1));

		JSONObject device = posted(id);
		assertNotNull("the push back-end holds the device", device);
		// The device id must equal the one UUIDGenerator derives for the application context.
		assertEquals(UUIDGenerator.getUniquePsuedoID(app()), device.getString("device_id"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.getString("android_version"));
		assertEquals(Build.MODEL, device.getString("device_model"));

		assertNextStartAsksNothing();
	}

	@Test
	public void refusalStoresNotAllowedAndDropsTheRegistrarRegistration() {
		// Marked as registered beforehand, so the test can see that refusal clears the flag.
		GCMRegistrar.setRegisteredOnServer(app(), true);
		Screens.startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();

		assertFalse(dialog.isShowing());
		// Refusal stores "not_allowed" under the current version, which the next start accepts as
		// an answer.
		assertEquals("not_allowed", gcmPrefs().getString("registration_id", null));
		assertEquals(VERSION_CODE, gcmPrefs().getInt("appVersion", -1));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app()));
		assertNextStartAsksNothing();
	}

	@Test
	public void actionBarShowsEachTabsToolsAndClosesThePopups() {
		MainActivity main = Screens.startMain();
		View bar = main.getSupportActionBar().getCustomView();
		View filterArea = bar.findViewById(R.id.filter_area);
		View sediTools = bar.findViewById(R.id.sedi_tools);
		View downloadArea = bar.findViewById(R.id.download_area);
		View filter = bar.findViewById(R.id.img_btn_filter);
		View filterSedi = bar.findViewById(R.id.img_btn_filter_sedi);
		// On the Home tab (position 0), none of the three tool areas is shown.
		assertFalse(filterArea.isShown() || sediTools.isShown() || downloadArea.isShown());

		Screens.tab(main, 1);
		assertTrue(filterArea.isShown());
		assertFalse(sediTools.isShown());
		// Tab 1's filter opens a popup. Moving to tab 2 must close it and deselect the button.
		filter.performClick();
		PopupWindow vetrinaPopup = latestPopup();
		assertTrue(vetrinaPopup.isShowing());

		Screens.tab(main, 2);
		assertFalse(filterArea.isShown() || sediTools.isShown() || downloadArea.isShown());
		assertFalse(vetrinaPopup.isShowing());
		assertFalse(filter.isSelected());

		Screens.tab(main, 3);
		assertTrue(sediTools.isShown());
		assertFalse(filterArea.isShown());
		filterSedi.performClick();
		PopupWindow sediPopup = latestPopup();
		assertTrue(sediPopup.isShowing());

		// This static flag shows the download area on tabs 4 and 9. It is restored in finally so
		// it cannot leak into later tests.
		DocumentiActivity.stiamo_scaricando = true;
		try {
			Screens.tab(main, 4);
			assertFalse(sediPopup.isShowing());
			assertFalse(filterSedi.isSelected());
			assertFalse(filterArea.isShown() || sediTools.isShown());
			assertTrue(downloadArea.isShown());
			Screens.tab(main, 1);
			assertFalse(downloadArea.isShown());
			Screens.tab(main, 9);
			assertTrue(downloadArea.isShown());
			Screens.tab(main, 3);
			assertFalse(downloadArea.isShown());
		} finally {
			DocumentiActivity.stiamo_scaricando = false;
		}
	}

	@Test
	public void backDeletesTheSharedPicturesAndFinishes() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bitonto");
		// mkdirs returning true proves the directory did not exist before this test.
		assertTrue(dir.mkdirs());
		assertTrue(new File(dir, "1400000000.jpeg").createNewFile());
		assertTrue(new File(dir, "1400000001.jpeg").createNewFile());

		MainActivity main = Screens.startMain();
		main.onBackPressed();
		assertFalse(dir.exists());
		assertTrue(main.isFinishing());

		// With nothing saved, Back still finishes and leaves no directory behind.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.onBackPressed();
		assertFalse(dir.exists());
		assertTrue(again.isFinishing());
	}

	@Test
	public void asksAgainWhileNoUsableAnswerIsStored() {
		// Dismissing the dialog without an answer stores nothing.
		Screens.startMain();
		// Cancelling closes the dialog without pressing either button.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Screens.idle();
		assertFalse(gcmPrefs().contains("registration_id"));
		assertNextStartAsks();

		// An answer stored under another versionCode does not count.
		gcmPrefs().edit().putString("registration_id", "not_allowed").putInt("appVersion", VERSION_CODE - 1).commit();
		assertNextStartAsks();
	}

	@Test
	public void consentWithThePushBackendDownKeepsNoIdAndAsksAgain() throws Exception {
		BackendServer.ensureRunning();
		// With the backend stopped, consent must still let the registration task finish without
		// storing an id.
		BackendServer.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// mRegisterTask is polled until it reports FINISHED, since success stores nothing visible.
		assertTrue(Screens.waitFor(10000, () -> main.mRegisterTask.getStatus() == AsyncTask.Status.FINISHED));
		assertFalse(gcmPrefs().contains("registration_id"));
		BackendServer.ensureRunning();
		assertNextStartAsks();
	}

	@Test
	public void aScreenRecreatedFromItsSavedStateBuildsItsTabsAgain() {
		BackendServer.ensureRunning();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.idle();
		// recreate rebuilds the activity from saved state. Each of the ten tabs must then have a
		// view again.
		controller.recreate();
		for (int position = 0; position < 10; position++) {
			assertNotNull(Screens.tab(controller.get(), position).getView());
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences gcmPrefs() {
		return app().getSharedPreferences("GCMShared", Context.MODE_PRIVATE);
	}

	private static PopupWindow latestPopup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	private static void assertNextStartAsks() {
		// Resetting first makes getLatestAlertDialog reflect only this start.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		// Dismissed without an answer, so nothing is stored.
		dialog.dismiss();
	}

	private static void assertNextStartAsksNothing() {
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The form the push back-end replacement keeps for that registration id, read back over HTTP. */
	private static JSONObject posted(String id) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(DEVICES).openConnection();
		try (InputStream in = c.getInputStream()) {
			// The response is a JSON array of device forms. The first with a matching
			// registration_id is returned, or null if none matches.
			JSONArray devices = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < devices.length(); i++) {
				if (id.equals(devices.getJSONObject(i).getString("registration_id"))) {
					return devices.getJSONObject(i);
				}
			}
			return null;
		} finally {
			c.disconnect();
		}
	}
}
