/*
 * Builds Splash, passes the intent it starts to MainActivity, then draws the decor view into an
 * ARGB bitmap saved as PNG and prints each pager page title. NATIVE graphics mode makes the
 * drawing produce real pixels.
 */
package it.cysatro.platform.bitonto;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import it.cysatro.platform.bitonto.avtivities.Splash;

/**
 * Starts the app as a phone would, under Robolectric: Splash, then the MainActivity it starts.
 * Run by the README's start command; saves target/start.png and prints the ten tab titles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// The backend is started first so the main screen's loads can succeed.
		BackendServer.ensureRunning();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		// The condition never holds, so this always waits the full five seconds for background
		// content before the capture.
		Screens.waitFor(5000, () -> false);
		View root = main.getWindow().getDecorView();
		// The bitmap is sized to the laid-out decor view.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println(pager.getAdapter().getPageTitle(i));
		}
	}
}
