/*
 * Fills the screen with a WebView, turns JavaScript on and loads the embed address built from the
 * intent's id.
 */
package it.cysatro.platform.bitonto.avtivities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Plays the YouTube video whose id comes in the "video_id" extra, in the embedded player page.
 */
public class PlayerActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// The embedded player page needs JavaScript to run.
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl("http://www.youtube.com/embed/" + getIntent().getStringExtra("video_id"));
	}
}
