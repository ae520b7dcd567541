/*
 * Runs first. It fills the three static typefaces that other screens read, then hands over to
 * MainActivity and finishes, so it does not stay on the back stack.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import it.cysatro.platform.bitonto.MainActivity;

/**
 * Launcher. Loads the shared typefaces from assets, starts MainActivity and closes itself.
 * The typefaces stay null until this has run.
 */
public class Splash extends Activity {
	
	public static Typeface HELVETICA_REGULAR;
	public static Typeface HELVETICA_BOLD;
	public static Typeface HELVETICA_ITALIC;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The fonts load before startActivity, so the fields are set before MainActivity's
		// onCreate can run.
		HELVETICA_REGULAR = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Regular.ttf");
		HELVETICA_BOLD = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.ttf");
		HELVETICA_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Italic.ttf");
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
