/*
 * Checks the launch path from start to finish. With the stub back end up, the splash screen starts
 * MainActivity and finishes itself, and the MainActivity built from that same Intent shows a pager
 * with ten pages titled in this order.
 */
package it.cysatro.platform.bitonto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import it.cysatro.platform.bitonto.avtivities.Splash;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashLeadsToMainActivityWithTenTitledTabs() {
		// Must run before the splash is built, so the loads the app starts find a server
		// answering.
		BackendServer.ensureRunning();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.isFinishing());

		// Building MainActivity from the captured Intent passes on whatever extras the splash put
		// in it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		String[] titles = { "HOME", "VETRINA", "NEWS", "MAPPA", "COMUNE.INFO", "COMUNE.DOC", "SERVIZI UTILI",
				"EVENTI", "GALLERIA", "VIDEO" };
		assertEquals(titles.length, pager.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
		}
	}
}
