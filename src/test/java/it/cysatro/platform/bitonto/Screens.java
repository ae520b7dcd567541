package it.cysatro.platform.bitonto;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

/** Test helpers: start the app as the launcher does, reach a tab's fragment, wait for its loads. */
public final class Screens {

	private Screens() {
	}

	/** Starts MainActivity with the back-end replacement running, and lets the first loads finish. */
	public static MainActivity startMain() {
		BackendServer.ensureRunning();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** The fragment the pager shows at that tab, after selecting it as a tap on its title does. */
	public static Fragment tab(MainActivity main, int position) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(position, false);
		idle();
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** Runs the main looper and waits for background work until the condition holds or the time runs out. */
	public static boolean waitFor(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
