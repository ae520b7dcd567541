/*
 * Helpers shared by the tab tests that boot MainActivity under Robolectric, reach a pager tab's
 * fragment, and drive pending work until a condition holds. The static executor and owner fields
 * are set together by serializeBackgroundWork. idle reads them and drains the queued AsyncTasks
 * only while the current application is the one recorded, so it never runs tasks left over from an
 * earlier test. startMain, tab, waitFor and remakeView all end in idle. offline and online swap
 * the active NetworkInfo on the shadow ConnectivityManager, so a test can cut the network and
 * later restore the same object.
 */
package it.cysatro.platform.bitonto;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

/** Test helpers: start the app as the launcher does, reach a tab's fragment, wait for its loads. */
public final class Screens {

	/**
	 * Holds every AsyncTask submitted in this test until idle calls runAll; it is replaced each
	 * time serializeBackgroundWork runs.
	 */
	private static PausedExecutorService background;
	/**
	 * The application that was current when background was installed; idle compares it by identity
	 * with the current one.
	 */
	private static Application owner;

	private Screens() {
	}

	/**
	 * The tabs fill their adapters' lists in doInBackground, and a layout pass that meets that work
	 * throws; here every idle() lays the screens out. So this test's AsyncTasks wait in a queue, and
	 * idle() runs them one after another on a background thread, as AsyncTask.execute does, before
	 * it runs the main looper: never at the same time, and none outlives its test.
	 */
	static void serializeBackgroundWork() {
		background = new PausedExecutorService();
		owner = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Starts MainActivity with the back-end replacement running, and lets the first loads finish. */
	public static MainActivity startMain() {
		BackendServer.ensureRunning();
		// setup() drives the activity through create, start, resume and visible before the first
		// idle.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** The fragment the pager shows at that tab, after selecting it as a tap on its title does. */
	public static Fragment tab(MainActivity main, int position) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(position, false);
		idle();
		// Looks the page up by the tag form the support FragmentPagerAdapter gives its fragments;
		// the result is null if the pager never added that page.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** Runs the main looper and waits for background work until the condition holds or the time runs out. */
	public static boolean waitFor(long millis, BooleanSupplier condition) {
		// The deadline is wall-clock time, and do/while checks the condition at least once even
		// for 0 ms. For example, waitFor(1000, () -> false) makes about twenty passes of 50 ms,
		// then returns false.
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// A real sleep lets work on threads other than the main looper move forward
				// between passes.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and gives up as if the time had run
				// out.
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public static void idle() {
		// Until serializeBackgroundWork has run for this application, the identity test fails and
		// only the looper is run; background is never touched while it is null.
		if (owner == RuntimeEnvironment.getApplication()) {
			// Runs queued tasks first, so whatever they post to the main thread is already queued
			// when the looper idles next.
			background.runAll();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drops the fragment's view and makes it again, as a pager does with a page it lets go and shows again. */
	public static void remakeView(Fragment f) {
		FragmentManager fm = f.getFragmentManager();
		// Detach destroys the fragment's view and attach builds it again. Each
		// executePendingTransactions applies its commit at once, so the detach is done before the
		// attach starts.
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
		idle();
	}

	/** A finger pulling the pull-to-refresh view down from its top and letting go. */
	public static void pull(View ptr) {
		// Every event carries the same timestamp.
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// Thirty moves in 20 px steps take the finger from y=10 down to 610, a 600 px drag.
		for (int y = 30; y <= 610; y += 20) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 610, 0));
	}

	/** Drops the active network, as ConnectionChecker reads it; returns it, for online(). */
	public static NetworkInfo offline() {
		ConnectivityManager cm = connectivity();
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With null set, getActiveNetworkInfo reports no network until online passes back the
		// saved value.
		shadowOf(cm).setActiveNetworkInfo(null);
		return net;
	}

	public static void online(NetworkInfo net) {
		shadowOf(connectivity()).setActiveNetworkInfo(net);
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
